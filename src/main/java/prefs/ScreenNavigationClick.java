package prefs;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.preference.Preference;

/**
 * Preference click that follows a navigation action from the page's own screen.
 */
public final class ScreenNavigationClick implements Preference.OnPreferenceClickListener {
    public final Fragment page;
    public final int action;

    public ScreenNavigationClick(Fragment page, int action) {
        this.page = page;
        this.action = action;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // requireView throws when the page has no view, and the action must be valid from the
        // page's own destination.
        Navigation.findNavController(page.requireView()).navigate(action);
        return true;
    }
}
