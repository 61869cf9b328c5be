package mic.app.gastosdiarios.reports;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.*;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    void idle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
    }
    ActivityMain main;
    void pick(int spinner, int pos) {
        View root = main.getSupportFragmentManager().findFragmentById(R.id.frameContainer).getView();
        root.findViewById(spinner).performClick();
        idle();
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        shadowOf(lv).populateItems();
        shadowOf(lv).performItemClick(pos);
        idle();
    }
    void show(String tag) {
        View root = main.getSupportFragmentManager().findFragmentById(R.id.frameContainer).getView();
        StringBuilder b = new StringBuilder("== " + tag);
        for (int id : new int[]{R.id.spinnerType, R.id.spinnerPeriod, R.id.spinnerLeft, R.id.spinnerRight, R.id.textIncome, R.id.textExpense, R.id.textBalance}) {
            TextView t = root.findViewById(id);
            if (t != null) b.append(" | ").append(t.getVisibility() == 0 ? t.getText() : "-");
        }
        System.out.println(b);
        ListView l = root.findViewById(R.id.listReports);
        for (int i = 0; i < l.getCount(); i++) {
            Object o = l.getItemAtPosition(i);
            if (o instanceof ModelReportDouble) { ModelReportDouble m = (ModelReportDouble) o; System.out.println("   D " + m.isAd() + " " + m.getTitle() + " / " + m.getLabel() + " / " + m.getDate() + " " + m.getIncome() + " " + m.getExpense()); }
            if (o instanceof ModelReportSimple) { ModelReportSimple m = (ModelReportSimple) o; System.out.println("   S " + m.isAd() + " " + m.getConcept() + " / " + m.getLabel() + " / " + m.getDate() + " " + m.getSign() + m.getAmount()); }
            if (o instanceof ModelReportCategory) { ModelReportCategory m = (ModelReportCategory) o; System.out.println("   C " + m.getTitle() + " " + m.getAmount() + " of " + m.getTotal()); }
        }
    }

    @Test
    public void probe() {
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("store_values", 0).edit().putBoolean("first_open", false).putBoolean("update_weeks__1", true).commit();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        Database db = new Database(main);
        String acc = db.getListAccounts().get(0);
        db.writeMovement(0, acc, "Salary", "100", "+", "pay", "10/03/2024", "10:00", "", "", true, false);
        db.writeMovement(0, acc, "Food", "30", "-", "lunch", "10/03/2024", "12:00", "", "", true, false);
        db.writeMovement(0, acc, "Food", "10", "-", "snack", "20/03/2024", "12:00", "", "", true, false);
        db.writeMovement(0, acc, "Home", "20", "-", "rent", "05/05/2024", "12:00", "", "", true, false);
        db.writeMovement(0, acc, "Home", "7", "-", "old", "05/05/2023", "12:00", "", "", true, false);
        c.getSharedPreferences("store_values", 0).edit().putString("report_date_date", "10/03/2024").putString("report_category_date", "10/03/2024")
            .putString("report_date_period_1", "01/03/2024").putString("report_date_period_2", "31/05/2024")
            .putString("report_category_period_1", "01/03/2024").putString("report_category_period_2", "31/05/2024").commit();
        ListView drawer = main.findViewById(R.id.listSliderMenu);
        shadowOf(drawer).performItemClick(7);
        idle();
        pick(R.id.spinnerRight, 1); // year 2024 (DESC: 2024, 2023)
        for (int type = 0; type < 3; type++) {
            pick(R.id.spinnerType, type);
            for (int p = 0; p < 7; p++) {
                pick(R.id.spinnerPeriod, p);
                if (p == 2) { show("daily default"); pick(R.id.spinnerLeft, 2); }
                show("RBD t" + type + " p" + p);
            }
        }
        shadowOf(drawer).performItemClick(8);
        idle();
        for (int type = 0; type < 2; type++) {
            pick(R.id.spinnerType, type);
            for (int p = 0; p < 6; p++) {
                pick(R.id.spinnerPeriod, p);
                show("RBC t" + type + " p" + p);
            }
        }
        pick(R.id.spinnerType, 1);
        pick(R.id.spinnerPeriod, 5);
        pick(R.id.spinnerRight, 1); show("RBC year 2023?");
        pick(R.id.spinnerRight, 2); show("RBC all");
        pick(R.id.spinnerPeriod, 4); show("RBC month after all");
        pick(R.id.spinnerRight, 0); show("RBC month year0");
        pick(R.id.spinnerLeft, 2); show("RBC march");
        pick(R.id.spinnerPeriod, 2); show("RBC week");
        pick(R.id.spinnerLeft, 9); show("RBC week 10");
        pick(R.id.spinnerPeriod, 3); show("RBC biweek");
        pick(R.id.spinnerLeft, 5); show("RBC biweek 6");
    }
}
