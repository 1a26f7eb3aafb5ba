/*
 * Builds the local server settings screen: a login/password dialog preference, an IPv4/IPv6
 * primary address choice, and a misc category with the port and the public camera flag. The
 * credentials form is inflated once. Its two text fields are shared by the load listener on the
 * preference and the save listener on the dialog's OK button, so both act on one form. Values are
 * read from PrefStore when the screen is built, and changes go through the attached change
 * listeners. finishScreen is called last, after every preference is attached.
 */
package com.garbelio.webcam.configpages;

import app.settings.listeners.ConfigPageBase;
import app.settings.listeners.CredentialsLoadClick;
import app.settings.listeners.CredentialsSaveClick;
import app.settings.listeners.InvertedOptionsDialogClickListener;
import app.settings.listeners.Ipv6PrimaryChange;
import app.settings.listeners.NumericInputType;
import app.settings.listeners.OptionsDialogClickListener;
import app.settings.listeners.PortChange;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.garbelio.webcam.WebFeatures;
import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.AlertDialogPreference;
import com.garbelio.webcam.utils.PrefStore;
import com.garbelio.webcam.utils.PrefStore.BoolKey;
import com.garbelio.webcam.utils.PrefStore.IntKey;

public class LocalConfiguration extends ConfigPageBase {
	@Override
	public final void buildScreen() {
		Context context = getContext();
		PreferenceScreen screen = screens.createScreen(context);
		
		// Inflated with a null parent because the view is handed to an AlertDialog rather than
		// placed in this screen's hierarchy.
		View formView = LayoutInflater.from(context).inflate(R.layout.alert_dialog_loginpw, null);
		final EditText usernameEdit = (EditText) formView.findViewById(R.id.username_edit);
		final EditText passwordEdit = (EditText) formView.findViewById(R.id.password_edit);
		Button pwdFeaturesBtn = (Button) formView.findViewById(R.id.pwdfeatures_btn);
		Button enabledFeaturesBtn = (Button) formView.findViewById(R.id.enabledfeatures_btn);
		
		// Both feature buttons share one selection array, with one slot per feature table
		// entry; the inverted listener shows the same choices negated.
		final CharSequence[] featureNames = WebFeatures.entries.getTextArray(WebFeatures.NAME);
		boolean[] selectedFeatures = new boolean[WebFeatures.entries.size()];
		View.OnClickListener pwdFeaturesListener = new OptionsDialogClickListener(
				selectedFeatures, context, featureNames);
		View.OnClickListener enabledFeaturesListener = new InvertedOptionsDialogClickListener(
				selectedFeatures, context, featureNames);
		
		pwdFeaturesBtn.setOnClickListener(pwdFeaturesListener);
		enabledFeaturesBtn.setOnClickListener(enabledFeaturesListener);
		
		// The dialog is built once here and wrapped by AlertDialogPreference rather than rebuilt
		// per click, so every opening shows the same EditTexts.
		AlertDialog.Builder loginPwBuilder = new AlertDialog.Builder(context)
		.setTitle(R.string.login_password)
		.setView(formView)
		.setPositiveButton(R.string.ok, new CredentialsSaveClick(usernameEdit, passwordEdit));
		
		AlertDialog loginPwDialog = loginPwBuilder.create();
		
		AlertDialogPreference logindlg = new AlertDialogPreference(context, loginPwDialog);		
		logindlg.listener = new CredentialsLoadClick(usernameEdit, passwordEdit);
		logindlg.setTitle(R.string.login_password);
		logindlg.setSummary(R.string.leave_blank_if_you_don_t_need_security);
		
		screen.addPreference(logindlg);
		
		// The choice values are Boolean, false for IPv4 and true for IPv6, in the same order as
		// the labels, so the stored Ipv6Primary flag selects its entry directly.
		screen.addPreference(createListPref(R.string.addrf, -1,
				PrefStore.getBool(BoolKey.Ipv6Primary), -1,
				new Boolean[] { false, true },
				new String[] { getString(R.string.ipv4),
						getString(R.string.ipv6) }, new Ipv6PrimaryChange()));
		
		PreferenceCategory miscCategory = new PreferenceCategory(context, null);
		miscCategory.setTitle(R.string.misc);
		screen.addPreference(miscCategory);
		
		EditTextPreference portp = new EditTextPreference(context, null);
		configureEditText(portp);
		// Both the edit text and the summary show the stored port as a string, and
		// NumericInputType is applied each time the edit field is bound.
		portp.setText(String.valueOf(PrefStore.getInt(IntKey.Port)));
		portp.setOnBindEditTextListener(new NumericInputType());
		portp.setTitle(R.string.port);
		portp.setDialogTitle(R.string.port);
		portp.setDialogMessage(R.string.port_number_in_range_1024_65536);
		portp.setSummary(String.valueOf(PrefStore.getInt(IntKey.Port)));
		portp.setOnPreferenceChangeListener(new PortChange(portp));
		
		miscCategory.addPreference(portp);
		
		miscCategory.addPreference(createCheckBox(BoolKey.AllowPublic, false, R.string.this_is_a_public_camera, R.string.dont_warn_when_public_exposure_is_detected));

		finishScreen(screen);
	}
}
