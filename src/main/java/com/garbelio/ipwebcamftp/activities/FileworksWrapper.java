/*
 * Provides the container that FragmentWrapper places the fragment in. It inflates
 * fileworks_fragment_wrapper with no parent, makes that layout the content view and returns its
 * fragment_holder group.
 */
package com.garbelio.ipwebcamftp.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garbelio.webcam.R;

public abstract class FileworksWrapper extends FragmentWrapper {

    @Override
    public final ViewGroup createContainer(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fileworks_fragment_wrapper, null);
        setContentView(root);
        return root.findViewById(R.id.fragment_holder);
    }

}
