/*
 * Fetches a Shoutcast server's status page for a stream URL and reports it through a Listener.
 * doInBackground builds the page URL with getStatusUrl, reads the page with readPage, cuts out the
 * body and hands it to ShoutcastStatus.parse. On failure it stores an error code, and for a bad
 * page the raw page as well, in fields that onPostExecute passes to onError. The Callback and
 * TrackInfoTask.Listener constructors wrap their caller so every error becomes the shared empty
 * status.
 */
package com.mivorio.dev459376.app653025;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;

/**
 * Reads the status page (7.html) of the Shoutcast server behind a stream URL.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastStatus> {
	static final int ERROR_NOT_HTML = -1;
	static final int ERROR_CONNECTION = -2;
	static final int ERROR_BAD_FIELDS = -3;
	/**
	 * The cap is checked before each read of up to 1024 bytes, so a page is cut off somewhere
	 * between 8192 and 9215 bytes.
	 */
	private static final int MAX_PAGE_BYTES = 8192;

	public interface Listener {
		void onInfoReceived(ShoutcastStatus status);

		void onError(String response, int code);
	}

	public interface Callback {
		void onStatusReceived(ShoutcastStatus status);
	}

	private final Listener listener;
	/**
	 * errorResponse stays null for ERROR_CONNECTION and holds the full page for the other two
	 * codes.
	 */
	private String errorResponse;
	private int errorCode;

	public ShoutcastInfoTask(Listener listener) {
		this.listener = listener;
	}

	public ShoutcastInfoTask(final Callback callback) {
		this(new Listener() {
			@Override
			public void onInfoReceived(ShoutcastStatus status) {
				callback.onStatusReceived(status);
			}

			@Override
			public void onError(String response, int code) {
				callback.onStatusReceived(ShoutcastStatus.empty());
			}
		});
	}

	public ShoutcastInfoTask(final TrackInfoTask.Listener trackInfoListener) {
		this(new Listener() {
			@Override
			public void onInfoReceived(ShoutcastStatus status) {
				trackInfoListener.onTrackInfo(status);
			}

			@Override
			public void onError(String response, int code) {
				trackInfoListener.onTrackInfo(ShoutcastStatus.empty());
			}
		});
	}

	/**
	 * The page sits at the root of the stream's server: scheme://host:port/7.html.
	 */
	static String getStatusUrl(String streamUrl) throws IOException {
		URL url = new URL(streamUrl);
		return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
	}

	@Override
	protected ShoutcastStatus doInBackground(String... urls) {
		String html;
		try {
			// Shoutcast servers answer clients that are not browsers with the stream itself.
			HttpURLConnection connection = HttpUtils.openConnection(getStatusUrl(urls[0]), null,
					Collections.singletonMap("User-Agent", "Mozilla/5.0"), 15000, 15000);
			try {
				html = readPage(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch(IOException e) {
			errorCode = ERROR_CONNECTION;
			return null;
		}
		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		// A missing <body> or </body>, or a closing tag found before the opening one, counts as
		// not HTML.
		if(start < 0 || end < start) {
			errorCode = ERROR_NOT_HTML;
			errorResponse = html;
			return null;
		}
		// The lower-cased copy is used only to find the tags whatever their case. The text is cut
		// from the original, skipping the six characters of "<body>".
		ShoutcastStatus status = ShoutcastStatus.parse(html.substring(start + 6, end));
		if(status == null) {
			errorCode = ERROR_BAD_FIELDS;
			errorResponse = html;
		}
		return status;
	}

	private static String readPage(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while(out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toString("UTF-8");
	}

	@Override
	protected void onPostExecute(ShoutcastStatus status) {
		if(status != null) {
			listener.onInfoReceived(status);
		} else {
			listener.onError(errorResponse, errorCode);
		}
	}
}
