package com.mivorio.dev842139.app1074577;

/**
 * Shows dialog 2 without fetched track info. Only the item's title and description are filled, and
 * every other field is cleared to an empty string.
 */
final class Audio628087$18 implements Runnable {
    final Audio628087 audio;
    final AudioItem item;

    Audio628087$18(Audio628087 audio628087, AudioItem audioItem) {
        this.audio = audio628087;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetPlayback();
        this.audio.stopPlayerUpdates();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoDisplay();
        this.audio.isCurrentPlaylistPlaying = true;
        this.audio.showDialog(2);
    }
}
