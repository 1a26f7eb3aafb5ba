package com.garbelio.webcam.configpages;

import android.content.Context;

import androidx.preference.Preference;

/**
 * Rebuilds the thumbnails of the recorded videos in the background.
 */
public final class RebuildThumbnailsClick implements Preference.OnPreferenceClickListener {
    public final Context context;

    public RebuildThumbnailsClick(Context context) {
        this.context = context;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        new RecorderConfiguration.ThumbnailMigrationTask(context).execute();
        // Returning true marks the click as handled, so the preference takes no default action of
        // its own.
        return true;
    }
}
