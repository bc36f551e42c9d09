/*
 * Pulls four text fields out of an audio file's ID3 tag, reading the stream only once. read looks
 * at the first 10 bytes. If they start a version 3 or 4 tag, readV2 walks the frames of the tag
 * body. If they do not start a tag at all, readTail keeps the last 128 bytes of the stream and
 * readV1 reads them at fixed offsets. Every string passes through clean, and any missing part
 * gives empty strings, either as fields or as the shared EMPTY instance.
 */
package com.mivorio.dev459376.app653025;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The title, artist, album and year of an ID3 tag: an ID3v2.3/2.4 tag at the start of the file,
 * else an ID3v1 tag in its last 128 bytes.
 */
public class TrackTags {
	/**
	 * A single shared instance, which the final fields make safe to return from every call of
	 * empty() and read.
	 */
	private static final TrackTags EMPTY = new TrackTags("", "", "", "");

	final String title;
	final String artist;
	final String album;
	final String year;

	TrackTags(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	public static TrackTags empty() {
		return EMPTY;
	}

	/**
	 * Reads the tag of the file whose bytes the stream gives from its start. A file with no tag
	 * gives empty().
	 */
	static TrackTags read(InputStream in) throws IOException {
		byte[] header = readFully(in, 10);
		// A stream shorter than 10 bytes gives a short header, which fails the length test and
		// goes to readV1; readTail still counts those bytes.
		if(header.length == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
			// A tag that starts with ID3 but has another version returns EMPTY at once and is
			// never checked for a trailing v1 tag.
			if(header[3] != 3 && header[3] != 4) {
				return EMPTY;
			}
			// Byte 5 holds the flags, and 0x40 marks an extended header. Bytes 6 to 9 give the
			// body size as a syncsafe number. The whole body is read into one array, and a stream
			// that ends early gives a shorter array.
			return readV2(header[3], (header[5] & 0x40) != 0, readFully(in, syncsafe(header, 6)));
		}
		return readV1(readTail(header, in));
	}

	private static TrackTags readV2(int version, boolean extendedHeader, byte[] body) throws IOException {
		String title = "";
		String artist = "";
		String album = "";
		String year = "";
		int pos = 0;
		// In version 4 the syncsafe size counts the whole extended header. In version 3 the 32-bit
		// size leaves out its own four bytes, which is why 4 is added. Either way pos lands on the
		// first frame.
		if(extendedHeader && body.length >= 4) {
			pos = (version == 4 ? syncsafe(body, 0) : 4 + int32(body, 0));
		}
		// A zero byte where a frame id would start is padding, so the walk ends there. pos >= 0
		// stops it when an extended header size wrapped negative, and each frame needs 10 header
		// bytes: a 4-byte id, a 4-byte size and 2 flag bytes.
		while(pos >= 0 && pos + 10 <= body.length && body[pos] != 0) {
			String id = new String(body, pos, 4, "ISO-8859-1");
			int size = (version == 4 ? syncsafe(body, pos + 4) : int32(body, pos + 4));
			pos += 10;
			// A size with its top bit set comes out of int32 negative, and a size that runs past
			// the body means the frame is cut off. Either case ends the walk, keeping the fields
			// already found.
			if(size < 0 || pos + size > body.length) {
				break;
			}
			// Only text frames are decoded, and at least two bytes are needed because the first
			// byte is the encoding.
			if(size > 1 && id.charAt(0) == 'T') {
				String text = decodeText(body, pos, size);
				if("TIT2".equals(id)) {
					title = text;
				} else if("TPE1".equals(id)) {
					artist = text;
				} else if("TALB".equals(id)) {
					album = text;
				} else if("TYER".equals(id) || ("TDRC".equals(id) && year.length() == 0)) {
					year = (text.length() > 4 ? text.substring(0, 4) : text);
				}
			}
			pos += size;
		}
		return new TrackTags(title, artist, album, year);
	}

	private static TrackTags readV1(byte[] tail) throws IOException {
		// Null comes from readTail when the stream held fewer than 128 bytes.
		if(tail == null || tail[0] != 'T' || tail[1] != 'A' || tail[2] != 'G') {
			return EMPTY;
		}
		// The fixed layout follows the 3-byte marker: title at 3, artist at 33 and album at 63,
		// each 30 bytes, then a 4-byte year at 93.
		return new TrackTags(latin1(tail, 3, 30), latin1(tail, 33, 30), latin1(tail, 63, 30), latin1(tail, 93, 4));
	}

	private static String decodeText(byte[] data, int offset, int length) throws IOException {
		String charset;
		// The encoding byte selects the charset: 1 is UTF-16 with a byte-order mark, 2 is
		// big-endian UTF-16 and 3 is UTF-8. Byte 0 and any other value fall back to Latin-1.
		switch(data[offset]) {
			case 1:
				charset = "UTF-16";
				break;
			case 2:
				charset = "UTF-16BE";
				break;
			case 3:
				charset = "UTF-8";
				break;
			default:
				charset = "ISO-8859-1";
		}
		// The text starts one byte later and is one byte shorter, which skips the encoding byte.
		return clean(new String(data, offset + 1, length - 1, charset));
	}

	private static String latin1(byte[] data, int offset, int length) throws IOException {
		return clean(new String(data, offset, length, "ISO-8859-1"));
	}

	private static String clean(String text) {
		// Text stops at the first NUL, which drops v1 padding and any later strings in a v2 frame,
		// and then the ends are trimmed.
		int end = text.indexOf('\0');
		return (end >= 0 ? text.substring(0, end) : text).trim();
	}

	private static int syncsafe(byte[] data, int offset) {
		// Each byte contributes 7 bits, so the result is at most 2^28 - 1 and never negative. The
		// bytes 0,0,2,1 give 2*128 + 1 = 257.
		return ((data[offset] & 0x7f) << 21) | ((data[offset + 1] & 0x7f) << 14)
				| ((data[offset + 2] & 0x7f) << 7) | (data[offset + 3] & 0x7f);
	}

	private static int int32(byte[] data, int offset) {
		// A big-endian 32-bit value. A first byte of 0x80 or more gives a negative int.
		return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
				| ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}

	static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		int total = 0;
		int count;
		// read may return fewer bytes than asked for, so the loop keeps going until length bytes
		// have arrived or the stream ends.
		while(total < length && (count = in.read(data, total, length - total)) != -1) {
			total += count;
		}
		// A short result tells the caller that the stream ended early, which read uses for its
		// header length test.
		return (total < length ? Arrays.copyOf(data, total) : data);
	}

	/**
	 * Reads to the end of the stream and returns its last 128 bytes, or null for a shorter file.
	 */
	private static byte[] readTail(byte[] head, InputStream in) throws IOException {
		byte[] ring = new byte[128];
		long total = 0;
		byte[] buffer = new byte[8192];
		// The header bytes already read go in first, so the count and the ring cover the stream
		// from its very first byte.
		byte[] chunk = head;
		int count = head.length;
		while(count != -1) {
			for(int i = 0; i < count; i++) {
				// Byte n of the stream goes to slot n % 128, so the ring always holds the last 128
				// bytes seen.
				ring[(int) (total++ % 128)] = chunk[i];
			}
			chunk = buffer;
			count = in.read(buffer);
		}
		if(total < 128) {
			return null;
		}
		byte[] tail = new byte[128];
		for(int i = 0; i < 128; i++) {
			// The oldest byte sits at total % 128. With total = 300, the last byte was written to
			// slot 43, so tail[0] comes from slot 44 and the wrap puts slot 43 at tail[127].
			tail[i] = ring[(int) ((total + i) % 128)];
		}
		return tail;
	}
}
