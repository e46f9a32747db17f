/*
 * Lists the online states. Each one pairs an Android drawable and a string resource with the
 * numeric code the server sends. fromCode turns that code back into a constant, and connected
 * marks which states count as connected.
 */
package app.user;

import lanvario.lanvario.R;

public enum UserStatus {
    ONLINE_DISPONIBILE(R.drawable.stato_online_disponibile, R.string.stato_online_disponibile, 1),
    ONLINE_OCCUPATO(R.drawable.stato_online_occupato, R.string.stato_online_occupato, 2),
    ONLINE_INVISIBILE(R.drawable.stato_online_invisibile, R.string.stato_online_invisibile, 3),
    OFFLINE(R.drawable.stato_offline, R.string.stato_offline, 5),
    /**
     * Shares its label with OFFLINE but has its own icon.
     */
    OFFLINE_MOBILE(R.drawable.stato_offline_mobile, R.string.stato_offline, 6),
    /**
     * Constants are not declared in code order, because code 4 comes last, so ordinal() does not
     * equal code.
     */
    OFFLINE_DISCONNESSO(R.drawable.stato_offline_disconnesso, R.string.stato_offline_disconnesso, 4);


    public final int iconRes;
    public final int labelRes;
    public final int code;
    public final boolean connected;

    UserStatus(final int iconRes, final int labelRes, final int code) {
        this.iconRes = iconRes;
        this.labelRes = labelRes;
        this.code = code;
        // Only codes 4 and 5, OFFLINE_DISCONNESSO and OFFLINE, are not connected, so
        // OFFLINE_MOBILE with code 6 counts as connected.
        this.connected = code != 4 && code != 5;
    }

    public static UserStatus fromCode(final int code) {
        switch (code) {
            case 1:
                return ONLINE_DISPONIBILE;

            case 2:
                return ONLINE_OCCUPATO;

            case 3:
                return ONLINE_INVISIBILE;

            case 4:
                return OFFLINE_DISCONNESSO;

            case 5:
                return OFFLINE;

            case 6:
                return OFFLINE_MOBILE;

            // Any code outside 1 to 6, such as 0 or 7, falls back to OFFLINE instead of throwing.
            default:
                return OFFLINE;
        }
    }
}
