/*
 * Shows a cancelable dialog with one button, an optional title, an optional header line and a body
 * text, and reports nothing back.
 */
package com.belnebex.wpchanger.dialogs;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belnebex.wpchanger.R;

public class InfoDialogFragment extends AlertDialogFragment {
	public static void show(FragmentActivity activity,
			@StringRes int title, String header, String body)
{
		Decorator deco = new Decorator();
		deco.setCancelable(true).setPositiveText(0);
		// A title of 0 leaves the dialog untitled.
		if (title != 0)
			deco.setTitle(title);

		deco.args().putString("header_text", header);
		deco.args().putString("body_text", body);
		AlertDialogFragment dlg = deco.decorate(new InfoDialogFragment());
		dlg.show(activity.getSupportFragmentManager());
	}

	@SuppressLint("InflateParams")
	@Override
	protected View getAlertDialogView()
{
		FragmentActivity activity = getActivity();
		String header = getArguments().getString("header_text");
		String body = getArguments().getString("body_text");

		View v = LayoutInflater.from(activity)
				.inflate(R.layout.info_dialog, null);

		TextView tv = (TextView) v.findViewById(R.id.tvHeader);
		// A null header hides its TextView entirely instead of showing an empty line.
		if (header == null)
			tv.setVisibility(View.GONE);
		else
			tv.setText(header);
		((TextView)v.findViewById(R.id.tvBody)).setText(body);
		return v;
	}

	/**
	 * No button needs an action; the dialog only informs.
	 */
	@Override
	protected void onClick(DialogInterface dialogInterface, int i) {}
}
