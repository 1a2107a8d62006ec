package com.alibaba.wireless.security.framework.b;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class b_2 {

	private FileChannel a = null;
	private FileLock b = null;
	private RandomAccessFile c = null;
	private File d = null;
	// false when the lock file could not be created; locking is then skipped
	private boolean e = true;

	public b_2(Context context, String path) {
		try {
			d = new File(path);
			if (!d.exists()) {
				d.createNewFile();
			}
		} catch (Exception ex) {
			if (!d.exists()) {
				try {
					d.createNewFile();
				} catch (Exception ex1) {
					if (!d.exists()) {
						this.e = false;
					}
				}
			}
		}
	}

	public boolean a() {
		if (!this.e) {
			return true;
		}
		try {
			boolean acquired = false;
			if (d != null) {
				c = new RandomAccessFile(d, "rw");

				a = c.getChannel();

				b = a.lock();
				acquired = true;
			}
			return acquired;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public boolean b() {
		if (!this.e) {
			return true;
		}
		boolean released = true;
		try {
			if (b != null) {
				b.release();
				b = null;
			}
		} catch (IOException ex) {
			released = false;
		}
		try {
			if (a != null) {
				a.close();
				a = null;
			}
		} catch (IOException ex) {
			released = false;
		}
		try {
			if (c != null) {
				c.close();
				c = null;
			}
		} catch (IOException ex) {
			released = false;
		}
		return released;
	}
}
