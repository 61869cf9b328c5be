/*
 * Checks the agenda list of ActivityMain, using the static helpers from ListsApp to start the
 * activity, add an account and movements, set preferences and open a screen. rows turns the list
 * items into strings, so a test can count the day headers and movement lines for the current month
 * of the selected accounts.
 */
package mic.app.gastosdiarios.lists;

import static mic.app.gastosdiarios.lists.ListsApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityMain;

@RunWith(RobolectricTestRunner.class)
public class AgendaTest {
    private ActivityMain main;

    @Before
    public void setUp() {
        main = startMain();
        addAccount("Bank");
        add("Cash", "Salary", "100", "+", "salary", firstOfMonth(), "07:00 am");
        add("Cash", "Food", "12.5", "-", "bread", today(), "08:00 am");
        // Dated in 2001, so outside the current month and never listed.
        add("Cash", "Food", "50", "-", "old", "15/06/2001", "10:00 am");
        // On Bank, so listed only once Bank is selected.
        add("Bank", "Food", "30", "-", "rent", today(), "10:00 am");
    }

    /** Each row as "left|right"; a day row has no right part. */
    private List<String> rows() {
        ListView list = main.findViewById(R.id.listAgenda);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            String[] row = (String[]) list.getItemAtPosition(i);
            // Items are String arrays; one with a null second element is a day header, and any
            // other has both sides joined with newlines flattened to spaces.
            rows.add(row[1] == null ? "day" : row[0].replace('\n', ' ') + "|" + row[1]);
        }
        return rows;
    }

    @Test
    public void showsTheMonthOfTheSelectedAccountsDayByDay() {
        pref("daily_expenses_license", true);
        open(main, AGENDA);
        List<String> rows = rows();
        // Cash alone shows salary and bread: one day header when both fall on the first of the
        // month, otherwise two, plus the two movement rows; on the 10th that gives 2 + 2 = 4.
        int days = firstOfMonth().equals(today()) ? 1 : 2;
        assertEquals(days + 2, rows.size());
        assertEquals("day", rows.get(0));
        assertTrue(rows.get(1).contains("Salary salary Cash|+ "));
        assertTrue(rows.get(rows.size() - 1).contains("Food bread Cash|- "));

        ActivityMain.actionButtonAccount.performClick();
        // Picking the first popup item selects Bank alone: one day header and the rent row.
        pickInPopup(0);
        assertEquals(2, rows().size());
        assertTrue(rows().get(1).contains("rent Bank"));

        ActivityMain.floatingActionButton.performClick();
        assertEquals(ActivityAddRecords.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The floating button opens ActivityAddRecords and stores pager_index 3 for it.
        assertEquals(3, context().getSharedPreferences("store_values", Context.MODE_PRIVATE).getInt("pager_index", -1));
    }

    @Test
    public void withoutLicenceAsksForItAndListsNothing() {
        // Without the licence preference the agenda stays empty and shown finds a textBenefits
        // view.
        open(main, AGENDA);
        assertEquals(0, rows().size());
        assertNotNull(shown(R.id.textBenefits));
    }
}
