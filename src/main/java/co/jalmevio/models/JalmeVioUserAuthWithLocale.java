/*
 * Builds an auth request body that adds the device locale's language and country to the
 * credentials.
 */
package co.jalmevio.models;

import android.content.Context;

import java.util.Locale;

public class JalmeVioUserAuthWithLocale{

    public String displayName;
    public String email;
    public String password;
    public String language;
    public String country;

    public JalmeVioUserAuthWithLocale(String email, String password, Context context){
        // Delegates with a null display name.
        this(email, password, null, context);
    }

    public JalmeVioUserAuthWithLocale(String email, String password, String displayName, Context context){
        // Reads the locale of the Context's current configuration; for a US English locale,
        // language is "en" and country is "US".
        Locale l = context.getResources().getConfiguration().locale;

        this.email = email;
        this.password = password;
        this.displayName = displayName;
        this.language = l.getLanguage();
        this.country = l.getCountry();
    }
}
