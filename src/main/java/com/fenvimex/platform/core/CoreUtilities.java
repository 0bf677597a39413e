/*
 * Static helpers for views, the display and installed packages: setting a background on any SDK
 * level, finding a view's window or ancestor-relative position, reading the display size by
 * reflection with a fallback, and testing whether a package is installed. Each method stands alone
 * and keeps no state.
 */
package com.fenvimex.platform.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.View;

import java.lang.reflect.Method;

public class CoreUtilities {

	@SuppressWarnings("deprecation")
	public static void setViewBackground(View view, Drawable drawable) {
		// setBackground exists only from API 16 (JELLY_BEAN), so older devices take the deprecated
		// call.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
			view.setBackgroundDrawable(drawable);
		} else {
			view.setBackground(drawable);
		}
	}

	public static Point getGlobalPosition(View targetView) {
		Rect rect = new Rect();
		rect.left = targetView.getLeft();
		rect.top = targetView.getTop();
		targetView.getGlobalVisibleRect(rect);
		return new Point(rect.left, rect.top);
	}

	public static Rect getGlobalRect(View targetView) {
		Rect rect = new Rect();
		rect.left = targetView.getLeft();
		rect.top = targetView.getTop();
		rect.right = targetView.getLeft() + targetView.getWidth();
		rect.bottom = targetView.getTop() + targetView.getHeight();
		targetView.getGlobalVisibleRect(rect);
		return rect;
	}

	public static Point getRelativePosition(View ancestorView, View targetView) {
		Point pos = new Point(0,0);
		View nextView = targetView;
		// Sums each view's left and top up the parent chain, without scroll offsets. With the
		// target at left 10 inside a parent at left 30 that is the ancestor's direct child, x
		// comes out as 40. ancestorView must be on this chain, or the walk never stops at it.
		while ( nextView != ancestorView ) {
			pos.x += nextView.getLeft();
			pos.y += nextView.getTop();
			nextView = (View)nextView.getParent();
		}
		return pos;
	}

	public static Point getDisplaySize(Display disp) {
		Point outSize = new Point();
		try {
			Class<Display> cls = Display.class;
			Class<?> pointClass = Class.forName("android.graphics.Point");
			Method newGetSize = cls.getMethod("getSize", new Class[] { pointClass });
			newGetSize.invoke(disp, outSize);
		}
		catch (Exception e) {
			//API Level 12以上でgetWidth,getHeightは非推奨
			outSize.x = disp.getWidth();
			outSize.y = disp.getHeight();
		}
		return outSize;
	}

	public static boolean checkApplicationInstall( Context context, String packageName ) {
		boolean result = false;
		try {
			// Flags 0 asks for no extra data; only NameNotFoundException turns the result false.
			context.getPackageManager().getApplicationInfo( packageName, 0 );
			result = true;
		} catch ( PackageManager.NameNotFoundException e ) {
			;
		}
		return result;
	}
}
