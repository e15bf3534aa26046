package com.solbenia.video;

/**
 * A YouTube id; the subclass tells whether it names a video or a playlist.
 */
public abstract class YouTubeId {
    protected String mId;

    public YouTubeId(String pId) {
        mId = pId;
    }

    public String getId() {
        return mId;
    }
}
