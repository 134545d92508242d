package co.jalmevio.core.models;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class JalmeVioUserAuthWithLocale {
    
    public String email;
    public String password;
    //Note: the server API uses displayName, so there's need to
    // update its value, however it shouldn't be sent for registrations the mobile app makes
    public String displayName;
    public String language;
    public String country;
    
    public JalmeVioUserAuthWithLocale(String email, String password, Context context) {
        // Login form, so displayName is null.
        this(email, password, null, context);
    }

    public JalmeVioUserAuthWithLocale(String email, String password, String displayName, Context context) {
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        // Language and country come from the device locale, for example "en" and "US".
        Locale currentLocale = conf.locale;
        
        this.email    = email;
        this.password = password;
        this.displayName = displayName;
        this.language = currentLocale.getLanguage();
        this.country  = currentLocale.getCountry();
    }
}
