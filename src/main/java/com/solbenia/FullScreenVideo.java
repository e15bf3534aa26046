/*
 * Plays one video full-screen from the "video_key" URI in the launching intent, starting at an
 * optional "seek" offset. An optional "icon" image can cover the video while it loads. onCreate
 * reads the extras and calls playVideo, which sets up the custom layout and registers the
 * MediaPlayer listeners. The prepared listener seeks, starts playback and then watches buffering.
 * The completion listener closes the screen. If setting the URI fails, the activity returns a list
 * position to its caller.
 */
package com.solbenia;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.quaratra.group.R;
import com.solbenia.adapters.MyDealAdapter;
import com.solbenia.util.FullscreenVideoLayout;
import com.solbenia.util.ImageLoader;

import java.io.IOException;

public class FullScreenVideo extends Activity
{

    FullscreenVideoLayout videoplay;
    ProgressBar progressBar;
    /**
     * imgBG covers the video until onPrepared hides it, and is shown again on a load failure or on
     * completion; play_pause appears only after playback ends.
     */
    ImageView play_pause,imgBG;
    ImageLoader imgLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_video);
        init();

        // The "icon" extra is optional; when it is present, its image stays visible over the video
        // until the player is prepared.
        if(getIntent().hasExtra("icon"))
        {
            String icon=getIntent().getStringExtra("icon");
            imgBG.setVisibility(View.VISIBLE);
            imgLoader.DisplayImage(icon,imgBG);
        }
        Uri videoUri = Uri.parse(getIntent().getStringExtra("video_key"));
        // Either branch starts at the "seek" offset in milliseconds, or at 0 when the extra is
        // absent; for example, seek=15000 resumes 15 seconds in.
        if(getIntent().hasExtra("seek")){
            playVideo(videoUri,getIntent().getIntExtra("seek",0));
        }else {
            playVideo(videoUri,0);
        }
    }

    private void init() {
        imgLoader=new ImageLoader(this);
        videoplay=(FullscreenVideoLayout)findViewById(R.id.videoview);
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
        play_pause=(ImageView)findViewById(R.id.play_pause);
        imgBG=(ImageView)findViewById(R.id.bg);

        // The replay button re-reads the URI from the intent and always restarts at 0, ignoring
        // any "seek" extra.
        play_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri videoUri = Uri.parse(getIntent().getStringExtra("video_key"));
                playVideo(videoUri,0);
            }
        });
    }

    /**
     * Hands the caller RESULT_OK with "list_position" and closes this screen, so the caller can
     * return to that item.
     */
    private void goback(int position) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("list_position",position);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }


    /**
     * This runs instead of recreating the activity only for changes the manifest declares as
     * handled; resize refits the layout to the new screen shape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        videoplay.resize();
    }

    public void playVideo(Uri url,final int seek)
    {
        // The play button is hidden and the spinner shown for the whole load, until onPrepared or
        // a failure changes them.
        play_pause.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        try
        {
            videoplay.setActivity(this);
            videoplay.setShouldAutoplay(true);
            videoplay.setVideoURI(url);
        }
        catch (IOException e)
        {
            // On a failed setVideoURI, the spinner gives way to the background image, and the
            // caller receives the position of MyDealAdapter.oneRecord within MyDealAdapter.data;
            // the listeners below are still registered.
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            imgBG.setVisibility(View.VISIBLE);
            goback(MyDealAdapter.data.indexOf(MyDealAdapter.oneRecord));
        }

        videoplay.requestFocus();
        videoplay.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                progressBar.setVisibility(View.GONE);
                imgBG.setVisibility(View.GONE);
                // The seek happens before start, so playback begins at the requested offset rather
                // than jumping after the first frames.
                mp.seekTo(seek);
                mp.start();
                // Registered only once the player is prepared, so buffering before preparation is
                // covered by the spinner shown in playVideo.
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener()
                {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra)
                    {
                        // Returns true for the buffering start, buffering end and first-frame
                        // codes it acts on, and false for any other info code.
                        boolean returnValue = false;
                        switch (what)
                        {
                            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                progressBar.setVisibility(View.VISIBLE);
                                returnValue = true;
                                break;
                            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                progressBar.setVisibility(View.GONE);
                                returnValue = true;
                                break;
                            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                                progressBar.setVisibility(View.GONE);
                                returnValue = true;
                                break;
                        }
                        return returnValue;
                    }
                });
            }
        });

        // When playback ends, the activity finishes; the later steps put the layout back into its
        // idle state: background and play button shown, full screen left, player reset.
        videoplay.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer arg0) {
                finish();
                imgBG.setVisibility(View.VISIBLE);
                play_pause.setVisibility(View.VISIBLE);
                if (videoplay.isFullscreen()){
                    videoplay.setFullscreen(!videoplay.isFullscreen());
                }
                videoplay.reset();
            }
        });

        // Returning false reports every error as not handled, and MediaPlayer then calls the
        // completion listener.
        videoplay.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                return false;
            }
        });
    }
}
