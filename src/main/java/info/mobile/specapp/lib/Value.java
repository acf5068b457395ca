/*
 * Pairs an id string with a value string; it has no behavior.
 */
package info.mobile.specapp.lib;

public class Value {
    public String id;
    public String valor;
}
