/*
 * Checked exception that carries only a message, with no cause.
 */
package co.garlador.garlador;

class MessageException extends Exception {
  public MessageException(String message) {
    super(message);
  }
}
