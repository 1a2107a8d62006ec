/*
 * Shared push state: the agent and the device token received on registration.
 */
package app.push;

import com.umeng.message.PushAgent;

public class PushHolder {
	
	public static PushHolder instance = new PushHolder();
	
	public PushAgent pushAgent;
	public String    deviceToken;
}
