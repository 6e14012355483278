/*
 * Runtime-permission helpers plus a country lookup for an Activity. requestPermissions filters the
 * given names through isPermissionChecked and asks the system only for those that are neither
 * granted nor due a rationale. getCountry runs the SIM, geocoded-location and locale sources in
 * turn, and a later success replaces an earlier one. The last known location is cached in a static
 * field across calls. On API levels below 23 every permission check reports true and
 * requestPermissions does nothing.
 */
package com.pm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PM {
    private static Location mLocation;

    /**
     * Null or empty entries are skipped. The result arrives through the activity's
     * onRequestPermissionsResult with request code 12345. Nothing is requested when the list of
     * unchecked names is empty.
     */
    public static void requestPermissions(Activity activity, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> notChecked = new ArrayList<>();
            for(int i = 0; i < permissions.length; i++) {
                Log.d("PM", permissions[i]);
                if (permissions[i] != null && permissions[i].length() > 0)
                    if (!isPermissionChecked(activity, permissions[i]))
                        notChecked.add(permissions[i]);
            }
            Log.d("PM", "not checked permissions count: " + notChecked.size());
            if (notChecked.size() > 0) {
                // Copies the list into the array form that Activity.requestPermissions takes. For
                // example, two unchecked names become a two-element array in input order.
                String[] all = new String[notChecked.size()];
                for(int i = 0; i < notChecked.size(); i++) {
                    all[i] = notChecked.get(i);
                    Log.d("PM", "not checked: " + all[i]);
                }
                activity.requestPermissions(all, 12345);
            }
        }
    }

    /**
     * Looks for the permission among those the app's manifest requests. It returns false when the
     * package info has no requested permissions or cannot be read, in which case the stack trace
     * is printed.
     */
    public static boolean isPermissionDeclared(Activity activity, String permission) {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                for (String p : packageInfo.requestedPermissions) {
                    if (p.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // A permission counts as checked when it is granted or a rationale should be shown for it.
    public static boolean isPermissionChecked(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int res = activity.checkSelfPermission(permission);
            Log.d("PM", permission + " check result = " + res);
            // A permission the user has denied once usually has a rationale pending, so
            // requestPermissions does not ask for it again.
            return  res == PackageManager.PERMISSION_GRANTED || activity.shouldShowRequestPermissionRationale(permission);
        }
        else
            return true;
    }

    /**
     * Unlike isPermissionChecked, this treats a pending rationale as not granted.
     */
    public static boolean isPermissionGranted(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        else
            return true;
    }

    /**
     * Uses the same precedence as GarmeVo.init: geocoded location first, then SIM, then
     * locale. Only the location is cached; the country is recomputed on every call.
     */
    public static String getCountry(Activity activity) {
        String country = "";
        String geoCountry;
        String simCountry = getCountryBySim(activity);
        if (simCountry != null) {
            country = simCountry;
        }
        initLocation(activity);
        if (mLocation != null) {
            geoCountry = getCountryByGeo(activity);
            if (geoCountry != null) {
                country = geoCountry;
            }
        }
        // country is still the initial literal only when neither the SIM nor the geocoder produced
        // a code. The locale result can itself be empty when the locale has no country.
        if (country == "") {
            country = getCountryByLocale(activity);
        }
        return country;
    }
    /**
     * From API 24 the first locale in the configured list is used. Earlier versions read the
     * single configuration locale.
     */
    private static String getCountryByLocale(Activity activity) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            locale = activity.getResources().getConfiguration().getLocales().get(0);
        else
            locale = activity.getResources().getConfiguration().locale;
        return locale.getCountry();
    }

    /**
     * This mLocation is separate from GarmeVo's. Once set, it is kept, and later calls reuse
     * it without another lookup. The NullPointerException catch covers a null LocationManager.
     */
    private static void initLocation(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Without fine-location permission nothing is looked up, and any previously cached
        // location stays.
        if (isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    mLocation = location;
                }
            } catch (SecurityException | NullPointerException ex) {
            }
            // Only these two exception types are caught here, so other failures from the location
            // service propagate to getCountry.
            if (mLocation == null) {
                try {
                    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        mLocation = location;
                    }
                } catch (SecurityException | NullPointerException ex) {
                }
            }
        }
    }
    /**
     * Country codes come back in US-locale address data and are upper-cased. Any failure,
     * including an IOException from the geocoding service or a null country code, yields null.
     */
    private static String getCountryByGeo(Activity activity) {
        try {
            Geocoder geocoder = new Geocoder(activity, Locale.US);
            try {
                List<Address> listAddresses =
                        geocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
                if (listAddresses != null && listAddresses.size() > 0) {
                    return listAddresses.get(0).getCountryCode().toUpperCase();
                }
            } catch (IOException e) {
            }

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Behaves like the GarmeVo version. It returns the upper-cased SIM country if two letters
     * long, otherwise the network country on non-CDMA phones, otherwise null, including when the
     * telephony service is unavailable.
     */
    private static String getCountryBySim(Activity activity) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = telephonyManager.getSimCountryIso();
            if (countryCode != null && countryCode.length() == 2) {
                return countryCode.toUpperCase(Locale.US);
            }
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
