/*
 * Animates the floating action button between states and shows or hides views. animateFab shrinks
 * the FAB, swaps its icon through updateFabIcon and grows it back. expand and collapse pick a
 * container some levels up the view tree and pass it to toggle, which starts a bounds-and-fade
 * transition before changing visibility.
 */
package lab.yahami.igetter.utils

import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import lab.yahami.igetter.R
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet

class AnimUtils {
    companion object {
        /** FAB states; the first three equal the pages' indexes (History, Download, Storage). */
        const val FAB_PAGE_HISTORY = 0
        const val FAB_PAGE_DOWNLOAD_OFFICIAL_ICON = 1
        const val FAB_PAGE_STORAGE = 2
        const val FAB_CLOSE_WEBVIEW = 3

        /**
         * History and Storage: scroll to top; Download: open Instagram; login web view shown:
         * close it.
         */
        @JvmStatic
        fun updateFabIcon(fab: FloatingActionButton, state: Int) {
            // Every state but DOWNLOAD and CLOSE_WEBVIEW, unknown values included, gets the
            // scroll-to-top icon.
            fab.setImageResource(
                when (state) {
                    FAB_PAGE_DOWNLOAD_OFFICIAL_ICON -> R.drawable.ic_fab_instagram
                    FAB_CLOSE_WEBVIEW -> R.drawable.ic_fab_close
                    else -> R.drawable.ic_fab_scroll_top
                }
            )
        }

        /** Shrinks the FAB, sets the icon of the state, and grows it back. */
        @JvmStatic
        fun animateFab(fab: FloatingActionButton, state: Int) {
            // Cancelling first drops the end action of an earlier, unfinished call, so quick state
            // changes end on the latest icon.
            fab.animate().cancel()
            // Each half takes 150 ms; the icon swaps at zero scale, while the FAB is not visible.
            fab.animate().scaleX(0f).scaleY(0f).setDuration(150).withEndAction {
                updateFabIcon(fab, state)
                fab.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
            }.start()
        }

        /** Makes the view visible with a fade-in. */
        @JvmStatic
        fun showAnimationFadeIn(view: View) {
            view.visibility = View.VISIBLE
            view.startAnimation(AnimationUtils.loadAnimation(view.context, android.R.anim.fade_in))
        }

        @JvmStatic
        @JvmOverloads
        fun collapse(
            animatedView: View,
            depthLevel: Int = 0,
            duration: Long = 300,
        ) {
            // An already GONE view is skipped; an INVISIBLE one still animates to GONE.
            if (animatedView.visibility != View.GONE) {
                toggle(getTransitionsViewContainer(animatedView, depthLevel), animatedView, false, duration)
            }
        }

        @JvmStatic
        @JvmOverloads
        fun expand(
            animatedView: View,
            depthLevel: Int = 0,
            duration: Long = 300,
        ) {
            if (animatedView.visibility != View.VISIBLE) {
                toggle(getTransitionsViewContainer(animatedView, depthLevel), animatedView, true, duration)
            }
        }

        @JvmStatic
        fun toggle(transitionContainer: ViewGroup?, animatedView: View, isExpanded: Boolean, duration: Long) {
            // A null container leaves the visibility unchanged.
            transitionContainer?.run {
                // The transition must begin before the visibility change so it captures the old
                // layout and animates to the new one.
                TransitionSet().setDuration(duration).addTransition(ChangeBounds()).addTransition(Fade())
                    .let { TransitionManager.beginDelayedTransition(transitionContainer, it) }
                animatedView.visibility = if (isExpanded) View.VISIBLE else View.GONE
            }
        }

        /**
         * depthLevel 0 gives the direct parent and 2 gives the parent's grandparent; every
         * ancestor reached must be a ViewGroup or the cast throws.
         */
        private fun getTransitionsViewContainer(animatedView: View, depthLevel: Int): ViewGroup? =
            (animatedView.parent as ViewGroup).let { parent ->
                var transitionContainer = parent
                for (i in 0 until depthLevel) transitionContainer = transitionContainer.parent as ViewGroup
                return@let transitionContainer
            }
    }
}
