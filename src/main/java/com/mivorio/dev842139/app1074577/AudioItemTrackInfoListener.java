package com.mivorio.dev842139.app1074577;

/**
 * Shows the track info dialog for an AudioItem once its track info has arrived.
 */
final class AudioItemTrackInfoListener implements TrackInfoListener {
	final Audio628094 outer;
	final AudioItem item;
	
	AudioItemTrackInfoListener(Audio628094 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	/**
	 * Replaces dialog 3 with dialog 2. A null result still shows the dialog, with artist, album
	 * and year left blank.
	 */
	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfo();
		outer.trackInfoShown = true;
		outer.updatePlayerControls();
		outer.showDialog(2);
	}
}
