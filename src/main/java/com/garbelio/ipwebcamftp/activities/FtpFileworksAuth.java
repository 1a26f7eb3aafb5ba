/*
 * An activity that shows an FtpOptions fragment and, on OK, returns the fragment's settings as a
 * token, along with the package, FtpService's class name and a blurb. The settings are encoded
 * with FtpOptions.schema through TokenCodec and then TokenEncoder. Cancel returns RESULT_CANCELED
 * with no data.
 */
package com.garbelio.ipwebcamftp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.garbelio.ipwebcamftp.services.FtpService;
import com.garbelio.webcam.R;

import settings.TokenCodec;

import util.TokenEncoder;

import org.json.JSONException;

import options.FtpOptions;

public class FtpFileworksAuth extends FileworksWrapper {

    public FtpOptions ftpAuthFragment = new FtpOptions();

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        final FtpFileworksAuth activity = this;
        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent ret = new Intent();
                String token;
                try {
                    token = TokenEncoder.encode(TokenCodec.encode(ftpAuthFragment.settings, FtpOptions.schema));
                } catch (JSONException e) {
                    e.printStackTrace();
                    token = null;
                }
                ret.putExtra("com.garbelio.fileworks.SERVICE_PACKAGE", activity.getPackageName())
                        .putExtra("com.garbelio.fileworks.SERVICE_CLASS", FtpService.class.getName())
                        .putExtra("com.garbelio.fileworks.BLURB", activity.getString(R.string.ftp_uploader))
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
        return ftpAuthFragment;
    }
}
