package com.mivorio.dev842139.app1074577;

import android.widget.Toast;

final class Audio628093$19 implements Runnable {

	final Audio628093 outer;

	Audio628093$19(Audio628093 audio628093) {
		outer = audio628093;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
