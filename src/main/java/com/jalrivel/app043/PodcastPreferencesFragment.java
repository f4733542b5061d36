package com.jalrivel.app043;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  public static final String PREF_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

  private ListPreference playModePreference;

  @Override
  public final void a() {
    boolean screenChanged = false;
    if(this.a_4 == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    } else {
      PreferenceScreen screen = this.a_4.a(d_3, b());
      android.support.v7.preference.d mgr = this.a_4;
      if(screen != mgr.c) {
        if(mgr.c != null) {
          mgr.c.l();
        }
        mgr.c = screen;
        screenChanged = true;
      }

      if(screenChanged  &&  screen != null) {
        b = true;
        if(c  &&  !e.hasMessages(1)) {
          e.obtainMessage(1).sendToTarget();
        }
      }
      // Cached for onResume, which dereferences it without a null check; the preference XML must
      // define this key.
      playModePreference = (ListPreference) b().c(PodcastPreferencesFragment.PREF_DEFAULT_PLAY_MODE);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Keeps the summary of a ListPreference equal to its current entry whenever its value changes.
    Preference p = a(key);
    if(p instanceof ListPreference) {
      ListPreference lp = (ListPreference) p;
      p.a(lp.f());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Sets the summary once on resume, since changes made while paused reach no listener.
    playModePreference.a((CharSequence) playModePreference.f().toString());

    SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
    if(prefs != null) {
      prefs.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
    // Unregistered in onPause to match the registration in onResume, so no change is delivered
    // while the fragment is paused.
    if(prefs != null) {
      prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }
}
