/*
 * Source-only annotation grouping five int action codes, 0 to 4; it is not kept at runtime.
 */
package lab.yahami.igetter.def;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface DelegateAction {
	int ACTION_FETCH_HISTORY = 0;

	int ACTION_BACK_POST = 1;

	int ACTION_OPEN_PROFILE = 2;

	int ACTION_ADS_INTERSTITIAL = 3;

	int ACTION_COPY_USER_NAME = 4;
}
