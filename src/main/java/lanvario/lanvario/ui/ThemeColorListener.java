package lanvario.lanvario.ui;

/**
 * Riceve il colore della barra in alto
 */
public interface ThemeColorListener {
    /**
     * Evento generato quando cambia il colore della barra in alto
     * @param colorRes il colore
     */
    void onThemeColorChanged(int colorRes);
}
