/*
 * Downloads a profile page with OkHttp, extracts the JSON assigned to window._sharedData inside a
 * script tag, and parses it with Gson into an IGProfileJsonObj. getProfile enqueues the call and
 * returns at once. The listener is called later on OkHttp's callback thread, not on the main
 * thread. Each outcome maps to a FetcherError code string: ERR_101 for an invalid URL, ERR_100 for
 * a network failure, ERR_102 for an unsuccessful status, and ERR_106 for a missing marker, bad
 * JSON or a null result.
 */
package lab.yahami.igetter.features.profile_api;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import lab.yahami.igetter.database.model.profile_model.IGProfileJsonObj;
import lab.yahami.igetter.features.fetcher.FetcherError;
import lab.yahami.igetter.utils.AppLog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 使用 OkHttp API，取得 IG 的個人資料。
 */
public class GetProfileApiImpl implements GetProfileApi {
    private static final String TAG = GetProfileApiImpl.class.getSimpleName();

    public GetProfileApiImpl() {
    }

    @Override
    public void getProfile(final String url, final OnIgProfileListener listener) {
        // A one-element array, so that the anonymous callback can store the body through an
        // effectively final local.
        final ResponseBody[] responseBody = {null};
        try {
            OkHttpClient client = new OkHttpClient();
            // Request.Builder.url throws IllegalArgumentException for a URL that OkHttp cannot
            // parse; that exception is reported as ERR_101_URL_INVALID.
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    AppLog.e(TAG, url + " onFailure " + e.toString());
                    listener.onGetError(FetcherError.ERR_100_HTTP_FAIL.toString());
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    AppLog.i(TAG, url + " isSuccessful: " + response.isSuccessful());
                    if (!response.isSuccessful()) {
                        AppLog.e(TAG, "OkHttp isSuccessful: " + response.isSuccessful());
                        listener.onGetError(FetcherError.ERR_102_URL_FAIL.toString());
                        // This path never reads the body, so it is closed here explicitly.
                        response.body().close();
                        return;
                    }
                    responseBody[0] = response.body();

                    // string() reads the whole body into memory and closes it.
                    String data = response.body().string();
                    try {
                        final String key = "<script type=\"text/javascript\">window._sharedData = ";
                        // The JSON runs from just after the key to the first ";</script>" in the
                        // page. If that end marker is missing, indexOf returns -1, substring
                        // throws StringIndexOutOfBoundsException, and the listener receives
                        // ERR_106.
                        String json = data.substring(data.indexOf(key)+key.length(), data.indexOf(";</script>"));

                        IGProfileJsonObj igProfileJsonObj = new Gson().fromJson(json, IGProfileJsonObj.class);
                        if (igProfileJsonObj == null) {
                            listener.onGetError(FetcherError.ERR_106_PROFILE_NOT_FOUND.toString());
                        }else {
                            listener.onGetResult(igProfileJsonObj);
                        }
                    } catch (StringIndexOutOfBoundsException | JsonSyntaxException e) {
                        e.printStackTrace();
                        listener.onGetError(FetcherError.ERR_106_PROFILE_NOT_FOUND.toString());
                    } catch (Exception e) {
                        // Any other exception thrown in this block is reported as ERR_106 as well.
                        e.printStackTrace();
                        listener.onGetError(FetcherError.ERR_106_PROFILE_NOT_FOUND.toString());
                    }
                }
            });

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            listener.onGetError(FetcherError.ERR_101_URL_INVALID.toString());
        } finally {
            if (responseBody[0] != null)
                responseBody[0].close();
        }
    }
}
