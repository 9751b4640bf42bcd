package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * Every method is a no-op; getters return empty arrays, null or -1.
 */
class VideoEncoder {

    void setOption(Object key, String value) {
    }

    void setParam(double value, String key) {
    }

    @NonNull int[] getDimensions() {
        // Returns zero width and height.
        return new int[2];
    }

    void setEnabled(boolean enabled){

    }

    void setSize(int width, int height) {
    }

    void setRegion(int x, int y, String avOptionXY, int regionSize) {
    }

    void setFrameRate(double rateEstimate) {
    }

    void writePacket(byte[] buffer) {

    }

    void writePacketAt(byte[] buffer, int pts) {
    }

    @Nullable
    Frame convertFrame(@NonNull String name, @NonNull Frame f) {
        return null;
    }

    void flush() {
    }

    void reset() {

    }

    @Nullable
    String getCodecName() {
        return null;
    }

    int encodeBuffer(@NonNull ByteBuffer buffer, @NonNull String identifier, int count, boolean firstFrame, ChromaFormat unused) {
        // Always -1, as do openStream and getLastPts.
        return -1;
    }

    void release() {
    }

    void stop() {
    }

    void close() {
    }

    void submitFrame(@NonNull Frame frame) {
    }

    long openStream(String url, int fps, ChromaFormat outputChromaFormat, boolean closeStreamOnDrain){
        return -1;
    }

    long getLastPts() {
        return -1;
    }

    void notifyRenderComplete() {
    }

    @Nullable
    String getCpuFlags() {
        return null;
    }
}
