package settings;

import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

/**
 * The text format is typed as one line, without suggestions that would mangle the % codes.
 */
public final class TextFormatInputType implements EditTextPreference.OnBindEditTextListener {
    @Override
    public void onBindEditText(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The cursor goes to the end, so typing adds to the format rather than inserting before
        // it.
        editText.setSelection(editText.getText().length());
    }
}
