/*
 * Static helpers for the library's private storage, share links and threading. Files live under
 * the app's files directory: one root, per-id subdirectories named by the MD5 hash of the id, and
 * separate retry and upload roots. Recording directories keep a JSON state file that
 * deleteCompletedRecordings reads through Gson with the shared mapType to decide what to remove.
 * Fallback images, assets and streams are copied into files named after the sanitized app label.
 * buildShareUri and parseShareUri create and take apart share links. createHandler starts named
 * looper threads whose uncaught exceptions go to one shared handler.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FileUtils {
    @NonNull
    public static String randomString(int length) {
        // Each character is drawn from a 64-character alphabet of digits, both letter cases, dash
        // and underscore, so nextInt(64) can reach every position; length 0 gives "" and a
        // negative length throws when the array is allocated.
        Random random = new SecureRandom();
        char[] chars = new char[length];
        for (int i = 0; i < length; i += 1) {
            chars[i] = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_".charAt(random.nextInt(64));
        }
        return new String(chars);
    }

    @NonNull
    public static Date currentDate() {
        // Time comes from HawkSigner.getAdjustedTimeMs rather than System.currentTimeMillis, so
        // currentDate and currentTimestamp both follow that clock.
        return new Date(HawkSigner.getAdjustedTimeMs());
    }


    @NonNull
    public static String currentTimestamp() {
        return formatDate(currentDate());
    }

    @Nullable
    public static String formatDate(@Nullable Date date) {
        if (date == null) return null;
        // A fresh IsoDateFormat is built on each call; nothing is cached between calls.
        return new IsoDateFormat().formatIso(date);
    }

    @NonNull
    public static String join(@Nullable Iterable<String> input, @NonNull String delimiter) {
        if (input == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // The prefix starts empty and becomes the delimiter after the first element, so delimiters
        // go only between values: [a, b, c] with "," gives "a,b,c", and an empty iterable gives
        // "". A null element is appended as the text "null".
        String prefix = "";
        for (String value : input) {
            builder.append(prefix);
            prefix = delimiter;
            builder.append(value);
        }
        return builder.toString();
    }

    public static String md5(String message) {
        try {
            // The digest is read as a positive BigInteger and printed as 32 upper-case hex digits
            // with leading zeros kept, so a digest starting with byte 0x0A prints as "0A..." and
            // not "A...".
            byte[] digest = MessageDigest.getInstance("MD5").digest(toUtf8Bytes(message));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every JVM is required to support MD5, this can't really happen
            return "0xdeafbeef THIS CANT HAPPEN BUT JAVA SUCKS!";
        }
    }

    @NonNull
    public static byte[] toUtf8Bytes(@NonNull String string) {
        // StandardCharsets exists from API 19; older devices look UTF-8 up by name, which every
        // JVM must support, so the RuntimeException can only come from a broken runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return string.getBytes(StandardCharsets.UTF_8);
        }
        try {
            return string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid JVM", e);
        }
    }

    @NonNull
    public static InputStreamReader openReader(@NonNull File file) throws FileNotFoundException {
        // The file is opened before the charset is chosen, so FileNotFoundException reaches the
        // caller first. The caller owns the returned reader, and closing it also closes the file
        // stream.
        FileInputStream inputStream = new FileInputStream(file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new InputStreamReader(inputStream, StandardCharsets.UTF_8);
        }
        try {
            return new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid JVM", e);
        }
    }

    @NonNull
    public static OutputStreamWriter openWriter(@NonNull File file) throws FileNotFoundException {
        // Opening the stream creates or truncates the file at once, before anything is written.
        FileOutputStream outputStream = new FileOutputStream(file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
        }
        try {
            return new OutputStreamWriter(outputStream, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Invalid JVM", e);
        }
    }

    public static File getGarladorDir(Context context) {
        // mkdirs returns false when the directory already exists, so the result is ignored and
        // repeated calls return the same directory.
        File dir = new File(context.getFilesDir(), "Sharekit");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    public static File getSubdir(Context context, String id) {
        return resolveSubdir(context, id, true);
    }

    /**
     * Returns the given subdir without creating it.
     */
    public static File peekSubdir(Context context, String id) {
        return resolveSubdir(context, id, false);
    }

    /**
     * The root is created even when create is false; only creating the id directory depends on the
     * flag.
     */
    private static File resolveSubdir(Context context, String id, boolean create) {
        File garladorDir = getGarladorDir(context);

        // Each id maps to a directory named by its MD5 hex, a fixed 32-character name whatever
        // characters the id holds, and the same id always yields the same directory.
        String md5 = md5(id);
        File idDir = new File(garladorDir, md5);
        if (create) {
            //noinspection ResultOfMethodCallIgnored
            idDir.mkdirs();
        }
        return idDir;
    }

    public static void deleteRecordingDir(File recordingDir) {
        // Logs how many files and directories were removed.
        int deleteCount = deleteRecursively(recordingDir);
        Debugger.tagInt("deleteCount", deleteCount);
    }

    /**
     * Returns the number of entries deleted, or -1 when a directory cannot be listed. A child
     * returning -1 adds nothing and keeps its entries, so the parent's own delete then fails.
     * Example: a directory holding two files gives 2 + 1 = 3.
     */
    private static int deleteRecursively(@NonNull File file) {
        int deleted = 0;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                // `file` is not a valid directory
                return -1;
            }
            for (File child : files) {
                int deletedChildren = deleteRecursively(child);
                if (deletedChildren >= 0) {
                    deleted += deletedChildren;
                }
            }
        }
        if (file.delete()) {
            deleted += 1;
        }
        return deleted;
    }

    public static File getStateFile(File recordingDir) {
        // deleteCompletedRecordings reads this file to decide whether a recording directory can be
        // removed.
        return new File(recordingDir, "recordingState.json");
    }

    public static File getRecordingStateFile(Context context, String id) {
        // Goes through getSubdir, so the id directory is created as a side effect.
        return getStateFile(FileUtils.getSubdir(context, id));
    }

    public static void deleteCompletedRecordings(Context context) {
        // Only entries accepted by RecordingDirFilter are checked; a null listing (the root cannot
        // be read) or an empty one leaves nothing to do.
        File[] recordingDirs = FileUtils.getGarladorDir(context).listFiles(new RecordingDirFilter());
        if (recordingDirs == null || recordingDirs.length == 0) return;

        Gson json = new Gson();

        for (File recordingDir : recordingDirs) {
            File stateFile = getStateFile(recordingDir);
            JsonReader stateReader = null;
            try {
                stateReader = new JsonReader(openReader(stateFile));
                // The state is parsed into a raw map through mapType. A null result or a
                // dateFinished key marks the recording for deletion, while a directory with no
                // state file is kept.
                HashMap state = json.fromJson(stateReader, mapType);
                if (state == null || state.containsKey("dateFinished")) {
                    FileUtils.deleteRecordingDir(recordingDir);
                }
            } catch (FileNotFoundException ignored) {
                Debugger.logDebugFormatted("Skipping deletion of %s due to missing state file",
                        recordingDir.getPath());
            } catch (JsonParseException e) {
                Debugger.logDebugFormatted("Failed to delete completed recording in %s: %s", recordingDir.getPath(),
                        Debugger.stackTraceOf(e));
            } finally {
                // Runs whether parsing succeeded or failed; closeQuietly accepts the null left
                // when openReader threw.
                FileUtils.closeQuietly(stateReader);
            }
        }
    }

    @NonNull
    static File createRecordingFile(Context context, String id, @Nullable String mimeType, String extension, boolean temp) {
        // Layout is <id dir>/<mimeType>/<app name>[-temp]<extension>. For app "My App", mimeType
        // "video", extension ".mp4" and temp true the file is video/My App-temp.mp4 under the
        // hashed id directory. The extension must carry its own dot. A directory that cannot be
        // created only logs a warning, and the File is still returned.
        File dir = getSubdir(context, id);
        if (mimeType != null) {
            dir = new File(dir, mimeType);
            if (!dir.exists() && !dir.mkdirs()) {
                Debugger.logWarn("Unable to create recording media directory.");
            }
        }
        String appName = sanitizeFileName(FileUtils.getAppName(context));
        String tempSuffix = temp ? "-temp" : "";
        return new File(dir, appName + tempSuffix + extension);
    }

    private static File getPngFile(Context context) {
        return getNamedFile(context, "png");
    }

    @NonNull
    private static File getNamedFile(Context context, @Nullable String extension) {
        String appName = sanitizeFileName(FileUtils.getAppName(context));
        return new File(getGarladorDir(context), appName + (extension != null ? "." + extension : ""));
    }


    public static File copyToUploadDir(@NonNull Context context, @NonNull File from) {
        // Returns null for a missing or empty source, a missing upload directory, a failed copy or
        // a copy whose length differs from the source, so a non-null result is a full-length copy.
        if (!from.exists() || from.length() == 0) {
            Debugger.logDebug("Refusing to copy non-existent or empty file");
            return null;
        }
        // getUploadDir tries to create the directory, so exists() afterwards shows whether that
        // worked.
        File uploadDir = getUploadDir(context);
        if (!uploadDir.exists()) {
            Debugger.logDebug("Unable to create upload directory for GIFs");
            return null;
        }
        try {
            FileInputStream input = new FileInputStream(from);
            // Adding an epoch timestamp to the filename, to avoid the chance of collision
            // on the upload-endpoint. We remove any extension, add the timestamp to the stem and
            // the extension again
            String extension = getFileExtension(from);
            // Example: "clip.gif" gives extension ".gif" and upload name "clip-<millis>.gif".
            String uploadName = from.getName().replace(extension,
                    "-" + System.currentTimeMillis() + extension);
            // copyStream closes the input stream itself, and it returns null if the copy throws.
            File out = copyStream(input, new File(uploadDir, uploadName));
            if (out == null || out.length() != from.length()) {
                return null;
            }
            return out;
        } catch (FileNotFoundException e) {
            Debugger.logDebugFormatted("A FileNotFoundException occurred: %s", Debugger.stackTraceOf(e));
            return null;
        }
    }

    static String getFileExtension(File file) {
        String pathName = file.getName();
        // Returns the extension with its dot, taken from the last dot: "a.tar.gz" gives ".gz".
        return pathName.substring(pathName.lastIndexOf("."));
    }

    /**
     * Example trace: "Café: Menu's" loses the split-off accent to give "Cafe: Menu's", then
     * becomes "Cafe - Menu's" and finally "Cafe - Menus".
     */
    public static String sanitizeFileName(String name) {
        // Reduce the name to a readable ASCII file name
        final String cleanName = Normalizer.normalize(name, Normalizer.Form.NFD)
                // Drop non-ASCII characters, including the accents split off by NFD
                .replaceAll("[^\\p{ASCII}]", "")
                // Replace colon followed by a space with a dash
                .replaceAll(": ", " - ")
                // Remove single quotes
                .replaceAll("'", "")
                // Replace runs of any other disallowed characters with a dash
                .replaceAll("[^a-zA-Z0-9-_., &]+", "-")
                // Remove any leading or trailing dashes and spaces
                .replaceAll("(^[\\s-]+|[\\s-]+$)", "");
        // When nothing survives, such as a label written only in non-Latin letters, the fixed name
        // is used.
        return cleanName.length() > 0 ? cleanName : "Sharekit";
    }

    @Nullable
    public static File getFallbackImageFile(@NonNull Context context, @NonNull ImmutableShareConfig immutableShareConfig) {
        int fallbackImage = immutableShareConfig.getFallbackImage();
        String fallbackImageAsset = immutableShareConfig.getFallbackImageAsset();
        // A drawable resource id takes priority over an asset name. A resource id of 0 means no
        // resource is set, and with neither set the result is null.
        if (fallbackImage != 0) {
            return copyDrawableToFile(context, fallbackImage);
        }
        if (fallbackImageAsset != null) {
            return copyAssetToFile(context, fallbackImageAsset);
        }
        return null;
    }

    private static File copyDrawableToFile(Context context, @DrawableRes int resId) {
        // The drawable is opened through the content resolver with the android.resource URI built
        // by getDrawableUri, not through the Resources API.
        Uri uri = Uri.parse(getDrawableUri(resId, context));
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                throw new IOException("Unable to open input stream for drawable");
            }
            // Decode the drawable into a bitmap and re-encode it as PNG
            return decodeToPng(inputStream, context);
        } catch (IOException e) {
            Debugger.logWarn(
                    "Failed to get shareable copy of fallback image, got %s (traceback: %s)",
                    e.getMessage(),
                    Debugger.stackTraceOf(e)
            );
            return null;
        } finally {
            closeQuietly(inputStream);
        }
    }

    private static File copyAssetToFile(Context context, String asset) {
        InputStream inputStream = null;
        try {
            final AssetManager assets = context.getAssets();
            inputStream = assets.open(asset);
            // The asset's bytes are copied unchanged into the root under the app name and the
            // asset's own extension.
            return copyStream(inputStream, getNamedFile(context, extensionOf(asset)));
        } catch (IOException e) {
            Debugger.logWarn(
                    "Failed to get shareable copy of fallback image, got %s (traceback: %s)",
                    e.getMessage(),
                    Debugger.stackTraceOf(e)
            );
            return null;
        } finally {
            closeQuietly(inputStream);
        }
    }

    public static File getRetryDir(Context context) {
        // Same pattern as getGarladorDir, but a separate root for retries.
        File dir = new File(context.getFilesDir(), "Sharekit-Retry");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    public static File getUploadDir(Context context) {
        // Same pattern as getGarladorDir for uploads; copyToUploadDir checks exists() to detect a
        // failed mkdirs.
        File dir = new File(context.getFilesDir(), "Sharekit-Upload");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    public static String getAppName(Context context) {
        try {
            final ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            // A labelRes of 0 means the label is a literal in nonLocalizedLabel rather than a
            // string resource. A null literal ends in the RuntimeException branch below.
            return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
        } catch (RuntimeException e) {
            // Resolving the label may fail; fall back to a fixed name
            return "Sharekit";
        }
    }

    public static File decodeToPng(@NonNull InputStream input, @NonNull Context context) {
        // Always writes the same <app name>.png in the root, overwriting earlier output. Returns
        // null when the stream is not a decodable image or writing fails.
        File output = getPngFile(context);
        Bitmap bitmap = BitmapFactory.decodeStream(input);
        if (bitmap == null) {
            Debugger.tagString("error", "Unable to decode bitmap stream");
            return null;
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(output);
            // PNG is lossless, so compress ignores the quality argument of 0.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
            return output;
        } catch (IOException e) {
            Debugger.submitThrowable(e);
            return null;
        } finally {
            closeQuietly(outputStream);
        }
    }

    public static File copyStream(@NonNull InputStream input, @NonNull File output) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(output);
            // Copies 8096-byte chunks until read returns -1. Both streams are closed in every
            // case, so callers hand over ownership of input. On IOException any partial file is
            // left in place and null is returned.
            final byte[] buffer = new byte[8096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                outputStream.write(buffer, 0, n);
            }
            outputStream.flush();
            return output;
        } catch (IOException e) {
            Debugger.submitThrowable(e);
            return null;
        } finally {
            closeQuietly(input);
            closeQuietly(outputStream);
        }
    }

    /**
     * Null is accepted so finally blocks can pass a stream that never opened; failures while
     * closing are only logged.
     */
    static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            Debugger.logDebugFormatted("An exception occurred while closing: %s", Debugger.stackTraceOf(e));
        }
    }

    /**
     * Built once and shared so Gson reads state files as HashMap<String, Object>.
     */
    private static final Type mapType = new MapTypeToken().getType();

    public static String getDrawableUri(int resId, Context context) {
        return "android.resource://"
                + context.getPackageName()
                + File.separator + resId;
    }


    @NonNull
    public static Handler createHandler(@NonNull String name) {
        // Each call starts a new thread named "Sharekit" plus name. getLooper waits until the
        // thread's looper is ready, and uncaught exceptions on that thread go to the shared
        // uncaughtHandler.
        HandlerThread handlerThread = new HandlerThread("Sharekit" + name);
        handlerThread.start();
        handlerThread.getLooper().getThread().setUncaughtExceptionHandler(uncaughtHandler);
        return new Handler(handlerThread.getLooper());
    }

    private static final Thread.UncaughtExceptionHandler uncaughtHandler = new MainThreadExceptionHandler();

    static boolean isValidName(String name) {
        // A name is valid when it is non-empty and is not made only of UTM parameters.
        // "utm_source=x&utm_medium=y", "utm_medium=y" and "&" are rejected; "home" is accepted.
        return name != null && !name.isEmpty() && ! utmPattern.matcher(name).matches();
    }

    static List<File> sortFiles(List<File> subdirs, boolean olderFirst) {
        // Sorts the given list in place and returns that same list, ordered by FileAgeComparator.
        Collections.sort(subdirs, new FileAgeComparator(olderFirst));
        return subdirs;
    }

    static boolean deleteFile(File f) {
        // From API 26 NIO deletion treats a missing file as success and reports failures as
        // exceptions. Earlier versions call File.delete only when the file exists, so a missing
        // file also counts as success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Files.deleteIfExists(Paths.get(f.getPath()));
                return true;
            } catch (IOException e) {
                Debugger.logDebugFormatted("Unable to delete file: %s\n%s\n%s",
                        f.getAbsolutePath(), e.getMessage(), Debugger.stackTraceOf(e));
                return false;
            }
        } else if (f.exists() && !f.delete()) {
            Debugger.logDebugFormatted("Unable to delete file: %s", f.getAbsolutePath());
            return false;
        }
        return true;
    }

    static long totalSize(File f) {
        // Adds up file lengths recursively. Directories themselves add nothing, and an unlistable
        // directory counts as 0.
        File[] fs = f.listFiles();
        if (fs == null) {
            // `f` is not a directory, or some kind of I/O error occurred
            return 0;
        }
        long totalSize = 0;
        for (File subFile : fs) {
            if (subFile.isFile()) {
                totalSize += subFile.length();
            } else {
                totalSize += totalSize(subFile);
            }
        }
        return totalSize;
    }

    static void runOnHandler(@NonNull BaseEventSource baseEventSource, @NonNull Runnable block) {
        // With no handler available, the block runs at once on the calling thread. Otherwise it is
        // queued to run later on the handler's thread.
        Handler handler = BaseEventSource.handlerHolder.get();
        if (handler == null) {
            block.run();
            return;
        }
        handler.post(block);
    }

    @Nullable
    static Handler createMainHandler(String eventName) {
        Handler handler = null;
        try {
            // new Handler() binds to the calling thread's looper and throws on a thread without
            // one. In that case only a warning is logged and null is returned.
            handler = new Handler();
        } catch (RuntimeException e) {
            Debugger.logWarn("Your %s callbacks won't be called on the same" +
                            " thread that they were set on. Use a HandlerThread if you need" +
                            " your callbacks to be called on the same thread.",
                    eventName);
        }
        return handler;
    }

    static int roundUpTo16(double x) {
        // Truncates toward zero, then rounds up to the next multiple of 16: 100.7 becomes 100,
        // offset 4, result 112, while 96.0 stays 96.
        int rounded = (int) x;
        int offset;
        if ((offset = rounded % 16) != 0) {
            rounded += 16 - offset;
        }
        return rounded;
    }

    private static final Pattern idPattern = Pattern.compile("[a-zA-Z0-9-_]{8}");
    private static final Pattern utmPattern = Pattern.compile("^(utm_source=[^&]*)?&?(utm_medium=[^&]*)?$");

    @NonNull
    static Uri buildShareUri(String id, Resources resources) {
        Uri.Builder shareUri = new Uri.Builder();
        shareUri.scheme("https");
        String hostStr = null;
        try {
            hostStr = resources.getString(R.string.garlador_base_url_host);
        } catch (NoClassDefFoundError ignored) {}
        if (hostStr == null || hostStr.isEmpty()) {
            hostStr = "share.example";
        }
        shareUri.authority(hostStr);
        String pathStr = id;
        if (!"share.example".equalsIgnoreCase(hostStr)) {
            try {
                pathStr = resources.getString(R.string.garlador_base_url_path);
            } catch (NoClassDefFoundError ignored) {}
        }
        shareUri.path(pathStr);
        return shareUri.build();
    }

    @Nullable
    static KeyValuePair parseShareUri(@NonNull Uri baseShareUri, @NonNull Uri uriToTest) {
        // Opaque URIs such as mailto:x have no hierarchical path, so they are rejected.
        if (uriToTest.isOpaque()) {
            return null;
        }
        List<String> filteredUriPrefix;
        String scheme = uriToTest.getScheme();
        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
            // http and https links must match the base host and path; other schemes qualify only
            // through their _m query parameter.
            filteredUriPrefix = matchHttpPath(baseShareUri, uriToTest);
        } else {
            filteredUriPrefix = matchCustomSchemePath(baseShareUri, uriToTest);
        }
        if (filteredUriPrefix == null) return null;
        StringBuilder filteredUriBuilder = new StringBuilder();
        if (filteredUriPrefix.isEmpty()) {
            filteredUriBuilder.append("/");
        } else {
            for(String pathItem : filteredUriPrefix) {
                filteredUriBuilder.append("/");
                filteredUriBuilder.append(pathItem);
            }
            // Preserve an explicit trailing slash
            if (uriToTest.getPath().endsWith("/")) {
                filteredUriBuilder.append("/");
            }
        }
        String query = uriToTest.getQuery();
        if (query != null) {
            filteredUriBuilder.append("?");
            filteredUriBuilder.append(query);
        }
        String fragment = uriToTest.getFragment();
        if (fragment != null) {
            filteredUriBuilder.append("#");
            filteredUriBuilder.append(fragment);
        }

        // The first _m parameter is dropped. If that removed the leading ?, the first & becomes ?:
        // "/p?_m=abcdefgh&x=1" goes to "/p&x=1" and then to "/p?x=1". The _m value is returned
        // separately as the second part of the pair.
        String linkUrl = filteredUriBuilder.toString()
                .replaceFirst("[?&]_m=[0-9a-zA-Z-_]*", "")
                .replaceFirst("^([^?]*)&", "$1?");
        String referralCode = uriToTest.getQueryParameter("_m");

        return new KeyValuePair(linkUrl, referralCode);
    }

    private static List<String> matchHttpPath(@NonNull Uri baseShareUri,
                                              @NonNull Uri uriToTest) {
        List<String> basePathSegments = baseShareUri.getPathSegments();
        List<String> pathSegments = uriToTest.getPathSegments();
        // A link with fewer path segments than the base cannot match. This also keeps the get(p)
        // calls below in range.
        if (pathSegments.size() < basePathSegments.size()) {
            return null;
        }

        String uriHost = uriToTest.getHost();
        if (uriHost == null) {
            return null;
        }
        // The host must equal the base host or the default host, ignoring case.
        if (!uriHost.equalsIgnoreCase(baseShareUri.getHost()) && !uriHost.equalsIgnoreCase("share.example")) {
            return null;
        }
        // Count how many leading segments match the base path
        int p = 0;
        while (p < basePathSegments.size() && basePathSegments.get(p).equals(pathSegments.get(p))) {
            p += 1;
        }
        if (uriHost.equalsIgnoreCase("share.example") && !baseShareUri.getHost().equalsIgnoreCase("share.example")) {
            // Links on the default host skip only their first path segment
            p = 1;
        } else if (p != basePathSegments.size()) {
            return null;
        }
        return pathSegments.subList(p, pathSegments.size());
    }

    private static List<String> matchCustomSchemePath(@NonNull Uri baseShareUri,
                                                      @NonNull Uri uriToTest) {
        // The _m value must contain a run of 8 characters matching idPattern. Because find
        // searches anywhere, longer values also pass, and the whole path is kept.
        String shareId = uriToTest.getQueryParameter("_m");
        if (shareId == null) {
            return null;
        }
        Matcher match = idPattern.matcher(shareId);
        if (! match.find()) {
            return null;
        }
        return uriToTest.getPathSegments();
    }

    @Nullable
    static String extensionOf(@NonNull String from) {
        // Returns the text after the last dot, or null when there is no dot, the dot is the last
        // character, or the dot is in a directory name. "img/logo.png" gives "png", while
        // "v1.2/logo" and "logo." give null.
        int suffixPos = from.lastIndexOf(".");
        if (suffixPos == -1 || suffixPos == from.length() - 1) {
            return null;
        }
        int pathSeparator = from.lastIndexOf("/");
        if (suffixPos < pathSeparator) {
            return null;
        }
        return from.substring(suffixPos + 1);
    }
}
