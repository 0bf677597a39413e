/*
 * Animation that scrolls a ScrollView from its current offset to a target offset along one axis,
 * moving it with scrollTo on each frame instead of through the transformation matrix.
 */
package com.fenvimex.platform.core.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ScrollView;

public class ScrollAnimation extends Animation {

	boolean mVertical;
	ScrollView mView;
	int mStartScroll;
	int mTargetScroll;

	public ScrollAnimation(View view, boolean vertical, int targetScroll) {
		mView = (ScrollView)view;
		mVertical = vertical;
		// The start is read from the offset along the animated direction.
		mStartScroll = mVertical ? mView.getScrollY() : mView.getScrollX();
		mTargetScroll = targetScroll;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear interpolation: with start 100, target 300 and time 0.25, the offset is 150.
		int newScroll = (int)(mStartScroll + (mTargetScroll - mStartScroll) * interpolatedTime);
		if ( this.mVertical ) {
			// The other axis is pinned to 0 on every frame.
			mView.scrollTo(0, newScroll);
		} else {
			mView.scrollTo(newScroll, 0);
		}
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize( 
				width, height,
				((View)mView.getParent()).getWidth(), 
				parentHeight);
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
