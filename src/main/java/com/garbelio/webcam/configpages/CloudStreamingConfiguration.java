/*
 * Builds the cloud streaming settings screen and runs the account flows behind it. A login or
 * sign-up dialog is rebuilt from a LoginForm each time, and button listeners start ProgressTask
 * subclasses that call the service in the background. Each task's onFinish result handler either
 * reopens the dialog with an error or moves to the next step: sign-up, then login, then device
 * registration, then a resolution check. The screen's preference fields and locale are set in
 * buildScreen and must exist before refreshToggles or the forgot-password button run, and the
 * probed resolution list is cached in a field once filled.
 */
package com.garbelio.webcam.configpages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.navigation.AppLog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceScreen;

import settings.AccountMenuClickListener;
import app.settings.listeners.DismissDialogListener;
import app.settings.listeners.CloudStreamingClickListener;
import app.settings.listeners.ConfigPageBase;
import settings.EmailPrefClickListener;
import settings.EnabledChangeListener;
import settings.HighResolutionComparator;
import settings.ResolutionComparator;

import com.garbelio.webcam.AppContextHolder;
import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.AudioCodec;
import com.garbelio.webcam.utils.AudioCodecFactory;
import com.garbelio.webcam.utils.CameraController;
import com.garbelio.webcam.utils.CameraFactory;
import com.garbelio.webcam.utils.Dimensions;
import com.garbelio.webcam.utils.ZentarixRequest;
import com.garbelio.webcam.utils.PrefStore;
import com.garbelio.webcam.utils.VideoCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import options.Column;
import ui.ProgressTask;
import options.OptionTable;

import org.json.JSONException;

public class CloudStreamingConfiguration extends ConfigPageBase
{
    @Override
    public final void buildScreen()
    {
        // Saved for the forgot-password link in showLoginDialog, which appends this language code
        // to the URL.
        locale = getResources().getConfiguration().locale;
        Context ctx = getContext();
        PreferenceScreen root = ScreenFactory.create(ctx);
        emailPref = createPreference(R.string.zentarix_login_email,
            -1, new EmailPrefClickListener(this));

        // Toggle bound to the enabled flag; its checked state is later forced from the stored flag
        // by refreshToggles.
        enabledPref = createCheckBox(PrefStore.BoolKey.ZentarixEnabled,
                false, R.string.cloud_streaming_active,
                R.string.cloud_streaming_active_desc,
                new EnabledChangeListener(this, ctx));

        PreferenceScreen cloudFaq = createPreference(R.string.cloud_faq,
                R.string.cloud_faq_desc,
                new CloudStreamingClickListener(ctx));

        root.addPreference(enabledPref);
        root.addPreference(emailPref);
        root.addPreference(cloudFaq);
        // Syncs the toggle and email summary with stored values before the screen is shown;
        // emailPref and enabledPref must already be assigned, as refreshToggles dereferences both.
        refreshToggles();
        addPreferences(root);
    }

    /**
     * Holds what a login or sign-up dialog is reopened with: the typed email and password, an
     * optional error line and which mode to show.
     */
    public static final class LoginForm
    {
        public final boolean createMode;

        public String email = "";
        public String password = "";
        /**
         * Null means the error text view stays hidden.
         */
        public String error = null;

        /**
         * Only read in create mode, where true adds the neutral button that switches to the login
         * form; set after a sign-up fails with status 10005.
         */
        public boolean allowLogIn = false;

        public LoginForm(boolean mode)
        {
            createMode = mode;
        }
    }

    /**
     * Checks the email against Android's address pattern and rejects an empty password. On failure
     * it shows a fresh dialog with the typed values and an error and returns false, because the
     * dialog button has already closed the previous one; callers should just return in that case.
     */
    public final boolean validateCredentials(boolean createMode,
            String login, String password)
    {
        boolean validEmail = Patterns.EMAIL_ADDRESS.matcher(login).matches();
        if(!validEmail)
        {
            LoginForm f = new LoginForm(createMode);
            f.email = login;
            f.password = password;
            f.error = getString(R.string.wrong_email);
            showLoginDialog(f);
            return false;
        }

        if("".equals(password))
        {
            LoginForm f = new LoginForm(createMode);
            f.email = login;
            f.password = password;
            f.error = getString(R.string.cloud_password_cannot_be_empty);
            showLoginDialog(f);
            return false;
        }
        return true;
    }

