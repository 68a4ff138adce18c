/*
 * Contract for fetching a profile from a URL; the listener receives either the parsed object or an
 * error code string.
 */
package lab.yahami.igetter.features.profile_api;

import lab.yahami.igetter.database.model.profile_model.IGProfileJsonObj;

public interface GetProfileApi {

    interface OnIgProfileListener {
        void onGetResult(IGProfileJsonObj igProfileJsonObj);
        void onGetError(String error);
    }

    void getProfile(String url, OnIgProfileListener listener);
}
