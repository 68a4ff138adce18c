/*
 * Pairs a view that hears a URL check start, fail or succeed with one or more media, and a
 * presenter starting it.
 */
package lab.yahami.igetter.features.fetcher;

import lab.yahami.igetter.database.model.igmodel.IG_4_ShortcodeMedia;
import lab.yahami.igetter.mvp.IBasePresenter;

public interface CheckUrlContract {

	interface View {

		void onCheckingUrl(String url);

		void onCheckUrlError(String message);

		void onCheckUrlSuccess(boolean isFromPath, IG_4_ShortcodeMedia... mediaMultiple);
	}

	interface Presenter extends IBasePresenter {
		void fetchUrl(final String postUrl);
	}
}
