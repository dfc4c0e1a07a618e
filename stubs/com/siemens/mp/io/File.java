// Stand-in for the Siemens phone's file API, written from the MIDlet's calls alone.
// The memory card is a host folder: names are relative to the MIDlet's own folder,
// which the system property "com.siemens.mp.io.root" names (the working folder when
// unset); '\' separates folders and each char of a name stands for its low byte.
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class File {
	static Vector files = new Vector();

	static java.io.File host(String name) {
		char[] c = name.toCharArray();
		for (int i = 0; i < c.length; i++) {
			c[i] = (char) (c[i] & 0xFF);
			if (c[i] == '\\') c[i] = '/';
		}
		return new java.io.File(System.getProperty("com.siemens.mp.io.root", "."), new String(c));
	}

	static RandomAccessFile get(int handle) throws IOException {
		if (handle < 0 || handle >= files.size() || files.elementAt(handle) == null)
			throw new IOException("Bad file handle " + handle);
		return (RandomAccessFile) files.elementAt(handle);
	}

	// >= 0 when the file or folder is there
	public static int exists(String name) throws IOException {
		return host(name).exists() ? 0 : -1;
	}

	public static int delete(String name) throws IOException {
		return host(name).delete() ? 0 : -1;
	}

	public static int rename(String source, String dest) throws IOException {
		if (!host(source).renameTo(host(dest)))
			throw new IOException("Cannot rename " + source);
		return 0;
	}

	// opens a file for reading and writing, creating a missing one; negative when it can't
	public int open(String name) throws IOException {
		java.io.File f = host(name);
		if (f.isDirectory()) return -1;
		synchronized (files) { // the handles are shared by every instance
			try {
				files.addElement(new RandomAccessFile(f, "rw"));
			} catch (IOException e) {
				return -1;
			}
			return files.size() - 1;
		}
	}

	public int length(int handle) throws IOException {
		return (int) get(handle).length();
	}

	public int seek(int handle, int pos) throws IOException {
		get(handle).seek(pos);
		return pos;
	}

	public int read(int handle, byte[] buf, int off, int len) throws IOException {
		int n = 0, r;
		while (n < len && (r = get(handle).read(buf, off + n, len - n)) > 0)
			n += r;
		return n;
	}

	public int write(int handle, byte[] buf, int off, int len) throws IOException {
		get(handle).write(buf, off, len);
		return len;
	}

	public int close(int handle) throws IOException {
		get(handle).close();
		files.setElementAt(null, handle);
		return 0;
	}
}
