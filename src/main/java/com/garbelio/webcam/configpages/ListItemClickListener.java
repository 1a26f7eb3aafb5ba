package com.garbelio.webcam.configpages;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.garbelio.webcam.R;

import options.Column;
import options.OptionTable;

/**
 * The account menu without an account: the picked row opens the create-account or the login form.
 */
public final class ListItemClickListener implements AdapterView.OnItemClickListener {
    public final CloudStreamingConfiguration page;
    public final AlertDialog dialog;
    public final OptionTable menu;
    public final Column<Integer> labelKey;

    public ListItemClickListener(CloudStreamingConfiguration page, AlertDialog dialog, OptionTable menu,
                                 Column<Integer> labelKey) {
        this.page = page;
        this.dialog = dialog;
        this.menu = menu;
        this.labelKey = labelKey;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Closing the menu first leaves only the form's dialog showing.
        dialog.dismiss();
        // Every row other than the create-account label opens the login form; labelKey must hold
        // Integer string resource ids for this cast.
        boolean create = (Integer) menu.get(position, labelKey) == R.string.cloud_create_an_account;
        page.showLoginDialog(new CloudStreamingConfiguration.LoginForm(create));
    }
}
