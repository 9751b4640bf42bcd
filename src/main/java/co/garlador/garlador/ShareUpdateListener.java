package co.garlador.garlador;

import java.util.List;

/**
 * Hears of shares the API server has taken or sent back updated.
 */
interface ShareUpdateListener {
    /**
     * Called with the shares as the server returned them.
     */
    void onSharesUpdated(List<Share> shares);

    void onSharesCreated(List<Share> shares);
}
