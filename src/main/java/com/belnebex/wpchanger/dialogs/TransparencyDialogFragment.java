/*
 * The static show packs the opener's tag, a caller's tag, the starting alpha and the colour into
 * the arguments and shows the dialog. When the base class builds it, getAlertDialogView supplies
 * the slider, which starts from saved state or the argument alpha. Each slider move redraws the
 * label and sample, and OK hands the caller's tag and final progress to
 * TransparencySelectedCallback.
 */
package com.belnebex.wpchanger.dialogs;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnebex.wpchanger.R;

/**
 * Lets the user pick the overlay's alpha, 0 to 255, showing the colour at that alpha as it moves.
 * OK answers the fragment that opened it; Cancel changes nothing.
 */
public class TransparencyDialogFragment extends AlertDialogFragment
	implements SeekBar.OnSeekBarChangeListener
{
	private static final String ARG_ALPHA = "alpha";
	private static final String ARG_COLOR = "color";
	private static final String ARG_TAG = "tag";
	/**
	 * Same string as ARG_ALPHA, but it lives in the saved-state Bundle, not the arguments, so the
	 * two never meet.
	 */
	private static final String STATE_ALPHA = "alpha";

	private SeekBar mSeekBar;
	private TextView mTvValue;
	private View mVwSample;
	/**
	 * Stays null unless onCreate restored a state; when set, it wins over the argument alpha.
	 */
	private Integer mSavedAlpha;

	public static TransparencyDialogFragment show(Fragment fragment, String tag, int alpha, int color)
	{
		Decorator d = new Decorator();
		AlertDialogFragment.putFragmentTagToArgs(d.args(), fragment);
		// Text 0 makes both buttons show, with the platform's OK and Cancel.
		d.setTitle(R.string.lbl_cat_alpha_of_overlay).setPositiveText(0).setNegativeText(0)
				.setCancelable(true);
		d.args().putInt(ARG_ALPHA, alpha);
		d.args().putInt(ARG_COLOR, color);
		d.args().putString(ARG_TAG, tag);
		AlertDialogFragment dlg = d.decorate(new TransparencyDialogFragment());
		dlg.show(fragment.getActivity().getSupportFragmentManager());
		return (TransparencyDialogFragment) dlg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mSavedAlpha = savedInstanceState.getInt(STATE_ALPHA);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	protected View getAlertDialogView()
	{
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.transparency_dialog, null);
		mTvValue = (TextView) v.findViewById(R.id.tvTransparencyValue);
		mVwSample = v.findViewById(R.id.vwTransparencySample);
		mSeekBar = (SeekBar) v.findViewById(R.id.sbTransparency);
		mSeekBar.setOnSeekBarChangeListener(this);
		// Example: opened at 128, moved to 200, then recreated; onSaveInstanceState stored 200 and
		// onCreate read it back, so the bar reopens at 200.
		int alpha = mSavedAlpha != null ? mSavedAlpha : getArguments().getInt(ARG_ALPHA);
		mSeekBar.setProgress(alpha);
		showAlpha(alpha);
		return v;
	}

	private void showAlpha(int alpha)
	{
		mTvValue.setText(getString(R.string.lbl_cat_alpha_of_overlay_summary, alpha));
		// Only the colour's RGB is kept and alpha fills the top byte: alpha 64 (0x40) with
		// 0xFF3366CC gives 0x403366CC.
		mVwSample.setBackgroundColor((alpha << 24) | (getArguments().getInt(ARG_COLOR) & 0xFFFFFF));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		showAlpha(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_ALPHA, mSeekBar.getProgress());
	}

	@Override
	protected void onClick(DialogInterface dialogInterface, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// The fragment with the stored tag answers if it implements the callback; otherwise
			// the activity must implement it, or the cast fails.
			TransparencySelectedCallback callback = (TransparencySelectedCallback)
					getAssociatedActivityOrFragment(TransparencySelectedCallback.class, getArguments());
			// The caller's tag tells the opener which setting this value belongs to.
			callback.transparencySelected(getArguments().getString(ARG_TAG), mSeekBar.getProgress());
		}
	}

	public interface TransparencySelectedCallback {
		void transparencySelected(String tag, int transparency);
	}
}
