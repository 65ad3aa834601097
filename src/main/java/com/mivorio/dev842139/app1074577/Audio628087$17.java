package com.mivorio.dev842139.app1074577;

/**
 * When track info arrives, it closes dialog 3, fills the track info fields from the item and the
 * result, and then shows dialog 2.
 */
final class Audio628087$17 implements TrackInfoListener {
    final Audio628087 audio;
    final AudioItem item;

    Audio628087$17(Audio628087 audio628087, AudioItem audioItem) {
        this.audio = audio628087;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev842139.app1074577.TrackInfoListener
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.resetPlayback();
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog. Artist, album and year become empty strings, never
        // null.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // This path never supplies a Shoutcast value, so it is always cleared.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoDisplay();
        this.audio.isCurrentPlaylistPlaying = true;
        this.audio.stopPlayerUpdates();
        this.audio.showDialog(2);
    }
}
