/*
 * Holds id, text, color and flag values, ordered by comparing their text strings.
 */
package info.mobile.specapp.lib;

public class Shift implements Comparable<Shift> {
    public String id;
    public String texto;
    public int color;
    public int festiva;

    @Override
    public int compareTo(Shift turno) {
        return this.texto.compareTo(turno.texto);
    }
}
