package com.mivorio.dev842139.app1074577;

final class Audio628090$18 implements Runnable {
	final Audio628090 audio;
	final AudioItem item;
	
	Audio628090$18(Audio628090 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows only the item's title and description; every other track field is blanked.
		audio.removeDialog(3);
		audio.buildTrackInfoDialog();
		// Called before the fields are reassigned here, unlike the track info listener.
		audio.copyTrackInfoToLocalVariables();
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.copyTrackInfoToTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
