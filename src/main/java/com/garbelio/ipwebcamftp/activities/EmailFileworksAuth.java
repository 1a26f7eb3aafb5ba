/*
 * An activity that shows an EmailOptions fragment and, on OK, returns the fragment's settings as a
 * token, along with the package, EmailService's class name and a blurb. The settings are encoded
 * with EmailOptions.schema through TokenCodec and then TokenEncoder. Cancel returns
 * RESULT_CANCELED with no data.
 */
package com.garbelio.ipwebcamftp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.garbelio.ipwebcamftp.services.EmailService;
import com.garbelio.webcam.R;

import settings.TokenCodec;

import util.TokenEncoder;

import org.json.JSONException;

import options.EmailOptions;

public class EmailFileworksAuth extends FileworksWrapper {

    public EmailOptions emailAuthFragment = new EmailOptions();

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        final EmailFileworksAuth activity = this;
        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent ret = new Intent();
                String token;
                try {
                    token = TokenEncoder.encode(TokenCodec.encode(emailAuthFragment.settings, EmailOptions.schema));
                } catch (JSONException e) {
                    e.printStackTrace();
                    token = null;
                }
                // The caller gets the package and class needed to reach EmailService, a label for
                // display and the encoded settings.
                ret.putExtra("com.garbelio.fileworks.SERVICE_PACKAGE", activity.getPackageName())
                        .putExtra("com.garbelio.fileworks.SERVICE_CLASS", EmailService.class.getName())
                        .putExtra("com.garbelio.fileworks.BLURB", activity.getString(R.string.email_uploader))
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
        return emailAuthFragment;
    }
}
