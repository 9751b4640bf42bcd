package co.garlador.garlador;

import androidx.annotation.NonNull;

/**
 * Receives the component the user chose to share with.
 */
interface ShareTargetListener {
    /**
     * Called with the package and activity the user chose.
     */
    void onShared(@NonNull String packageName, @NonNull String activity);
}
