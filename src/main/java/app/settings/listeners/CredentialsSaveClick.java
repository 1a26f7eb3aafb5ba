/*
 * Dialog button listener that writes the current text of the login and password fields into
 * PrefStore.
 */
package app.settings.listeners;

import android.content.DialogInterface;
import android.widget.EditText;

import com.garbelio.webcam.utils.PrefStore;

public final class CredentialsSaveClick implements DialogInterface.OnClickListener {
    public final EditText loginField;
    public final EditText passwordField;

    public CredentialsSaveClick(EditText loginField, EditText passwordField) {
        this.loginField = loginField;
        this.passwordField = passwordField;
    }

    /**
     * The which argument is not checked, so the save runs for whichever button this listener is
     * attached to.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        PrefStore.putString(PrefStore.StringKey.Login, loginField.getText().toString());
        PrefStore.putString(PrefStore.StringKey.Password, passwordField.getText().toString());
    }
}
