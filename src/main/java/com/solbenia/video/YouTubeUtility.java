package com.solbenia.video;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks YouTube for the stream of a video in a given format, and for the newest video of a
 * playlist. Both go over the network and throw when it fails.
 */
public class YouTubeUtility {

    static final String YOUTUBE_VIDEO_INFORMATION_URL = "http://www.youtube.com/get_video_info?&video_id=";
    static final String YOUTUBE_PLAYLIST_ATOM_FEED_URL = "http://gdata.youtube.com/feeds/api/playlists/";

    /**
     * The id of the newest video of the playlist, or null when the feed lists none.
     */
    public static String queryLatestPlaylistVideo(PlaylistId pPlaylistId) throws IOException {
        String feed = fetch(YOUTUBE_PLAYLIST_ATOM_FEED_URL + URLEncoder.encode(pPlaylistId.getId(), "UTF-8")
                + "?v=2&max-results=1&orderby=published");
        Matcher matcher = Pattern.compile("<yt:videoid>([^<]+)</yt:videoid>").matcher(feed);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * The stream url of the video in the format pYouTubeFmtQuality ("17" low, "18" better). When
     * that format is not offered and pFallback is true, the first format YouTube lists with a
     * stream is taken. Null when there is none.
     */
    public static String calculateYouTubeUrl(String pYouTubeFmtQuality, boolean pFallback, String pYouTubeVideoId) throws IOException {
        Map<String, String> info = parseQuery(fetch(YOUTUBE_VIDEO_INFORMATION_URL + URLEncoder.encode(pYouTubeVideoId, "UTF-8")));
        String fmtList = info.get("fmt_list");
        String streamMap = info.get("url_encoded_fmt_stream_map");
        if (fmtList == null || streamMap == null)
            return null;

        // fmt_list entries look like "18/640x360/9/0/115", best first.
        List<Format> formats = new ArrayList<Format>();
        for (String entry : fmtList.split(","))
            formats.add(new Format(entry));
        Map<Integer, String> urls = new HashMap<Integer, String>();
        for (String entry : streamMap.split(",")) {
            Map<String, String> stream = parseQuery(entry);
            if (stream.get("itag") != null && stream.get("url") != null)
                urls.put(Integer.parseInt(stream.get("itag")), stream.get("url"));
        }

        Format wanted = new Format(Integer.parseInt(pYouTubeFmtQuality));
        if (formats.contains(wanted) && urls.containsKey(wanted.getId()))
            return urls.get(wanted.getId());
        if (pFallback) {
            for (Format format : formats) {
                if (urls.containsKey(format.getId()))
                    return urls.get(format.getId());
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) != -1)
                out.write(buffer, 0, count);
            is.close();
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
