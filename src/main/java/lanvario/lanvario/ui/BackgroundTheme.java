/*
 * Maps each numeric background theme code sent by the web page to a colour resource.
 */
package lanvario.lanvario.ui;

import lanvario.lanvario.R;

public enum BackgroundTheme {
    /**
     * Codes do not follow declaration order (NINTENDO_NUOVO uses 9 and sits before SONY's 4), so
     * lookups go by code and not by ordinal.
     */
    LANVARIO(0, R.color.lmBlu),
    PC(1, R.color.lmPc),
    XBOX(2, R.color.lmXbox),
    NINTENDO(3, R.color.lmNintendo),
    NINTENDO_NUOVO(9, R.color.lmNintendoNuovo),
    SONY(4, R.color.lmSony),
    SONY_NUOVO(5, R.color.lmSonyNuovo),
    NERO(6, R.color.lmNero),
    IOS(7, R.color.lmIos),
    ANDROID(8, R.color.lmAndroid);

    public final int code;
    public final int colorRes;

    BackgroundTheme(int code, int colorRes) {
        this.code = code;
        this.colorRes = colorRes;
    }

    /**
     * Scans all values linearly; an unknown code such as 42 falls back to LANVARIO instead of
     * failing.
     */
    public static BackgroundTheme fromCode(int code) {
        for (BackgroundTheme theme : BackgroundTheme.values()) {
            if (theme.code == code)
                return theme;
        }

        return LANVARIO;
    }
}
