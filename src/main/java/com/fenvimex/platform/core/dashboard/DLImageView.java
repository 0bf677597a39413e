/*
 * ImageView that shows a bitmap fetched by URL through HttpManager, optionally answered from a
 * static URL-keyed cache shared by every instance. While a download is pending, a Handler loop
 * redraws a rotating indicator bitmap centered over the view. The download callback clears
 * mIsAnimation, which ends the loop at its next message.
 */
package com.fenvimex.platform.core.dashboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenvimex.platform.R;
import com.fenvimex.platform.api.http.HttpImageHandler;
import com.fenvimex.platform.api.http.HttpManager;
import com.fenvimex.platform.config.NPConst;

import java.util.HashMap;
import java.util.Map;

public class DLImageView extends ImageView {
	/**
	 * Never evicts; bitmaps stay referenced until clearCache, which empties it for all instances.
	 */
	private static Map<String, Bitmap> sCache = new HashMap<String, Bitmap>();
	/**
	 * At 20 degrees per tick, 100 ms gives one full turn every 1.8 s.
	 */
	private int DELAY_MILLIS = 100;
	private Bitmap mIndicator = null;
	private boolean mIsAnimation = false;
	private float mDegrees = 0.0f;

	public DLImageView(Context context) {
		super(context);
		this.initialize(context);
	}

	public DLImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initialize(context);
	}
	
	public DLImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initialize(context);
	}
	
	private void initialize(Context context){
		Bitmap indicator = BitmapFactory.decodeResource(
				context.getResources(),
				R.drawable.nbpf_loading
			);
		Resources r = this.getResources();
		int indicatorSize = r.getDimensionPixelSize(R.dimen.nbpf_indicator_size);
		mIndicator = Bitmap.createScaledBitmap(indicator, indicatorSize, indicatorSize, false);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(mIsAnimation){
			canvas.save();
			// Centering, rotating and then shifting back by half the bitmap makes it spin about
			// its own center at the view's center.
			canvas.translate( getWidth() / 2, getHeight() / 2);
			canvas.rotate(mDegrees);
			canvas.translate(-mIndicator.getWidth() / 2, -mIndicator.getHeight() / 2);

			canvas.drawBitmap(mIndicator, 0, 0, null);
			canvas.restore();
		}
	}	

	/**
	 * Downloads the image at the given URL and shows it, with a spinning indicator meanwhile.
	 * @param url
	 * @param useCache
	 */
	public void startDownload(final String url, boolean useCache) {
		// With useCache false the download always runs, yet its result is still stored when the
		// URL has no entry.
		if(useCache) {
			Bitmap cache = sCache.get(url);
			if(cache != null) {
				this.setImageBitmap(cache);
				return;
			}
		}
		
		startAnimation();
		
		HttpManager.exec(
				HttpManager.HttpMethod.METHOD_GET,
				url,
				null,
				null,
				new HttpImageHandler() {
					@Override
					public void onCompleted(int resultCode, int statusCode, Bitmap response, String error) {
						// On failure the current image stays and only the indicator stops.
						if(resultCode == NPConst.RESULT_OK){
							DLImageView.this.setImageBitmap(response);
							// The first bitmap stored for a URL is kept; later downloads of it are
							// shown but not stored.
							if ( sCache.get(url) == null ) {
								sCache.put(url, response);
							}
						}
						mIsAnimation = false;
						invalidate();
					}
			});
		
	}

	private void startAnimation() {
		this.mIsAnimation = true;
		// A download still pending on this view already runs the loop; only one may run.
		this.mHandler.removeMessages(0);
		this.mHandler.sendEmptyMessageDelayed(0, DELAY_MILLIS);
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mIsAnimation) {
				onUpdate();
				this.sendEmptyMessageDelayed(0, DELAY_MILLIS);
			}
		}
	};
	
	private void onUpdate() {
		mDegrees += 20.0f;
		
		if( getWidth() > 0 && getHeight() > 0 ) {
			// Shrinks the indicator to the view's smaller side when it does not fit: a 30x50 view
			// with a 48-pixel indicator gets a 30x30 one, and it never grows back.
			if ( (getWidth() < mIndicator.getWidth()) || (getHeight() < mIndicator.getHeight())  ) {
				int size = (getWidth() < getHeight()) ? getWidth() : getHeight();
				mIndicator = Bitmap.createScaledBitmap(mIndicator, size, size, false);
			}
		}
		invalidate();
	}
	
	/**
	 * Clears the cache of downloaded images.
	 */
	public static void clearCache() {
		sCache.clear();
	}
	
}
