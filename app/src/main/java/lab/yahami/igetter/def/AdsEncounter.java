/*
 * Source-only annotation grouping eight int codes, 0 to 7, for download, preview, open, share and
 * fetch actions on media.
 */
package lab.yahami.igetter.def;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface AdsEncounter {
	int TYPE_DOWNLOAD_VIDEO = 0;

	int TYPE_DOWNLOAD_IMAGE = 1;

	int TYPE_PREVIEW_VIDEO = 2;

	int TYPE_OPEN_VIDEO = 3;

	int TYPE_OPEN_IMAGE = 4;

	int TYPE_SHARE_VIDEO = 5;

	int TYPE_SHARE_IMAGE = 6;

	int TYPE_FETCH_URL = 7;
}
