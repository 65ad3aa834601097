package com.mivorio.dev842139.app1074577;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is a web address for live streams and remote files, and an
 * asset name (inside the playlist's folder) for assets.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track is; the resource arrays name it by its type string.
     */
    public enum Kind {
        LIVE("live"),
        REMOTE("remote"),
        ASSET("asset");

        final String type;

        Kind(String type) {
            this.type = type;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * The kind a track type string ("live", "remote", "asset") names; REMOTE for any other.
         */
        static Kind fromType(String type) {
            for (Kind kind : values()) {
                if (kind.type.equals(type))
                    return kind;
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Kind.REMOTE);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Kind kind;

    public AudioItem(String title, String description, String uri, Kind kind) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.kind = kind;
    }

    /**
     * The item that stands for "no track"; it is the same as no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Live streams and remote files are fetched over the network; assets ship with the app.
     */
    public boolean isRemote() {
        return kind != Kind.ASSET;
    }

    public boolean isAsset() {
        return kind == Kind.ASSET;
    }

    /**
     * Whether the uri is worth showing to people, as in the share text: a web address is, an
     * asset name is not.
     */
    public boolean showsUri() {
        return isRemote() && !TextUtils.isEmpty(uri);
    }

    /**
     * Same track: same kind, uri and title.
     */
    public boolean isSameAs(AudioItem other) {
        return (other != null) && (kind == other.kind) && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    /**
     * Null-safe isSameAs: two nulls are the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(kind.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.kind = Kind.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
