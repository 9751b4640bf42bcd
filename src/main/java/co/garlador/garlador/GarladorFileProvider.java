package co.garlador.garlador;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the SDK's media and fallback images, which live in the app's files directory, to the
 * share targets, read only, as content://&lt;authority&gt;/&lt;path below the files directory&gt;.
 * The authority is the one declared for this provider in the manifest.
 */
public class GarladorFileProvider extends ContentProvider {

    /**
     * Gives the content URI of a file in the app's files directory. Throws a NullPointerException
     * when no provider is declared with the given authority, and an IllegalArgumentException for a
     * file outside the files directory.
     */
    @NonNull
    public static Uri getUriForFile(@NonNull Context context, @NonNull String authority,
                                    @NonNull File file) {
        final ProviderInfo info = context.getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA);
        // resolveContentProvider gives null for an undeclared authority, which is reported as the
        // NullPointerException the method comment describes.
        if (info == null) {
            throw new NullPointerException("No provider declared for authority " + authority);
        }
        // Both paths are canonical, so .. segments and symbolic links are resolved before the
        // prefix check.
        final String root = canonicalPath(context.getFilesDir());
        final String path = canonicalPath(file);
        // The trailing slash keeps a sibling such as files2/x from passing as inside files, and it
        // also rejects the files directory itself.
        if (!path.startsWith(root + "/")) {
            throw new IllegalArgumentException("File is not in " + root + ": " + path);
        }
        // The path keeps its leading slash. Uri.encode escapes each segment but leaves the
        // slashes, so /media/a b.gif becomes /media/a%20b.gif.
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(path.substring(root.length()), "/")).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Answers the name and size of the file, whatever the projection asks.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        final File file = getFile(uri);
        // Both columns are returned whatever the projection asks, with room for the one row.
        final MatrixCursor cursor = new MatrixCursor(
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
        // File.length gives 0 for a missing file, so the row is still returned.
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    /**
     * The SDK's media formats by extension, else the platform's type for the extension, else
     * application/octet-stream.
     */
    @NonNull
    @Override
    public String getType(@NonNull Uri uri) {
        final String name = getFile(uri).getName();
        // The SDK's formats are checked before the platform's map, so its own extensions get its
        // types.
        for (MediaFormat format : MediaFormat.values()) {
            if (name.endsWith(format.extension)) {
                return format.getMimeType();
            }
        }
        // A name without a dot falls through to application/octet-stream.
        final int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // The file is opened read only whatever mode the caller asks for.
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @NonNull
    private File getFile(@NonNull Uri uri) {
        // getPath gives the decoded path, so a %20 in the URI becomes a space again before it is
        // joined below the files directory.
        return new File(getContext().getFilesDir(), uri.getPath());
    }

    @NonNull
    private static String canonicalPath(@NonNull File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            // A path that can't be resolved is reported as an IllegalArgumentException, like a
            // file outside the files directory.
            throw new IllegalArgumentException("Failed to resolve " + file, e);
        }
    }
}
