/*
 * Wraps one buffered DataInputStream, opened either from an app asset or from a file whose path
 * comes from the image utilities. It reads little-endian ints and floats, big-endian shorts,
 * bytes, or the whole stream as text. One of the open methods must succeed before any read. The
 * numeric reads return 0 on failure, and the array reads stop early on an error. close releases
 * the stream and clears the reader.
 */
package com.belratix.dolphin.drive;

import android.app.Activity;

import com.belratix.base.view.ImageUtil;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

// A simplified file reader for accessing resources

public class JFile {

	private DataInputStream realReader = null;	

	public boolean openFromResource(String name, Activity mObject) {
		InputStream in = null;
		try {
			in = mObject.getAssets().open(name);
		} catch (IOException e) {
			return false;
		}
		// Once the asset opens, its stream is adopted here and is released later by close.
		openFromInputStream(in);
		return true;
	}

	public boolean openFromFile(String name) {	
		File file = null;
		// The name becomes a full URL and then a local File. A missing or unreadable file returns
		// false before any stream is opened.
		String fullPath = ImageUtilExtensions
				.itemImageUrlWithFileName(name);
		file =  ImageUtil.getFileForFullUrl(fullPath);

		InputStream in;
		if (file == null || !file.exists()) return false;
		if (!file.canRead()) {

			return false;
		}
		try {
			in = new FileInputStream(file);
		} catch (IOException e) {

			return false;
		}
		openFromInputStream(in);
		return true;
	}

	private void openFromInputStream(InputStream in) {
		// The 8192-byte buffer keeps the single-byte reads in readByte and readFully from going to
		// the source one byte at a time.
		realReader = new DataInputStream(new BufferedInputStream(in, 8192));
	}

	public void close() {
		if (realReader != null) {
			try {
				realReader.close();
			}
			catch (IOException e) {}
			realReader = null;
		}
		
	}

	public byte readByte() {
		byte data = 0;
		try {
			data = realReader.readByte();
		} catch (Exception e) {

		}
		return data;
	}
	
	public void skip(int bytes) {
		try {
			realReader.skip(bytes);
		} catch (Exception e) { }
	}

	public int readInt() {
		int data = 0;
		try {
			// DataInputStream reads big-endian, so the bytes are reversed to decode little-endian
			// data: the bytes 01 00 00 00 give 1.
			data = Integer.reverseBytes(realReader.readInt());
		} catch (Exception e) {
			return 0;
		}
		return data;
	}

	public float readFloat() {
		float data = 0;
		try {
			// Built on readInt, so floats are also read as little-endian IEEE bits. A failed read
			// gives bits 0, which is 0.0f.
			data = Float.intBitsToFloat(readInt());
		} catch (Exception e) {
		  	return 0;
		}	  
		return data;
	}
	public void readBytes(byte[] values) {
		try {
			for (int i = 0; i < values.length; ++i) {
				values[i] = readByte();
			}
		} catch (Exception e) {
			
		}
	}
	
	public void readShorts(short[] values) {
		try {
			for (int i = 0; i < values.length; ++i) {
				// Shorts are read big-endian, unlike readInt. An error ends the loop and leaves
				// the remaining slots unchanged.
				values[i] = realReader.readShort();
			}
		} catch (Exception e) {
			
		}
	}
	public String readObj() {
		try
		{
			return readFully();
		}
		catch ( Exception e ) {
			// readFully catches only IOException, so any other failure, such as having no open
			// stream, ends here with an empty string.
			return new String();
		}
	}
	public String readFully() {
		String result = "";
		try {
			StringBuffer doc = new StringBuffer();
			do {
				int n = realReader.read();
				if (n == -1) break;
				// Each byte becomes the char with the same value, 0 to 255, one char per byte.
				doc.append( (char) n);
			} while (true);
			result = doc.toString();
		} catch ( IOException e ) { }
		return result;
	}
 
 
	public void readFloats(float[] values) {
		try {
			for (int i = 0; i < values.length; ++i) {
				values[i] = readFloat();
			}
		} catch (Exception e) {
			
		}
	}
}
