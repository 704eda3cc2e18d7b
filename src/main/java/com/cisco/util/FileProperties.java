/*
 * Loads a Properties table from the given file while constructing, closing the stream in finally
 * even when load throws.
 */
package com.cisco.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Properties loaded from a file.
 */
public class FileProperties extends Properties
{
    public FileProperties(File file)
	throws IOException
    {
	InputStream in = new FileInputStream(file);
	try
	{
	    load(in);
	}
	finally
	{
	    in.close();
	}
    }
}
