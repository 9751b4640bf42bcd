/*
 * Assigns each OverflowStrategy constant a fixed switch index looked up by ordinal: LATEST 1,
 * TIMELAPSE 2, HIGHLIGHT 3.
 */
package co.garlador.garlador;

class OverflowStrategyMap {
    // Switch indices for each overflow strategy
    static final int[] $SwitchMap$co$garlador$garlador$OverflowStrategy = new int[OverflowStrategy.values().length];

    static {
        // If a constant is missing at run time, NoSuchFieldError is caught and its slot stays 0.
        try {
            $SwitchMap$co$garlador$garlador$OverflowStrategy[OverflowStrategy.LATEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$co$garlador$garlador$OverflowStrategy[OverflowStrategy.TIMELAPSE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$co$garlador$garlador$OverflowStrategy[OverflowStrategy.HIGHLIGHT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
