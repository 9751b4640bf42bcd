package co.garlador.garlador;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by last modification time, oldest first unless asked otherwise.
 */
class FileAgeComparator implements Comparator<File> {
    private final boolean olderFirst;

    FileAgeComparator(boolean olderFirst) {
        this.olderFirst = olderFirst;
    }

    @Override
    public int compare(File a, File b) {
        int order = Long.compare(a.lastModified(), b.lastModified());
        // Long.compare gives only -1, 0 or 1, so negating it cannot overflow and only reverses the
        // order.
        return olderFirst ? order : -order;
    }
}
