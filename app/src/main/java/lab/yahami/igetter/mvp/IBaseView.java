/*
 * View side of a view-presenter pair, given its presenter.
 */
package lab.yahami.igetter.mvp;

public interface IBaseView<P> {
    void setPresenter(P presenter);
}
