/*
 * Holds an exclusive lock on a file at a given path, creating the file if it is absent, so callers
 * can bracket work between a() and b(). a() opens the file read-write and blocks on its channel
 * until the lock is granted. b() releases the lock and closes the channel and file. If the file
 * still cannot be created after a retry, the instance is not lockable and both calls return true
 * without locking.
 */
package com.alibaba.wireless.security.framework.b;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class b_2 {

	private FileChannel channel = null;
	private FileLock fileLock = null;
	private RandomAccessFile lockFile = null;
	private File file = null;
	// false when the lock file could not be created; locking is then skipped
	private boolean lockable = true;

	/**
	 * createNewFile is tried a second time after any failure. lockable becomes false only if the
	 * file is still missing after that second try. The context argument is not used.
	 */
	public b_2(Context context, String path) {
		try {
			file = new File(path);
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (Exception ex) {
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (Exception ex1) {
					if (!file.exists()) {
						this.lockable = false;
					}
				}
			}
		}
	}

	public boolean a() {
		if (!this.lockable) {
			return true;
		}
		try {
			boolean acquired = false;
			if (file != null) {
				lockFile = new RandomAccessFile(file, "rw");

				channel = lockFile.getChannel();

				// FileChannel.lock blocks until an exclusive lock on the whole file is granted.
				// Any exception is printed and makes a() return false.
				fileLock = channel.lock();
				acquired = true;
			}
			return acquired;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public boolean b() {
		if (!this.lockable) {
			return true;
		}
		// Each resource is closed in its own try, so one failing close still lets the later ones
		// run. Any failure turns the result false.
		boolean released = true;
		try {
			if (fileLock != null) {
				fileLock.release();
				fileLock = null;
			}
		} catch (IOException ex) {
			released = false;
		}
		try {
			if (channel != null) {
				channel.close();
				channel = null;
			}
		} catch (IOException ex) {
			released = false;
		}
		try {
			if (lockFile != null) {
				lockFile.close();
				lockFile = null;
			}
		} catch (IOException ex) {
			released = false;
		}
		return released;
	}
}
