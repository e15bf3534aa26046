/*
 * Playlist-kind YouTubeId; it passes the id string unchanged to YouTubeId.
 */
package com.solbenia.video;

public class PlaylistId extends YouTubeId {
    public PlaylistId(String id) {
        super(id);
    }
}
