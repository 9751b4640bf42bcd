/*
 * Callback told the new width and height each time ViewCapturer.setSize runs.
 */
package co.garlador.garlador;

public interface SizeListener {
    void onSizeChanged(int width, int height);
}
