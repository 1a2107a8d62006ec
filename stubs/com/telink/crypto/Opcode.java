// Stand-in for the Telink BLE mesh library enum com.telink.crypto.Opcode (not served): the one opcode called.
package com.telink.crypto;

public enum Opcode {
    BLE_GATT_OP_CTRL_D7((byte) 0xD7);

    private final byte value;

    Opcode(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
