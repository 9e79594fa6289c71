/*
 * Copies streams and files through an 8192-byte buffer.
 */
package org.obrania.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	/**
	 * Copies every byte of in to out. The caller closes out.
	 */
	public static void copyStream(InputStream in, OutputStream out, boolean closeInput) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		// read returns -1 only at end of stream; a short read writes just the bytes it got.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		out.flush();
		if (closeInput) {
			in.close();
		}
	}

	public static void copyFile(File from, File to) throws IOException {
		// The output file is always closed; the input is closed by copyStream only when the copy
		// ends without an exception.
		FileOutputStream out = new FileOutputStream(to);
		try {
			copyStream(new FileInputStream(from), out, true);
		} finally {
			out.close();
		}
	}

}
