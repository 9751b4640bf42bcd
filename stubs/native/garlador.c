/*
 * Stand-in for the Garlador native media library (libgarlador), which is not available.
 *
 * A small working replacement, built by the Maven build with gcc into
 * target/native/libgarlador.so and loaded by co.garlador.garlador.JNI. It implements every native
 * JNI.java declares, doing the work from the arguments its Java callers pass:
 *
 * - Size and scale: the unscaled view size (native_setUnscaledDimensions) and the scale
 *   (native_initializeScreenCapture, native_initCapture) give the frame size native_getSize
 *   returns. A scale of 0 or less means the default: frames at the view's size, scaled down so
 *   that the longer side is at most 480 pixels (DEFAULT_MAX_SIDE).
 * - Frame store: native_saveFrameFlip writes the captured frame to "<folder>/<frame number>" (the
 *   overflow strategies list their frames by these names); native_readFrame reads one back into a
 *   Frame (width, height, a direct ByteBuffer "buffer" over native memory, and the memory's address
 *   in "handle"); native_freeFrame frees it. Frame file: a 20-byte header ("GRLF", then
 *   little-endian uint32 width, height, flags, checksum; flag 1 = checksum present) and
 *   width * height * 4 pixel bytes, rows top-down, in the byte order of the captured buffer.
 *   Pixels are kept as given: rows arrive top-down from the view path, so no flip is needed, and
 *   no chroma subsampling is done whatever ChromaFormat the caller names.
 * - GIF: native_initializeGif(width, height, file, palette), native_analyzeGifFrame(rgba) for each
 *   frame, native_addGifFrame(rgba, delay in ms) for each frame, native_persistGif() writing a
 *   looping GIF89a (NETSCAPE2.0 extension, LZW-coded image data) and returning its size, or -1.
 *   Palette 0 (GifColorTable.DYNAMIC): up to 256 colours chosen by median cut from the analysed
 *   frames; palette 1 (GifColorTable.WEB): the fixed 6x6x6 colour cube. Bytes are read as R, G, B, A.
 * - native_initialize, native_setDebug (debug messages go to JNI.log), native_getCpuFlags (the
 *   "Features"/"flags" line of /proc/cpuinfo, or null).
 * - The OpenGL natives are plain stand-ins: there is no GL context here, so no frame is ever read
 *   back. native_writeOpenGLFrameToDisk returns -1 (nothing captured); the capture requests
 *   (native_signalCaptureSemaphore) are only counted and dropped; native_initRenderThread calls the
 *   method registered with native_setRenderThreadInitMethod on the calling thread, if any.
 */
#include <jni.h>

#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define DEFAULT_MAX_SIDE 480
#define FRAME_HEADER_SIZE 20
#define FLAG_CHECKSUM 1u
#define HIST_BINS 32768 /* 5 bits per channel */
#define PALETTE_DYNAMIC 0
#define PALETTE_WEB 1

static int debug_enabled = 0;

static void gif_reset(void);
static pthread_mutex_t gif_lock = PTHREAD_MUTEX_INITIALIZER;

static pthread_mutex_t size_lock = PTHREAD_MUTEX_INITIALIZER;
static int unscaled_width = 0;
static int unscaled_height = 0;
static double capture_scale = 0;
static char capture_mode[32] = "view";

/* ---- logging ---------------------------------------------------------------------------- */

