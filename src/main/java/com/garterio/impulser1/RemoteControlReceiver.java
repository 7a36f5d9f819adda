/*
 * Receives hardware media-button broadcasts, which PService routes here on API 19 and below, and
 * forwards the key-down event of each supported key to the shared service binder.
 */
package com.garterio.impulser1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {

    /**
     * The static reference is copied when this receiver object is created, so a later change to
     * WorkActivity.playerService is not seen by this instance.
     */
    ServiceBinder controller = WorkActivity.playerService;

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // A press sends a down and an up broadcast: only the down one calls the controller.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return;
            // Only the five keys listed below are forwarded. Any other key code, including a
            // combined play/pause key, falls to the default case and is ignored.
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    controller.play();
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    controller.stop();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    controller.pause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    controller.playPrevious();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    controller.next();
                    break;
                default:
                    break;
            }
        }
    }
}
