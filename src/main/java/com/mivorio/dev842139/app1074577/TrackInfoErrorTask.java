package com.mivorio.dev842139.app1074577;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio628094 outer;
	
	TrackInfoErrorTask(Audio628094 audio) {
		this.outer = audio;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
