/*
 * Builds the self-ad view from the selfad layout: seven ad strings rotate in a TextSwitcher, and
 * the get button either opens the pro dialog or is hidden in favour of a label.
 */
package com.garbelio.webcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextSwitcher;

import com.garbelio.webcam.utils.PrefStore;

public final class SelfAdViewFactory {
    public static View createView(Activity activity, int n) {
        Context context = activity;
        View view = activity.getLayoutInflater().inflate(R.layout.selfad, null);
        String[] stringArray = {activity.getString(R.string.ad_text_1), activity.getString(R.string.ad_text_2),
                activity.getString(R.string.ad_text_3), activity.getString(R.string.ad_text_4),
                activity.getString(R.string.ad_text_5), activity.getString(R.string.ad_text_6),
                activity.getString(R.string.ad_text_7)};
        View button = (Button) view.findViewById(R.id.btnGet);
        // Only n == 1 wires the button to the pro dialog; any other value makes the button
        // INVISIBLE (4) and the label VISIBLE (0).
        if (n == 1) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view2) {
                    PrefStore.addProButtons(context, new AlertDialog.Builder(context).setMessage(R.string.pro_desc))
                            .show();
                }
            });
        } else {
            button.setVisibility(4);
            view.findViewById(R.id.lblGet).setVisibility(0);
        }
        TextSwitcher textSwitcher = (TextSwitcher) view.findViewById(R.id.textSwitcher);
        textSwitcher.setText(stringArray[0]);
        // Shows the next ad text every five seconds while the view is still attached
        textSwitcher.postDelayed(new Runnable() {
            // Starts at 1 because text 0 is set directly before the first post.
            public int index = 1;

            @Override
            public final void run() {
                if (textSwitcher.getParent() == null) {
                    return;
                }
                textSwitcher.setText(stringArray[this.index]);
                // Rotation ends on the last text without wrapping: run k at about 5k seconds shows
                // text k, so text 6 appears near 30 s, index becomes 7 and nothing is reposted.
                if (++this.index < stringArray.length) {
                    textSwitcher.postDelayed(this, 5000L);
                }
            }
        }, 5000L);
        return view;
    }
}
