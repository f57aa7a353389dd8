/*
 * Shows a cancelable confirmation dialog that carries two caller-chosen integers, tag and value,
 * in its arguments. The first show overload calls the second, which sets the buttons, stores the
 * integers and shows the fragment. Only the positive button reports back, through the activity as
 * ConfirmationSelected.
 */
package com.belnebex.wpchanger.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

public class ConfirmationDialogFragment extends AlertDialogFragment {

	public static ConfirmationDialogFragment show(@NonNull FragmentActivity activity,
			String title, String message, int tag, int value)
	{
		Decorator deco = new Decorator();
		deco.setTitle(title).setMessage(message);
		return show(deco, activity, tag, value);
	}

	public static ConfirmationDialogFragment show(@NonNull Decorator deco,
			@NonNull FragmentActivity activity, int tag, int value)
	{
		deco.setCancelable(true).setPositiveText(0).setNegativeText(0);
		deco.args().putInt("tag", tag);
		deco.args().putInt("value", value);
		AlertDialogFragment dlg = deco.decorate(new ConfirmationDialogFragment());
		dlg.show(activity.getSupportFragmentManager());
		return (ConfirmationDialogFragment)dlg;
	}

	@Override
	protected void onClick(DialogInterface dialogInterface, int i)
	{
		switch (i) {
		// The activity must implement ConfirmationSelected; whichItem and the whole argument
		// bundle are passed along, so callers can read any other values they stored.
		case DialogInterface.BUTTON_POSITIVE:
			((ConfirmationSelected)getActivity()).confirmationOk(
					whichItem, getArguments().getInt("tag"),
					getArguments().getInt("value"), getArguments());
			break;
		}
	}

	public interface ConfirmationSelected {
		void confirmationOk(int whichItem, int tag, int val, Bundle args);
	}
}
