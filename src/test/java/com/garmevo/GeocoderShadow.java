/*
 * Replaces Geocoder for tests that list it in @Config shadows. fix plants a last known location
 * and records its country, and getFromLocation answers lookups from that record. All state is
 * static and shared between tests, so each setUp clears countries and resets fail.
 */
package com.garmevo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The host's geocoding service for tests: a country code for each latitude that a test names. */
@Implements(Geocoder.class)
public class GeocoderShadow {
    /**
     * Longitude plays no part in the key, so two fixes at one latitude overwrite each other; a
     * null value is stored as given.
     */
    public static final Map<Double, String> countries = new HashMap<>();
    public static boolean fail;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        // While set, every lookup fails with IOException.
        if (fail) {
            throw new IOException("service not available");
        }
        List<Address> addresses = new ArrayList<>();
        // An unknown latitude gives an empty list, not an error; maxResults is ignored and at most
        // one address is returned.
        if (countries.containsKey(latitude)) {
            Address address = new Address(Locale.US);
            address.setCountryCode(countries.get(latitude));
            addresses.add(address);
        }
        return addresses;
    }

    /** Gives the location manager a last known fix for provider, which the geocoder puts in country. */
    public static void fix(Context context, String provider, double latitude, double longitude, String country) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, location);
        countries.put(latitude, country);
    }
}
