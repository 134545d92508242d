/*
 * Pairs an email with the language and country codes of the context's current configuration
 * locale, captured once at construction.
 */
package co.jalmevio.core.models;

import android.content.Context;

import java.util.Locale;

public class RecoverPasswordWithLocale {

	public String email;

	public String language;

	public String country;

	public RecoverPasswordWithLocale(String email, Context context) {
		Locale l = context.getResources().getConfiguration().locale;
		this.email = email;
		this.language = l.getLanguage();
		this.country = l.getCountry();
	}
}
