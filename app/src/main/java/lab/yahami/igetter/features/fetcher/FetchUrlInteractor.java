/*
 * Downloads a post page with OkHttp and pulls media data from it, reporting on the main thread.
 * The page's window._sharedData script is cut out and parsed with Gson; if it holds a post page,
 * the first one's media is the result, and if parsing fails the raw HTML is searched for image and
 * video URLs instead. The listener gets a result only when an image or video URL was found;
 * otherwise, or on an HTTP failure or bad URL, it gets a FetcherError text.
 */
package lab.yahami.igetter.features.fetcher;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.List;

import lab.yahami.igetter.database.model.igmodel.IGMediaJsonObj;
import lab.yahami.igetter.database.model.igmodel.IG_2_PostPage;
import lab.yahami.igetter.database.model.igmodel.IG_3_Graphql;
import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia;
import lab.yahami.igetter.database.model.igmodel.IG_5_Owner;
import lab.yahami.igetter.database.model.profile_model.IGProfileJsonObj;
import lab.yahami.igetter.support.firebase.crash.CrashlyticsHelper;
import lab.yahami.igetter.utils.AppLog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * implements - get info from the internet
 */
public class FetchUrlInteractor implements IFetchUrlInteractor {
	private static final String TAG = FetchUrlInteractor.class.getSimpleName();

	/**
	 * Written on OkHttp's callback thread and read later by the lambda posted to the main thread.
	 */
	private IGMediaJsonObj mInstaData = null;
	private IG_4_ShortcodeMedia mInstaMedia = null;

	/**
	 * True when the result comes from the raw-HTML search; it also picks which object onGetResult
	 * receives.
	 */
	private boolean isParseManually = false;

	@Override
	public void fetchUrl(final String postUrl, final OnFetchListener listener) {
		OkHttpClient client = new OkHttpClient();
		// One-element holder so the anonymous callback can assign the body.
		final ResponseBody[] body = new ResponseBody[1];
		body[0] = null;
		try {
			// OkHttp callbacks run off the main thread; results are posted through this
			// main-looper handler so listeners run on the UI thread.
			final Handler handler = new Handler(Looper.getMainLooper());

			// An unparseable URL makes url() throw IllegalArgumentException, which the outer catch
			// turns into ERR_101.
			Request request = new Request.Builder()
					.url(postUrl)
					.build();

			//Build a call object.
			Call call = client.newCall(request);

			//Fire the request
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, final IOException e) {
					AppLog.e(TAG, e.toString());
					handler.post(() -> {
						if (listener != null) {
							listener.onGetError(FetcherError.ERR_100_HTTP_FAIL.toString() + "\n" + e.toString());
						}
					});
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					AppLog.i(TAG, "isSuccessful: " + response.isSuccessful());
					// Any non-2xx status is reported as ERR_102 without reading the page.
					if (!response.isSuccessful()) {
						AppLog.e(TAG, "OkHttp isSuccessful: " + response.isSuccessful());

						handler.post(() -> {
							if (listener != null) {
								listener.onGetError(FetcherError.ERR_102_URL_FAIL.toString());
							}
						});

						response.body().close();

					} else {
						body[0] = response.body();
						String html = response.body().string();
						// Each response is parsed afresh; nothing of an earlier fetch is kept.
						isParseManually = false;
						mInstaMedia = null;

						try {
							String dataSt = "<script type=\"text/javascript\">window._sharedData = ";
							// Takes the text between the sharedData assignment and the first
							// ";</script>" in the page; with no end marker, indexOf gives -1,
							// substring throws, and the manual search takes over.
							String optimizedData = html.substring(html.indexOf(dataSt) + dataSt.length(), html.indexOf(";</script>"));
							mInstaData = new Gson().fromJson(optimizedData, IGMediaJsonObj.class);

							// A null anywhere along this chain throws and lands in the general
							// catch, which also switches to the manual search.
							List<IG_2_PostPage> postPages = mInstaData.getEntryData().getPostPage();
							if (postPages != null) {
								mInstaMedia = postPages.get(0).getGraphql().getMedia();
								IG_5_Owner owner = mInstaMedia.getOwner();
								AppLog.e(TAG, String.format("%s, %s, %s",
										owner.getUsername(), owner.getFullName(), owner.getProfilePicUrl()));
							} else {
								AppLog.e(TAG, "Not found PostPage");

								// check profile url
								IGProfileJsonObj profile = new Gson().fromJson(optimizedData, IGProfileJsonObj.class);
								// A profile page that parses leaves isParseManually false and
								// mInstaMedia null, so the check below reports ERR_103; only a
								// null parse falls back to the HTML search.
								isParseManually = profile == null;
							}

						} catch (StringIndexOutOfBoundsException | JsonSyntaxException e) {
							e.printStackTrace();
							isParseManually = true;
							CrashlyticsHelper.report(TAG, "[Still] fetchUrl" + postUrl, e.getMessage());
						} catch (Exception e) {
							e.printStackTrace();
							isParseManually = true;
							CrashlyticsHelper.report(TAG, "[Still] fetchUrl" + postUrl, e.getMessage());
						}

						// Fall back to searching the raw HTML for media URLs
						if (isParseManually) {
							// A fresh media object is filled only from URLs found in the raw HTML.
							mInstaMedia = new IG_4_ShortcodeMedia();
							mInstaMedia.setImageUrlManually(UrlFetcher.searchForImageURL(html));
							mInstaMedia.setVideoUrlManually(UrlFetcher.searchForVideoURL(html));
						}

						// Success needs at least one non-empty URL; a manual search finding only a
						// video URL still succeeds.
						if (mInstaMedia != null &&
								(!TextUtils.isEmpty(mInstaMedia.getImageUrl()) || !TextUtils.isEmpty(mInstaMedia.getVideoUrl()))) {
							handler.post(() -> {
								if (listener != null) {
									// Manual results are wrapped in a new IG_3_Graphql; parsed
									// ones are read again from the first post page.
									listener.onGetResult(isParseManually ?
											new IG_3_Graphql(mInstaMedia) : mInstaData.getEntryData().getPostPage().get(0).getGraphql());
								}
							});
						} else {
							handler.post(() -> {
								if (listener != null) {
									listener.onGetError(FetcherError.ERR_103_RESOURCE_NOT_FOUND.toString());
								}
							});
						}
					}

				}
			});

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// Reported at once on the calling thread, unlike the other errors, which are posted.
			listener.onGetError(FetcherError.ERR_101_URL_INVALID.toString());
		} finally {
			// Runs as soon as enqueue returns, so it only closes a body the callback had already
			// stored by then.
			if (body[0] != null) {
				body[0].close();
			}
		}
	}

}
