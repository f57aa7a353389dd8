/*
 * Shows a cancelable single-choice list of strings with the current choice checked. It reports the
 * result to the activity as ItemSelectCallback, together with a caller-supplied dialog_type that
 * tells callbacks from different lists apart.
 */
package com.belnebex.wpchanger.dialogs;

import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import java.util.ArrayList;

public class SelectListDialogFragment extends AlertDialogFragment
{
	public static SelectListDialogFragment show(@NonNull FragmentActivity activity,
			int dialog_type, @NonNull String[] items, int selectedItem, int titleId)
	{
		// Each string becomes a LabelValueItem built from its index and its text.
		ArrayList<LabelValueItem> list = LabelValueItem.createList(items,
				new LabelValueItem.ItemCreator<String>() {
					@Override
					public LabelValueItem create(int idx, String item) {
						return new LabelValueItem(idx, item);
					}
				});

		AlertDialogFragment.Decorator d = new Decorator();
		d.setTitle(titleId).setCancelable(true).setNegativeText(0);
		d.setLabelValueItems(list).setChoiceMode(ListView.CHOICE_MODE_SINGLE)
				.setCheckedItem(selectedItem);
		d.args().putInt("dialog_type", dialog_type);
		AlertDialogFragment dlg = d.decorate(new SelectListDialogFragment());
		dlg.show(activity.getSupportFragmentManager());
		return (SelectListDialogFragment)dlg;
	}

	@Override
	protected void onClick(@NonNull DialogInterface dialogInterface, int which)
{
		int val;

		// Only BUTTON_POSITIVE, which sends 0, and which equal to 0, which sends the value of the
		// item at whichItem, reach the callback; any other which returns without dismissing.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			val = 0;
			break;
		case 0:
			val = items.get(whichItem).value;
			break;
		default:
			return;
		}

		ItemSelectCallback callback = (ItemSelectCallback)getActivity();
		callback.onItemSelect(which,
				getArguments().getInt("dialog_type"), val);
		// Dismissed explicitly once the callback has run.
		dialogInterface.dismiss();
	}

	public interface ItemSelectCallback {
		void onItemSelect(int which, int dialogType, int val);
	}

}
