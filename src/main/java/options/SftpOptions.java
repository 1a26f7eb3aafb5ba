package options;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import settings.Options;
import support.SshKeys;

/**
 * The SFTP uploader's settings (schema {@link Options#TEMPLATE}), and the app's public key, which
 * the server must accept.
 */
public class SftpOptions extends TokenForm {
    public SftpOptions() {
        super(Options.TEMPLATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // The base view must be a LinearLayout for this cast.
        LinearLayout form = (LinearLayout) super.onCreateView(inflater, container, state);
        TextView key = new TextView(inflater.getContext());
        key.setTextIsSelectable(true);
        // The key is stored in Base64 and shown decoded. It is selectable so it can be copied to
        // the server.
        key.setText(new String(Base64.decode(SshKeys.publicKey.get(), Base64.NO_WRAP)));
        form.addView(key);
        return form;
    }
}
