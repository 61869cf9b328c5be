package mic.app.gastosdiarios.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shown by ActivitySplash when the app's resources can't be read. It builds its view in code,
 * because the resources it would need are the ones that are missing.
 */
public class ActivityAppCorrupted extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(32, 32, 32, 32);
        textView.setText("The app's files are damaged. Please install the app again.");
        setContentView(textView);
    }
}
