/*
 * Implements LockListener with no members of its own.
 */
package app.bluetooth.lock;

import app.ble.gatt.LockListener;

public class LockListenerImpl implements LockListener {

}
