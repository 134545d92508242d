/*
 * Writes an Intent holding a list of User to a Parcel, reads it back, and checks that the e-mail,
 * name, avatar and phone number are unchanged. This is the path the "phoneFriendsArrayList" extra
 * takes between components.
 */
package co.jalmevio.core.models;

import android.content.Intent;
import android.os.Parcel;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a parcel needs no app
public class UserModelTest {

    @Test
    public void phoneFriendsSurviveTheParcelableListExtra() {
        ArrayList<User> friends = new ArrayList<User>();
        friends.add(new User("ann@mail.example", "Ann", "http://img.example/a.png", "+15550001", null));
        Intent intent = new Intent("ARFPF").putParcelableArrayListExtra("phoneFriendsArrayList", friends);

        // Through a parcel, as the extra travels between components.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start; without this, reading would begin at the end of the written data.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // Without the User class loader, the unparcelled extras could not recreate User objects.
        received.setExtrasClassLoader(User.class.getClassLoader());

        ArrayList<User> back = received.getParcelableArrayListExtra("phoneFriendsArrayList");
        User ann = back.get(0);
        assertEquals("ann@mail.example", ann.getEmail());
        assertEquals("Ann", ann.getName());
        assertEquals("http://img.example/a.png", ann.getAvatar());
        assertEquals("+15550001", ann.getPhoneNumber());
    }
}
