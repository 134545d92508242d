package co.jalmevio.core.models;

import android.content.Context;

import java.util.List;
import java.util.Locale;

/**
 * Members to add to a dashboard, sent with the sender's locale so the server can word its
 * invitations in that language.
 */
public class MembersWithLocale {

	public List<DashboardMember> members;

	public String language;

	public String country;

	/**
	 * Language and country come from the context's current configuration locale when the object is
	 * built.
	 */
	public MembersWithLocale(List<DashboardMember> members, Context context) {
		Locale l = context.getResources().getConfiguration().locale;
		this.members = members;
		this.language = l.getLanguage();
		this.country = l.getCountry();
	}
}
