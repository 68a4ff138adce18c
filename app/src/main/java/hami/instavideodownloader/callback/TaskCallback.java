package hami.instavideodownloader.callback;

/**
 * Outcome of a background task on a path.
 */
public interface TaskCallback {
	void onSuccess(String path);

	void onFailure(String path);
}
