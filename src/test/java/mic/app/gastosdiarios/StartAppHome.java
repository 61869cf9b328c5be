package mic.app.gastosdiarios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import mic.app.gastosdiarios.activities.ActivitySplash;
import mic.app.gastosdiarios.files.Database;

/**
 * Home screen: movements of the last days are added, then the user opens Home from the drawer
 * and scrolls through the cards.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppHome {

    @Test
    public void home() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("store_values", Context.MODE_PRIVATE).edit()
                .putBoolean("first_open", false).putBoolean("update_weeks__1", true).commit();
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        StartApp.idle(600);
        Activity main = StartApp.follow(splash, "40-home-start");

        Database db = new Database(main);
        String[][] movements = {{"0", "Salary", "1500", "+"}, {"0", "Food", "45.50", "-"}, {"1", "Transport", "20", "-"},
                {"2", "Home", "600", "-"}, {"3", "Health", "35", "-"}, {"4", "Shopping", "80", "-"}, {"5", "Food", "12", "-"},
                {"6", "Salary", "200", "+"}};
        for (String[] m : movements) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_YEAR, -Integer.parseInt(m[0]));
            String date = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(day.getTime());
            db.writeMovement(0, "Cash", m[1], m[2], m[3], m[1], date, "09:00 am", "", "", true, false);
        }

        ListView drawer = main.findViewById(R.id.listSliderMenu);
        shadowOf(drawer).populateItems();
        shadowOf(drawer).performItemClick(1);
        StartApp.idle(1500);
        StartApp.shot(main, "41-home-cards");
        RecyclerView cards = main.findViewById(R.id.recyclerView);
        cards.scrollBy(0, 560);
        StartApp.shot(main, "42-home-records");
        cards.scrollBy(0, 1100);
        StartApp.shot(main, "43-home-categories");
    }
}
