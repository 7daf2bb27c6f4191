/*
 * Supplies one identifier for this install, computed lazily, cached in a static field and kept in
 * a file named "orderahead" in the app's files dir. getDeviceId runs initDeviceId once. That
 * method reads the file and, if the id is missing, hashes a hardware serial with AppUtils.md5 and
 * writes the result back.
 */
package com.calmevo.orderahead.app;

import android.os.Build;

import com.calmevo.orderahead.OrderAheadApp;
import com.calmevo.orderahead.lib.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DeviceId {

	private static String deviceId = null;
	
	/**
	 * Tries Build.SERIAL first, then the Secure ANDROID_ID (this step is skipped when SDK_INT is
	 * 8), and finally a random UUID from AppUtils.
	 */
	private static String readHardwareSerial() {
		String str = Build.SERIAL;
		if (str == null) {
			if (Build.VERSION.SDK_INT != 8) {
				str = android.provider.Settings.Secure.getString(OrderAheadApp.getAppContext().getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
			}
			if (str == null) {
				str = AppUtils.randomUuid();
			}
		}

		return str;
	}

	private static String hashedSerial() {
		String serial = readHardwareSerial();
		return AppUtils.md5(serial);
	}

	// Loads the id stored in the files dir, creating and storing it on first use
	private static void initDeviceId() {
		final File infoFile = new File(OrderAheadApp.getAppContext().getFilesDir(), "orderahead");
		// If reading or writing throws, the catch computes a hash without storing it, so the next
		// process start tries the file again.
		try {
		    deviceId = readStoredId(infoFile);
		    // A missing file and a zero-length file both give null here, so a new id is hashed and
		    // written over the file.
		    if (deviceId == null) {
				deviceId = hashedSerial();
				writeIdFile(infoFile);
		    }
		} catch(Exception e) {
			// use a decent fallback
			deviceId = hashedSerial();
		}
	}
	
	/**
	 * Synchronized so that concurrent first callers run initDeviceId only once; later calls return
	 * the cached value.
	 */
	synchronized static public String getDeviceId() {
		if (deviceId == null) {
			initDeviceId();
		}
		return deviceId;
	}

	private static String readStoredId(File installation) throws IOException {
		String id = null;
		if (installation.exists()) {
			RandomAccessFile f = new RandomAccessFile(installation, "r");
			try {
				if (f.length() != 0) {
					byte[] bytes = new byte[(int) f.length()];
					f.readFully(bytes);
					// Both new String(bytes) and getBytes() in writeIdFile use the platform
					// default charset, so the stored id reads back as it was written.
					id = new String(bytes);
				}
			} finally {
				f.close();
			}
		}
		return id;
	}

	private static void writeIdFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		try {
			out.write(deviceId.getBytes());
		} finally {
			out.close();
		}
	}
	
}
