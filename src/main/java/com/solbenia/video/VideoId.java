/*
 * Video-kind YouTubeId; it passes the id string unchanged to YouTubeId.
 */
package com.solbenia.video;

public class VideoId extends YouTubeId {
    public VideoId(String id) {
        super(id);
    }
}
