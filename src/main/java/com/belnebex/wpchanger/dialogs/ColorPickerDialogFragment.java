/*
 * Shows a dialog in which the user picks an opaque color from a hue bar and a saturation-value
 * square, or from a row of six recently used swatches kept in the activity's private preferences.
 * show packs the initial color, a callback tag and the calling fragment's tag into the arguments.
 * getAlertDialogView then builds the picker and the swatches, preferring a color saved across
 * recreation over the initial one. The positive button moves the chosen color to the front of the
 * recent list, stores the list, and hands color and tag to the ColorSelectedCallback found through
 * the arguments.
 */
package com.belnebex.wpchanger.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.belnebex.wpchanger.R;

public class ColorPickerDialogFragment extends AlertDialogFragment
	implements View.OnClickListener
{
	private static final String ARG_INITIAL_COLOR = "initial_color";
	private static final String ARG_TAG = "tag";

	private static final String STATE_COLOR = "color";

	private static final int NUMBER_OF_RECENT_COLORS = 6;

	private ColorPickerView mColorPickerView;
	/**
	 * Color restored from saved state; null on a fresh start, when the initial color argument is
	 * used instead.
	 */
	private Integer mSavedColor;

	/**
	 * Recent colors loaded when the view is built, newest first; swatch tags index into it and
	 * updateRecentColors reorders it in place.
	 */
	private int[] mRecentColors;

	public static ColorPickerDialogFragment show(Fragment fragment,
			String tag, int color)
{
		Decorator d = new Decorator();
		AlertDialogFragment.putFragmentTagToArgs(d.args(), fragment);
		d.setPositiveText(0).setNegativeText(0).setCancelable(true);
		// Only the low 24 bits of color are kept and alpha is forced to 0xFF, so 0x00123456 is
		// shown as 0xFF123456.
		d.args().putInt(ARG_INITIAL_COLOR,
				(0xFF << 24)		// set alpha 0xFF
				| (color & 0xFFFFFF));
		d.args().putString(ARG_TAG, tag);
		AlertDialogFragment dlg = d.decorate(new ColorPickerDialogFragment());
		dlg.show(fragment.getActivity().getSupportFragmentManager());
		return (ColorPickerDialogFragment)dlg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mSavedColor = savedInstanceState.getInt(STATE_COLOR);
		}
	}

	@Override
	@SuppressLint("InflateParams")
	protected View getAlertDialogView()
{
		FragmentActivity activity = getActivity();
		mRecentColors = getRecentColors(activity);

		View v = LayoutInflater.from(activity)
				.inflate(R.layout.color_picker_frame, null);

		mColorPickerView = (ColorPickerView)v.findViewById(R.id.vwColorPicker);
		Integer color = mSavedColor != null ? mSavedColor :
			getArguments().getInt(ARG_INITIAL_COLOR);
		mColorPickerView.setColor(color);

		LinearLayout layout = (LinearLayout)v.findViewById(R.id.llayRecentColors);
		for (int i = 0; i < mRecentColors.length; i ++) {
			View view = new View(activity);
			// Width 0 with weight 1 splits the row evenly among the swatches; the 1-pixel side
			// margins leave a gap between neighbours.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1);
			lp.leftMargin = lp.rightMargin = 1;
			view.setLayoutParams(lp);
			view.setBackgroundColor(mRecentColors[i]);

			// onClick(View) reads this tag back to pick the matching entry of mRecentColors.
			view.setTag(i);		// index of color
			view.setOnClickListener(this);
			layout.addView(view);
		}

		return v;
	}

	private int[] getRecentColors(@NonNull Activity activity)
	{
		int[] colors = new int[NUMBER_OF_RECENT_COLORS];
		String prefix = getString(R.string.res_pref_key_recent_colors_prefix);
		SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
		for (int i = 0; i < colors.length; i ++)
			colors[i] = preferences.getInt(prefix + i, Color.WHITE);
		return colors;
	}

	/**
	 * Moves newColor to the front: if it is already at position i, entries 0..i-1 shift down one;
	 * otherwise the last entry drops off. E.g. [A,B,C,D,E,F] with C gives [C,A,B,D,E,F], and with
	 * X gives [X,A,B,C,D,E]. All six slots are then written back with apply, which saves
	 * asynchronously.
	 */
	private void updateRecentColors(@NonNull int[] colors, int newColor)
	{
		int newPosition = NUMBER_OF_RECENT_COLORS - 1;
		for (int i = 0; i < colors.length; i ++) {
			if (colors[i] == newColor) {
				newPosition = i;
				break;
			}
		}
		for (int i = newPosition; i > 0; i --)
			colors[i] = colors[i - 1];
		colors[0] = newColor;

		String prefix = getString(R.string.res_pref_key_recent_colors_prefix);
		SharedPreferences.Editor editor =
				getActivity().getPreferences(Context.MODE_PRIVATE).edit();
		for (int i = 0; i < colors.length; i ++)
			editor.putInt(prefix + i, colors[i]);
		editor.apply();
	}

	@Override
	public void onClick(View view)
{
		Object oTag = view.getTag();
		if (oTag != null && (oTag instanceof Integer)) {
			int index = (int)oTag;
			// The bound matches the array length from getRecentColors and ignores tags outside it.
			if (index >= 0 && index < NUMBER_OF_RECENT_COLORS)
				mColorPickerView.setColor(mRecentColors[index]);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
{
		super.onSaveInstanceState(outState);
		// Saved so onCreate can bring back the picked color instead of the initial argument after
		// recreation.
		outState.putInt(STATE_COLOR, mColorPickerView.getColor());
	}

	@Override
	protected void onClick(@NonNull DialogInterface dialogInterface, int which)
{
		// Other buttons neither store a recent color nor call the callback.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			int selectedColor = mColorPickerView.getColor();
			updateRecentColors(mRecentColors, selectedColor);
			// The target is looked up from the arguments, such as the fragment whose tag show
			// stored, and must implement ColorSelectedCallback.
			ColorSelectedCallback callback = (ColorSelectedCallback)
					getAssociatedActivityOrFragment(
							ColorSelectedCallback.class, getArguments());
			callback.colorSelected(selectedColor, getArguments().getString(ARG_TAG));
		}
	}

	public interface ColorSelectedCallback {
		void colorSelected(int color, String tag);
	}

	/**
	 * Draws a preview strip across the top, a saturation-value square below it on the left and a
	 * vertical hue bar to its right, and updates the selected color from touches on the square or
	 * the bar.
	 */
	public static class ColorPickerView extends View {
		// number of lines drawn for the saturation-value area
		private static final int RESOLUTION = 100;

		/**
		 * Hue bar stops from top to bottom; red at both ends so the bar goes once around the hue
		 * circle.
		 */
		private static final int[] COLORS_FOR_HUE = {
			0xFFFF0000,  // R
			0xFFFF00FF,  // M
			0xFF0000FF,  // B
			0xFF00FFFF,  // C
			0xFF00FF00,  // G
			0xFFFFFF00,  // Y
			0xFFFF0000   // R
		};

		/**
		 * Layout metrics are static: the first instance computes them from dimension resources (-1
		 * means not yet computed) and every later instance shares them.
		 */
		private static int rectSize = -1;
		private static int barWidth;
		private static int margin;
		private static int totalWidth;
		private static int totalHeight;

		/**
		 * The preview strip runs along y = colorY across the full width.
		 */
		private static float colorX0, colorX1, colorY;

		/**
		 * The square spans rectX0..rectX1 and rectY0..rectY1 below the strip and margin; barX is
		 * the center line of the hue bar.
		 */
		private static float rectX0, rectX1, rectY0, rectY1;
		private static float barX;

		private float mSelectHue = 0;
		private int mSelectColor;

		private Shader mBarGradient;
		private Paint mBarPaint;
		private Paint mSvPaint;
		private Paint mColorPaint;

		public ColorPickerView(Context context) {
			super(context);
			init(context);
		}

		public ColorPickerView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init(context);
		}

		private void init(Context context) {
			if (ColorPickerView.rectSize < 0) {
				rectSize = context.getResources().getDimensionPixelSize(R.dimen.color_picker_size);
				barWidth = context.getResources().getDimensionPixelSize(R.dimen.color_picker_bar);
				margin = context.getResources().getDimensionPixelSize(R.dimen.color_picker_margin);
				totalWidth = rectSize + margin + barWidth;
				totalHeight = rectSize + margin + barWidth;

				colorX0 = 0;
				colorX1 = totalWidth;
				colorY = barWidth / 2;

				rectX0 = 0f;
				rectX1 = rectSize;
				rectY0 = barWidth + margin;
				rectY1 = rectY0 + rectSize;

				barX = rectSize + margin + barWidth / 2;
			}

			// Blue until setColor is called, giving a starting hue of 240.
			mSelectColor = 0xFF0000FF;
			mSelectHue = getHue(mSelectColor);

			// The gradient spans exactly the square's height, so a touch's offset from rectY0 maps
			// to the hue the bar shows there.
			mBarGradient = new LinearGradient(0, rectY0, 0, rectY1,
					COLORS_FOR_HUE, null, Shader.TileMode.CLAMP);

			mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mBarPaint.setStyle(Paint.Style.STROKE);
			mBarPaint.setShader(mBarGradient);
			mBarPaint.setStrokeWidth(barWidth);

			mSvPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mSvPaint.setStyle(Paint.Style.FILL);
			// Twice the spacing between the RESOLUTION rows, so neighbouring lines overlap and
			// leave no gaps.
			mSvPaint.setStrokeWidth((float) rectSize * 2f / (float)RESOLUTION);

			mColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mColorPaint.setStyle(Paint.Style.STROKE);
			mColorPaint.setColor(mSelectColor);
			mColorPaint.setStrokeWidth(barWidth);
		}

		/**
		 * Row y has value y/RESOLUTION, so the top row is black, and each row's gradient runs from
		 * saturation 0 to 0.9 in ten steps at mSelectHue.
		 */
		private void drawSVRegion(Canvas canvas)
		{
			int[] hueColors = new int[RESOLUTION / 10];

			for (int y = 0; y < RESOLUTION; y ++) {
				float val = (float)y / (float)RESOLUTION;
				float hue = 0;
				for (int x = 0; x < hueColors.length; x ++) {
					hueColors[x] = setHSVColor(mSelectHue, hue, val);
					hue += 0.1f;
				}

				Shader sgrad = new LinearGradient(rectX0, 0, rectX1, 0,
						hueColors, null, Shader.TileMode.CLAMP);
				// In the layout editor the shader is left unset.
				if (!isInEditMode())
					mSvPaint.setShader(sgrad);

				float pos = rectY0 + (float)rectSize * val;
				canvas.drawLine(rectX0, pos, rectX1, pos, mSvPaint);
			}
		}

		@Override protected void onDraw(Canvas canvas) {
			// Starts one row spacing above rectY0, the half-stroke by which the first
			// saturation-value line reaches upward, so the tops of bar and square line up.
			canvas.drawLine(barX, rectY0 - (float)rectSize / (float)RESOLUTION,
					barX, rectY1, mBarPaint);

			drawSVRegion(canvas);

			canvas.drawLine(colorX0, colorY, colorX1, colorY, mColorPaint);
		}

		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Ignores the measure specs and always takes the fixed size from the shared metrics.
			setMeasuredDimension(totalWidth, totalHeight);
		}

		private float getHue(int h)
		{
			float[] hsv = new float[3];
			Color.colorToHSV(h, hsv);
			return hsv[0];
		}

		private int ave(int src, int dst, float p) {
			// Linear step from src to dst, e.g. 255 to 0 at p 0.25 gives 255 + round(-63.75) =
			// 191.
			return src + Math.round(p * (dst - src));
		}

		/**
		 * Maps unit in [0,1] onto evenly spaced stops. With the seven hue stops, 0.25 gives p 1.5,
		 * halfway between magenta and blue: red 128, green 0, blue 255.
		 */
		private int interpColor(int colors[], float unit)
		{
			if (unit <= 0)
				return colors[0];
			if (unit >= 1)
				return colors[colors.length - 1];

			float p = unit * (colors.length - 1);
			int i = (int)p;
			p -= i;

			// now p is just the fractional part [0...1) and i is the index
			int c0 = colors[i];
			int c1 = colors[i+1];
			int r = ave(Color.red(c0), Color.red(c1), p);
			int g = ave(Color.green(c0), Color.green(c1), p);
			int b = ave(Color.blue(c0), Color.blue(c1), p);

			return Color.argb(255, r, g, b);
		}

		private int setHSVColor(float h, float s, float v)
		{
			// Clamping keeps touches just past the edges valid; hue is capped at 359, not 360.
			h = Math.min(Math.max(h, 0), 359);
			s = Math.min(Math.max(s, 0), 1);
			v = Math.min(Math.max(v, 0), 1);
			return Color.HSVToColor(new float[]{h, s, v});
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(@NonNull MotionEvent event)
		{
			float x = event.getX();
			float y = event.getY();

			boolean touchRect = false, touchBar = false;

			// Both hit areas share the square's vertical span, so touches on the preview strip or
			// in the margins change nothing.
			if (y >= rectY0 && y < rectY1) {
				if (x >= rectX0 && x < rectX1)
					touchRect = true;
				else if (x >= rectX1 + margin && x < rectX1 + margin + barWidth)
					touchBar = true;
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Picking a hue replaces the whole color with the fully saturated bar color,
				// dropping the previous saturation and value.
				if (touchBar) {
					// pick the hue color from the bar position
					float hue = (y - rectY0) / (float) rectSize;
					mSelectColor = interpColor(COLORS_FOR_HUE, hue);
					mColorPaint.setColor(mSelectColor);
					mSelectHue = getHue(mSelectColor);
					invalidate();
				} else if (touchRect) {
					// update only Sat-Val, keeping Hue from current color
					float sat = (x - rectX0) / (float) rectSize;
					float val = (y - rectY0) / (float) rectSize;

					mSelectColor = setHSVColor(mSelectHue, sat, val);
					mColorPaint.setColor(mSelectColor);
					invalidate();
				}
				break;
			}
			// Returning true for every event keeps the rest of the gesture's move events coming.
			return true;
		}

		public int getColor() {
			return mSelectColor;
		}

		public void setColor(int value) {
			mSelectColor = value;
			// The hue is taken from the new color so that later touches in the square keep it.
			mSelectHue = getHue(mSelectColor);
			mColorPaint.setColor(mSelectColor);
			invalidate();
		}
	}
}
