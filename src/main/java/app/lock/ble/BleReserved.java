/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package app.lock.ble;

public class BleReserved {
}
