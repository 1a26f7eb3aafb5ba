package options;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import settings.TokenCodec;
import util.StateHelper;

/**
 * An uploader's settings form: one field for each entry of its token schema but the type "tt",
 * named by the field's hint; what is typed goes into the one row of {@link #settings}.
 */
public class TokenForm extends Fragment {
    public final OptionTable schema;
    public OptionTable settings;

    protected TokenForm(OptionTable schema) {
        this.schema = schema;
        // The settings columns come from the schema, so every key a field writes has a column
        // here.
        settings = OptionTable.create(null, null, TokenCodec.columns(schema));
        StateHelper.initState(null, settings, schema);
    }

    /** Keeps a typed value. */
    protected void set(Column key, String text) {
        // Integer columns take only all-digit text, so empty text or a minus sign is stored as 0.
        settings.put(0, key, key.type != Integer.class ? text : text.matches("\\d+") ? Integer.valueOf(text) : 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        LinearLayout form = new LinearLayout(inflater.getContext());
        form.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < schema.size(); i++) {
            final String name = schema.get(i, TokenCodec.NAME);
            final Column key = schema.get(i, TokenCodec.KEY);
            // An entry named "tt" gets no field, so its value in row 0 stays as set in the
            // constructor.
            if ("tt".equals(name)) continue;
            EditText field = new EditText(inflater.getContext());
            field.setHint(name);
            Object value = settings.get(0, key);
            // A missing value shows as an empty field.
            field.setText(value == null ? "" : value.toString());
            if (key.type == Integer.class) field.setInputType(InputType.TYPE_CLASS_NUMBER);
            // This runs after the number check and replaces the input type, so a field named
            // "password" is masked text even for an Integer column.
            if (name.equals("password")) field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Each edit writes the whole text into row 0 at once; there is no separate save step.
            field.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    set(key, s.toString());
                }
            });
            form.addView(field);
        }
        return form;
    }
}
