/*
 * An empty package-private class with no fields or methods.
 */
package co.garlador.garlador;

class EmptyMarker {
}
