/*
 * Public holder for a device name and address, both null by default, and an Integer level.
 */
package app.ble.model;

public class ResponseRecord {

    public String name = null;
    public String address = null;
    public Integer level;

}
