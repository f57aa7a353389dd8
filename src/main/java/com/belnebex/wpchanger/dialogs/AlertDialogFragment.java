package com.belnebex.wpchanger.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Base of the app's dialogs: an android.app.AlertDialog built from the fragment's arguments, so a
 * recreated dialog looks the same. Buttons arrive at onClick as BUTTON_POSITIVE or
 * BUTTON_NEGATIVE; a tap on a list item sets whichItem and arrives as 0.
 */
public abstract class AlertDialogFragment extends DialogFragment
{
	private static final String ARG_TITLE_ID = "alert_title_id";
	private static final String ARG_TITLE = "alert_title";
	private static final String ARG_MESSAGE = "alert_message";
	private static final String ARG_CANCELABLE = "alert_cancelable";
	private static final String ARG_POSITIVE_TEXT = "alert_positive_text";
	private static final String ARG_NEGATIVE_TEXT = "alert_negative_text";
	private static final String ARG_ITEMS = "alert_items";
	private static final String ARG_CHOICE_MODE = "alert_choice_mode";
	private static final String ARG_CHECKED_ITEM = "alert_checked_item";
	private static final String ARG_FRAGMENT_TAG = "alert_fragment_tag";

	protected ArrayList<LabelValueItem> items;
	protected int whichItem = -1;

	/**
	 * Writes the dialog's look into a Bundle that becomes the fragment's arguments. A button shows
	 * only when its text was set; text 0 means the platform's own OK or Cancel.
	 */
	public static class Decorator {
		private final Bundle mArgs = new Bundle();

		public Bundle args() {
			return mArgs;
		}

		public Decorator setTitle(int resId) {
			mArgs.putInt(ARG_TITLE_ID, resId);
			return this;
		}

		public Decorator setTitle(String title) {
			mArgs.putString(ARG_TITLE, title);
			return this;
		}

		public Decorator setMessage(String message) {
			mArgs.putString(ARG_MESSAGE, message);
			return this;
		}

		public Decorator setCancelable(boolean cancelable) {
			mArgs.putBoolean(ARG_CANCELABLE, cancelable);
			return this;
		}

		public Decorator setPositiveText(int resId) {
			mArgs.putInt(ARG_POSITIVE_TEXT, resId);
			return this;
		}

		public Decorator setNegativeText(int resId) {
			mArgs.putInt(ARG_NEGATIVE_TEXT, resId);
			return this;
		}

		public Decorator setLabelValueItems(ArrayList<LabelValueItem> items) {
			mArgs.putSerializable(ARG_ITEMS, items);
			return this;
		}

		public Decorator setChoiceMode(int choiceMode) {
			mArgs.putInt(ARG_CHOICE_MODE, choiceMode);
			return this;
		}

		public Decorator setCheckedItem(int position) {
			mArgs.putInt(ARG_CHECKED_ITEM, position);
			return this;
		}

		public AlertDialogFragment decorate(AlertDialogFragment fragment) {
			fragment.setArguments(mArgs);
			return fragment;
		}
	}

	/**
	 * A list entry: the label shown and the value handed back.
	 */
	public static class LabelValueItem implements Serializable {
		public final int value;
		public final String label;

		public LabelValueItem(int value, String label) {
			this.value = value;
			this.label = label;
		}

		public static <T> ArrayList<LabelValueItem> createList(T[] items, ItemCreator<T> creator) {
			ArrayList<LabelValueItem> list = new ArrayList<>(items.length);
			for (int i = 0; i < items.length; i++) {
				list.add(creator.create(i, items[i]));
			}
			return list;
		}

		public interface ItemCreator<T> {
			LabelValueItem create(int index, T item);
		}
	}

	/**
	 * Remembers the tag of the fragment that opens the dialog, so the answer can reach it.
	 */
	public static void putFragmentTagToArgs(Bundle args, Fragment fragment)
	{
		args.putString(ARG_FRAGMENT_TAG, fragment.getTag());
	}

	/**
	 * The fragment whose tag the arguments hold, where it implements the type; otherwise the
	 * activity.
	 */
	protected Object getAssociatedActivityOrFragment(Class<?> type, Bundle args)
	{
		String tag = args.getString(ARG_FRAGMENT_TAG);
		if (tag != null) {
			Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(tag);
			if (type.isInstance(fragment)) {
				return fragment;
			}
		}
		return getActivity();
	}

	public void show(FragmentManager manager)
	{
		show(manager, getClass().getName());
	}

	/**
	 * The content view under the title, or null for none.
	 */
	protected View getAlertDialogView()
	{
		return null;
	}

	protected abstract void onClick(DialogInterface dialogInterface, int which);

	@Override
	@SuppressWarnings("unchecked")
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Bundle args = getArguments();
		final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialogFragment.this.onClick(dialog, which);
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if (args.getInt(ARG_TITLE_ID) != 0) {
			builder.setTitle(args.getInt(ARG_TITLE_ID));
		} else {
			builder.setTitle(args.getString(ARG_TITLE));
		}
		builder.setMessage(args.getString(ARG_MESSAGE));
		View view = getAlertDialogView();
		if (view != null) {
			builder.setView(view);
		}

		items = (ArrayList<LabelValueItem>) args.getSerializable(ARG_ITEMS);
		if (items != null) {
			String[] labels = new String[items.size()];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = items.get(i).label;
			}
			DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					whichItem = which;
					AlertDialogFragment.this.onClick(dialog, 0);
				}
			};
			if (args.getInt(ARG_CHOICE_MODE) == ListView.CHOICE_MODE_SINGLE) {
				builder.setSingleChoiceItems(labels, args.getInt(ARG_CHECKED_ITEM, -1), itemListener);
			} else {
				builder.setItems(labels, itemListener);
			}
		}

		if (args.containsKey(ARG_POSITIVE_TEXT)) {
			int text = args.getInt(ARG_POSITIVE_TEXT);
			builder.setPositiveButton(text != 0 ? text : android.R.string.ok, buttonListener);
		}
		if (args.containsKey(ARG_NEGATIVE_TEXT)) {
			int text = args.getInt(ARG_NEGATIVE_TEXT);
			builder.setNegativeButton(text != 0 ? text : android.R.string.cancel, buttonListener);
		}
		setCancelable(args.getBoolean(ARG_CANCELABLE, true));
		return builder.create();
	}
}
