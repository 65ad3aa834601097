package com.mivorio.dev842139.app1074577;

final class Audio628093$17 implements TrackInfoListener {

	final AudioItem item;
	final Audio628093 outer;

	Audio628093$17(Audio628093 audio628093, AudioItem audioitem) {
		outer = audio628093;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.clearTrackInfoRequest();
		outer.infoTitle = item.title;
		if (trackinfo != null) {
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoGenre = trackinfo.genre;
		} else {
			outer.infoAlbum = outer.infoArtist = outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoLocation = item.location;
		outer.updateTrackInfoText();
		outer.trackInfoShown = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
