package com.fenvimex.platform.core.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Changes a view's height from fromHeight to toHeight over the animation's duration, so its
 * parent lays the views around it out again on every frame.
 */
public class HeightAnimation extends Animation {

	View mView;
	int mFromHeight;
	int mToHeight;
	/**
	 * The height setting before the animation, given back on the last frame.
	 */
	int mOrgHeight;

	public HeightAnimation(View view, int fromHeight, int toHeight) {
		// The view must already have layout params; their height setting is given back at the
		// end, so a wrap_content view follows its content again afterwards.
		mView = view;
		mFromHeight = fromHeight;
		mToHeight = toHeight;
		mOrgHeight = view.getLayoutParams().height;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams params = mView.getLayoutParams();
		// At time 1 the original setting comes back, not toHeight. An interpolator that goes past
		// 1 lands here too.
		if (interpolatedTime < 1.0f) {
			// Linear blend, e.g. from 0, to 200, time 0.25 gives 50.
			params.height = (int)(mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
		} else {
			params.height = mOrgHeight;
		}
		mView.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		// Tells the framework the bounds change, so the views around are laid out and drawn again
		// each frame.
		return true;
	}
}
