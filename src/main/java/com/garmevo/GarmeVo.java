/*
 * Collects device identifiers and works out a two-letter country code for the device, along with
 * the coordinates it came from. init must run first, because it fills the static country, its
 * source label and the cached location, and getCountry, getCountryProvider, getLatitude and
 * getLongitude only read those fields. Country sources are tried in the order SIM, geocoded last
 * known location, then locale. Each later success overwrites the earlier one, so a geocoded
 * country beats the SIM one and the locale is used only when both fail. getDeviceId and
 * getAdvertisingId do not depend on init and return an empty string on the failures they catch.
 */
package com.garmevo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GarmeVo {
    private static Location mLocation;
    /**
     * Starts as the empty literal. init tests it against that literal to find out whether the SIM
     * or geocoding step set a country.
     */
    private static String mCountry = "";
    private static String mCountryProvider = "";
    /**
     * initLocation sets this to NETWORK or GPS. It is copied into mCountryProvider only when the
     * geocoded country is the one used.
     */
    private static String mLocationProvider = "";

    public static void init(Context context) {
        String simCountry = getCountryBySim(context);
        if (simCountry != null) {
            mCountry = simCountry;
            mCountryProvider = "SIM";
            Log.d("COUNTRY", "SIM Country = " + simCountry);
        }
        initLocation(context);
        // Geocoding needs coordinates, so without a cached location the SIM result, if any,
        // stands.
        if (mLocation != null) {
            String geoCountry = getCountryByGeo(context);
            if (geoCountry != null) {
                mCountry = geoCountry;
                mCountryProvider = mLocationProvider;
                Log.d("COUNTRY", "GEO Country = " + geoCountry);
            }
        }
        // The locale country is always computed and logged, but it is stored only as the last
        // fallback.
        String localeCountry = getCountryByLocale(context);
        Log.d("COUNTRY", "LOCALE Country = " + localeCountry);
        // The reference check holds while mCountry is still the initial literal, that is, when
        // neither the SIM nor the geo step assigned it.
        if (mCountry == "") {
            mCountry = localeCountry;
            mCountryProvider = "LOCALE";
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    /**
     * Returns the empty string only when the telephony call throws SecurityException. Otherwise it
     * returns whatever getDeviceId gives.
     */
    public static String getDeviceId(Context context) {
        String res = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            res = telephonyManager.getDeviceId();
        }
        catch (SecurityException e) {}
        return res;

    }
    /**
     * Any failure falls back to the empty string, including a call on the main thread, which the
     * ads library rejects.
     */
    public static String getAdvertisingId(Context context) {
        String res = "";
        try {
            res = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        }
        catch(Exception e) {}
        return res;
    }
    public static String getCountry() {
        return mCountry;
    }

    public static String getCountryProvider() {
        return mCountryProvider;
    }

    /**
     * Both coordinate getters return 0 while init has cached no location.
     */
    public static double getLongitude() {
        return mLocation != null ? mLocation.getLongitude() : 0;
    }

    public static double getLatitude() {
        return mLocation != null ? mLocation.getLatitude() : 0;
    }


    private static String getCountryByLocale(Context context) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            locale = context.getResources().getConfiguration().getLocales().get(0);
        else
            locale = context.getResources().getConfiguration().locale;
        return locale.getCountry();
    }

    /**
     * The network provider is tried before GPS. GPS is queried only while no location is cached,
     * so a location kept from an earlier init skips GPS even when the network lookup finds
     * nothing. Errors, such as a null LocationManager, are swallowed and leave the previous state.
     */
    private static void initLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    mLocation = location;
                    mLocationProvider = "NETWORK";
                }
            } catch (Exception ex) {
            }
            if (mLocation == null) {
                try {
                    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        mLocation = location;
                        mLocationProvider = "GPS";
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    private static boolean checkPermission(Context context, String permission) {
        // Before API 23 permissions are granted at install time, so the check simply reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        else
            return true;
    }

    private static String getCountryByGeo(Context context) {
        try {
            Geocoder geocoder = new Geocoder(context, Locale.US);
            try {
                List<Address> listAddresses =
                        geocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
                if (listAddresses != null && listAddresses.size() > 0) {
                    // A null country code on the address throws, and the outer catch turns that
                    // into a null result.
                    return listAddresses.get(0).getCountryCode().toUpperCase();
                }
            } catch (IOException e) {
            }

        } catch (Exception e) {
        }
        return null;
    }

    private static String getCountryBySim(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = telephonyManager.getSimCountryIso();
            // The length check rejects the empty string returned without a SIM. A value such as
            // "us" becomes "US".
            if (countryCode != null && countryCode.length() == 2) {
                return countryCode.toUpperCase(Locale.US);
            }
            // The network country is used as a fallback only on non-CDMA phones, where it follows
            // the registered network.
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                countryCode = telephonyManager.getNetworkCountryIso();
                if (countryCode != null && countryCode.length() == 2) {
                    return countryCode.toUpperCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

}
