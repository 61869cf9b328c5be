package mic.app.gastosdiarios;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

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
        Activity main = StartApp.openMain("40-home-start");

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

        StartApp.drawer(main, 1, "41-home-cards");
        RecyclerView cards = main.findViewById(R.id.recyclerView);
        cards.scrollBy(0, 560);
        StartApp.shot(main, "42-home-records");
        cards.scrollBy(0, 1100);
        StartApp.shot(main, "43-home-categories");
    }
}
