package com.mivorio.dev842139.app1074577;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio628087$19 implements Runnable {
    final Audio628087 audio;

    Audio628087$19(Audio628087 audio628087) {
        this.audio = audio628087;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
