package com.jalrivel.app043;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an episode the phone's ringtone, notification sound or alarm sound: copies its audio
 * (bundled asset, local file, resource, downloaded copy or the remote file itself) into the
 * shared Ringtones, Notifications or Alarms folder, adds it to the MediaStore flagged for that
 * use, sets it as that type's default and broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
  static final String EXTRA_AUDIO_ITEM = "com.jalrivel.app043.SetRingtoneService.AUDIO_ITEM";
  static final String EXTRA_AUDIO_FOLDER = "com.jalrivel.app043.SetRingtoneService.AUDIO_FOLDER";
  static final String EXTRA_RINGTONE_TYPE = "com.jalrivel.app043.SetRingtoneService.RINGTONE_TYPE";
  static final String BROADCAST_RINGTONE_SET = "com.jalrivel.app043.SetRingtoneService.RINGTONE_SET";
  static final String BROADCAST_ERROR = "com.jalrivel.app043.SetRingtoneService.ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    boolean set = false;
    AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
    if (item != null) {
      String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
      int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
      try {
        File file = copyToSoundFolder(item, folder, type);
        Uri soundUri = addToMediaStore(file, item, type);
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        set = true;
      } catch (IOException | RuntimeException e) {
        // reported as ERROR below
      }
    }
    Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  /** Copies the item's audio into the shared folder for sounds of this type. */
  private File copyToSoundFolder(AudioItem item, String folder, int type) throws IOException {
    String directory;
    if (type == RingtoneManager.TYPE_NOTIFICATION) {
      directory = Environment.DIRECTORY_NOTIFICATIONS;
    } else if (type == RingtoneManager.TYPE_ALARM) {
      directory = Environment.DIRECTORY_ALARMS;
    } else {
      directory = Environment.DIRECTORY_RINGTONES;
    }
    File dir = Environment.getExternalStoragePublicDirectory(directory);
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Can't create " + dir);
    }
    String name = Uri.parse(item.uri).getLastPathSegment();
    if (name == null || name.length() == 0) {
      name = item.title + ".mp3";
    }
    File file = new File(dir, name.replaceAll("[^A-Za-z0-9._-]", "_"));

    InputStream in = open(item, folder);
    try {
      OutputStream out = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
          out.write(buffer, 0, n);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
    return file;
  }

  /** Opens the item's audio: a remote item from its downloaded copy when the cache holds one. */
  private InputStream open(AudioItem item, String folder) throws IOException {
    if (item.isAsset()) {
      return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
    }
    if (item.isLocal()) {
      return new FileInputStream(item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri);
    }
    if (item.isResource()) {
      return getContentResolver().openInputStream(Uri.parse(item.uri));
    }
    String cached = AudioCacheService.getDownloadedPath(item.uri);
    if (cached != null) {
      return new FileInputStream(cached);
    }
    return DownloadUtils.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
  }

  /** Adds the file to the MediaStore as a sound of this type, replacing an earlier entry. */
  private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
    String path = file.getAbsolutePath();
    String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, path);
    values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
    values.put(MediaStore.Audio.Media.ARTIST, item.artist);
    values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
    Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
    getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
    Uri soundUri = getContentResolver().insert(contentUri, values);
    if (soundUri == null) {
      throw new IOException("The MediaStore did not take " + path);
    }
    return soundUri;
  }
}
