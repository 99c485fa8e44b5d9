package com.PelreTo.bestsongsi;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the SHOUTCAST v1 status page (/7.html) of a stream's server off the main thread. Its
 * body holds seven comma-separated fields: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate and song title (which may itself hold commas).
 */
final class StreamInfoTask extends AsyncTask<String, Void, ShoutcastMetadata>
{
	interface Listener
	{
		void onMetadata(ShoutcastMetadata metadata);

		/**
		 * @param s the page's HTML for ERROR_NO_BODY and ERROR_BAD_FIELDS, else the error message
		 */
		void onError(String s, int code);
	}

	static final int ERROR_NO_BODY = -1;
	static final int ERROR_CONNECTION = -2;
	static final int ERROR_BAD_FIELDS = -3;
	private static final int TIMEOUT_MILLIS = 8000;
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	StreamInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... streamUrls)
	{
		String html;
		try
		{
			URL stream = new URL(streamUrls[0]);
			HttpURLConnection connection = (HttpURLConnection)new URL(stream, "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// SHOUTCAST v1 servers answer /7.html only to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try(InputStream in = connection.getInputStream())
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for(int n = in.read(buffer); n >= 0; n = in.read(buffer))
					bytes.write(buffer, 0, n);
				html = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch(IOException e)
		{
			return fail(String.valueOf(e.getMessage()), ERROR_CONNECTION);
		}
		Matcher body = BODY.matcher(html);
		if(!body.find())
			return fail(html, ERROR_NO_BODY);
		String[] fields = body.group(1).trim().split(",", 7);
		if(fields.length < 7)
			return fail(html, ERROR_BAD_FIELDS);
		try
		{
			return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
				Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		}
		catch(NumberFormatException e)
		{
			return fail(html, ERROR_BAD_FIELDS);
		}
	}

	private ShoutcastMetadata fail(String s, int code)
	{
		errorMessage = s;
		errorCode = code;
		return null;
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata metadata)
	{
		if(metadata != null)
			listener.onMetadata(metadata);
		else
			listener.onError(errorMessage, errorCode);
	}

	private final Listener listener;
	private String errorMessage;
	private int errorCode;
}
