/*
 * Drives downloads through the list's long-press menus and the episode screen's options menu, then
 * checks the cache service's status broadcasts, progress display, notification, cancel, delete,
 * download-and-play, failures, and the cache index surviving a restart. Each test starts an
 * AppHarness whose web stub serves a two-episode feed and small audio bodies; a local receiver
 * records every broadcast as "uri STATUS" in statuses. Screen controllers go in screens so restart
 * can destroy them before closing the harness and starting a new one. A CountDownLatch passed to
 * serve holds a large body until released, so progress and cancellation can be observed
 * mid-download. The final tests check AudioCacheMap merging and serialization and DownloadUtils
 * directly.
 */
package com.jalrivel.app043;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Downloads, the audio cache and its index file, through the screens and the cache service. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  /**
   * The feed lists One with EP1 first and Two with EP2, so row 0 is EP1 and row 1 is EP2.
   */
  private static final String EP1 = "http://podcast.example.com/ep1.mp3";
  private static final String EP2 = "http://podcast.example.com/ep2.mp3";
  private static final byte[] SMALL = bytes(3000);
  /**
   * BIG is 5 << 20 = 5,242,880 bytes, which the episode screen shows as "5.2 MB" in awaitProgress;
   * SMALL is 3000 bytes.
   */
  private static final byte[] BIG = bytes(5 << 20);

  private AppHarness harness;
  /**
   * Never cleared, so after restart it also holds the statuses recorded before it.
   */
  private final List<String> statuses = new ArrayList<>();
  private final List<ActivityController<?>> screens = new ArrayList<>();

  @Before
  public void setUp() throws IOException {
    start();
  }

  /** A fresh app process: new services, no cache map in memory, files kept. */
  private void start() throws IOException {
    harness = new AppHarness();
    // The receiver hears only broadcasts with this action, and turns each into a "uri STATUS"
    // string built from the FILE and STATUS extras.
    IntentFilter filter = new IntentFilter("com.jalrivel.app043.AudioCache.broadcast.STATUS_CHANGE");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        statuses.add(intent.getStringExtra("com.jalrivel.app043.extra.FILE") + " "
            + intent.getStringExtra("com.jalrivel.app043.extra.STATUS"));
      }
    }, filter);
    // Tests call serve again on a path to change its response, for example a gated BIG body or an
    // error.
    harness.web.serve("/feed.xml", 200, "application/rss+xml", AppHarness.feed("One", EP1, "Two", EP2));
    harness.web.serve("/ep1.mp3", 200, "audio/mpeg", SMALL);
    harness.web.serve("/ep2.mp3", 200, "audio/mpeg", SMALL);
  }

  private void restart() throws IOException {
    // Screens are destroyed and their work settled before the harness closes, so anything they
    // save on stopping reaches the cache first.
    for (ActivityController<?> screen : screens) {
      screen.pause().stop().destroy();
    }
    screens.clear();
    harness.settle();
    harness.close();
    start();
  }

  @After
  public void tearDown() {
    harness.close();
  }

  private static byte[] bytes(int size) {
    byte[] bytes = new byte[size];
    for (int i = 0; i < size; i++) {
      // Multiplying by 31 and truncating to a byte gives a repeating pattern, so a shifted or
      // truncated copy fails assertArrayEquals where all-zero bytes would not.
      bytes[i] = (byte) (i * 31);
    }
    return bytes;
  }

  private AudioCacheService cache() {
    // Returns the running service instance, so the tests read the same cache state the screens
    // change.
    return harness.service(AudioCacheService.class);
  }

  private Podcast33077 openList() {
    ActivityController<Podcast33077> controller = Robolectric.buildActivity(Podcast33077.class).setup();
    screens.add(controller);
    harness.settle();
    return controller.get();
  }

  private Podcast33077_Episode openEpisode(Podcast33077 list, int row) {
    // The episode screen is built from the very intent the list started, so it gets whatever
    // extras the list put on that intent.
    row(list, row).performClick();
    Intent intent = shadowOf(list).getNextStartedActivity();
    ActivityController<Podcast33077_Episode> controller =
        Robolectric.buildActivity(Podcast33077_Episode.class, intent).setup();
    screens.add(controller);
    harness.settle();
    return controller.get();
  }

  private static View row(Podcast33077 list, int row) {
    return ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row);
  }

  private static String rowStatus(Podcast33077 list, int row) {
    return ((TextView) row(list, row).findViewById(R.id.episode_status)).getText().toString();
  }

  /** Long-presses a row and picks the context-menu entry with this label; false when it is not offered. */
  private static boolean pick(Podcast33077 list, int row, int label) {
    return pick(row(list, row), label);
  }

  private static boolean pick(View view, int label) {
    // The long-press must be handled and show a dialog. Entries are matched by the text of the
    // label resource against each adapter item's toString(). When nothing matches, the menu is
    // dismissed so the next long-press yields a new latest dialog. A false result is how tests
    // assert that an entry is absent, such as Download once an episode is cached.
    assertTrue(view.performLongClick());
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView entries = menu.getListView();
    for (int i = 0; i < entries.getAdapter().getCount(); i++) {
      if (entries.getAdapter().getItem(i).toString().equals(view.getContext().getString(label))) {
        shadowOf(entries).performItemClick(i);
        return true;
      }
    }
    menu.dismiss();
    return false;
  }

  /** The labels a row's long-press menu offers. */
  private static List<String> offered(Podcast33077 list, int row) {
    // Dismisses the menu after reading it, so a following long-press shows a fresh one.
    assertTrue(row(list, row).performLongClick());
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    List<String> labels = new ArrayList<>();
    for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
      labels.add(menu.getListView().getAdapter().getItem(i).toString());
    }
    menu.dismiss();
    return labels;
  }

  /** Taps a row and opens its episode over the list, with the two screens' steps in the system's order. */
  private ActivityController<Podcast33077_Episode> toEpisode(int row) {
    // Needs openList to have run first, since the list is taken from screens.get(0). The list is
    // paused before the episode is created and stopped after it starts, the order the system uses
    // when one activity covers another.
    ActivityController<?> list = screens.get(0);
    row((Podcast33077) list.get(), row).performClick();
    list.pause();
    ActivityController<Podcast33077_Episode> episode =
        Robolectric.buildActivity(Podcast33077_Episode.class, shadowOf(list.get()).getNextStartedActivity()).setup();
    list.stop();
    harness.settle();
    return episode;
  }

  /** Goes back from the episode to the list. */
  private void back(ActivityController<Podcast33077_Episode> episode) {
    // The episode controller is not kept in screens, so it is destroyed here. The list restarts
    // and resumes before the episode stops, the same order as going back on a device.
    episode.pause();
    screens.get(0).restart().resume();
    episode.stop().destroy();
    harness.settle();
  }

  /** Picks an entry of the episode screen's options menu, which must be shown. */
  private static void choose(Podcast33077_Episode episode, int id) {
    // Rebuilding the menu and idling the looper makes it reflect the current cache state. The
    // visibility assert fails the test instead of clicking an entry the user could not see.
    episode.invalidateOptionsMenu();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(episode.toolbar.getMenu().findItem(id).isVisible());
    shadowOf(episode).clickMenuItem(id);
  }

  private static String statusText(Podcast33077_Episode episode) {
    return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
  }

  private String path(String uri) {
    // The map is built with a null argument and used only to compute the cache file path it would
    // choose for the URI, so tests can check files without going through the service.
    return new AudioCacheMap(null).createPath(uri);
  }

  /** Runs the main looper until the episode screen has shown byte progress (the download is held at its half). */
  private void awaitProgress(Podcast33077_Episode episode) throws InterruptedException {
    // A watcher records every text the status view takes, since the progress text can be replaced
    // before the loop next looks.
    final List<String> texts = new ArrayList<>();
    ((TextView) episode.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        texts.add(s.toString());
      }
    });
    String progress = episode.getString(R.string.downloading_x_of_y_bytesize, "2.1 MB", "5.2 MB");
    harness.deliverStarted();
    // Checks up to 1000 times with 10 ms sleeps, about 10 seconds, idling the looper so posted
    // progress updates are shown.
    for (int i = 0; i < 1000 && !texts.contains(progress); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(texts.toString(), texts.contains(progress));
    ProgressBar bar = episode.findViewById(R.id.download_progress);
    assertEquals(View.VISIBLE, bar.getVisibility());
    // The bar must be strictly between empty and full, which shows the download is part-way and
    // held.
    assertTrue(bar.getProgress() > 0 && bar.getProgress() < bar.getMax());
  }

  @Test
  public void downloadsFromListAndEpisodeMenuShowingProgress() throws Exception {
    Podcast33077 list = openList();
    assertTrue(pick(list, 1, R.string.audio_context_menu_download));
    harness.settle();
    // A list download broadcasts queued, downloading and downloaded for EP2, in that order.
    assertEquals(Arrays.asList(EP2 + " QUEUED", EP2 + " DOWNLOADING", EP2 + " DOWNLOADED"), statuses);
    assertEquals(list.getString(R.string.status_downloaded), rowStatus(list, 1));
    assertArrayEquals(SMALL, Files.readAllBytes(new File(cache().getFilePath(EP2)).toPath()));

    CountDownLatch gate = new CountDownLatch(1);
    // EP1 now serves BIG and stops part-way until gate is counted down.
    harness.web.serve("/ep1.mp3", 200, "audio/mpeg", BIG, gate);
    Podcast33077_Episode episode = openEpisode(list, 0);
    choose(episode, R.id.download);
    awaitProgress(episode);
    // While held, the cache reports DOWNLOADING and a download notification is posted under its
    // id.
    assertEquals(CacheItem.Status.DOWNLOADING, cache().getState(EP1));
    NotificationManager notifications = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

    gate.countDown();
    harness.settle();
    assertEquals(episode.getString(R.string.status_downloaded), statusText(episode));
    assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
    assertTrue(cache().isCached(EP1));
    assertEquals(BIG.length, new File(cache().getFilePath(EP1)).length());
    // After the download ends, the service is no longer in the foreground.
    assertTrue(shadowOf(cache()).isForegroundStopped());
    // Asking for a download the cache holds posts no lasting download notification.
    cache().download(EP1, false);
    harness.settle();
    // Asking again for a cached episode must leave the service out of the foreground.
    assertTrue(shadowOf(cache()).isForegroundStopped());
    // The menu offers to delete the download.
    assertTrue(episode.toolbar.getMenu().findItem(R.id.delete).isVisible());
    choose(episode, R.id.delete);
    harness.settle();
    assertFalse(cache().isCached(EP1));
  }

  @Test
  public void cancelLeavesCancelledAndNoPartialFile() throws Exception {
    CountDownLatch gate = new CountDownLatch(1);
    harness.web.serve("/ep1.mp3", 200, "audio/mpeg", BIG, gate);
    // The other tests share the same sequence: a gated BIG download started from the episode menu
    // and held until progress shows.
    Podcast33077_Episode episode = openEpisode(openList(), 0);
    choose(episode, R.id.download);
    awaitProgress(episode);

    // A download queued behind the cancelled one still runs.
    cache().download(EP2, false);
    // EP2 is queued while EP1 is held; cancelling EP1 and then opening the gate must still let EP2
    // finish.
    harness.deliverStarted();
    choose(episode, R.id.cancel_download);
    harness.deliverStarted();
    gate.countDown();
    harness.settle();
    assertEquals(episode.getString(R.string.status_cancelled), statusText(episode));
    assertEquals(CacheItem.Status.CANCELLED, cache().getState(EP1));
    assertFalse(cache().isCached(EP1));
    assertTrue(cache().isCached(EP2));
    // The cache folder holds only EP2's file, so the cancelled download left no partial file
    // behind.
    assertEquals(Collections.singletonList(new File(path(EP2)).getName()),
        Arrays.asList(new File(path(EP1)).getParentFile().list()));
  }

  @Test
  public void downloaderNamesTheFileInAFolderAfterItsSource() throws IOException {
    // Given a folder as the destination path, FileDownloader names the file after the last segment
    // of the source URI, here ep2.mp3.
    File folder = new File(harness.app.getCacheDir(), "episodes");
    folder.mkdirs();
    Intent intent = new Intent(harness.app, FileDownloader.class);
    intent.putExtra(FileDownloader.EXTRA_FROM_URI, EP2);
    intent.putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath());
    harness.app.startService(intent);
    harness.settle();
    assertArrayEquals(SMALL, Files.readAllBytes(new File(folder, "ep2.mp3").toPath()));
  }

  @Test
  public void deleteRemovesFileToastsAndClearsStatus() {
    Podcast33077 list = openList();
    assertTrue(pick(list, 0, R.string.audio_context_menu_download));
    assertTrue(pick(list, 1, R.string.audio_context_menu_download));
    harness.settle();
    File one = new File(cache().getFilePath(EP1));
    File two = new File(cache().getFilePath(EP2));
    assertTrue(one.exists() && two.exists());

    // From the list's long-press menu.
    assertFalse(pick(list, 0, R.string.audio_context_menu_download));
    assertTrue(pick(list, 0, R.string.audio_context_menu_delete));
    harness.settle();
    assertFalse(one.exists());
    assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    assertFalse(cache().isCached(EP1));
    // Deleting returns the entry to READY rather than removing it, and shows the deleted toast.
    assertEquals(CacheItem.Status.READY, cache().getState(EP1));
    // Going to an episode and back keeps the deletion, and the other download.
    back(toEpisode(1));
    assertFalse(cache().isCached(EP1));
    // The message argument shows the actual row status when the check fails.
    assertTrue(rowStatus(list, 0), !rowStatus(list, 0).equals(list.getString(R.string.status_downloaded)));
    assertTrue(offered(list, 0).containsAll(Arrays.asList(list.getString(R.string.audio_context_menu_download),
        list.getString(R.string.audio_context_menu_stream), list.getString(R.string.audio_context_menu_download_and_play))));
    assertTrue(cache().isCached(EP2));
    assertEquals(list.getString(R.string.status_downloaded), rowStatus(list, 1));

    // From the episode screen's menu: "Deleted", then the status clears.
    ActivityController<Podcast33077_Episode> screen = toEpisode(1);
    Podcast33077_Episode episode = screen.get();
    assertEquals(episode.getString(R.string.status_downloaded), statusText(episode));
    // On the episode screen, Delete is offered by long-pressing the play button.
    assertTrue(pick(episode.findViewById(R.id.play), R.string.audio_context_menu_delete));
    harness.settle();
    assertFalse(two.exists());
    assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    assertEquals(episode.getString(R.string.status_deleted), statusText(episode));
    // Advancing the clock 4500 ms lets the temporary "Deleted" status clear to empty text.
    harness.advance(4500);
    assertEquals("", statusText(episode));
    assertFalse(cache().isCached(EP2));
    back(screen);
    assertFalse(cache().isCached(EP2));
    assertTrue(offered(list, 1).contains(list.getString(R.string.audio_context_menu_download)));
  }

  @Test
  public void downloadAndPlayPlaysWhenTheDownloadEnds() {
    // Registers a 65,000 ms duration for each cache path so the shadow player can prepare the
    // downloaded file.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path(EP1)), new ShadowMediaPlayer.MediaInfo(65000, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path(EP2)), new ShadowMediaPlayer.MediaInfo(65000, 0));
    Podcast33077 list = openList();
    assertTrue(pick(list, 0, R.string.audio_context_menu_download_and_play));
    harness.settle();
    AudioService player = harness.service(AudioService.class);
    assertTrue(cache().isCached(EP1));
    assertTrue(player.isPlaying());
    assertEquals(EP1, player.getCurrentItem().uri);
    assertTrue(player.isPlayingFromCache());
    // Plays EP1 for 2000 ms so it has a position that must not carry over to EP2.
    harness.advance(2000);

    // Play on the episode screen when the default play mode downloads first.
    PreferenceManager.getDefaultSharedPreferences(harness.app).edit()
        .putString(PodcastPreferencesFragment.PREF_DEFAULT_PLAY_MODE, PlayMode.DOWNLOAD.name()).commit();
    Podcast33077_Episode episode = openEpisode(list, 1);
    episode.findViewById(R.id.play).performClick();
    harness.settle();
    assertTrue(cache().isCached(EP2));
    assertEquals(EP2, player.getCurrentItem().uri);
    assertTrue(player.isPlaying());
    assertTrue(player.isPlayingFromCache());
    // The position of the episode that played meanwhile is not taken as this one's.
    assertTrue(cache().getProgress(EP2) < 2000);
  }

  @Test
  public void cacheIndexSurvivesRestartAndOldPodcastCacheIsMergedOnce() throws Exception {
    // An old per-podcast index that marks episode two downloaded.
    File old = new File(path(EP2));
    old.getParentFile().mkdirs();
    Files.write(old.toPath(), SMALL);
    AudioCacheMap legacy = new AudioCacheMap(null);
    legacy.setPath(EP2, old.getPath());
    legacy.setOnDisk(EP2, true);
    legacy.setStatus(EP2, CacheItem.Status.DOWNLOADED);
    assertTrue(AudioCacheSaver.save(harness.app, "Podcast33077_cache.dat", legacy));

    Podcast33077 list = openList();
    // Opening the list merges the old index and deletes its file, so row 1 shows as downloaded
    // without any download.
    assertFalse(harness.app.getFileStreamPath("Podcast33077_cache.dat").exists());
    assertEquals(list.getString(R.string.status_downloaded), rowStatus(list, 1));
    assertTrue(pick(list, 0, R.string.audio_context_menu_download));
    harness.settle();
    // The player reports a position while the episode screen is open; it is saved when the screen stops.
    openEpisode(list, 0);
    // The position set here is saved when the episode screen stops during restart.
    cache().setProgress(EP1, 65000);

    restart();
    // The old file, were it back, is not merged again.
    legacy.setPath(EP1, path(EP1));
    legacy.setOnDisk(EP1, false);
    legacy.setStatus(EP1, CacheItem.Status.ERROR);
    // The old index is written again with EP1 marked ERROR. Because it was already merged, it
    // stays on disk and EP1 keeps its downloaded state.
    assertTrue(AudioCacheSaver.save(harness.app, "Podcast33077_cache.dat", legacy));
    list = openList();
    assertTrue(harness.app.getFileStreamPath("Podcast33077_cache.dat").exists());
    assertEquals(list.getString(R.string.status_downloaded), rowStatus(list, 0));
    assertEquals(list.getString(R.string.status_downloaded), rowStatus(list, 1));
    assertTrue(cache().isCached(EP1));
    assertTrue(cache().isCached(EP2));
    Podcast33077_Episode episode = openEpisode(list, 0);
    assertEquals(65000, cache().getProgress(EP1));
    // The position 65000 ms is 65 seconds, shown as one minute and five seconds, "1:05".
    assertEquals("1:05", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());
  }

  @Test
  public void failedDownloadShowsErrorSetsErrorAndLeavesNoFile() throws Exception {
    // A 404 response gives an error status whose text starts with the message for "HTTP 404", and
    // no file is written.
    harness.web.serve("/ep1.mp3", 404, "text/plain", "gone");
    Podcast33077 list = openList();
    Podcast33077_Episode episode = openEpisode(list, 0);
    choose(episode, R.id.download);
    harness.settle();
    assertTrue(statusText(episode), statusText(episode).startsWith(episode.getString(R.string.error_message, "HTTP 404")));
    assertEquals(CacheItem.Status.ERROR, cache().getState(EP1));
    assertFalse(new File(path(EP1)).exists());

    // A 200 response with an HTML content type is refused as an unacceptable type, and the cache
    // folder stays empty.
    harness.web.serve("/ep1.mp3", 200, "text/html; charset=utf-8", "<html>Sign in</html>");
    choose(episode, R.id.download);
    harness.settle();
    assertEquals(episode.getString(R.string.error_message, "Unacceptable content-type."), statusText(episode));
    assertEquals(CacheItem.Status.ERROR, cache().getState(EP1));
    assertEquals(Collections.emptyList(), Arrays.asList(new File(path(EP1)).getParentFile().list()));
    assertEquals(list.getString(R.string.status_error), rowStatus(list, 0));
  }

  // The rules the jobs rest on.

  @Test
  public void mergeKeepsNewerStatesAndDownloadsOnDisk() {
    // Trace of the merge: "a" is downloaded on disk at 1000 and downloading in the active map at
    // 2000, so it stays DOWNLOADED with the disk path but takes 2000. "b" goes from PAUSED at 5000
    // to PLAYING at 7000. "c" exists only in the active map and is copied across. "d" exists only
    // on disk and is kept as QUEUED.
    AudioCacheMap disk = new AudioCacheMap(null);
    disk.setPath("a", "/audio/a.mp3");
    disk.setOnDisk("a", true);
    disk.setStatusWithProgress("a", 1000, CacheItem.Status.DOWNLOADED);
    disk.setStatusWithProgress("b", 5000, CacheItem.Status.PAUSED);
    disk.setStatus("d", CacheItem.Status.QUEUED);
    AudioCacheMap active = new AudioCacheMap(null);
    active.setStatusWithProgress("a", 2000, CacheItem.Status.DOWNLOADING);
    active.setStatusWithProgress("b", 7000, CacheItem.Status.PLAYING);
    active.setPath("c", "/audio/c.mp3");
    active.setOnDisk("c", true);
    active.setStatus("c", CacheItem.Status.DOWNLOADED);

    disk.mergeFrom(active);
    // A download the updater recorded is not lost to a stale entry, but takes the newer position.
    assertTrue(disk.isCached("a"));
    assertEquals("/audio/a.mp3", disk.getFilePath("a"));
    assertEquals(CacheItem.Status.DOWNLOADED, disk.getState("a"));
    assertEquals(2000, disk.getProgress("a"));
    assertEquals(CacheItem.Status.PLAYING, disk.getState("b"));
    assertEquals(7000, disk.getProgress("b"));
    assertTrue(disk.isCached("c"));
    assertEquals("/audio/c.mp3", disk.getFilePath("c"));
    assertEquals(CacheItem.Status.QUEUED, disk.getState("d"));
    // The maps share no entries.
    active.setProgress("c", 9);
    assertEquals(-1, disk.getProgress("c"));
  }

  @Test
  public void cacheFileRoundTripsAndRejectsOtherData() throws IOException {
    // EP1 has a path, an on-disk flag, a position and a status; EP2 has only a status, so after
    // reading it back it is not cached and its position is -1.
    AudioCacheMap map = new AudioCacheMap(null);
    map.setPath(EP1, "/audio/ep1.mp3");
    map.setOnDisk(EP1, true);
    map.setStatusWithProgress(EP1, 65000, CacheItem.Status.DOWNLOADED);
    map.setStatus(EP2, CacheItem.Status.CANCELLED);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    map.writeTo(out);

    AudioCacheMap back = AudioCacheMap.readFrom(new ByteArrayInputStream(out.toByteArray()), null);
    assertTrue(back.isCached(EP1));
    assertEquals("/audio/ep1.mp3", back.getFilePath(EP1));
    assertEquals(65000, back.getProgress(EP1));
    assertEquals(CacheItem.Status.DOWNLOADED, back.getState(EP1));
    assertEquals(CacheItem.Status.CANCELLED, back.getState(EP2));
    assertFalse(back.isCached(EP2));
    assertEquals(-1, back.getProgress(EP2));

    // A status this build does not know reads as NONE; the rest of the file still reads.
    ByteArrayOutputStream other = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(other);
    // Builds a stream by hand from the first four bytes the writer produced, an entry count of 2,
    // and then for each entry the URI, status name, on-disk flag, path and position. The unknown
    // name "ARCHIVED" reads as NONE while EP1's other fields still load, and EP2 reads PAUSED at
    // 42.
    data.write(out.toByteArray(), 0, 4);
    data.writeInt(2);
    for (String uri : new String[] {EP1, EP2}) {
      data.writeUTF(uri);
      data.writeUTF(uri.equals(EP1) ? "ARCHIVED" : "PAUSED");
      data.writeBoolean(true);
      data.writeUTF("/audio/x.mp3");
      data.writeInt(42);
    }
    back = AudioCacheMap.readFrom(new ByteArrayInputStream(other.toByteArray()), null);
    assertEquals(CacheItem.Status.NONE, back.getState(EP1));
    assertTrue(back.isCached(EP1));
    assertEquals(CacheItem.Status.PAUSED, back.getState(EP2));
    assertEquals(42, back.getProgress(EP2));

    // Arbitrary text and valid output cut short by three bytes must each throw IOException.
    for (byte[] bad : new byte[][] {"not a cache".getBytes(), Arrays.copyOf(out.toByteArray(), out.size() - 3)}) {
      try {
        AudioCacheMap.readFrom(new ByteArrayInputStream(bad), null);
        fail();
      } catch (IOException expected) {
        // a corrupt file is an error, not an empty cache
      }
    }
  }

  @Test
  public void openConnectionFollowsRedirectsChecksStatusAndContentType() throws IOException {
    // Binds an HTTP server on the loopback address with port 0, so the system picks a free port.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Routes: /a redirects to /b, /b redirects to /c on another host, and /loop redirects to
      // itself. /c answers 200 with a mixed-case HTML type and parameters, /d answers 200
      // audio/mpeg, and any other path answers 404.
      String location = path.equals("/a") ? "/b" : path.equals("/b") ? "http://other.example.com/c"
          : path.equals("/loop") ? "/loop" : null;
      exchange.getResponseHeaders().set("Content-Type", path.equals("/c") ? "Text/HTML; charset=UTF-8" : "audio/mpeg");
      if (location != null) {
        exchange.getResponseHeaders().set("Location", location);
      }
      exchange.sendResponseHeaders(location != null ? 302 : path.equals("/c") || path.equals("/d") ? 200 : 404, -1);
      exchange.close();
    });
    server.start();
    // Sets the http.proxyPort system property to the server's port; the assertions rely on
    // requests to the example.com hosts being answered by this handler.
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    try {
      HttpURLConnection c = DownloadUtils.openConnection("http://podcast.example.com/a", "audio/*", null, 5000, 5000);
      // Two redirects, one to another host, are followed to the final URL.
      assertEquals("http://other.example.com/c", c.getURL().toString());
      assertEquals(200, c.getResponseCode());
      // Matching ignores case and the charset parameter: "Text/HTML; charset=UTF-8" matches
      // "text/html" but neither "text/plain" nor the bare "html".
      assertTrue(DownloadUtils.matchesContentType(c, Arrays.asList("audio/mpeg", "text/html")));
      assertFalse(DownloadUtils.matchesContentType(c, Arrays.asList("text/plain", "html")));
      c = DownloadUtils.openConnection("http://podcast.example.com/d", null, null, 5000, 5000);
      assertFalse(DownloadUtils.matchesContentType(c, Arrays.asList("text/html")));
      try {
        DownloadUtils.openConnection("http://podcast.example.com/missing", null, null, 5000, 5000);
        fail();
      } catch (FileNotFoundException e) {
        // A 404 surfaces as a FileNotFoundException whose message starts with "HTTP 404", the same
        // prefix the episode screen shows.
        assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP 404"));
      }
      try {
        DownloadUtils.openConnection("http://podcast.example.com/loop", null, null, 5000, 5000);
        fail();
      } catch (IOException e) {
        // A redirect back to the same path is followed until it is refused as too many redirects.
        assertTrue(e.getMessage(), e.getMessage().startsWith("Too many redirects"));
      }
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void downloadToFileReportsProgressAndNeverLeavesPartOfAFile() throws IOException {
    harness.web.serve("/big.mp3", 200, "audio/mpeg", BIG);
    File dest = new File(harness.app.getCacheDir(), "dir/big.mp3");
    File part = new File(dest.getPath() + ".part");
    // Two runs over the same destination: one cancels once 2 << 20 = 2,097,152 bytes are read, the
    // other never cancels.
    for (final long cancelAt : new long[] {2 << 20, Long.MAX_VALUE}) {
      final List<Long> reports = new ArrayList<>();
      final long[] total = {0};
      DownloadUtils.downloadToFile(
          DownloadUtils.openConnection("http://podcast.example.com/big.mp3", null, null, 5000, 5000), dest,
          new DownloadUtils.ProgressCallback() {
            @Override
            public int getBufferSize() {
              // Reads in 1 MiB steps. In the cancelling run, the second report reaches 2 MiB and
              // returning true stops the download, which gives exactly the two reports checked
              // below.
              return 1 << 20;
            }

            @Override
            public void setTotalBytes(long bytes) {
              total[0] = bytes;
            }

            @Override
            public boolean onProgress(long bytesRead) {
              reports.add(bytesRead);
              return bytesRead >= cancelAt;
            }
          });
      // The total is reported from the response before any body is read, and no .part file is left
      // in either run.
      assertEquals(BIG.length, total[0]);
      assertFalse(part.exists());
      if (cancelAt == Long.MAX_VALUE) {
        assertArrayEquals(BIG, Files.readAllBytes(dest.toPath()));
        // about every MiB, counting up, and the total at the end
        assertTrue(reports.toString(), reports.size() >= 5 && reports.get(0) >= 1 << 20);
        assertEquals(BIG.length, (long) reports.get(reports.size() - 1));
      } else {
        // A cancelled download leaves neither a partial file nor the destination file.
        assertFalse(dest.exists());
        assertEquals(2, reports.size());
      }
    }
  }
}
