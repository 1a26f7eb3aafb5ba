package app.settings.listeners;

import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

/**
 * When the edit box is bound, sets it to the plain number input class, with no signed or decimal
 * flags.
 */
public final class NumericInputType implements EditTextPreference.OnBindEditTextListener {
    @Override
    public void onBindEditText(EditText edit) {
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
    }
}
