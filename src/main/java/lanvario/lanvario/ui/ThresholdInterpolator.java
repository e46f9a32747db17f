/*
 * Linear interpolator with a one-shot side effect: the first time animation progress reaches 0.8,
 * it switches the drawer's dark-mode icon to the state given at construction.
 */
package lanvario.lanvario.ui;

import android.view.animation.Interpolator;

class ThresholdInterpolator implements Interpolator {
    private boolean hasReachedThreshold;
    final DrawerMenuController owner;
    final boolean darkMode;

    ThresholdInterpolator(DrawerMenuController owner, boolean darkMode) {
        this.owner = owner;
        this.darkMode = darkMode;
        hasReachedThreshold = false;
    }

    @Override
    public float getInterpolation(float input) {
        // getInterpolation runs on every frame, so the flag limits the icon update to once per
        // instance. Input is returned unchanged, which keeps the timing linear.
        if (!hasReachedThreshold && input >= 0.8f) {
            owner.updateDarkModeIcon(darkMode);
            hasReachedThreshold = true;
        }
        return input;
    }
}
