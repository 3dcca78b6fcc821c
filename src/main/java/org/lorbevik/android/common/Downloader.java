/*
 * Fetches bytes over HTTP and keeps a file cache keyed by the part of each URL after its first
 * '='. downloadWithCache reads the cache first and falls back to a network download. A non-empty
 * download is written to the cache on a background thread, so the caller gets the data before the
 * write finishes. Cache paths depend on the static directory given to setCacheDir, which must be
 * set before any cache call.
 */
package org.lorbevik.android.common;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Process;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader
{
	private final static int BUFFER_SIZE = 8192;
	/*
	 * Set at runtime from the activity's cache dir.
	 */
	private static File cacheDir;
	
	public static void setCacheDir (File cache) 
	{
		cacheDir = cache;
	}
	
	public static byte[] download(String url) throws IOException
	{
    	URL u = new URL(url);
    	HttpURLConnection conn = (HttpURLConnection)u.openConnection();
		conn.setConnectTimeout(6000);
		conn.setDoInput(true);
		InputStream in = conn.getInputStream();
		try {
			return read(in);
		} finally {
			in.close();
		}
	}
	
	/**
	 * An ifModified of -1 sends no If-Modified-Since header; any other value is passed to the
	 * connection as the condition time.
	 */
	public static byte[] download(String url, long ifModified) throws IOException
	{
    	URL u = new URL(url);
    	HttpURLConnection conn = (HttpURLConnection)u.openConnection();
		conn.setConnectTimeout(6000);
		conn.setDoInput(true);
		if (ifModified != -1)
		{
			conn.setIfModifiedSince(ifModified);
		}
		InputStream in = conn.getInputStream();
		try 
		{
			return read(in);
		}
		finally 
		{
			in.close();
		}
	}
	
	public static byte[] downloadWithCache(String url) throws IOException
	{
		byte[] data = load(url);
		// A missing cache file gives null and an empty one gives zero length; both trigger a
		// download, and only a non-empty download is stored.
		if (data == null || data.length == 0)
		{
			data = download(url);
			if (data != null && data.length != 0)
			{
				store(url, data);
			}
		}
		
		return data;
	}
	
	public static byte[] load(String url) throws IOException
	{
		try {
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(getFile(url)));
			try {
				return read(in);
			} finally {
				in.close();
			}
		} catch ( FileNotFoundException e ) {
			return null;
		}
	}
	
	public static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try 
		{
			byte buffer[] = new byte[BUFFER_SIZE];
			int length = -1;
			while (true)
			{
				length = in.read(buffer);
				// The loop stops at end of stream, where read returns -1; a zero-length read would
				// also end it.
				if (length <= 0)
				{
					break;
				} 
				else
				{
					out.write(buffer, 0, length);
				}
			}
			return out.toByteArray();
		}
		finally 
		{
			out.close();
		}
	}
	
	private static void store(final String url, final byte[] data)
	{
		// start a new thread to save this file
		new Thread()
		{
			public void run()
			{
				// At lowest priority, the cache write yields to the app's other threads.
				Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
				final File f = getFile(url);
				// Written aside and renamed when complete, so load never reads a partial file.
				final File part = new File(f.getPath() + ".part");
				try
				{
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(part));
					try
					{
						out.write(data);
						out.flush();
					}
					finally
					{
						out.close();
					}
					part.renameTo(f);
				}
				catch ( IOException e )
				{
					Log.e(Constants.LOG, "Can not store file (" + f.getName() + ") in cache.");
				}
			}
		}.start();
	}
	
	public static void storeImage(final String url, final Bitmap bitmap)
	{
		// start a new thread to save this file
		new Thread()
		{
			public void run()
			{
				final File f = getFile(url);
				try
				{
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f));
					try
					{
						// PNG is lossless, so the quality argument of 0 has no effect on the
						// output.
						bitmap.compress(CompressFormat.PNG, 0, out);
					}
					finally
					{
						out.close();
					}
				}
				catch ( Exception e )
				{
					Log.e(Constants.LOG, "Can not store file (" + f.getName() + ") in cache.");
				}
			}
		}.start();
	}
	
	private static final File getFile(String url)
	{
		// indexOf returns -1 when the URL has no '=', so the whole URL becomes the file name; for
		// 'a?b=c=d' the name is 'c=d'.
		final String name = url.substring(url.indexOf("=") + 1);
		return new File(cacheDir, name);
	}
}
