/*
 * About screen that plays a bundled sound once when opened and closes itself on a tap of the about
 * area, but only after a one-second delay.
 */
package co.jalmevio.settings;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import co.jalmevio.R;

public class SettingsAboutActivity extends Activity {

    private MediaPlayer mp;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_about_activity);
        setupLayout();
        mp = MediaPlayer.create(this, R.raw.trexbanjo);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
                @Override
                public void onCompletion(MediaPlayer mp) {
                   // This releases the player passed to the callback and clears the field mp,
                   // which held that same instance.
                   mp.release();
                   SettingsAboutActivity.this.mp = null;
           }
        });

        mp.start();
    }

    @Override
    protected void onDestroy()
    {
        // The field is null here when playback already finished and the completion listener
        // released the player, which prevents a second release.
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }

    private void setupLayout()
    {
        // A single one-second countdown whose only work is in onFinish; taps on the about area
        // during that first second do nothing because no listener exists yet.
        new CountDownTimer(1000, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {

            }

            @Override
            public void onFinish()
            {
                final View aboutGroup = findViewById(R.id.aboutGroup);

                aboutGroup.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0)
                    {
                        finish();
                    }
                });
            }
        }.start();
    }
}
