package app.device.model;

/**
 * Adds no members of its own to KeyInfo.
 */
public class WifiTokenCallbackImpl extends KeyInfo {
}
