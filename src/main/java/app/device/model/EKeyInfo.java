package app.device.model;

/**
 * A key of a lock the user administers; adds no members of its own to KeyInfo.
 */
public class EKeyInfo extends KeyInfo {
}
