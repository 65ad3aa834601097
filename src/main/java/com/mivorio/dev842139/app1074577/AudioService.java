package com.mivorio.dev842139.app1074577;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// placeholder: replaced by the AudioService helper
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }
}
