/*
 * Static helpers for view sizing and color work: converting dp to pixels, reading the thumbnail
 * ratio and action bar height from resources, scaling and classifying colors, building
 * color-matrix filters that mix a desaturated image with a fill color, and animating the status
 * bar color. No state is kept between calls except a constant attribute array, and resource values
 * come through Application.getAppResources and ResourcesUtilities.
 */
package com.velrotor.reader.utilities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Window;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

public final class UIHelper {

	private static final String logTag = UIHelper.class.getSimpleName();

	/**
	 * One-element attribute array read at index 0 by getActionBarHeight and reused on every call.
	 */
	private static final int[] actionBarSizeAttr = new int[] { R.attr.actionBarSize };

	private UIHelper() {
	}

	/**
	 * Returns height over width, for example width 200 and height 300 give 1.5; a width of 0 gives
	 * infinity or NaN under float division.
	 */
	public static float getThumbAspectRatio(Resources resources) {
		int width = resources.getInteger(R.integer.default_catalog_thumb_width);
		int height = resources.getInteger(R.integer.default_catalog_thumb_height);
		return (float) height / (float) width;
	}

	/**
	 * The cast truncates: at density 1.5, 10 dp becomes 15 px but 1 dp becomes 1 px.
	 */
	public static int dpToPx(float dp) {
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp, Application.getAppResources().getDisplayMetrics()
		);
	}

	/**
	 * Example: 0xFF804020 with factor 0.5 and no alpha scaling gives 0xFF402010. Channels are not
	 * clamped, so results are only valid while each scaled channel stays within 0 to 255.
	 */
	public static int scaleColor(int color, float factor, boolean scaleAlpha) {
		int alpha = scaleAlpha ? Math.round(Color.alpha(color) * factor) : Color.alpha(color);
		int red = Math.round(Color.red(color) * factor);
		int green = Math.round(Color.green(color) * factor);
		int blue = Math.round(Color.blue(color) * factor);
		return Color.argb(alpha, red, green, blue);
	}

	/**
	 * Returns 0 when the context, theme or typed array is missing; the array is recycled before
	 * the dimension is truncated to int.
	 */
	public static int getActionBarHeight(Context context) {

		int result = 0;
		if (context != null) {
			Resources.Theme theme = context.getTheme();
			if (theme != null) {
				TypedArray typedArray = theme.obtainStyledAttributes(actionBarSizeAttr);
				if (typedArray != null) {
					float actionBarSize = typedArray.getDimension(0, 0);
					typedArray.recycle();
					result = (int) actionBarSize;
				}
			}
		}
		return result;
	}

	public static ColorFilter createScrimColorFilter(int color) {
		float alpha = ResourcesUtilities.getDimension(R.dimen.top_photo_scrim_alpha);
		float saturation = ResourcesUtilities.getDimension(R.dimen.top_photo_scrim_saturation);
		// Each row mixes a saturation-adjusted channel scaled by alpha with that channel of the
		// color times (1 - alpha). Alpha 1 and saturation 1 give the identity, alpha 0 gives the
		// flat color, saturation 0 gives grey from the 0.213/0.715/0.072 weights, and the last row
		// makes output fully opaque.
		return new ColorMatrixColorFilter(new float[]{
				alpha * (0.213f + 0.787f * saturation), alpha * (0.715f - 0.715f * saturation), alpha * (0.072f - 0.072f * saturation), 0, Color.red(
				color
		) * (1 - alpha),
				alpha * (0.213f - 0.213f * saturation), alpha * (0.715f + 0.28500003f * saturation), alpha * (0.072f - 0.072f * saturation), 0, Color.green(
				color
		) * (1 - alpha),
				alpha * (0.213f - 0.213f * saturation), alpha * (0.715f - 0.715f * saturation), alpha * (0.928f * saturation + 0.072f), 0, (1 - alpha) * Color.blue(
				color
		),
				0, 0, 0, 0f, 0xff
		});
	}

	/**
	 * Desaturates by the given saturation, scales by alpha and fills the rest with the given color.
	 */
	public static ColorFilter createTintedColorFilter(int color, float alpha, float saturation) {
		return new ColorMatrixColorFilter(new float[]{
				alpha * (0.213f + 0.787f * saturation), alpha * (0.715f - 0.715f * saturation), alpha * (0.072f - 0.072f * saturation), 0, Color.red(
				color
		) * (1 - alpha),
				alpha * (0.213f - 0.213f * saturation), alpha * (0.715f + 0.28500003f * saturation), alpha * (0.072f - 0.072f * saturation), 0, Color.green(
				color
		) * (1 - alpha),
				alpha * (0.213f - 0.213f * saturation), alpha * (0.715f - 0.715f * saturation), alpha * (0.928f * saturation + 0.072f), 0, Color.blue(
				color
		) * (1 - alpha),
				0, 0, 0, 0f, 0xff
		});

	}

	public static void applyAccentTint(Drawable drawable) {
		// MULTIPLY darkens each pixel toward the accent color; this replaces any color filter
		// already set on the drawable.
		drawable.setColorFilter(
				new PorterDuffColorFilter(
						Application.getAppResources().getColor(R.color.theme_accent_1), PorterDuff.Mode.MULTIPLY
				)
		);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void animateStatusBarColor(final Window window, int startColor, int endColor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int intialColor = Application.getAppResources().getColor(startColor);
			int finalColor = Application.getAppResources().getColor(endColor);
			ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), intialColor, finalColor
			);
			colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					window.setStatusBarColor(
							(Integer) animator.getAnimatedValue()
					);
				}
			});
			colorAnimation.setDuration(400);
			colorAnimation.start();
		}
	}

	public static int getScrimBackgroundColor(int tintColor) {
		float factor = ResourcesUtilities.getDimension(R.dimen.top_photo_bg_color_scale_factor);
		// Only red, green and blue are scaled; the tint's alpha is kept.
		return scaleColor(tintColor, factor, false);
	}

	public static boolean isDarkColor(int color) {
		// Weighted brightness from 0 to 1; colors with brightness up to 0.6 count as dark, so grey
		// 128 is dark (0.502) and grey 160 is not (0.627), and alpha is ignored.
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(
				color
		)) / 255;
		double threshold = 0.4;
		return 1 - luminance >= threshold;
	}
}