    /**
     * Shows one of two account menus: a log-out list when the stored valid flag is set, or a
     * two-line list offering account creation and login otherwise.
     */
    public static void showAccountMenu(CloudStreamingConfiguration parent)
    {
        Context ctx = parent.getContext();

        // Two resource-id columns so each option row carries a label and a subtitle.
        final Column<Integer>
            KEY_LBL = AppLog.resourceColumn(),
            KEY_SUB = AppLog.resourceColumn();

        // The flat array fills rows one value per column, giving two rows: create an account, then
        // log in.
        OptionTable menu = OptionTable.create(ctx,
                new Object[]{
                        R.string.cloud_create_an_account ,
                        R.string.cloud_create_an_account_desc,
                        R.string.cloud_log_in ,
                        R.string.cloud_log_in_desc
                },
                new Column[]{ KEY_LBL, KEY_SUB }
        );
        
        if(PrefStore.getBool(PrefStore.BoolKey.ZentarixValid)){
	        OptionTable validmenu = OptionTable.create(ctx,
	                new Object[]{
	                        R.string.cloud_log_out,
	                        R.string.cloud_log_out_desc
	                },
	                new Column[]{ KEY_LBL, KEY_SUB }
	        );

	        new AlertDialog.Builder(ctx)
	        .setTitle(R.string.zentarix_account)
	        .setItems(validmenu.getTextArray(KEY_LBL), new AccountMenuClickListener(parent, ctx))
	        .setNegativeButton(R.string.cancel, new DismissDialogListener())
	        .show();
        } else {
        // A ListView with SimpleAdapter is used instead of setItems so each entry can show its
        // subtitle under the label.
        ListView listView = new ListView(ctx);
        List<HashMap<String, Object>> listValues;
        
        // The "title" and "sub" keys must match the from-keys given to the adapter below.
        listValues = menu.toMaps(new Column[]{ KEY_LBL, KEY_SUB }, new String[] { "title", "sub" });
		listView.setAdapter(new SimpleAdapter(
			ctx, listValues, android.R.layout.simple_list_item_2,
            new String[] { "title", "sub" },
            new int[]{ android.R.id.text1, android.R.id.text2} ));

        AlertDialog dialog = new AlertDialog.Builder(ctx)
            .setNegativeButton(R.string.cancel, new DismissDialogListener())
        .setView(listView).show();

        // The listener is attached after show() because it needs the created dialog to pass along.
        listView.setOnItemClickListener(new
                ListItemClickListener(parent, dialog, menu, KEY_LBL));
        }
    }

