/*
 * Lets GatewayRequest read origen from any parsed reply to set serverOffline.
 */
package info.mobile.specapp.lib;

public interface IDataResult {
    int getOrigen();
}
