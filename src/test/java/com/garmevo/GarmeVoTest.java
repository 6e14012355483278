/*
 * Checks how GarmeVo chooses a country and names its source, using Robolectric with Geocoder
 * replaced by GeocoderShadow. A geocoded last known fix wins when fine location is granted and the
 * geocoder returns a code. Otherwise the SIM code is used, or the network code when the SIM code
 * is not two letters, and the locale on a CDMA phone with no SIM code. GarmeVo keeps these results
 * in static fields, so setUp clears them by reflection before every test. The Android id, device
 * id and advertising id getters are checked too.
 */
package com.garmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class GarmeVoTest {
    private Application app;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() throws Exception {
        // These names must match GarmeVo's static fields; a rename makes getDeclaredField throw
        // and every test fail in setUp. set(null, …) works only because the fields are static.
        for (String name : new String[] {"mLocation", "mCountry", "mCountryProvider", "mLocationProvider"}) {
            Field field = GarmeVo.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("mLocation") ? null : "");
        }
        // The shadow's map and flag are static and outlive a test, so they must be reset here.
        GeocoderShadow.countries.clear();
        GeocoderShadow.fail = false;
        app = RuntimeEnvironment.getApplication();
        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The default SIM is "fr", so a test that plants no usable fix expects "FR" from "SIM".
        telephony.setSimCountryIso("fr");
    }

    private void assertCountry(String country, String provider) {
        // init runs on every assert, so a test can change state and assert again.
        GarmeVo.init(app);
        assertEquals(country, GarmeVo.getCountry());
        assertEquals(provider, GarmeVo.getCountryProvider());
    }

    @Test
    public void simCountryWithoutFix() {
        assertCountry("FR", "SIM");
        assertEquals(0, GarmeVo.getLatitude(), 0);
        assertEquals(0, GarmeVo.getLongitude(), 0);
    }

    @Test
    public void networkFixGeocodedBeforeGpsFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The shadow keys countries by latitude, so 52.5 gives "de" and 41.9 gives "it". The
        // expected DE/NETWORK shows the network fix is preferred when both exist.
        GeocoderShadow.fix(app, LocationManager.NETWORK_PROVIDER, 52.5, 13.4, "de");
        GeocoderShadow.fix(app, LocationManager.GPS_PROVIDER, 41.9, 12.5, "it");
        assertCountry("DE", "NETWORK");
        assertEquals(52.5, GarmeVo.getLatitude(), 0);
        assertEquals(13.4, GarmeVo.getLongitude(), 0);
    }

    @Test
    public void gpsFixWithoutNetworkFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeocoderShadow.fix(app, LocationManager.GPS_PROVIDER, 41.9, 12.5, "it");
        assertCountry("IT", "GPS");
    }

    @Test
    public void fixWithoutPermissionIsNotUsed() {
        // No permission is granted, so the planted fix must be ignored and latitude stays 0.
        GeocoderShadow.fix(app, LocationManager.NETWORK_PROVIDER, 52.5, 13.4, "de");
        assertCountry("FR", "SIM");
        assertEquals(0, GarmeVo.getLatitude(), 0);
    }

    @Test
    public void geocoderFailureKeepsSimCountry() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A null country yields an address with no country code, which should fall back to the
        // SIM. Latitude 52.5 is still expected afterwards, so the fix is kept even when geocoding
        // gives nothing.
        GeocoderShadow.fix(app, LocationManager.NETWORK_PROVIDER, 52.5, 13.4, null);
        assertCountry("FR", "SIM");
        GeocoderShadow.fail = true;
        assertCountry("FR", "SIM");
        assertEquals(52.5, GarmeVo.getLatitude(), 0);
    }

    @Test
    public void networkCountryWhenSimCodeIsNotTwoLetters() {
        // "fra" has three letters, so "ch" from the network is expected, still labelled "SIM".
        telephony.setSimCountryIso("fra");
        telephony.setNetworkCountryIso("ch");
        assertCountry("CH", "SIM");
    }

    @Test
    public void localeCountryOnCdmaPhone() {
        telephony.setSimCountryIso("");
        telephony.setNetworkCountryIso("ch");
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        // The network code "ch" is ignored here. The expected value comes from the runtime locale
        // rather than a literal, so it follows Robolectric's default configuration.
        assertCountry(app.getResources().getConfiguration().getLocales().get(0).getCountry(), "LOCALE");
    }

    @Test
    public void androidId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", GarmeVo.getAndroidId(app));
    }

    @Test
    public void deviceIdOnlyWithPhoneStatePermission() {
        telephony.setDeviceId("356938035643809");
        assertEquals("356938035643809", GarmeVo.getDeviceId(app));
        telephony.setReadPhoneStatePermission(false);
        // Without the permission the test expects an empty string, not null.
        assertEquals("", GarmeVo.getDeviceId(app));
    }

    @Test
    public void advertisingIdOnlyOffTheMainThread() throws Exception {
        // The test thread is Robolectric's main looper thread, where the stub throws; an empty
        // string is expected instead of an exception.
        assertEquals("", GarmeVo.getAdvertisingId(app));
        AtomicReference<String> id = new AtomicReference<>();
        AtomicReference<String> expected = new AtomicReference<>();
        // A plain thread has no main looper, so the stub returns its id there. The
        // AtomicReferences carry the results out of the lambda, and join makes them visible before
        // the asserts.
        Thread thread = new Thread(() -> {
            id.set(GarmeVo.getAdvertisingId(app));
            expected.set(AdvertisingIdClient.getAdvertisingIdInfo(app).getId());
        });
        thread.start();
        thread.join();
        assertNotEquals("", id.get());
        assertEquals(expected.get(), id.get());
    }
}
