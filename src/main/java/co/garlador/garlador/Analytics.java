/*
 * Supplies a current id and can replace it with a fresh one.
 */
package co.garlador.garlador;

interface Analytics {
    void regenerate();

    String getId();
}
