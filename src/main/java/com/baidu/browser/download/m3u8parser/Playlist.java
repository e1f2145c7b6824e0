/*
 * Parses m3u8 text into a list of Elements in line order. parse keeps one pending Entry that tag
 * lines fill in. Each URI line completes it, attaches the key then in force, appends it and starts
 * a fresh Entry, so tags after the last URI are dropped. The encryption key carries across entries
 * until the next #EXT-X-KEY, while the title, duration, stream info and date apply to the next URI
 * only. Number, URI, date and I/O errors all end the parse as this package's ParseException.
 */
package com.baidu.browser.download.m3u8parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed m3u8 playlist: one Element per URI line, carrying the tags that came before it.
 */
public final class Playlist {

    private static final String EXTM3U = "#EXTM3U";
    private static final String EXTINF = "#EXTINF:";
    private static final String EXT_X_KEY = "#EXT-X-KEY:";
    private static final String EXT_X_STREAM_INF = "#EXT-X-STREAM-INF:";
    private static final String EXT_X_PROGRAM_DATE_TIME = "#EXT-X-PROGRAM-DATE-TIME:";
    /** ISO 8601 with milliseconds and zone, as #EXT-X-PROGRAM-DATE-TIME gives it. */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    /** NAME=value or NAME="quoted value" in a tag's attribute list. */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    /**
     * getElements returns this list itself, not a copy.
     */
    private final List<Element> mElements;

    private Playlist(List<Element> aElements) {
        mElements = aElements;
    }

    public List<Element> getElements() {
        return mElements;
    }

    /**
     * Reads the stream to its end and closes it. The first line must be #EXTM3U; #EXTINF gives
     * the next URI's duration (rounded to seconds) and title, #EXT-X-STREAM-INF makes it a
     * playlist entry, #EXT-X-PROGRAM-DATE-TIME gives its date, and #EXT-X-KEY encrypts every
     * later URI until the next key (METHOD=NONE ends it). Other tags are skipped.
     */
    public static Playlist parse(InputStream aStream) throws ParseException {
        List<Element> elements = new ArrayList<Element>();
        // try-with-resources closes the reader, and with it aStream, on success and on error
        // alike.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(aStream, "UTF-8"))) {
            String line = reader.readLine();
            // Leading whitespace before the header is allowed. An empty stream has no first line
            // and fails here.
            if (line == null || !line.trim().startsWith(EXTM3U)) {
                throw new ParseException("no " + EXTM3U + " header", null);
            }
            Entry next = new Entry();
            Key key = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith(EXTINF)) {
                    // Splitting at the first comma only lets titles hold commas.
                    // "#EXTINF:9.97,Intro, part 1" gives duration 10 and title "Intro, part 1",
                    // and "#EXTINF:10" gives title "".
                    String[] parts = line.substring(EXTINF.length()).split(",", 2);
                    next.mDuration = (int) Math.round(Double.parseDouble(parts[0].trim()));
                    next.mTitle = parts.length > 1 ? parts[1] : "";
                } else if (line.startsWith(EXT_X_KEY)) {
                    Map<String, String> attributes = attributes(line.substring(EXT_X_KEY.length()));
                    String method = attributes.get("METHOD");
                    String uri = attributes.get("URI");
                    // A missing METHOD or METHOD=NONE clears the key. A key without URI keeps a
                    // null URI, and a badly formed URI throws IllegalArgumentException, which ends
                    // the parse.
                    key = method == null || "NONE".equals(method) ? null
                            : new Key(method, uri == null ? null : URI.create(uri));
                } else if (line.startsWith(EXT_X_STREAM_INF)) {
                    Map<String, String> attributes = attributes(
                            line.substring(EXT_X_STREAM_INF.length()));
                    // Missing numbers become -1. A value that is not a number, or is too large for
                    // an int, throws NumberFormatException.
                    next.mPlaylistInfo = new StreamInfo(number(attributes.get("PROGRAM-ID")),
                            number(attributes.get("BANDWIDTH")), attributes.get("CODECS"));
                } else if (line.startsWith(EXT_X_PROGRAM_DATE_TIME)) {
                    // A new formatter is made for each tag because SimpleDateFormat is not
                    // thread-safe. The stored value is milliseconds since the epoch.
                    next.mProgramDate = new SimpleDateFormat(DATE_FORMAT, Locale.US)
                            .parse(line.substring(EXT_X_PROGRAM_DATE_TIME.length())).getTime();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // The URI is kept exactly as written; relative URIs are not resolved against
                    // anything.
                    next.mUri = URI.create(line);
                    next.mEncryptionInfo = key;
                    elements.add(next);
                    next = new Entry();
                }
            }
        } catch (IOException | IllegalArgumentException | java.text.ParseException e) {
            throw new ParseException(e.toString(), e);
        }
        return new Playlist(elements);
    }

    /**
     * Later duplicate names overwrite earlier ones, and every quote character is stripped from the
     * values.
     */
    private static Map<String, String> attributes(String aList) {
        Map<String, String> attributes = new HashMap<String, String>();
        Matcher matcher = ATTRIBUTE.matcher(aList);
        while (matcher.find()) {
            attributes.put(matcher.group(1), matcher.group(2).replace("\"", ""));
        }
        return attributes;
    }

    private static int number(String aValue) {
        return aValue == null ? -1 : Integer.parseInt(aValue);
    }

    /** One URI line with its tags. Absent values: title null, duration 0, program date -1. */
    private static final class Entry implements Element {
        private String mTitle;
        private int mDuration;
        private URI mUri;
        private EncryptionInfo mEncryptionInfo;
        private PlaylistInfo mPlaylistInfo;
        private long mProgramDate = -1;

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public int getDuration() {
            return mDuration;
        }

        @Override
        public URI getURI() {
            return mUri;
        }

        @Override
        public boolean isEncrypted() {
            return mEncryptionInfo != null;
        }

        @Override
        public boolean isPlayList() {
            return mPlaylistInfo != null;
        }

        /**
         * Exactly one of isPlayList and isMedia is true, decided by whether a #EXT-X-STREAM-INF
         * came before the URI.
         */
        @Override
        public boolean isMedia() {
            return mPlaylistInfo == null;
        }

        @Override
        public EncryptionInfo getEncryptionInfo() {
            return mEncryptionInfo;
        }

        @Override
        public PlaylistInfo getPlayListInfo() {
            return mPlaylistInfo;
        }

        @Override
        public long getProgramDate() {
            return mProgramDate;
        }
    }

    /**
     * One Key object is shared by every entry between its #EXT-X-KEY and the next one. The method
     * is kept as written, and the URI is neither resolved nor required.
     */
    private static final class Key implements EncryptionInfo {
        private final String mMethod;
        private final URI mUri;

        Key(String aMethod, URI aUri) {
            mMethod = aMethod;
            mUri = aUri;
        }

        @Override
        public URI getURI() {
            return mUri;
        }

        @Override
        public String getMethod() {
            return mMethod;
        }
    }

    /** Absent numbers are -1. */
    private static final class StreamInfo implements PlaylistInfo {
        private final int mProgramId;
        private final int mBandwidth;
        /**
         * Null when the tag had no CODECS; quotes have been removed.
         */
        private final String mCodecs;

        StreamInfo(int aProgramId, int aBandwidth, String aCodecs) {
            mProgramId = aProgramId;
            mBandwidth = aBandwidth;
            mCodecs = aCodecs;
        }

        @Override
        public int getProgramId() {
            return mProgramId;
        }

        @Override
        public int getBandWitdh() {
            return mBandwidth;
        }

        @Override
        public String getCodecs() {
            return mCodecs;
        }
    }
}
