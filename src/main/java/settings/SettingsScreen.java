package settings;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.garbelio.webcam.utils.PrefStore;

import java.util.List;

/**
 * Base of every settings page: a preference fragment whose pages build their preferences in
 * {@link #buildScreen()}. Preferences are not persisted by androidx; each one shows the value
 * read from {@link PrefStore} and hands changes to its listener, which stores them.
 */
public abstract class SettingsScreen extends PreferenceFragmentCompat {

    /** Told of a list or numeric value; firstRun is true when only the summary is to be set. */
    public interface PreferenceChangeListener {
        /**
         * For a numeric entry index is -1; on first run newValue is the raw stored value, and on a
         * change it is the entered Integer.
         */
        void onValueChange(Preference pref, Object newValue, int index, String displayValue, boolean firstRun);
    }

    /** Told after a checkbox has stored its new state. */
    public interface PreferenceCheckListener {
        void onCheckedChange(PreferenceItem pref, boolean checked);
    }

    /** A checkbox bound to a {@link PrefStore.BoolKey}. */
    public static class PreferenceItem extends CheckBoxPreference {
        public final PrefStore.BoolKey key;
        public final PreferenceCheckListener listener;

        public PreferenceItem(Context context, PrefStore.BoolKey key, PreferenceCheckListener listener) {
            super(context, null);
            this.key = key;
            this.listener = listener;
        }

        @Override
        protected void onClick() {
            // super.onClick toggles the box first, so isChecked() below is already the new state.
            super.onClick();
            // Stored before the listener runs, so the listener reads the new value from PrefStore.
            PrefStore.setBool(key, isChecked());
            if (listener != null) listener.onCheckedChange(this, isChecked());
        }
    }

    /**
     * Each screen gets a PreferenceManager of its own, so setPreferenceScreen points that
     * manager's dialog listener at the page.
     */
    public static final class ScreenFactory {
        public static PreferenceScreen createScreen(Context context) {
            return create(context);
        }

        public static PreferenceScreen create(Context context) {
            return new PreferenceManager(context).createPreferenceScreen(context);
        }
    }

    public final ScreenFactory screens = new ScreenFactory();

