package mic.app.gastosdiarios;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

import mic.app.gastosdiarios.files.Database;
import stubs.servers.StubServers;

/** Budgets, reports by date and by category with their graphs, and trends, on added movements. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppReports {

    @Test
    public void reports() throws Exception {
        StubServers.startAll(0);
        Activity main = StartApp.openMain("reports-00-home");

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

        StartApp.drawer(main, 5, "reports-01-budgets");
        StartApp.drawer(main, 7, "reports-02-by-date");
        main.findViewById(R.id.buttonGraph).performClick();
        StartApp.follow(main, "reports-03-by-date-graph");
        StartApp.drawer(main, 8, "reports-04-by-category");
        main.findViewById(R.id.buttonGraph).performClick();
        StartApp.follow(main, "reports-05-by-category-graph");

        // Trends is for licensed users: the licence is set here, by the test.
        StartApp.prefs().edit().putBoolean("daily_expenses_license", true).commit();
        StartApp.drawer(main, 9, "reports-06-trends");
    }
}
