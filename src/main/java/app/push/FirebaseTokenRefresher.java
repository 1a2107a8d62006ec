/*
 * Deletes the Firebase instance id, a blocking call, which is why it is run on its own thread;
 * failures are only printed.
 */
package app.push;

import com.google.firebase.iid.FirebaseInstanceId;

public final class FirebaseTokenRefresher implements Runnable {
	@Override
	public void run() {
		try {
			FirebaseInstanceId.getInstance().deleteInstanceId();
		} catch (Exception ex) {
			ex.printStackTrace();
			ex.getMessage();
		}
	}
}
