/*
 * Runs PhoneNumberHelper under Robolectric, with the fixture server up for the logged-in user and
 * the database. Normalisation is checked with a given region, a null region, an international
 * number, and input too short or not numeric. The lookup is checked with three stored numbers, one
 * of them the user's own and one a known phone friend's.
 */
package co.jalmevio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import co.jalmevio.ServerFixture;
import co.jalmevio.core.models.JalmeVioFriend;
import co.jalmevio.core.models.JalmeVioFriendSourceType;
import co.jalmevio.core.models.database.DAO;

/**
 * The rules phone friends rest on: numbers are compared in E.164 form, and the lookup leaves out
 * the user's own number and the numbers of phone friends already known.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
    }

    @AfterClass
    public static void stopServer() {
        ServerFixture.stop();
    }

    @Test
    public void typedNumbersAreNormalisedToE164ReadInTheDevicesCountryUnlessInternational() {
        assertEquals("+16502530000", PhoneNumberHelper.getNormalizedNumber("US", "(650) 253-0000", context));
        // With a null region the number is still read as a US number here, from the device's
        // country.
        assertEquals("+16502530000", PhoneNumberHelper.getNormalizedNumber(null, "650.253.0000", context));
        // A leading + overrides the given region.
        assertEquals("+351912345678", PhoneNumberHelper.getNormalizedNumber("US", "+351 912 345 678", context));
        assertEquals("+351912345678", PhoneNumberHelper.getNormalizedNumber("PT", "912 345 678", context));
        // Too few digits, or none, give null rather than a partial number.
        assertNull(PhoneNumberHelper.getNormalizedNumber("US", "253-00", context));
        assertNull(PhoneNumberHelper.getNormalizedNumber("US", "not a number", context));
    }

    @Test
    public void theLookupLeavesOutTheOwnNumberAndKnownPhoneFriends() throws Exception {
        ServerFixture.newLoggedInUser(context, "Looker");
        DAO.getInstance().insertPhoneNumbers(Arrays.asList("+16502530061", "+16502530062", "+16502530063"));
        DAO.getInstance().insertJalmeVioFriend(new JalmeVioFriend("known@example.com", "Known", null, "+16502530062",
                JalmeVioFriendSourceType.PHONE_NUMBER));

        // Of 61, 62 and 63, 61 is the own number passed in and 62 belongs to a known phone friend,
        // so only 63 is left.
        assertEquals(Collections.singleton("+16502530063"), PhoneNumberHelper.getUnverifiedNumbers("+16502530061", context));
    }
}
