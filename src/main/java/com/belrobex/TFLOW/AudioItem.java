package com.belrobex.TFLOW;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Parcelable, because it travels in saved instance state and in the
 * SetRingtoneService intent.
 */
public class AudioItem implements Parcelable {

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    /** Asset path relative to the playlist folder, or an http(s) URL; also the cache key. */
    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    /** The "(…)" details of the now-playing and share text. */
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String language;
    public String country;
    public String quality;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        type = TrackType.valueOf(in.readString());
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        genre = in.readString();
        language = in.readString();
        country = in.readString();
        quality = in.readString();
    }

    /** A sentinel that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The URI is a public link, so share texts append it. */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /** A finite remote audio file that AudioCacheService may download. */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri)
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
        out.writeString(language);
        out.writeString(country);
        out.writeString(quality);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
