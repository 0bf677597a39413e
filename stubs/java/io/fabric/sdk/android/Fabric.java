// Stand-in for Fabric's setup: with() registers the given kits, which the kits then look up
// with getKit().
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fabric {

    private static final Map<Class<?>, Kit> sKits = new HashMap<Class<?>, Kit>();

    public static synchronized Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            sKits.put(kit.getClass(), kit);
        }
        return new Fabric();
    }

    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        return type.cast(sKits.get(type));
    }
}
