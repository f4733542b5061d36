/*
 * Drives the settings flow through Robolectric in two stages. The list activity's toolbar menu
 * item starts PodcastPreferences, and the captured intent is then used to build that activity. The
 * test then checks the toolbar title and the up arrow. It reads the DEFAULT_PLAY_MODE list
 * preference from the fragment in podcast_pref_content and confirms that its summary and
 * getDefaultPlayMode both follow a change from STREAM to DOWNLOAD.
 */
package com.jalrivel.app043;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings: Preferences opens PodcastPreferences, whose play mode decides what Play does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  @Test
  public void preferencesShowAndChangeDefaultPlayMode() throws Exception {
    Intent opened;
    // Only the captured intent leaves this block; the harness is closed before PodcastPreferences
    // is built.
    try (AppHarness harness = new AppHarness()) {
      Podcast33077 list = Robolectric.buildActivity(Podcast33077.class).setup().get();
      harness.settle();
      list.toolbar.getMenu().performIdentifierAction(R.id.preferences, 0);
      // Robolectric records the started intent instead of launching it, so the second activity has
      // to be built from this intent by hand.
      opened = shadowOf(list).getNextStartedActivity();
      assertEquals(PodcastPreferences.class.getName(), opened.getComponent().getClassName());
    }

    PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class, opened).setup().get();
    // Idling lets posted work, such as the fragment transaction, run before the toolbar and
    // fragment are looked up.
    shadowOf(Looper.getMainLooper()).idle();
    Toolbar toolbar = (Toolbar) prefs.findViewById(R.id.toolbar);
    assertEquals(prefs.getString(R.string.options_menu_preferences), toolbar.getTitle().toString());
    // DISPLAY_HOME_AS_UP is a single bit, so masking checks it whatever other display flags are
    // set.
    assertTrue((prefs.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

    PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
        prefs.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
    ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    assertEquals("Stream", playMode.getSummary().toString());
    assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(prefs));

    // getDefaultPlayMode reads the stored value afterwards, so the new value must persist; idling
    // lets any posted summary update run first.
    playMode.setValue("DOWNLOAD");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Download, then play", playMode.getSummary().toString());
    assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(prefs));
  }
}
