/*
 * Non-cancelable dialog that, when shown, plays one of two looping animations over a line image:
 * the bee image flying along a parabola across it, or, if setCancel(true) came before show,
 * scissors moving onto it while two line pieces slide apart and fade. Each target offset is
 * computed from the views' window rects, and each repeat of the bee or scissors animation is
 * reported to the Listener. The setters return the dialog for chaining.
 */
package com.fenvimex.platform.core.dashboard;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvimex.platform.R;
import com.fenvimex.platform.core.CoreUtilities;

public class AccountLoadingDialog extends Dialog {

	private final static long ANIMATION_DURATION = 2 * 1000;

	/**
	 * Called on each restart of the looping bee or scissors animation, so once per
	 * ANIMATION_DURATION; the line pieces' animations do not report.
	 */
	public interface Listener {
		public void onAnimationRepeat();
	}

	Listener mListener = null;
	/**
	 * Read only in onShow, so setCancel must come before show to choose the animation.
	 */
	boolean mCancel = false;
	private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			if ( mListener != null ) {
				mListener.onAnimationRepeat();
			}
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};
	private DialogInterface.OnShowListener mOnShowListener = new DialogInterface.OnShowListener() {

		@Override
		public void onShow(DialogInterface dialog) {
			if ( !mCancel ) 
				startMigrateAnimation();
			else
				startCancelAnimation();
		}
	};


	/**
	 * The layout is set here so the setters can find their views at once; with
	 * setCancelable(false) neither the back key nor a touch outside cancels the dialog.
	 */
	public AccountLoadingDialog(Context context, Listener listener) {
		super(context, R.style.nbpf_dialog_theme);
		this.setContentView(R.layout.nbpf_account_loading);
		this.setOnShowListener(this.mOnShowListener);
		this.setCancelable(false);
		mListener = listener;
	}

	public AccountLoadingDialog setTitle(String title) {
		TextView tv = (TextView)this.findViewById(R.id.nbpf_dialog_title);
		tv.setText(title);
		return this;
	}

	public AccountLoadingDialog setMessage(String message) {
		TextView tv = (TextView)this.findViewById(R.id.nbpf_dialog_message);
		tv.setText(message);
		return this;
	}

	public AccountLoadingDialog setFromImage(int resId) {
		if ( resId > 0 ) {
			ImageView iv = (ImageView)this.findViewById(R.id.nbpf_img_begin);
			iv.setImageResource(resId);
		}
		return this;
	}

	public AccountLoadingDialog setToImage(int resId) {
		if ( resId > 0 ) {
			ImageView iv = (ImageView)this.findViewById(R.id.nbpf_img_end);
			iv.setImageResource(resId);
		}
		return this;
	}

	public AccountLoadingDialog setCancel(boolean cancel) {
		mCancel = cancel;
		return this;
	}

	private void startMigrateAnimation() {
		this.findViewById(R.id.nbpf_img_scissors).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.nbpf_img_line_left).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.nbpf_img_line_right).setVisibility(View.INVISIBLE);
		View view = this.findViewById(R.id.nbpf_img_line);
		view.setVisibility(View.VISIBLE);
		Rect lineRect = CoreUtilities.getGlobalRect(view);

		view = this.findViewById(R.id.nbpf_img_bee);
		view.setVisibility(View.VISIBLE);
		Rect beeRect = CoreUtilities.getGlobalRect(view);

		// Translations are applied relative to the bee's laid-out position, so each target is a
		// difference of window rects: with the line at 100..300 and the bee at 180..220, startX is
		// -120 (bee's right edge on the line's left end) and endX is 120 (bee's left edge on the
		// line's right end).
		float startX = lineRect.left - beeRect.right;
		float endX = lineRect.right - beeRect.left;
		// At both ends the bee's top sits on the line's bottom; at the peak it rises half its
		// height above the line's top.
		float bottomY = lineRect.bottom - beeRect.top;
		float topY = lineRect.top - beeRect.top - beeRect.height() * 0.5f;
		ParabolaAnimation anim = new ParabolaAnimation(startX, endX, bottomY, topY);
		anim.setDuration(ANIMATION_DURATION);
		// Restarts forever, so mAnimationListener gets onAnimationRepeat once per cycle and
		// forwards it.
		anim.setRepeatMode(Animation.RESTART);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setAnimationListener(mAnimationListener);
		view.startAnimation(anim);
	}

	/**
	 * The line and bee are hidden, but the line's rect is still read because it anchors the
	 * scissors and both line pieces.
	 */
	private void startCancelAnimation() {
		//Line
		View view = this.findViewById(R.id.nbpf_img_line);
		view.setVisibility(View.INVISIBLE);
		Rect lineRect = CoreUtilities.getGlobalRect(view);
		//Bee
		view = this.findViewById(R.id.nbpf_img_bee);
		view.setVisibility(View.INVISIBLE);
		//Scissors
		ImageView scview = (ImageView)this.findViewById(R.id.nbpf_img_scissors);
		Rect scRect = CoreUtilities.getGlobalRect(scview);
		//LineLeft
		view = this.findViewById(R.id.nbpf_img_line_left);
		Rect llRect = CoreUtilities.getGlobalRect(view);
		//LineRight
		view = this.findViewById(R.id.nbpf_img_line_right);
		Rect lrRect = CoreUtilities.getGlobalRect(view);
		//Scissors
		float startX = lineRect.left - scRect.right;
		float endX = lineRect.right - scRect.left;
		float bottomY = lineRect.bottom - scRect.top;
		float topY = lineRect.top - scRect.top- scRect.height() * 0.3f;
		// The scissors travel from three quarters of the way along the line back to its middle:
		// with startX -100 and endX 100 they go from x 50 to 0, while their top rises from the
		// line's bottom to 0.3 of their height above the line's top.
		ScissorsAnimation sca = new ScissorsAnimation(
				(3 * endX + startX) / 4,(startX + endX) / 2,
				bottomY, topY,
				scview);
		sca.setDuration(ANIMATION_DURATION);
		sca.setRepeatMode(Animation.RESTART);
		sca.setRepeatCount(Animation.INFINITE);
		sca.setAnimationListener(mAnimationListener);
		scview.startAnimation(sca);
		//LineLeft
		startX = lineRect.left - llRect.left;
		endX = startX - llRect.width() * 0.5f;
		bottomY = lineRect.top - llRect.top;
		topY = bottomY;
		LineAnimation lla = new LineAnimation(startX, endX, bottomY, topY);
		lla.setDuration(ANIMATION_DURATION);
		lla.setRepeatMode(Animation.RESTART);
		lla.setRepeatCount(Animation.INFINITE);
		// Looked up again because view was reused for the right piece above.
		view = this.findViewById(R.id.nbpf_img_line_left);
		view.startAnimation(lla);
		//LineRight
		startX = lineRect.left - lrRect.left + llRect.width();
		endX = startX + lrRect.width() * 0.5f;
		bottomY = lineRect.top - lrRect.top;
		topY = bottomY;
		LineAnimation lra = new LineAnimation(startX, endX, bottomY, topY);
		lra.setDuration(ANIMATION_DURATION);
		lra.setRepeatMode(Animation.RESTART);
		lra.setRepeatCount(Animation.INFINITE);
		view = this.findViewById(R.id.nbpf_img_line_right);
		view.startAnimation(lra);
	}

	/*
	 * Holds the line piece for the first half, then slides it and fades it out.
	 */
	class LineAnimation extends Animation {
		float mStartX;
		float mEndX;
		float mStartY;
		float mEndY;
		public LineAnimation(float startX, float endX, float bottomY, float topY) {
			this.mStartX = startX;
			this.mEndX = endX;
			this.mStartY = bottomY;
			this.mEndY = topY;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			Matrix mtx =  t.getMatrix();
			float x, y, alpha;
			// Time 0.75 gives halfway across and alpha 0.5; the move and fade are both compressed
			// into the second half.
			if ( interpolatedTime < 0.5f ) {
				x = this.mStartX;
				y = this.mStartY;
				alpha = 1;
			} else {
				// (t - 0.5) * 2 maps the second half, 0.5..1, onto the whole move, 0..1.
				x = this.mStartX + (this.mEndX - this.mStartX) * (interpolatedTime - 0.5f) * 2;
				y = this.mStartY + (this.mEndY - this.mStartY) * (interpolatedTime - 0.5f) * 2;
				alpha = (1 - interpolatedTime) * 2; 
			}
			mtx.setTranslate(x, y);
			t.setAlpha(alpha);
		}
	}

	/*
	 * Moves the open scissors for the first half, then shows them closed and fades them out.
	 */
	class ScissorsAnimation extends Animation {
		float mStartX;
		float mEndX;
		float mStartY;
		float mEndY;
		ImageView mImageView;
		/**
		 * Drawable currently set, kept so setImageResource runs only when the half changes rather
		 * than on every frame.
		 */
		int imageId;
		public ScissorsAnimation(float startX, float endX, float bottomY, float topY, ImageView imageView) {
			this.mStartX = startX;
			this.mEndX = endX;
			this.mStartY = bottomY;
			this.mEndY = topY;
			this.mImageView = imageView;
			this.imageId = R.drawable.nbpf_scissors1;
			this.mImageView.setImageResource(this.imageId);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			Matrix mtx =  t.getMatrix();
			float x, y, alpha;
			if ( interpolatedTime < 0.5f ) {
				// Needed after each RESTART, when time falls back below 0.5 and the first drawable
				// must be swapped back in.
				if ( this.imageId != R.drawable.nbpf_scissors1 ) {
					this.imageId = R.drawable.nbpf_scissors1;
					this.mImageView.setImageResource(this.imageId);
				}
				// Moves over the first half only: start 50, end 0 and time 0.25 give 25.
				x = this.mStartX + (this.mEndX - this.mStartX) * interpolatedTime * 2;
				y = this.mStartY + (this.mEndY - this.mStartY) * interpolatedTime * 2;
				alpha = 1;
			} else {
				if ( this.imageId != R.drawable.nbpf_scissors2 ) {
					this.imageId = R.drawable.nbpf_scissors2;
					this.mImageView.setImageResource(this.imageId);
				}
				x = this.mEndX;
				y = this.mEndY;
				alpha = (1 - interpolatedTime) * 2; 
			}
			mtx.setTranslate(x, y);
			t.setAlpha(alpha);
		}
	}

	/*
	 * Moves the view along a parabola from start to end while fading it out.
	 */
	class ParabolaAnimation extends Animation {
		float mStartX;
		float mEndX;
		float mBottomY;
		float mTopY;
		public ParabolaAnimation(float startX, float endX, float bottomY, float topY) {
			this.mStartX = startX;
			this.mEndX = endX;
			this.mBottomY = bottomY;
			this.mTopY = topY;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			Matrix mtx =  t.getMatrix();
			float x,y,z;
			x = this.mStartX + (this.mEndX - this.mStartX) * interpolatedTime;
			z = 2 * interpolatedTime - 1.0f;
			// -(-z)*z is z squared and z runs from -1 to 1, so y equals mBottomY at both ends and
			// mTopY at time 0.5; at time 0.25, z is -0.5 and y is mTopY plus a quarter of
			// (mBottomY - mTopY).
			y = mTopY + (-(-z)*z * (this.mBottomY - this.mTopY));
			mtx.setTranslate(x, y);
			// Fades faster toward the end: alpha 0.75 at time 0.5 and 0 at time 1.
			t.setAlpha(1 - interpolatedTime * interpolatedTime);
		}
	}
}
