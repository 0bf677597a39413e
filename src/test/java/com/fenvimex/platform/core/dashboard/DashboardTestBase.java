package com.fenvimex.platform.core.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.api.DeviceAuth;
import com.fenvimex.platform.api.FaqDocument;
import com.fenvimex.platform.api.GameInfo;
import com.fenvimex.platform.api.GamesDocument;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import stub.server.PlatformServer;

/**
 * Starts the server stand-in, a host activity with the platform connected to the server, and
 * lets tests open the dashboard and wait for its requests to settle. As in the game, the platform
 * and the social managers report on a GL view's thread.
 */
public abstract class DashboardTestBase {
    protected PlatformServer server;
    protected Activity host;
    protected NPConfig config;
    protected GLSurfaceView glView;
    /** What the platform listener heard, e.g. "opened 0", "closed". */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /** AsyncTasks (the HTTP requests) started and not yet done in the background. */
    private static final AtomicInteger sRunning = new AtomicInteger();
    /**
     * One thread shared by all tests, so requests run one at a time in the order they were
     * started.
     */
    private static final Executor sSerial = Executors.newSingleThreadExecutor();

    @Before
    public void startPlatform() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(final Runnable task) {
                // Counted before the hand-off, so settle sees the request even before its thread
                // picks it up.
                sRunning.incrementAndGet();
                sSerial.execute(new Runnable() {
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            // In finally, so a failing request still lowers the count and settle
                            // does not loop forever.
                            sRunning.decrementAndGet();
                        }
                    }
                });
            }
        });
        server = new PlatformServer(0);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // settle queues work onto this view's thread, which setRenderer starts; the renderer draws
        // nothing.
        glView = new GLSurfaceView(host);
        glView.setRenderer(new GLSurfaceView.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) { }
            public void onSurfaceChanged(GL10 gl, int width, int height) { }
            public void onDrawFrame(GL10 gl) { }
        });
        config = new NPConfig("caesar");
        config.setServerUrls(0, server.getUrl() + "api/", server.getUrl() + "faq/",
                server.getUrl() + "common/");
        FenvimexPlatform.initialize(host, config, new FenvimexPlatform.Listener() {
            public void onConnect(int resultCode, DeviceAuth auth) { events.add("connect " + resultCode); }
            public void onDashboardOpened(int resultCode) { events.add("opened " + resultCode); }
            public void onDashboardClosed() { events.add("closed"); }
            public void onLoggedOut() { events.add("logged out"); }
            public void onQueryFenvimexGames(List<GameInfo> games) { }
        }, glView);
        // Every test starts connected, so events begins with "connect 0".
        FenvimexPlatform.connect(0);
        settle();
    }

    @After
    public void stopPlatform() {
        // The platform shuts down before the server stops.
        FenvimexPlatform.shutdown();
        // The documents are kept between dashboards. Clearing them makes the next test fetch them
        // again, so answers queued for them are used.
        FaqDocument.getInstance().clear();
        GamesDocument.getInstance().clear();
        server.stop();
    }

    /**
     * Runs the main looper until no request is under way and then 600 ms of clock passed without
     * one (page animations end within that); the clock stands still while a request is out. Then
     * lets the GL thread run what was queued for it.
     */
    protected void settle() throws InterruptedException {
        // Six quiet rounds of 100 ms make the 600 ms. A running request resets the count.
        for (int quiet = 0; quiet < 6; ) {
            if (sRunning.get() > 0) {
                shadowOf(Looper.getMainLooper()).idle();
                // Real time passes for the request's thread while the looper's clock is not moved.
                Thread.sleep(10);
                quiet = 0;
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                quiet++;
            }
        }
        // Tasks queued on the GL thread run in order, so once this one runs, the results queued
        // before it have been delivered.
        final CountDownLatch gl = new CountDownLatch(1);
        glView.queueEvent(new Runnable() {
            public void run() {
                gl.countDown();
            }
        });
        // Gives up after 5 s without failing.
        gl.await(5, TimeUnit.SECONDS);
    }

    /** The dashboard opened last. */
    protected ActivityController<DashboardActivity> controller;

    protected DashboardActivity openDashboard(int option) throws InterruptedException {
        return openDashboard(new Intent(host, DashboardActivity.class)
                .putExtra(DashboardActivity.INTENT_EXTRA_LAUNCH_OPTION, option));
    }

    protected DashboardActivity openDashboard(Intent intent) throws InterruptedException {
        // setup runs create, start and resume before the requests settle.
        controller = Robolectric.buildActivity(DashboardActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    /** The page on show: the last child of the content base. */
    protected static DashboardContentView content(DashboardActivity dashboard) {
        android.view.ViewGroup base = (android.view.ViewGroup) dashboard.findViewById(R.id.nbpf_content_base);
        // Pages are stacked. With none, getChildAt(-1) gives null.
        return (DashboardContentView) base.getChildAt(base.getChildCount() - 1);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The dialog shown last, or null when it is no longer showing. */
    protected static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so callers get null.
        return (d != null && d.isShowing()) ? d : null;
    }

    /** Taps a button of the dialog shown last and lets what follows run. */
    protected void tap(int buttonId) throws InterruptedException {
        dialog().findViewById(buttonId).performClick();
        // Settles so the next dialog or page is up before the test reads it.
        settle();
    }
}
