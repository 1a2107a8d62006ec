package app.lock.ble;

/**
 * A frame of the given type addressed to the device named by label.
 */
public final class Frame {
    public final byte type;
    public String label;

    public Frame(byte type) {
        this.type = type;
    }
}
