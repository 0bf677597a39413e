/*
 * Shows a full-screen, non-cancelable spinner dialog while work is pending. It counts nested start
 * and stop calls, so the dialog appears on the first start and hides when the count returns to
 * zero. The dialog exists only while the indicator is enabled. Show, hide and dismiss are posted
 * to the activity's UI thread, while the count changes on the caller's thread.
 */
package com.fenvimex.platform.core.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import com.fenvimex.platform.R;
import com.fenvimex.platform.core.IndicatorAdapter;

import java.lang.ref.WeakReference;

public class IndicatorDialog implements IndicatorAdapter {

	/**
	 * Static, so each new instance replaces the activity that every instance uses.
	 */
	private static WeakReference<Activity> mRefActivity = null;
	
	private boolean m_enable = false;
	private Dialog m_dialog = null;
	/**
	 * Number of starts not yet matched by a stop; zero means the dialog is hidden.
	 */
	private int m_counter = 0;
	
	public IndicatorDialog(final Activity refParent, boolean enable) {
		mRefActivity = new WeakReference<>(refParent);
		m_enable = enable;
		if (m_enable == true) initialize();
	}
	
	private void initialize() {
		Activity activity = mRefActivity.get();
		
		m_dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	    m_dialog.setContentView(R.layout.nbpf_indicator);
	    m_dialog.setCancelable(false);
	    
	 // nbpf_loading_indicator の取得
	 	final ProgressBar progress = (ProgressBar)m_dialog.findViewById(R.id.nbpf_loading_indicator);
	 // アニメーションの作成
	 	final Animation anim = AnimationUtils.loadAnimation(activity, R.anim.nbpf_rotate);
	 	// Infinite repeat keeps the bar turning for as long as the dialog stays up.
	 	anim.setRepeatCount(Animation.INFINITE);

	 	progress.startAnimation(anim);
	}
	
	@Override
	public void setEnable(boolean enable) {
		// Only a change of state acts, so enabling twice does not build a second dialog.
		boolean do_init = (m_enable == false && enable ==true);
		boolean do_dispose = (m_enable == true && enable == false);
		
		m_enable = enable;

        if (do_init == true) {
        	mRefActivity.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
		        	initialize();
				}
			});
        }

        if (do_dispose == true) {
            // Reset so that the first start after re-enabling shows the dialog again.
            m_counter = 0;
            
            mRefActivity.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_dialog.dismiss();
				}
			});
        }
	}

	@Override
	public void startIndicator() {
		if (m_enable == true) {
			if (m_counter == 0) {
				mRefActivity.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
			        	m_dialog.show();
					}
				});
			}
			m_counter++;
		}
	}

	@Override
	public void stopIndicator() {
		if (m_enable == true) {
			m_counter--;

	        // Two starts then one stop leave the count at 1 and the dialog shown. An unmatched
	        // extra stop drives the count negative, which is clamped back to zero here.
	        if (m_counter <= 0) {
				mRefActivity.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
			        	m_dialog.hide();
					}
				});
	            m_counter = 0;
	        }
		}
	}

	@Override
	public boolean isActive() {
		return m_counter > 0;
	}

}
