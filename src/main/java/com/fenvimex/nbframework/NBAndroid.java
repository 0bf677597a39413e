/*
 * Exposes Android device, storage, dialog, web view, location, contact and messaging features as
 * static methods that share one Activity, which initialize must store before nearly any other
 * call, since most methods dereference it unchecked. Methods that touch views or start activities
 * post a Runnable with runOnUiThread and return before the work runs. Results from dialogs,
 * location, the address book, SMS and e-mail come back later through the declared native methods
 * rather than as return values. The hosting Activity must forward onActivityResult here so that
 * the request codes used by webbrowserOpenURL, sendSms and sendEmail reach their callbacks. Shared
 * static state covers the root view, the web view controller, the cached search paths, the contact
 * snapshot and the status bar size.
 */
package com.fenvimex.nbframework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NBAndroid {

	/**
	 * Stores the Activity that every later call uses. Clearing the debug alert flag here also
	 * releases any thread still polling in debugAlert.
	 */
	public static void initialize(Activity activity) {
		mActivity = activity;

		mDebugAlertIsActive = false;
	}

	/**
	 * Package-private and null until initialize runs; most methods here use it without a null
	 * check.
	 */
	static Activity mActivity;
	/**
	 * Volatile because the dialog handlers clear it on the UI thread while debugAlert polls it
	 * from the calling thread.
	 */
	private static volatile boolean mDebugAlertIsActive = false;
	/**
	 * The root view supplies the parent for the web view controller and the window token used to
	 * hide the soft keyboard, so set it before webviewInitialize or PromptUserInput.
	 */
	public static void setRootView(RelativeLayout rootview) {
		mRootView = rootview;
	}
	private static RelativeLayout mRootView;

	/**
	 * A null URL returns at once. Otherwise the ACTION_VIEW launch runs later on the UI thread,
	 * and a failure such as no app handling the scheme is only logged, never reported to the
	 * caller.
	 */
	public static void openUrl(final String szURL) {
		if(szURL == null) { return; }

		mActivity.runOnUiThread(new Runnable () {

			@Override
			public void run() {
				try {
					mActivity.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(szURL)) );
				} catch (Exception ex)
				{
					Log.e("NBFramework", "Unable to open url: " + szURL);
					Log.e("NBFramework", "Exception message: " + ex.getMessage());
				}
			}
		});
	}

	public static void copyToClipboard(final String str) {
		if(str == null) { return; }

		mActivity.runOnUiThread(new Runnable () {

			@Override
			public void run() {
				// Below API 11 only the text-based clipboard service exists; newer levels store a
				// plain-text ClipData with a fixed label.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(str);
				}
				else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					android.content.ClipData clip = android.content.ClipData.newPlainText("fenvimex",str);
					clipboard.setPrimaryClip(clip);
				}
			}
		});
	}

	/**
	 * Returns the active network's type name, for example "WIFI" or "MOBILE", or "none" when there
	 * is no active network or it is not yet connected.
	 */
	public static String getNetworkState() {
		ConnectivityManager cm =
				(ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean isConnected = (info != null && info.isConnected());
		if(isConnected) {
			return info.getTypeName();
		}

		return "none";
	}

	public static String getPackageName() {
		return mActivity.getPackageName();
	}

	public static String getFilesDir() {
		return mActivity.getFilesDir().getPath();
	}
	public static String getCacheDir() {
		return mActivity.getCacheDir().getPath();
	}

	//返り値はmActivity.getExternalFilesDir()の戻り値と同じ形式
	public static String getExternalFilesDir() {
		// Stays null when initialize has not run or when the platform reports no usable external
		// files directory.
		String path = null;
		if (mActivity != null) { 

			File file = mActivity.getExternalFilesDir(null);

			if(file != null) { 
				path = file.getPath();
			}
		}

		return path;
	}

	//isMountExternalStorage()がtrueを返してもgetExternalFilesDirがnullを返すことがある
	public static boolean isMountExternalStorage() {
		// Both checks are needed because the mounted state alone does not guarantee a directory,
		// as the comment above notes.
		return  (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) &&
			   (getExternalFilesDir() != null);
	}

	/**
	 * These three readers all stat the internal files directory. To get bytes, multiply the size
	 * by a count in long arithmetic: 4096 bytes times 2,000,000 blocks is 8,192,000,000, beyond
	 * int range.
	 */
	public static int getInternalBlockSize() {
		String intStorage = mActivity.getFilesDir().getPath();
		StatFs stat = new StatFs(intStorage);
		return stat.getBlockSize();
	}
	public static int getInternalBlockCount() {
		String intStorage = mActivity.getFilesDir().getPath();
		StatFs stat = new StatFs(intStorage);
		return stat.getBlockCount();
	}
	public static int getInternalAvailableBlocks() {
		String intStorage = mActivity.getFilesDir().getPath();
		StatFs stat = new StatFs(intStorage);
		return stat.getAvailableBlocks();
	}

	/**
	 * The external readers call getPath on getExternalFilesDir(null) directly, so callers should
	 * confirm isMountExternalStorage first.
	 */
	public static int getExternalBlockSize() {
		String extStorage = mActivity.getExternalFilesDir(null).getPath();
		StatFs stat = new StatFs(extStorage);
		return stat.getBlockSize();
	}
	public static int getExternalBlockCount() {
		String extStorage = mActivity.getExternalFilesDir(null).getPath();
		StatFs stat = new StatFs(extStorage);
		return stat.getBlockCount();
	}
	public static int getExternalAvailableBlocks() {
		String extStorage = mActivity.getExternalFilesDir(null).getPath();
		StatFs stat = new StatFs(extStorage);
		return stat.getAvailableBlocks();
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Returns the build's product name, which is distinct from the model string returned by
	 * getDeviceModelName.
	 */
	public static String getDeviceName() {
		return Build.PRODUCT;
	}

	public static String getDeviceModelName() {
		return Build.MODEL;
	}

	/**
	 * Resolves this app's own package, so the result matches getPackageName; "Unknown" is returned
	 * only if the lookup throws.
	 */
	public static String getBundleName() {
		PackageManager pm = mActivity.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_ACTIVITIES);      
			return packageInfo.packageName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return "Unknown";
		}
	}

	/**
	 * Returns the versionName from the manifest, or "Unknown" if the package lookup throws.
	 */
	public static String getBundleVersion() {
		PackageManager pm = mActivity.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_ACTIVITIES);      
			return packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return "Unknown";
		}
	}

	/**
	 * Maps the default locale to a short language tag, testing branches in order so exact Chinese
	 * locales win before the generic "zh" rule. Anything unmatched falls through to the bare
	 * language code, for example en_US gives "en" and es_ES gives "es".
	 */
	public static String getDeviceLanguage() {
		Locale cLocale = Locale.getDefault();
		String szLocale = cLocale.getLanguage();
		String szCountry = cLocale.getCountry();

		if (cLocale.equals(Locale.CHINA) || cLocale.equals(Locale.SIMPLIFIED_CHINESE)) {
			szLocale = "zh-Hans";
		} else if (cLocale.equals(Locale.TAIWAN) || cLocale.equals(Locale.TRADITIONAL_CHINESE)
				|| cLocale.equals(Locale.CHINESE)) {
			szLocale = "zh-Hant";
		} else if (szLocale.equals("zh")) {
			if (szCountry.equals("HK")) {
				szLocale = "zh-Hant";
			} else {
				szLocale = "zh-Hans";
			}
		} else if (cLocale.equals(Locale.JAPAN) || cLocale.equals(Locale.JAPANESE)) {
			szLocale = "ja";
		} else if (cLocale.equals(Locale.CANADA_FRENCH) || cLocale.equals(Locale.FRANCE)
				|| cLocale.equals(Locale.FRENCH)) {
			szLocale = "fr";
		} else if (cLocale.equals(Locale.ITALIAN) || cLocale.equals(Locale.ITALY)) {
			szLocale = "it";
		} else if (cLocale.equals(Locale.GERMAN) || cLocale.equals(Locale.GERMANY)) {
			szLocale = "de";
		} else if (cLocale.equals(Locale.KOREA) || cLocale.equals(Locale.KOREAN)) {
			szLocale = "ko";
		} else if (cLocale.getISO3Country().equalsIgnoreCase("tha")
				|| cLocale.getISO3Language().equalsIgnoreCase("tha")) {
			szLocale = "th";
		}

		return szLocale;
	}

	/**
	 * Created lazily by webviewInitialize and cleared by webviewClose; every other webview method
	 * is a no-op while it is null.
	 */
	private static NBWebViewController mWebViewController;
	
	/**
	 * The first call builds the controller from the stored Activity and root view; later calls
	 * reuse it and only call setScreenDimensions on it.
	 */
	public static void webviewInitialize() {
		if(mWebViewController == null) {
			mWebViewController = new NBWebViewController(mActivity, mRootView);
		}
		else {
			mWebViewController.setScreenDimensions();
		}
	}

	public static void webviewSetTarget(int nTarget) {
		if(mWebViewController != null) {
			mWebViewController.setTarget(nTarget);
		}
	}

	public static void webviewSetSubWindowSpace(int nSubWindowSpace) {
		if(mWebViewController != null) {
			mWebViewController.setSubWindowSpace(nSubWindowSpace);
		}
	}

	public static void webviewSetCloseActionURL(String szCloseActionURL) {
		if(mWebViewController != null) {
			mWebViewController.setCloseActionURL(szCloseActionURL);
		}
	}

	public static void webviewSetFrame(int nX, int nY, int nWidth, int nHeight) {
		if(mWebViewController != null) {
			mWebViewController.setFrame(nX, nY, nWidth, nHeight);
		}
	}

	public static void webviewOpenURL(String szURL, boolean bOpenExternal) {
		if(mWebViewController != null) {
			mWebViewController.openURL(szURL);
		}
	}

	/**
	 * Nulling after close means the next webviewInitialize builds a fresh controller.
	 */
	public static void webviewClose() {
		if(mWebViewController != null) {
			mWebViewController.close();
		}

		mWebViewController = null;
	}

	public static void webviewGoForward() {
		if(mWebViewController != null) {
			mWebViewController.goForward();
		}
	}
	public static void webviewGoBack() {
		if(mWebViewController != null) {
			mWebViewController.goBack();
		}
	}

	public static void webviewReload() {
		if(mWebViewController != null) {
			mWebViewController.reload();
		}
	}

	/**
	 * Launches NBWebBrowserActivity with three extras whose key strings the receiving activity
	 * must read; the closing is reported through onActivityResult.
	 */
	public static void webbrowserOpenURL(final String url,
										 final boolean useNavigationBar,
										 final boolean useListener) {
		mActivity.runOnUiThread(new Runnable () {

			@Override
			public void run() {
				try {
					Intent i = new Intent(mActivity.getApplicationContext(),
										  NBWebBrowserActivity.class);
					i.putExtra("URL", url);
					i.putExtra("USE_NAVIGATION_BAR", useNavigationBar);
					i.putExtra("USE_LISTENER", useListener);

					// This request code is the one matched in onActivityResult to call
					// NBWebBrowserActivity.onWebBrowserClosed.
					mActivity.startActivityForResult(i, 35812);
				} catch (Exception ex)
				{
					Log.e("NBFramework", "Unable to open url: " + url);
					Log.e("NBFramework", "Exception message: " + ex.getMessage());
				}
			}
		});
	}

	/**
	 * Returns true only for the three request codes launched here so the caller can pass others
	 * on. SMS and e-mail report success whatever resultCode or data holds.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		boolean handled = true;

		switch(requestCode) {
		case 35812:
			NBWebBrowserActivity.onWebBrowserClosed();
			break;
		case REQUEST_LAUNCH_SMS:
			// The native side receives the enum ordinal, 0 for RESULT_SUCCESS, so reordering
			// AddressBookResult changes the numbers it sees.
			onSendSms(AddressBookResult.RESULT_SUCCESS.ordinal());
			break;
		case REQUEST_LAUNCH_EMAIL:
			onSendEmail(AddressBookResult.RESULT_SUCCESS.ordinal());
			break;
		default:
			handled = false;
		}

		return handled;
	}

	/**
	 * Counts down from font_size one step at a time until the rounded-up line height and the width
	 * of all five sample glyphs are each below font_size. If size 32 gives a line height of 38, it
	 * keeps shrinking until both measures drop below 32. A font_size of 0 or less, or no fitting
	 * size, ends at 0 and returns 1.
	 */
	public static int searchFitSizeFont(final int font_size) {
		String[] checkStrs = { "あ", "ア", "W", "0", "赤" };
		Paint paint = new Paint();
		int search_font_size = font_size;
		do {
			paint.setTextSize(search_font_size);
			paint.setAntiAlias(true);

			FontMetrics metrics = paint.getFontMetrics();
			int adjSize = (int)Math.ceil( -metrics.ascent + metrics.descent );
			if( adjSize < font_size ) {
				int hitCount = 0;
				for( int k=0; k<checkStrs.length; k++ ) {
					int sz = (int)paint.measureText( checkStrs[k] );
					if( sz < font_size ) hitCount++;
				}
				if( hitCount >= checkStrs.length )
					break;
			}
		} while( --search_font_size > 0 );
		return Math.max(1, search_font_size);
	}

	/**
	 * Renders the string at the fitted size into a square bitmap whose side is the line height.
	 * Returns the measured text width at index 0, the side at index 1, then side times side ARGB
	 * pixels in row order; a side of 30 gives an array of 902 ints. Text wider than the side is
	 * clipped.
	 */
	public static int[] drawFont(String strUTF8, final int font_size) {
		int useFontSize = searchFitSizeFont(font_size);
		Paint paint = new Paint();
		paint.setTextSize(useFontSize);
		FontMetrics metrics = paint.getFontMetrics();

		int adjustSize = (int)Math.ceil( -metrics.ascent + metrics.descent );

		Bitmap bmp = Bitmap.createBitmap( adjustSize, adjustSize, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bmp );

		paint.setAntiAlias(true);
		// Ascent is negative, so a baseline at minus ascent puts the top of the tallest glyph on
		// the first row.
		canvas.drawText( strUTF8, 0, -metrics.ascent, paint );
		int[] retColor = new int[2 + adjustSize*adjustSize];
		retColor[0] = (int)paint.measureText( strUTF8 );
		retColor[1] = adjustSize;
		// Offset 2 skips the two header ints, and the stride equals the width so the rows are
		// packed back to back.
		bmp.getPixels(retColor, 2, adjustSize, 0,0, adjustSize, adjustSize);
		bmp.recycle();

		return retColor;
	}

	/**
	 * Returns true whenever the command could be started, such as "su" found on the search path;
	 * the process is destroyed at once and its output is never read.
	 */
	static public boolean checkProcess(String func) {
		boolean ret = false;
		try {
		    Process process = Runtime.getRuntime().exec(func);
		    process.destroy();
		    ret = true;
		} catch(IOException e) {}
		return ret;
	}

	static public boolean execProcess(String func) {
		boolean ret = false;
		try {
		    Process process = Runtime.getRuntime().exec(func);
		    process.destroy();
		    ret = true;
		} catch(IOException e) {}
		return ret;
	}

	/**
	 * Any Throwable, including one from a null path, yields false.
	 */
	public static boolean isFileExists(final String path) {
		try {
			File file = new File( path );
			if( file.exists() ) {
				return true;
			}
		} catch (Throwable t) {}
		return false;
	}
	
	/**
	 * Runs "ls" on the path and returns true only if an output line, trimmed, equals the path
	 * exactly. For a plain file ls echoes the path back; for a directory it lists the contents
	 * instead, which normally gives false.
	 */
	public static boolean isFileExists2(final String path) {
		boolean b = false;
		try {
			Process process = Runtime.getRuntime().exec("ls " + path);

			InputStreamReader in = new InputStreamReader(process.getInputStream(), "UTF-8"); 
			BufferedReader reader = new BufferedReader(in); 
			String line = null; 
			while ((line = reader.readLine()) != null) { 
				if (line.trim().equals(path)) {
					b = true;
					break;
				}
			} 
			reader.close(); 
			process.destroy();
		} catch( IOException e ) {}

		return b;
	}
	

	/**
	 * Built once by createSystemCheckPaths; every entry ends with "/".
	 */
	private static List<String> mCheckPathList;
	/**
	 * Takes the first "export PATH" line of /init.rc, splits it from its first "/" on colons, then
	 * appends the fixed paths not already present. "export PATH /sbin:/vendor/bin" adds "/sbin/"
	 * and "/vendor/bin/". Any exception ends the parsing but keeps the entries added so far, so an
	 * unreadable file leaves just the fixed list.
	 */
	public static void createSystemCheckPaths() {
		if (mCheckPathList != null) return;

		String[] checkPaths = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };
		mCheckPathList = new ArrayList<String>();

		//  init.rcから環境変数を取得して追加
		try {
			FileReader fr = new FileReader("/init.rc");
			LineNumberReader lnr = new LineNumberReader(fr);

			String got;

			while ((got = lnr.readLine()) != null) {
				if (!got.contains("export PATH")) continue;

				int pathStart = got.indexOf("/");
				List<String> sysPaths = Arrays.asList(got.substring(pathStart).split(":"));
				for (int i = 0; i < sysPaths.size(); ++i) {
					String sysPath = sysPaths.get(i);
					// The trailing slash lets findBinary append a file name directly, and makes
					// "/system/bin" from init.rc equal the fixed "/system/bin/" in the duplicate
					// check below.
					if (!sysPath.endsWith("/")) {
						sysPath += "/";
					}
					mCheckPathList.add(sysPath);
				}
				break;
			}

			lnr.close();
			fr.close();
		} catch (Exception e) {
		}

		//  任意で追加
		for (int i = 0; i < checkPaths.length; ++i) {
			if ( mCheckPathList.indexOf(checkPaths[i]) < 0) {
				mCheckPathList.add(checkPaths[i]);
			}
		}
	}

	/**
	 * Tests every path without stopping at the first hit, starting one ls process per path, and
	 * returns true if any of them reported the binary.
	 */
	static public boolean findBinary(String binary) {
		boolean ret = false;

		createSystemCheckPaths();

		for (int i = 0; i < mCheckPathList.size(); ++i) {
			if (isFileExists2(mCheckPathList.get(i) + binary)) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Scans /default.prop for the four listed key=value pairs and returns true if any line matches
	 * one exactly, for example "ro.debuggable=1". Spaces around "=" prevent a match, and a missing
	 * or unreadable file gives false.
	 */
	static public boolean isSettingRooted() {
		boolean ret = false;

		try {
			String checkTags[][] = { { "ro.secure", "0" },
									 { "ro.allow.mock.location", "1" },
									 { "ro.debuggable", "1" },
									 { "persist.sys.usb.config", "adb" } };

			FileReader fr = new FileReader("/default.prop");
			LineNumberReader lnr = new LineNumberReader(fr);

			String line;

			while ((line = lnr.readLine()) != null) {
				if (line.indexOf("=") < 0) continue;

				// A line like "ro.secure=" splits to a single element and is skipped by the size
				// check; with extra "=" only the first two parts are compared.
				List<String> keyValue = Arrays.asList(line.split("="));

				if (keyValue.size() < 2) continue;

				for (int i = 0; i < checkTags.length; ++i) {
					if (keyValue.get(0).equals(checkTags[i][0]) &&
						keyValue.get(1).equals(checkTags[i][1])) {
						ret = true;
					}
				}
			}

			lnr.close();
			fr.close();

		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * Reads the global USB debugging setting rather than this app's debuggable flag; any nonzero
	 * value counts as enabled and a failed lookup counts as disabled.
	 */
	public boolean isDebugMode() {
        boolean isDebuggable = false;

        try {
            int enable = Settings.Secure.getInt(mActivity.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
            if (enable != 0) {
            	isDebuggable = true;
            }
        } catch (Exception e) {
        }

        return isDebuggable;
	}

	/**
	 * Compares against the whole TAGS string, so "test-keys" matches only when it is the sole tag
	 * listed.
	 */
	static public boolean checkBuildTag(String check) {
		return check.equals(Build.TAGS);
	}

	/**
	 * Every check runs before the results are combined, so all the process launches happen even
	 * when the first check already succeeds.
	 */
	public static boolean isRootAvailable() {
		boolean ret1 = checkProcess("su");
		boolean ret2 = isFileExists("/system/app/Superuser.apk");
		boolean ret3 = findBinary("su");
		boolean ret4 = findBinary("busybox");
		boolean ret5 = checkBuildTag("test-keys");
		boolean ret6 = isSettingRooted();
		return ret1 || ret2 || ret3 || ret4 || ret5 || ret6;
	}

	/**
	 * Copied from the last PromptUserInput call so the dialog handlers report it back with the
	 * result.
	 */
	private static boolean m_bSingleLine;
	/**
	 * True from the moment the dialog is built until a button or the back key closes it.
	 */
	private static boolean m_bInputStarted = false;
	/**
	 * Holds the original message so Cancel can return it even after the field was cleared or
	 * edited.
	 */
	private static String m_saveString;
	
	/**
	 * The message becomes the editable starting text of the field, not a label. The outcome
	 * arrives later through SetUserInputResult: OK sends the trimmed text or null when empty,
	 * Cancel sends the original message or null when it is empty, and the back key sends null.
	 * Only an exception from posting the Runnable is caught here.
	 */
	static public void PromptUserInput(final String message,
									   final String strPositive,
									   final String strNegative,
									   final String placeHolderText,
									   final boolean singleLine,
									   final boolean editBeginClearText,
									   final int characterLimit) {
		m_bSingleLine = singleLine;

		final Activity mainAct = mActivity;
		
		try {
			
		mainAct.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog.Builder cAlert = new AlertDialog.Builder(mainAct);
				final EditText cInput = new EditText(mainAct);
				InputFilter[] FilterArray = new InputFilter[1];
				
				int characterLimitFinal = characterLimit;
				// A limit of zero or less becomes Integer.MAX_VALUE, so the length filter never
				// truncates.
				if (characterLimitFinal <= 0) {
					characterLimitFinal = Integer.MAX_VALUE;
				}

				if (singleLine) {
					cInput.setSingleLine();
					FilterArray[0] = new InputFilter.LengthFilter(characterLimitFinal);
				}else {
					cInput.setLines(3);
					FilterArray[0] = new InputFilter.LengthFilter(characterLimitFinal);
				}

				m_saveString = message;
				String initialText = message;
				// With message "Bob" and editBeginClearText set, the field starts empty, but
				// Cancel still returns "Bob" from m_saveString.
				if (editBeginClearText) {
					initialText = "";
				}
				cInput.setText(initialText);
				cInput.setFilters(FilterArray);
				// Places the cursor after the initial text.
				cInput.setSelection(initialText.length());
				cInput.setHint(placeHolderText);

				cAlert.setView(cInput);
				
				cAlert.setPositiveButton(strPositive, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						m_bInputStarted = false;

						String value = cInput.getText().toString().trim();
						// Input of only spaces trims to empty and is reported as null.
						if (value.length() <= 0) {
							SetUserInputResult(null, m_bSingleLine);
						}
						else {
							SetUserInputResult(value, m_bSingleLine);
						}
						InputMethodManager mgr = (InputMethodManager)mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
						// Needs the root view set through setRootView to obtain a window token.
						mgr.hideSoftInputFromWindow(mRootView.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					}
				});
				cAlert.setNegativeButton(strNegative, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						m_bInputStarted = false;
						dialog.cancel();
						String value = m_saveString;
						if (value.length() <= 0) {
							SetUserInputResult(null, m_bSingleLine);
						}
						else {
							SetUserInputResult(value, m_bSingleLine);
						}
						InputMethodManager mgr = (InputMethodManager)mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
						mgr.hideSoftInputFromWindow(mRootView.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					}
				});
				cAlert.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Only reports, once a press when the key goes up; returning false lets
						// the dialog handle back and dismiss itself.
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
							m_bInputStarted = false;
							SetUserInputResult(null, m_bSingleLine);
						}
						return false;
					}
				});
				// Set on the UI thread, so a caller checking IsInputStarted right after
				// PromptUserInput may still see false until this Runnable has run.
				m_bInputStarted = true;

				// NOTE cInputのフォーカスを設定している場合の対応

				AlertDialog dialog = cAlert.create();
				// Blocking outside touches means the dialog closes only through a button or the
				// back key, each of which reports a result.
				dialog.setCanceledOnTouchOutside(false);
				dialog.setOnShowListener(new DialogInterface.OnShowListener(){

					@Override
					public void onShow(DialogInterface dialog) {
						InputMethodManager mgr = (InputMethodManager)mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
						Configuration config = mainAct.getResources().getConfiguration();
						// The soft keyboard is shown only when no hardware keyboard is exposed.
						if (config.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
							mgr.showSoftInput(cInput, 0);
						}
					}
				}); 
				dialog.show(); 
			}
		});
		} catch (Exception e) {
			Log.e("Crash", e.getClass().getName() + " > " + e.getMessage());
		}
	}

	static public boolean IsInputStarted() {
		return m_bInputStarted;
	}


	public static native void onShowDialogFinished(boolean ok);

	/**
	 * A null or empty title, message or label leaves that part out, so a call with neither label
	 * shows a dialog without buttons. Only the buttons call onShowDialogFinished; a dismissal by
	 * back or an outside touch reports nothing.
	 */
	public static void showDialog(final String message,
								  final String title,
								  final String okButtonLabel,
								  final String cancelButtonLabel) {

		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);

				if( title != null && ! title.equals("") ) {
					alertDialogBuilder.setTitle(title);
				}
				// メッセージ
				if( message != null && ! message.equals("") ) {
					alertDialogBuilder
					.setMessage(message);
				}

				if( okButtonLabel != null && ! okButtonLabel.equals("") ) {
					// OKボタン
					alertDialogBuilder.setPositiveButton(okButtonLabel,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							onShowDialogFinished(true);
						}
					});
				}
							
				if( cancelButtonLabel != null && ! cancelButtonLabel.equals("") ) {
					// キャンセルボタン
					alertDialogBuilder.setNegativeButton(cancelButtonLabel,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							onShowDialogFinished(false);
						}
					});
					alertDialogBuilder.setCancelable(true);
				}
				
				// ダイアログの作成
				AlertDialog alertDialog = alertDialogBuilder.create();
				
				// ダイアログの表示
				alertDialog.show();
			}
		});
	}

	public static void debugAlert(final String message) {

	    // ダイアログ表示完了フラグオン
		mDebugAlertIsActive = true;

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
				alertDialogBuilder.setTitle("ASSERT");
				alertDialogBuilder.setMessage(message);

				alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						mDebugAlertIsActive = false;
					}
				});
				alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					// Cancel clears the flag first, releasing the waiting thread, and then
					// finishes the Activity.
					public void onClick(DialogInterface dialog,int which) {
						mDebugAlertIsActive = false;
						mActivity.finish();
					}
				});
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						mDebugAlertIsActive = false;
					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});

	    // Blocks the calling thread, polling every 500 ms, until OK, Cancel or a dismissal by back
	    // or outside touch clears the flag; it must never be called on the UI thread, since the
	    // dialog is posted there and could then never show.
	    while(mDebugAlertIsActive) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    }	
	}
	public native static void SetUITextDefaultSelectText(String popup, String cancel);
	/**
	 * A null body means the user gave no text or closed the prompt with the back key.
	 */
	public native static void SetUserInputResult(String body, boolean isSingle);

	public native static void onLocationChanged(double latitude, double longitude);
	public native static void onLocationFailed(String description);
	/**
	 * Non-null while updates may be registered; stopLocationUpdates removes the listener and
	 * clears it.
	 */
	private static LocationManager mLocationManager = null;
	/**
	 * Default texts for the prompt shown when location is off; setupLocation replaces them and
	 * must run before startLocationUpdates for the custom text to appear.
	 */
	private static String mLocationDisableMessage = "Please turn on location access.";
	private static String mLocationDisableSettings = "Settings";
	private static String mLocationDisableCancel = "Cancel";

	/**
	 * A single shared instance, so removeUpdates in stopLocationUpdates unregisters exactly what
	 * requestLocationUpdates registered. Every fix is forwarded to the native side; provider and
	 * status events are ignored.
	 */
	private static LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			Log.d("Location", "onLocationChanged(" + latitude + "," + longitude + ")");
			NBAndroid.onLocationChanged(latitude, longitude);
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	public static void setupLocation(String message, String settings, String cancel) {
	    mLocationDisableMessage = message;
	    mLocationDisableSettings = settings;
	    mLocationDisableCancel = cancel;
	}

	/**
	 * When both GPS and network providers are off, only a prompt linking to the location settings
	 * is shown: no failure callback and no updates, so the caller must start again after the user
	 * enables one. Otherwise it picks the best enabled provider for coarse, low-power criteria and
	 * either reports a recent last fix once or registers the listener.
	 */
	public static void startLocationUpdates() {
		mActivity.runOnUiThread(new Runnable () {
			@Override
			public void run() {
		        mLocationManager = (LocationManager)mActivity.getSystemService(Context.LOCATION_SERVICE);
		        if (mLocationManager == null) {
		        	onLocationFailed("Location Manager is null");
		        } else {
		        	boolean enabledGps = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		        	boolean enabledNetwork = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		        	if (!enabledGps && !enabledNetwork) {
		        		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		        		alertDialogBuilder.setMessage(mLocationDisableMessage)
		        		        .setCancelable(false)
		        		        .setPositiveButton(mLocationDisableSettings,
		        		                new DialogInterface.OnClickListener() {
		        		                    public void onClick(DialogInterface dialog, int id) {
		        		                        Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		        		                        mActivity.startActivity(callGPSSettingIntent);
		        		                    }
		        		                });
		        		alertDialogBuilder.setNegativeButton(mLocationDisableCancel,
		        		        new DialogInterface.OnClickListener() {
		        		            public void onClick(DialogInterface dialog, int id) {
		        		                dialog.cancel();
		        		            }
		        		        });

		        		final AlertDialog alert = alertDialogBuilder.create();
		        		alert.show();
		        	} else {
				        Criteria criteria = new Criteria();
				        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				        criteria.setPowerRequirement(Criteria.POWER_LOW);
						criteria.setBearingRequired(false);
						criteria.setSpeedRequired(false); 
						criteria.setAltitudeRequired(false);

						String provider = mLocationManager.getBestProvider(criteria, true);
				        if (provider == null) {
				        	onLocationFailed("Location Provider is null");	
				        } else {
			        		Location lastKnownLocation = mLocationManager.getLastKnownLocation(provider);
			        		// Five minutes in milliseconds: 5 times 60 times 1000 is 300,000.
			        		final long FRESH_TIME = 5 * 60 * 1000;
			        		// A fix taken 4 minutes ago is 240,000 ms old, within the limit, so it
			        		// is reported once and no listener is registered; an older or missing
			        		// fix falls through to live updates.
			        		if (lastKnownLocation != null && (new Date().getTime() - lastKnownLocation.getTime()) <= FRESH_TIME) {
			        			onLocationChanged(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
			        		} else {
					        	// Zero minimum time and distance deliver every fix until
					        	// stopLocationUpdates is called.
					        	mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);
			        		}
				        }
		        	}
		        }
			}
		});
	}

	public static void stopLocationUpdates() {
		mActivity.runOnUiThread(new Runnable () {
			@Override
			public void run() {
				if (mLocationManager != null) {
					mLocationManager.removeUpdates(mLocationListener);
					mLocationManager = null;
				}
			}
		});
	}

	/**
	 * Replaced on the UI thread when a query finishes; indexes stay meaningful only until the next
	 * query.
	 */
	static List<NBAddressBookPerson> mPersonList;

	/**
	 * Results cross to native code as ordinals: 0 for success, 1 for canceled and 2 for failure.
	 */
	enum AddressBookResult {
		RESULT_SUCCESS,
		RESULT_CANCELED,
		RESULT_FAILURE
	}

	public native static void onQueryAddressBook(int result, int count);

	/**
	 * Loads phone numbers and then e-mail addresses on a background thread into one map keyed by
	 * display name. Success requires at least one person. onPostExecute runs on the UI thread,
	 * copies the map values in HashMap order, not sorted, and reports the result and count.
	 */
	public static void queryAddressBook() {
		new AsyncTask<Void, Void, AddressBookResult>() {

			Map<String, NBAddressBookPerson> mPersonMap = new HashMap<String, NBAddressBookPerson>();

			@Override
			protected AddressBookResult doInBackground(Void... arg0) {

				ContentResolver resolver = mActivity.getContentResolver();
				mPersonMap.clear();
				queryAddressBookPhone(resolver, mPersonMap);
				queryAddressBookEmail(resolver, mPersonMap);

				return mPersonMap.size() > 0 ? AddressBookResult.RESULT_SUCCESS : AddressBookResult.RESULT_FAILURE;
			}

			@Override
			protected void onPostExecute(AddressBookResult result) {
				mPersonList = new ArrayList<NBAddressBookPerson>(mPersonMap.values());

				onQueryAddressBook(result.ordinal(), mPersonList.size());
			}

		}.execute();
	}

	/**
	 * Each row adds one number to the person with that display name, so two contacts sharing a
	 * name merge and repeated numbers are kept. Both lists are created for new people so the
	 * e-mail pass can add to them.
	 */
	private static void queryAddressBookPhone(ContentResolver resolver, Map<String, NBAddressBookPerson> people) {
		String[] projection =
		{
			Phone.DISPLAY_NAME,
			Phone.NUMBER,
		};
		Cursor cur = resolver.query(
				Phone.CONTENT_URI,
				projection,
				null,
				null,
				null);

		// Column names and the row count are logged at error level on every query.
		Log.e("CONTACT", Arrays.toString(cur.getColumnNames()));
		Log.e("CONTACT", "Num = " + cur.getCount());

		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String name = cur.getString(cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
				String phone = cur.getString(cur.getColumnIndex(Phone.NUMBER));
				NBAddressBookPerson person;
				if (people.containsKey(name)) {
					person = people.get(name);
				} else {
					person = new NBAddressBookPerson();
					person.name = name;
					person.phones = new ArrayList<String>();
					person.emails = new ArrayList<String>();
					people.put(name, person);
				}

				person.phones.add(phone);
			}
		}

		cur.close();
	}

	/**
	 * Merges by the same display-name key as the phone pass, so people with only addresses end up
	 * with an empty phones list.
	 */
	private static void queryAddressBookEmail(ContentResolver resolver, Map<String, NBAddressBookPerson> people) {
		String[] projection =
		{
			ContactsContract.Data.DISPLAY_NAME,
			Email.DATA,
		};

		Cursor cur = resolver.query(
				Email.CONTENT_URI,
				projection,
				null,
				null,
				null);

		Log.e("CONTACT", Arrays.toString(cur.getColumnNames()));
		Log.e("CONTACT", "Num = " + cur.getCount());

		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String name = cur.getString(cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
				String email = cur.getString(cur.getColumnIndex(Email.DATA));
				
				NBAddressBookPerson person;
				if (people.containsKey(name)) {
					person = people.get(name);
				} else {
					person = new NBAddressBookPerson();
					person.name = name;
					person.phones = new ArrayList<String>();
					person.emails = new ArrayList<String>();
					people.put(name, person);
				}

				person.emails.add(email);
			}
		}

		cur.close();
	}

	public static NBAddressBookPerson getAddressBookPerson(int index) {
		// Returns null before any query has completed or when the index is past the end.
		if (mPersonList == null || index >= mPersonList.size()) {
			return null;
		}

		return mPersonList.get(index);
	}

	public native static void onSendSms(int result);

	/**
	 * Request code matched in onActivityResult to report onSendSms.
	 */
	static final int REQUEST_LAUNCH_SMS = 0x3C00;
	
	/**
	 * Builds an "sms:" URI joining the recipients with semicolons, so ["111","222"] gives
	 * "sms:111;222" and an empty list gives "sms:". The body goes in the "sms_body" extra, and a
	 * chooser lets the user pick the app.
	 */
	public static void sendSms(final List<String> to, final String message) {
		mActivity.runOnUiThread(new Runnable () {
			@Override
			public void run() {
				String smsUri = "sms:";
				int i = 0;
				for (String address : to) {
					if (i != 0) {
						smsUri += ";";
					}
					smsUri += address;
					i++;
				}

				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse(smsUri));
				intent.putExtra("sms_body", message);
				mActivity.startActivityForResult(Intent.createChooser(intent, "Pick a SMS App"), REQUEST_LAUNCH_SMS);
			}
		});
	}

	public native static void onSendEmail(int result);

	/**
	 * Request code matched in onActivityResult to report onSendEmail.
	 */
	static final int REQUEST_LAUNCH_EMAIL = 0xB48F;

	public static void sendEmail(final List<String> to, final String subject, final String message) {
		mActivity.runOnUiThread(new Runnable () {
			@Override
			public void run() {
				String toJoin = "";
				for (String address : to) {
					if (toJoin.length() > 0) {
						toJoin += ",";
					}
					toJoin += address;
				}

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:" + toJoin));
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT, message);
				mActivity.startActivityForResult(intent, REQUEST_LAUNCH_EMAIL);
			}
		});
	}

	static public String generateUuid() { 
		// Returns a random 36-character UUID string with hyphens.
		return UUID.randomUUID().toString();
	}

	/**
	 * Width in x and status bar height in y, filled by either setup method below.
	 */
	static Point mStatusBarSize = new Point(0, 0);
	/**
	 * Reads the window's current visible frame, so the result reflects the status bar state and
	 * layout at the moment of the call; the frame's top edge is taken as the bar height.
	 */
	public static void setupStatusBarSizeDinamic(Activity activity) {
	    Rect rect = new Rect();
	    Window window = activity.getWindow();
	    window.getDecorView().getWindowVisibleDisplayFrame(rect);
	    mStatusBarSize = new Point();
	    mStatusBarSize.x = rect.width();
	    mStatusBarSize.y = rect.top;
	}

	/**
	 * Takes the bar height from the system "status_bar_height" dimension, leaving 0 if that
	 * resource is absent, and the width from the default display.
	 */
	public static void setupStatusBarSizeStatic(Activity activity) {
		mStatusBarSize = new Point();

	    int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
	    if (resourceId > 0) {
	    	mStatusBarSize.y = activity.getResources().getDimensionPixelSize(resourceId);
	    }

		WindowManager wm = activity.getWindowManager();
		Display disp = wm.getDefaultDisplay();
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ) {
			// API Level 13以上
			Point size = new Point();
			disp.getSize(size);
			mStatusBarSize.x = size.x;
		}else {
			// API Level 13未満
			mStatusBarSize.x = disp.getWidth();
		}
	}

	/**
	 * Starts true, so getStatusBarSize returns (0,0) until setStatusBarHidden(false) is called.
	 */
	static boolean mStatusBarHidden = true;
	/**
	 * The flag read by getStatusBarSize changes at once, while the window flags change later on
	 * the UI thread. Showing the bar adds layout flags so the window keeps its full-screen layout
	 * area, which is why the reported bar size matters to the caller.
	 */
	public static void setStatusBarHidden(final boolean hidden) {
		mStatusBarHidden = hidden;
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
			    Window window = mActivity.getWindow();
				if (hidden) {
					window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	            	window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				}
			}
		});
	}

	public static Point getStatusBarSize() {
		return mStatusBarHidden ? new Point(0, 0) : mStatusBarSize;
	}
	
	/**
	 * Returns the stored size whatever the hidden flag says.
	 */
	public static Point getStatusBarSizeReal() {
		return mStatusBarSize;
	}

	public static void vibrate() {
	    Vibrator vib = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // Always a single 500 ms pulse.
        vib.vibrate(500);
	}
    
	public static void setKeepScreen(final boolean on) {
		// Does nothing before initialize has stored an Activity.
		if (mActivity != null) { 
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Window window = mActivity.getWindow();
					if (window != null) {
						if (on) {
							window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						} else {
							window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Opens the installed package file as a zip and returns the time of the first entry, in zip
	 * order, whose name contains path. Returns 0 when nothing matches or a lookup or read fails,
	 * and the zip is closed in every case.
	 */
	public static long getAssetUpdateTime(final String path) {
		
		long assetUpdateTime = 0;
		
		String packageName = mActivity.getPackageName();
		
	    PackageManager pm = mActivity.getPackageManager();
	    ApplicationInfo ai = null;
	    ZipFile zipFile = null;
	    try {
	    	ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
	        
	        if( ai == null || ai.sourceDir == null ) {
				// Errore
				return assetUpdateTime;
	        }
	        
	        zipFile = new ZipFile( ai.sourceDir );
	        
	        Enumeration<? extends ZipEntry> entries = zipFile.entries();
	        for( ; entries.hasMoreElements(); ) {
	        	ZipEntry entry = entries.nextElement();
	        	// Substring matching means "a.png" also matches "data.png", whichever of them
	        	// comes first.
	        	if( entry.getName().contains(path) ) {

	        		assetUpdateTime = entry.getTime();
					break;
	        	}
	        }
	                
	    } catch (NameNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    } finally {
	    	if (zipFile != null) {
	    		try {
	    			zipFile.close();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }
		return assetUpdateTime;
	}
}
