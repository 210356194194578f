package com.garvevik.gong;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. It travels in bundles and intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        AUDIO_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        // The track_types array holds "1" for a live stream and "0" for an audio file
        public static TrackType fromFlag(String flag) {
            return "1".equals(flag) ? LIVE_STREAM : AUDIO_FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.AUDIO_FILE);
    }

    // A remote item's file can be downloaded to the cache
    public boolean isCacheable() {
        return isRemote();
    }

    public boolean isRemote() {
        return isRemoteUri(uri);
    }

    // Neither remote nor a file path or file:/content: uri: a file under the app's assets
    public boolean isAsset() {
        if (uri == null || isRemote() || uri.startsWith("/"))
            return false;
        String lower = uri.toLowerCase();
        return !lower.startsWith("file:") && !lower.startsWith("content:");
    }

    static boolean isRemoteUri(String uri) {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    // Uris are compared trimmed; null counts as ""
    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    // Null-safe equals: two nulls are the same, a null and an item are not
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, artist, album, year, trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(trackType == null ? null : trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.trackType = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
