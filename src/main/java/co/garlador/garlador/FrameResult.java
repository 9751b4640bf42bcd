/*
 * Outcome of encoding one frame; steers the frame loop and draining.
 */
package co.garlador.garlador;

enum FrameResult {
  COMPLETE,
  ERROR,
  INCOMPLETE
}
