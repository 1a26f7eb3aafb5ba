/*
 * An activity that shows a DropboxOptions fragment and, on OK, returns an encoded token and the
 * details of DropboxService to its caller. The OK handler first stores the fragment's current
 * secret in the token table under DropboxOptions.accessKey. It then encodes the table with
 * DropboxOptions.schema through TokenCodec and TokenEncoder, in that order. The result names this
 * package, the service class and a blurb string. Cancel returns RESULT_CANCELED with no data.
 */
package com.garbelio.ipwebcamftp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.garbelio.ipwebcamftp.services.DropboxService;
import com.garbelio.webcam.R;

import settings.TokenCodec;

import util.TokenEncoder;

import options.DropboxOptions;

public class DropboxFileworksAuth extends FileworksWrapper {
    public DropboxOptions dropboxAuthFragment = new DropboxOptions();

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        final DropboxFileworksAuth activity = this;
        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent ret = new Intent();
                // Row 0 of the token table gets the secret's value as it stands at click time.
                dropboxAuthFragment.token.put(0, DropboxOptions.accessKey, dropboxAuthFragment.secret.value);
                String token;
                try {
                    token = TokenEncoder.encode(TokenCodec.encode(dropboxAuthFragment.token, DropboxOptions.schema));
                } catch (Exception e) {
                    Log.e(dropboxAuthFragment.logTag, "serialize failed", e);
                    token = null;
                }
                ret.putExtra("com.garbelio.fileworks.SERVICE_PACKAGE", activity.getPackageName())
                        .putExtra("com.garbelio.fileworks.SERVICE_CLASS", DropboxService.class.getName())
                        .putExtra("com.garbelio.fileworks.BLURB", activity.getString(R.string.dropbox_uploader))
                        .putExtra("com.garbelio.fileworks.TOKEN", token);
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
        return dropboxAuthFragment;
    }
}
