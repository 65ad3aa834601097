package com.mivorio.dev842139.app1074577;

/**
 * Forwards a loaded playlist for the item to the track info display.
 */
final class Audio628087$16 implements StreamInfoTask.ResultListener {
    final Audio628087 audio;
    final AudioItem item;

    Audio628087$16(Audio628087 audio628087, AudioItem audioItem) {
        this.audio = audio628087;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev842139.app1074577.StreamInfoTask.ResultListener
    public final void onPlaylistResult(LoadResult loadResult) {
        this.audio.showTrackInfo(this.item, loadResult);
    }

    @Override // com.mivorio.dev842139.app1074577.StreamInfoTask.ResultListener
    public final void onPlaylistError(String str, int i) {
        // Only error codes -3 and -1 store the returned text in lastBadHtml; all other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this.audio.lastBadHtml = str;
        }
    }
}
