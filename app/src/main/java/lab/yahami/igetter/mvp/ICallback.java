/*
 * Generic result callback carrying the item for success or error.
 */
package lab.yahami.igetter.mvp;

public interface ICallback<T> {
    void onSuccess(T result);
    void onError(T source, String msg);
}
