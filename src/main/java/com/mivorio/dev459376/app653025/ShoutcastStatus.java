/*
 * Parses the comma-separated line of a Shoutcast status page into listener counts, bitrate and
 * song title. It also offers a single shared empty instance for callers that want a value in place
 * of an error.
 */
package com.mivorio.dev459376.app653025;

/**
 * The fields of a Shoutcast v1 status page (7.html).
 */
public class ShoutcastStatus {
	/**
	 * empty() always returns this one instance, whose numbers are 0 and whose title is "".
	 */
	private static final ShoutcastStatus EMPTY = new ShoutcastStatus();

	int currentListeners;
	int serverStatus;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String songTitle = "";

	public static ShoutcastStatus empty() {
		return EMPTY;
	}

	/**
	 * Reads "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"
	 * from the page's body. Returns null when the fields are not there.
	 */
	static ShoutcastStatus parse(String body) {
		// The limit of 7 keeps commas inside the title. For example, "5,1,10,32,4,128,Artist,
		// Song" gives bitrate 128 and the title "Artist, Song".
		String[] fields = body.split(",", 7);
		if(fields.length < 7) {
			return null;
		}
		ShoutcastStatus status = new ShoutcastStatus();
		try {
			status.currentListeners = Integer.parseInt(fields[0].trim());
			status.serverStatus = Integer.parseInt(fields[1].trim());
			status.peakListeners = Integer.parseInt(fields[2].trim());
			status.maxListeners = Integer.parseInt(fields[3].trim());
			status.uniqueListeners = Integer.parseInt(fields[4].trim());
			status.bitrate = Integer.parseInt(fields[5].trim());
		} catch(NumberFormatException e) {
			return null;
		}
		status.songTitle = fields[6].trim();
		return status;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
