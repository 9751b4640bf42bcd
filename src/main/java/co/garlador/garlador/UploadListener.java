package co.garlador.garlador;

import java.io.File;

/**
 * Hears of a media file whose upload failed, so it can be kept for a later retry.
 */
interface UploadListener {
    /**
     * Given with the share the failed file belongs to.
     */
    void onUploadFailed(File file, Share share);
}
