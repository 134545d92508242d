/*
 * Phone number and country helpers built on libphonenumber and Android system services.
 * getCurrentLocation picks a two-letter country code by trying the geocoded last known location,
 * then the SIM or network country, then the default locale, then "US". That code is the default
 * region for numbers without a country prefix in isValid, in getDevicePhoneNumbers, and in
 * getNormalizedNumber when it is given no region. getUnverifiedNumbers subtracts the DAO's
 * verified numbers and the user's own number from the DAO's available set. getRegionCodes builds a
 * sorted CountryInfo list, cached in static fields until the display language changes.
 */
package co.jalmevio.utils;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import co.jalmevio.core.models.database.DAO;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PhoneNumberHelper {

    /**
     * Display language that RegionCodeMap was last built for; getRegionCodes compares against it
     * to decide whether to rebuild.
     */
    private static String LastDisplayLanguage = "";
    private static List<CountryInfo> RegionCodeMap = null;
    private static final String TAG = PhoneNumberHelper.class.getSimpleName();

    public static Set<String> getUnverifiedNumbers(final String myPhoneNumber, Context context) {
        Set<String> availableNumbers = DAO.getInstance().getAllAvailablePhoneNumbers();
        Set<String> verified = DAO.getInstance().getVerifiedNumbers();

        // myPhoneNumber must not be null; an empty string adds nothing to the exclusion set.
        if (!myPhoneNumber.isEmpty()) {
            verified.add(myPhoneNumber);
        }
        // Mutates and returns the set the DAO handed back, now holding only numbers that are
        // neither verified nor the user's own.
        availableNumbers.removeAll(verified);
        return availableNumbers;
    }

    //return ISO 3166-1
    public static String getCurrentLocation (Context context) {
        // Each source is used only if it returns a non-empty code, so a null or "" result falls
        // through to the next one.
        String countryCode = getCountryFromLocation(context);
        if (countryCode == null || countryCode.isEmpty()) {
            countryCode = getCountryFromTelephony(context);
            if (countryCode == null || countryCode.isEmpty()) {
                countryCode = Locale.getDefault().getCountry();
                if (countryCode == null || countryCode.isEmpty()) {
                    countryCode = "US";
                }
            }
        }
        return countryCode;
    }

    private static String getCountryFromLocation(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                List<String> providers = locationManager.getProviders(true);
                // Tries each enabled provider in turn; the first whose last known location
                // geocodes to at least one address decides the country.
                for (String provider : providers) {
                    Location curLocation = locationManager.getLastKnownLocation(provider);
                    if (curLocation != null) {
                        Geocoder gcd = new Geocoder(context, Locale.getDefault());
                        List<Address> addresses = gcd.getFromLocation(curLocation.getLatitude(), curLocation.getLongitude(), 1);
                        if (addresses.size() > 0) {
                            return addresses.get(0).getCountryCode();
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        // Reached when no provider has a location, the geocoder finds nothing, or any exception is
        // thrown and swallowed.
        return null;
    }

    private static String getCountryFromTelephony(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                // Only two-letter values are accepted, upper-cased with Locale.US so "pt" becomes
                // "PT" and matches the alpha-2 form used elsewhere.
                return simCountry.toUpperCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // network country is unreliable on CDMA
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toUpperCase(Locale.US);
                }
            }
        }
        catch (Exception e) { }

        // Null tells getCurrentLocation to fall back to the default locale.
        return null;
    }

    public static String getNormalizedNumber(String region, final String number, Context context) {
        String normalizedTargetNumber = null;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        if (region == null) {
            region = PhoneNumberHelper.getCurrentLocation(context);
        }

        try {
            // The region only applies to numbers without a leading +; for example "912345678" with
            // region "PT" is read as a Portuguese number and formatted to "+351912345678".
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, region);
            if (phoneUtil.isValidNumber(numberProto)) {
                normalizedTargetNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (NumberParseException e) {
            Log.w(TAG, "invalid phone number: " + number);
        }
        // Null when the number cannot be parsed or parses but is not a valid number for its
        // region.
        return normalizedTargetNumber;
    }

    public static List<CountryInfo> getRegionCodes() {
        String currentLang = Locale.getDefault().getDisplayLanguage();

        //do we need to change locale?
        if (RegionCodeMap == null || !currentLang.equals(LastDisplayLanguage)) {

            RegionCodeMap = new ArrayList<>();
            LastDisplayLanguage = currentLang;
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Set<String> regions = phoneUtil.getSupportedRegions();

            for(String country:regions) {
                try {
                    // A region whose entry throws while being built is skipped, so the list can
                    // hold fewer entries than the supported regions.
                    Locale l = new Locale(currentLang, country);
                    int code = phoneUtil.getCountryCodeForRegion(country);
                    CountryInfo info = new CountryInfo(country, l.getDisplayCountry(), code);
                    RegionCodeMap.add(info);
                } catch(Exception e) {
                }
            }

            // Sorted by localized country name through CountryInfo.compareTo.
            Collections.sort(RegionCodeMap);
        }
        // Returns the cached list object itself, so later calls with the same language get the
        // same instance.
        return (RegionCodeMap);
    }

    private static String getRegion(String myPhoneNumber, Context context) {
        String country = "PT";
        // myPhoneNumber must not be null; if it is empty or fails to parse, the result stays "PT",
        // which is also the default region for numbers without a leading +.
        if (!myPhoneNumber.isEmpty()) {

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                Phonenumber.PhoneNumber n = phoneUtil.parse(myPhoneNumber, country);
                country = phoneUtil.getRegionCodeForNumber(n);
            } catch (NumberParseException e) {

            }
        }

        return country;
    }

    public static boolean isValid(String phoneNumber, Context context) {
        boolean isValid = false;
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // Parse failures and any other exception leave the result false.
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, PhoneNumberHelper.getCurrentLocation(context));
            isValid = phoneUtil.isValidNumber(numberProto);
        } catch (Exception e) {
        }

        return isValid;
    }

    public static Set<String> getDevicePhoneNumbers(Context ctx) {

        // A set, so contacts sharing the same normalized number yield one entry.
        Set<String> numberSet = new HashSet<String>();

        try {
            Cursor people = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

            if(people != null) {
                while (people.moveToNext()) {
                    String phoneNumber = people.getString(people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String nationalNumber = null;

                    // The NORMALIZED_NUMBER column, which holds an E.164 form, only exists from
                    // API 16 on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        nationalNumber = people.getString(people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                    }

                    if (nationalNumber == null) {
                        // Rows without a stored normalized form are normalized against the current
                        // location; numbers that stay null after this are dropped.
                        nationalNumber = getNormalizedNumber(null, phoneNumber,ctx);
                    }

                    if (nationalNumber != null) {
                        numberSet.add(nationalNumber);
                    }
                }
                people.close();
            }

        } catch (Exception e) {
        }

        // Because the whole query is inside the try, an exception returns whatever numbers were
        // gathered up to that point.
        return numberSet;
    }

}
