/*
 * One track. Its url decides where it is played from, as isAsset shows. Two comparisons exist:
 * equals and hashCode compare every field exactly, while isSameTrack compares only normalised
 * urls. Parcels write and read the fields in one fixed order.
 */
package com.prirenia.bests;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track. A url without a scheme is a bundled file under assets/ (in the playlist's folder);
 * otherwise it is remote, streamed or downloaded from the url.
 */
public class AudioItem implements Parcelable {
    /**
     * The constructor leaves artist, album and year null. Only empty() and parcel reading set
     * them.
     */
    public String title, description, url, artist, album, year;
    public PlayerType playerType;

    public AudioItem(String title, String description, String url, PlayerType playerType) {
        this.title = title;
        this.description = description;
        this.url = url;
        // A null type becomes STREAM, which writeToParcel relies on when it calls name().
        this.playerType = playerType != null ? playerType : PlayerType.STREAM;
    }

    public static AudioItem empty() {
        AudioItem item = new AudioItem("", "", "", PlayerType.STREAM);
        item.artist = item.album = item.year = "";
        return item;
    }

    public boolean isPlayable() {
        return url != null && url.length() > 0;
    }

    public boolean isAsset() {
        return isPlayable() && !url.contains("://");
    }

    /** Only a web address means something to whoever reads a shared text. */
    public boolean shouldShowUrl() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** Trimmed and without a trailing slash; null gives "". Callers compare ignoring case. */
    public static String normalizeUrl(String url) {
        String s = url == null ? "" : url.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** Both present and with the same url after normalizeUrl, ignoring case. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem i = (AudioItem) o;
        // Compares every field and the url's case exactly, so two items that isSameTrack matches
        // can still be unequal.
        return Objects.equals(title, i.title) && Objects.equals(description, i.description)
                && Objects.equals(url, i.url) && Objects.equals(artist, i.artist)
                && Objects.equals(album, i.album) && Objects.equals(year, i.year) && playerType == i.playerType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, description, url, artist, album, year, playerType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match createFromParcel's reads: title, description, url, artist, album,
        // year, then type.
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(playerType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The null type given here is replaced by the read below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that is not a PlayerType constant.
            item.playerType = PlayerType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
