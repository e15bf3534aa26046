/*
 * Adds a control bar over the video view built in the parent class. A touch shows the bar only
 * while the state is PREPARED and the bar is hidden; any other touch hides it. The buttons work on
 * the parent's shared mediaPlayer and currentState, and reset() also hides the bar.
 */
package com.solbenia.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * The video view with a control bar: a tap on a prepared video shows or hides play/pause and the
 * fullscreen switch. The tap still reaches a click listener set on the view.
 */
public class FullscreenVideoLayout extends FullscreenVideoView implements View.OnTouchListener, View.OnClickListener {

    private LinearLayout controls;
    private ImageButton playPause;
    private ImageButton fullscreen;

    public FullscreenVideoLayout(Context context) {
        super(context);
        initControls();
    }

    public FullscreenVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControls();
    }

    private void initControls() {
        controls = new LinearLayout(getContext());
        // An ARGB colour, so the bar is black at alpha 0x99, which is 153 of 255, about 60%
        // opaque.
        controls.setBackgroundColor(0x99000000);
        playPause = new ImageButton(getContext());
        playPause.setOnClickListener(this);
        fullscreen = new ImageButton(getContext());
        fullscreen.setImageResource(android.R.drawable.ic_menu_zoom);
        fullscreen.setOnClickListener(this);
        controls.addView(playPause);
        controls.addView(fullscreen);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        addView(controls, params);
        // The bar starts hidden and appears only after a touch.
        controls.setVisibility(GONE);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // While the video is preparing, completed or in error, a tap only hides the bar, so
            // the play button cannot be reached in those states.
            if (controls.getVisibility() == VISIBLE || currentState != State.PREPARED) {
                controls.setVisibility(GONE);
            } else {
                updatePlayPause();
                controls.setVisibility(VISIBLE);
            }
        }
        // Returning false leaves the event unconsumed, so the view's normal touch and click
        // handling still runs.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == playPause) {
            // This pauses a playing video; it starts one only in PREPARED, so after completion the
            // button does nothing.
            if (mediaPlayer.isPlaying())
                mediaPlayer.pause();
            else if (currentState == State.PREPARED)
                mediaPlayer.start();
            // The icon is refreshed after the player changes, so it shows the new playing state.
            updatePlayPause();
        } else if (v == fullscreen) {
            setFullscreen(!isFullscreen());
        }
    }

    @Override
    public void reset() {
        super.reset();
        // The bar is hidden on reset so it does not stay on screen for the next video.
        controls.setVisibility(GONE);
    }

    private void updatePlayPause() {
        playPause.setImageResource(mediaPlayer.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
