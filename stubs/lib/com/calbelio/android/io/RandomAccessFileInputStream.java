package com.calbelio.android.io;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Stand-in for Calbelio's RandomAccessFileInputStream (not served): an input stream over the file
 * at the given path.
 */
public class RandomAccessFileInputStream extends FileInputStream {

	public RandomAccessFileInputStream(String path) throws FileNotFoundException {
		super(path);
	}
}
