/*
 * Holds an intent extra key and a helper that clears the stored phone-number flag in the private
 * preferences file, then asks the core singleton to unlink the number.
 */
package co.jalmevio.settings;

import android.content.Context;
import android.content.SharedPreferences;

import co.jalmevio.core.JalmeVioCore;

public class PhoneNumberValidationActivity {
	public final static String EXTRA_REACHED_MAX_ERRORS = "reachedMaxErrors";

	public static void unlinkValidatedPhoneNumber(Context context) {
		SharedPreferences settings = context.getSharedPreferences("pairdPrefs",
				Context.MODE_PRIVATE);
		settings.edit().putBoolean("phoneHasStoredNumber", false).apply();

		JalmeVioCore.getInstance().unlinkPhoneNumber();
	}

}
