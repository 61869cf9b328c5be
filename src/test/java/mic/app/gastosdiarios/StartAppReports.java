package mic.app.gastosdiarios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

import mic.app.gastosdiarios.activities.ActivitySplash;
import mic.app.gastosdiarios.files.Database;
import stubs.servers.StubServers;

/** Budgets, reports by date and by category with their graphs, and trends, on added movements. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppReports {

    private static void open(Activity main, int drawerRow, String name) throws Exception {
        shadowOf((ListView) main.findViewById(R.id.listSliderMenu)).performItemClick(drawerRow);
        for (int i = 0; i < 30; i++) {
            StartApp.idle(50);
            Thread.sleep(10);
        }
        StartApp.shot(main, name);
    }

    @Test
    public void reports() throws Exception {
        StubServers.startAll(0);
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("store_values", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("first_open", false).putBoolean("update_weeks__1", true).commit();
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        StartApp.idle(600);
        Activity main = StartApp.follow(splash, "reports-00-home");

        Database database = new Database(main);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        String[][] movements = {{"Salary", "1500", "+"}, {"Food", "120.50", "-"}, {"Home", "600", "-"},
                {"Health", "45", "-"}, {"Shopping", "80", "-"}};
        for (int m = Math.max(1, month - 3); m <= month; m++) {
            for (int i = 0; i < movements.length; i++) {
                String amount = String.valueOf(Double.parseDouble(movements[i][1]) + m * 10);
                database.writeMovement(0, "Cash", movements[i][0], amount, movements[i][2], "",
                        String.format("%02d/%02d/%d", 1 + i * 3, m, year), "10:00", "", "", true, false);
            }
        }

        open(main, 5, "reports-01-budgets");
        open(main, 7, "reports-02-by-date");
        main.findViewById(R.id.buttonGraph).performClick();
        StartApp.follow(main, "reports-03-by-date-graph");
        open(main, 8, "reports-04-by-category");
        main.findViewById(R.id.buttonGraph).performClick();
        StartApp.follow(main, "reports-05-by-category-graph");

        // Trends is for licensed users: the licence is set here, by the test.
        preferences.edit().putBoolean("daily_expenses_license", true).commit();
        open(main, 9, "reports-06-trends");
    }
}
