/*
 * Packs an email with the language and country codes of the context's current configuration
 * locale, read once when the object is built.
 */
package co.jalmevio.models;

import android.content.Context;

import java.util.Locale;

public class RecoverPasswordWithLocale {
    public String email;
    public String language;
    public String country;

    public RecoverPasswordWithLocale(String email, Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        this.email = email;
        this.language = locale.getLanguage();
        this.country = locale.getCountry();
    }
}
