/*
 * On a preference click, fills the login and password edit fields with the strings stored in
 * PrefStore.
 */
package app.settings.listeners;

import android.widget.EditText;

import androidx.preference.Preference;

import com.garbelio.webcam.utils.PrefStore;

public final class CredentialsLoadClick implements Preference.OnPreferenceClickListener {
    public final EditText loginField;
    public final EditText passwordField;

    public CredentialsLoadClick(EditText loginField, EditText passwordField) {
        this.loginField = loginField;
        this.passwordField = passwordField;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        loginField.setText(PrefStore.getString(PrefStore.StringKey.Login));
        passwordField.setText(PrefStore.getString(PrefStore.StringKey.Password));
        // Returning false reports the click as not consumed, so the preference framework goes on
        // with its own click handling.
        return false;
    }
}
