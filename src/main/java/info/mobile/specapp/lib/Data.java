/*
 * Plain element of CountersResult.datos, filled by Gson from each response entry.
 */
package info.mobile.specapp.lib;

public class Data {
    public int tipo;
    public String id;
    public String texto;
}
