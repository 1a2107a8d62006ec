/*
 * JSON wrapper for one lock's password records, stored by DeviceUtils.
 */
package app.account;

import app.model.data.TimedRecord;

import java.util.LinkedList;

public class PasswordRecordList {

	public LinkedList<TimedRecord> records = new LinkedList<TimedRecord>();
	
}
