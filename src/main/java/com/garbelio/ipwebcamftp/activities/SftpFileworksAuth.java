/*
 * An activity that shows an SftpOptions fragment and, on OK, returns the fragment's settings as a
 * token, along with the package, SftpService's class name and a blurb. The token comes from
 * TokenCodec and then TokenEncoder, with Options.TEMPLATE as the schema rather than one taken from
 * SftpOptions. Cancel returns RESULT_CANCELED with no data.
 */
package com.garbelio.ipwebcamftp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.garbelio.ipwebcamftp.services.SftpService;
import com.garbelio.webcam.R;

import settings.Options;
import settings.TokenCodec;

import util.TokenEncoder;

import org.json.JSONException;

import options.SftpOptions;

public class SftpFileworksAuth extends FileworksWrapper {

    /**
     * This is the instance that createFragment hands to the wrapper, so the settings read on OK
     * are the ones edited on screen.
     */
    public SftpOptions sftpAuthFragment = new SftpOptions();

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        final SftpFileworksAuth activity = this;
        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent ret = new Intent();
                String token;
                try {
                    // Options.TEMPLATE decides which settings are serialized; a JSONException
                    // leaves the token null.
                    token = TokenEncoder.encode(TokenCodec.encode(sftpAuthFragment.settings, Options.TEMPLATE));
                } catch (JSONException e) {
                    e.printStackTrace();
                    token = null;
                }
                // The result is RESULT_OK even when encoding failed and the token is null.
                ret.putExtra("com.garbelio.fileworks.SERVICE_PACKAGE", activity.getPackageName())
                        .putExtra("com.garbelio.fileworks.SERVICE_CLASS", SftpService.class.getName())
                        .putExtra("com.garbelio.fileworks.BLURB", activity.getString(R.string.sftp_uploader))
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
        return sftpAuthFragment;
    }
}
