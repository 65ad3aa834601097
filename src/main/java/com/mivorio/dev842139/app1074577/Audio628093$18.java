package com.mivorio.dev842139.app1074577;

final class Audio628093$18 implements Runnable {

	final AudioItem item;
	final Audio628093 outer;

	Audio628093$18(Audio628093 audio628093, AudioItem audioitem) {
		outer = audio628093;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoRequest();
		outer.prepareTrackInfoDialog();
		outer.infoTitle = item.title;
		outer.infoGenre = outer.infoComment = outer.infoAlbum = outer.infoArtist = "";
		outer.infoLocation = item.location;
		outer.updateTrackInfoText();
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
