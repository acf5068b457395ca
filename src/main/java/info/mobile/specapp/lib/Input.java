/*
 * Element of InputsResult.inputs; each lista entry is a Gson-filled map of raw values.
 */
package info.mobile.specapp.lib;

import java.util.HashMap;

public class Input {
    public String tipo_input;
    public HashMap<String, Object>[] lista;
}
