/*
 * Robolectric tests of NBAndroid, the static bridge through which the engine asks for device
 * facts, system UI changes, web views, dialogs, text input, fonts, location, contacts and sharing,
 * with results sent back as Engine calls. Each test uses a set-up GameActivity and starts from an
 * empty Engine call list, so each expected list holds only the calls that test causes. Many
 * NBAndroid methods post their work to the main thread, so the tests idle the main looper before
 * checking effects. Methods that block their caller until a dialog is answered, such as
 * debugAlert, are run on a separate thread.
 */
package com.fenvimex.nbframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenvimex.caesar.GameActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

import stub.engine.Engine;

// drawFont needs real font metrics and pixels
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class NBAndroidTest {
	private GameActivity activity;

	@Before
	public void setUp() {
		Engine.reset();
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Calls made while the activity starts are cleared, so only the test's own calls are
		// listed.
		Engine.clear();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deviceAndAppFacts() {
		assertEquals(activity.getPackageName(), NBAndroid.getPackageName());
		assertEquals(activity.getPackageName(), NBAndroid.getBundleName());
		assertEquals("1.0", NBAndroid.getBundleVersion());
		assertEquals(activity.getFilesDir().getPath(), NBAndroid.getFilesDir());
		assertEquals(activity.getCacheDir().getPath(), NBAndroid.getCacheDir());
		assertEquals(activity.getExternalFilesDir(null).getPath(), NBAndroid.getExternalFilesDir());
		// The storage state is set by hand so that the mounted check sees MEDIA_MOUNTED.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(NBAndroid.isMountExternalStorage());
		assertTrue(NBAndroid.getInternalBlockSize() > 0);
		// Block counts depend on the host machine, so only their order is checked.
		assertTrue(NBAndroid.getInternalAvailableBlocks() <= NBAndroid.getInternalBlockCount());
		assertTrue(NBAndroid.getExternalAvailableBlocks() <= NBAndroid.getExternalBlockCount());
		assertEquals(android.os.Build.VERSION.RELEASE, NBAndroid.getOSVersion());
		assertEquals(android.os.Build.MODEL, NBAndroid.getDeviceModelName());
		assertEquals(android.os.Build.PRODUCT, NBAndroid.getDeviceName());
		assertFalse("none".equals(NBAndroid.getNetworkState()));
		// With no active network, the state is expected to be the string none.
		shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals("none", NBAndroid.getNetworkState());
		String uuid = NBAndroid.generateUuid();
		// 36 characters is the standard hyphenated UUID form, and two calls must give different
		// values.
		assertEquals(36, uuid.length());
		assertFalse(uuid.equals(NBAndroid.generateUuid()));
	}

	@Test
	public void deviceLanguageMapsLocales() {
		// Chinese maps by region: mainland China and Singapore give zh-Hans, Taiwan and Hong Kong
		// give zh-Hant; the other locales map to their language code.
		Object[][] cases = { { Locale.CHINA, "zh-Hans" }, { Locale.TAIWAN, "zh-Hant" },
				{ new Locale("zh", "HK"), "zh-Hant" }, { new Locale("zh", "SG"), "zh-Hans" },
				{ Locale.JAPAN, "ja" }, { Locale.CANADA_FRENCH, "fr" }, { Locale.ITALY, "it" },
				{ Locale.GERMANY, "de" }, { Locale.KOREA, "ko" }, { new Locale("th", "TH"), "th" },
				{ Locale.US, "en" }, { new Locale("es", "ES"), "es" } };
		// The default locale applies to the whole process, so it is restored in finally even when
		// an assertion fails.
		Locale saved = Locale.getDefault();
		try {
			for (Object[] c : cases) {
				Locale.setDefault((Locale) c[0]);
				// The locale is the assertion message, so a failure names the case that broke.
				assertEquals(c[0].toString(), c[1], NBAndroid.getDeviceLanguage());
			}
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	public void openUrlAndClipboard() {
		NBAndroid.openUrl("http://localhost/page");
		NBAndroid.copyToClipboard("copied");
		// Both effects are checked only after idling, since the two calls may do their work later
		// on the main thread.
		idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://localhost/page", started.getDataString());
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void rootChecks() throws Exception {
		// Changing the build tags through ShadowBuild flips the result of comparing them with the
		// given tag.
		ShadowBuild.setTags("release-keys");
		assertFalse(NBAndroid.checkBuildTag("test-keys"));
		ShadowBuild.setTags("test-keys");
		assertTrue(NBAndroid.checkBuildTag("test-keys"));
		// A real temporary file exists, and the same path with .none appended does not.
		File file = File.createTempFile("root", ".bin");
		assertTrue(NBAndroid.isFileExists(file.getPath()));
		assertFalse(NBAndroid.isFileExists(file.getPath() + ".none"));
		assertFalse(NBAndroid.findBinary("no-such-binary-here"));
		// isRootAvailable is checked while the build tags are still test-keys.
		assertTrue(NBAndroid.isRootAvailable());
	}

	@Test
	public void statusBarVibrateKeepScreen() {
		NBAndroid.setupStatusBarSizeStatic(activity);
		// The x of the measured real size is expected to equal the display width.
		Point real = NBAndroid.getStatusBarSizeReal();
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, real.x);
		// Hiding the status bar makes the reported size 0x0 and sets FLAG_FULLSCREEN; showing it
		// again restores the measured size and clears the flag.
		NBAndroid.setStatusBarHidden(true);
		idle();
		assertEquals(new Point(0, 0), NBAndroid.getStatusBarSize());
		assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
		NBAndroid.setStatusBarHidden(false);
		idle();
		assertEquals(real, NBAndroid.getStatusBarSize());
		assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
		// The dynamic measurement must still leave a non-null real size.
		NBAndroid.setupStatusBarSizeDinamic(activity);
		assertNotNull(NBAndroid.getStatusBarSizeReal());

		NBAndroid.vibrate();
		// vibrate is expected to ask the vibrator for 500 ms.
		assertEquals(500, shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		NBAndroid.setKeepScreen(true);
		idle();
		assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		NBAndroid.setKeepScreen(false);
		idle();
		assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
	}

	@Test
	public void assetUpdateTimeFromTheApk() throws Exception {
		File apk = File.createTempFile("app", ".apk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		ZipEntry entry = new ZipEntry("assets/data/level.bin");
		long time = 1262304000000L; // 2010-01-01, an even second
		// Zip entry times are stored with two-second precision, so an even-second value reads back
		// unchanged.
		entry.setTime(time);
		zip.putNextEntry(entry);
		zip.write(1);
		zip.close();
		// Pointing the package's sourceDir at the temporary zip makes it the APK whose assets/
		// entries are read; an asset that is not there gives 0.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.sourceDir = apk.getPath();
		assertEquals(time, NBAndroid.getAssetUpdateTime("data/level.bin"));
		assertEquals(0, NBAndroid.getAssetUpdateTime("data/none.bin"));
	}

	@Test
	public void embeddedWebView() {
		RelativeLayout root = rootView();
		int before = root.getChildCount();
		NBAndroid.webviewInitialize();
		NBAndroid.webviewSetTarget(NBWebViewController.TARGET_SELF);
		NBAndroid.webviewSetCloseActionURL("http://localhost/close");
		NBAndroid.webviewSetFrame(10, 20, 100, 50);
		NBAndroid.webviewSetSubWindowSpace(5);
		// Opening the URL applies the frame and the subwindow space: frame 10, 20, 100, 50 with
		// space 5 gives margins 15 and 25 and a size of 90 by 40, the space added to each edge and
		// taken twice from each dimension.
		NBAndroid.webviewOpenURL("http://localhost/a", false);
		idle();
		// The web view is expected to be the first child added after the ones counted before.
		WebView web = (WebView) root.getChildAt(before);
		assertEquals("http://localhost/a", shadowOf(web).getLastLoadedUrl());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) web.getLayoutParams();
		assertEquals(15, params.leftMargin);
		assertEquals(25, params.topMargin);
		assertEquals(90, params.width);
		assertEquals(40, params.height);

		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		// With target self, the client returns false, leaving the web view to load the link
		// itself.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://localhost/b"));
		// Two history entries give the web view a page to go back to; reload and back both take
		// effect after idling.
		shadowOf(web).pushEntryToHistory("http://localhost/a");
		shadowOf(web).pushEntryToHistory("http://localhost/b");
		NBAndroid.webviewReload();
		NBAndroid.webviewGoBack();
		idle();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		NBAndroid.webviewGoForward();
		idle();
		assertEquals(1, shadowOf(web).getGoForwardInvocations());

		// Target external is read when a link is followed: the client returns true and starts an
		// activity with that URL as its data.
		NBAndroid.webviewSetTarget(NBWebViewController.TARGET_EXTERNAL);
		assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost/out"));
		assertEquals("http://localhost/out", shadowOf(activity).getNextStartedActivity().getDataString());

		// A URL beginning with the close-action URL, here with a query added, closes the web view
		// and removes it from the root after idling.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost/close?done=1"));
		idle();
		assertEquals(before, root.getChildCount());

		NBAndroid.webviewOpenURL("http://localhost/c", false);
		// Closing straight after opening, before idling, still leaves no web view once the looper
		// runs.
		NBAndroid.webviewClose();
		idle();
		assertEquals(before, root.getChildCount());
	}

	/**
	 * Returns the first RelativeLayout among the root frame's children, or null if there is none.
	 */
	private RelativeLayout rootView() {
		android.view.ViewGroup content = activity.findViewById(android.R.id.content);
		android.view.ViewGroup frame = (android.view.ViewGroup) content.getChildAt(0);
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof RelativeLayout) {
				return (RelativeLayout) frame.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void webBrowserActivityAndItsCloseCallback() {
		// The browser activity is started for a result, with the URL in its URL extra.
		NBAndroid.webbrowserOpenURL("http://localhost/help", true, true);
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("http://localhost/help", intent.getStringExtra("URL"));
		// The browser is built from the same intent; with the navigation bar, its layout holds the
		// bar first and the web view second, and the bar's third child is the Close button.
		NBWebBrowserActivity browser = Robolectric.buildActivity(NBWebBrowserActivity.class, intent).setup().get();
		LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		LinearLayout bar = (LinearLayout) layout.getChildAt(0);
		assertEquals("Close", ((Button) bar.getChildAt(2)).getText().toString());
		WebView web = (WebView) layout.getChildAt(1);
		assertEquals("http://localhost/help", shadowOf(web).getLastLoadedUrl());
		bar.getChildAt(2).performClick();
		assertTrue(browser.isFinishing());

		// With USE_NAVIGATION_BAR set to false, the layout holds only the web view.
		intent.putExtra("USE_NAVIGATION_BAR", false);
		browser = Robolectric.buildActivity(NBWebBrowserActivity.class, intent).setup().get();
		layout = (LinearLayout) ((android.view.ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, layout.getChildCount());

		// Request code 35812 is claimed by NBAndroid, which reports onWebBrowserClosed() for
		// result code 0.
		assertTrue(NBAndroid.onActivityResult(35812, 0, null));
		assertEquals(Arrays.asList("onWebBrowserClosed()"), Engine.calls());
	}

	@Test
	public void fontFittingAndPixels() {
		// For size 20 the fitted size must lie between 1 and 19, and size 1 stays 1.
		int size = NBAndroid.searchFitSizeFont(20);
		assertTrue(size >= 1 && size < 20);
		assertEquals(1, NBAndroid.searchFitSizeFont(1));
		// The result holds two header values followed by side * side pixels: pixels[1] is the
		// side, so a side of 15 would give a length of 227, and pixels[0] must be positive.
		int[] pixels = NBAndroid.drawFont("W", 20);
		int side = pixels[1];
		assertTrue(side > 0 && side < 20);
		assertEquals(2 + side * side, pixels.length);
		assertTrue(pixels[0] > 0);
	}

	private void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	/** A press of the back key: down, then up. */
	private void back(AlertDialog dialog) {
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private AlertDialog prompt(String message, boolean clear) {
		NBAndroid.PromptUserInput(message, "OK", "Cancel", "hint", true, clear, 8);
		idle();
		assertTrue(NBAndroid.IsInputStarted());
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void promptUserInput() {
		AlertDialog dialog = prompt("old", false);
		EditText input = (EditText) shadowOf(dialog).getView();
		// With clear false, the input box starts with the message text.
		assertEquals("old", input.getText().toString());
		input.setText("  typed  ");
		// OK reports the text trimmed, so "  typed  " arrives as "typed".
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		dialog = prompt("old", true);
		((EditText) shadowOf(dialog).getView()).setText("   ");
		// Text made only of spaces trims to empty and is reported as null.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		dialog = prompt("old", true);
		((EditText) shadowOf(dialog).getView()).setText("edited");
		// Cancel reports the original message, not the edited text.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		dialog = prompt("old", false);
		// The back key reports null and ends the input session.
		back(dialog);
		assertFalse(NBAndroid.IsInputStarted());
		// Every answer carries true as its second argument, whichever way the dialog ended.
		assertEquals(Arrays.asList("SetUserInputResult(\"typed\", true)", "SetUserInputResult(null, true)",
				"SetUserInputResult(\"old\", true)", "SetUserInputResult(null, true)"), Engine.calls());
	}

	@Test
	public void dialogs() throws Exception {
		// The given title is shown; the positive button reports true and the negative button
		// false.
		NBAndroid.showDialog("Message", "Title", "Yes", "No");
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// An empty title is also accepted, and the dialog still reports its answer.
		NBAndroid.showDialog("Message", "", "Yes", "No");
		idle();
		click(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("onShowDialogFinished(true)", "onShowDialogFinished(false)"), Engine.calls());

		// the engine's thread waits until the alert is answered by OK or dismissed with back
		for (int dismiss = 0; dismiss < 2; dismiss++) {
			Thread engine = new Thread(new Runnable() {
				public void run() {
					NBAndroid.debugAlert("failed");
				}
			});
			engine.start();
			AlertDialog alert = null;
			// Polls up to 100 times, 20 ms apart, idling the looper so that the dialog posted by
			// the engine thread can appear and show.
			for (int i = 0; i < 100 && (alert == null || !alert.isShowing()); i++) {
				Thread.sleep(20);
				idle();
				alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			}
			assertEquals("ASSERT", shadowOf(alert).getTitle().toString());
			// The engine thread must still be blocked while the alert is showing.
			assertTrue(engine.isAlive());
			if (dismiss == 0) {
				click(alert, DialogInterface.BUTTON_POSITIVE);
			} else {
				back(alert);
			}
			// After the answer, the thread has up to 2000 ms to return.
			engine.join(2000);
			assertFalse(engine.isAlive());
		}
	}

	/**
	 * Builds a network-provider fix at fixed coordinates, stamped with the given time.
	 */
	private Location location(long time) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(35.5);
		location.setLongitude(139.25);
		location.setTime(time);
		return location;
	}

	@Test
	public void location() {
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, starting updates shows a dialog with the given message and
		// reports no location.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		NBAndroid.setupLocation("Turn it on", "Settings", "Cancel");
		NBAndroid.startLocationUpdates();
		idle();
		assertEquals("Turn it on", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(Engine.calls().isEmpty());

		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// A recent last-known fix is reported to the engine straight away.
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(System.currentTimeMillis()));
		NBAndroid.startLocationUpdates();
		idle();
		assertEquals(Arrays.asList("onLocationChanged(35.5, 139.25)"), Engine.calls());

		Engine.clear();
		// A fix 600000 ms (ten minutes) old is not reported; the next live fix is.
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(System.currentTimeMillis() - 10 * 60 * 1000));
		NBAndroid.startLocationUpdates();
		idle();
		assertTrue(Engine.calls().isEmpty());
		shadowOf(manager).simulateLocation(location(System.currentTimeMillis()));
		idle();
		assertEquals(Arrays.asList("onLocationChanged(35.5, 139.25)"), Engine.calls());
		NBAndroid.stopLocationUpdates();
		idle();
	}

	/** The contacts as the device's contacts provider would give them. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static rows shared by every instance, which tests assign before querying; each row is
		 * two values in the projection's order, read as a name and then a number or address.
		 */
		static String[][] phones = {};
		static String[][] emails = {};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Answers Phone.CONTENT_URI with the phone rows and any other URI with the email rows,
			// ignoring selection and sort order.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] row : uri.equals(Phone.CONTENT_URI) ? phones : emails) {
				cursor.addRow(row);
			}
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private void queryAddressBook() throws Exception {
		// Registers the provider under the contacts authority, so the app's contacts queries reach
		// it.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		NBAndroid.queryAddressBook();
		// The query ends on another thread, so this polls up to 100 times, 20 ms apart, until an
		// Engine call arrives.
		for (int i = 0; i < 100 && Engine.calls().isEmpty(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	@Test
	public void addressBook() throws Exception {
		Contacts.phones = new String[][] { { "Ann", "111" }, { "Bob", "222" }, { "Ann", "333" } };
		Contacts.emails = new String[][] { { "Ann", "ann@example.com" }, { "Cy", "cy@example.com" } };
		queryAddressBook();
		// Rows merge by name across phones and emails: two names with phones plus one name with
		// only an email make 3 people, at indices 0 to 2.
		assertEquals(Arrays.asList("onQueryAddressBook(0, 3)"), Engine.calls());
		NBAddressBookPerson ann = null;
		for (int i = 0; i < 3; i++) {
			if ("Ann".equals(NBAndroid.getAddressBookPerson(i).name)) {
				ann = NBAndroid.getAddressBookPerson(i);
			}
		}
		// The repeated name keeps both of its numbers in row order and also gets its email.
		assertEquals(Arrays.asList("111", "333"), ann.phones);
		assertEquals(Arrays.asList("ann@example.com"), ann.emails);
		// Index 3 is past the last person and gives null.
		assertNull(NBAndroid.getAddressBookPerson(3));

		Engine.clear();
		Contacts.phones = new String[0][];
		Contacts.emails = new String[0][];
		queryAddressBook();
		// With no rows, the reported call becomes onQueryAddressBook(2, 0).
		assertEquals(Arrays.asList("onQueryAddressBook(2, 0)"), Engine.calls());
	}

	@Test
	public void smsAndEmail() {
		// The numbers are joined with ; into an sms: URI inside a chooser, and the text goes in
		// the sms_body extra.
		NBAndroid.sendSms(Arrays.asList("111", "222"), "hello");
		idle();
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("sms:111;222", sms.getDataString());
		assertEquals("hello", sms.getStringExtra("sms_body"));
		// onActivityResult claims each launch's request code and reports the result code to the
		// engine; an unknown code such as 1 returns false and reports nothing.
		assertTrue(NBAndroid.onActivityResult(NBAndroid.REQUEST_LAUNCH_SMS, 0, null));

		NBAndroid.sendEmail(Arrays.asList("a@example.com", "b@example.com"), "Subject", "Body");
		idle();
		Intent mail = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Recipients are joined with commas in the mailto: URI, and the subject goes in
		// EXTRA_SUBJECT.
		assertEquals("mailto:a@example.com,b@example.com", mail.getDataString());
		assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(NBAndroid.onActivityResult(NBAndroid.REQUEST_LAUNCH_EMAIL, 0, null));
		assertFalse(NBAndroid.onActivityResult(1, 0, null));
		assertEquals(Arrays.asList("onSendSms(0)", "onSendEmail(0)"), Engine.calls());
	}
}
