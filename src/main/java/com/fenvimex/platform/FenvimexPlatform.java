/*
 * Holds process-wide static state for one host activity and routes platform events to a single
 * caller-supplied listener. initialize stores weak references to the activity and optional GL
 * view, wraps the listener so each callback is queued onto the GL thread when a view is given, and
 * saves the config. connect, launchDashboard and queryFenvimexGames go through a lazily created
 * NPConnection and report outcomes through the stored listener. The host must forward its
 * onActivityResult here so registered result listeners get first pick and a dashboard close can be
 * reported and followed by a logout check. initialize must come first, since getConnection and
 * launchDashboard dereference the stored activity reference without a null check.
 */
package com.fenvimex.platform;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;

import com.fenvimex.platform.api.DeviceAuth;
import com.fenvimex.platform.api.GameInfo;
import com.fenvimex.platform.api.GamesDocument;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.core.dashboard.DashboardActivity;
import com.fenvimex.platform.core.dialog.IndicatorDialog;
import com.fenvimex.platform.notification.LocalNotification;
import com.fenvimex.platform.social.SocialManagerInterface;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class FenvimexPlatform {
    /**
     * Set only once the dashboard activity has actually been started; onActivityResult reports a
     * close only while it is true, so a result with the same request code and no launch behind it
     * is ignored.
     */
    private static boolean m_isDashboardLaunched = false;
    /**
     * Re-entry guard for launchDashboard, held from the call until the id check callback runs;
     * initialize and a dashboard result also clear it.
     */
    private static boolean m_isLaunchExec = false;

    private static Listener m_listener = null;
    /**
     * Weak so the platform does not keep the activity alive; getActivity yields null once it is
     * collected or after shutdown.
     */
    private static WeakReference<Activity> m_refActivity = null;
    private static WeakReference<GLSurfaceView> m_refGLView = null;
    private static NPConnection m_connection = null;
    private static NPConfig m_config = null;
    /**
     * Id snapshot taken at dashboard launch and compared again when the dashboard returns, to
     * detect a logout made inside it.
     */
    private static String m_fenvimexId = null;

    /**
     * Passed to startActivityForResult and matched in onActivityResult to recognise the
     * dashboard's result.
     */
    public static final int REQUEST_LAUNCH_DASHBOARD = 100;

    /**
     * Consulted in insertion order; the first one returning true consumes the result and stops the
     * rest.
     */
    protected static List<OnActivityResultListener> sOnActivityResultListenerList =
                       new LinkedList<FenvimexPlatform.OnActivityResultListener>();

    /**
     * contains uses equals, so registering the same listener twice keeps a single entry.
     */
    public static void setOnActivityResultListener(OnActivityResultListener l) {
        if (!sOnActivityResultListenerList.contains(l)) {
            sOnActivityResultListenerList.add(l);
        }
    }

    public static void removeOnActivityResultListener(OnActivityResultListener l) {
        sOnActivityResultListenerList.remove(l);
    }

    /**
     * With no GL view the listener is stored unwrapped and called on whatever thread delivers each
     * event.
     */
    public static void initialize(Activity activity, NPConfig config, Listener listener) {
        NPLog.d("Platform", "initialize()");

        initialize(activity, config, listener, null);
    }

    public static void initialize(Activity activity, NPConfig config, Listener listener,
                                  final GLSurfaceView glView) {
        NPLog.d("Platform", "initialize()");

        // Reset so a launch flag left set by an earlier session cannot block launchDashboard.
        m_isLaunchExec = false;
        m_refActivity = new WeakReference<Activity>(activity);
        m_refGLView = new WeakReference<GLSurfaceView>(glView);

        // A null listener silences all events, because every dispatch point checks m_listener for
        // null.
        if (listener == null) {
            m_listener = null;
        } else if (glView == null) {
            m_listener = listener;
        } else {
            // Report events to OpenGL thread on OpenGL environments
            m_listener = new Listener() {
                @Override
                public void onConnect(final int resultCode, final DeviceAuth auth) {
                    // queueEvent runs the runnable later on the GL render thread, so the arguments
                    // are captured as finals.
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            listener.onConnect(resultCode, auth);
                        }
                    });
                }

                @Override
                public void onDashboardOpened(final int resultCode) {
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            listener.onDashboardOpened(resultCode);
                        }
                    });
                }

                @Override
                public void onDashboardClosed() {
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            listener.onDashboardClosed();
                        }
                    });
                }

                @Override
                public void onLoggedOut() {
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            listener.onLoggedOut();
                        }
                    });
                }

                @Override
                public void onQueryFenvimexGames(final List<GameInfo> games) {
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            listener.onQueryFenvimexGames(games);
                        }
                    });
                }
            };
        }
        m_config = config;
        // A null config skips saving, and getConfig then returns null, which makes NPLog write
        // nothing and addLocalNotification return false.
        if (config != null) {
            config.saveToPreference(activity);
        }
    }

    /**
     * The GL view reference and the launch flag are left untouched; getConnection must not be
     * called again until initialize runs, because it dereferences the cleared activity reference.
     */
    public static void shutdown() {
        NPLog.d("Platform", "shutdown()");

        m_isDashboardLaunched = false;
        m_listener = null;
        m_refActivity = null;
        m_connection = null;
        m_config = null;
        m_fenvimexId = null;

        // clear static context
        SocialManagerInterface.shutdown();
    }

    /**
     * serverType is passed through unchanged; m_listener is read when the callback fires, so a
     * shutdown in between drops the result.
     */
    public static void connect(int serverType) {
        getConnection().connect(serverType, new NPConnection.OnConnectListener() {
            @Override
            public void onConnect(NPConnection.ConnectionResult result, DeviceAuth auth) {
                if (m_listener != null) {
                    m_listener.onConnect(result.resultCode, auth);
                }
            }
        });
    }

    public static void launchDashboard() {
        launchDashboard(0);
    }

    /**
     * option reaches DashboardActivity as the "option" extra; the call is ignored while an earlier
     * launch is still pending.
     */
    public static void launchDashboard(final int option) {
        NPLog.d("Platform", "launchDashboard(" + option + ")");
        if (m_isLaunchExec) {
            return;
        }
        m_isLaunchExec = true;

        // Runs on the UI thread because it creates and shows the indicator dialog and starts an
        // activity.
        m_refActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final IndicatorDialog indicator = new IndicatorDialog(m_refActivity.get(), true);
                indicator.startIndicator();
                // Snapshot stored before the check so onActivityResult can compare against the
                // same id after the dashboard closes.
                m_fenvimexId = getConnection().getFenvimexId();
                getConnection().checkChangedFenvimexId(m_fenvimexId,
                                                    new NPConnection.OnCheckFenvimexIdListener() {
                    @Override
                    public void onChecked(NPConnection.ConnectionResult result, boolean isChanged) {
                        indicator.stopIndicator();

                        // Three outcomes: OK and changed reports onLoggedOut without opening
                        // anything; OK and unchanged with a live activity starts the dashboard and
                        // reports onDashboardOpened with RESULT_OK; any other result code reports
                        // onDashboardOpened with that code and opens nothing. OK and unchanged
                        // with no activity reports nothing.
                        if (result.resultCode == NPConst.RESULT_OK) {
                            if (isChanged) {        //Check Logout
                                if (m_listener != null) {
                                    m_listener.onLoggedOut();
                                }
                            } else if (getActivity() != null) {     // none after shutdown()
                                Activity activity = getActivity();
                                m_isDashboardLaunched = true;

                                // Launch dashboard activity
                                Intent i = new Intent(activity.getApplicationContext(),
                                                      DashboardActivity.class);

                                i.putExtra("option", option);
                                activity.startActivityForResult(i, REQUEST_LAUNCH_DASHBOARD);

                                if (m_listener != null) {
                                    m_listener.onDashboardOpened(result.resultCode);
                                }
                            }
                        } else {
                            if (m_listener != null) {
                                m_listener.onDashboardOpened(result.resultCode);
                            }
                        }
                        // Cleared on every path so a failed or skipped launch can be retried.
                        m_isLaunchExec = false;
                    }
                });
            }
        });
    }

    /**
     * Returns true only when a config exists with a nonzero small icon and a non-null title;
     * message, when and expire are handed to LocalNotification unchanged.
     */
    public static boolean addLocalNotification(String message, long when, long expire) {
        NPLog.d("Platform", "addLocalNotification(" + message + "," + when + ")");

        boolean result = false;
        Activity activity = getActivity();
        NPConfig config = getConfig();

        if (config == null) {
            NPLog.e("Platform", "FenvimexPlatform.addLocalNotification(): configs is null");
        } else {
            int icon = config.getNotificationSmallIcon();
            String title = config.getNotificationTitle(activity);
            // A resource id of 0 means no icon was configured, as Android never assigns 0 to a
            // resource.
            if (icon == 0 || title == null) {
                NPLog.e("Platform", "FenvimexPlatform.addLocalNotification(): notification is not initialized");
            } else {
                LocalNotification.set(activity, message, when, expire);
                LocalNotification.start(activity);
                result = true;
            }
        }
        return result;
    }

    public static void clearLocalNotification() {
        NPLog.d("Platform", "clearLocalNotification()");

        Activity activity = getActivity();
        // The activity may be null after shutdown and is passed on as is.
        LocalNotification.clear(activity);
    }

    /**
     * Requires a live activity. A loaded GamesDocument answers at once; otherwise the list is
     * requested and the document is read after completion whatever the result code, so the
     * listener gets whatever the document then holds.
     */
    public static void queryFenvimexGames() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final GamesDocument gamesDoc = GamesDocument.getInstance();

                if (gamesDoc.isLoaded()) {
                    final List<GameInfo> games = gamesDoc.getGames();
                    if (m_listener != null) {
                        m_listener.onQueryFenvimexGames(games);
                    }
                } else {
                    getConnection().requestGameList(new NPConnection.OnSendRequestListener() {
                        @Override
                        public void onRequestCompleted(NPConnection.ConnectionResult result) {
                            final List<GameInfo> games = gamesDoc.getGames();
                            if (m_listener != null) {
                                m_listener.onQueryFenvimexGames(games);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Created on first use with the current activity and reused until shutdown clears it.
     */
    public static NPConnection getConnection() {
        if (m_connection == null) {
            m_connection = new NPConnection(m_refActivity.get());
        }
        return m_connection;
    }

    public static NPConfig getConfig() {
        return m_config;
    }

    public static Activity getActivity() {
        return m_refActivity != null ? m_refActivity.get() : null;
    }

    public static GLSurfaceView getGLView() {
        return m_refGLView != null ? m_refGLView.get() : null;
    }

    /**
     * Returns true when the result was consumed, either by a registered listener or as the
     * dashboard's close.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Registered listeners get the first chance to handle the result
        for (OnActivityResultListener l : sOnActivityResultListenerList) {
            if (l.onActivityResultImpl(requestCode, resultCode, data)) {
                return true;
            }
        }

        // Clears both flags, reports the close, then re-checks the stored id; only a successful
        // check reporting a change triggers onLoggedOut, and a failed check is silent. True is
        // returned before the check completes.
        if(requestCode == REQUEST_LAUNCH_DASHBOARD && m_isDashboardLaunched) {
            m_isDashboardLaunched = false;
            m_isLaunchExec = false;
            if(m_listener != null) {
                m_listener.onDashboardClosed();
            }

            getConnection().checkChangedFenvimexId(m_fenvimexId,
                                                new NPConnection.OnCheckFenvimexIdListener() {
               @Override
               public void onChecked(NPConnection.ConnectionResult result, boolean isChanged) {
                   if (result.resultCode == NPConst.RESULT_OK) {
                       if (isChanged) {
                           if (m_listener != null) {
                               m_listener.onLoggedOut();
                           }
                       }
                   }
               }
            });
            return true;
        }

        return false;
    }

    /**
     * When a GL view was given to initialize, each method is invoked on the GL thread rather than
     * the caller's.
     */
    public interface Listener {
        public void onConnect(int resultCode, DeviceAuth auth);
        public void onDashboardOpened(int resultCode);
        public void onDashboardClosed();
        public void onLoggedOut();
        public void onQueryFenvimexGames(List<GameInfo> games);
    }

    /**
     * Return true to consume the result and keep it from later listeners and from the dashboard
     * handling.
     */
    public interface OnActivityResultListener {
        public boolean onActivityResultImpl(
                final int requestCode, final int resultCode, final Intent data);
    }
}
