/*
 * Fetches a URL with a blocking GET. httpGetString reads the whole body and decodes it as UTF-8,
 * turning any IOException into a RuntimeException. doHttpGet calls it only for the request's
 * effect, discarding the body and logging failures instead of throwing.
 */
package com.example.wangdaimishu;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class HttpUtils
{
	public static String httpGetString(String url)
	{
		try
		{
			InputStream in = new URL(url).openStream();
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
				}
				return out.toString("UTF-8");
			}
			finally
			{
				// Closing in finally releases the stream whether the read loop returns or throws.
				in.close();
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	public static void doHttpGet(String url)
	{
		try
		{
			httpGetString(url);
		}
		catch (RuntimeException e)
		{
			// The URL is the log message and the wrapped IOException is the throwable, so callers
			// of doHttpGet never see a failure.
			Log.e("HttpUtils", url, e);
		}
	}
}
