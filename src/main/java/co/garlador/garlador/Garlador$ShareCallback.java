package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.List;

/**
 * Responsible for listening when {@link Share}s are received from {@link Garlador}.
 * <p>
 * This allows Garlador to provide a list of {@link Share}s to this callback when
 * {@link Garlador#getShares(Garlador$ShareCallback)} is called.
 * </p>
 */
@Keep
public interface Garlador$ShareCallback extends BaseEventSource {

    /**
     * Called with a list of {@link Share} objects, based on the provided
     * {@link Garlador$ShareFilter} argument.
     * @param shares The shares.
     */
    void shares(@NonNull List<Share> shares);
}
