package com.mivorio.dev842139.app1074577;

final class Audio628090$17 implements TrackInfoListener {
	final Audio628090 audio;
	final AudioItem item;
	
	Audio628090$17(Audio628090 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the track info dialog is rebuilt and dialog 2 is shown.
		audio.removeDialog(3);
		audio.buildTrackInfoDialog();
		audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.copyTrackInfoToTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.copyTrackInfoToLocalVariables();
		audio.showDialog(2);
	}
}
