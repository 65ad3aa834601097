package com.mivorio.dev842139.app1074577;

/**
 * Hands the download result for a single AudioItem back to the activity.
 */
final class AudioItemDownloadListener implements Downloader.DownloadListener {
	final Audio628094 outer;
	final AudioItem item;

	AudioItemDownloadListener(Audio628094 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		outer.handleDownloadResult(item, result);
	}
	
	@Override
	public final void onError(String error, int errorStatusCode) {
		// Only codes -3 and -1 store the message for the activity. Any other error code is
		// dropped.
		if (errorStatusCode == -3 || errorStatusCode == -1) {
			outer.downloadErrorMessage = error;
		}
	}
}
