package com.garbelio.uied.editors;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garbelio.uied.UiEditor;
import com.garbelio.webcam.R;

import serial.Codec;
import views.LoadableView;

/**
 * The whole layout of the editor (extra uied) as its spec text; OK lays out the controls of the
 * edited text in place of the editor's.
 */
public class UiSettings extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must decode to a UiEditor, or the cast throws.
        final UiEditor editor = (UiEditor) Codec.decode(getIntent().getStringExtra("uied"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final EditText spec = new EditText(this);
        spec.setText(editor.serializeControls());
        root.addView(spec);
        Button ok = new Button(this);
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walks backwards so a removal does not shift the children still to be visited.
                // Only controls are removed; other children stay.
                for (int i = editor.layoutView.getChildCount() - 1; i >= 0; i--)
                    if (editor.layoutView.getChildAt(i) instanceof LoadableView) editor.layoutView.removeViewAt(i);
                // Loaded after the removal, so the edited controls replace the old ones instead of
                // adding to them.
                editor.loadControls(spec.getText().toString());
                finish();
            }
        });
        root.addView(ok);
        setContentView(root);
    }
}
