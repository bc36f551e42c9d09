/*
 * Handles one request per intent: it reads the item, folder and sound type from the extras, opens
 * the audio through openAudio and copies it with copy. On Android Q and later the media store
 * creates the entry first and supplies the output stream. Earlier versions write a file into the
 * public folder and then register its path. The created entry and file are tracked so a failure at
 * any step removes them before ERROR is broadcast.
 */
package com.mivorio.dev459376.app653025;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies an episode into the shared folder for its kind of sound, adds it to the media store and
 * makes it the default sound of that kind. Answers with RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * The three extras carry the AudioItem parcel, the asset folder it came from and a
	 * RingtoneManager type.
	 */
	public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev459376.app653025.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev459376.app653025.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev459376.app653025.SetRingtoneService.RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev459376.app653025.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.mivorio.dev459376.app653025.SetRingtoneService.ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev459376.app653025.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type means ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String directory;
		String flag;
		// Any type other than notification or alarm uses the ringtone folder and the IS_RINGTONE
		// flag.
		switch(type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.Media.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.Media.IS_ALARM;
				break;
			default:
				directory = Environment.DIRECTORY_RINGTONES;
				flag = MediaStore.Audio.Media.IS_RINGTONE;
		}
		// These are declared outside the try so the catch block can delete a media row or file
		// that was made before a later step failed.
		File file = null;
		Uri uri = null;
		try {
			if(item == null || item.isUnavailable()) {
				throw new IOException(getString(R.string.error_invalid_parameters));
			}
			// The file name is the URI's last path segment, for example "ep12.mp3" from
			// ".../shows/ep12.mp3". A URI ending in a slash has no usable name and is rejected.
			String name = Uri.parse(item.uri).getLastPathSegment();
			if(name == null || name.length() == 0) {
				throw new IOException(getString(R.string.unable_to_determine_filename));
			}
			InputStream in = openAudio(item, folder);
			// The MIME type is guessed from the name's extension, and audio/mpeg is used when the
			// extension is unknown.
			String mimeType = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			values.put(flag, true);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store places the file and gives a stream to fill it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// The row is inserted before any bytes are written, so if the copy fails the catch
				// removes the half-filled entry through uri.
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if(uri == null) {
					in.close();
					throw new IOException("Unable to add " + name + " to the media store");
				}
				copy(in, getContentResolver().openOutputStream(uri));
			} else {
				// Before Q, the file is written first and its absolute path goes into DATA, so the
				// row can only be inserted after the copy succeeds.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				if(uri == null) {
					throw new IOException("Unable to add " + file + " to the media store");
				}
			}
			// The default is changed only after the media row exists, so a failed copy never
			// leaves the default pointing at a missing entry.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			Intent setIntent = new Intent(BROADCAST_RINGTONE_SET);
			setIntent.addCategory(Intent.CATEGORY_DEFAULT);
			sendBroadcast(setIntent);
		} catch(Exception e) {
			if(uri != null) getContentResolver().delete(uri, null, null);
			if(file != null) file.delete();
			Intent errorIntent = new Intent(BROADCAST_ERROR);
			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// String.valueOf turns a null exception message into the text "null", so receivers
			// always get a non-null extra.
			errorIntent.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
			sendBroadcast(errorIntent);
		}
	}

	/**
	 * An asset is read from the playlist folder, a downloaded episode from the cache, a file from
	 * its path, anything else over HTTP.
	 */
	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		// An asset's uri is relative to the playlist folder, for example folder "shows" and uri
		// "a.mp3" open "shows/a.mp3". With no folder, the uri is used as is.
		if(item.isAsset()) {
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		// The cache is checked before the local path and the network, so a downloaded episode is
		// copied without another fetch.
		File cached = new File(new AudioCacheMap().getFilePath(item.uri));
		if(cached.exists()) {
			return new FileInputStream(cached);
		}
		if(item.isLocalFile()) {
			return new FileInputStream(Uri.parse(item.uri).getPath());
		}
		return HttpUtils.openConnection(item.uri, null, null, 15000, 15000).getInputStream();
	}

	/**
	 * Both streams are closed in the finally block whether or not the copy succeeds, so callers
	 * hand over ownership of the streams and must not close them again.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
