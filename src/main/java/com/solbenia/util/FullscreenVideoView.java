/*
 * Wraps one MediaPlayer that draws on a SurfaceView inside this layout. setVideoURI starts an
 * asynchronous prepare, and the player's callbacks move currentState on before they pass the event
 * to the listeners the caller set. Surface callbacks attach and detach the display whenever the
 * surface comes and goes. Fullscreen moves this view into the window's content view and back, and
 * a flag keeps that move from resetting playback. resize scales the surface to the reported video
 * size whenever that size or the view's size changes.
 */
package com.solbenia.util;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.IOException;

/**
 * Plays a video from a Uri on a surface kept at the video's aspect ratio, and can fill its
 * window. setVideoURI works only in State.IDLE; reset() returns there. The prepared, completion
 * and error listeners get the real MediaPlayer.
 */
public class FullscreenVideoView extends RelativeLayout implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * IDLE comes from init and reset, PREPARING from setVideoURI, PREPARED from onPrepared,
     * PLAYBACKCOMPLETED from onCompletion and ERROR from onError.
     */
    public enum State {
        IDLE, PREPARING, PREPARED, PLAYBACKCOMPLETED, ERROR
    }

    /**
     * One player lives as long as the view; reset() makes it ready for a new source instead of
     * creating another.
     */
    protected MediaPlayer mediaPlayer;
    protected State currentState;
    protected Activity activity;
    protected boolean shouldAutoplay;
    protected boolean isFullscreen;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Both sizes stay 0 until the player reports a size, and resize does nothing while either is
     * 0.
     */
    private int videoWidth, videoHeight;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    // Where the view sat before going fullscreen, to put it back.
    private ViewGroup parentView;
    private ViewGroup.LayoutParams originalParams;
    private int originalIndex;
    /**
     * True only while setFullscreen itself moves the view, so that onDetachedFromWindow knows not
     * to reset.
     */
    private boolean detachedByFullscreen;

    public FullscreenVideoView(Context context) {
        super(context);
        init();
    }

    public FullscreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        surfaceView = new SurfaceView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        addView(surfaceView, params);
        // The surface may not exist yet; surfaceCreated attaches it to the player later.
        surfaceView.getHolder().addCallback(this);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        // The view registers itself for each player callback so it can update currentState before
        // it passes the event on.
        currentState = State.IDLE;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setShouldAutoplay(boolean shouldAutoplay) {
        this.shouldAutoplay = shouldAutoplay;
    }

    /**
     * This sets the state without touching the player, so the next setVideoURI check trusts
     * whatever value is given here.
     */
    public void setCurrentState(State currentState) {
        this.currentState = currentState;
    }

    public void setVideoURI(Uri uri) throws IOException {
        // For example, a second call while PREPARING throws; call reset() first to go back to
        // IDLE.
        if (currentState != State.IDLE)
            throw new IllegalStateException("FullscreenVideoView Invalid State: " + currentState);
        mediaPlayer.setDataSource(getContext(), uri);
        // If the surface already exists it is attached now; otherwise surfaceCreated attaches it.
        if (surfaceHolder != null)
            mediaPlayer.setDisplay(surfaceHolder);
        currentState = State.PREPARING;
        // prepareAsync returns at once, and playback can start only after onPrepared arrives.
        mediaPlayer.prepareAsync();
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        errorListener = l;
    }

    public void reset() {
        // This drops the data source; clearing the sizes keeps resize from using the old video's
        // ratio.
        mediaPlayer.reset();
        currentState = State.IDLE;
        videoWidth = 0;
        videoHeight = 0;
    }

    public boolean isFullscreen() {
        return isFullscreen;
    }

    /**
     * Fullscreen moves the view over the whole content of its window (the dialog's when it sits
     * in one) and hides the status bar of the activity given by setActivity; leaving puts it back.
     */
    public void setFullscreen(boolean fullscreen) {
        // Asking for the current mode again does nothing, so the saved parent and index are not
        // overwritten.
        if (fullscreen == isFullscreen)
            return;
        if (fullscreen) {
            ViewGroup content = (ViewGroup) getRootView().findViewById(android.R.id.content);
            // If there is no content view or no parent, the call returns and isFullscreen stays
            // false.
            if (content == null || getParent() == null)
                return;
            // Parent, layout params and child index are saved before removal so that leaving can
            // put the view back in the same place.
            parentView = (ViewGroup) getParent();
            originalParams = getLayoutParams();
            originalIndex = parentView.indexOfChild(this);
            // The flag is set before removeView, so the detach it causes does not reset the
            // player.
            detachedByFullscreen = true;
            parentView.removeView(this);
            content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (activity != null)
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // The same guard applies when moving back, because removing the view from the content
            // view detaches it as well.
            detachedByFullscreen = true;
            ((ViewGroup) getParent()).removeView(this);
            // Re-inserting at the saved index with the saved params restores the old layout
            // position.
            parentView.addView(this, originalIndex, originalParams);
            if (activity != null)
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The flag is cleared after the move, so a later real detach stops the video again.
        detachedByFullscreen = false;
        isFullscreen = fullscreen;
        // The view's size has changed, so the surface is refitted.
        resize();
    }

    /**
     * Leaving the screen stops the video, unless the view is only moving for fullscreen.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!detachedByFullscreen)
            reset();
    }

    /**
     * Fits the surface to the video's aspect ratio inside the view's current size; callers run it
     * after a rotation.
     */
    public void resize() {
        // Posting runs the work after the pending layout pass, so getWidth and getHeight return
        // the new size.
        post(new Runnable() {
            @Override
            public void run() {
                int width = getWidth();
                int height = getHeight();
                if (videoWidth == 0 || videoHeight == 0 || width == 0 || height == 0)
                    return;
                // For a 1080x1920 view and a 1280x720 video the scale is min(0.84375, 2.667) =
                // 0.84375, giving a 1080x607 surface.
                float scale = Math.min(width / (float) videoWidth, height / (float) videoHeight);
                ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
                params.width = (int) (videoWidth * scale);
                params.height = (int) (videoHeight * scale);
                surfaceView.setLayoutParams(params);
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each change of the view's size, for example after a rotation or the fullscreen move,
        // refits the surface.
        resize();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set before the caller's listener runs, so the listener already sees
        // PREPARED.
        currentState = State.PREPARED;
        if (preparedListener != null)
            preparedListener.onPrepared(mp);
        // Autoplay runs after the listener, so if the listener has already started playback it is
        // not started twice.
        if (shouldAutoplay && !mp.isPlaying())
            mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        currentState = State.PLAYBACKCOMPLETED;
        if (completionListener != null)
            completionListener.onCompletion(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        currentState = State.ERROR;
        // With no error listener this returns false, and MediaPlayer then calls onCompletion,
        // which changes the state from ERROR to PLAYBACKCOMPLETED.
        return errorListener != null && errorListener.onError(mp, what, extra);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        resize();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // In ERROR the display is not attached; the holder is still saved for a later setVideoURI.
        if (currentState != State.ERROR)
            mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The holder is cleared so that setVideoURI does not attach a destroyed surface.
        surfaceHolder = null;
        if (currentState != State.ERROR)
            mediaPlayer.setDisplay(null);
    }
}
