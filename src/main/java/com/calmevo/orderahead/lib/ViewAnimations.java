/*
 * Animates a view's height and rotation with an arctangent easing curve. HeightAnimation sets the
 * layout height on each frame from its own overshoot curve. expandToHeight and collapse drive the
 * height with a ValueAnimator and ArctanInterpolator. rotate applies the same interpolator around
 * the view's center.
 */
package com.calmevo.orderahead.lib;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

public class ViewAnimations {

	public static class HeightAnimation extends Animation {
		private final int startHeight;
		private final int heightDelta;
		private View view;
		private final int overshoot;

		public HeightAnimation(View view, int fromHeight, int toHeight, int overshoot) {
			this.view = view;
			this.startHeight = fromHeight;
			this.heightDelta = toHeight - fromHeight;
			this.overshoot = overshoot;
		}
		
		private int heightAt(float interpolatedTime) {
			// Zero overshoot gives a straight linear change.
			if(overshoot == 0)
				return (int) (heightDelta * interpolatedTime);
			else {
				// Maps 0 to 1 onto -overshoot to overshoot; the arctangent divided by
				// atan(overshoot) lies in -1 to 1 and is shifted to 0 to 1. For overshoot 3 at t =
				// 0.25: atan(-1.5) / atan(3) ≈ -0.787, giving about 0.11 of the delta.
				double angle = Math.atan( (overshoot * ((2 * interpolatedTime) - 1)) );
				return (int) (((angle / Math.atan(overshoot)) + 1) / 2 * heightDelta);
			}
			
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			layoutParams.height = startHeight + heightAt(interpolatedTime);
			view.setLayoutParams(layoutParams);
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}

	public static void animateHeightWithOvershoot(final View view, int fromHeight, int toHeight, int duration, int overshoot) {
		HeightAnimation heightAnimation = new HeightAnimation(view, fromHeight, toHeight, overshoot);
		heightAnimation.setDuration(duration);
		// Fill-after keeps the final frame applied once the animation ends.
		heightAnimation.setFillAfter(true);
		view.startAnimation(heightAnimation);
	}

	public static class ArctanInterpolator implements Interpolator {
		private final int tension;

		public ArctanInterpolator(int tension) {
			this.tension = tension;
		}

		@Override
		public float getInterpolation(float t) {
			float x = (t * 2) - 1;
			// Gives 0 at t = 0, 0.5 at t = 0.5 and 1 at t = 1; with tension 3 at t = 0.75 it gives
			// (atan(1.5) / atan(3) + 1) / 2 ≈ 0.89.
			return (float) ((Math.atan(tension * x) / Math.atan(tension)) + 1) / 2;
		}

	}

	public static ValueAnimator expandToHeight(View v, int duration, int newHeight) {
		// Starts from the measured height, so the view must already have been measured.
		return animateHeight(v, duration, v.getMeasuredHeight(), newHeight);
	}

	public static ValueAnimator collapse(View v, int duration) {
		return animateHeight(v, duration, v.getMeasuredHeight(), 0);
	}

	private static ValueAnimator animateHeight(final View v, int duration, int fromHeight, int toHeight) {
		// The view is made visible first so that a hidden view can expand; collapse leaves it
		// visible at height 0.
		v.setVisibility(View.VISIBLE);
		ValueAnimator va = ValueAnimator.ofInt(fromHeight, toHeight);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				// Writing into the existing layout params and then requesting layout resizes the
				// view on every frame.
				v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
				v.requestLayout();
			}
		});
		va.setInterpolator(new ArctanInterpolator(3));
		va.setDuration(duration);
		va.start();
		return va;
	}

	public static void rotate(View v, int duration, float degreesFrom, float degreesTo) {
		// The pivot is the view's center in pixels, taken from its current width and height.
		RotateAnimation rotateAnimation = new RotateAnimation(degreesFrom, degreesTo, v.getWidth() / 2, v.getHeight() / 2);
		rotateAnimation.setInterpolator(new ArctanInterpolator(3));
		rotateAnimation.setRepeatCount(0);
		rotateAnimation.setDuration(duration);
		rotateAnimation.setFillAfter(true);
		v.startAnimation(rotateAnimation);
	}

}
