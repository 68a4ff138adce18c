/*
 * Status codes carried by download progress events. Negative values are errors, and zero and
 * positive values are progress or state changes. The annotation is kept in source only.
 */
package lab.yahami.downloader.typedef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface BroadcastStatus {
  int ERR_DOWNLOAD_FAILED = -1;
  int ERR_INVALID_STORAGE = -2;
  int ERR_OFFLINE         = -3;
  int ERR_FILE_PATH       = -4;

  int DOWNLOAD_UPDATED   = 0;
  int DOWNLOAD_COMPLETED = 1;
  int DOWNLOAD_STOP      = 2;
  int DOWNLOAD_START     = 3;
  int DOWNLOAD_PAUSE     = 4;
  int DOWNLOAD_CONTINUE  = 5;
}
