/*
 * Runs Robolectric tests on the dashboard, the podcast list and an episode screen, checking their
 * toolbar titles, menu entries and up arrow, the dashboard's tile grid, and the share action.
 * Tests that use startDashboard keep its controller in a field so the @After method can tear it
 * down. Tests of the other screens open an AppHarness in try-with-resources instead. Navigation is
 * checked by popping intents from the shadow activity's started-activity queue, so no target
 * screen is actually run.
 */
package com.jalrivel.app043;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The dashboard, the screens' toolbars and menus, and navigation between the screens. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

  /**
   * Set only by startDashboard; it stays null in tests that build other screens, and teardown then
   * skips it.
   */
  private ActivityController<Dashboard_000> controller;

  private Dashboard_000 startDashboard() {
    // setup() takes the activity through create, start and resume. Idling the main looper then
    // runs posted work such as the RecyclerView's layout, so the tiles exist as child views when a
    // test looks for them.
    controller = Robolectric.buildActivity(Dashboard_000.class).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller.get();
  }

  /** Destroying the dashboard ends its Glide loads, which would otherwise outlive the test. */
  @After
  public void destroyDashboard() {
    if (controller != null) {
      // Steps follow the system's order; each one needs the one before it.
      controller.pause().stop().destroy();
    }
  }

  private static boolean showsUp(AppCompatActivity activity) {
    // Masking leaves only the up flag, so other display options such as a shown title don't affect
    // the answer.
    return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
  }

  @Test
  public void startShowsTitledToolbarAndPodcastTile() throws InterruptedException {
    Dashboard_000 dashboard = startDashboard();
    Toolbar toolbar = (Toolbar) dashboard.findViewById(R.id.toolbar);
    assertEquals(dashboard.getString(R.string.Dashboard_000_activity_title), toolbar.getTitle().toString());

    RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler);
    // Four spans, one item decoration and exactly one child: the podcast tile is the only tile
    // laid out.
    assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    assertEquals(1, grid.getItemDecorationCount());
    assertEquals(1, grid.getChildCount());
    TextView title = (TextView) grid.getChildAt(0).findViewById(R.id.title);
    assertEquals("Podcast", title.getText().toString());
    // The tile's placeholder image comes through Glide, which decodes it on its own threads.
    TintableImageView image = (TintableImageView) grid.getChildAt(0).findViewById(R.id.image);
    // Polls up to 50 times with 100 ms sleeps, about 5 seconds in all. The looper is idled after
    // each sleep so a result Glide posted back to the main thread reaches the view before the next
    // check.
    for (int i = 0; i < 50 && image.getDrawable() == null; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertNotNull(image.getDrawable());
  }

  @Test
  public void tappingTileOpensItsScreen() {
    Dashboard_000 dashboard = startDashboard();
    RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler);
    grid.getChildAt(0).performClick();
    // getNextStartedActivity pops the intent the tap started, so a later call no longer sees it.
    Intent started = shadowOf(dashboard).getNextStartedActivity();
    assertEquals(Podcast33077.class.getName(), started.getComponent().getClassName());

    // An unknown screen name must start nothing; the queue emptied above makes the null below
    // prove it.
    ActivityNavigator.open(dashboard, "NoSuchScreen");
    assertNull(shadowOf(dashboard).getNextStartedActivity());
  }

  @Test
  public void dashboardHasMenuButNoUp() {
    Dashboard_000 dashboard = startDashboard();
    assertNotNull(dashboard.toolbar.getMenu().findItem(R.id.share));
    // The dashboard is the root screen, so its action bar offers no up arrow.
    assertTrue(!showsUp(dashboard));
  }

  @Test
  public void upFromPodcastListOpensDashboard() throws Exception {
    // Closing the harness at the end of the block releases whatever it set up; settle runs the
    // work the new screen queued.
    try (AppHarness harness = new AppHarness()) {
      Podcast33077 list = Robolectric.buildActivity(Podcast33077.class).setup().get();
      harness.settle();
      assertEquals(list.getString(R.string.Podcast33077_activity_title), list.toolbar.getTitle().toString());
      assertNotNull(list.toolbar.getMenu().findItem(R.id.preferences));
      assertTrue(showsUp(list));

      // Up from the list starts the dashboard explicitly and finishes the list.
      shadowOf(list).clickMenuItem(android.R.id.home);
      Intent started = shadowOf(list).getNextStartedActivity();
      assertEquals(Dashboard_000.class.getName(), started.getComponent().getClassName());
      assertTrue(list.isFinishing());
    }
  }

  @Test
  public void upFromEpisodeReturnsToList() throws Exception {
    try (AppHarness harness = new AppHarness()) {
      Intent intent = new Intent(harness.app, Podcast33077_Episode.class).putExtra("TRACK_INDEX", 0);
      Podcast33077_Episode episode = Robolectric.buildActivity(Podcast33077_Episode.class, intent).setup().get();
      harness.settle();
      assertNotNull(episode.toolbar.getMenu().findItem(R.id.preferences));
      assertTrue(showsUp(episode));

      shadowOf(episode).clickMenuItem(android.R.id.home);
      // Up from an episode only finishes it, with no new activity, so the list beneath it shows
      // again.
      assertNull(shadowOf(episode).getNextStartedActivity());
      assertTrue(episode.isFinishing());
    }
  }

  @Test
  public void shareSendsPlainText() {
    Dashboard_000 dashboard = startDashboard();
    MenuItem share = dashboard.toolbar.getMenu().findItem(R.id.share);
    // performIdentifierAction returns true only when some handler consumed the item.
    assertTrue(dashboard.toolbar.getMenu().performIdentifierAction(share.getItemId(), 0));
    Intent chooser = shadowOf(dashboard).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser carries the real SEND intent under EXTRA_INTENT, so the type and text are
    // checked on that inner intent.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(dashboard.getString(R.string.Dashboard_000_activity_title)));
  }
}
