/*
 * Filename filter that accepts only names ending with the given suffix; neither the folder nor the
 * manager is consulted.
 */
package co.garlador.garlador;

import java.io.File;
import java.io.FilenameFilter;

class MediaFileFilter implements FilenameFilter {
    final SharingManager manager;
    final String suffix;

    MediaFileFilter(SharingManager manager, String suffix) {
        this.manager = manager;
        this.suffix = suffix;
    }

    @Override
    public boolean accept(File folder, String filename) {
        return filename.endsWith(this.suffix);
    }
}
