/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the track,
 * its asset folder and a RingtoneManager type from the extras, and setDefault picks the shared
 * folder and MediaStore flag for that type. open chooses where the bytes come from and copy writes
 * them out. The new content Uri then becomes the default for that type. Any failure, including a
 * missing extra, ends in the ERROR broadcast carrying the exception message.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared folder of a ringtone type, adds it to the MediaStore and makes it
 * that type's default. Answers with a local RINGTONE_SET or ERROR broadcast.
 */
public final class SetRingtoneService extends IntentService {

	/**
	 * Every extra key and broadcast action is this prefix plus a short suffix, so senders and
	 * receivers must use the same full strings.
	 */
	private static final String PREFIX = "com.norretia.roddyricch.thebox.popular.song.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent result;
		try {
			AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
			// A missing type extra becomes -1, which setDefault rejects. A missing item makes
			// item.isAsset() throw. Both are caught below.
			setDefault(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
			result = new Intent(PREFIX + "RINGTONE_SET");
		} catch (Exception e) {
			e.printStackTrace();
			result = new Intent(PREFIX + "ERROR");
			result.putExtra("com.norretia.roddyricch.thebox.popular.song.extra.ERROR_MESSAGE", e.getMessage());
		}
		// Receivers must list CATEGORY_DEFAULT in their filter, because an intent carrying a
		// category matches only filters that contain it.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private void setDefault(AudioItem item, String audioFolder, int type) throws IOException {
		String folder;
		String flag;
		// Each supported type maps to its public folder and to the column that marks the row as
		// usable for that type. Any other type is rejected before a file is touched.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				folder = Environment.DIRECTORY_RINGTONES;
				flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				folder = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				folder = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.AudioColumns.IS_ALARM;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		// Assets keep the last segment of their relative path, and remote tracks get a name
		// guessed from the URL, so .../audio/song.wav gives song.wav.
		String name = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type comes only from the file extension, and an unknown extension stores null.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(flag, true);
		ContentResolver resolver = getContentResolver();
		Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri uri;
		// The input stream is closed when this block ends, on either branch and on failure.
		try (InputStream in = open(item, audioFolder)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 the media store makes the file in the shared folder and takes no path.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/");
				uri = resolver.insert(media, values);
				// If the store refuses the row, nothing is copied and the null uri is reported
				// below.
				if (uri != null) {
					copy(in, resolver.openOutputStream(uri));
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(folder);
				// Creation is tried only when the folder is missing. Failing to create it aborts
				// before anything is written.
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException("Unable to create " + dir);
				}
				File file = new File(dir, name);
				// A file of the same name already in the folder is overwritten.
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// A record left by an earlier copy of the same file would make the insert fail.
				resolver.delete(media, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
				uri = resolver.insert(media, values);
			}
		}
		// Either branch arrives here with a null uri when the media store refused the row.
		if (uri == null) {
			throw new IOException("Unable to add " + name + " to the media store");
		}
		// Reached only after the row exists, so the default always points at an inserted entry.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	/**
	 * Closes the output stream it is given but not the input, which the caller's try block owns.
	 * It copies in 8192-byte chunks until read returns -1.
	 */
	private static void copy(InputStream in, OutputStream to) throws IOException {
		try (OutputStream out = to) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		}
	}

	private InputStream open(AudioItem item, String audioFolder) throws IOException {
		if (item.isAsset()) {
			// Asset paths sit under the folder named in the request, so folder music and uri a.mp3
			// open music/a.mp3.
			return getAssets().open(audioFolder + "/" + item.uri);
		}
		// A track already downloaded into the screen's cache ("audio_cache.dat") is copied
		// from there; anything else is fetched.
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		// A cache not loaded yet (null), or an entry not fully downloaded, falls through to the
		// network.
		if (cache != null && cache.isDownloaded(item.uri)) {
			return new FileInputStream(cache.getFilePath(item.uri));
		}
		// No timeout is set here, and an unreachable host surfaces as an IOException and then the
		// ERROR broadcast.
		return new URL(item.uri).openStream();
	}
}