static void log_debug(JNIEnv *env, jclass jni, const char *format, ...) {
    char message[512];
    va_list args;
    jmethodID log;
    jstring text;

    if (!debug_enabled) {
        return;
    }
    va_start(args, format);
    vsnprintf(message, sizeof(message), format, args);
    va_end(args);

    log = (*env)->GetStaticMethodID(env, jni, "log", "(Ljava/lang/String;)V");
    if (log == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    text = (*env)->NewStringUTF(env, message);
    if (text == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    (*env)->CallStaticVoidMethod(env, jni, log, text);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, text);
}

/* ---- size and scale --------------------------------------------------------------------- */

static void scaled_size(int *width, int *height) {
    double scale;
    int longer;

    pthread_mutex_lock(&size_lock);
    scale = capture_scale;
    if (scale <= 0) {
        longer = unscaled_width > unscaled_height ? unscaled_width : unscaled_height;
        scale = longer > DEFAULT_MAX_SIDE ? (double) DEFAULT_MAX_SIDE / longer : 1.0;
    }
    *width = (int) (unscaled_width * scale);
    *height = (int) (unscaled_height * scale);
    if (unscaled_width > 0 && *width < 1) {
        *width = 1;
    }
    if (unscaled_height > 0 && *height < 1) {
        *height = 1;
    }
    pthread_mutex_unlock(&size_lock);
}

JNIEXPORT jintArray JNICALL Java_co_garlador_garlador_JNI_native_1getSize(JNIEnv *env, jclass jni) {
    jint size[2];
    int width, height;
    jintArray result;

    scaled_size(&width, &height);
    size[0] = width;
    size[1] = height;
    result = (*env)->NewIntArray(env, 2);
    if (result != NULL) {
        (*env)->SetIntArrayRegion(env, result, 0, 2, size);
    }
    return result;
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1setUnscaledDimensions(JNIEnv *env, jclass jni,
                                                                                    jint width, jint height) {
    pthread_mutex_lock(&size_lock);
    unscaled_width = width > 0 ? width : 0;
    unscaled_height = height > 0 ? height : 0;
    pthread_mutex_unlock(&size_lock);
    log_debug(env, jni, "Unscaled size %dx%d", width, height);
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initializeScreenCapture(JNIEnv *env, jclass jni,
                                                                                      jdouble scaleFactor) {
    pthread_mutex_lock(&size_lock);
    capture_scale = scaleFactor;
    strcpy(capture_mode, "view");
    pthread_mutex_unlock(&size_lock);
    log_debug(env, jni, "View capture at scale %f", scaleFactor);
}

/* ---- general ---------------------------------------------------------------------------- */

JNIEXPORT jboolean JNICALL Java_co_garlador_garlador_JNI_native_1initialize(JNIEnv *env, jclass jni) {
    pthread_mutex_lock(&gif_lock);
    gif_reset();
    pthread_mutex_unlock(&gif_lock);
    /* Debug messages are reported through JNI.log. */
    return (*env)->GetStaticMethodID(env, jni, "log", "(Ljava/lang/String;)V") != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1setDebug(JNIEnv *env, jclass jni, jboolean debug) {
    debug_enabled = debug ? 1 : 0;
    log_debug(env, jni, "Native debug logging on (stand-in library)");
}

JNIEXPORT jstring JNICALL Java_co_garlador_garlador_JNI_native_1getCpuFlags(JNIEnv *env, jclass jni) {
    char line[4096];
    jstring result = NULL;
    FILE *cpuinfo = fopen("/proc/cpuinfo", "r");

    if (cpuinfo == NULL) {
        return NULL;
    }
    while (fgets(line, sizeof(line), cpuinfo) != NULL) {
        if (strncmp(line, "Features", 8) == 0 || strncmp(line, "flags", 5) == 0) {
            char *value = strchr(line, ':');
            size_t length;
            if (value == NULL) {
                continue;
            }
            value++;
            while (*value == ' ' || *value == '\t') {
                value++;
            }
            length = strlen(value);
            while (length > 0 && (value[length - 1] == '\n' || value[length - 1] == ' ')) {
                value[--length] = '\0';
            }
            result = (*env)->NewStringUTF(env, value);
            break;
        }
    }
    fclose(cpuinfo);
    return result;
}

/* ---- frame store ------------------------------------------------------------------------ */

static uint32_t checksum(const uint8_t *data, size_t length) {
    /* FNV-1a */
    uint32_t hash = 2166136261u;
    size_t i;
    for (i = 0; i < length; i++) {
        hash ^= data[i];
        hash *= 16777619u;
    }
    return hash;
}

static void put_u32(uint8_t *out, uint32_t value) {
    out[0] = (uint8_t) value;
    out[1] = (uint8_t) (value >> 8);
    out[2] = (uint8_t) (value >> 16);
    out[3] = (uint8_t) (value >> 24);
}

static uint32_t get_u32(const uint8_t *in) {
    return (uint32_t) in[0] | ((uint32_t) in[1] << 8) | ((uint32_t) in[2] << 16) | ((uint32_t) in[3] << 24);
}

static int make_dirs(const char *path) {
    char buffer[4096];
    size_t length = strlen(path);
    size_t i;

    if (length == 0 || length >= sizeof(buffer)) {
        return -1;
    }
    memcpy(buffer, path, length + 1);
    for (i = 1; i <= length; i++) {
        if (buffer[i] == '/' || buffer[i] == '\0') {
            char saved = buffer[i];
            buffer[i] = '\0';
            if (mkdir(buffer, 0700) != 0 && errno != EEXIST) {
                return -1;
            }
            buffer[i] = saved;
        }
    }
    return 0;
}

/*
 * Java: saveFrame(buffer, folder, frameNumber, false, ChromaFormat) from ViewFrameCapture.
 * Returns the bytes written, or -1.
 */
JNIEXPORT jint JNICALL Java_co_garlador_garlador_JNI_native_1saveFrameFlip(JNIEnv *env, jclass jni, jobject frame,
                                                                            jstring outputFile, jint gifSize,
                                                                            jboolean skipChecksum, jint byteOrder) {
    const char *folder;
    char path[4096];
    char temp[4200];
    uint8_t header[FRAME_HEADER_SIZE];
    const uint8_t *pixels;
    jlong capacity;
    size_t length;
    int width, height;
    FILE *out;
    int ok;

    pixels = (const uint8_t *) (*env)->GetDirectBufferAddress(env, frame);
    capacity = (*env)->GetDirectBufferCapacity(env, frame);
    scaled_size(&width, &height);
    length = (size_t) width * (size_t) height * 4;
    if (pixels == NULL || width <= 0 || height <= 0 || capacity != (jlong) length) {
        log_debug(env, jni, "Frame %d not stored: buffer of %lld bytes for %dx%d", gifSize, (long long) capacity,
                  width, height);
        return -1;
    }

    folder = (*env)->GetStringUTFChars(env, outputFile, NULL);
    if (folder == NULL) {
        return -1;
    }
    snprintf(path, sizeof(path), "%s/%d", folder, gifSize);
    ok = make_dirs(folder) == 0;
    (*env)->ReleaseStringUTFChars(env, outputFile, folder);
    if (!ok) {
        log_debug(env, jni, "Frame %d not stored: can't create its folder", gifSize);
        return -1;
    }

    memcpy(header, "GRLF", 4);
    put_u32(header + 4, (uint32_t) width);
    put_u32(header + 8, (uint32_t) height);
    put_u32(header + 12, skipChecksum ? 0 : FLAG_CHECKSUM);
    put_u32(header + 16, skipChecksum ? 0 : checksum(pixels, length));

    /* Written beside and renamed, so a reader never sees half a frame. */
    snprintf(temp, sizeof(temp), "%s.part", path);
    out = fopen(temp, "wb");
    if (out == NULL) {
        return -1;
    }
    ok = fwrite(header, 1, FRAME_HEADER_SIZE, out) == FRAME_HEADER_SIZE && fwrite(pixels, 1, length, out) == length;
    ok = (fclose(out) == 0) && ok;
    if (!ok || rename(temp, path) != 0) {
        remove(temp);
        log_debug(env, jni, "Frame %d not stored: write failed", gifSize);
        return -1;
    }
    log_debug(env, jni, "Stored frame %s (%dx%d)", path, width, height);
    return (jint) (FRAME_HEADER_SIZE + length);
}

/*
 * Reads the frame file into frame (reusing its native memory when the size matches) and returns
 * frame, or NULL when the file is missing or not a valid frame.
 */
JNIEXPORT jobject JNICALL Java_co_garlador_garlador_JNI_native_1readFrame(JNIEnv *env, jclass jni, jstring filename,
                                                                           jobject frame) {
    const char *path;
    uint8_t header[FRAME_HEADER_SIZE];
    uint32_t width, height, flags;
    size_t length;
    jclass frameClass;
    jfieldID widthField, heightField, bufferField, handleField;
    uint8_t *pixels;
    jlong handle;
    jobject buffer;
    FILE *in;
    int reuse;

    frameClass = (*env)->GetObjectClass(env, frame);
    widthField = (*env)->GetFieldID(env, frameClass, "width", "I");
    heightField = (*env)->GetFieldID(env, frameClass, "height", "I");
    bufferField = (*env)->GetFieldID(env, frameClass, "buffer", "Ljava/nio/ByteBuffer;");
    handleField = (*env)->GetFieldID(env, frameClass, "handle", "J");
    if (widthField == NULL || heightField == NULL || bufferField == NULL || handleField == NULL) {
        return NULL;
    }

    path = (*env)->GetStringUTFChars(env, filename, NULL);
    if (path == NULL) {
        return NULL;
    }
    in = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (in == NULL) {
        return NULL;
    }
    if (fread(header, 1, FRAME_HEADER_SIZE, in) != FRAME_HEADER_SIZE || memcmp(header, "GRLF", 4) != 0) {
        fclose(in);
        return NULL;
    }
    width = get_u32(header + 4);
    height = get_u32(header + 8);
    flags = get_u32(header + 12);
    if (width == 0 || height == 0 || width > 16384 || height > 16384) {
        fclose(in);
        return NULL;
    }
    length = (size_t) width * height * 4;

    handle = (*env)->GetLongField(env, frame, handleField);
    reuse = handle != 0 && (uint32_t) (*env)->GetIntField(env, frame, widthField) == width &&
            (uint32_t) (*env)->GetIntField(env, frame, heightField) == height;
    pixels = reuse ? (uint8_t *) (intptr_t) handle : malloc(length);
    if (pixels == NULL) {
        fclose(in);
        return NULL;
    }
    if (fread(pixels, 1, length, in) != length ||
        ((flags & FLAG_CHECKSUM) && checksum(pixels, length) != get_u32(header + 16))) {
        fclose(in);
        if (!reuse) {
            free(pixels);
        }
        log_debug(env, jni, "Frame file is truncated or corrupt");
        return NULL;
    }
    fclose(in);

    if (!reuse) {
        buffer = (*env)->NewDirectByteBuffer(env, pixels, (jlong) length);
        if (buffer == NULL) {
            free(pixels);
            return NULL;
        }
        if (handle != 0) {
            free((void *) (intptr_t) handle);
        }
        (*env)->SetObjectField(env, frame, bufferField, buffer);
        (*env)->SetLongField(env, frame, handleField, (jlong) (intptr_t) pixels);
    }
    (*env)->SetIntField(env, frame, widthField, (jint) width);
    (*env)->SetIntField(env, frame, heightField, (jint) height);
    return frame;
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1freeFrame(JNIEnv *env, jclass jni, jobject frame) {
    jclass frameClass = (*env)->GetObjectClass(env, frame);
    jfieldID bufferField = (*env)->GetFieldID(env, frameClass, "buffer", "Ljava/nio/ByteBuffer;");
    jfieldID handleField = (*env)->GetFieldID(env, frameClass, "handle", "J");
    jlong handle;

    if (bufferField == NULL || handleField == NULL) {
        return;
    }
    handle = (*env)->GetLongField(env, frame, handleField);
    (*env)->SetObjectField(env, frame, bufferField, NULL);
    (*env)->SetLongField(env, frame, handleField, 0);
    if (handle != 0) {
        free((void *) (intptr_t) handle);
    }
}

/* ---- GIF -------------------------------------------------------------------------------- */

typedef struct {
    uint8_t *data;
    size_t length;
    size_t capacity;
} byte_buffer;

static int buffer_put(byte_buffer *buffer, const uint8_t *data, size_t length) {
    if (buffer->length + length > buffer->capacity) {
        size_t capacity = buffer->capacity ? buffer->capacity : 65536;
        uint8_t *grown;
        while (capacity < buffer->length + length) {
            capacity *= 2;
        }
        grown = realloc(buffer->data, capacity);
        if (grown == NULL) {
            return -1;
        }
        buffer->data = grown;
        buffer->capacity = capacity;
    }
    memcpy(buffer->data + buffer->length, data, length);
    buffer->length += length;
    return 0;
}

static int buffer_byte(byte_buffer *buffer, uint8_t value) {
    return buffer_put(buffer, &value, 1);
}

static struct {
    int active;
    int width;
    int height;
    int palette;
    char *path;
    /* DYNAMIC: per 15-bit colour bin, the pixel count and the sums of R, G and B */
    uint32_t *bin_count;
    uint64_t *bin_sum;
    int palette_ready;
    int palette_size;
    uint8_t colors[256 * 3];
    int16_t *bin_index;
    uint8_t *indices;
    byte_buffer frames;
    int frame_count;
    int failed;
} gif;

static void gif_reset(void) {
    free(gif.path);
    free(gif.bin_count);
    free(gif.bin_sum);
    free(gif.bin_index);
    free(gif.indices);
    free(gif.frames.data);
    memset(&gif, 0, sizeof(gif));
}

static int bin_of(const uint8_t *pixel) {
    return ((pixel[0] >> 3) << 10) | ((pixel[1] >> 3) << 5) | (pixel[2] >> 3);
}

/* -- median cut -- */

typedef struct {
    uint8_t rgb[3];
    uint32_t count;
    int bin;
} cut_color;

typedef struct {
    int start;
    int end; /* exclusive */
} cut_box;

static int sort_channel;

static int compare_channel(const void *a, const void *b) {
    return (int) ((const cut_color *) a)->rgb[sort_channel] - (int) ((const cut_color *) b)->rgb[sort_channel];
}

static int box_longest_axis(const cut_color *colors, cut_box box, int *range) {
    int low[3] = {255, 255, 255}, high[3] = {0, 0, 0};
    int i, c, axis = 0;
    for (i = box.start; i < box.end; i++) {
        for (c = 0; c < 3; c++) {
            if (colors[i].rgb[c] < low[c]) low[c] = colors[i].rgb[c];
            if (colors[i].rgb[c] > high[c]) high[c] = colors[i].rgb[c];
        }
    }
    for (c = 1; c < 3; c++) {
        if (high[c] - low[c] > high[axis] - low[axis]) {
            axis = c;
        }
    }
    *range = high[axis] - low[axis];
    return axis;
}

static void build_dynamic_palette(void) {
    cut_color *colors;
    cut_box boxes[256];
    int count = 0, box_count = 1, i, b;

    colors = malloc(sizeof(cut_color) * HIST_BINS);
    if (colors == NULL) {
        gif.failed = 1;
        return;
    }
    for (i = 0; i < HIST_BINS; i++) {
        if (gif.bin_count[i] == 0) {
            continue;
        }
        colors[count].count = gif.bin_count[i];
        colors[count].bin = i;
        colors[count].rgb[0] = (uint8_t) (gif.bin_sum[i * 3] / gif.bin_count[i]);
        colors[count].rgb[1] = (uint8_t) (gif.bin_sum[i * 3 + 1] / gif.bin_count[i]);
        colors[count].rgb[2] = (uint8_t) (gif.bin_sum[i * 3 + 2] / gif.bin_count[i]);
        count++;
    }
    boxes[0].start = 0;
    boxes[0].end = count;

    /* Split the box with the widest colour range at its weighted median until 256 boxes. */
    while (box_count < 256) {
        int best = -1, best_range = 0, axis = 0, range, split;
        uint64_t total = 0, half = 0;
        for (b = 0; b < box_count; b++) {
            int box_axis;
            if (boxes[b].end - boxes[b].start < 2) {
                continue;
            }
            box_axis = box_longest_axis(colors, boxes[b], &range);
            if (range > best_range) {
                best = b;
                best_range = range;
                axis = box_axis;
            }
        }
        if (best < 0) {
            break;
        }
        sort_channel = axis;
        qsort(colors + boxes[best].start, (size_t) (boxes[best].end - boxes[best].start), sizeof(cut_color),
              compare_channel);
        for (i = boxes[best].start; i < boxes[best].end; i++) {
            total += colors[i].count;
        }
        for (split = boxes[best].start; split < boxes[best].end - 2; split++) {
            half += colors[split].count;
            if (half * 2 >= total) {
                break;
            }
        }
        boxes[box_count].start = split + 1;
        boxes[box_count].end = boxes[best].end;
        boxes[best].end = split + 1;
        box_count++;
    }

    memset(gif.colors, 0, sizeof(gif.colors));
    for (b = 0; b < box_count && count > 0; b++) {
        uint64_t sum[3] = {0, 0, 0}, total = 0;
        for (i = boxes[b].start; i < boxes[b].end; i++) {
            int c;
            for (c = 0; c < 3; c++) {
                sum[c] += (uint64_t) colors[i].rgb[c] * colors[i].count;
            }
            total += colors[i].count;
            /* Bins seen in the analysed frames map straight to their box. */
            gif.bin_index[colors[i].bin] = (int16_t) b;
        }
        for (i = 0; i < 3; i++) {
            gif.colors[b * 3 + i] = (uint8_t) (total ? sum[i] / total : 0);
        }
    }
    gif.palette_size = count > 0 ? box_count : 1;
    free(colors);
}

static int nearest_color(int bin) {
    int r = ((bin >> 10) << 3) | 4, g = (((bin >> 5) & 31) << 3) | 4, b = ((bin & 31) << 3) | 4;
    int i, best = 0;
    long best_distance = -1;
    for (i = 0; i < gif.palette_size; i++) {
        long dr = r - gif.colors[i * 3], dg = g - gif.colors[i * 3 + 1], db = b - gif.colors[i * 3 + 2];
        long distance = dr * dr + dg * dg + db * db;
        if (best_distance < 0 || distance < best_distance) {
            best = i;
            best_distance = distance;
        }
    }
    return best;
}

static void build_web_palette(void) {
    int r, g, b;
    memset(gif.colors, 0, sizeof(gif.colors));
    for (r = 0; r < 6; r++) {
        for (g = 0; g < 6; g++) {
            for (b = 0; b < 6; b++) {
                int index = (r * 36 + g * 6 + b) * 3;
                gif.colors[index] = (uint8_t) (r * 51);
                gif.colors[index + 1] = (uint8_t) (g * 51);
                gif.colors[index + 2] = (uint8_t) (b * 51);
            }
        }
    }
    gif.palette_size = 216;
}

static void analyze_pixels(const uint8_t *rgba) {
    size_t i, pixels = (size_t) gif.width * gif.height;
    for (i = 0; i < pixels; i++) {
        const uint8_t *pixel = rgba + i * 4;
        int bin = bin_of(pixel);
        gif.bin_count[bin]++;
        gif.bin_sum[bin * 3] += pixel[0];
        gif.bin_sum[bin * 3 + 1] += pixel[1];
        gif.bin_sum[bin * 3 + 2] += pixel[2];
    }
}

static void quantize(const uint8_t *rgba) {
    size_t i, pixels = (size_t) gif.width * gif.height;
    for (i = 0; i < pixels; i++) {
        const uint8_t *pixel = rgba + i * 4;
        if (gif.palette == PALETTE_WEB) {
            gif.indices[i] = (uint8_t) (((pixel[0] + 25) / 51) * 36 + ((pixel[1] + 25) / 51) * 6 + (pixel[2] + 25) / 51);
        } else {
            int bin = bin_of(pixel);
            if (gif.bin_index[bin] < 0) {
                gif.bin_index[bin] = (int16_t) nearest_color(bin);
            }
            gif.indices[i] = (uint8_t) gif.bin_index[bin];
        }
    }
}

/* -- LZW (minimum code size 8), packed LSB first into sub-blocks of up to 255 bytes -- */

#define LZW_HASH_SIZE 5003

typedef struct {
    byte_buffer *out;
    uint8_t block[255];
    int block_length;
    uint32_t bits;
    int bit_count;
    int failed;
} lzw_writer;

static void lzw_flush_block(lzw_writer *writer) {
    if (writer->block_length > 0) {
        if (buffer_byte(writer->out, (uint8_t) writer->block_length) != 0 ||
            buffer_put(writer->out, writer->block, (size_t) writer->block_length) != 0) {
            writer->failed = 1;
        }
        writer->block_length = 0;
    }
}

static void lzw_emit(lzw_writer *writer, int code, int size) {
    writer->bits |= (uint32_t) code << writer->bit_count;
    writer->bit_count += size;
    while (writer->bit_count >= 8) {
        writer->block[writer->block_length++] = (uint8_t) writer->bits;
        writer->bits >>= 8;
        writer->bit_count -= 8;
        if (writer->block_length == 255) {
            lzw_flush_block(writer);
        }
    }
}

static int lzw_encode(const uint8_t *indices, size_t count, byte_buffer *out) {
    const int clear = 256, end = 257;
    static int32_t keys[LZW_HASH_SIZE];
    static int16_t codes[LZW_HASH_SIZE];
    lzw_writer writer;
    int size = 9, next = end + 1, prefix, first = 1;
    size_t i;

    memset(&writer, 0, sizeof(writer));
    writer.out = out;
    if (buffer_byte(out, 8) != 0) {
        return -1;
    }
    memset(keys, -1, sizeof(keys));
    lzw_emit(&writer, clear, size);
    prefix = indices[0];

    for (i = 1; i < count; i++) {
        int c = indices[i];
        int32_t key = (c << 12) | prefix;
        int slot = (int) (((uint32_t) c << 4 ^ (uint32_t) prefix) % LZW_HASH_SIZE);
        int step = slot == 0 ? 1 : LZW_HASH_SIZE - slot;
        while (keys[slot] != -1 && keys[slot] != key) {
            slot -= step;
            if (slot < 0) {
                slot += LZW_HASH_SIZE;
            }
        }
        if (keys[slot] == key) {
            prefix = codes[slot];
            continue;
        }
        lzw_emit(&writer, prefix, size);
        first = 0;
        if (next < 4096) {
            keys[slot] = key;
            codes[slot] = (int16_t) next++;
            /* The decoder adds each entry one code later, so it widens its codes at next - 1. */
            if (next > (1 << size) && size < 12) {
                size++;
            }
        } else {
            lzw_emit(&writer, clear, size);
            memset(keys, -1, sizeof(keys));
            size = 9;
            next = end + 1;
            first = 1;
        }
        prefix = c;
    }
    lzw_emit(&writer, prefix, size);
    /* Reading that code the decoder adds one more entry, unless it came right after a clear. */
    if (!first && next == (1 << size) && size < 12) {
        size++;
    }
    lzw_emit(&writer, end, size);
    if (writer.bit_count > 0) {
        writer.block[writer.block_length++] = (uint8_t) writer.bits;
    }
    lzw_flush_block(&writer);
    if (buffer_byte(out, 0) != 0) {
        return -1;
    }
    return writer.failed ? -1 : 0;
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initializeGif(JNIEnv *env, jclass jni, jint numFrames,
                                                                            jint fps, jstring filename, jint palette) {
    /* The Java caller (GifEncoder) passes the frame width and height as the first two values. */
    const int width = numFrames, height = fps;
    const char *path;

    pthread_mutex_lock(&gif_lock);
    gif_reset();
    path = (*env)->GetStringUTFChars(env, filename, NULL);
    if (path != NULL && width > 0 && height > 0) {
        gif.path = strdup(path);
        gif.width = width;
        gif.height = height;
        gif.palette = palette == PALETTE_WEB ? PALETTE_WEB : PALETTE_DYNAMIC;
        gif.indices = malloc((size_t) width * height);
        if (gif.palette == PALETTE_DYNAMIC) {
            gif.bin_count = calloc(HIST_BINS, sizeof(uint32_t));
            gif.bin_sum = calloc(HIST_BINS * 3, sizeof(uint64_t));
            gif.bin_index = malloc(HIST_BINS * sizeof(int16_t));
        }
        gif.active = gif.path != NULL && gif.indices != NULL &&
                     (gif.palette == PALETTE_WEB || (gif.bin_count && gif.bin_sum && gif.bin_index));
    }
    if (path != NULL) {
        (*env)->ReleaseStringUTFChars(env, filename, path);
    }
    pthread_mutex_unlock(&gif_lock);
    log_debug(env, jni, "GIF %dx%d, palette %d: %s", width, height, palette, gif.active ? "started" : "not started");
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1analyzeGifFrame(JNIEnv *env, jclass jni,
                                                                              jbyteArray frame) {
    jbyte *rgba;

    pthread_mutex_lock(&gif_lock);
    if (gif.active && gif.palette == PALETTE_DYNAMIC && !gif.palette_ready &&
        (*env)->GetArrayLength(env, frame) >= gif.width * gif.height * 4) {
        rgba = (*env)->GetByteArrayElements(env, frame, NULL);
        if (rgba != NULL) {
            analyze_pixels((const uint8_t *) rgba);
            (*env)->ReleaseByteArrayElements(env, frame, rgba, JNI_ABORT);
        }
    }
    pthread_mutex_unlock(&gif_lock);
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1addGifFrame(JNIEnv *env, jclass jni, jbyteArray frame,
                                                                          jint bytesRead) {
    /* The Java caller passes the frame's display time in milliseconds as the second value. */
    const int delay_ms = bytesRead;
    int delay = (delay_ms + 5) / 10;
    uint8_t block[18];
    jbyte *rgba;

    if (delay < 1) {
        delay = 1;
    }
    pthread_mutex_lock(&gif_lock);
    if (!gif.active || (*env)->GetArrayLength(env, frame) < gif.width * gif.height * 4) {
        pthread_mutex_unlock(&gif_lock);
        log_debug(env, jni, "GIF frame skipped");
        return;
    }
    rgba = (*env)->GetByteArrayElements(env, frame, NULL);
    if (rgba == NULL) {
        pthread_mutex_unlock(&gif_lock);
        return;
    }
    if (!gif.palette_ready) {
        if (gif.palette == PALETTE_WEB) {
            build_web_palette();
        } else {
            /* Nothing analysed: the palette comes from this frame. */
            size_t i;
            int any = 0;
            for (i = 0; i < HIST_BINS && !any; i++) {
                any = gif.bin_count[i] != 0;
            }
            if (!any) {
                analyze_pixels((const uint8_t *) rgba);
            }
            memset(gif.bin_index, 0xff, HIST_BINS * sizeof(int16_t));
            build_dynamic_palette();
        }
        gif.palette_ready = 1;
    }
    quantize((const uint8_t *) rgba);
    (*env)->ReleaseByteArrayElements(env, frame, rgba, JNI_ABORT);

    /* Graphic control extension: no disposal, the delay in 1/100 s; image descriptor: full size. */
    block[0] = 0x21;
    block[1] = 0xF9;
    block[2] = 4;
    block[3] = 0x04;
    block[4] = (uint8_t) delay;
    block[5] = (uint8_t) (delay >> 8);
    block[6] = 0;
    block[7] = 0;
    block[8] = 0x2C;
    block[9] = block[10] = block[11] = block[12] = 0;
    block[13] = (uint8_t) gif.width;
    block[14] = (uint8_t) (gif.width >> 8);
    block[15] = (uint8_t) gif.height;
    block[16] = (uint8_t) (gif.height >> 8);
    block[17] = 0;
    if (buffer_put(&gif.frames, block, sizeof(block)) != 0 ||
        lzw_encode(gif.indices, (size_t) gif.width * gif.height, &gif.frames) != 0) {
        gif.failed = 1;
    }
    gif.frame_count++;
    pthread_mutex_unlock(&gif_lock);
}

/*
 * Writes the GIF and frees its state. Returns the file size, or -1 when there are no frames or
 * the file can't be written.
 */
JNIEXPORT jlong JNICALL Java_co_garlador_garlador_JNI_native_1persistGif(JNIEnv *env, jclass jni) {
    static const uint8_t loop[19] = {0x21, 0xFF, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0',
                                     3, 1, 0, 0, 0};
    uint8_t screen[13];
    long size = -1;
    FILE *out;
    int ok;

    pthread_mutex_lock(&gif_lock);
    if (gif.active && !gif.failed && gif.frame_count > 0) {
        memcpy(screen, "GIF89a", 6);
        screen[6] = (uint8_t) gif.width;
        screen[7] = (uint8_t) (gif.width >> 8);
        screen[8] = (uint8_t) gif.height;
        screen[9] = (uint8_t) (gif.height >> 8);
        screen[10] = 0xF7; /* global colour table of 256 entries, 8 bits per primary */
        screen[11] = 0;
        screen[12] = 0;
        out = fopen(gif.path, "wb");
        if (out != NULL) {
            ok = fwrite(screen, 1, sizeof(screen), out) == sizeof(screen) &&
                 fwrite(gif.colors, 1, sizeof(gif.colors), out) == sizeof(gif.colors) &&
                 fwrite(loop, 1, sizeof(loop), out) == sizeof(loop) &&
                 fwrite(gif.frames.data, 1, gif.frames.length, out) == gif.frames.length &&
                 fputc(0x3B, out) != EOF;
            if (ok) {
                size = ftell(out);
            }
            if (fclose(out) != 0 || !ok) {
                size = -1;
                remove(gif.path);
            }
        }
    }
    log_debug(env, jni, "GIF of %d frames written: %ld bytes", gif.frame_count, size);
    gif_reset();
    pthread_mutex_unlock(&gif_lock);
    return (jlong) size;
}

/* ---- OpenGL stand-ins (no GL here) ------------------------------------------------------ */

static pthread_mutex_t gl_lock = PTHREAD_MUTEX_INITIALIZER;
static int capture_requests = 0;
static jobject render_init_target = NULL;
static char render_init_method[128] = "";

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initCapture(JNIEnv *env, jclass jni, jdouble scale,
                                                                          jstring mode) {
    const char *name = mode != NULL ? (*env)->GetStringUTFChars(env, mode, NULL) : NULL;
    pthread_mutex_lock(&size_lock);
    capture_scale = scale;
    snprintf(capture_mode, sizeof(capture_mode), "%s", name != NULL ? name : "gl");
    pthread_mutex_unlock(&size_lock);
    if (name != NULL) {
        (*env)->ReleaseStringUTFChars(env, mode, name);
    }
    log_debug(env, jni, "OpenGL capture (%s) at scale %f: no GL in this stand-in", capture_mode, scale);
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initBackgroundCaptureThread(JNIEnv *env, jclass jni) {
    /* No GL frame is ever read back, so there is nothing for a writer thread to do. */
    log_debug(env, jni, "No background capture thread: no GL frames to write");
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1signalCaptureSemaphore(JNIEnv *env, jclass jni) {
    pthread_mutex_lock(&gl_lock);
    capture_requests++;
    pthread_mutex_unlock(&gl_lock);
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1notifyRenderComplete(JNIEnv *env, jclass jni) {
    int requests;
    pthread_mutex_lock(&gl_lock);
    requests = capture_requests;
    capture_requests = 0;
    pthread_mutex_unlock(&gl_lock);
    if (requests > 0) {
        log_debug(env, jni, "%d capture request(s) dropped: no GL read-back in this stand-in", requests);
    }
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1resetCaptureBuffers(JNIEnv *env, jclass jni) {
    pthread_mutex_lock(&gl_lock);
    capture_requests = 0;
    pthread_mutex_unlock(&gl_lock);
}

/* Returns -1: no GL frame was read back, so none is written. */
JNIEXPORT jlong JNICALL Java_co_garlador_garlador_JNI_native_1writeOpenGLFrameToDisk(JNIEnv *env, jclass jni,
                                                                                      jstring filename, jint width,
                                                                                      jint height, jboolean png) {
    log_debug(env, jni, "No OpenGL frame to write (stand-in)");
    return -1;
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1setRenderThreadInitMethod(JNIEnv *env, jclass jni,
                                                                                        jobject obj, jstring method) {
    const char *name = method != NULL ? (*env)->GetStringUTFChars(env, method, NULL) : NULL;
    pthread_mutex_lock(&gl_lock);
    if (render_init_target != NULL) {
        (*env)->DeleteGlobalRef(env, render_init_target);
    }
    render_init_target = obj != NULL ? (*env)->NewGlobalRef(env, obj) : NULL;
    snprintf(render_init_method, sizeof(render_init_method), "%s", name != NULL ? name : "");
    pthread_mutex_unlock(&gl_lock);
    if (name != NULL) {
        (*env)->ReleaseStringUTFChars(env, method, name);
    }
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initRenderThread(JNIEnv *env, jclass jni) {
    jobject target;
    jmethodID init;
    char name[128];

    pthread_mutex_lock(&gl_lock);
    target = render_init_target != NULL ? (*env)->NewLocalRef(env, render_init_target) : NULL;
    snprintf(name, sizeof(name), "%s", render_init_method);
    pthread_mutex_unlock(&gl_lock);
    log_debug(env, jni, "Render thread bound (no GL context in this stand-in)");
    if (target == NULL || name[0] == '\0') {
        return;
    }
    init = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), name, "()V");
    if (init == NULL) {
        (*env)->ExceptionClear(env);
    } else {
        (*env)->CallVoidMethod(env, target, init);
    }
    (*env)->DeleteLocalRef(env, target);
}
