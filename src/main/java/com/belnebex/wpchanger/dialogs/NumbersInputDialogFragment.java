/*
 * Asks for one or two integers under given labels and keeps the dialog open until the activity
 * accepts them. setFirst and setSecond write labels and starting values into an argument bundle,
 * and getAlertDialogView fills the fields from it, hiding the second row when no second label is
 * given. In onStart the positive button's listener is replaced, so a click parses both fields and
 * calls the activity's NumbersInputCallback: an error string shows as a toast and the dialog
 * stays, while null dismisses it.
 */
package com.belnebex.wpchanger.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnebex.wpchanger.R;

public class NumbersInputDialogFragment extends AlertDialogFragment {

	private static final String ARG_ID = "id";
	private static final String ARG_VALUE_1 = "value_1";
	private static final String ARG_VALUE_2 = "value_2";
	private static final String ARG_LABEL_1 = "label_1";
	private static final String ARG_LABEL_2 = "label_2";

	private EditText mEtValue1, mEtValue2;

	/**
	 * Implemented by the activity; a non-null result keeps the dialog open and is shown as a
	 * toast.
	 */
	public interface NumbersInputCallback {
		// return error message if needed, otherwise null
		String completeNumberInput(int id, int value1, int value2);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The button exists once the dialog has started; replacing its listener here means only a
		// null result from the callback dismisses the dialog.
		AlertDialog dialog = (AlertDialog)getDialog();
		if (dialog != null) {
			Button posButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (posButton != null) posButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int id = getArguments().getInt(ARG_ID);
					int value1 = parseNumber(mEtValue1.getText().toString());
					int value2 = parseNumber(mEtValue2.getText().toString());

					NumbersInputCallback callback = (NumbersInputCallback)getActivity();
					String error = callback.completeNumberInput(id, value1, value2);
					if (error != null)
						Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
					else
						dismiss();
				}
			});
		}
	}

	/**
	 * Empty text, non-digits or a number outside int range all give -1, e.g. "12a" or
	 * "99999999999", the same result as a typed -1.
	 */
	private int parseNumber(String str) {
		if (TextUtils.isEmpty(str))
			return(-1);
		try {
			return(Integer.parseInt(str));
		}
		catch (NumberFormatException e) {
			return(-1);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	protected View getAlertDialogView()
{
		Activity activity = getActivity();

		View v = LayoutInflater.from(activity)
				.inflate(R.layout.numbers_input_dialog, null);
		mEtValue1 = (EditText)v.findViewById(R.id.etInputDialogValue1);
		mEtValue2 = (EditText)v.findViewById(R.id.etInputDialogValue2);

		String label1 = getArguments().getString(ARG_LABEL_1);
		String label2 = getArguments().getString(ARG_LABEL_2);
		int value1 = getArguments().getInt(ARG_VALUE_1);
		int value2 = getArguments().getInt(ARG_VALUE_2);
		((TextView)v.findViewById(R.id.tvInputDialogLabel1)).setText(label1);
		mEtValue1.setText(Integer.toString(value1));
		// An empty or missing second label hides the whole row, leaving a single-number dialog.
		if (TextUtils.isEmpty(label2))
			v.findViewById(R.id.trInputDialogRow2).setVisibility(View.GONE);
		else {
			((TextView) v.findViewById(R.id.tvInputDialogLabel2)).setText(label2);
			mEtValue2.setText(Integer.toString(value2));
		}
		return v;
	}

	/**
	 * Writes into the given bundle, not into the fragment, so b must become this fragment's
	 * arguments for the values to appear; returns this so calls can be chained.
	 */
	public NumbersInputDialogFragment setFirst(Bundle b, int id, String label1, int val1)
	{
		b.putInt(ARG_ID, id);
		b.putString(ARG_LABEL_1, label1);
		b.putInt(ARG_VALUE_1, val1);
		return this;
	}

	/**
	 * Skipping this call leaves the second label empty, which hides the second row.
	 */
	public NumbersInputDialogFragment setSecond(Bundle b, String label2, int val2)
	{
		b.putString(ARG_LABEL_2, label2);
		b.putInt(ARG_VALUE_2, val2);
		return this;
	}

	@Override
	protected void onClick(DialogInterface dialogInterface, int i) {}
}
