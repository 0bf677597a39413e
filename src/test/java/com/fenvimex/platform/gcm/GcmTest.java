/*
 * Runs push registration end to end against PlatformServer: connect, let the GCM receiver start
 * NPGcmIntentService, run that service by hand, then check the device request in the server's log.
 * Outcomes are read from the display broadcasts through lastDisplayed, from the notification and
 * alarm managers, and from the request log. Replies come back on the client's own thread, so each
 * helper polls in rounds of a 10 ms sleep plus a main-looper drain, up to 500 rounds, before it
 * asserts. setUp points the config's server URLs at the server and initializes the platform;
 * tearDown shuts both down.
 */
package com.fenvimex.platform.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.R;
import com.fenvimex.platform.api.DeviceAuth;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.config.NPConfig;
import com.google.android.gcm.GCMPushService;
import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stub.server.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
	/**
	 * The request line exactly as server.getRequests() records it, since count() matches whole
	 * strings.
	 */
	private static final String DEVICE = "POST /api/notifications/push/@me/device";

	private PlatformServer server;
	private Application app;
	private NPConfig config;
	private String playerId;

	@Before
	public void setUp() throws Exception {
		server = new PlatformServer(0);
		app = RuntimeEnvironment.getApplication();
		config = new NPConfig("caesar");
		config.setGcmSenderId("1234567890");
		config.setServerUrls(0, server.getUrl() + "api/", server.getUrl() + "faq/", server.getUrl() + "common/");
		// An icon and title are set so that messages and deleted-message counts can be posted as
		// notifications.
		config.setNotification(R.drawable.nbpf_logo, 0, "caesar", Activity.class.getName());
		FenvimexPlatform.initialize(Robolectric.buildActivity(Activity.class).setup().get(), config, null);
	}

	@After
	public void tearDown() {
		FenvimexPlatform.shutdown();
		server.stop();
	}

	@Test
	public void connectRegistersThenSendsTheIdAndBroadcastsTheMessage() throws Exception {
		String regId = connectAndRegister();
		// The id the device received is the one the server stored for this player.
		assertEquals(regId, server.getPushToken(playerId));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		assertEquals(app.getString(R.string.gcm_registered), lastDisplayed());

		// A later connect finds the id on the device and sends it at once.
		connect();
		// A second device request arrives without a new service run, and no further service is
		// started.
		waitFor(2, DEVICE);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void displayActionWithoutExtrasIsOnlyLogged() throws Exception {
		connectAndRegister();
		// A display action without a message extra is logged, so it leads to no display broadcast
		// that lastDisplayed could find.
		app.sendBroadcast(new Intent(GcmConst.GCM_DISPLAY_MESSAGE_ACTION));
		idle();
		assertNull(lastDisplayed());
	}

	@Test
	public void serverRefusingUnregisters() throws Exception {
		// The next device post gets a 500 reply, so the device undoes its registration.
		server.answerNext("notifications/push/@me/device", 1, 500, "refused", 0);
		connectAndRegister();
		runService();
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		assertEquals(app.getString(R.string.gcm_unregistered), lastDisplayed());
	}

	@Test
	public void messagePostsNotificationAndToast() throws Exception {
		Bundle data = new Bundle();
		data.putString("message", "Your troops are ready");
		// send returns true while the id is registered; the message then runs through the service.
		assertTrue(GCMPushService.send(app, connectAndRegister(), data));
		runService();
		assertEquals("Your troops are ready", ShadowToast.getTextOfLatestToast());
		assertEquals("Your troops are ready", shadowOf(notifications().getAllNotifications().get(0))
				.getContentText());
	}

	@Test
	public void deletedMessagesAreShownAndNotified() throws Exception {
		// Reports 3 deleted messages; the same formatted text is both displayed and notified.
		assertTrue(GCMPushService.sendDeletedMessages(app, connectAndRegister(), 3));
		runService();
		String text = app.getString(R.string.gcm_deleted, 3);
		assertEquals(text, lastDisplayed());
		assertEquals(text, shadowOf(notifications().getAllNotifications().get(0)).getContentText());
	}

	@Test
	public void errorsAreShownAndRecoverableOnesRetried() throws Exception {
		// A sender id that is not a number fails with INVALID_SENDER; only the displayed error is
		// checked.
		config.setGcmSenderId("not-a-number");
		connect();
		runService();
		assertEquals(app.getString(R.string.gcm_error, "INVALID_SENDER"), lastDisplayed());

		config.setGcmSenderId("1234567890");
		// With no active network the error is SERVICE_NOT_AVAILABLE, shown as recoverable and
		// retried through an alarm.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		connect();
		runService();
		assertEquals(app.getString(R.string.gcm_recoverable_error, "SERVICE_NOT_AVAILABLE"), lastDisplayed());
		assertNotNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void unregisterDropsTheId() throws Exception {
		String regId = connectAndRegister();
		GCMRegistrar.unregister(app);
		runService();
		assertEquals(app.getString(R.string.gcm_unregistered), lastDisplayed());
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		// Once unregistered, the old id no longer accepts messages.
		assertFalse(GCMPushService.send(app, regId, new Bundle()));
	}

	@Test
	public void onDestroyStopsMessagesAndRetries() throws Exception {
		// Before register there is no receiver to remove: nothing is thrown.
		GcmManager.onDestroy(app);

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		connect();
		runService();
		// Taken after a failed registration, when a receiver and a retry alarm both exist;
		// onDestroy must remove exactly one receiver and the alarm.
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		GcmManager.onDestroy(app);
		assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());
		assertNull(alarms().getNextScheduledAlarm());
	}

	private String connectAndRegister() throws Exception {
		connect();
		runService();
		waitFor(1, DEVICE);
		return GCMRegistrar.getRegistrationId(app);
	}

	private void connect() throws Exception {
		// Cleared so the loop below waits for this connect's callback and not an earlier one.
		playerId = null;
		FenvimexPlatform.getConnection().connect(0, new NPConnection.OnConnectListener() {
			@Override
			public void onConnect(NPConnection.ConnectionResult result, DeviceAuth auth) {
				playerId = auth.fenvimexId;
			}
		});
		// Up to 500 rounds of idle(), about 5 seconds, for the connect callback to arrive.
		for (int i = 0; i < 500 && playerId == null; i++) {
			idle();
		}
		assertNotNull(playerId);
		// One more drain for work that the callback itself posted.
		idle();
	}

	/** Runs the intent service that the GCM receiver started, as the system would. */
	private void runService() throws Exception {
		idle();
		Intent intent = shadowOf(app).getNextStartedService();
		// a service started after a server's answer comes from the client's own thread
		for (int i = 0; i < 500 && intent == null; i++) {
			Thread.sleep(10);
			idle();
			intent = shadowOf(app).getNextStartedService();
		}
		assertEquals(NPGcmIntentService.class.getName(), intent.getComponent().getClassName());
		NPGcmIntentService service = Robolectric.buildService(NPGcmIntentService.class, intent)
				.create().startCommand(0, 1).get();
		// The service stops itself when done; this waits about 5 seconds at most for that.
		for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(10);
		}
		idle();
	}

	private void waitFor(int count, String request) throws Exception {
		// Polls until count matching requests are logged, then asserts exactly count, so an extra
		// request also fails.
		for (int i = 0; i < 500 && count(request) < count; i++) {
			idle();
		}
		assertEquals(count, count(request));
		idle();
	}

	private int count(String request) {
		int n = 0;
		for (String r : server.getRequests()) {
			n += r.equals(request) ? 1 : 0;
		}
		return n;
	}

	private String lastDisplayed() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Searches newest first, so the latest display message wins; returns null when none was
		// sent.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (GcmConst.GCM_DISPLAY_MESSAGE_ACTION.equals(sent.get(i).getAction())) {
				return sent.get(i).getStringExtra(GcmConst.GCM_EXTRA_MESSAGE);
			}
		}
		return null;
	}

	private org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private org.robolectric.shadows.ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * The sleep gives other threads time to post their results before the main looper is drained.
	 */
	private static void idle() throws InterruptedException {
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
