package com.mivorio.dev842139.app1074577;

import com.mivorio.dev842139.app1074577.Downloader.DownloadListener;

/**
 * Forwards download results to the activity; on error, only some error types keep the message.
 */
final class Audio628090$16 implements DownloadListener {
	final Audio628090 audio;
	final AudioItem item;
	
	Audio628090$16(Audio628090 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		Audio628090.access$2900(audio, item, result);
	}
	
	@Override
	public final void onError(String message, int errorType) {
		// Only error types -3 and -1 record the message; every other error is dropped without
		// trace.
		if (errorType == -3 || errorType == -1) {
			audio.lastBadHtml = message;
		}
	}
}