    public abstract void buildScreen();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Pages set their own screen inside buildScreen; rootKey plays no part.
        buildScreen();
    }

    /**
     * Screens come from ScreenFactory on a PreferenceManager of their own: that manager is pointed
     * at this page, so that a tap on a list or text entry opens its dialog here.
     */
    @Override
    public void setPreferenceScreen(PreferenceScreen screen) {
        // A null screen gets no listener and still reaches super.
        if (screen != null) screen.getPreferenceManager().setOnDisplayPreferenceDialogListener(this);
        super.setPreferenceScreen(screen);
    }

    /** The dialog finds its entry by key: an entry without one is keyed by its title. */
    @Override
    public void onDisplayPreferenceDialog(Preference pref) {
        // Two keyless entries with the same title get the same key.
        if (pref.getKey() == null) pref.setKey("entry:" + pref.getTitle());
        super.onDisplayPreferenceDialog(pref);
    }

    public final Context requireActivityContext() {
        return requireActivity();
    }

    public final FragmentActivity getHostActivity() {
        return getActivity();
    }

    /**
     * attachScreen, finishScreen and addPreferences all set the screen, so each call replaces the
     * one set before.
     */
    public final void attachScreen(PreferenceScreen screen) {
        setPreferenceScreen(screen);
    }

    public final void finishScreen(PreferenceScreen screen) {
        setPreferenceScreen(screen);
    }

    public final void addPreferences(PreferenceScreen screen) {
        setPreferenceScreen(screen);
    }

    /**
     * The box shows what PrefStore holds for the key; title or summary -1 leaves that text unset.
     */
    public final CheckBoxPreference checkBoxWithListener(PrefStore.BoolKey key, boolean def, int title, int summary,
                                                         PreferenceCheckListener listener) {
        PreferenceItem item = new PreferenceItem(requireContext(), key, listener);
        // Not persistent, so androidx stores nothing; PreferenceItem.onClick writes the state to
        // PrefStore.
        item.setPersistent(false);
        item.setChecked(PrefStore.getBool(key));
        setTexts(item, title, summary);
        return item;
    }

    public final CheckBoxPreference checkBox(PrefStore.BoolKey key, boolean def, int title, int summary) {
        return checkBoxWithListener(key, def, title, summary, null);
    }

    public final CheckBoxPreference createCheckBox(PrefStore.BoolKey key, boolean def, int title, int summary) {
        return checkBoxWithListener(key, def, title, summary, null);
    }

    public final CheckBoxPreference createCheckBox(PrefStore.BoolKey key, boolean def, int title, int summary,
                                                   PreferenceCheckListener listener) {
        return checkBoxWithListener(key, def, title, summary, listener);
    }

    /**
     * A numeric entry for an {@link PrefStore.IntKey}, keyed by it and showing the stored value in the key's
     * unit; the listener gets the entered Integer.
     */
    public final EditTextPreference editTextPref(int title, int dialogMessage, PrefStore.IntKey key,
                                                 PreferenceChangeListener listener) {
        EditTextPreference pref = new EditTextPreference(requireContext(), null);
        preparePreference(pref);
        pref.setKey(key.name());
        // Integer division by the key's unit, e.g. a stored 2500 with unit 1000 shows "2".
        String current = String.valueOf(PrefStore.getInt(key) / key.unit);
        pref.setText(current);
        setTexts(pref, title, -1);
        pref.setDialogTitle(title);
        if (dialogMessage != -1) pref.setDialogMessage(dialogMessage);
        // Digits only: no sign or decimal point can be typed.
        pref.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
        // Runs once while building so the listener can set the summary; it gets the raw stored
        // value but the divided text.
        listener.onValueChange(pref, PrefStore.getInt(key), -1, current, true);
        pref.setOnPreferenceChangeListener((p, value) -> {
            try {
                // Text that is no int, such as empty or too large, is refused, and the dialog's
                // old text stays.
                listener.onValueChange(p, Integer.valueOf((String) value), -1, (String) value, false);
            } catch (NumberFormatException e) {
                return false;
            }
            ((EditTextPreference) p).setText(String.valueOf(PrefStore.getInt(key) / key.unit));
            // False keeps androidx from setting the typed text over the value set above.
            return false;
        });
        return pref;
    }

    public final EditTextPreference createNumericPref(int title, int dialogMessage, PrefStore.IntKey key,
                                                      PreferenceChangeListener listener) {
        return editTextPref(title, dialogMessage, key, listener);
    }

    public final void preparePreference(EditTextPreference pref) {
        pref.setPersistent(false);
        pref.setIconSpaceReserved(false);
    }

    public final void configureEditText(EditTextPreference pref) {
        preparePreference(pref);
    }

    public final PreferenceScreen clickPref(int title, int summary, Preference.OnPreferenceClickListener click) {
        // A screen with no children serves as a plain clickable row.
        PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(requireContext());
        setTexts(pref, title, summary);
        pref.setOnPreferenceClickListener(click);
        return pref;
    }

    public final PreferenceScreen createActionPref(int title, int summary, Preference.OnPreferenceClickListener click) {
        return clickPref(title, summary, click);
    }

    public final PreferenceScreen createPreference(int title, int summary, Preference.OnPreferenceClickListener click) {
        return clickPref(title, summary, click);
    }

    /**
     * A list of values with their labels. An index of -1 means the entry is found by value; values
     * may be null, and the listener then gets the index as the value.
     */
    public final ListPreference listPref(int title, int summary, Object current, int index, Object[] values,
                                         CharSequence[] labels, PreferenceChangeListener listener) {
        ListPreference pref = new ListPreference(requireContext(), null);
        pref.setPersistent(false);
        setTexts(pref, title, summary);
        pref.setDialogTitle(title);
        // The entry values are the indexes as strings ("0", "1", ...), so a chosen value parses
        // back to an index into values and labels.
        String[] keys = new String[labels.length];
        for (int i = 0; i < keys.length; i++) keys[i] = String.valueOf(i);
        pref.setEntries(labels);
        pref.setEntryValues(keys);
        if (index == -1 && values != null) {
            // The last equal value wins when values repeat; a current matching none leaves index
            // at -1.
            for (int i = 0; i < values.length; i++) if (values[i].equals(current)) index = i;
        }
        // An index out of range selects nothing, and the listener gets no first-run call.
        if (index >= 0 && index < labels.length) {
            pref.setValueIndex(index);
            listener.onValueChange(pref, values == null ? (Object) index : values[index], index,
                    labels[index].toString(), true);
        }
        pref.setOnPreferenceChangeListener((p, value) -> {
            // The value is one of the index strings set above, so it always parses.
            int i = Integer.parseInt((String) value);
            ((ListPreference) p).setValueIndex(i);
            // The listener may put the previous choice back, so the new one is set before it runs.
            listener.onValueChange(p, values == null ? (Object) i : values[i], i, labels[i].toString(), false);
            // False: androidx stores nothing, since the index was set above.
            return false;
        });
        return pref;
    }

    public final ListPreference createListPref(int title, int summary, Object current, int index, Object[] values,
                                               CharSequence[] labels, PreferenceChangeListener listener) {
        return listPref(title, summary, current, index, values, labels, listener);
    }

    public final ListPreference dropdownPref(int title, int summary, int current, int index, List<Integer> values,
                                             List<String> labels, PreferenceChangeListener listener) {
        // current is boxed to an Integer, so it matches the boxed values through Integer.equals.
        return listPref(title, summary, current, index, values.toArray(), labels.toArray(new String[0]), listener);
    }

    private static void setTexts(Preference pref, int title, int summary) {
        // Rows sit flush left: no space is kept for an icon.
        pref.setIconSpaceReserved(false);
        if (title != -1) pref.setTitle(title);
        if (summary != -1) pref.setSummary(summary);
    }
}
