package com.solbenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solbenia.video.VideoId;
import com.solbenia.video.VideoUtil;
import com.solbenia.video.YouTubeId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A deal's YouTube link goes through the extractor its shape picks (as DealFullInfo and the other
 * players do), then VideoUtil; a link with no id must end in null so the web player is used.
 */
@RunWith(RobolectricTestRunner.class)
public class RegulerExpTest {

    /** The players' own choice of extractor. */
    private static String extract(String videoKey) {
        if (videoKey.contains("watch?v") || videoKey.contains("com/embed/") || videoKey.contains("feeds/api/videos/"))
            return RegulerExp.extractYoutubeVideoId(videoKey);
        return RegulerExp.extractYTId(videoKey);
    }

    @Test
    public void everyLinkFormGivesTheVideoId() {
        String[] links = {
                "https://www.youtube.com/watch?v=Iuu2A-LhW6E",
                "https://m.youtube.com/watch?v=Iuu2A-LhW6E&list=PL1&t=30s",
                "https://www.youtube.com/embed/Iuu2A-LhW6E?rel=0",
                "http://gdata.youtube.com/feeds/api/videos/Iuu2A-LhW6E",
                "https://youtu.be/Iuu2A-LhW6E?t=4",
                "https://www.youtube.com/v/Iuu2A-LhW6E",
                "https://www.youtube.com/watch?feature=player_embedded&v=Iuu2A-LhW6E"};
        for (String link : links) {
            YouTubeId id = VideoUtil.isExecutable(extract(link));
            assertTrue(link, id instanceof VideoId);
            assertEquals(link, "Iuu2A-LhW6E", id.getId());
        }
    }

    @Test
    public void aLinkWithoutIdFallsBackToTheWebPlayer() {
        assertEquals("", extract("https://www.youtube.com/channel/"));
        assertEquals("", RegulerExp.extractYoutubeVideoId("https://www.youtube.com/watch?v="));
        assertNull(VideoUtil.isExecutable(extract("https://www.youtube.com/user/someone")));
    }
}
