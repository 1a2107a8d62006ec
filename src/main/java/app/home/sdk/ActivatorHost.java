package app.home.sdk;

/**
 * Marker type with no methods. WifiTokenCallback casts it to WifiBindCallback.
 */
public interface ActivatorHost {
}
