package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * How the frames of a recording are kept once there are more than its maximum number of frames.
 * The constant names are stored in saved recording state, so renaming breaks restoring it.
 */
@Keep
public enum OverflowStrategy {
    /** Keeps the latest frames. */
    LATEST,
    /** Keeps frames sampled evenly over the whole recording. */
    TIMELAPSE,
    /** Keeps the window of frames with the most score changes. */
    HIGHLIGHT
}
