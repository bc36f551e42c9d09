/*
 * Builds ID3 tags byte by byte in memory and reads them back through TrackTags, then checks
 * ShoutcastStatus parsing both directly and through ShoutcastInfoTask against the local host. The
 * helpers nest: frame writes one frame into a buffer, v2 wraps the frames in a tag header followed
 * by padding and audio bytes, and tag parses the result. The task runs on the test thread:
 * doInBackground's result is passed straight to onPostExecute.
 */
package com.mivorio.dev459376.app653025;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import podcasthost.PodcastHost;

/**
 * The rules track info rests on: ID3v2.3, ID3v2.4 and ID3v1 tags, and the Shoutcast status page.
 */
@RunWith(RobolectricTestRunner.class)
public class TagParsingTest {

	/**
	 * Reads the stream in 8 KB chunks until read returns -1, then closes it; RingtoneTest also
	 * uses it to load an asset.
	 */
	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for(int count; (count = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * Four big-endian bytes; syncsafe uses 7 bits per byte, so each high bit is clear. Example:
	 * 201 is 0,0,1,0x49 syncsafe and 0,0,0,0xC9 plain.
	 */
	static byte[] size(int value, boolean syncsafe) {
		int shift = syncsafe ? 7 : 8;
		int mask = syncsafe ? 0x7f : 0xff;
		return new byte[] { (byte) ((value >> 3 * shift) & mask), (byte) ((value >> 2 * shift) & mask),
				(byte) ((value >> shift) & mask), (byte) (value & mask) };
	}

	static void frame(ByteArrayOutputStream out, int version, String id, int encoding, byte[] text) throws IOException {
		out.write(id.getBytes(StandardCharsets.ISO_8859_1));
		// The size counts the encoding byte plus the text, hence + 1; sizes are syncsafe only for
		// version 4.
		out.write(size(text.length + 1, version == 4));
		// Two zero flag bytes, then the text encoding byte.
		out.write(new byte[] { 0, 0, (byte) encoding });
		out.write(text);
	}

	static byte[] v2(int version, ByteArrayOutputStream frames, int audioBytes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 'I', 'D', '3', (byte) version, 0, 0 });
		// The tag size covers the frames and the 20 padding bytes written next, but not the audio
		// bytes.
		out.write(size(frames.size() + 20, true));
		out.write(frames.toByteArray());
		// Twenty zero bytes of padding, then audioBytes more zero bytes after the tag.
		out.write(new byte[20 + audioBytes]);
		return out.toByteArray();
	}

	static TrackTags tag(byte[] file) throws IOException {
		return TrackTags.read(new ByteArrayInputStream(file));
	}

