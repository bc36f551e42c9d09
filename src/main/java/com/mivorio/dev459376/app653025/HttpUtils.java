/*
 * Static HTTP helpers: openConnection sends the request and screens the status,
 * hasUnacceptableType checks the response's MIME type, and download streams the body into a file.
 * download takes a connection from openConnection and always disconnects it, so each connection
 * serves one download.
 */
package com.mivorio.dev459376.app653025;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public final class HttpUtils {
	/**
	 * A download is written to its file name with this suffix and renamed when complete.
	 */
	public static final String TEMP_SUFFIX = ".tmp";

	/**
	 * download calls addBytes once with the content length before the body, then calls onProgress
	 * with the running byte total after every block.
	 */
	public interface ProgressCallback {
		/**
		 * @return <code>true</code> to cancel the download.
		 */
		boolean onProgress(long progressBytes);

		void addBytes(long bytes);
	}

	private HttpUtils() {
	}

	/**
	 * Opens a connection and reads the response code. Returns null for a URL that is not HTTP; an
	 * HTTP error status is thrown as an IOException with the status as its message.
	 */
	public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		if(!(connection instanceof HttpURLConnection)) return null;
		HttpURLConnection conn = (HttpURLConnection) connection;
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setInstanceFollowRedirects(true);
		if(accept != null) conn.setRequestProperty("Accept", accept);
		if(headers != null) {
			for(Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		// getResponseCode sends the request and reads the status line, so errors surface here
		// rather than on the first read.
		int code = conn.getResponseCode();
		if(code >= 400) {
			String message = "HTTP " + code + (conn.getResponseMessage() != null ? " " + conn.getResponseMessage() : "");
			conn.disconnect();
			throw new IOException(message);
		}
		return conn;
	}

	/**
	 * Compares the response's MIME type, without parameters, with the given types.
	 */
	public static boolean hasUnacceptableType(HttpURLConnection conn, Collection<String> types) {
		// A missing Content-Type counts as acceptable. Example: audio/MPEG; charset=x is cut to
		// audio/mpeg before the case-insensitive comparison.
		String contentType = conn.getContentType();
		if(contentType == null) return false;
		int separator = contentType.indexOf(';');
		if(separator != -1) contentType = contentType.substring(0, separator);
		contentType = contentType.trim().toLowerCase(Locale.US);
		for(String type : types) {
			if(type != null && contentType.equals(type.toLowerCase(Locale.US))) return true;
		}
		return false;
	}

	/**
	 * Writes the response body to file. The callback gets the content length, if known, and the
	 * bytes read so far after each block; when it returns true the download stops and the
	 * partial file is deleted.
	 */
	public static void download(HttpURLConnection conn, File file, ProgressCallback callback) throws IOException {
		File tempFile = new File(file.getPath() + TEMP_SUFFIX);
		File dir = file.getParentFile();
		if(dir != null) dir.mkdirs();
		boolean complete = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			long length = conn.getContentLength();
			// getContentLength gives -1 when the length is unknown, and then addBytes is not
			// called.
			if(length > 0 && callback != null) callback.addBytes(length);
			in = conn.getInputStream();
			out = new FileOutputStream(tempFile);
			byte[] buffer = new byte[16384];
			long total = 0;
			int count;
			boolean cancelled = false;
			while((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				total += count;
				if(callback != null && callback.onProgress(total)) {
					cancelled = true;
					break;
				}
			}
			// Closed before the rename so the written bytes are in the file; setting it to null
			// keeps the finally block from closing it twice.
			out.close();
			out = null;
			if(!cancelled) {
				// The old file is removed first so that the rename can take its name.
				if(file.exists()) file.delete();
				if(!tempFile.renameTo(file)) throw new IOException("Unable to rename " + tempFile.getPath());
				complete = true;
			}
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch(IOException exc) {
				}
			}
			if(in != null) {
				try {
					in.close();
				} catch(IOException exc) {
				}
			}
			conn.disconnect();
			// Cancellation or any exception leaves complete false, so the partial temp file is
			// removed here.
			if(!complete) tempFile.delete();
		}
	}
}
