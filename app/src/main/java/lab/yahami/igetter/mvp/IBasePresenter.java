/*
 * Contract for presenters that release their resources on destroy.
 */
package lab.yahami.igetter.mvp;

public interface IBasePresenter {
    void onDestroy();
}
