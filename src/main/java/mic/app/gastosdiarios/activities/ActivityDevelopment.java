/*
 * Opens the contact screen through the shared host setup, which applies the themed toolbar and
 * back arrow and adds the fragment unless the activity is being recreated.
 */
package mic.app.gastosdiarios.activities;

import android.os.Bundle;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.fragments.FragmentDevelopment;

/**
 * Hosts FragmentDevelopment (contact, suggestions and translations) under the themed toolbar.
 */
public class ActivityDevelopment extends ActivityFragmentHost {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(savedInstanceState, R.layout.activity_development, R.string.title_contact, FragmentDevelopment.class);
    }
}
