/*
 * Lists the capture methods that Garlador.setCaptureMethod passes on to RecordingFactory.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;

@Keep
public enum Garlador$CaptureMethod {
    VIEW, OPENGLES2, OPENGLES3;
}
