package com.mivorio.dev842139.app1074577;

final class AudioItemDialogTask implements Runnable {
	final Audio628094 outer;
	final AudioItem item;
	
	AudioItemDialogTask(Audio628094 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.updatePlayerControls();
		// Show the track info dialog without any track details
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfo();
		outer.trackInfoShown = true;
		outer.showDialog(2);			
	}
}
