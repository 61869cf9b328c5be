package mic.app.gastosdiarios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.fragments.FragmentAddExpense;
import mic.app.gastosdiarios.fragments.FragmentAddIncome;
import mic.app.gastosdiarios.fragments.FragmentTransfer;

/**
 * Records: an income, an expense and a transfer added from the home screen's add button, the
 * home cards showing them, then one edited from the movement list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppRecords {

    private static void pick(View spinner, int position) {
        spinner.performClick();
        StartApp.idle(300);
        StartApp.clickRow(R.id.listView, position);
    }

    private static View page(Activity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError(type.getName());
    }

    @Test
    public void records() throws Exception {
        Activity main = StartApp.openMain("records-00-main");
        new Database(main).writeAccount(0, "Bank", "", 0, "+", new Database(main).getISOCode(), 1, "cash",
                0, 0, 0, 1000, 1000, true, true, false);
        StartApp.drawer(main, 1, "records-01-home");

        ActivityMain.floatingActionButton.performClick();
        Activity add = StartApp.follow(main, "records-02-add");
        ViewPager pager = add.findViewById(R.id.viewPager);
        pager.setCurrentItem(0, false);
        StartApp.idle(500);
        View page = page(add, FragmentAddIncome.class);
        ((EditText) page.findViewById(R.id.editAmount)).setText("1200");
        pick(page.findViewById(R.id.spinnerCategory), 0);
        StartApp.shot(add, "records-03-income");
        page.findViewById(R.id.buttonSave).performClick();

        pager.setCurrentItem(1, false);
        StartApp.idle(500);
        page = page(add, FragmentAddExpense.class);
        ((EditText) page.findViewById(R.id.editAmount)).setText("45.5");
        ((EditText) page.findViewById(R.id.editDetail)).setText("Lunch");
        pick(page.findViewById(R.id.spinnerCategory), 2);
        StartApp.shot(add, "records-04-expense");
        page.findViewById(R.id.buttonSave).performClick();

        pager.setCurrentItem(2, false);
        StartApp.idle(500);
        page = page(add, FragmentTransfer.class);
        ((EditText) page.findViewById(R.id.editAmount)).setText("300");
        pick(page.findViewById(R.id.spinnerSource), 1);
        pick(page.findViewById(R.id.spinnerTarget), 0);
        StartApp.shot(add, "records-05-transfer");
        page.findViewById(R.id.buttonSave).performClick();
        StartApp.idle(500);
        add.onBackPressed();

        StartApp.drawer(main, 1, "records-06-home");
        StartApp.drawer(main, 2, "records-07-movements");
        ListView movements = main.findViewById(R.id.listMovements);
        shadowOf(movements).populateItems();
        int expense = 0;
        while (movements.getItemIdAtPosition(expense) != 2) expense++;
        shadowOf(movements).performItemClick(expense);
        StartApp.idle(300);
        StartApp.clickRow(R.id.listView, 0);
        Activity edit = StartApp.follow(main, "records-08-edit");
        ((EditText) edit.findViewById(R.id.editAmount)).setText("60");
        ((TextView) edit.findViewById(R.id.editDetail)).setText("Dinner");
        StartApp.shot(edit, "records-09-edit-changed");
        edit.findViewById(R.id.buttonSave).performClick();

        StartApp.drawer(main, 1, "records-10-home-edited");
        ((RecyclerView) main.findViewById(R.id.recyclerView)).scrollBy(0, 650);
        StartApp.shot(main, "records-11-home-last-records");
    }
}
