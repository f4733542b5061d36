/*
 * Screen that hosts PodcastPreferencesFragment in its content area, under a toolbar used as the
 * action bar whose up arrow closes the screen. The static getDefaultPlayMode lets other code read
 * the play mode that the fragment stores, and onStop passes the stop on to PlaybackStopHelper.
 */
package com.jalrivel.app043;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
  protected Toolbar toolbar;

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_preferences_layout);

    getSupportFragmentManager().beginTransaction()
        .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }

    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      // action bar display options and title
      ab.setHomeButtonEnabled(false);
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setDisplayShowTitleEnabled(true);
      ab.setTitle(R.string.options_menu_preferences);
    }
  }


  /**
   * Reads the value the fragment's list preference keeps under PREF_DEFAULT_PLAY_MODE in the
   * default shared preferences, and returns STREAM when it is unset. The stored string must be the
   * name of a PlayMode constant, or valueOf throws IllegalArgumentException.
   */
  public static PlayMode getDefaultPlayMode(Context context){
    PlayMode result = PlayMode.STREAM;
    // default shared preferences
    final SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
    if(prefs != null){
      result = PlayMode.valueOf(prefs.getString(PodcastPreferencesFragment.PREF_DEFAULT_PLAY_MODE, PlayMode.STREAM.name()));
    }
    return result;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // Up only finishes this activity, which returns to whatever screen started it.
    if (itemId == android.R.id.home) {

      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();

    PlaybackStopHelper.onActivityStopped(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }
}
