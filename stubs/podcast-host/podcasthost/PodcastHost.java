/*
 * Serves a feed, MP3 files, a page and two MP3 streams from two JDK HttpServers on adjacent
 * localhost ports. start opens both servers and stop closes both; a second start while the servers
 * are running does nothing.
 */
package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the podcast's web host and its Shoutcast radio server: a small HTTP server on
 * localhost (port 18080 unless told otherwise) serving
 *   /podcast24665/feed.xml   the RSS 2.0 feed (audio enclosures, itunes tags)
 *   /episodes/episode-N.mp3  small MP3s (ID3v2.3 tag: TIT2, TPE1, TALB, TYER) for N = 1..3
 *   /episodes/large.mp3      a 6 MB MP3 sent slowly in chunks, so a download can be cancelled
 *   /page.html               an HTML page (text/html)
 *   /missing.xml             404, as is every other path
 *   /stream/live, /7.html    a live stream (audio/mpeg, bounded) and its Shoutcast v1 status
 * and on the next port (18081) a second stream, /stream/other, whose /7.html answers garbage.
 * Run with "java podcasthost.PodcastHost [port]" or start(port) and stop() from tests.
 */
public class PodcastHost {
	public static final int DEFAULT_PORT = 18080;
	static final String[] TITLES = { "Episode 1: Hello", "Episode 2: On the road", "Episode 3: Questions" };
	private static HttpServer server;
	private static HttpServer otherServer;

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Podcast host on http://localhost:" + server.getAddress().getPort() + "/");
	}

	public static synchronized void start() throws IOException {
		start(DEFAULT_PORT);
	}

	public static synchronized void start(final int port) throws IOException {
		if(server != null) return;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> serve(exchange, port));
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		otherServer = HttpServer.create(new InetSocketAddress("localhost", port + 1), 0);
		otherServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if("/7.html".equals(path)) {
				send(exchange, HttpURLConnection.HTTP_OK, "text/html", "<html><body>Server busy<br>try again", StandardCharsets.ISO_8859_1);
			} else if("/stream/other".equals(path)) {
				stream(exchange);
			} else {
				send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not found", StandardCharsets.UTF_8);
			}
		});
		otherServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		otherServer.start();
	}

	public static synchronized void stop() {
		if(server != null) server.stop(0);
		if(otherServer != null) otherServer.stop(0);
		server = null;
		otherServer = null;
	}

	private static void serve(HttpExchange exchange, int port) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String base = "http://localhost:" + port;
		if("/podcast24665/feed.xml".equals(path)) {
			send(exchange, HttpURLConnection.HTTP_OK, "application/rss+xml; charset=utf-8", feed(base), StandardCharsets.UTF_8);
		} else if(path.matches("/episodes/episode-[1-3]\\.mp3")) {
			int episode = path.charAt(18) - '0';
			sendBytes(exchange, mp3(TITLES[episode - 1], 40 * episode), 0);
		} else if("/episodes/large.mp3".equals(path)) {
			sendBytes(exchange, mp3("A long talk", 6 * 1024 * 1024 / 417), 65536);
		} else if("/page.html".equals(path)) {
			send(exchange, HttpURLConnection.HTTP_OK, "text/html; charset=utf-8", "<html><head><title>About</title></head><body><h1>About the podcast</h1></body></html>", StandardCharsets.UTF_8);
		} else if("/stream/live".equals(path)) {
			stream(exchange);
		} else if("/7.html".equals(path)) {
			send(exchange, HttpURLConnection.HTTP_OK, "text/html", "<html><body>3,1,12,100,7,128,The Morning Show - Live</body></html>", StandardCharsets.ISO_8859_1);
		} else {
			send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/html", "<html><body>404 Not Found</body></html>", StandardCharsets.UTF_8);
		}
	}

	static String feed(String base) {
		StringBuilder items = new StringBuilder();
		String[] dates = { "Mon, 01 Jul 2024 08:00:00 +0000", "Mon, 08 Jul 2024 08:00:00 +0000", "Mon, 15 Jul 2024 08:00:00 GMT" };
		for(int n = 1; n <= 3; ++n) {
			items.append("<item><title>").append(TITLES[n - 1]).append("</title>")
				.append("<description>Show notes of episode ").append(n).append(" &amp; links.</description>")
				.append("<pubDate>").append(dates[n - 1]).append("</pubDate>")
				.append("<enclosure url=\"").append(base).append("/episodes/episode-").append(n)
				.append(".mp3\" length=\"").append(mp3(TITLES[n - 1], 40 * n).length).append("\" type=\"audio/mpeg\"/>")
				.append("<guid>").append(base).append("/episodes/").append(n).append("</guid>")
				.append("<itunes:duration>").append(n).append("</itunes:duration>")
				.append("<itunes:season>1</itunes:season><itunes:episode>").append(n).append("</itunes:episode></item>\n");
		}
		items.append("<item><title>A long talk</title><description>A long episode.</description>")
			.append("<pubDate>Mon, 22 Jul 2024 08:00:00 +0000</pubDate>")
			.append("<enclosure url=\"").append(base).append("/episodes/large.mp3\" type=\"audio/mpeg\"/>")
			.append("<itunes:duration>2:41</itunes:duration></item>\n");
		items.append("<item><title>Transcript only</title><description>No audio.</description>")
			.append("<enclosure url=\"").append(base).append("/page.html\" type=\"text/html\"/></item>\n");
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n"
			+ "<title>Podcast24665</title><link>" + base + "/page.html</link>"
			+ "<description>Weekly talks.</description><itunes:author>The Podcast Team</itunes:author>"
			+ "<image><url>" + base + "/podcast24665/cover.png</url><title>Podcast24665</title><link>" + base + "/page.html</link></image>\n"
			+ items + "</channel></rss>\n";
	}

	// An ID3v2.3 tag and the given number of silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz).
	static byte[] mp3(String title, int frames) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		textFrame(body, "TIT2", title);
		textFrame(body, "TPE1", "The Podcast Team");
		textFrame(body, "TALB", "Podcast24665");
		textFrame(body, "TYER", "2024");
		int size = body.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('I'); out.write('D'); out.write('3'); out.write(3); out.write(0); out.write(0);
		out.write((size >> 21) & 0x7f); out.write((size >> 14) & 0x7f); out.write((size >> 7) & 0x7f); out.write(size & 0x7f);
		out.write(body.toByteArray(), 0, size);
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xff; frame[1] = (byte) 0xfb; frame[2] = (byte) 0x90;
		for(int i = 0; i < frames; ++i) out.write(frame, 0, frame.length);
		return out.toByteArray();
	}

	private static void textFrame(ByteArrayOutputStream out, String id, String text) {
		byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
		int size = data.length + 1;
		out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
		out.write(size >>> 24); out.write(size >>> 16); out.write(size >>> 8); out.write(size);
		out.write(0); out.write(0); out.write(0);
		out.write(data, 0, data.length);
	}

	private static void send(HttpExchange exchange, int code, String type, String text, java.nio.charset.Charset charset) throws IOException {
		byte[] data = text.getBytes(charset);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, data.length);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	// With a chunk size, the body goes out a chunk every 50 ms.
	private static void sendBytes(HttpExchange exchange, byte[] data, int chunk) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		if("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, data.length);
		int step = (chunk > 0) ? chunk : data.length;
		try(OutputStream out = exchange.getResponseBody()) {
			for(int offset = 0; offset < data.length; offset += step) {
				out.write(data, offset, Math.min(step, data.length - offset));
				out.flush();
				if(chunk > 0) pause(50);
			}
		} catch(IOException e) {
			// The client went away, as a cancelled download does.
		}
	}

	// About a minute of frames at playing speed, or until the listener hangs up.
	private static void stream(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.getResponseHeaders().set("icy-name", "Live");
		// No icy-metaint header is sent and an Icy-MetaData request header is ignored, so no song
		// titles are interleaved in the audio, unlike a Shoutcast server that a client asks for
		// metadata.
		exchange.getResponseHeaders().set("icy-br", "128");
		// A length of 0 makes HttpServer send the body chunked under an ordinary HTTP/1.1 200
		// line, whereas a Shoutcast v1 server answers with an "ICY 200 OK" line and an unchunked
		// body.
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
		byte[] second = mp3("Live", 38);
		try(OutputStream out = exchange.getResponseBody()) {
			// A live station keeps sending until the listener disconnects, but this loop ends the
			// body by itself after 60 writes.
			for(int i = 0; i < 60; ++i) {
				out.write(second, i == 0 ? 0 : second.length - 38 * 417, i == 0 ? second.length : 38 * 417);
				out.flush();
				pause(1000);
			}
		} catch(IOException e) {
			// The listener hung up.
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
