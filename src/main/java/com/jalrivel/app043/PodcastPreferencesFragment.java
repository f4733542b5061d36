/*
 * Preference screen built from R.xml.podcast_preferences that shows each list preference's chosen
 * entry as its summary. The play-mode summary is set in onResume. A change listener registered
 * there and removed in onPause updates the summary of any list preference that changes while the
 * screen is visible.
 */
package com.jalrivel.app043;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  public static final String PREF_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

  private ListPreference playModePreference;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.podcast_preferences);
    playModePreference = (ListPreference) findPreference(PodcastPreferencesFragment.PREF_DEFAULT_PLAY_MODE);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // findPreference returns null for keys that are not on this screen, and instanceof is false
    // for null, so such changes are ignored.
    Preference p = findPreference(key);
    if(p instanceof ListPreference) {
      ListPreference lp = (ListPreference) p;
      p.setSummary(lp.getEntry());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    playModePreference.setSummary(playModePreference.getEntry().toString());

    SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
    if(prefs != null) {
      prefs.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
    if(prefs != null) {
      prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }
}
