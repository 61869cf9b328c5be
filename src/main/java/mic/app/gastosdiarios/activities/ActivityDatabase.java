/*
 * Opens the backup and restore screen by passing its layout, toolbar title and fragment class to
 * the shared host setup, which adds the fragment only on a first start.
 */
package mic.app.gastosdiarios.activities;

import android.os.Bundle;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.fragments.FragmentDatabase;

/**
 * Hosts FragmentDatabase (backups and restore) under the themed toolbar.
 */
public class ActivityDatabase extends ActivityFragmentHost {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(savedInstanceState, R.layout.activity_database, R.string.dialog_database, FragmentDatabase.class);
    }
}
