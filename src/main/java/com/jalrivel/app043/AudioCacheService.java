/*
 * Keeps an index of downloaded audio for the current cache file in an AudioCacheMap, starts
 * downloads, saves and loads that index through helper services, and reports outcomes as local
 * broadcasts. Requests arrive as start intents in onStartCommand or as calls through the binder.
 * The work goes to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and
 * their result broadcasts come back to four inner receivers registered in onCreate. Those
 * receivers share the service's fields: the current map and filename, saving and loading markers
 * that drop repeated requests and stale results, a download count that keeps the service in the
 * foreground, and change and save times that decide whether a save is due.
 */
package com.jalrivel.app043;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheStore getters fall back to fixed defaults when cacheMap is null, which it is after
 * onDestroy, so callers holding a stale binder get empty answers instead of a crash.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Every broadcast this class sends or receives goes through this process-local manager, so
     * helper services must broadcast their results through LocalBroadcastManager too, or the
     * receivers below never see them.
     */
    LocalBroadcastManager localBroadcastManager;

    private AudioCacheStore.StateListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * savingFilename and loadingFilename start as null and become "" in onCreate; "" means no save
     * or load is in flight. currentFilename names the file whose index cacheMap holds and is ""
     * until a file is chosen.
     */
    private String savingFilename, loadingFilename, currentFilename = "";
    /**
     * Filename of a reload that loadCacheFile deferred because a save of the same file was in
     * flight; the saver receiver starts it once that save ends in any way.
     */
    private String pendingLoadFilename = "";
    /**
     * Wall-clock milliseconds of the last status change, load or merge; compared with lastSaveTime
     * by hasChanged.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set when a save starts and copied to lastSaveTime only when that save is confirmed.
     */
    private long saveStartTime;
    /**
     * Downloads handed to the downloader and not yet resolved; while above zero the service stays
     * in the foreground, and every decrement clamps it at zero.
     */
    private int activeDownloads;
    /**
     * URIs of in-flight downloads, or null when there are none, so every reader checks for null
     * first.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so registered maps outlive a destroyed instance; maps filename to index and is
     * shared with the saver, which receives only the filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Runs once for each instance, before the first onStartCommand or onBind; it sets the download
     * folder, the notification channel, the current map and the result receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Taken before the receivers below are registered, since they are registered on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Downloads go to the app's external files dir, or its internal one without external
        // storage; the maps, which have no Context, take the folder from here.
        File filesDir = getExternalFilesDir(null);
        AudioCacheMap.setDirectory(new File(filesDir != null ? filesDir : getFilesDir(), "audio").getAbsolutePath());

        // Used by the download notification; channels exist only from Android O, and below it the
        // builder's channel id is ignored.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the one passed to NotificationCompat.Builder in
            // getNotificationBuilder. Low importance, no badge, lights or vibration and a hidden
            // lock-screen entry keep download progress quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map, so this replaces it only when it is null or
        // the EMPTY sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Java runs field initializers in textual order, so cacheListener was still null when
        // cacheMap was built at its declaration; the status listener can only be attached here.
        cacheMap.stateListener = cacheListener;

        // Each receiver is created and registered only when its field is null; onDestroy
        // unregisters it and sets the field back to null.
        if (downloaderReceiver == null) {
            // The filter lists every downloader result action that FileDownloaderReceiver tells
            // apart.
            IntentFilter broadcastFilter = new IntentFilter("com.jalrivel.app043.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.jalrivel.app043.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.jalrivel.app043.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.jalrivel.app043.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.jalrivel.app043.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.jalrivel.app043.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.jalrivel.app043.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.jalrivel.app043.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, broadcastFilter);
                // An empty marker means no save is in flight; startSave compares new requests
                // against it.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.jalrivel.app043.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.jalrivel.app043.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.jalrivel.app043.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.jalrivel.app043.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.jalrivel.app043.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("com.jalrivel.app043.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.jalrivel.app043.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
            }
        }
    }

    /**
     * Start intents run one command each and never stop the service themselves.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because equals is called on it directly.
        String action = intent.getAction();
        // START and SET_ITEM only make sure the service exists; creating it runs onCreate.
        if (action.equals("com.jalrivel.app043.AudioCache.action.START")) {
        }
        else if (action.equals("com.jalrivel.app043.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current file. When both are empty,
            // startSave ignores the request.
            String filename = intent.getStringExtra("com.jalrivel.app043.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED true, as saveCacheIfChanged sends it, the save runs only if
            // hasChanged(); without the extra it always runs.
            if (!intent.getBooleanExtra("com.jalrivel.app043.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.jalrivel.app043.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.jalrivel.app043.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoad ignores an empty name or a file that is already loading.
            startLoad(filename);
        }
        else if (action.equals("com.jalrivel.app043.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.jalrivel.app043.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.jalrivel.app043.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when absent; AUTOPLAY_INTENT may be null.
            boolean overwrite = intent.getBooleanExtra("com.jalrivel.app043.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.jalrivel.app043.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalrivel.app043.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.jalrivel.app043.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.jalrivel.app043.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // If the process is killed, Android does not recreate the service until something starts
        // or binds it again.
        return START_NOT_STICKY;
    }

    /**
     * Called back by AudioCacheMap when it deletes a file itself. It is declared before cacheMap
     * so that it is already set when the cacheMap field initializer passes it in.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDelete(String fromUri, String filePath, boolean ok) {
            if (ok) {
                broadcastDeleted(fromUri, filePath);
            }
            else {
                // The error names the file path in the message and the URI in the FILE extra.
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Package-private, so classes in the package use it directly. It is replaced by selectFile and
     * by a merge load, and it is null after onDestroy, which is why the accessors test it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    private AudioCacheStore.StateListener cacheListener = new AudioCacheStore.StateListener() {
        @Override
        public void onStateChanged(String fromUri, CacheItem.Status status) {
            // Every status change stamps the time, so hasChanged stays true until a save that
            // started later is confirmed.
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.jalrivel.app043.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name and the URI under FILE.
            broadcast.putExtra("com.jalrivel.app043.extra.STATUS", status.name());
            broadcast.putExtra("com.jalrivel.app043.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(broadcast);

            // The optional listener is called after the broadcast has been sent.
            if (listener != null) {
                listener.onStateChanged(fromUri, status);
            }
        }
    };

    /**
     * Used when the last download resolves, on destroy, and by saveCacheIfChanged; it saves only
     * the current file.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            // startSave ignores an empty currentFilename, so nothing is saved before a file is
            // chosen.
            startSave(currentFilename, cacheMap);
        }
    }

    private void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    private void startSave(String filename, AudioCacheMap cacheMap) {
        // A second request for a file whose save is still in flight is dropped, not queued. A
        // request for another name goes ahead and takes over savingFilename, so the earlier save's
        // result no longer matches and is ignored by the saver receiver.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the filename, so the map to write is first placed in the
            // static registry under that name.
            putCacheMap(filename, cacheMap);
            serviceIntent.putExtra("com.jalrivel.app043.extra.FILENAME", filename);
            savingFilename = filename;
            // Stamped before the saver starts, so changes made while it writes count as newer than
            // the save.
            saveStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService from Android O and plain startService
            // below it.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
     }

    /**
     * Loads from startLoad have no MERGE_AND_DELETE flag, so their LOADED result takes the plain
     * path in AudioCacheLoaderReceiver.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.jalrivel.app043.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(serviceIntent);
            // A deferred reload that starts here is cleared, so the saver receiver does not start
            // it a second time.
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * Empty or null names are ignored. A null map removes the entry, because ConcurrentHashMap
     * does not accept null values.
     */
    public static void putCacheMap(String filename, final AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            // Created on the first put; readers treat a null registry as empty.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for an empty name, for an unknown name, or before anything has been
        // registered.
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * The downloaded file of fromUri in "audio_cache.dat" when the index marks it on disk and it is
     * there; null otherwise. The player and the ringtone service take a download from here.
     */
    static String getDownloadedPath(String fromUri) {
        // Only finds a map once one has been registered under this exact name, by selectFile,
        // startSave or a merge load.
        AudioCacheMap map = getCacheMap("audio_cache.dat");
        // A missing map or an entry that is not cached both give "", so the single length test
        // below covers both cases.
        String path = map != null && map.isCached(fromUri) ? map.getFilePath(fromUri) : "";
        return path.length() > 0 && new File(path).isFile() ? path : null;
    }

    /**
     * filename must not be null. Files already marked not found, and the current file, are
     * skipped. The LOADED result comes back with MERGE_AND_DELETE set and is handled by the merge
     * branch of AudioCacheLoaderReceiver.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPrefs != null) {
                    // The flag is written by markNotFound after a completed merge or after the
                    // loader reports the file missing, so each old file is merged at most once per
                    // install.
                    notFound = sharedPrefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.jalrivel.app043.extra.FILENAME", filename);
                serviceIntent.putExtra("com.jalrivel.app043.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }
    }

    /**
     * When the registry has no map for filename, a new empty map becomes current, is registered,
     * and a load is started to fill it. Otherwise the registered map becomes current, merging in
     * the previous map if asked. currentFilename is set in both cases.
     */
    private void selectFile(String filename, boolean mergePrevious) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(mapListener);
            this.cacheMap.stateListener = cacheListener;
            putCacheMap(filename, this.cacheMap);
            startLoad(filename);
        }
        else {
            // Listeners are attached again because onDestroy detaches them from every registered
            // map.
            cacheMap.mapListener = mapListener;
            cacheMap.stateListener = cacheListener;
            // The identity check keeps a map from being merged into itself.
            if (mergePrevious && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        currentFilename = filename;
    }

    /**
     * filename must not be null; the current name returns at once. If another file was current,
     * its map is registered again and saved before switching, without a merge. If no file was
     * current yet, entries already collected are merged into the target's registered map.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                    selectFile(filename, false);
                }
                else {
                    selectFile(filename, true);
                }
            }
            else {
                // A null cacheMap (after onDestroy) leaves nothing to save or merge.
                selectFile(filename, false);
            }
        }
    }

    /**
     * Changes are tracked by time: any state change after the start of the last confirmed save
     * counts as unsaved. Both values start at zero, so nothing is unsaved until the first state
     * change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            // An ArraySet keeps one entry per URI, however often it is added.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        // Tolerates a null set and a null URI.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Short form with no overwrite and no autoplay intent.
     */
    public final boolean download(String fromUri, boolean autoplay) {
        return download(fromUri, false, autoplay, null);
    }

    /**
     * A single builder is reused for every download notification, so text and progress from the
     * last update stay until they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =  new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or just
     * handed to the downloader. Returns false for a null map, an empty URI, or no network.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file is gone falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String filePath = cacheMap.getFilePath(fromUri);
                File audioFile = new File(filePath);
                if (audioFile.exists()) {
                    // READY plus ALREADY_IN_CACHE let the caller play the existing file without
                    // touching the network.
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.jalrivel.app043.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.jalrivel.app043.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.jalrivel.app043.extra.TO_PATH", filePath);
                    localBroadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }
            // Offline, the method returns false and the item's status is left unchanged.
            if (NetworkUtil.isOnline()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                File audioDir = new File(cacheMap.getDirectory());
                // The result of mkdirs is not checked; it is also false when the folder already
                // exists.
                audioDir.mkdirs();
                // The path is stored in the index before the download starts, and TO_PATH is read
                // back from the index.
                String filePath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, filePath);
                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.jalrivel.app043.extra.FROM_URI", fromUri);
                serviceIntent.putExtra("com.jalrivel.app043.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                serviceIntent.putExtra("com.jalrivel.app043.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.jalrivel.app043.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now; FileDownloaderReceiver
                // compares the tag with currentFilename to decide which index the result belongs
                // to.
                serviceIntent.putExtra("com.jalrivel.app043.extra.AUDIO_CACHE_FILENAME", currentFilename);
                serviceIntent.putExtra("com.jalrivel.app043.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    serviceIntent.putExtra("com.jalrivel.app043.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides whether the cached check above is skipped;
                // the downloader is always sent false.
                serviceIntent.putExtra("com.jalrivel.app043.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                serviceIntent.putStringArrayListExtra("com.jalrivel.app043.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count is raised only for a download handed to the downloader, whose result
                // lowers it again.
                activeDownloads++;
                // Reposts the shared notification under one fixed id for every download, so there
                // is a single notification however many downloads run. A receiver removes it with
                // stopForeground(true) when the count returns to zero.
                startForeground(R.id.audio_download_notification, notification);
                startService(serviceIntent);
                // The DOWNLOADING result adds the URI again; the set keeps one entry.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items and leaves the status alone; the downloader's
     * CANCELLED result then sets it and lowers the count.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cacheMap.getState(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.jalrivel.app043.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.jalrivel.app043.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.jalrivel.app043.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.jalrivel.app043.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    public final boolean deleteCache(String fromUri) {
        // Requires a network connection like a download does. It returns true once the entry
        // qualifies, before the outcome is known; the outcome arrives later as a DELETED or ERROR
        // broadcast.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtil.isOnline()
                && cacheMap.isCached(fromUri)) {
            String filePath = cacheMap.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File audioFile = new File(filePath);
                if (audioFile.exists()) {
                    FileExistsChecker checker = new FileExistsChecker(new FileExistsChecker.ExistsCallback() {
                        @Override
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setOnDisk(fromUri, false);
                                // READY with the on-disk flag cleared leaves the item in the index
                                // as known but not stored.
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, filePath);
                            }
                            else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    checker.execute(filePath);
                }
                else {
                    // A file already gone is only cleared from the index, and no broadcast is
                    // sent.
                    cacheMap.setOnDisk(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String fromUri) {
        // With no map, the defaults are an empty item, false, -1 progress, Status.NONE and an
        // empty path.
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        return cacheMap != null ? cacheMap.contains(fromUri) : false;
    }

    public final boolean isCached(String fromUri) {
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    /**
     * Changes only the on-disk flag; the status stays as it was.
     */
    public final void markDownloaded(String fromUri, boolean onDisk) {
        if (cacheMap != null) {
            cacheMap.setOnDisk(fromUri, onDisk);
        }
    }

    @Override
    public final int getProgress(String fromUri) {
        return cacheMap != null ? cacheMap.getProgress(fromUri) : -1;
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final CacheItem.Status getState(String fromUri) {
        return cacheMap != null ? cacheMap.getState(fromUri) : CacheItem.Status.NONE;
    }

    public final void setState(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setStateWithProgress(String fromUri, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatusWithProgress(fromUri, progress, status);
        }
    }

    public final String getFilePath(String fromUri) {
        return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
    }

    /**
     * Makes the file current; when it already is, reloads it, so that what the updater wrote
     * meanwhile is picked up. A reload waits while a save of the file is outstanding: the saver
     * receiver starts it then.
     */
    public final void loadCacheFile(String filename) {
        // filename must not be null.
        if (!filename.equals(currentFilename)) {
            setCurrentFile(filename);
        }
        else if (filename.equals(savingFilename)) {
            pendingLoadFilename = filename;
        }
        else {
            startLoad(filename);
        }
    }

    /** Merges an old per-podcast cache file into the current one, once, and deletes it. */
    public final void loadPlaylistCacheFile(String filename) {
        // Same path as loadLegacyCacheFile; nothing separates the two.
        loadAndMerge(filename);
    }

    public final void loadLegacyCacheFile(String filename) {
        loadAndMerge(filename);
    }

    /** The absolute path of a downloaded file; a relative name is taken in the download folder. */
    public final String getCachePath(String fileName) {
        File file = new File(fileName);
        // Resolves a relative name against the map's download folder; it needs a non-null
        // cacheMap, which does not hold after onDestroy.
        return file.isAbsolute() ? fileName : new File(cacheMap.getDirectory(), fileName).getAbsolutePath();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late result changes fields while the service is
        // torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the marker before saveIfChanged lets the final save start even while an
            // earlier save of the same file is still in flight. Its confirmation then reaches no
            // receiver of this instance.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Maps stay reachable through the static registry after this instance is gone, so their
        // listeners are cut to stop callbacks into a destroyed service.
        if (cacheMap != null) {
            cacheMap.stateListener = null;
            cacheMap.mapListener = null;
        }
        // So are those of the maps this service switched away from, which the registry also keeps.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.stateListener = null;
                map.mapListener = null;
            }
        }
        // From here on the accessors return their defaults.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Results are matched to savingFilename by name, so a result for a save that a later request
     * superseded is ignored. Each outcome clears the marker and starts the deferred reload. Only
     * SAVED moves lastSaveTime, so after a cancel or error the changes still count as unsaved and
     * the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalrivel.app043.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.jalrivel.app043.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The confirmed save counts from when it was started, so changes made while
                    // saving, which it may have missed, still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.jalrivel.app043.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.jalrivel.app043.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    // Cleared here as well, because startLoad does nothing when the same file is
                    // already loading, and then it does not clear the marker itself.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.jalrivel.app043.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.jalrivel.app043.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.jalrivel.app043.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.jalrivel.app043.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The generic error carries neither a filename nor a message.
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: plain loads started by startLoad, and merge loads started by
     * loadAndMerge, whose results carry MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalrivel.app043.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.jalrivel.app043.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge branch: the loaded map is looked up in the registry by filename.
                    // Without a registered map, or when the file is current, nothing is merged and
                    // no broadcast is sent.
                    if (intent.getBooleanExtra("com.jalrivel.app043.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.mapListener = mapListener;
                                cacheMap.stateListener = cacheListener;
                                // The loaded old map takes in the current entries and then becomes
                                // current under the current name. For example, with current file A
                                // and old file B, B's map absorbs A's, is registered as A, and the
                                // entry for B is removed.
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                putCacheMap(currentFilename, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the name in the app's internal files
                                // folder; the checker's result on that path is ignored.
                                File cacheFile = getFileStreamPath(filename);
                                final String filePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileExistsChecker checker = new FileExistsChecker(new FileExistsChecker.ExistsCallback() {
                                        @Override
                                        public final void onResult(boolean deleted) { }
                                    });
                                    checker.execute(filePath);
                                }

                                // Marked so loadAndMerge never requests this file again.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merged index counts as unsaved, so the next saveIfChanged writes
                            // it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        // A merge result never goes on to the plain-load handling below.
                        return;
                    }
                    // A plain LOADED for a file that is no longer current is ignored, which drops
                    // a load whose result arrived after the user switched files; only its loading
                    // marker is cleared.
                    if (filename.equals(currentFilename)) {
                        // If the registry now holds a different map for this name than the one
                        // used while loading, the map used while loading is merged into it before
                        // it becomes current.
                        selectFile(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        // A fresh load counts as a change, so the next saveIfChanged writes it
                        // back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.jalrivel.app043.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.jalrivel.app043.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.jalrivel.app043.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.jalrivel.app043.extra.FILENAME");
                // For a merge load, a missing file is marked so it is not asked for again. For a
                // plain load it is an error only if it is the load in flight.
                if (intent.getBooleanExtra("com.jalrivel.app043.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.jalrivel.app043.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.jalrivel.app043.extra.FILENAME");
                // Errors of merge loads are dropped without marking the file, so a later
                // loadAndMerge tries again.
                if (!intent.getBooleanExtra("com.jalrivel.app043.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A result applies to the current map when its tag names the current file or when the current
     * map already has the URI. Results tagged with another file are also passed to the updater.
     * cacheMap is non-null here because onDestroy unregisters this receiver before clearing it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.jalrivel.app043.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never counts as current, even while currentFilename is "".
            final boolean current = filename != null && filename.equals(currentFilename);
            if ("com.jalrivel.app043.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalrivel.app043.extra.FROM_URI");
                // DOWNLOADING is tested in its own if; the chain below matches no branch for it.
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.contains(fromUri))) {
                    String filePath = intent.getStringExtra("com.jalrivel.app043.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Adding again is harmless when download() already added the URI.
                    addPending(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.jalrivel.app043.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.jalrivel.app043.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.jalrivel.app043.extra.TO_PATH", filePath);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.jalrivel.app043.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalrivel.app043.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.contains(fromUri)) {
                        String filePath = intent.getStringExtra("com.jalrivel.app043.extra.TO_PATH");
                        // The file is marked on disk before the status change that listeners hear
                        // about.
                        cacheMap.setOnDisk(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.jalrivel.app043.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalrivel.app043.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and autoplay simply
                                    // does not happen.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // Computed before the URI leaves the pending set, since isPending would be
                        // false afterwards.
                        boolean countedDownload = current || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filePath);
                        if (countedDownload) {
                            // For example, with 2 active, the first result leaves 1 and the
                            // notification stays; the second reaches 0, saves if changed and
                            // removes the notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads belonging to another cache file are recorded in that file by the updater service
                    if (!current) {
                        String filePath = intent.getStringExtra("com.jalrivel.app043.extra.TO_PATH");
                        // When the current map also holds the URI, it was updated above and the
                        // updater runs as well; the updater receiver then finds the URI no longer
                        // pending and does not count it again.
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent updateIntent = new Intent("com.jalrivel.app043.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The update starts from a copy of all the downloader's extras, so
                                // AUTOPLAY and AUTOPLAY_INTENT reach the updater; the filename,
                                // key and path are then set explicitly.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.jalrivel.app043.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.jalrivel.app043.extra.KEY", fromUri);
                            updateIntent.putExtra("com.jalrivel.app043.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.jalrivel.app043.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalrivel.app043.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.contains(fromUri))) {
                    // Missing byte counts default to 0. setProgress takes ints, so the counts are
                    // cast; with a maximum of 0 and a determinate bar, no bar is shown.
                    long progressBytes = intent.getLongExtra("com.jalrivel.app043.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.jalrivel.app043.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.jalrivel.app043.extra.TO_PATH");
                    String fileName = "";
                    if (filePath != null) {
                        // Keeps the text after the last slash, or after the last backslash if
                        // there is no slash; "/data/audio/ep1.mp3" gives "ep1.mp3", and a path
                        // with neither is used whole.
                        int pos = filePath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = filePath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            fileName = filePath.substring(pos + 1);
                        }
                        else {
                            fileName = filePath;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Reusing the foreground notification's id updates it in place instead of
                    // adding another one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.jalrivel.app043.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalrivel.app043.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // A download counts when it was tagged current or is still pending, the same
                    // rule as for DOWNLOADED.
                    boolean countedDownload = current || isPending(fromUri);
                    if (countedDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.jalrivel.app043.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.jalrivel.app043.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.contains(fromUri))) {
                    // ERROR status is set before the broadcast, so listeners that query getState
                    // see it.
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.jalrivel.app043.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.jalrivel.app043.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // As in broadcastErrorMessage: ERROR_MESSAGE for the text, FILE for the URI.
                        broadcast.putExtra("com.jalrivel.app043.extra.ERROR_MESSAGE", error);
                        broadcast.putExtra("com.jalrivel.app043.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        // Without a message, the generic error carries no URI.
                        broadcastError();
                    }

                    boolean countedDownload = current || isPending(fromUri);
                    if (countedDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results of the updater, matched by KEY, which is the URI of the download. Only URIs that are
     * still pending lower the count, so a download already settled by FileDownloaderReceiver is
     * not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalrivel.app043.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.jalrivel.app043.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.jalrivel.app043.extra.PATH");
                    if (intent.getBooleanExtra("com.jalrivel.app043.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalrivel.app043.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    boolean countedDownload = isPending(key);
                    if (countedDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast whether or not the download was counted.
                        broadcastDownloaded(key, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            }
            else if ("com.jalrivel.app043.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.jalrivel.app043.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancel and error only settle the count; nothing is broadcast to listeners.
                    boolean countedDownload = isPending(key);
                    if (countedDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.jalrivel.app043.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.jalrivel.app043.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean countedDownload = isPending(key);
                    if (countedDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent for fresh downloads from both the downloader and updater results.
     */
    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalrivel.app043.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalrivel.app043.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.jalrivel.app043.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent after a plain load of the current file and after a successful merge.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalrivel.app043.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalrivel.app043.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent for a cancelled save or load, naming the file.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalrivel.app043.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalrivel.app043.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent with the URI and path of the file that was removed.
     */
    final void broadcastDeleted(String fromUri, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalrivel.app043.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalrivel.app043.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.jalrivel.app043.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * FILE is empty and there is no ERROR_MESSAGE; that missing message is what sets it apart from
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalrivel.app043.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalrivel.app043.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Callers pass the URI as file.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalrivel.app043.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalrivel.app043.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.jalrivel.app043.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * With a live instance, it saves directly. Otherwise it sends SAVE_CACHE with ONLY_IF_CHANGED,
     * which creates the service if none is running; a new instance starts with both times at zero,
     * so hasChanged is false and nothing is saved.
     */
    static void saveCacheIfChanged(Context context, AudioCacheService cacheService) {
        if (context != null) {
            if (cacheService != null) {
                cacheService.saveIfChanged();
            }
            else {
                Intent intent = new Intent("com.jalrivel.app043.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.jalrivel.app043.extra.ONLY_IF_CHANGED", true);
                context.startService(intent);
            }
        }
    }

    /**
     * Writes true under "notfound_" plus the filename in the "AudioCacheService" preferences, the
     * key that loadAndMerge reads. apply() writes to disk asynchronously, and nothing in this
     * class clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
}
