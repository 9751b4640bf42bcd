/*
 * Class with no fields, methods or behavior of its own.
 */
package co.garlador.garlador;

class EmptyHolder {
}
