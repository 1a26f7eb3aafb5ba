package com.garbelio.webcam;

import androidx.navigation.AppLog;

import com.garbelio.webcam.utils.PrefStore.BoolKey;

import options.Column;
import options.OptionTable;

/**
 * The table of web features: each row names a feature, the flag that puts it behind the login
 * and the flag that turns it off. The login dialog of LocalConfiguration edits both flags.
 */
public final class WebFeatures {
    public static final Column<Integer> NAME = AppLog.resourceColumn();
    /** Password needed for the feature. */
    public static final Column<BoolKey> loginColumn = new Column<>(BoolKey.class);
    /** Feature turned off. */
    public static final Column<BoolKey> disabledColumn = new Column<>(BoolKey.class);

    /**
     * Built once, when the class is first loaded, from AppContextHolder.context, which must
     * already be set. Each row holds name, login flag and off flag, in the column order below.
     */
    public static final OptionTable entries = OptionTable.create(AppContextHolder.context, new Object[] {
            R.string.feature_video, BoolKey.AuthVideo, BoolKey.DisableVideo,
            R.string.feature_audio, BoolKey.AuthAudio, BoolKey.DisableAudio,
            R.string.feature_photo, BoolKey.AuthPhoto, BoolKey.DisablePhoto,
            R.string.feature_control, BoolKey.AuthControl, BoolKey.DisableControl,
            R.string.feature_recordings, BoolKey.AuthRecordings, BoolKey.DisableRecordings,
    }, new Column[] { NAME, loginColumn, disabledColumn });

    private WebFeatures() {
    }
}
