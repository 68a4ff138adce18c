/*
 * Fetches a post URL and reports either its media graph or an error message to the listener.
 */
package lab.yahami.igetter.features.fetcher;

import lab.yahami.igetter.database.model.igmodel.IG_3_Graphql;

public interface IFetchUrlInteractor {

	void fetchUrl(final String postUrl, final OnFetchListener listener);

	interface OnFetchListener {
		void onGetResult(IG_3_Graphql instagramMedia);

		void onGetError(String msgDebug);
	}

}
