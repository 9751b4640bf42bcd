package co.garlador.garlador;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the recording directories in the Sharekit directory; the other entries there are files.
 */
class RecordingDirFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        // Only directories pass, so the files beside the recordings are left out.
        return file.isDirectory();
    }
}
