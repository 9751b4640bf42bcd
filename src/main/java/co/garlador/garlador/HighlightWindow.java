/*
 * Holds one mutable frame range and its score; end -1 marks an empty range.
 */
package co.garlador.garlador;

class HighlightWindow {
    int start;
    int end;
    int score;

    public HighlightWindow(int start, int end, int score){
        this.start = start;
        this.end = end;
        this.score = score;
    }
}
