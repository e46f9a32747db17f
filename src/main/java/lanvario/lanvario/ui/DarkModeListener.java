/*
 * Callback for a dark-mode change that passes the new state together with a source string.
 */
package lanvario.lanvario.ui;

public interface DarkModeListener {
    void onDarkModeChanged(boolean darkMode, String source);
}
