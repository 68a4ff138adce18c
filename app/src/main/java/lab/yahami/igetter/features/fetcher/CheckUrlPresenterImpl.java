/*
 * Turns a post URL into media items for the view. fetchUrl tells the view a check began, then
 * hands the URL to a FetchUrlInteractor unless an earlier fetch still holds the lock. The
 * interactor's callback either splits a multi-item post into one media object per child or passes
 * the single media on. The success and error paths release the lock, and onDestroy drops the view
 * so later callbacks skip it.
 */
package lab.yahami.igetter.features.fetcher;

import lab.yahami.igetter.database.model.igmodel.IG_3_Graphql;
import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia;
import lab.yahami.igetter.database.model.igmodel.IG_5_Owner;
import lab.yahami.igetter.database.model.igmodel.sidecar_multiple.IG_5_EdgeSidecarToChildren;
import lab.yahami.igetter.database.model.igmodel.sidecar_multiple.IG_6_Edge;
import lab.yahami.igetter.database.model.igmodel.sidecar_multiple.IG_7_Node;
import lab.yahami.igetter.utils.AppLog;

public class CheckUrlPresenterImpl implements CheckUrlContract.Presenter {
	private static final String TAG = CheckUrlPresenterImpl.class.getSimpleName();
	private CheckUrlContract.View iView;

	private IFetchUrlInteractor iFetcherInteractor;

	/**
	 * Set while a fetch is in flight; a second fetchUrl meanwhile is dropped, not queued.
	 */
	private boolean lockKey = false;

	public CheckUrlPresenterImpl(CheckUrlContract.View view) {
		iView = view;
		iFetcherInteractor = new FetchUrlInteractor();

		lockKey = false;
	}

	@Override
	public void onDestroy() {
		iView = null;
	}

	@Override
	public void fetchUrl(final String postUrl) {
		// Runs before the lock check, so the view hears of a URL even when that fetch is then
		// dropped.
		iView.onCheckingUrl(postUrl);

		if (lockKey) {
			AppLog.i(TAG, "Locked on progress of fetching another URL");
			return;
		}
		lockKey = true;

		iFetcherInteractor.fetchUrl(postUrl, new IFetchUrlInteractor.OnFetchListener() {
					@Override
					public void onGetResult(IG_3_Graphql instagramMedia) {
						AppLog.i("devlog", instagramMedia.toString());

						try {
							IG_5_EdgeSidecarToChildren edges = instagramMedia.getMedia().getEdgeSidecarToChildren();

							// A non-empty child list marks a multi-item post; a null or empty list
							// falls to the single branch.
							if (edges != null && edges.getEdges() != null && edges.getEdges().size() != 0) {
								// Multiple
								int multiSize = edges.getEdges().size();
								IG_4_ShortcodeMedia[] medias = new IG_4_ShortcodeMedia[multiSize];
								IG_4_ShortcodeMedia parentMedia = instagramMedia.getMedia();

								for (int cMulti = 0; cMulti < multiSize; cMulti++) {
									IG_6_Edge edge = edges.getEdges().get(cMulti);
									IG_7_Node node = edge.getNode();

									String id = node.getId();
									boolean isVideo = node.isVideo();
									String videoUrl = node.getVideoUrl();
									String imageUrl = node.getImageUrl();

									IG_5_Owner owner = parentMedia.getOwner();
									// Each child takes the parent's owner, and its image URL is
									// set afterwards; a post with 3 children gives an array of 3
									// in child order.
									IG_4_ShortcodeMedia multi = new IG_4_ShortcodeMedia(id, isVideo, videoUrl, owner);
									multi.setImageUrlManually(imageUrl);
									medias[cMulti] = multi;
								}

								if (iView != null) {
									iView.onCheckUrlSuccess(false, medias);
								}

							} else {
								// Single
								if (iView != null) {
									iView.onCheckUrlSuccess(
											false,
											instagramMedia.getMedia());
								}
							}
							// Reached only after the view is served; a NullPointerException from a
							// missing field skips this and goes through onGetError, which releases
							// the lock there.
							lockKey = false;
						} catch (NullPointerException e) {
							e.printStackTrace();
							onGetError(FetcherError.ERR_107_MEDIA_INFORMATION_BROKEN.toString());
						}
					}

					@Override
					public void onGetError(String msgDebug) {
						// Released before the view check, so a destroyed view still leaves the
						// presenter unlocked.
						lockKey = false;
						if (iView != null) {
							iView.onCheckUrlError(msgDebug);
						}
					}
				}

		);
	}
}
