package com.garbelio.uied.editors;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.CameraSettings;

import actions.ActionCodec;
import actions.ActionSpec;
import options.OptionTable;
import serial.Codec;
import serial.Loadable;
import views.LoadableView;

/**
 * Edits one control of the custom interface (extra control_object) as its options, e.g.
 * "(caption,Zoom)(action,camera_action)(camera_action,range)(cam_setting,zoom)". For a control
 * (control_type 1) the camera's setting names (extra camera_settings) are listed as a help. OK
 * loads the options into the control.
 */
public class ControlEditor extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extra does not decode to a LoadableView, the box starts empty.
        final Object control = Codec.decode(getIntent().getStringExtra("control_object"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final EditText options = new EditText(this);
        if (control instanceof LoadableView) options.setText(((LoadableView) control).getOptions().toSpec());
        root.addView(options);
        OptionTable settings = (OptionTable) Codec.decode(getIntent().getStringExtra("camera_settings"));
        // control_type defaults to 2, so the names are shown only when the extra is exactly 1 and
        // the settings decode to a table.
        if (getIntent().getIntExtra("control_type", 2) == 1 && settings != null) {
            TextView names = new TextView(this);
            // Shown only as a help; the names are not checked against the entered options.
            names.setText(String.join(", ", settings.getTextArray(CameraSettings.nameColumn)));
            root.addView(names);
        }
        Button ok = new Button(this);
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the control cannot load options, OK just closes. The entered text is applied
                // only when OK is pressed.
                if (control instanceof Loadable)
                    ((Loadable) control).load(ActionSpec.of(ActionCodec.decode(options.getText().toString())));
                finish();
            }
        });
        root.addView(ok);
        setContentView(root);
    }
}
