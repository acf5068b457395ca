/*
 * Fixed gateway address and SSL flag that every GatewayClient in these utilities is built with.
 */
package info.mobile.specapp.utils;

public final class GateWayConfig {
    public static final boolean SSL = true;
    public static final String HOST = "gateway.timeclock.example";
    public static final int PORT = 81;
}
