package com.garterio.impulser1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garterio.impulser1.database.AppDatabase;

/**
 * Registered by PService for HEADSET_PLUG: unplugging pauses playback, and plugging in starts it
 * when the start-on-headset setting is on. The sticky broadcast sent at registration is ignored.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {
    private PService service;

    public HeadsetPlugReceiver(PService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        int state = intent.getIntExtra("state", -1);
        if (state == 0 && service.getPlaybackState() == Player.PlaybackState.playing) {
            service.pause();
        } else if (state == 1 && new AppDatabase(context).isStartOnHeadset()) {
            service.play();
        }
    }
}
