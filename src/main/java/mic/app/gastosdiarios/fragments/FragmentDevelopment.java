/*
 * Shows a contributors list and three actions: open the FAQ, email a suggestion, or email a
 * proposed translation fix. onAttach stores the context, and onCreateView builds the Functions,
 * CustomDialog and Theme helpers that every dialog method later uses, so those methods only work
 * once the view exists. The suggestion path first shows a confirmation dialog; OK opens the mail
 * form and Cancel opens the FAQ. The translation path lets the user pick an app string, keeps it
 * in originalString, and then mails the old text and the edited text together.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterContribution;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelContribution;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentDevelopment extends Fragment {

	private Context context;
	private Functions functions;
	private CustomDialog customDialog;
	private Theme theme;
	/**
	 * The string last picked in the strings dialog, compared with the edited text so that an
	 * unchanged translation is rejected. It stays empty until a pick is made, so typed text then
	 * passes the check and is mailed with '' as the original.
	 */
	private String originalString = "";
	
	/**
	 * Puts the collaborators entry first, then the translation entries in descending order from 10
	 * down to 01, which is the order the list shows. It needs the context, so it can only run
	 * after onAttach.
	 */
	private List<ModelContribution> getListContributions() {
		
		List<ModelContribution> contributionList = new ArrayList<>();
		
		contributionList.add(new ModelContribution(context.getString(R.string.contact_collaborators)));

		contributionList.add(new ModelContribution(context.getString(R.string.contact_translation_10)));
		contributionList.add(new ModelContribution(context.getString(R.string.contact_translation_09)));
		contributionList.add(new ModelContribution(context.getString(R.string.contact_translation_08)));
		contributionList.add(new ModelContribution(context.getString(R.string.contact_translation_07)));
		contributionList.add(new ModelContribution(context.getString(R.string.contact_translation_06)));
		contributionList.add(new ModelContribution(context.getString(R.string.contact_translation_05)));
		contributionList.add(new ModelContribution(context.getString(R.string.contact_translation_04)));
		contributionList.add(new ModelContribution(context.getString(R.string.contact_translation_03)));
		contributionList.add(new ModelContribution(context.getString(R.string.contact_translation_02)));
		contributionList.add(new ModelContribution(context.getString(R.string.contact_translation_01)));


		return contributionList;
	}

	/**
	 * Appends the device info after a blank line so it stays apart from the user's text. The
	 * message/rfc822 type steers the chooser toward email apps, and the dialog closes only after
	 * the chooser has been started.
	 */
	private void sendSuggestion(EditText editBody, Dialog dialog) {
		
		String body = editBody.getText().toString() + "\n \n" + functions.getDeviceInfo();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ context.getString(R.string.support_email) });
		intent.putExtra(Intent.EXTRA_SUBJECT, functions.getAppNameAndVersion());
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.setType("message/rfc822");
		startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
		
		dialog.dismiss();
	}
	
	/**
	 * Checks run in order: an empty field first, then an unchanged one. Either case shows an
	 * attention dialog and leaves the form open. For example, picking "Save" and sending "Save" is
	 * rejected, while changing it to "Guardar" mails a body of the language name, then 'Save', an
	 * arrow line, then 'Guardar'.
	 */
	private void sendSuggestionTranslation(EditText editBody, Dialog dialog) {
		
		if (editBody.getText().toString().isEmpty()) {
			customDialog.createDialog(R.string.message_attention_36, "", R.layout.dialog_attention);
		}
		else if (originalString.equals(editBody.getText().toString())) {
			customDialog.createDialog(R.string.message_attention_15, "", R.layout.dialog_attention);
		}
		else {
			String body = context.getString(R.string.language) + "\n'"
					+ originalString + "' \n->\n'"
					+ editBody.getText().toString() + "'";
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ context.getString(R.string.support_email) });
			intent.putExtra(Intent.EXTRA_SUBJECT, functions.getAppNameAndVersion() + " translation suggestion");
			intent.putExtra(Intent.EXTRA_TEXT, body);
			intent.setType("message/rfc822");
			startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));

			dialog.dismiss();
		}
	}
	
	/**
	 * Both buttons close this dialog first, then go different ways: OK continues to the mail form
	 * and Cancel opens the FAQ instead.
	 */
	private void showDialogReadFAQ() {
		
		final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
		TextView textBody = customDialog.setTextDialog(R.id.textBody);
		Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
		Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
		
		textBody.setText(R.string.message_question_14);
		
		buttonOk.setOnClickListener(v -> {
			dialog.dismiss();
			showDialogSuggestions();
		});
		
		buttonCancel.setOnClickListener(v -> {
			dialog.dismiss();
			functions.openFAQ();
		});
	}
	
	/**
	 * The click position indexes the same list that was given to the adapter. Storing the pick in
	 * originalString as well as in the field lets sendSuggestionTranslation tell whether the user
	 * changed it.
	 */
	private void showDialogStrings(EditText editString) {
		
		final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
		
		final List<String> strings = functions.getListStrings();
		final ListView listView = dialog.findViewById(R.id.listView);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(dialog.getContext(),
				android.R.layout.simple_list_item_1, strings);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener((parent, view, position, id) -> {

			String string = strings.get(position);

			originalString = string;
			editString.setText(string);

			dialog.dismiss();
		});
	}
	
	/**
	 * The subject row is hidden because sendSuggestion fills in the subject from the app name and
	 * version. The recipient is shown but cannot be edited.
	 */
	private void showDialogSuggestions() {
		
		final Dialog dialog = customDialog.buildDialog(R.layout.dialog_send_mail, true);
		
		customDialog.setTextDialog(R.id.textTitle);
		customDialog.setTextDialog(R.id.textSendTo);
		dialog.findViewById(R.id.layoutSubject).setVisibility(View.GONE);
		EditText editSendTo = customDialog.setEditDialog(R.id.editSendTo);
		EditText editBody = dialog.findViewById(R.id.editBody);
		Button buttonSend = customDialog.setButtonDialog(R.id.buttonSend);
		Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
		
		editSendTo.setText(R.string.support_email);
		editSendTo.setEnabled(false);
		// Send starts disabled; after this, the watcher from Functions decides its state as the
		// body changes.
		buttonSend.setEnabled(false);
		
		editBody.setTextColor(theme.getTextColor());
		
		TextWatcher watcher = functions.getWatcher(editBody, buttonSend);
		
		editBody.addTextChangedListener(watcher);
		
		buttonSend.setOnClickListener(v -> sendSuggestion(editBody, dialog));

		buttonCancel.setOnClickListener(v -> dialog.dismiss());
	}
	
	/**
	 * The spinner view acts only as a button here: tapping it opens the string list, which fills
	 * editString.
	 */
	private void showDialogTranslations() {
		
		final Dialog dialog = customDialog.buildDialog(R.layout.dialog_translate, true);
		
		customDialog.setTextDialog(R.id.text1);
		customDialog.setTextDialog(R.id.text2);
		TextView textString = customDialog.setSpinnerDialog(R.id.spinnerString);
		EditText editString = customDialog.setEditDialog(R.id.editString);
		Button buttonSend = customDialog.setButtonDialog(R.id.buttonSend);
		Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
		
		textString.setOnClickListener(v -> showDialogStrings(editString));

		buttonSend.setOnClickListener(v -> sendSuggestionTranslation(editString, dialog));

		buttonCancel.setOnClickListener(v -> dialog.dismiss());
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		this.context = context;
	}

	/**
	 * The helpers are created here rather than in onAttach because Theme needs the inflated view.
	 * Every click handler below relies on them.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_development, container, false);
		
		functions = new Functions(context);
		customDialog = new CustomDialog(context);
		theme = new Theme(context, view);
		
		theme.setLayoutMain(R.id.layoutMain);
		
		theme.setTextView(R.id.text1);
		theme.setTextView(R.id.text2);
		theme.setTextView(R.id.text3);
		Button buttonFAQ = theme.setButton(R.id.buttonFAQ);
		Button buttonSuggestions = theme.setButton(R.id.buttonSuggestions);
		Button buttonTranslations = theme.setButton(R.id.buttonTranslations);
		
		theme.setHeaderText(R.id.textContributions);

		ListView listView = theme.setListView(R.id.listContributions);
		AdapterContribution adapter = new AdapterContribution(context, getListContributions());
		listView.setAdapter(adapter);
		
		buttonFAQ.setOnClickListener(v -> functions.openFAQ());

		buttonSuggestions.setOnClickListener(v -> showDialogReadFAQ());

		buttonTranslations.setOnClickListener(v -> showDialogTranslations());

		return view;
	}

	@Override
	public void onResume() {

		super.onResume();
		// A new SetAnalytics is created on every resume, so each return to this screen triggers it
		// again.
		new SetAnalytics(context);
	}
}
