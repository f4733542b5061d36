/*
 * Tests the episode list screen and the playlist code under it: fetching and parsing the RSS feed,
 * saving and reloading the playlist file, and the list's rows and menus. setUp records every
 * playlist-manager broadcast as the action's last segment, plus ":status" when a status extra is
 * present, so tests can check what the manager reported and in what order. Screen tests serve a
 * feed and open the list through open(), which settles before it returns. The later tests call
 * Playlist navigation, DateParser, PlaylistBuilder and PlaylistFile directly, without a screen.
 */
package com.jalrivel.app043;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The podcast's episode list, from its RSS feed, kept in a saved playlist and refreshed. */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
  /**
   * The feed's path on the local web server; its hit count shows whether a fetch took place.
   */
  private static final String FEED = "/feed.xml";
  /**
   * The saved playlist's name in app-private file storage; one test ages this file to force a new
   * fetch.
   */
  private static final String PLAYLIST_FILE = "Podcast33077_playlist.json";

  private AppHarness harness;
  /**
   * Entries read like PLAYLIST_NOT_LOADED:NOT_FOUND or PLAYLIST_SAVED, kept in order of arrival.
   */
  private final List<String> broadcasts = new ArrayList<>();

  @Before
  public void setUp() throws IOException {
    harness = new AppHarness();
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
        "PLAYLIST_SAVED", "ERROR"}) {
      // Each action is the manager's prefix followed by broadcast. and the name.
      filter.addAction(Podcast33077_PlaylistManager.getActionPrefix() + "broadcast." + action);
    }
    // An intent matches only if the filter holds all of its categories, so adding the default
    // category lets intents that carry it through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String status = intent.getStringExtra(Podcast33077_PlaylistManager.EXTRA_STATUS);
        // Keeps only the text after the last dot: an action ending broadcast.ERROR with status
        // ERROR_EXPANDING is recorded as ERROR:ERROR_EXPANDING.
        broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
      }
    }, filter);
  }

  @After
  public void tearDown() {
    harness.close();
  }

  private void serveFeed(String... titlesAndUrls) {
    // Arguments alternate title and address, one pair per episode.
    harness.web.serve(FEED, 200, "application/rss+xml", AppHarness.feed(titlesAndUrls));
  }

  private ActivityController<Podcast33077> open() {
    ActivityController<Podcast33077> controller = Robolectric.buildActivity(Podcast33077.class).setup();
    // Settling after setup lets the load or fetch finish before the caller reads rows or
    // broadcasts.
    harness.settle();
    return controller;
  }

  private static RecyclerView recycler(Podcast33077 list) {
    return (RecyclerView) list.findViewById(R.id.recycler);
  }

  private static String rowText(Podcast33077 list, int row, int id) {
    // Row indices are indices of laid-out children, which match episode indices while the list is
    // unscrolled.
    return ((TextView) recycler(list).getChildAt(row).findViewById(id)).getText().toString();
  }

  private static List<String> titles(Podcast33077 list) {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < recycler(list).getChildCount(); i++) {
      titles.add(rowText(list, i, R.id.episode_title));
    }
    return titles;
  }

  private static View refreshActionView(Podcast33077 list) {
    // Null while idle and a ProgressBar during a refresh; the refresh test checks it before and
    // after settling.
    return list.toolbar.getMenu().findItem(R.id.refresh).getActionView();
  }

  @Test
  public void firstOpeningFetchesFeedShowsEpisodesAndSavesPlaylist() {
    // Episode addresses of their own: the cache service keeps its state in a static map.
    serveFeed("One", "http://podcast.example.com/first1.mp3", "Two", "http://podcast.example.com/first2.mp3");
    Podcast33077 list = open().get();

    // Exactly one fetch on first open. The first broadcast is NOT_FOUND because no saved file
    // exists yet; the expand and save broadcasts follow.
    assertEquals(1, harness.web.hits(FEED));
    assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", broadcasts.get(0));
    assertTrue(broadcasts.contains("PLAYLIST_EXPANDED"));
    assertTrue(broadcasts.contains("PLAYLIST_SAVED"));
    assertTrue(list.getFileStreamPath(PLAYLIST_FILE).exists());

    assertEquals(List.of("One", "Two"), titles(list));
    assertTrue(rowText(list, 0, R.id.episode_date).contains("2025"));
    // With no cache state set, the status line is GONE.
    assertEquals(View.GONE, recycler(list).getChildAt(0).findViewById(R.id.episode_status).getVisibility());

    // The row's status comes from the cache service.
    harness.service(AudioCacheService.class).setState("http://podcast.example.com/first2.mp3",
        CacheItem.Status.DOWNLOADED);
    // Rebinding the rows makes them read the new cache state; without it the row keeps its earlier
    // view.
    recycler(list).getAdapter().notifyDataSetChanged();
    harness.settle();
    assertEquals(list.getString(R.string.status_downloaded), rowText(list, 1, R.id.episode_status));
  }

  @Test
  public void openingAgainWithinADayUsesSavedPlaylistWithoutFetching() {
    serveFeed("One", "http://podcast.example.com/one.mp3");
    // The first open fetches One and saves it. The feed is then changed, so any later fetch would
    // show Changed instead.
    open().pause().stop().destroy();
    harness.settle();
    serveFeed("Changed", "http://podcast.example.com/changed.mp3");

    // In the same process the manager still holds the playlist.
    ActivityController<Podcast33077> again = open();
    assertEquals(List.of("One"), titles(again.get()));
    again.pause().stop().destroy();
    harness.settle();

    // A new process loads the saved file.
    Podcast33077_PlaylistManager.setCurrentPlaylist(null);
    broadcasts.clear();
    ActivityController<Podcast33077> restarted = open();
    // LOADED comes first and the hit count stays at 1: the saved file, under a day old, was used.
    assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
    assertEquals(List.of("One"), titles(restarted.get()));
    assertEquals(1, harness.web.hits(FEED));
    restarted.pause().stop().destroy();
    harness.settle();

    // A saved playlist older than a day is fetched again.
    File saved = harness.app.getFileStreamPath(PLAYLIST_FILE);
    // Moves the file 25 hours back, 25 * 3600 * 1000 = 90,000,000 ms, past one day;
    // setLastModified returns false if the time could not be set.
    assertTrue(saved.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
    Podcast33077_PlaylistManager.setCurrentPlaylist(null);
    // With the in-memory playlist dropped and the file stale, opening fetches again and shows
    // Changed, taking the hit count to 2.
    assertEquals(List.of("Changed"), titles(open().get()));
    assertEquals(2, harness.web.hits(FEED));
  }

  @Test
  public void refreshFetchesFeedAgainWithSpinnerAndFailureKeepsList() {
    serveFeed("One", "http://podcast.example.com/one.mp3");
    Podcast33077 list = open().get();
    assertNull(refreshActionView(list));

    serveFeed("One", "http://podcast.example.com/one.mp3", "Two", "http://podcast.example.com/two.mp3");
    // The spinner replaces the refresh icon as soon as the item is performed, before settling lets
    // the fetch finish.
    assertTrue(list.toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
    assertTrue(refreshActionView(list) instanceof ProgressBar);
    harness.settle();
    assertNull(refreshActionView(list));
    assertEquals(2, harness.web.hits(FEED));
    assertEquals(List.of("One", "Two"), titles(list));

    // A 500 status and a 200 reply that holds HTML rather than a feed. Each must report
    // ERROR_EXPANDING, clear the spinner and keep the two episodes already shown.
    for (String failure : new String[] {"500", "<html><body>Not a feed</body></html>"}) {
      if (failure.equals("500")) {
        harness.web.serve(FEED, 500, "text/plain", "Server error");
      } else {
        harness.web.serve(FEED, 200, "text/html", failure);
      }
      // Cleared on each pass, so the contains check sees only this round's broadcasts.
      broadcasts.clear();
      list.toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
      assertNotNull(refreshActionView(list));
      harness.settle();
      assertTrue(broadcasts.contains("ERROR:ERROR_EXPANDING"));
      assertNull(refreshActionView(list));
      assertEquals(List.of("One", "Two"), titles(list));
    }
  }

  @Test
  public void tapOpensEpisodeAndLongPressOpensItsMenu() {
    serveFeed("One", "http://podcast.example.com/one.mp3", "Two", "http://podcast.example.com/two.mp3");
    Podcast33077 list = open().get();

    recycler(list).getChildAt(1).performClick();
    Intent started = shadowOf(list).getNextStartedActivity();
    assertEquals(Podcast33077_Episode.class.getName(), started.getComponent().getClassName());
    // A tap on row 1 starts the episode screen with TRACK_INDEX 1.
    assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));

    assertTrue(recycler(list).getChildAt(1).performLongClick());
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(menu.isShowing());
    ListView entries = menu.getListView();
    List<String> labels = new ArrayList<>();
    for (int i = 0; i < entries.getAdapter().getCount(); i++) {
      labels.add(entries.getAdapter().getItem(i).toString());
    }
    // The whole label list is the failure message, so a missing entry shows what was offered
    // instead.
    assertTrue(labels.toString(), labels.contains(list.getString(R.string.audio_context_menu_stream)));
    assertTrue(labels.contains(list.getString(R.string.audio_context_menu_share)));
  }

  @Test
  public void optionsMenuRepeatGotoShareAndPreferences() {
    serveFeed("One", "http://podcast.example.com/one.mp3");
    Podcast33077 list = open().get();
    Menu menu = list.toolbar.getMenu();
    // The adapter's playlist is the object whose repeat mode the menu items change.
    Playlist playlist = ((PodcastAdapter) recycler(list).getAdapter()).playlist;

    int[] ids = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
    Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK,
        Playlist.RepeatMode.OFF};
    // Parallel arrays: each menu id must set the mode at the same index and store the mode's name
    // under REPEAT_MODE in that preferences file.
    for (int i = 0; i < ids.length; i++) {
      assertTrue(menu.performIdentifierAction(ids[i], 0));
      assertEquals(modes[i], playlist.repeatMode);
      assertEquals(modes[i].name(), list.getSharedPreferences("com.jalrivel.app043.SoundBoardActivity",
          Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    // With nothing playing, goto shows a toast and starts no activity.
    shadowOf(list).clickMenuItem(R.id.goto_current_track);
    assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(list).getNextStartedActivity());

    // Share sends plain text that mentions the podcast.
    assertTrue(menu.performIdentifierAction(R.id.share, 0));
    Intent share = shadowOf(list).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("text/plain", share.getType());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Podcast"));

    assertTrue(menu.performIdentifierAction(R.id.preferences, 0));
    assertEquals(PodcastPreferences.class.getName(),
        shadowOf(list).getNextStartedActivity().getComponent().getClassName());
  }

  /**
   * Only each item's uri is set, numbered from 0.mp3 up to count - 1, so indexOf can find items by
   * address.
   */
  private static Playlist playlistOf(int count) {
    Playlist playlist = new Playlist.PlaylistBuilder("Podcast33077/list", "List").build();
    for (int i = 0; i < count; i++) {
      AudioItem item = new AudioItem();
      item.uri = "http://podcast.example.com/" + i + ".mp3";
      playlist.items.add(item);
    }
    return playlist;
  }

  @Test
  public void nextAndPreviousFollowRepeatModeAndOrder() {
    Playlist playlist = playlistOf(3);
    // A new playlist has no previous item, and a manual next lands on index 0, so it starts before
    // its first item.
    assertFalse(playlist.previous());
    assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, playlist.getCurrentIndex());
    playlist.setCurrentIndex(2);
    // With repeat off, a completed last track does not advance, and the index stays at 2.
    assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(2, playlist.getCurrentIndex());

    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK replays on completion, keeping index 2, while a manual next from the last track
    // still fails; from index 0 a manual next goes to 1.
    assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(2, playlist.getCurrentIndex());
    assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
    playlist.setCurrentIndex(0);
    assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(1, playlist.getCurrentIndex());

    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    playlist.setCurrentIndex(2);
    // ALL_TRACKS wraps both ways: completion goes from 2 to 0, and previous goes from 0 back to 2.
    assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(playlist.previous());
    assertEquals(2, playlist.getCurrentIndex());

    playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
    // With three items, each of 20 manual shuffle steps must land on a different valid index than
    // the one before.
    for (int i = 0; i < 20; i++) {
      int before = playlist.getCurrentIndex();
      assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
      assertNotEquals(before, playlist.getCurrentIndex());
      assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
    }

    // An empty playlist cannot advance; getItem(-1) gives null and indexOf gives -1 for an unknown
    // address.
    assertFalse(playlistOf(0).next(Playlist.AdvanceReason.MANUAL));
    assertNull(playlist.getItem(-1));
    assertEquals(-1, playlist.indexOf("http://podcast.example.com/none.mp3"));
    assertEquals(1, playlist.indexOf("http://podcast.example.com/1.mp3"));
  }

  private static long utc(int year, int month, int day, int hour, int minute, int second) {
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    calendar.clear();
    // Calendar months are 0-based, hence month - 1; clear() first zeroes the milliseconds and
    // every other field.
    calendar.set(year, month - 1, day, hour, minute, second);
    return calendar.getTimeInMillis();
  }

  @Test
  public void dateParserReadsFeedDatesAndRejectsOthers() {
    long june10 = utc(2003, 6, 10, 4, 0, 0);
    // Every form names the same instant. 00:00 EDT at -4 h and 06:00 at +0200 are both 04:00 UTC,
    // and 23:00 on the 9th at -05:00 is 04:00 on the 10th.
    for (String text : new String[] {"Tue, 10 Jun 2003 04:00:00 GMT", "10 Jun 2003 04:00:00 GMT",
        "Tue, 10 Jun 2003 04:00 GMT", "Tue, 10 Jun 2003 00:00:00 EDT", "Tue, 10 Jun 2003 06:00:00 +0200",
        " Tue, 10 Jun 2003 04:00:00 +0000 ", "2003-06-10T04:00:00Z", "2003-06-10T04:00:00.000Z",
        "2003-06-10T06:00:00+02:00", "2003-06-09T23:00:00-05:00"}) {
      Date date = DateParser.parse(text);
      assertNotNull(text, date);
      assertEquals(text, june10, date.getTime());
    }
    // Date-only and year-only text carries no zone, so these are checked by calendar field in the
    // local zone rather than as an instant.
    Calendar local = Calendar.getInstance();
    local.setTime(DateParser.parse("2003-06-10"));
    assertEquals(10, local.get(Calendar.DAY_OF_MONTH));
    local.setTime(DateParser.parse("1999"));
    assertEquals(1999, local.get(Calendar.YEAR));

    // Null, empty, plain words, trailing text and slash-separated dates must all give null.
    for (String text : new String[] {null, "", "soon", "2003-06-10 and more", "10/06/2003"}) {
      assertNull(text, DateParser.parse(text));
    }
  }

  @Test
  public void feedItemsWithAudioBecomeEpisodesAndUnreadableFeedsGiveNone() {
    String ns = "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"";
    harness.web.serve(FEED, 200, "application/rss+xml", "<?xml version=\"1.0\"?><rss " + ns + "><channel>"
        + "<title>Show</title><itunes:author>Show host</itunes:author>"
        + "<item><title>Long</title><description><![CDATA[<p>About &amp; more</p>]]></description>"
        + "<pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate><itunes:author>Ann</itunes:author>"
        + "<itunes:duration>1:02:03</itunes:duration>"
        + "<enclosure url=\"http://podcast.example.com/long.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
        + "<item><title>Video</title><enclosure url=\"http://podcast.example.com/v.mp4\" type=\"video/mp4\"/></item>"
        + "<item><title>Text only</title></item>"
        + "<item><title>Short</title><itunes:duration>12:34</itunes:duration>"
        + "<enclosure url=\"http://podcast.example.com/short.m4a\" type=\"audio/x-m4a\"/></item>"
        + "<item><title>Seconds</title><itunes:duration>75</itunes:duration>"
        + "<enclosure url=\"http://podcast.example.com/s.mp3\" type=\"audio/mpeg\"/></item>"
        + "<item><title>Unknown</title><itunes:duration>soon</itunes:duration>"
        + "<enclosure url=\"http://podcast.example.com/u.mp3\" type=\"audio/mpeg\"/></item>"
        + "</channel></rss>");
    // Of six items, Video (a video enclosure) and Text only (no enclosure) are dropped, leaving
    // four in feed order.
    Playlist playlist = expand();
    assertEquals(4, playlist.getCount());
    AudioItem first = playlist.getItem(0);
    assertEquals("http://podcast.example.com/long.mp3", first.uri);
    assertEquals("Long", first.title);
    // CDATA content is kept as raw markup with its entity left escaped.
    assertEquals("<p>About &amp; more</p>", first.description);
    assertEquals("Tue, 10 Jun 2003 04:00:00 GMT", first.pubDate);
    assertEquals("Ann", first.artist);
    // 1:02:03 gives 3600 + 120 + 3 = 3723 seconds and 12:34 gives 754; a bare 75 stays 75, and the
    // unreadable soon gives 0.
    assertEquals(3723, first.duration);
    assertEquals(AudioItem.Type.AUDIO, first.type);
    assertEquals(754, playlist.getItem(1).duration);
    assertEquals(75, playlist.getItem(2).duration);
    assertEquals(0, playlist.getItem(3).duration);
    // The id comes from the builder; ownerId reads Podcast33077, the part before the slash.
    assertEquals("Podcast33077/list", playlist.id);
    assertEquals("Podcast33077", playlist.ownerId);

    // An HTML page, truncated XML and a 404 each make create return null rather than a partial
    // playlist.
    harness.web.serve(FEED, 200, "text/html", "<html><body><p>Moved</p></body></html>");
    assertNull(expand());
    harness.web.serve(FEED, 200, "application/rss+xml", "<rss><channel><item><title>Cut");
    assertNull(expand());
    harness.web.serve(FEED, 404, "text/plain", "Not found");
    assertNull(expand());

    Playlist.PlaylistBuilder cancelled = builder();
    // Cancelling before create makes it return null, and the builder reports itself cancelled.
    cancelled.cancel();
    assertNull(cancelled.create());
    assertTrue(cancelled.isCancelled());
  }

  private static Playlist.PlaylistBuilder builder() {
    // A single feed source on the local server, with each of its per-source values in a
    // one-element array.
    return new Playlist.PlaylistBuilder("Podcast33077/list", "List").build(
        new String[] {"http://podcast.example.com/feed.xml"}, new String[] {"Feed"},
        new String[] {"The feed"}, new String[] {"feed"});
  }

  private static Playlist expand() {
    // create returns the parsed playlist or null directly, so tests can assert on its result.
    return builder().create();
  }

  @Test
  public void playlistFileRoundTripsAndReportsMissingOrBrokenFiles() throws Exception {
    Playlist playlist = playlistOf(2);
    // A non-ASCII title, embedded quotes and a newline check that the written file escapes and
    // decodes them.
    playlist.title = "Ünïcode title";
    playlist.detailClassName = "com.jalrivel.app043.Podcast33077_Episode";
    playlist.source = "feed";
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    AudioItem item = playlist.getItem(1);
    item.title = "Two \"quoted\"";
    item.description = "Line one\nline two";
    item.pubDate = "Tue, 10 Jun 2003 04:00:00 GMT";
    item.duration = 754;
    // STREAM type and an artist left null must both survive the round trip unchanged.
    item.type = AudioItem.Type.STREAM;

    try (DataOutputStream out = new DataOutputStream(harness.app.openFileOutput("list.json", 0))) {
      new Playlist.PlaylistFile(playlist).write(out);
    }
    File file = harness.app.getFileStreamPath("list.json");
    // A fixed modification time lets the test check that load reports it in lastModified.
    assertTrue(file.setLastModified(1700000000000L));
    Playlist.PlaylistFile loaded = new Playlist.PlaylistFile();
    loaded.load(harness.app, "list.json");
    assertEquals(1700000000000L, loaded.lastModified);
    // Rebuilt from the loaded file: folder comes back as Podcast33077 and groupId as null.
    Playlist copy = new Playlist(loaded, harness.app);

    assertTrue(copy.matches(playlist));
    assertEquals(playlist.title, copy.title);
    assertEquals(playlist.path, copy.path);
    assertEquals("Podcast33077", copy.folder);
    assertEquals(playlist.ownerId, copy.ownerId);
    assertEquals(playlist.detailClassName, copy.detailClassName);
    assertEquals("feed", copy.source);
    assertNull(copy.groupId);
    assertEquals(playlist.createdTime, copy.createdTime);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
    assertEquals(2, copy.getCount());
    AudioItem back = copy.getItem(1);
    assertEquals(item.uri, back.uri);
    assertEquals(item.title, back.title);
    assertEquals(item.description, back.description);
    assertEquals(item.pubDate, back.pubDate);
    assertNull(back.artist);
    assertEquals(754, back.duration);
    assertEquals(AudioItem.Type.STREAM, back.type);

    try {
      new Playlist.PlaylistFile().load(harness.app, "absent.json");
      fail();
    } catch (FileNotFoundException expected) {
      // reported as NOT_FOUND by the manager
    }
    try (FileOutputStream out = harness.app.openFileOutput("broken.json", 0)) {
      // Truncated JSON makes load throw an IOException and leaves the file's state at ERROR.
      out.write("{\"id\": \"x\", \"items\": [".getBytes("UTF-8"));
    }
    Playlist.PlaylistFile broken = new Playlist.PlaylistFile();
    try {
      broken.load(harness.app, "broken.json");
      fail();
    } catch (IOException expected) {
      assertEquals(Playlist.PlaylistFile.PlaylistFileState.ERROR, broken.state);
    }
  }
}
