/*
 * Shows the help screen styled through Theme and hides the budgets, trends, agenda and accounts
 * sections when PurchaseManager reports no license. It also has two tap-counter actions: tapping
 * the movement-list text three or more times starts FixDateIdx in the background, and tapping the
 * report-by-date text three or more times asks whether to open ActivityUpdateWeeks. The counters
 * live in fields for the life of this fragment instance and are never reset.
 */
package mic.app.gastosdiarios.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityUpdateWeeks;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.FixDateIdx;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentHelp extends Fragment {

	private Activity activity;
	private Context context;
	private CustomDialog customDialog;
	/**
	 * Counts taps on the movement-list text. Because it is never reset, every tap from the third
	 * one on starts another FixDateIdx run.
	 */
	private int dateIdxCount = 0;
	/**
	 * Counts taps on the report-by-date text. From the third tap on, every tap shows the
	 * confirmation dialog again.
	 */
	private int weekCount = 0;

	/**
	 * The dialog texts are hard-coded English rather than string resources, which is what the lint
	 * suppression covers.
	 */
	@SuppressLint("SetTextI18n")
	private void showDialogWeekNumbers() {

		final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
		TextView textBody = customDialog.setTextDialog(R.id.textBody);
		Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
		Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

		buttonOk.setText("Yes");
		buttonCancel.setText("No");
		textBody.setText("Do you want to update the number of weeks in the database?");

		buttonOk.setOnClickListener(v -> {
			startActivityUpdateWeeks();
			dialog.dismiss();
		});

		buttonCancel.setOnClickListener(v -> dialog.dismiss());
	}

	/**
	 * Passes two boolean extras for ActivityUpdateWeeks to read. The intent is built with activity
	 * and started with context, and onAttach sets both from the same object.
	 */
	private void startActivityUpdateWeeks() {
		Intent intent = new Intent(activity, ActivityUpdateWeeks.class);
		intent.putExtra("start_activity_main", false);
		intent.putExtra("force_week_update", true);
		context.startActivity(intent);
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// The cast assumes the host is an Activity; any other context would throw
		// ClassCastException here.
		activity = (Activity) context;
		this.context = context;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_help, container, false);

		customDialog = new CustomDialog(context);

		Theme theme = new Theme(context, view);
		theme.setScrollMain(R.id.scrollMain);
		theme.setTextView(R.id.text1);
		theme.setTextView(R.id.text2);
		theme.setImageView(R.id.image_add_income);
		theme.setImageView(R.id.image_add_expense);
		theme.setImageView(R.id.image_transfer);
		theme.setImageView(R.id.image_movement_list);
		theme.setImageView(R.id.image_budgets);
		theme.setImageView(R.id.image_report_by_date);
		theme.setImageView(R.id.image_report_by_category);
		theme.setImageView(R.id.image_trends);
		theme.setImageView(R.id.image_agenda);
		theme.setImageView(R.id.image_accounts);
		theme.setImageView(R.id.image_frequent_records);
		theme.setImageView(R.id.image_settings);
		theme.setTextView(R.id.title_add_income);
		theme.setTextView(R.id.title_add_expense);
		theme.setTextView(R.id.title_transfer);
		theme.setTextView(R.id.title_movement_list);
		theme.setTextView(R.id.title_budgets);
		theme.setTextView(R.id.title_report_by_date);
		theme.setTextView(R.id.title_report_by_category);
		theme.setTextView(R.id.title_trends);
		theme.setTextView(R.id.title_agenda);
		theme.setTextView(R.id.title_accounts);
		theme.setTextView(R.id.title_frequent_records);
		theme.setTextView(R.id.title_settings);
		theme.setTextView(R.id.text_add_income);
		theme.setTextView(R.id.text_add_expense);
		theme.setTextView(R.id.text_transfer);
		TextView textMovementList = theme.setTextView(R.id.text_movement_list);
		theme.setTextView(R.id.text_budgets);
		TextView textReportByDate = theme.setTextView(R.id.text_report_by_date);
		theme.setTextView(R.id.text_report_by_category);
		theme.setTextView(R.id.text_trends);
		theme.setTextView(R.id.text_agenda);
		theme.setTextView(R.id.text_accounts);
		theme.setTextView(R.id.text_frequent_records);
		theme.setTextView(R.id.text_settings);

		PurchaseManager purchaseManager = new PurchaseManager(context);

		// Without a license, these four sections are removed from the layout entirely with GONE
		// rather than just hidden.
		if (!purchaseManager.isLicensed()) {
			LinearLayout layoutBudgets = view.findViewById(R.id.layoutBudgets);
			LinearLayout layoutTrends = view.findViewById(R.id.layoutTrends);
			LinearLayout layoutAgenda = view.findViewById(R.id.layoutAgenda);
			LinearLayout layoutAccounts = view.findViewById(R.id.layoutAccounts);
			layoutBudgets.setVisibility(View.GONE);
			layoutTrends.setVisibility(View.GONE);
			layoutAgenda.setVisibility(View.GONE);
			layoutAccounts.setVisibility(View.GONE);
		}

		textMovementList.setOnClickListener(v -> {
			dateIdxCount++;

			if (dateIdxCount >= 3) {
				FixDateIdx fixDateIdx = new FixDateIdx(context);
				fixDateIdx.executeOnBackground();
			}
		});

		textReportByDate.setOnClickListener(v -> {
			weekCount++;

			if (weekCount >= 3) {
				showDialogWeekNumbers();
			}
		});

		return view;
	}

	@Override
	public void onResume() {

		super.onResume();
		// A new SetAnalytics is created on each resume, as in the development screen.
		new SetAnalytics(context);
	}
}
