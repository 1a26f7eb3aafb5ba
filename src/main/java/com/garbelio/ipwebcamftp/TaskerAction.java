/*
 * An activity that edits plugin settings through a TaskerOptions fragment and returns them to the
 * host app that launched it. onCreate copies any saved values from the incoming bundle extra into
 * the fragment's map, so the screen opens with them. OK turns that same map into a result bundle.
 * If the host's capability flags include value 8, OK also lists four keys whose text the host may
 * expand. It then returns the blurb and the bundle. Cancel returns RESULT_CANCELED with no data.
 */
package com.garbelio.ipwebcamftp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garbelio.ipwebcamftp.activities.FileworksWrapper;
import com.garbelio.webcam.R;

import java.util.HashMap;

import options.TaskerOptions;

import settings.TaskerKeys;

public class TaskerAction extends FileworksWrapper {
/**
 * One instance is created with the activity and returned by createFragment, so the map that
 * onCreate fills is the same one the fragment shows and the OK handler reads.
 */
public TaskerOptions taskerFragment = new TaskerOptions();

    @Override
    public final void onCreate(Bundle bundle) {
        // Must run first: the wrapper sets the content view and attaches taskerFragment, so the
        // findViewById calls below can find the buttons.
        super.onCreate(bundle);
        final TaskerAction activity = this;
        // This is the same extra key that the OK handler writes its result bundle under; when it
        // is absent, the copy loop is skipped.
        final Bundle extras = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        HashMap<String, String> values = taskerFragment.values;
        {
            if (extras != null) {
                for (final String key : TaskerKeys.KEYS) {
                    String value = extras.getString(key);
                    // Only keys listed in TaskerKeys.KEYS that have a non-null string are
                    // copied, so unknown keys and missing keys leave the defaults alone.
                    if (value != null)
                        values.put(key, value);
                }
            }
        }

        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent ret = new Intent();
                HashMap<String, String> values = taskerFragment.values;
                final String blurb = values.get("uploaderBlurb");
                // Only the exact empty string stops here, with a toast, and the screen stays open;
                // a null blurb goes on to the result.
                if ("".equals(blurb)) {
                    Toast.makeText(activity, R.string.not_configured, Toast.LENGTH_LONG).show();
                    return;
                }
                Bundle output = new Bundle();
                // Every entry in the map is copied, not only the keys in TaskerKeys.KEYS.
                for (final String key : values.keySet())
                    output.putString(key, values.get(key));

                {
                    // The host's capability flags come from the launching intent; a missing, null
                    // or non-Integer value leaves hostCaps null, which the next step treats as no
                    // capabilities.
                    Bundle bundle = activity.getIntent().getExtras();
                    Integer hostCaps = null;
                    if (bundle != null) {
                        if (bundle.containsKey("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES")) {
                            Object caps = bundle.get("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES");
                            if (caps == null) {
                                Log.w("TaskerPlugin", "hostSupports: " + "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES" + ": null value");
                            } else if (caps.getClass() != Integer.class) {
                                Log.w("TaskerPlugin", "hostSupports: " + "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES" + ": expected " + Integer.class.getName() + ", got " + caps.getClass().getName());
                            } else {
                                hostCaps = (Integer) caps;
                            }
                        }
                    }

                    // Example: hostCaps 12 is binary 1100, and 8 & 12 = 8 > 0 gives true; hostCaps
                    // 4 gives 8 & 4 = 0, so false.
                    final boolean hostReplacesVariables = hostCaps != null && (8 & (hostCaps)) > 0;
                    if (hostReplacesVariables) {
                        final String[] keyNames = {"emailMessage", "emailSubj", "file", "targetName"};
                        {
                            {
                                StringBuilder sb = new StringBuilder();
                                for (String keyName : keyNames) {
                                    {
                                        if (keyName.contains(" "))
                                            Log.w("TaskerPlugin", "setVariableReplaceKeys: ignoring bad keyName containing space: " + keyName);
                                        else {
                                            if (sb.length() > 0)
                                                sb.append(' ');
                                            sb.append(keyName);
                                        }

                                        // This sits inside the loop, so the extra is rewritten
                                        // after each key; the final value is "emailMessage
                                        // emailSubj file targetName".
                                        if (sb.length() > 0)
                                            output.putString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS", sb.toString());
                                    }
                                }
                            }
                        }
                    }

                }

                // The blurb is the text the host shows for this configuration, and the bundle is
                // what it hands back later.
                ret.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb)
                        .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", output);
                setResult(RESULT_OK, ret);
                finish();
            }
        });

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

        @Override
        public final Fragment createFragment() {
        return taskerFragment;
    }
}
