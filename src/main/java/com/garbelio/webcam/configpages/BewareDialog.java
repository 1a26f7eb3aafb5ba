/*
 * Screen that shows the fake-copies warning. Both rate controls open the app's store listing, and
 * the checkbox controls through PrefStore whether the warning is shown again.
 */
package com.garbelio.webcam.configpages;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.ActivityHelper;
import com.garbelio.webcam.utils.PrefStore;
import com.garbelio.webcam.utils.PrefStore.BoolKey;

/**
 * Warns about fake copies of the app and links to its store page.
 */
public class BewareDialog extends Activity {
	public static final int DEFAULT_CODE = 0;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.applyTitle(this, R.string.beware_of_fakes);
		setContentView(R.layout.fakes);		
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The store app URI is tried first. If no activity handles it, the same intent is
				// retried with the web listing URI, and only if that also fails does a short toast
				// appear, so ActivityNotFoundException never escapes the click.
				Intent rateItIntent = new Intent(Intent.ACTION_VIEW);
                rateItIntent.setData(Uri.parse("market://details?id=com.garbelio.webcam"));
                try {
                	BewareDialog.this.startActivity(rateItIntent);
                } catch (ActivityNotFoundException e) {
                	rateItIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.garbelio.webcam"));
                    try {
                    	BewareDialog.this.startActivity(rateItIntent);
                    } catch (ActivityNotFoundException e2) {
                    	Toast.makeText(BewareDialog.this, 
                    			"Could not open Android market, please install the market app.", 
                                Toast.LENGTH_SHORT).show();
                    }
                }
			}			
		};
		
		findViewById(R.id.rate_button).setOnClickListener(listener);
		findViewById(R.id.rate_imgbtn).setOnClickListener(listener);
		
		CheckBox checkBox = (CheckBox) findViewById(R.id.dontShowAgain);
		// The box shows the inverse of ShowBeware, matching BewareCheckedListener, which stores
		// the inverse of the box. The listener is attached after setChecked, so setting the
		// initial state does not trigger a write.
		checkBox.setChecked(!PrefStore.getBool(BoolKey.ShowBeware));
		checkBox.setOnCheckedChangeListener(new BewareCheckedListener());		
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Any options item, including the action bar home item, closes the screen.
		finish();
		return super.onOptionsItemSelected(item);
	}
}
