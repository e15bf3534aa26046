package com.solbenia.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the video id out of YouTube links. Both return "" when no id is found, which
 * VideoUtil.isExecutable turns into null, so callers fall back to the web player.
 */
public class RegulerExp {

    // watch?v=ID, /embed/ID and feeds/api/videos/ID
    private static final Pattern LONG_LINK = Pattern.compile("(?:watch\\?v=|/embed/|feeds/api/videos/)([\\w-]+)");
    // youtu.be/ID, /v/ID, /shorts/ID and a v=ID parameter after others
    private static final Pattern OTHER_LINK = Pattern.compile("(?:youtu\\.be/|/v/|/shorts/|[?&]v=)([\\w-]+)");

    public static String extractYoutubeVideoId(String url) {
        return find(LONG_LINK, url);
    }

    public static String extractYTId(String url) {
        return find(OTHER_LINK, url);
    }

    private static String find(Pattern pattern, String url) {
        if (url == null)
            return "";
        Matcher matcher = pattern.matcher(url);
        return matcher.find() ? matcher.group(1) : "";
    }
}
