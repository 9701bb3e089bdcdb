package com.miritix.felakuti;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. For a bundled asset, uri is the file name under the playlist's
 * audio folder in assets/; for the other types it is the http URL.
 */
public class AudioItem implements Parcelable {

    /** The track type strings of the *_track_types arrays. */
    public enum Type {
        ASSET("asset"),
        URL("url"),
        LIVE("live"),
        PLAYLIST("playlist");

        public final String key;

        Type(String key) {
            this.key = key;
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** An M3U file whose entries become tracks of their own. */
        public boolean isExpandable() {
            return this == PLAYLIST;
        }

        /** The type for a track type string, or null when the string names none. */
        public static Type fromKey(String key) {
            if (key != null) {
                for (Type type : values()) {
                    // The input is trimmed and case is ignored, so " Live " gives LIVE; a null or
                    // unmatched string gives null.
                    if (type.key.equalsIgnoreCase(key.trim())) {
                        return type;
                    }
                }
            }
            return null;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        // Null arguments become empty strings; album, artist and year always start empty here and
        // can only be set later through the public fields.
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.uri = uri != null ? uri : "";
        this.album = "";
        this.artist = "";
        this.year = "";
        this.type = type != null ? type : Type.ASSET;
    }

    /**
     * Reads in exactly the order writeToParcel writes; the type comes back from its constant name
     * through valueOf, not through fromKey.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    /** An item that stands for no track: every string is empty. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only a remote file or a live stream has a URI that means something outside the app. */
    public boolean isUriShareable() {
        return (type == Type.URL || type == Type.LIVE) && isHttpUri();
    }

    /** A remote file can be downloaded into the cache; a live stream or an asset can't. */
    public boolean isDownloadable() {
        return type == Type.URL && isHttpUri();
    }

    public boolean isSameTrack(AudioItem other) {
        // Both uri and title must match, so two items with one URL but different titles are
        // different tracks; TextUtils.equals counts two nulls as equal.
        return other != null && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls count as the same track; one null and one item never do.
            return a == b;
        }
        return a.isSameTrack(b);
    }

    private boolean isHttpUri() {
        String lower = uri != null ? uri.toLowerCase(Locale.US) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The constant name, not the key, is written so the Parcel constructor can restore it with
        // valueOf.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