	@Test
	public void id3Tags() throws Exception {
		// v2.3: plain sizes, Latin-1 and UTF-16 with BOM, year in TYER.
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		frame(frames, 3, "TIT2", 0, "Café".getBytes(StandardCharsets.ISO_8859_1));
		frame(frames, 3, "TPE1", 1, "Ünïcode".getBytes(StandardCharsets.UTF_16));
		// A 301-byte comment frame (plain size 0,0,1,0x2D) that no field reads; it has to be
		// skipped to reach TALB.
		frame(frames, 3, "COMM", 0, new byte[300]);
		// The trailing NUL is dropped, so the album reads "Album".
		frame(frames, 3, "TALB", 0, "Album\0".getBytes(StandardCharsets.ISO_8859_1));
		frame(frames, 3, "TYER", 0, "2019".getBytes(StandardCharsets.ISO_8859_1));
		TrackTags v23 = tag(v2(3, frames, 1000));
		// Java's UTF_16 encoder writes a byte order mark first, which matches encoding 1.
		assertEquals(Arrays.asList("Café", "Ünïcode", "Album", "2019"), Arrays.asList(v23.title, v23.artist, v23.album, v23.year));

		// v2.4: syncsafe frame sizes (a 200-byte frame), UTF-8, the year from TDRC's date.
		frames = new ByteArrayOutputStream();
		char[] longTitle = new char[200];
		Arrays.fill(longTitle, 'x');
		// This frame's syncsafe size bytes read as plain would give 329 instead of 201, so the
		// wrong size rule misplaces every later frame.
		frame(frames, 4, "TIT2", 3, new String(longTitle).getBytes(StandardCharsets.UTF_8));
		frame(frames, 4, "TPE1", 3, "Zoë".getBytes(StandardCharsets.UTF_8));
		frame(frames, 4, "TDRC", 3, "2023-05-01".getBytes(StandardCharsets.UTF_8));
		TrackTags v24 = tag(v2(4, frames, 0));
		// A missing album gives an empty string, and the year is the first part of TDRC's date.
		assertEquals(Arrays.asList(new String(longTitle), "Zoë", "", "2023"), Arrays.asList(v24.title, v24.artist, v24.album, v24.year));

		// v1: no v2 header, the last 128 bytes after the audio, fields padded with NULs.
		byte[] file = new byte[5000 + 128];
		byte[] v1 = new byte[128];
		System.arraycopy("TAG".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 0, 3);
		// ID3v1 offsets: title at 3, artist at 33 and album at 63, 30 bytes each, then a 4-byte
		// year at 93.
		System.arraycopy("Old song".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 3, 8);
		System.arraycopy("Band".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 33, 4);
		System.arraycopy("Record".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 63, 6);
		System.arraycopy("1999".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 93, 4);
		System.arraycopy(v1, 0, file, 5000, 128);
		TrackTags old = tag(file);
		assertEquals(Arrays.asList("Old song", "Band", "Record", "1999"), Arrays.asList(old.title, old.artist, old.album, old.year));

		// No tag at all, a file shorter than a v1 tag, and an ID3v2.2 header give the empty tag.
		assertSame(TrackTags.empty(), tag(new byte[4000]));
		assertSame(TrackTags.empty(), tag("TAG".getBytes(StandardCharsets.ISO_8859_1)));
		assertSame(TrackTags.empty(), tag(v2(2, new ByteArrayOutputStream(), 100)));
	}

	@Test
	public void shoutcastStatusPage() throws Exception {
		// After the six numbers, everything is the song title, commas included.
		ShoutcastStatus status = ShoutcastStatus.parse("5,1,20,250,9,64,Artist - Song, Part 2");
		assertEquals(Arrays.asList(5, 1, 20, 250, 9, 64), Arrays.asList(status.currentListeners, status.serverStatus,
				status.peakListeners, status.maxListeners, status.uniqueListeners, status.bitrate));
		assertEquals("Artist - Song, Part 2", status.getSongTitle());
		// Six numbers with no title give null.
		assertNull(ShoutcastStatus.parse("3,1,12,100,7,128"));
		assertNull(ShoutcastStatus.parse("Server busy<br>try again"));
		// A field that is not a number gives null.
		assertNull(ShoutcastStatus.parse("3,1,twelve,100,7,128,Title"));

		// Through the task: the page's body is read; a page without one and no server are errors.
		final Object[] result = new Object[2];
		ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
			@Override
			public void onInfoReceived(ShoutcastStatus status) {
				result[0] = status.getSongTitle();
			}

			@Override
			public void onError(String response, int code) {
				result[0] = response;
				result[1] = code;
			}
		});
		PodcastHost.start();
		try {
			task.onPostExecute(task.doInBackground("http://localhost:18080/stream/live"));
			assertEquals("The Morning Show - Live", result[0]);
			task.onPostExecute(task.doInBackground("http://localhost:18081/stream/other"));
			// The second port answers with an HTML page, so the error carries that body and
			// ERROR_NOT_HTML.
			assertEquals(Arrays.asList("<html><body>Server busy<br>try again", ShoutcastInfoTask.ERROR_NOT_HTML), Arrays.asList(result));
		} finally {
			PodcastHost.stop();
		}
		// With the host stopped, nothing answers, so the task reports ERROR_CONNECTION.
		task.onPostExecute(task.doInBackground("http://localhost:18080/stream/live"));
		assertEquals(ShoutcastInfoTask.ERROR_CONNECTION, result[1]);
	}
}
