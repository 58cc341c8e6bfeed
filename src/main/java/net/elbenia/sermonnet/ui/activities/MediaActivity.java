package net.elbenia.sermonnet.ui.activities;

import android.os.Bundle;

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.ui.BaseActivity;
import net.elbenia.sermonnet.ui.fragments.MediaPlayerFragment;

/**
 * Player screen. Hosts MediaPlayerFragment, which reads MEDIA_TYPE, MEDIA_CONTENT, ARTWORK,
 * MEDIA_NAME, CAMPUS_LINK and EPISODE_ID from this activity's intent. The manifest lets it keep
 * running through orientation changes; back finishes it.
 */
public class MediaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);

        // On recreation the fragment manager restores the player itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.mediaContainer, new MediaPlayerFragment(), MediaPlayerFragment.TAG)
                    .commit();
        }
    }
}