    /**
     * Lists the seven FAQ questions; picking one opens its answer, and closing the answer with OK
     * or back reopens the list, so the user returns to the questions each time.
     */
    public static void showFaq(Context ctx)
    {
        final Column<Integer>
            KEY_TITLE = AppLog.resourceColumn(),
            KEY_MESSAGE = AppLog.resourceColumn();

        OptionTable faq = OptionTable.create(ctx, new Object[]
        {
                R.string.zentarix_faq_1, R.string.zentarix_faq_1_desc,
                R.string.zentarix_faq_2, R.string.zentarix_faq_2_desc,
                R.string.zentarix_faq_3, R.string.zentarix_faq_3_desc,
                R.string.zentarix_faq_4, R.string.zentarix_faq_4_desc,
                R.string.zentarix_faq_5, R.string.zentarix_faq_5_desc,
                R.string.zentarix_faq_6, R.string.zentarix_faq_6_desc,
                R.string.zentarix_faq_7, R.string.zentarix_faq_7_desc
        }, new Column[]{ KEY_TITLE, KEY_MESSAGE });

        new AlertDialog.Builder(ctx)
        .setItems(faq.getTextArray(KEY_TITLE),
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The message TextView only exists after show(), so it is looked up on the shown
                // dialog's result.
                TextView messageView = (TextView)
                new AlertDialog.Builder(ctx).
                    setTitle(((Integer) faq.get(which, KEY_TITLE)).intValue()).
                    setMessage(((Integer) faq.get(which, KEY_MESSAGE)).intValue()).
                    setPositiveButton(R.string.ok, new DialogInterface.
                            OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which)
                    {
                        showFaq(ctx);
                    }
                }).setOnCancelListener(new DialogInterface.
                        OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showFaq(ctx);
                    }
                })
                    .show().findViewById(android.R.id.message)
                    ;
                // Makes links inside the answer text clickable; the null check covers a dialog
                // without the standard message view.
                if(messageView != null)
                    messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        })
        .show()
        ;
    }

    /**
     * Builds and shows the login or sign-up dialog from the given form, prefilling fields and the
     * error line. Both modes share one LoginClickListener; in create mode it runs after a
     * successful sign-up, in login mode it runs from the positive button.
     */
    public final void showLoginDialog(final LoginForm f)
    {
        final Context ctx = getContext();
        AlertDialog.Builder alert = new AlertDialog.
            Builder(ctx);

        final View entryView =
                LayoutInflater.from(ctx)
                .inflate(R.layout.cloud_loginpw, null);

        // Terms text stays visible only in create mode and is made link-clickable.
        final TextView tos = (TextView)entryView.findViewById(R.id.zentarix_tos);
        tos.setMovementMethod(LinkMovementMethod.getInstance());

        final EditText edtLogin = (EditText)
            entryView.findViewById(R.id.edtLogin);
        final EditText edtPassword = (EditText)
            entryView.findViewById(R.id.edtPassword);
        final TextView txtError = (TextView)
            entryView.findViewById(R.id.txtError);

        edtLogin.setText(f.email);
        edtPassword.setText(f.password);

        if(f.error != null)
        {
            txtError.setText(f.error);
            txtError.setVisibility(View.VISIBLE);
        }
        
        // Combines the text class with the email variation so the keyboard suits address entry.
        edtLogin.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT );

        final Runnable loginClick = new LoginClickListener(this, f,
                edtLogin, edtPassword, ctx);

        if(f.createMode)
        {
            alert.setTitle(R.string.cloud_create_an_account);
            alert.setPositiveButton(R.string.cloud_create_an_account,
                    new CreateAccountClickListener(this, f, edtLogin,
                    edtPassword, ctx, loginClick));

            // Appears only after a sign-up reported an existing account, carrying the typed values
            // into a login form.
            if (f.allowLogIn)
            alert.setNeutralButton(R.string.cloud_log_in_q,
                    new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    LoginForm f;
                    f = new LoginForm(false);
                    f.email = edtLogin.getText().toString();
                    f.password = edtPassword.getText().toString();
                    showLoginDialog(f);
                }
            });
        }
        else
        {
        	// Login mode hides the terms and uses its own password hint.
        	tos.setVisibility(View.GONE);

            edtPassword.setHint(R.string.cloud_log_in_password_hint);

            alert.setTitle(R.string.cloud_log_in);
            alert.setPositiveButton(R.string.cloud_log_in,
                    new RunClickListener(loginClick));
            alert.setNegativeButton(R.string.cancel,
                    new DismissDialogListener());
            alert.setNeutralButton(R.string.forgot_password,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Opens the password recovery page in a browser, passing the lowercase
                        // language of the locale stored in buildScreen.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://go.zentarix.com/?target=password-recover&lang=" + 
                                locale.getLanguage().toLowerCase()
                                )));
                    }
                });
                
        }

        alert.setView(entryView);

        alert.show();
    }

    /**
     * Candidate video sizes, null until first probed; once filled, later checkResolution calls
     * skip opening the camera.
     */
    public ArrayList resolutions = null;

    /**
     * Runs in two passes. With no cached list it opens the default camera asynchronously and
     * returns, and the callback fills resolutions and calls this method again. With a list it
     * picks the first size whose video codec is usable, and either asks to apply it plus the fixed
     * bitrate or runs onReady straight away.
     */
    public final void checkResolution(final Runnable onReady)
    {
        final Context ctx = getContext();
        if(resolutions == null)
        {
            CameraFactory check = new CameraFactory(ctx);
            check.callback = new CameraFactory.CameraCallback()
            {
                @Override
                public void onError(Exception e)
                {
                	// Fallback when the camera cannot be opened: the only candidate becomes the
                	// currently stored video resolution.
                	CloudStreamingConfiguration parent = CloudStreamingConfiguration.this;
                	
                		parent.resolutions = new ArrayList();
		                parent.resolutions.add(PrefStore.getResolution(PrefStore.CameraMode.Video));
		                checkResolution(onReady);
                    
                }

                @Override
                public void onCameraOpened(CameraController cam)
                {
                	CloudStreamingConfiguration parent = CloudStreamingConfiguration.this;
                		
                		// Sizes are split three ways: wide and taller than 720 lines, wide up to
                		// 720, and the rest.
                		ArrayList hiRes = new ArrayList();
		                ArrayList loRes = new ArrayList();
		                ArrayList nRes = new ArrayList();
		
		                new CameraFactory(AppContextHolder.context);
		
		                try
		                {
		                    for(Object o_s: cam.getParameters().getSupportedSizes())
		                    {
		                        Dimensions s = (Dimensions)o_s;
		                        // Skipping zero height avoids dividing by zero in the aspect ratio
		                        // below.
		                        if(s.height == 0) continue;
		                        final boolean hd = s.height > 720;
		                        // Example: 1280x720 gives 1.78, wide but not over 720, so loRes;
		                        // 1920x1080 goes to hiRes; 640x480 gives 1.33, so nRes.
		                        final boolean wide = (float)s.width / s.height > 1.5;
		                        if(wide)
		                            if(hd) hiRes.add(s);
		                            else loRes.add(s);
		                        else nRes.add(s);
		                    }
		                }
		                finally
		                {
		                    // Released in finally so the camera is freed even if reading
		                    // parameters throws.
		                    cam.release();
		                }
                	
	                ResolutionComparator comp = new ResolutionComparator();
		                Collections.sort(loRes, comp);
		                Collections.sort(nRes, comp);
		                // High-resolution sizes use their own comparator, so their order can
		                // differ from the other two groups.
		                Collections.sort(hiRes, new HighResolutionComparator());
		
		                // Final order is wide-low, then wide-high, then the rest, and the
		                // selection loop below takes the first usable one, so this order decides
		                // which size is offered.
		                ArrayList all_res = new ArrayList();
		                for(Object item: loRes)
		                {
		                    Dimensions size = (Dimensions)item;
		                    all_res.add(new Dimensions(size.width, size.height));
		                }
		
		                for(Object item: hiRes)
		                {
		                    Dimensions size = (Dimensions)item;
		                    all_res.add(new Dimensions(size.width, size.height));
		                }
		
		                for(Object item: nRes)
		                {
		                    Dimensions size = (Dimensions)item;
		                    all_res.add(new Dimensions(size.width, size.height));
		                }
                	
		                parent.resolutions = all_res;
		                // The list is now set, so this call takes the selection branch.
		                checkResolution(onReady);
                }
            };
            // The callbacks run later, so onReady is never called during this pass.
            check.openCamera(CameraFactory.defaultCameraId());
        }
        else
        {
            Dimensions desired = null;
            // Below Lollipop no codec probing happens, desired stays null and falls back to the
            // current resolution.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
	            for(Object o_dim: resolutions)
	            {
	                Dimensions d = (Dimensions)o_dim;
	                VideoCodec vc = null;
	                // Creation with the same bitrate written by ApplyResolutionClickListener; a
	                // RuntimeException just marks the size unsuitable.
	                try
	                { vc = VideoCodec.create(d.width, d.height, 1200000, 0L); }
	                catch(RuntimeException ex)
	                { }
	
	                boolean suitable;
	                suitable = vc != null && vc.usable;
	                if(suitable) desired = d;
	                // Each probe codec is released whether or not it was usable, before the loop
	                // moves on or stops.
	                if(vc != null) vc.release();
	                if(desired != null) break;
	            }

            AudioCodec[] ac = {null};
            // Audio codec is created and released straight away; any RuntimeException from
            // creation is swallowed.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
	            try
	            {
	                ac[0] = AudioCodecFactory.create(0L);
	            }
	            catch (RuntimeException ex)
	            {
	            }
	            if (ac[0] != null) ac[0].release();
            }

            String message = getString(R.string.cloud_streaming_supported);
            Dimensions currRes = PrefStore.getResolution(PrefStore.CameraMode.Video);

            // With no usable size the current one is kept, so only a bitrate mismatch can trigger
            // the prompt.
            if(desired == null)
                desired = currRes;

            boolean fpsAndBitrate;
            fpsAndBitrate =
                PrefStore.getInt(PrefStore.IntKey.VideoBitrate) == 1200000;

            // Example: bitrate 1200000 and current 1280x720 equal to desired means no prompt and
            // onReady runs at once; current 1920x1080 instead shows the prompt with $NEWRES
            // replaced by 1280x720.
            if(!fpsAndBitrate || currRes.width != desired.width ||
                    currRes.height != desired.height)
            {
                message += "\n\n" + getString(R.string.
                        cloud_streaming_optimize).replace("$NEWRES",
                        Integer.toString(desired.width) +
                        "x" + Integer.toString(desired.height));

                new AlertDialog.Builder(ctx)
                .setMessage(message)
                .setPositiveButton(R.string.yes,
                        new ApplyResolutionClickListener(desired, onReady))
                .setNegativeButton(R.string.no, new RunnableClickListener(onReady))
                .show();
            }
            else
            {
                if(onReady != null) onReady.run();
            }

            // Runs right after the prompt is shown, not after the user answers it.
            refreshToggles();
        }
    }
    
    /**
     * Status codes returned by the tasks; they are boxed Integers, so comparisons with int fields
     * unbox them.
     */
    public static final Integer
            STATUS_OK = 1,
            STATUS_UNREGISTERED = 2,
            STATUS_FAILED = 3,
            STATUS_CONNECTION_ERROR = 4;

    /**
     * Checks the login credentials against the service in the background, exposing loggedIn and
     * the request for LoginResultHandler.
     */
    public final class LoginTask extends ProgressTask
    {
        public ZentarixRequest request;
        public boolean loggedIn = false;
        public Runnable onFinish;

        @Override
        public final void onPostExecute()
        {
            // onFinish runs after the superclass finishes its post-execute work; it may be null.
            super.onPostExecute();
            if(onFinish != null) onFinish.run();
        }

        public LoginTask(Context c)
        {
            super(c, R.string.contacting_zentarix);
        }

        @Override
        public final Object doInBackground(Object[] params_1)
        {
            // The cast requires execute to be given a String[] holding login then password, as
            // LoginClickListener does.
            String params[] = (String[])params_1;

            request = new ZentarixRequest();
            request.path = "sessions";
            request.addQueryParam("login", params[0]);
            request.addQueryParam("password", params[1]);

            Integer status = CloudStreamingConfiguration.STATUS_FAILED;
            loggedIn = request.execute();
            if(loggedIn)
            try
            {
                String session_id = request.response.getString("session_id");

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            // The returned status follows only the request result.
            if(loggedIn) status = STATUS_OK;
            else status = STATUS_FAILED;
            return status;
        }
    }

    /**
     * Registers this device under the account. On success uin and zentarixPassword hold the
     * credentials, and status is also kept in a field for the handlers.
     */
    public final class RosterTask extends ProgressTask
    {
        /**
         * Stays -1 until doInBackground finishes; RosterResultHandler reads it rather than the
         * returned value.
         */
        public int status = -1;
        public Context ctx;
        public String uin = null;
        public String zentarixPassword = null;
        public Runnable onFinish;
        public ZentarixRequest request;

        public final String login;

        @Override
        public final void onPostExecute()
        {
            // The feature is enabled before onFinish runs, so the result handler sees the stored
            // flags already updated.
            super.onPostExecute();
            if(status == STATUS_OK)
                setZentarixEnabled(true);
            // No null check, so onFinish must be set before the task runs.
            onFinish.run();
        }

        public RosterTask(Context c, String login)
        {
            super(c, R.string.contacting_zentarix);
            ctx = c;
            this.login = login;
        }

        @Override
        public final Object doInBackground(Object[] params_1)
        {
            // Creates the install id once from the current time in milliseconds; later runs reuse
            // the stored value.
            if("".equals(PrefStore.getString(PrefStore.StringKey.ZentarixInstallId)))
            {
                String id = Long.toString(System.currentTimeMillis());
                PrefStore.setString(PrefStore.StringKey.ZentarixInstallId, id);
            }

            Integer status = CloudStreamingConfiguration.STATUS_FAILED;

            String title = PrefStore.getAppName() + " \u2014 IP Webcam";

            // Up to 99 attempts: attempt 1 uses the plain title, later ones append a number, e.g.
            // attempt 3 sends the title followed by " [3]".
            for(int attempt = 1; attempt < 100; ++attempt)
            {
                String name = title;
                if(attempt != 1)
                    name += " [" + Integer.toString(attempt) + "]";

                request = new ZentarixRequest();
                request.path = "roster";
                request.addQueryParam("login", login);
                request.addQueryParam("name" , name);

                request.addQueryParam("deviceId", Settings.System.getString(
                        ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
                request.addQueryParam("instanceId", PrefStore.getString(PrefStore.StringKey.ZentarixInstallId));

                try
                {
                    if(request.execute())
                    {
                        // Both the number and the password must parse for success; a missing key
                        // throws JSONException and ends the loop as failed.
                        long uinValue = request.response.getLong("uin");
                        String ipw = request.response.getString("password");
                        uin = Long.toString(uinValue);
                        zentarixPassword = ipw;
                        status = STATUS_OK;
                        break;
                    }

                    // the name is taken, so try the next numbered one
                    if(request.statusCode == 10005)
                        continue;

                    // device is not registered for the given login
                    if(request.statusCode == 10004)
                    {
                        status = STATUS_UNREGISTERED;
                        break;
                    }
                }
                catch (JSONException e)
                {
                    // A JSON error is reported as progress text and the loop stops with the failed
                    // status.
                    publishProgress(new String[]{ e.toString() });
                }
                // Any other outcome ends the loop with STATUS_FAILED, so only status 10005 gets
                // another attempt.
                break;
            }
            // Stores the status in the field and returns it.
            return this.status = status;
        }

    }

    /**
     * Registers a new account in the background with the given email and password; the outcome is
     * read from created and result, not from the returned value.
     */
    public final class CreateAccountTask extends ProgressTask
    {
        public ZentarixRequest request;
        public final String password, email;
        public int result = -1;
        public Runnable onFinish;

        @Override
        public final void onPostExecute()
        {
            super.onPostExecute();
            if(onFinish != null) onFinish.run();
        }

        public boolean created;

        public CreateAccountTask(Context c, String login, String password)
        {
            super(c, R.string.cloud_creating_account);
            email = login;
            this.password = password;
        }

        @Override
        public final Object doInBackground(Object[] params_1)
        {
            Integer status = CloudStreamingConfiguration.STATUS_FAILED;
            request = new ZentarixRequest();
            request.method = "POST";
            request.path = "registration";
            request.addQueryParam("login", email);
            request.addQueryParam("password", password);
            request.addQueryParam("referral", "MTAwMDAwNzIzOTY2");
            // execute is the only input to created and result, which CreateAccountResultHandler
            // reads.
            created = request.execute();

            if(created) status = STATUS_OK;
            else status = STATUS_FAILED;
            result = status;
            return STATUS_FAILED;
        }
    }

    /**
     * Forces the toggle and email summary to the stored values; both preference fields come from
     * buildScreen, so this must not run before it.
     */
    public final void refreshToggles()
    {
        enabledPref.setChecked(PrefStore.
                getBool(PrefStore.BoolKey.ZentarixEnabled));

        emailPref.setSummary(PrefStore.getString(PrefStore.StringKey.ZentarixEmail));
    }

    public CheckBoxPreference enabledPref;
    public PreferenceScreen emailPref;
    public Locale locale;

    /**
     * Enabling sets both the enabled and valid flags and adjusts audio mode and video format;
     * disabling clears only the enabled flag, so the account stays marked valid and the log-out
     * menu still shows.
     */
    public final void setZentarixEnabled(boolean enabled)
    {
        if(enabled)
        {
            PrefStore.setBool(PrefStore.BoolKey.ZentarixEnabled, true);
            PrefStore.setBool(PrefStore.BoolKey.ZentarixValid, true);
            // Only audio mode 2 is changed; other values are left as they are.
            if(PrefStore.getInt(PrefStore.IntKey.AudioMode) == 2)
                PrefStore.setInt(PrefStore.IntKey.AudioMode, 0	);

            PrefStore.setInt(PrefStore.IntKey.VideoFormat, 4);
        }
        else
        {
            PrefStore.setBool(PrefStore.BoolKey.ZentarixEnabled, false);
        }

        refreshToggles();
    }

}
