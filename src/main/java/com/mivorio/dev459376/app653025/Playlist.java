/*
 * Playlist holds the ordered tracks and a current index, and its move methods pick the next index
 * from the shuffle and repeat settings. PlaylistExpander builds one: loadResources or expand fill
 * its track list from resource arrays and RSS feeds, then build copies that list and the metadata
 * into a new Playlist. PlaylistLoader stores a playlist as a JSON file with save, and reads it
 * back with load followed by createPlaylist. The volatile state fields of both helpers let another
 * thread cancel long work between steps.
 */
package com.mivorio.dev459376.app653025;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one podcast screen with the current track, the play order settings and the
 * podcast's own metadata. The id is a path: the asset folder, a slash and the list's name.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	// The tracks keep the order of the resource arrays and the feed.
	public enum Ordering { MANUAL }

	// MANUAL is a press of next, AUTO the end of a track.
	public enum Advance { MANUAL, AUTO }

	/**
	 * Shared by all playlists and created on first need by checkInitialized.
	 */
	private static Random random;

	public String id;
	public String title;
	public String author;
	public String imageUrl;
	public String link;
	public String description;
	public String folder;
	public String className;
	public String classNameFragment;
	public Ordering orderMode = Ordering.MANUAL;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Not written by save, so a playlist read back by PlaylistLoader starts Stopped.
	 */
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track; build and createPlaylist set it, and setCurrentIndex never stores
	 * an invalid value.
	 */
	private int currentIndex = -1;

	static void checkInitialized() {
		if(random == null) random = new Random();
	}

	// A list whose track arrays hold a feed entry is expanded by the playlist manager.
	static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		// Pairs the two arrays by position, up to the shorter one. Example: a FEED type at
		// position 2 with a non-empty file at 2 gives true, while a FEED type with an empty file
		// is ignored.
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesResId);
		String[] files = res.getStringArray(filesResId);
		for(int i = 0; i < types.length && i < files.length; ++i) {
			if(AudioItem.Type.parse(types[i]) == AudioItem.Type.FEED && files[i].length() > 0) return true;
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if(isValidIndex(index)) currentIndex = index;
	}

	public boolean isCurrent(int index) {
		// Checks validity too, so -1 is never current, even while currentIndex is -1.
		return index == currentIndex && isValidIndex(index);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOf(String uri) {
		// The first match wins when tracks share a URI; a null uri always gives -1.
		for(int i = 0; i < items.size(); ++i) {
			if(uri != null && uri.equals(items.get(i).uri)) return i;
		}
		return -1;
	}

	// The same list of the same screen, whichever instance holds it.
	public boolean isSamePlaylist(Playlist other) {
		// A null id matches nothing, not even the same instance.
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isEqualTo(Object other) {
		// Identity only; two playlists with the same id and tracks are not equal here.
		return this == other;
	}

	public boolean moveToPrevious() {
		if(items.isEmpty()) return false;
		// Example, sequential with three tracks and current 0: index -1 wraps to 2 with
		// ALL_TRACKS; otherwise the call returns false and the current track stays.
		int index = currentIndex - 1;
		// In shuffle any other track is picked, and the repeat mode plays no part.
		if(shuffleMode == ShuffleMode.SHUFFLE) {
			index = randomIndex();
		} else if(index < 0) {
			if(repeatMode != RepeatMode.ALL_TRACKS) return false;
			index = items.size() - 1;
		}
		currentIndex = index;
		return true;
	}

	// Returns false at the end of the list when nothing repeats.
	public boolean moveToNext(Advance advance) {
		if(items.isEmpty()) return false;
		// An automatic advance with ONE_TRACK keeps the same index so the track replays; a manual
		// next still moves on.
		if(advance == Advance.AUTO && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return true;
		int index = currentIndex + 1;
		if(shuffleMode == ShuffleMode.SHUFFLE) {
			index = randomIndex();
		} else if(index >= items.size()) {
			if(repeatMode != RepeatMode.ALL_TRACKS) return false;
			index = 0;
		}
		currentIndex = index;
		return true;
	}

	// Another track than the current one, where there is one.
	private int randomIndex() {
		checkInitialized();
		// Callers return on empty lists first, so size is at least one here and nextInt never gets
		// zero.
		if(items.size() == 1) return 0;
		// Draws from size-1 values and shifts those at or past the current one up by one, so every
		// other track is equally likely. Example: size 4, current 1: draws 0, 1 and 2 become 0, 2
		// and 3.
		int index = random.nextInt(items.size() - 1);
		return (index >= currentIndex && currentIndex >= 0) ? index + 1 : index;
	}

	/**
	 * Builds a playlist from the track arrays, fetching and reading the RSS feeds they name.
	 */
	public static class PlaylistExpander {
		private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";
		private Context context;
		/**
		 * Volatile so that a cancel from another thread is seen by the loops in expand and
		 * parseFeed.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		/**
		 * Collects tracks across loadResources, expand and the feeds, in array order; build copies
		 * it.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		public String playlistId;
		public String title;
		public String author;
		public String imageUrl;
		public String link;
		public String description;
		public String detailActivityClassName;
		public Ordering orderMode = Ordering.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		public PlaylistExpander(Context context) {
			this.context = context;
		}

		public PlaylistExpander(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		// Takes the tracks of the arrays as they are; feed entries are left for expand.
		public PlaylistExpander loadResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(trackTypesResId);
			// Missing titles, descriptions or types read as empty text through entry; FEED entries
			// are skipped, and the state goes to DONE without any network access.
			for(int i = 0; i < files.length; ++i) {
				AudioItem.Type type = AudioItem.Type.parse(entry(types, i));
				if(type != AudioItem.Type.FEED) {
					items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), type));
				}
			}
			state = PlaylistLoader.LoaderState.DONE;
			return this;
		}

		// Feed entries become their episodes; a feed that cannot be read fails the expansion.
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// A cancel before the call is final; a later cancel is checked before each entry and
			// inside feed parsing.
			if(isCancelled()) return this;
			state = PlaylistLoader.LoaderState.RUNNING;
			try {
				for(int i = 0; i < files.length && !isCancelled(); ++i) {
					AudioItem.Type type = AudioItem.Type.parse(entry(trackTypes, i));
					if(type == AudioItem.Type.FEED) {
						// The feed's episodes are added in its place, so the array order is kept
						// around them.
						readFeed(files[i]);
					} else {
						items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), type));
					}
				}
				// Cancellation is never overwritten by DONE or FAILED. Tracks added before a
				// failure stay in the list, but build returns null for FAILED.
				if(!isCancelled()) state = PlaylistLoader.LoaderState.DONE;
			} catch(IOException e) {
				e.printStackTrace();
				if(!isCancelled()) state = PlaylistLoader.LoaderState.FAILED;
			} catch(XmlPullParserException e) {
				e.printStackTrace();
				if(!isCancelled()) state = PlaylistLoader.LoaderState.FAILED;
			}
			return this;
		}

		// Null when the expansion failed or was cancelled.
		public Playlist build() {
			// PENDING and DONE both build; a playlist is made even with no tracks, and its current
			// index then stays -1.
			if(state == PlaylistLoader.LoaderState.FAILED || isCancelled()) return null;
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.title = title;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.description = description;
			playlist.orderMode = orderMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.className = detailActivityClassName;
			if(playlistId != null) {
				// Example: id news/daily gives folder news and fragment news; id daily gives an
				// empty folder and fragment daily.
				int slash = playlistId.indexOf('/');
				playlist.folder = (slash >= 0) ? playlistId.substring(0, slash) : "";
				playlist.classNameFragment = (slash >= 0) ? playlist.folder : playlistId;
			}
			playlist.items.addAll(items);
			if(!items.isEmpty()) playlist.currentIndex = 0;
			return playlist;
		}

		private static String entry(String[] array, int index) {
			// Short or missing arrays give empty text instead of an index error.
			return (array != null && index < array.length) ? array[index] : "";
		}

		private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
			// 15-second connect and 30-second read timeouts; an HTTP error status arrives as an
			// IOException and fails the expansion.
			HttpURLConnection connection = HttpUtils.openConnection(feedUrl, null, null, 15000, 30000);
			// The stream is closed and the connection dropped even when parsing throws.
			try {
				InputStream in = connection.getInputStream();
				try {
					parseFeed(in);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		}

		private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces on, getName is the local name and getNamespace separates itunes tags
			// from RSS tags of the same name, such as itunes:image versus image.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, null);
			boolean sawChannel = false;
			boolean inImage = false;
			String channelTitle = null;
			// Episodes wait here until the feed proves to be RSS, so a rejected document adds
			// nothing.
			List<AudioItem> episodes = new ArrayList<AudioItem>();
			// Non-null only between an item's start and end tags; it routes child tags to the
			// episode rather than to the channel.
			AudioItem item = null;
			String itemAuthor = null;
			for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
				// Text and other events give a null name, which no comparison below matches.
				String name = parser.getName();
				boolean itunes = ITUNES_NS.equals(parser.getNamespace());
				if(event == XmlPullParser.START_TAG) {
					if(!itunes && "channel".equals(name)) {
						sawChannel = true;
					} else if(!itunes && "item".equals(name)) {
						item = new AudioItem();
						itemAuthor = null;
					} else if("image".equals(name)) {
						if(itunes) {
							// Only a channel-level itunes:image is used, and only when no image
							// URL is known yet, so the first image in the document wins.
							if(item == null && imageUrl == null) imageUrl = parser.getAttributeValue(null, "href");
						} else {
							inImage = true;
						}
					} else if(item != null) {
						if("enclosure".equals(name)) {
							String type = parser.getAttributeValue(null, "type");
							// Enclosures without a type or with an audio type set the URI; a later
							// matching enclosure replaces an earlier one.
							if(type == null || type.startsWith("audio/")) item.uri = parser.getAttributeValue(null, "url");
						} else if(!itunes && "title".equals(name)) {
							item.title = parser.nextText().trim();
						} else if(!itunes && "description".equals(name) && item.description == null) {
							item.description = parser.nextText().trim();
						} else if(itunes && "summary".equals(name) && item.description == null) {
							item.description = parser.nextText().trim();
						} else if(!itunes && "pubDate".equals(name)) {
							item.date = parser.nextText().trim();
						} else if(itunes && "duration".equals(name)) {
							item.duration = parseDuration(parser.nextText());
						} else if(itunes && "season".equals(name)) {
							item.season = parser.nextText().trim();
						} else if(itunes && "episode".equals(name)) {
							item.episodeNumber = parser.nextText().trim();
						} else if(itunes && "author".equals(name)) {
							itemAuthor = parser.nextText().trim();
						}
					} else if(inImage) {
						if(!itunes && "url".equals(name) && imageUrl == null) imageUrl = parser.nextText().trim();
					} else if(!itunes && "title".equals(name)) {
						channelTitle = parser.nextText().trim();
					} else if(!itunes && "link".equals(name)) {
						link = parser.nextText().trim();
					} else if(!itunes && "description".equals(name)) {
						// Each channel description replaces the last one; itunes:summary fills in
						// only when none was read.
						description = parser.nextText().trim();
					} else if(itunes && "summary".equals(name) && description == null) {
						description = parser.nextText().trim();
					} else if(itunes && "author".equals(name)) {
						author = parser.nextText().trim();
					}
				} else if(event == XmlPullParser.END_TAG) {
					if(!itunes && "image".equals(name)) {
						inImage = false;
					} else if(!itunes && "item".equals(name) && item != null) {
						// Episodes without an enclosure URI are dropped.
						if(item.uri != null && item.uri.length() > 0) {
							item.type = AudioItem.Type.REMOTE;
							// Falls back to the channel author read so far, so an author tag after
							// the items does not reach them.
							item.artist = (itemAuthor != null) ? itemAuthor : author;
							episodes.add(item);
						}
						item = null;
					}
				}
			}
			// Any XML without a channel element is rejected, which fails the whole expansion.
			if(!sawChannel) throw new XmlPullParserException("not an RSS feed");
			// The title is applied after the loop so every episode's album gets the final title,
			// falling back to the title set on the expander.
			if(channelTitle != null && channelTitle.length() > 0) title = channelTitle;
			for(AudioItem episode : episodes) {
				episode.album = title;
			}
			items.addAll(episodes);
		}

		// itunes:duration is seconds, MM:SS or HH:MM:SS.
		static int parseDuration(String text) {
			int seconds = 0;
			try {
				for(String part : text.trim().split(":")) {
					// Each part shifts the total by a factor of 60. Example: 1:02:03 gives
					// (1*60+2)*60+3 = 3723; 90 gives 90; 12.5 is cut to 12; empty or non-numeric
					// text gives 0.
					seconds = seconds * 60 + (int) Double.parseDouble(part);
				}
			} catch(NumberFormatException e) {
				return 0;
			}
			return seconds;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files with the time of saving, and reads it back.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Public and volatile; a CANCELLED state set from another thread stops load's read loop.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		// A file that is not a saved playlist fails the load without an exception.
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Reads the whole file into memory, stopping between blocks when cancelled.
				while((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			if(state == LoaderState.CANCELLED) return;
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				// timestamp is required: without it the load ends FAILED.
				timestamp = json.getLong("timestamp");
				state = LoaderState.DONE;
			} catch(JSONException e) {
				e.printStackTrace();
				state = LoaderState.FAILED;
			}
		}

		public Playlist createPlaylist(Context context) {
			// Null until load has parsed JSON from the file.
			if(json == null) return null;
			Playlist result = new Playlist();
			// Names that save left out because their value was null come back as null through
			// optString.
			result.id = json.optString("id", null);
			result.title = json.optString("title", null);
			result.author = json.optString("author", null);
			result.imageUrl = json.optString("imageUrl", null);
			result.link = json.optString("link", null);
			result.description = json.optString("description", null);
			result.folder = json.optString("folder", null);
			result.className = json.optString("className", null);
			result.classNameFragment = json.optString("classNameFragment", null);
			// valueOf throws IllegalArgumentException for a name that is not a constant; a missing
			// name falls back to the default.
			result.orderMode = Ordering.valueOf(json.optString("orderMode", Ordering.MANUAL.name()));
			result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			JSONArray array = json.optJSONArray("items");
			for(int i = 0; array != null && i < array.length(); ++i) {
				JSONObject itemJson = array.optJSONObject(i);
				AudioItem item = new AudioItem(itemJson.optString("title", null), itemJson.optString("uri", null), itemJson.optString("description", null), AudioItem.Type.valueOf(itemJson.optString("type", AudioItem.Type.REMOTE.name())));
				item.date = itemJson.optString("date", null);
				item.album = itemJson.optString("album", null);
				item.artist = itemJson.optString("artist", null);
				item.season = itemJson.optString("season", null);
				item.episodeNumber = itemJson.optString("episodeNumber", null);
				item.duration = itemJson.optInt("duration", 0);
				result.items.add(item);
			}
			// Set after the items so the index is checked against them; an out-of-range index
			// leaves it at -1.
			result.setCurrentIndex(json.optInt("currentIndex", -1));
			return result;
		}

		public void save(Context context, String filename) throws IOException {
			// Needs the instance that was built with a playlist.
			state = LoaderState.RUNNING;
			try {
				JSONObject playlistJson = new JSONObject();
				// The saving time, also kept in the field for the caller.
				timestamp = System.currentTimeMillis();
				playlistJson.put("timestamp", timestamp);
				// org.json drops a key put with a null value, so unset fields are simply absent
				// from the file.
				playlistJson.put("id", playlist.id);
				playlistJson.put("title", playlist.title);
				playlistJson.put("author", playlist.author);
				playlistJson.put("imageUrl", playlist.imageUrl);
				playlistJson.put("link", playlist.link);
				playlistJson.put("description", playlist.description);
				playlistJson.put("folder", playlist.folder);
				playlistJson.put("className", playlist.className);
				playlistJson.put("classNameFragment", playlist.classNameFragment);
				playlistJson.put("orderMode", playlist.orderMode.name());
				playlistJson.put("shuffleMode", playlist.shuffleMode.name());
				playlistJson.put("repeatMode", playlist.repeatMode.name());
				playlistJson.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for(AudioItem item : playlist.items) {
					JSONObject itemJson = new JSONObject();
					itemJson.put("title", item.title);
					itemJson.put("uri", item.uri);
					itemJson.put("description", item.description);
					itemJson.put("type", item.type.name());
					itemJson.put("date", item.date);
					itemJson.put("album", item.album);
					itemJson.put("artist", item.artist);
					itemJson.put("season", item.season);
					itemJson.put("episodeNumber", item.episodeNumber);
					itemJson.put("duration", item.duration);
					array.put(itemJson);
				}
				playlistJson.put("items", array);
				// MODE_PRIVATE replaces any earlier file of the same name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(playlistJson.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = LoaderState.DONE;
			} catch(JSONException e) {
				state = LoaderState.FAILED;
				// A JSON error is wrapped so callers handle one exception type, after the state is
				// set to FAILED.
				throw new IOException(e);
			}
		}
	}
}
