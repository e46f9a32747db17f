/*
 * Animation listener that refreshes the drawer's dark-mode icon to match the activity's current
 * dark-mode state once an animation finishes; start and repeat events do nothing.
 */
package lanvario.lanvario.ui;

import android.view.animation.Animation;

class AnimationEndListener implements Animation.AnimationListener {
    final DrawerMenuController owner;
    final MainActivity activity;

    AnimationEndListener(DrawerMenuController owner, MainActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The dark-mode state is read when the animation ends, not when the listener was created.
        owner.updateDarkModeIcon(activity.isDarkMode());
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
