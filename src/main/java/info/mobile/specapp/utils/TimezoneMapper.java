/*
 * Finds the zone id for a coordinate. It builds the world zone map on first use and keeps it in
 * CarelessSingleton for later calls, and a point inside no zone gives UTC.
 */
package info.mobile.specapp.utils;

import us.dustinj.timezonemap.TimeZone;
import us.dustinj.timezonemap.TimeZoneMap;

/**
 * Zona horaria de una posición, con el mapa de zonas que guarda CarelessSingleton.
 */
public final class TimezoneMapper {

    public static String latLngToTimezoneString(double lat, double lng) {
        TimeZoneMap map = CarelessSingleton.instance.getZones();
        if (map == null) {
            map = TimeZoneMap.forEverywhere();
            CarelessSingleton.instance.setZones(map);
        }
        TimeZone zone = map.getOverlappingTimeZone(lat, lng);
        return zone == null ? "UTC" : zone.getZoneId();
    }
}
