package com.mivorio.dev842139.app1074577;

/**
 * Passes download results to the activity and keeps only selected status messages.
 */
final class Audio628093$16 implements Downloader.DownloadListener {

	final AudioItem item;
	final Audio628093 outer;

	Audio628093$16(Audio628093 audio628093, AudioItem audioitem) {
		outer = audio628093;
		item = audioitem;
	}

	@Override
	public final void onDownloadResult(DownloadResult downloadresult) {
		outer.handleDownloadResult(item, downloadresult);
	}

	@Override
	public final void onDownloadStatus(String s, int i) {
		// Only codes -3 and -1 store the message; all other codes are dropped.
		if (i == -3 || i == -1)
			outer.downloadMessage = s;
	}
}
