/*
 * Plain holder for one locally stored clocking: its time, the input's type and id, latitude and
 * longitude, and sentido. The empty constructor leaves objects null and the coordinates at 0, for
 * setters to fill. Neither constructor sets uid.
 */
package info.mobile.specapp.lib;

import java.util.Date;

/**
 * Fichaje guardado en la base de datos local (tabla Clocking) mientras el gateway no responde.
 */
public class Clocking {
    /**
     * 0 until setUid is called.
     */
    private int uid;
    private Date time;
    private String inputType;
    private String inputId;
    private double latitude;
    private double longitude;
    private String sentido;

    public Clocking() { }

    /**
     * inputId comes before inputType here, the reverse of the field order, so swapping the two
     * String arguments still compiles.
     */
    public Clocking(Date time, String inputId, String inputType, double latitude, double longitude, String sentido) {
        this.time = time;
        this.inputId = inputId;
        this.inputType = inputType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.sentido = sentido;
    }

    public int getUid() { return uid; }
    public void setUid(int uid) { this.uid = uid; }
    /**
     * The Date is shared, not copied, so changing it afterwards changes this clocking.
     */
    public Date getTime() { return time; }
    public void setTime(Date time) { this.time = time; }
    public String getInputType() { return inputType; }
    public void setInputType(String inputType) { this.inputType = inputType; }
    public String getInputId() { return inputId; }
    public void setInputId(String inputId) { this.inputId = inputId; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public String getSentido() { return sentido; }
    public void setSentido(String sentido) { this.sentido = sentido; }
}
