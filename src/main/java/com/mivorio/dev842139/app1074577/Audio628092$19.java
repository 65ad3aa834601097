package com.mivorio.dev842139.app1074577;

import android.widget.Toast;

final class Audio628092$19 implements Runnable {
	final Audio628092 audio;
	
	Audio628092$19(Audio628092 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Dismisses dialog 3 and reports the failure; no track info dialog appears.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
