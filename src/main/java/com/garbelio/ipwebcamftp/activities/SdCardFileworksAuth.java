/*
 * An activity that lets the user pick a storage folder and returns it as an encoded token for
 * SdCardService. Its DocumentTreeFragment checks the storage permission, requesting it when
 * missing, and then opens the system folder picker with request code 42. The activity's
 * onActivityResult receives the pick, checks access, shows the folder name, enables OK and stores
 * the URI in sdCardState. OK encodes sdCardState with stateSchema and returns it with the service
 * details. The fragment and the activity share views through static fields, and onDestroy clears
 * these only while they still belong to its own screen.
 */
package com.garbelio.ipwebcamftp.activities;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.AppLog;

import com.garbelio.ipwebcamftp.services.SdCardService;
import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.PermissionRequester;

import options.Column;
import options.OptionTable;

import settings.TokenCodec;

import util.StateHelper;
import util.TokenEncoder;

import org.json.JSONException;

import documents.DocumentNamer;

public class SdCardFileworksAuth extends FileworksWrapper {
    /**
     * These are static so the fragment and PermissionDeniedAction can reach them; they belong to
     * the most recently created view, and are cleared when its screen is destroyed.
     */
    public static TextView statusText;
    public static Button retryButton;
    public static Button okButton;
    /**
     * The column keys that stateSchema maps to its field names, and that the code uses to read and
     * write sdCardState.
     */
    public static final Column<String> uriKey = AppLog.stringColumn();
    public static final Column<String> typeKey = AppLog.stringColumn();

    /**
     * Schema fields go in name-key-default order: uri defaults to an empty string, and doc is a
     * default for typeKey.
     */
    public static OptionTable stateSchema =
            OptionTable.create(null,
                    new Object[]{"uri", uriKey, "", "tt", typeKey, "doc"},
                    TokenCodec.SCHEMA
            );
    public DocumentNamer documentNamer;
    /**
     * Starts with no rows but with the columns of stateSchema; onCreate fills it through
     * StateHelper.initState when it is still empty.
     */
    public OptionTable sdCardState =
            OptionTable.create(null,
                    null,
                    TokenCodec.columns(stateSchema));

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 42 must match the request code in requestFolderAccess; the fragment starts the picker
        // from the activity, so the result lands here.
        if (requestCode == 42) {
            // When the picker is backed out of or cancelled, the user sees a message and can press
            // retry.
            if (resultCode != RESULT_OK) {
                statusText.setText(R.string.cancelled_by_user);
                retryButton.setVisibility(View.VISIBLE);
            } else {
                Uri tree;
                // A null intent gives a null tree, which is still passed to hasAccess; the null
                // check that follows returns before the tree is used.
                if (intent == null) {
                    tree = null;
                } else {
                    tree = intent.getData();
                }
                ContentResolver contentResolver = getContentResolver();
                if (SdCardService.hasAccess(contentResolver, tree)) {
                    if (tree == null) {
                        return;
                    }
                    // Created lazily, on the first accepted pick.
                    if (documentNamer == null)
                        documentNamer = new DocumentNamer();
                    String name = documentNamer.nameOf(tree);
                    statusText.setText(name);
                    // OK becomes usable only here, after a folder passes the access check; it
                    // starts disabled in onCreate.
                    okButton.setEnabled(true);
                    // Only the URI is stored; typeKey keeps whatever value it already had.
                    sdCardState.put(0, uriKey, tree.toString());
                }
            }
        }

    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Initial state is loaded only when the table is empty, so rows already present are kept.
        if (sdCardState.size() == 0)
            StateHelper.initState(this, sdCardState, stateSchema);
        final SdCardFileworksAuth activity = this;

        // The static field now points at this screen's button, which is the newest one.
        okButton = findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent ret = new Intent();
                String token;
                try {
                    token = TokenEncoder.encode(TokenCodec.encode(sdCardState, stateSchema));
                } catch (JSONException e) {
                    e.printStackTrace();
                    token = null;
                }
                ret.putExtra("com.garbelio.fileworks.SERVICE_PACKAGE", activity.getPackageName())
                        .putExtra("com.garbelio.fileworks.SERVICE_CLASS", SdCardService.class.getName())
                        .putExtra("com.garbelio.fileworks.BLURB", activity.getString(R.string.sdcard_uploader))
                        .putExtra("com.garbelio.fileworks.TOKEN", token);
                setResult(RESULT_OK, ret);
                finish();
            }

        });
        // Disabled until onActivityResult accepts a folder, so no token is returned before one is
        // picked.
        okButton.setEnabled(false);

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // a newer screen may have taken the fields already
        if (okButton == findViewById(R.id.button_ok)) {
            statusText = null;
            retryButton = null;
            okButton = null;
        }
    }

    @Override
    public final Fragment createFragment() {
        // A new fragment is made on each call, and its onCreateView resets the static text and
        // retry fields.
        return new DocumentTreeFragment();
    }

    public static class DocumentTreeFragment extends Fragment implements OnRequestPermissionsResultCallback {
        /** The storage permission that the app asks for (from Android 13 on, none is needed). */
        public static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        public PermissionRequester permissions = new PermissionRequester(96);

        @Override
        public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Forwards the result so the requester can run the granted or denied callback it
            // holds.
            this.permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        @Override
        public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
            super.onActivityResult(requestCode, resultCode, intent);
        }

        public final void requestFolderAccess() {
            Runnable granted = new Runnable() {
                @Override
                public final void run() {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    );
                    // The chooser wraps the tree-picking intent; starting it from the activity
                    // sends the result to the activity's onActivityResult, not to this fragment.
                    DocumentTreeFragment.this.getActivity().startActivityForResult(
                            Intent.createChooser(intent, null),
                            42
                    );
                    // Retry is hidden while the picker is open, and the cancel or denial paths
                    // show it again.
                    retryButton.setVisibility(View.GONE);
                }
            };
            PermissionDeniedAction error = new PermissionDeniedAction();
            // runtime permissions only need to be requested from Android 6.0 on
            boolean missing = false;
            // Below this level missing stays false, and granted runs at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (String permission : PERMISSIONS) {
                    if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                        missing = true;
                        // One missing permission is enough to make a request, so the loop stops at
                        // the first one.
                        break;
                    }
                }
            }
            if (missing) {
                // The requester runs granted once all are held, and error on a refusal.
                permissions.requestPermissions(this, PERMISSIONS, granted);
                permissions.deniedCallback = error;
            } else {
                granted.run();
            }
        }

        @Override
        public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            // Inflated with a null parent; the fragment system attaches the returned view.
            View view = layoutInflater.inflate(R.layout.info_fragment, null);
            // These static fields now point at this fragment's views, which PermissionDeniedAction
            // and the activity use.
            statusText = view.findViewById(R.id.textView);
            retryButton = view.findViewById(R.id.button);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    requestFolderAccess();
                }
            });
            // Below this level no picker is started, and OK stays disabled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                statusText.setText(R.string.android_lollipop_required);
            } else {
                requestFolderAccess();

            }
            return view;
        }
    }
}
