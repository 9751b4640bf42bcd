package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Filters out specific shares in order to create a list of relevant {@link Share}(s) matching the filter.
 */
@Keep
public interface Garlador$ShareFilter {

    /**
     * Determine whether a {@link Share} matches the filter.
     * @param share The share to be evaluated.
     * @return {@code true} if the share matches, {@code false} if the share does not match.
     */
    boolean accept(@NonNull Share share);
}
