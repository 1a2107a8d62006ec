/*
 * Plain holder of an upload's file, names, download address, checksum and version.
 */
package app.device.model;

import java.io.File;

public class UploadInfo {

	public File		file;
	public String	name;
	public String	fileName;
	public String	downloadUrl;
	public String	checksum;
	public String	version;
}
