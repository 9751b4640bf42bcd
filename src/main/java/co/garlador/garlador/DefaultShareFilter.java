/*
 * Accepts the first 25 shares offered and rejects all later ones.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

class DefaultShareFilter implements Garlador$ShareFilter {
    final SharingManager manager;
    int acceptedCount;

    DefaultShareFilter(SharingManager manager) {
        this.manager = manager;
        this.acceptedCount = 0;
    }

    @Override
    public boolean accept(@NonNull Share share) {
        // The count also rises on rejected calls.
        boolean res = this.acceptedCount < 25;
        this.acceptedCount++;
        return res;
    }
}
