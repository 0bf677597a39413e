/*
 * Forwards every platform Listener callback into native code, since each method is declared native
 * and must be supplied by a loaded native library.
 */
package com.fenvimex.platform;

import com.fenvimex.platform.api.DeviceAuth;
import com.fenvimex.platform.api.GameInfo;

import java.util.List;

public class FenvimexPlatformListenerNative implements FenvimexPlatform.Listener {
    @Override
    public native void onConnect(int resultCode, DeviceAuth auth);

    @Override
    public native void onDashboardOpened(int resultCode);

    @Override
    public native void onDashboardClosed();

    @Override
    public native void onLoggedOut();

    @Override
    public native void onQueryFenvimexGames(List<GameInfo> games);
}
