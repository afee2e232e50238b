/*
 * Keeps a byte array in a named app-private file, overwriting it on save; failures come back as
 * false or null instead of exceptions.
 */
package com.ixlelor.render;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** A few bytes kept in a private file of the app. */
public class PrefsStore {
	public static boolean save(Context context, String name, byte[] data) {
		try {
			FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	public static byte[] load(Context context, String name) {
		try {
			FileInputStream in = context.openFileInput(name);
			try {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buffer = new byte[64];
				int n;
				// Stops at end of file, where read returns -1, copying only the n bytes each call
				// filled.
				while ((n = in.read(buffer)) > 0)
					data.write(buffer, 0, n);
				return data.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Also reached when the file does not exist yet.
			return null;
		}
	}
}
