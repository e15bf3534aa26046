/*
 * Registers the uri with ShadowMediaPlayer so preparing it succeeds, then idles the main looper to
 * deliver the prepare callback. The layout is attached to a FrameLayout that is the activity's
 * content, so fullscreen has a place to leave and return to.
 */
package com.solbenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The deal players' cycle: a uri is prepared and autoplays, a second uri is refused until reset,
 * and fullscreen moves the view over the window and back to its place.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenVideoLayoutTest {

    @Test
    public void playsResetsAndTogglesFullscreen() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout row = new FrameLayout(activity);
        activity.setContentView(row);
        FullscreenVideoLayout video = new FullscreenVideoLayout(activity, null);
        row.addView(video);

        Uri uri = Uri.parse("http://127.0.0.1/deal.mp4");
        // Without media info for this data source, the shadow player cannot prepare it. Here 5000
        // is the duration in milliseconds and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
        final MediaPlayer[] prepared = new MediaPlayer[1];
        video.setActivity(activity);
        video.setShouldAutoplay(true);
        video.setVideoURI(uri);
        // Set after setVideoURI, and still called, because preparation only completes when the
        // looper is idled below.
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared[0] = mp;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // With autoplay on, the player handed to the listener is already playing.
        assertTrue(prepared[0].isPlaying());

        try {
            video.setVideoURI(uri);
            fail("a second uri needs reset first");
        } catch (IllegalStateException expected) {
        }

        video.setFullscreen(true);
        assertTrue(video.isFullscreen());
        // Fullscreen moves the view under android.R.id.content, and leaving fullscreen puts it
        // back into row.
        assertEquals(activity.findViewById(android.R.id.content), video.getParent());
        video.setFullscreen(false);
        assertEquals(row, video.getParent());

        video.reset();
        video.setCurrentState(FullscreenVideoView.State.IDLE);
        // After reset and an IDLE state, the same uri must be accepted without throwing.
        video.setVideoURI(uri);
    }
}
