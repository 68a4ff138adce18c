package lab.yahami.igetter.utils

import android.view.View
import android.view.ViewGroup
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet

class AnimUtil {
    companion object {
        fun collapse(
            animatedView: View,
            depthLevel: Int = 0,
            duration: Long = 300,
        ) {
            // Views that are already gone are skipped, so no transition runs for a no-op change.
            if (animatedView.visibility != View.GONE) {
                toggle(getTransitionsViewContainer(animatedView, depthLevel), animatedView, false, duration)
            }
        }

        fun expand(
            animatedView: View,
            depthLevel: Int = 0,
            duration: Long = 300,
        ) {
            if (animatedView.visibility != View.VISIBLE) {
                toggle(getTransitionsViewContainer(animatedView, depthLevel), animatedView, true, duration)
            }
        }

        fun toggle(transitionContainer: ViewGroup?, animatedView: View, isExpanded: Boolean, duration: Long) {
            // A null container leaves visibility unchanged as well as skipping the animation.
            transitionContainer?.run {
                // The transition must begin before the visibility change so start bounds are
                // captured and the change animates.
                TransitionSet().setDuration(duration).addTransition(ChangeBounds()).addTransition(Fade())
                    .let { TransitionManager.beginDelayedTransition(transitionContainer, it) }
                animatedView.visibility = if (isExpanded) View.VISIBLE else View.GONE
            }
        }

        /**
         * depthLevel 0 uses the direct parent; 2 uses the grandparent's parent. Any ancestor that
         * is not a ViewGroup throws on the cast.
         */
        private fun getTransitionsViewContainer(animatedView: View, depthLevel: Int): ViewGroup? =
            (animatedView.parent as ViewGroup).let { parent ->
                var transitionContainer = parent
                for (i in 0 until depthLevel) transitionContainer = transitionContainer.parent as ViewGroup
                return@let transitionContainer
            }
    }
}
