package app.home.sdk;

/**
 * Told when the Wi-Fi pairing fails. WifiTokenCallback casts it to WifiBindCallback.
 */
public interface ActivatorHost {
	void onBindComplete(String errorCode, String errorMsg);
}
