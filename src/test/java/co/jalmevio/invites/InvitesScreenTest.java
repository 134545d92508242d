/*
 * Checks the invites screen's list for one cached pending invitation whose dashboard has two
 * accepted members and one pending member. The invitation is put into the JalmeVioInvitesCache
 * singleton before InvitesActivity is built and brought to resumed. The test then asks the list
 * adapter to build the invitation row and checks its description, third picture and two buttons.
 */
package co.jalmevio.invites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import co.jalmevio.R;
import co.jalmevio.core.JalmeVioInvitesCache;
import co.jalmevio.core.models.Dashboard;
import co.jalmevio.core.models.DashboardMember;

@RunWith(RobolectricTestRunner.class)
public class InvitesScreenTest {

    @Test
    public void aPendingInvitationShowsItsAcceptedMembersWithAcceptAndDecline() {
        Dashboard invite = new Dashboard("d1");
        invite.setMembers(Arrays.asList(
                new DashboardMember().setMemberId("ann@example.com").setName("Ann").setStatus("accepted"),
                new DashboardMember().setMemberId("bob@example.com").setName("Bob").setStatus("accepted"),
                new DashboardMember().setMemberId("cy@example.com").setName("Cy").setStatus("pending")));
        // The cache comes from getInstance(), so the invitation must be added before the activity
        // is built for the screen to show it.
        JalmeVioInvitesCache.getInstance().addInvite(invite);

        Intent start = new Intent(RuntimeEnvironment.getApplication(), InvitesActivity.class);
        ActivityController<InvitesActivity> controller = Robolectric.buildActivity(InvitesActivity.class, start).setup();
        ShadowLooper.idleMainLooper();
        Activity invites = controller.get();

        ListView list = (ListView) invites.findViewById(R.id.invitationsList);
        // the header, then the invitation
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // The pending member is left out of both the count and the names, giving two accepted
        // names joined by "and".
        assertEquals("2 members: Ann and Bob", ((TextView) row.findViewById(R.id.descriptionTextView)).getText().toString());
        // With two accepted members, the third picture slot is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.pictureImageView3).getVisibility());
        assertTrue(row.findViewById(R.id.acceptButton).isEnabled());
        assertTrue(row.findViewById(R.id.cancelButton).isEnabled());

        controller.pause().stop().destroy();
    }
}
