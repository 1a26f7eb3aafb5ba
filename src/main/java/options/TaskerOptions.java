package options;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.garbelio.ipwebcamftp.activities.DropboxFileworksAuth;
import com.garbelio.ipwebcamftp.activities.EmailFileworksAuth;
import com.garbelio.ipwebcamftp.activities.FtpFileworksAuth;
import com.garbelio.ipwebcamftp.activities.SdCardFileworksAuth;
import com.garbelio.ipwebcamftp.activities.SftpFileworksAuth;
import com.garbelio.webcam.R;

import java.util.HashMap;

import settings.TaskerKeys;

/**
 * The Tasker upload action's settings ({@link TaskerKeys#KEYS}): the uploader, chosen through its
 * setup screen, the file, its name on the server, and a mail's subject and text.
 */
public class TaskerOptions extends Fragment {
    /**
     * Parallel to NAMES: the dialog's choice indexes both, so order and length must match.
     */
    static final Class[] SETUP = {FtpFileworksAuth.class, SftpFileworksAuth.class, EmailFileworksAuth.class,
            DropboxFileworksAuth.class, SdCardFileworksAuth.class};
    static final int[] NAMES = {R.string.ftp_uploader, R.string.sftp_uploader, R.string.email_uploader,
            R.string.dropbox_uploader, R.string.sdcard_uploader};

    public HashMap<String, String> values = new HashMap<>();
    Button uploader;

    public TaskerOptions() {
        // Every action key starts as "", never missing.
        for (String key : TaskerKeys.KEYS) values.put(key, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        LinearLayout form = new LinearLayout(inflater.getContext());
        form.setOrientation(LinearLayout.VERTICAL);
        uploader = new Button(inflater.getContext());
        // uploader must be assigned before showUploader sets its text.
        showUploader();
        uploader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence[] names = new CharSequence[NAMES.length];
                for (int i = 0; i < names.length; i++) names[i] = getString(NAMES[i]);
                new AlertDialog.Builder(getActivity()).setTitle(R.string.choose_uploader)
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Request code 1, which onActivityResult does not check.
                                startActivityForResult(new Intent(getActivity(), SETUP[which]), 1);
                            }
                        }).show();
            }
        });
        form.addView(uploader);
        String[] fields = {"file", "targetName", "emailSubj", "emailMessage"};
        int[] hints = {R.string.upload_file, R.string.target_name, R.string.email_subject, R.string.email_message};
        for (int i = 0; i < fields.length; i++) {
            final String key = fields[i];
            EditText field = new EditText(inflater.getContext());
            field.setHint(hints[i]);
            // Shows values set before the view was created.
            field.setText(values.get(key));
            field.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit is stored at once; there is no separate save.
                    values.put(key, s.toString());
                }
            });
            form.addView(field);
        }
        return form;
    }

    void showUploader() {
        String blurb = values.get("uploaderBlurb");
        // A missing or empty blurb shows the prompt instead.
        uploader.setText(blurb == null || blurb.isEmpty() ? getString(R.string.choose_uploader) : blurb);
    }

    /** A setup screen's OK: its service and token become the action's uploader. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without a token keeps the previous uploader.
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("com.garbelio.fileworks.TOKEN") == null) return;
        // The other extras are stored as they come, null included.
        values.put("package", data.getStringExtra("com.garbelio.fileworks.SERVICE_PACKAGE"));
        values.put("klass", data.getStringExtra("com.garbelio.fileworks.SERVICE_CLASS"));
        values.put("uploaderBlurb", data.getStringExtra("com.garbelio.fileworks.BLURB"));
        values.put("token", data.getStringExtra("com.garbelio.fileworks.TOKEN"));
        showUploader();
    }
}
