/*
 * Drives playback end to end under Robolectric. setUp serves a three-episode feed and registers a
 * 5000 ms MediaInfo for each episode address so the shadow MediaPlayer can prepare it. It also
 * routes bindService for the audio and cache services to the live service instances. Tests open
 * the list and episode screens through helpers that record each ActivityController in screens,
 * then act by taps, long-press menu picks, toolbar items and seek-bar drags, and check
 * AudioService state against the views. players collects every ShadowMediaPlayer the app creates,
 * in order, so source() reads the newest one's data source.
 */
package com.jalrivel.app043;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback: each job through the list and episode screens and AudioService as the app
 * joins them; the episodes are three 5 s tracks on the local server, played by Robolectric's
 * MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  /**
   * Duration in milliseconds given to every registered source. The episode screen's total reads
   * 0:05 and the seek bar max equals it, and tests advance LENGTH + 200 to get past a track's end.
   */
  private static final int LENGTH = 5000;

  private AppHarness h;
  /**
   * Filled by the create listener set in setUp, in creation order; the single-repeat case counts
   * it to check that a restart adds exactly one player.
   */
  private final List<ShadowMediaPlayer> players = new ArrayList<>();
  /**
   * Every controller opened by openList or open, kept so closeScreens can tear them down; it is
   * cleared afterwards so a second close does not destroy them twice.
   */
  private final List<ActivityController<?>> screens = new ArrayList<>();

  /**
   * Episode addresses are 1-based while rows and track indices are 0-based: url(2) is row 1 and
   * track index 1.
   */
  private static String url(int episode) {
    return "http://podcast.example.com/ep" + episode + ".mp3";
  }

  @Before
  public void setUp() throws IOException {
    // Done here and again in tearDown, so cache state recorded under audio_cache.dat by one test
    // does not carry into the next.
    AudioCacheService.putCacheMap("audio_cache.dat", null);
    // Set before the app objects are built, so any storage check made when they start already sees
    // it mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    h = new AppHarness();
    // Robolectric keeps one default binder; bind each service by the intents the screens use.
    bindable(AudioService.class, "com.jalrivel.app043.audio.action.START");
    bindable(AudioService.class, "com.jalrivel.app043.audio.action.PLAY");
    // The cache service binding lets the play path ask for a downloaded copy. One test declares
    // this action unbindable so that play has to proceed without the service.
    bindable(AudioCacheService.class, "com.jalrivel.app043.AudioCache.action.START");
    // Three episodes titled One, Two and Three, in feed order; list rows and track indices follow
    // that order.
    h.web.serve("/feed.xml", 200, "application/rss+xml", AppHarness.feed("One", url(1), "Two", url(2), "Three", url(3)));
    for (int i = 1; i <= 3; i++) {
      // The shadow player needs an entry for each source it is given, so the local-file and
      // cached-file tests also call media for their own paths.
      media(url(i));
    }
    // Set after the media are registered; each player created from here on is appended, so
    // source() reports the latest.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
  }

  @After
  public void tearDown() {
    h.close();
    AudioCacheService.putCacheMap("audio_cache.dat", null);
  }

  /**
   * Makes bindService with this action and class return the binder of the live service, so the
   * screens bind to the same object the assertions read.
   */
  private void bindable(Class<? extends Service> cls, String action) {
    Intent intent = new Intent(action, null, h.app, cls);
    shadowOf(h.app).setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName(h.app, cls), h.service(cls).onBind(intent));
  }

  private static MediaInfo media(String source) {
    // A duration of LENGTH and a preparation delay of 0, so prepare completes without advancing
    // time. The info is returned so the failure test can schedule an error on it.
    MediaInfo info = new MediaInfo(LENGTH, 0);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), info);
    return info;
  }

  private AudioService audio() {
    return h.service(AudioService.class);
  }

  /** What the last MediaPlayer the app made plays. */
  private DataSource source() {
    // Fails if no player has been made yet; every caller runs after a play.
    return players.get(players.size() - 1).getDataSource();
  }

  private Podcast33077 openList() {
    // setup() runs create, start, resume and visible, so the list binds and loads its feed here.
    ActivityController<Podcast33077> controller = Robolectric.buildActivity(Podcast33077.class).setup();
    screens.add(controller);
    // Settling before returning means the rows exist when the caller reads them.
    h.settle();
    return controller.get();
  }

  private Podcast33077_Episode open(Intent intent) {
    ActivityController<Podcast33077_Episode> controller =
        Robolectric.buildActivity(Podcast33077_Episode.class, intent).setup();
    screens.add(controller);
    h.settle();
    return controller.get();
  }

  /** Taps a row of the list and opens the episode screen it starts. */
  private Podcast33077_Episode openEpisode(Podcast33077 list, int row) {
    ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
    // The click only records the started intent; the episode screen is built from it here, so
    // extras such as TRACK_INDEX reach the new activity.
    return open(shadowOf(list).getNextStartedActivity());
  }

  private void closeScreens() {
    for (ActivityController<?> screen : screens) {
      // Pause, stop and destroy run in lifecycle order; one test checks that playback continues
      // after this.
      screen.pause().stop().destroy();
    }
    screens.clear();
    h.settle();
  }

  /** Long-presses a row and picks the context-menu entry with this label, which must be offered. */
  private void pick(Podcast33077 list, int row, int label) {
    // The long press must be consumed. Failing here keeps getLatestDialog from returning a dialog
    // left over from an earlier pick.
    assertTrue(((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performLongClick());
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView entries = menu.getListView();
    for (int i = 0; i < entries.getAdapter().getCount(); i++) {
      // Matches by label text rather than by position, so the order of entries does not matter.
      if (entries.getAdapter().getItem(i).toString().equals(list.getString(label))) {
        shadowOf(entries).performItemClick(i);
        h.settle();
        return;
      }
    }
    // Reached only when no entry's text matched the label.
    throw new AssertionError(list.getString(label) + " is not offered");
  }

  private void menu(AndromoActivity screen, int id) {
    // Rebuilds the toolbar menu and runs the main looper, so items for the current state exist
    // before the lookup. An absent id returns false and fails the assertion.
    screen.supportInvalidateOptionsMenu();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(screen.toolbar.getMenu().performIdentifierAction(id, 0));
    h.settle();
  }

  private void click(Podcast33077_Episode episode, int id) {
    // Play and pause swap visibility, so clicking a hidden button fails here rather than acting
    // through a view the user could not tap.
    assertEquals(View.VISIBLE, episode.findViewById(id).getVisibility());
    episode.findViewById(id).performClick();
    h.settle();
  }

  /** Moves the seek bar as a user's drag does. */
  private static void drag(SeekBar bar, int ms) {
    bar.setProgress(ms);
    // setProgress on its own notifies with fromUser false, so the listener is called again with
    // true, as a touch drag reports.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
  }

  private static String text(Podcast33077_Episode episode, int id) {
    return ((TextView) episode.findViewById(id)).getText().toString();
  }

  /** The play and pause buttons, and the status text unless status is null, show the player's state. */
  private static void assertShows(Podcast33077_Episode episode, boolean playing, CacheItem.Status status) {
    // Both buttons are checked, so a screen that shows both or neither fails.
    assertEquals(playing ? View.GONE : View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    assertEquals(playing ? View.VISIBLE : View.GONE, episode.findViewById(R.id.pause).getVisibility());
    if (status != null) {
      // The expected label comes from the status itself with this screen as context, so it tracks
      // the strings in use.
      assertEquals(status.getLabel(episode), text(episode, R.id.status_text));
    }
  }

  @Test
  public void streamsFromListMenuAndEpisodePlayButton() {
    Podcast33077 list = openList();
    // Row 1 is the second episode, so streaming starts track index 1 and plays url(2).
    pick(list, 1, R.string.audio_context_menu_stream);
    assertTrue(audio().isPlaying());
    assertTrue(audio().isStreaming());
    assertEquals(DataSource.toDataSource(url(2)), source());
    assertEquals(1, audio().currentTrackIndex);

    Podcast33077_Episode episode = openEpisode(list, 0);
    assertShows(episode, false, CacheItem.Status.NONE);
    // Play on the screen for row 0 switches the single service to track 0; the row that was
    // streaming then reads Stopped, which the last line checks.
    click(episode, R.id.play);
    assertEquals(DataSource.toDataSource(url(1)), source());
    assertEquals(0, audio().currentTrackIndex);
    assertShows(episode, true, CacheItem.Status.STREAMING);
    assertEquals("One", text(episode, R.id.title_text));
    // The track text is 1-based: index 0 of three shows 1 of 3.
    assertEquals("1 of 3", text(episode, R.id.track_text));
    // LENGTH of 5000 ms formats as 0:05.
    assertEquals("0:05", text(episode, R.id.time_total));
    assertEquals(LENGTH, ((SeekBar) episode.findViewById(R.id.seekbar)).getMax());
    assertNotNull(shadowOf(audio()).getLastForegroundNotification());
    assertEquals(CacheItem.Status.STOPPED.getLabel(list), rowStatus(list, 1));
  }

  @Test
  public void playsALocalEpisodeBeforeTheCacheServiceConnects() {
    // A file path instead of an http address. The feed is replaced with this single item, and the
    // path gets its own MediaInfo.
    String file = "/sdcard/Podcasts/local.mp3";
    h.web.serve("/feed.xml", 200, "application/rss+xml", AppHarness.feed("Local", file));
    media(file);
    shadowOf(h.app).declareActionUnbindable("com.jalrivel.app043.AudioCache.action.START");
    click(openEpisode(openList(), 0), R.id.play);
    assertTrue(audio().isPlaying());
    assertEquals(DataSource.toDataSource(file), source());
  }

  @Test
  public void playsTheDownloadedFileWhenTheCacheHoldsOne() {
    // Serves 3000 zero bytes as the body of episode two's download.
    h.web.serve("/ep2.mp3", 200, "audio/mpeg", new byte[3000]);
    // Computed up front so media can be registered for the file before the list opens; the
    // assertion after the download checks that the service stored this same path.
    String file = new AudioCacheMap(null).createPath(url(2));
    media(file);
    Podcast33077 list = openList();
    pick(list, 1, R.string.audio_context_menu_download);
    assertEquals(file, h.service(AudioCacheService.class).getFilePath(url(2)));

    // With a cached file, Play takes the file path rather than the URL, and the service reports
    // cache playback rather than streaming.
    pick(list, 1, R.string.audio_context_menu_play);
    assertTrue(audio().isPlaying());
    assertEquals(DataSource.toDataSource(file), source());
    assertTrue(audio().isPlayingFromCache());
    assertFalse(audio().isStreaming());

    pick(list, 1, R.string.audio_context_menu_stop);
    assertTrue(audio().isStopped());
    // After the stop, the episode screen's Play looks the cache up again and still picks the file.
    Podcast33077_Episode episode = openEpisode(list, 1);
    click(episode, R.id.play);
    assertTrue(audio().isPlaying());
    assertEquals(DataSource.toDataSource(file), source());
    assertTrue(audio().isPlayingFromCache());
  }

  @Test
  public void pauseResumeSeekRewindAndStopFromEpisodeScreen() {
    Podcast33077 list = openList();
    Podcast33077_Episode episode = openEpisode(list, 0);
    SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
    // A point dragged to on an idle episode is where Play starts.
    drag(bar, 1000);
    click(episode, R.id.play);
    // Checked as at least 1000, because the position may have moved past the drag point by the
    // time it is read.
    assertTrue(audio().getCurrentPosition() >= 1000);

    h.advance(1000);
    click(episode, R.id.pause);
    assertTrue(audio().isPaused());
    int paused = audio().getCurrentPosition();
    // Playback started at 1000 or later and ran 1000 more, so the pause point is at least 2000;
    // the seek bar must hold that exact position.
    assertTrue(paused >= 2000);
    assertEquals(paused, bar.getProgress());
    assertShows(episode, false, CacheItem.Status.PAUSED);

    h.advance(1000);
    // Advancing time while paused must leave the position unchanged.
    assertEquals(paused, audio().getCurrentPosition());
    click(episode, R.id.play);
    assertTrue(audio().isPlaying());
    assertTrue(audio().getCurrentPosition() >= paused);
    // The player's state goes to the episode's cache entry, which the status line prefers.
    assertShows(episode, true, CacheItem.Status.STREAMING);

    // A drag while playing seeks the player: 4000 ms reads 0:04 on the current-time label.
    drag(bar, 4000);
    h.settle();
    assertTrue(audio().getCurrentPosition() >= 4000);
    assertEquals("0:04", text(episode, R.id.time_current));

    menu(episode, R.id.rewind);
    // Rewind returns to the start: the position is under 1000 and the seek bar is at 0.
    assertTrue(audio().getCurrentPosition() < 1000);
    assertEquals(0, bar.getProgress());

    // Stop resets the current time to 0:00 and ends the service's foreground state.
    menu(episode, R.id.stop);
    assertTrue(audio().isStopped());
    assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    assertEquals("0:00", text(episode, R.id.time_current));
    assertTrue(shadowOf(audio()).isForegroundStopped());
    // The screen shows a stopped entry as an empty status line.
    assertEquals("", text(episode, R.id.status_text));
    // Play after a stop starts again and the status returns to Streaming.
    click(episode, R.id.play);
    assertShows(episode, true, CacheItem.Status.STREAMING);

    // The list's row follows the player too.
    pick(list, 1, R.string.audio_context_menu_stream);
    // The player was on row 0; streaming row 1 moves the service to the other track and that row's
    // label changes.
    assertEquals(CacheItem.Status.STREAMING.getLabel(list), rowStatus(list, 1));
    pick(list, 1, R.string.audio_context_menu_stop);
    assertEquals(CacheItem.Status.STOPPED.getLabel(list), rowStatus(list, 1));
  }

  private static String rowStatus(Podcast33077 list, int row) {
    // getChildAt indexes laid-out children, so this matches the episode index only while the list
    // is unscrolled, as the tests keep it.
    View view = ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row);
    return ((TextView) view.findViewById(R.id.episode_status)).getText().toString();
  }

  @Test
  public void continuousPlayFollowsTheRepeatMode() {
    Podcast33077 list = openList();
    // The repeat indicator cycles the mode; the shuffle indicator and menu entries set the order.
    View indicator = new View(list);
    indicator.setId(R.id.indicator_repeat);
    // Starting from OFF, three clicks step through ONE_TRACK and ALL_TRACKS back to OFF, which
    // leaves the mode the next part needs and shows the off toast.
    for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
        Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
      list.onClick(indicator);
      assertEquals(mode, audio().getPlaylist().repeatMode);
    }
    assertEquals(list.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    indicator.setId(R.id.indicator_shuffle);
    list.onClick(indicator);
    assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio().getPlaybackOrder());
    list.onClick(indicator);
    assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio().getPlaybackOrder());
    assertEquals(list.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on)));
    assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio().getPlaybackOrder());
    assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off)));
    assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio().getPlaybackOrder());
    // Repeat is set to off through the toolbar as well, so the sequence below starts from a known
    // mode.
    menu(list, R.id.repeat_mode_off);
    Podcast33077_Episode episode = openEpisode(list, 1);
    click(episode, R.id.play);
    // LENGTH + 200 runs past the end of the 5 s track, so completion fires and the next track
    // begins.
    h.advance(LENGTH + 200);
    // The next episode plays and the episode screen follows it.
    assertTrue(audio().isPlaying());
    // Row 1 was index 1; completion moves it to index 2, which is url(3).
    assertEquals(2, audio().currentTrackIndex);
    assertEquals(DataSource.toDataSource(url(3)), source());
    assertEquals("Three", text(episode, R.id.title_text));
    h.advance(LENGTH + 200);
    // Off: the last episode's end stops the player.
    assertTrue(audio().isStopped());
    // With repeat off, the index stays on the last track after it ends.
    assertEquals(2, audio().currentTrackIndex);
    closeScreens();

    list = openList();
    menu(list, R.id.repeat_mode_single);
    pick(list, 2, R.string.audio_context_menu_stream);
    // Players are counted before the track ends; repeating one track must add exactly one new
    // player, again for url(3).
    int made = players.size();
    h.advance(LENGTH + 200);
    assertTrue(audio().isPlaying());
    assertEquals(2, audio().currentTrackIndex);
    assertEquals(made + 1, players.size());
    assertEquals(DataSource.toDataSource(url(3)), source());

    menu(list, R.id.repeat_mode_all);
    // The restarted track began during the last advance, so a further LENGTH passes its end; with
    // ALL_TRACKS the last index, 2, wraps to 0, which is url(1).
    h.advance(LENGTH);
    assertTrue(audio().isPlaying());
    assertEquals(0, audio().currentTrackIndex);
    assertEquals(DataSource.toDataSource(url(1)), source());
    // Only the episode that plays reads Streaming; the one left reads Stopped.
    assertEquals(CacheItem.Status.STREAMING.getLabel(list), rowStatus(list, 0));
    assertEquals(CacheItem.Status.STOPPED.getLabel(list), rowStatus(list, 2));
  }

  @Test
  public void playingGoesOnWhenScreensCloseAndReopeningShowsTheTrack() {
    // Row 1 plays, and then every screen is closed; the service must keep playing with its
    // foreground notification.
    click(openEpisode(openList(), 1), R.id.play);
    closeScreens();
    h.advance(2000);
    assertTrue(audio().isPlaying());
    // Two seconds were advanced with no screen open, so the position must reach at least 2000.
    assertTrue(audio().getCurrentPosition() >= 2000);
    assertNotNull(shadowOf(audio()).getLastForegroundNotification());
    assertFalse(shadowOf(audio()).isForegroundStopped());

    Podcast33077 list = openList();
    // Kept so the assertion after the refresh can show that the service received a different
    // playlist object.
    Playlist shown = audio().getPlaylist();
    // Refresh hands the service the new playlist, in which it keeps its place.
    menu(list, R.id.refresh);
    assertNotSame(shown, audio().getPlaylist());
    assertEquals(1, audio().currentTrackIndex);
    assertTrue(audio().isPlaying());
    // With a track playing, the goto item starts the episode screen with that track's TRACK_INDEX,
    // 1.
    menu(list, R.id.goto_current_track);
    Intent current = shadowOf(list).getNextStartedActivity();
    assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
    Podcast33077_Episode episode = open(current);
    assertEquals("Two", text(episode, R.id.title_text));
    // Null skips the status check; only the buttons and the seek position are compared.
    assertShows(episode, true, null);
    // The reopened screen picks up the running position, at least the 2000 ms already played.
    assertTrue(((SeekBar) episode.findViewById(R.id.seekbar)).getProgress() >= 2000);
  }

  @Test
  public void failingSourceShowsAnErrorAndLeavesThePlayerStopped() {
    // Setting url(3) as the data source throws, so play from row 2 fails at once and leaves the
    // player stopped with an error status.
    ShadowMediaPlayer.addException(DataSource.toDataSource(url(3)), new IOException("not found"));
    Podcast33077 list = openList();
    Podcast33077_Episode episode = openEpisode(list, 2);
    click(episode, R.id.play);
    assertTrue(audio().isStopped());
    assertShows(episode, false, CacheItem.Status.ERROR);
    closeScreens();

    // A source that fails while it plays.
    media(url(2)).scheduleErrorAtOffset(1000, 1, -1004);
    list = openList();
    pick(list, 1, R.string.audio_context_menu_stream);
    assertTrue(audio().isPlaying());
    // An advance of 1500 passes the 1000 ms error point.
    h.advance(1500);
    assertTrue(audio().isStopped());
    // The now-playing title shows the error string formatted with the episode's title, Two.
    assertEquals(list.getString(R.string.error_unable_to_play, "Two"),
        ((TextView) list.findViewById(R.id.track_title)).getText().toString());
    assertTrue(shadowOf(audio()).isForegroundStopped());
  }

  @Test
  public void playRequestWaitsForItsPlaylist() throws IOException {
    // A finished download fires PLAY for a playlist no screen holds: the service has the
    // playlist manager load it, then plays the track.
    openList();
    // Kept across the rebuild below, so the PLAY intent and the later id check refer to the same
    // playlist.
    Playlist playlist = Podcast33077_PlaylistManager.getCurrentPlaylist();
    closeScreens();
    h.close();
    h = new AppHarness();
    // Asks for track index 1 of the captured playlist, so the service should end up on url(2).
    PendingIntent play = Podcast33077.buildPlayPendingIntent(h.app, playlist, 1, "Two", 7);
    try {
      // A CanceledException means the intent could not be sent; it is rethrown to fail the test.
      play.send();
    } catch (PendingIntent.CanceledException e) {
      throw new AssertionError(e);
    }
    h.settle();
    assertTrue(audio().isPlaying());
    assertEquals(1, audio().currentTrackIndex);
    assertEquals(playlist.id, audio().getPlaylist().id);
    assertEquals(DataSource.toDataSource(url(2)), source());

    // A PLAY sent before a screen binds waits for the screen to hand over its playlist.
    Intent stop = new Intent(audio().getStopAction(), null, h.app, AudioService.class);
    h.app.startService(stop);
    audio().setPlaylist(null);
    Intent intent = new Intent(audio().getPlayAction(), null, h.app, AudioService.class);
    // The extra key carries the app's package prefix, unlike the TRACK_INDEX key the activities
    // use; index 2 is url(3).
    intent.putExtra("com.jalrivel.app043.extra.TRACK_INDEX", 2);
    h.app.startService(intent);
    h.settle();
    // Still stopped: with no playlist set, the request waits rather than playing or failing.
    assertTrue(audio().isStopped());
    // Handing the playlist over releases the waiting request, which then plays index 2.
    audio().setPlaylist(playlist);
    h.settle();
    assertTrue(audio().isPlaying());
    assertEquals(DataSource.toDataSource(url(3)), source());
  }
}
