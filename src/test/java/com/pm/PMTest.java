/*
 * Tests PM's permission helpers and its country lookup against a Robolectric activity. setUp
 * grants CAMERA and marks RECORD_AUDIO as needing a rationale, which gives one granted, one
 * rationale-only and one untouched permission (READ_CONTACTS). The request tests read back the
 * last request the shadow activity recorded. The country test changes SIM, fix, geocoder and phone
 * type between calls.
 */
package com.pm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.garmevo.GeocoderShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class PMTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Clearing PM's static mLocation keeps a fix left by one test from feeding another test's
        // country.
        Field location = PM.class.getDeclaredField("mLocation");
        location.setAccessible(true);
        location.set(null, null);
        GeocoderShadow.countries.clear();
        GeocoderShadow.fail = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
    }

    @Test
    public void requestsOnlyPermissionsNotChecked() {
        // The input holds a blank entry, a granted one (CAMERA) and one needing a rationale
        // (RECORD_AUDIO). The expected request keeps only ACCESS_FINE_LOCATION and READ_CONTACTS,
        // in input order.
        PM.requestPermissions(activity, new String[] {Manifest.permission.CAMERA, "",
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS});
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // PM always uses request code 12345 here.
        assertEquals(12345, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS},
                request.requestedPermissions);
    }

    @Test
    public void requestsNothingWhenAllAreChecked() {
        PM.requestPermissions(activity, new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
        // Null means no request was made at all, not a request with an empty array.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void permissionDeclaredInManifest() {
        // The package is com.garmevo, so its manifest is the one consulted. CAMERA is granted at
        // runtime yet reported undeclared, which shows declared and granted are separate checks.
        assertEquals("com.garmevo", activity.getPackageName());
        assertTrue(PM.isPermissionDeclared(activity, Manifest.permission.ACCESS_FINE_LOCATION));
        assertFalse(PM.isPermissionDeclared(activity, Manifest.permission.CAMERA));
    }

    @Test
    public void grantedAndChecked() {
        assertTrue(PM.isPermissionGranted(activity, Manifest.permission.CAMERA));
        assertTrue(PM.isPermissionChecked(activity, Manifest.permission.CAMERA));
        assertFalse(PM.isPermissionGranted(activity, Manifest.permission.RECORD_AUDIO));
        // RECORD_AUDIO is counted as checked without being granted, because the shadow reports
        // that a rationale should be shown.
        assertTrue(PM.isPermissionChecked(activity, Manifest.permission.RECORD_AUDIO));
        assertFalse(PM.isPermissionGranted(activity, Manifest.permission.READ_CONTACTS));
        assertFalse(PM.isPermissionChecked(activity, Manifest.permission.READ_CONTACTS));
    }

    @Test
    public void countryRecomputedOnEveryCall() {
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setSimCountryIso("fr");
        assertEquals("FR", PM.getCountry(activity));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeocoderShadow.fix(activity, LocationManager.GPS_PROVIDER, 41.9, 12.5, "it");
        // The GPS fix geocodes to "it", replacing the SIM answer once fine location is granted.
        assertEquals("IT", PM.getCountry(activity));
        GeocoderShadow.fail = true;
        // The fix is still there, but a failing geocoder sends the answer back to the SIM's "FR".
        assertEquals("FR", PM.getCountry(activity));
        shadowOf(telephonyManager).setSimCountryIso("");
        shadowOf(telephonyManager).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        // With no SIM code on a CDMA phone, the locale's country is expected.
        assertEquals(activity.getResources().getConfiguration().getLocales().get(0).getCountry(), PM.getCountry(activity));
    }
}
