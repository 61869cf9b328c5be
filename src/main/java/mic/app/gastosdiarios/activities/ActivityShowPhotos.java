/*
 * Shows a list of photos passed in the launching intent. The photos extra is a single string that
 * functions.stringToList turns into a list for AdapterPhotos. The close action button and the back
 * key both go through onBackPressed, so every exit plays the same fade and slide animation.
 */
package mic.app.gastosdiarios.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterPhotos;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityShowPhotos extends AppCompatActivity{

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Animación salida.
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photos);

        Theme theme = new Theme(this, findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);

        // Uses the themed toolbar as the action bar with title and home controls hidden, leaving
        // only custom content.
        setSupportActionBar(theme.setToolbar(R.id.toolbar));
        ActionBar actionBar = super.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        Functions functions = new Functions(this);

        Bundle bundle = getIntent().getExtras();
        // Throws NullPointerException when the activity is started without extras.
        Objects.requireNonNull(bundle);
        List<String> photos = functions.stringToList(bundle.getString("photos"));

        theme.setActionButton(R.id.actionButtonClose).setOnClickListener(v -> onBackPressed());
        ((ListView) findViewById(R.id.listPhotos)).setAdapter(new AdapterPhotos(this, photos));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Routes back through onBackPressed for the animation and returns false for every key.
        if((keyCode == KeyEvent.KEYCODE_BACK)){
            onBackPressed();
        }
        return false;
    }

}
