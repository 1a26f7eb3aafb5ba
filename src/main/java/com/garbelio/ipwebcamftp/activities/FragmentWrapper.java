package com.garbelio.ipwebcamftp.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Activity that shows a single fragment from createFragment in a container from createContainer.
 */
public abstract class FragmentWrapper extends FragmentActivity {

    public abstract Fragment createFragment();

    public ViewGroup createContainer(Context context) {
        LinearLayout view = new LinearLayout(this);

        view.setOrientation(LinearLayout.HORIZONTAL);
        // The container needs an id so the fragment transaction can refer to it.
        view.setId(0x45C);
        setContentView(view);
        return view;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        FragmentManager fm = getSupportFragmentManager();
        // Must run before the subclass body after super.onCreate, because it sets the content
        // view.
        ViewGroup view = createContainer(this);
        FragmentTransaction transaction = fm.beginTransaction();
        // A recreated activity gets its old fragment back from the saved state: the new one,
        // which the subclass reads, takes its place before the old one shows.
        transaction.replace(view.getId(), createFragment(), null);
        transaction.commitNow();
    }
}
