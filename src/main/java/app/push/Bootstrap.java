/*
 * Lazily creates one shared instance; the context argument is not used.
 */
package app.push;

import android.content.Context;

public class Bootstrap {
	
	public static Bootstrap instance;
	
	public static void init(Context app) {
		if (instance == null) {
			instance = new Bootstrap();
		}
	}
}
