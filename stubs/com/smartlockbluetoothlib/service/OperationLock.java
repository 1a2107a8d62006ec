// Stand-in for the lock maker's BLE library enum com.smartlockbluetoothlib.service.OperationLock (not served): the
// door operations a lock command asks for. Its text is the operation's hex code in the command, one byte, 01 to 06
// in this order; the stand-in lock reads it back the same way.
package com.smartlockbluetoothlib.service;

public enum OperationLock {
    Open, Close, Open2, Close2, LongOpen, LongOpen2;

    @Override
    public String toString() {
        return String.format("%02X", ordinal() + 1);
    }
}
