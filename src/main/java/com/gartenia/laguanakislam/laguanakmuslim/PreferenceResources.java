/*
 * Fills the play mode list preference on a settings screen: each PlayMode constant is stored by
 * its name and paired by position with a label from play_mode_entries. Call apply only after the
 * fragment has loaded a ListPreference with the key DEFAULT_PLAY_MODE.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Gives the settings screen's play mode list its choices: each PlayMode, stored by its name and
 * shown with the label of R.array.play_mode_entries at the same position.
 */
public final class PreferenceResources {

    private PreferenceResources() {
    }

    public static void apply(PreferenceFragmentCompat fragment) {
        ListPreference playModePreference = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        PlayMode[] playModes = PlayMode.values();
        CharSequence[] values = new CharSequence[playModes.length];
        // Values follow declaration order, so the entries array must list its labels in that same
        // order.
        for (int i = 0; i < playModes.length; i++) {
            values[i] = playModes[i].name();
        }
        playModePreference.setEntries(R.array.play_mode_entries);
        playModePreference.setEntryValues(values);
    }
}
