// Stand-in for Google Play services' AdvertisingIdClient, which asks the Play services of a device
// for the advertising id; none runs here. It keeps one random id for the process and, like the
// real client, refuses the main thread. Only what GarmeVo calls is here.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();

    /**
     * The context is ignored and nothing is thrown off the main thread, unlike the real client,
     * which can throw IOException.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        return new Info();
    }

    public static class Info {
        public String getId() {
            return ID;
        }
    }
}
