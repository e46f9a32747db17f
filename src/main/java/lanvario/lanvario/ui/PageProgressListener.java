package lanvario.lanvario.ui;

/**
 * Riceve l'avanzamento del caricamento della webview
 */
public interface PageProgressListener {
    /**
     * Evento generato quando cambia l'avanzamento della webview
     * @param progress l'avanzamento
     */
    void onProgress(int progress);
}
