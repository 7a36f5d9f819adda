/*
 * Runs music playback as an Android service that owns the Player, the Playlist queue, the repeat
 * mode and the audio effect objects that callers hand in. Commands arrive from the bound client
 * through package-level methods, from notification buttons delivered to onStartCommand, from
 * media-session callbacks and from audio focus changes. The transport methods publish a
 * PlaybackStateCompat to the session first and then drive the player. The notify methods and
 * onTrackEnded send events to the client's ResultReceiver and refresh the foreground notification.
 * onBind has to run before anything else, because it creates the player, the focus request, the
 * headset receiver and the media session that the other methods use without null checks.
 */
package com.garterio.impulser1;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.garterio.impulser1.database.AppDatabase;
import com.garterio.impulser1.database.FxDatabaseHelper;
import com.garterio.impulser1.model.AudioFile;

import java.util.ArrayList;

/**
 * Playback service that owns the player, the queue and the audio effects, and reports events to
 * the bound client through result codes: 101 song started ("sid"), 102 playing, 103 paused, 104
 * stopped, 105 track ended ("position"), 106 playback error, 107 exit, 108 queue changed.
 */
public class PService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * These flags are static, so every instance of the service shares them. Each one starts as
     * true, and nothing in this class reads or changes them.
     */
    static boolean equalizerSupported = true;
    static boolean bassBoostSupported = true;
    static boolean virtualizerSupported = true;
    static boolean loudnessEnhancerSupported = true;
    static boolean reverbSupported = true;

    /**
     * Set only when a focus loss pauses a player that was playing. AUDIOFOCUS_GAIN resumes
     * playback only while this is true and then clears it, so regaining focus does not undo a
     * pause the user made.
     */
    boolean pausedByFocus = false;
    /**
     * Stays null until a bind supplies a "receiver" extra, so every send in this class is guarded
     * by a null check.
     */
    private volatile ResultReceiver resultReceiver;
    private MediaSessionCompat mediaSession;
    /**
     * These controls come from the session's own controller, so calling them loops back into the
     * callback registered in initMediaSession.
     */
    private MediaControllerCompat.TransportControls transportControls;
    private AudioManager audioManager;
    /**
     * Besides receiving plug events, its null state tells onBind whether the one-time setup of
     * focus, receiver and session still has to run.
     */
    private HeadsetPlugReceiver headsetReceiver;
    private Player player;
    /**
     * REPEATALL applies until initPlayer replaces it with the play mode stored in AppDatabase.
     */
    private RepeatMode repeatMode = RepeatMode.REPEATALL;
    private Playlist queue = new Playlist();
    /**
     * The effect objects are created elsewhere and passed in through the setters. This class
     * stores them, returns them from the getters and releases them in onTaskRemoved.
     */
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private volatile LoudnessEnhancer loudnessEnhancer;
    private PresetReverb reverb;

    /**
     * Posts the media notification with startForeground under id 1001, which replaces any earlier
     * one and keeps the service in the foreground. When a track is present, the album art loads
     * asynchronously and the notification is built in the Glide callback. Otherwise a generic
     * notification is posted at once.
     */
    private void updateNotification() {
        // The icon and the play/pause action are fixed here, before the art loads. While playing,
        // the button sends action 1 (pause); otherwise it sends action 0 (play).
        final int playPauseIcon = (player.isPlaying()) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        final PendingIntent playPausePendingAction = buildActionIntent((player.isPlaying() ? 1 : 0));
        if (player != null && player.getTrack() != null) {

            if (player.getTrack() != null) {
                // The track is captured here so the callback builds the notification and metadata
                // for the track that was current when the call was made.
                final AudioFile track = player.getTrack();
                // The art URI is keyed by the track's getAlbumId() value, and the metadata below uses
                // the same key.
                Glide.with(this)
                        .load(ContentUris.withAppendedId(WorkActivity.albumArtUri, track.getAlbumId()))
                        .asBitmap()
                        .placeholder(R.drawable.ic_filler_4)
                        .into(new SimpleTarget<Bitmap>() {
                            // Passing the placeholder bitmap to onResourceReady keeps a single
                            // build path, so a failed load still posts a notification and sets the
                            // session metadata.
                            @Override
                            public void onLoadFailed(Exception e, android.graphics.drawable.Drawable errorDrawable) {
                                // Without album art the notification is built with the placeholder.
                                onResourceReady(BitmapFactory.decodeResource(getResources(), R.drawable.ic_filler_4), null);
                            }

                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                                // The delete intent is action 4 (exit), so dismissing the
                                // notification reports 107 to the client. The compact view shows
                                // the three actions in the order they are added: previous,
                                // play/pause, next. setOngoing follows the player at callback
                                // time, so the notification can be swiped away only while playback
                                // is not running.
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel())
                                        .setDeleteIntent(buildActionIntent(4))
                                        .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                                .setMediaSession(mediaSession.getSessionToken())
                                                .setShowActionsInCompactView(0, 1, 2))
                                        .setShowWhen(false)
                                        .setOngoing(player.isPlaying())
                                        .setColor(getResources().getColor(R.color.colorPrimaryDark))
                                        .setLargeIcon(bitmap)
                                        .setSmallIcon(R.drawable.ic_stat_notif_small)
                                        .setContentText(track.getAlbum() + " | " + track.getArtist())
                                        .setContentTitle(track.getTitle())
                                        .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 1001, new Intent(getApplicationContext(), WorkActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                                        .addAction(android.R.drawable.ic_media_previous, "previous", buildActionIntent(3))
                                        .addAction(playPauseIcon, "pause", playPausePendingAction)
                                        .addAction(android.R.drawable.ic_media_next, "next", buildActionIntent(2));
                                // The same bitmap goes into the session metadata, so other media
                                // controllers show the same art as the notification. The
                                // ALBUM_ART_URI entry stores only the encoded path of the art URI.
                                mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                                        .putString("android.media.metadata.ALBUM_ART_URI", ContentUris.withAppendedId(WorkActivity.albumArtUri, track.getAlbumId()).getEncodedPath())
                                        .putBitmap("android.media.metadata.ALBUM_ART", bitmap)
                                        .putString("android.media.metadata.ARTIST", track.getArtist())
                                        .putString("android.media.metadata.ALBUM", track.getAlbum())
                                        .putString("android.media.metadata.TITLE", track.getTitle())
                                        .build());
                                // Both branches reuse id 1001, so each refresh replaces the
                                // previous notification instead of stacking a new one.
                                startForeground(1001, builder.build());
                            }
                        });
            }
        } else {
            // With no track there is no art to wait for. Launcher artwork and fixed text are used,
            // with the same actions and delete intent as the track notification.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannel()).setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0, 1, 2))
                    .setColor(getResources().getColor(R.color.colorPrimaryDark)).setShowWhen(false)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setSmallIcon(R.drawable.ic_stat_notif_small)
                    .setContentText("Let's get some music going!")
                    .setContentTitle("Impulse")
                    .setDeleteIntent(buildActionIntent(4))
                    .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 1001, new Intent(getApplicationContext(), WorkActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .addAction(android.R.drawable.ic_media_previous, "previous", buildActionIntent(3))
                    .addAction(playPauseIcon, "pause", playPausePendingAction)
                    .addAction(android.R.drawable.ic_media_next, "next", buildActionIntent(2));
            startForeground(1001, builder.build());
        }
    }

    /**
     * Notifications need a channel from API 26 on; creating an existing one changes nothing.
     */
    private String notificationChannel() {
        // Both notification builders pass the returned "playback" id, which is created with low
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("playback", "Playback", NotificationManager.IMPORTANCE_LOW));
        }
        return "playback";
    }

    private void hideNotification() {
        // Passing true removes the notification as well as leaving the foreground state.
        stopForeground(true);
    }

    /**
     * Maps the action strings produced by buildActionIntent to transport controls, comparing
     * without regard to case. The session callback then does the actual work. Exit only reports
     * 107, and a null intent or an intent without an action does nothing.
     */
    private void handleMediaAction(final Intent playIntent) {
        if (playIntent != null && playIntent.getAction() != null) {
            final String action = playIntent.getAction();
            if (action.equalsIgnoreCase("com.garterio.impulse.player.pp")) {
                transportControls.play();
            } else if (action.equalsIgnoreCase("com.garterio.impulse.player.pause")) {
                transportControls.pause();
            } else if (action.equalsIgnoreCase("com.garterio.impulse.player.next")) {
                transportControls.skipToNext();
            } else if (action.equalsIgnoreCase("com.garterio.impulse.player.previous")) {
                transportControls.skipToPrevious();
            } else if (action.equalsIgnoreCase("com.garterio.impulse.player.stop")) {
                transportControls.stop();
            } else if (action.equalsIgnoreCase("com.garterio.impulse.player.exit")) {
                if (resultReceiver != null) {
                    resultReceiver.send(107, null);
                }
            }
        }
    }

    /**
     * Codes map to actions as follows: 0 play, 1 pause, 2 next, 3 previous, 4 exit; any other code
     * returns null. Each code is also used as the request code. The exit intent is one-shot, so it
     * can fire only once.
     */
    private PendingIntent buildActionIntent(final int action) {
        final Intent playerAction = new Intent(PService.this, PService.class);
        PendingIntent actionIntent = null;
        switch (action) {
            case 0:
                playerAction.setAction("com.garterio.impulse.player.pp");
                actionIntent = PendingIntent.getService(PService.this, action, playerAction, PendingIntent.FLAG_IMMUTABLE);
                break;
            case 1:
                playerAction.setAction("com.garterio.impulse.player.pause");
                actionIntent = PendingIntent.getService(PService.this, action, playerAction, PendingIntent.FLAG_IMMUTABLE);
                break;
            case 2:
                playerAction.setAction("com.garterio.impulse.player.next");
                actionIntent = PendingIntent.getService(PService.this, action, playerAction, PendingIntent.FLAG_IMMUTABLE);
                break;
            case 3:
                playerAction.setAction("com.garterio.impulse.player.previous");
                actionIntent = PendingIntent.getService(PService.this, action, playerAction, PendingIntent.FLAG_IMMUTABLE);
                break;
            case 4:
                playerAction.setAction("com.garterio.impulse.player.exit");
                actionIntent = PendingIntent.getService(PService.this, action, playerAction, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                break;
        }
        return actionIntent;
    }

    /**
     * The stored play mode maps as 0 to REPEATALL, 1 to REPEATONE and 2 to SHUFFLE. Any other
     * value leaves the current mode unchanged.
     */
    private void initPlayer() {
        player = new Player(PService.this);
        AppDatabase db = new AppDatabase(getApplicationContext());

        switch (db.getPlayMode()) {
            case 0:
                repeatMode = RepeatMode.REPEATALL;
                break;
            case 1:
                repeatMode = RepeatMode.REPEATONE;

                break;
            case 2:
                repeatMode = RepeatMode.SHUFFLE;
                break;
        }
    }

    /**
     * The receiver gets a reference to this service. onDestroy unregisters it only when this field
     * is non-null.
     */
    private void registerHeadsetReceiver() {
        headsetReceiver = new HeadsetPlugReceiver(PService.this);
        final IntentFilter headsetFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
        registerReceiver(headsetReceiver, headsetFilter);
    }

    /**
     * The request's result is not checked. Later focus changes arrive at onAudioFocusChange, and
     * onDestroy abandons focus through the stored AudioManager.
     */
    private void requestAudioFocus() {
        audioManager = (AudioManager) PService.this.getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(PService.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void initMediaSession() throws RemoteException {
        // On API 19 and below, the session is given an explicit media-button component and
        // broadcast intent, so hardware keys reach RemoteControlReceiver. Newer versions use the
        // session's default routing.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
            PendingIntent mbrIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(Intent.ACTION_MEDIA_BUTTON), 0);
            mediaSession = new MediaSessionCompat(getApplicationContext(), "Impulse", mediaButtonReceiver, mbrIntent);
        } else {
            mediaSession = new MediaSessionCompat(getApplicationContext(), "Impulse");
        }

        transportControls = mediaSession.getController().getTransportControls();
        // handles media buttons and transport controls
        mediaSession.setFlags(3);

        // Each transport command maps to the service method of the same meaning. onStop also
        // removes the notification and stops the service.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                play();
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
                seekTo((int) pos);
            }

            @Override
            public void onPause() {
                super.onPause();
                pause();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                playNext();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                playPrevious();
            }

            @Override
            public void onStop() {
                super.onStop();
                hideNotification();
                stopSelf();
            }
        });

        // The session must be active before it receives media buttons and transport commands.
        mediaSession.setActive(true);
    }

    ArrayList<Integer> getProgress() {
        return player.getProgress();
    }

    /**
     * Both channel gains go straight to the player. onAudioFocusChange uses the same call to duck
     * to 0.1 and later restore the stored balance.
     */
    void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    /**
     * Removes the entry at pos. If it is the current track, playback stops and moves on to the
     * next entry, or, once the queue is empty, only 108 is reported.
     */
    void removeTrack(int pos) {
        if (pos == queue.getPosition()) {
            // Stopping before the entry is removed means the player no longer plays the removed
            // track. playNext then follows the repeat mode, so in SHUFFLE the next track is
            // random.
            stop();
            queue.removeAt(pos);
            if (queue.size() > 0) {
                playNext();
            } else {
                if (resultReceiver != null) {
                    resultReceiver.send(108, null);
                }
            }
        } else {
            queue.removeAt(pos);
            if (resultReceiver != null) {
                resultReceiver.send(108, null);
            }
        }
    }

    /**
     * Only the upper bound is checked, so an index at or above queue.size() leaves the queue
     * unchanged without any error. A swap sends no 108 report.
     */
    void swapQueueItems(int from, int to) {
        if (from < queue.size() && to < queue.size()) {
            queue.swap(from, to);
        }
    }

    /**
     * The effect setters only store references. Releasing the effects happens in onTaskRemoved.
     */
    void setBassBoost(BassBoost boost) {
        bassBoost = boost;
    }

    void setEqualizer(Equalizer equalizer) {
        this.equalizer = equalizer;
    }

    void setLoudnessEnhancer(LoudnessEnhancer le) {
        loudnessEnhancer = le;
    }

    void setReverb(PresetReverb reverb) {
        this.reverb = reverb;
    }

    void setVirtualizer(Virtualizer virtualizer) {
        this.virtualizer = virtualizer;
    }

    /**
     * The mode is changed in memory only. initPlayer reads the stored mode from AppDatabase, and
     * this method does not write it there.
     */
    void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    /**
     * Adding to the queue reports 108 so the client can refresh its list, but it does not start
     * playback.
     */
    void addToQueue(AudioFile file) {
        queue.add(file);
        if (resultReceiver != null) {
            resultReceiver.send(108, null);
        }
    }

    void addAllToQueue(ArrayList<AudioFile> songs) {
        queue.addAll(songs);
        if (resultReceiver != null) {
            resultReceiver.send(108, null);
        }
    }

    ArrayList<AudioFile> getQueue() {
        return queue.getTracks();
    }

    /**
     * Unlike removeTrack, this does not stop a current track, does not advance and does not report
     * 108.
     */
    void removeTrackQuietly(int pos) {
        queue.removeAt(pos);
    }

    /**
     * The client receives the track id as a long under "sid" with code 101.
     */
    void notifySongStarted(AudioFile song) {
        final Bundle data = new Bundle();
        data.putLong("sid", song.getId());
        if (resultReceiver != null) {
            resultReceiver.send(101, data);
        }
    }

    /**
     * Stops the player unless it is already stopped, clears the queue, then reports 108.
     */
    void clearQueue() {
        if (player.getState() != Player.PlaybackState.stopped) {
            stop();
        }
        queue.clear();
        if (resultReceiver != null) {
            resultReceiver.send(108, null);
        }
    }

    void seekTo(int pos) {
        player.seek(pos);
    }

    /**
     * The song argument is not sent; the client receives only code 106.
     */
    void notifyPlaybackError(AudioFile song) {
        if (resultReceiver != null) {
            resultReceiver.send(106, null);
        }
    }

    int getQueuePosition() {
        return queue.getPosition();
    }

    /**
     * Stops first so the current track halts before the new selection is loaded.
     */
    void playFromQueue(int pos) {
        stop();
        // queue.select provides the entry played here. onTrackEnded in REPEATONE passes the
        // queue's current position back to this method to replay the same entry.
        AudioFile file = queue.select(pos);
        player.setTrack(file);
        player.play();
    }

    AudioFile getCurrentSong() {
        return queue.getCurrent();
    }

    Player.PlaybackState getPlaybackState() {
        return player.getState();
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /**
     * A stopped player first loads the queue's current entry. Otherwise the current track continues.
     */
    void play() {

        // Only a stopped player loads a new track, so play after pause resumes the same track from
        // where it stopped.
        if (player.getState() == Player.PlaybackState.stopped) {
            player.setTrack(queue.getCurrent());
        }

        // actions: play/pause, seek, skip to next, skip to previous
        final PlaybackStateCompat playbackstate = new PlaybackStateCompat.Builder()
                .setActions(816L)
                .setState(PlaybackStateCompat.STATE_PLAYING, 1L, 1.0f)
                .build();

        // The session state is published before the player starts, as in stop and pause.
        mediaSession.setPlaybackState(playbackstate);
        player.play();
    }

    /**
     * Reports the stopped state and calls player.stop(). playNext, playPrevious, clearQueue and
     * playFromQueue call this to halt before switching.
     */
    void stop() {
        final PlaybackStateCompat playbackstate = new PlaybackStateCompat.Builder()
                .setActions(816L)
                .setState(PlaybackStateCompat.STATE_STOPPED, 0L, 1.0f)
                .build();

        mediaSession.setPlaybackState(playbackstate);
        player.stop();
    }

    /**
     * Only the session state and the player change; the queue position stays where it is.
     */
    void pause() {

        final PlaybackStateCompat playbackstate = new PlaybackStateCompat.Builder()
                .setActions(816L)
                .setState(PlaybackStateCompat.STATE_PAUSED, 1L, 1.0f)
                .build();

        mediaSession.setPlaybackState(playbackstate);
        player.pause();
    }

    /**
     * A running or paused player is stopped before the switch. REPEATALL and REPEATONE both step
     * with queue.next(), so a manual skip in REPEATONE still moves to another entry; only
     * onTrackEnded repeats the current one. SHUFFLE takes a random entry.
     */
    void playNext() {
        if (player.getState() != Player.PlaybackState.stopped) {
            stop();
        }
        switch (repeatMode) {
            case REPEATALL:
                player.setTrack(queue.next());
                player.play();
                break;
            case REPEATONE:
                player.setTrack(queue.next());
                player.play();
                break;
            case SHUFFLE:
                player.setTrack(queue.pickRandom());
                player.play();
                break;
        }
    }

    /**
     * Mirrors playNext but uses queue.previous(). In SHUFFLE, previous also picks a random entry
     * rather than the one played before.
     */
    void playPrevious() {
        if (player.getState() != Player.PlaybackState.stopped) {
            stop();
        }
        switch (repeatMode) {
            case REPEATALL:
                player.setTrack(queue.previous());
                player.play();
                break;
            case REPEATONE:
                player.setTrack(queue.previous());
                player.play();
                break;
            case SHUFFLE:
                player.setTrack(queue.pickRandom());
                player.play();
                break;
        }
    }

    /**
     * The reported position is read before playNext moves the queue. For example, when the track
     * at position 3 ends in REPEATALL, the client receives 105 with position 3 and the queue then
     * advances. In REPEATONE, playFromQueue(3) replays that same entry.
     */
    void onTrackEnded() {
        final Bundle data = new Bundle();
        data.putInt("position", getQueuePosition());
        if (resultReceiver != null) {
            resultReceiver.send(105, data);
        }

        if (getRepeatMode() != RepeatMode.REPEATONE) {
            playNext();
        } else {
            playFromQueue(queue.getPosition());
        }
    }

    /**
     * Tells the client that playback is running and refreshes the notification
     */
    void notifyPlaying() {
        if (resultReceiver != null) {
            resultReceiver.send(102, null);
        }
        updateNotification();
    }

    /**
     * Tells the client that playback is paused and refreshes the notification
     */
    void notifyPaused() {
        if (resultReceiver != null) {
            resultReceiver.send(103, null);
        }
        updateNotification();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing at an attenuated level
                if (player != null) {
                    // Ducks to 10% volume. AUDIOFOCUS_GAIN restores the stored balance.
                    player.setVolume(0.1f, 0.1f);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time: pause playback
                if (player != null && player.getState() == Player.PlaybackState.playing) {
                    // The flag is set only if playback was actually running, so a focus loss while
                    // paused does not cause a resume later.
                    pausedByFocus = true;
                    pause();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: pause playback
                if (player != null && player.getState() == Player.PlaybackState.playing) {
                    pausedByFocus = true;
                    pause();
                }
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                // restore the stored balance and resume playback if it was paused by a focus loss
                if (player != null) {
                    // The stored side values are percentages. Casting to float before dividing
                    // avoids integer division: 80 and 100 give gains of 0.8f and 1.0f, while 80 /
                    // 100 in int math would give 0.
                    FxDatabaseHelper fx = new FxDatabaseHelper(getApplicationContext());
                    player.setVolume((float) fx.getLeftSideValue() / 100, (float) fx.getRightSideValue() / 100);
                }
                if (player != null) {
                    // Playback resumes only if it is enabled in AppDatabase, this service paused
                    // it for focus, and the player is still paused.
                    if (new AppDatabase(getApplicationContext()).isPlaybackEnabled()) {
                        if (pausedByFocus && player.getState() == Player.PlaybackState.paused) {
                            play();
                        }
                    }
                }
                // Cleared on every gain, so a pause caused by a focus loss can resume at most
                // once.
                pausedByFocus = false;
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wraps this service on each bind. A "receiver" extra replaces the stored
        // receiver, and without one the earlier receiver stays. The null checks make the player
        // and the one-time setup run only on the first bind, so rebinding does not register the
        // headset receiver twice.
        final ServiceBinder binder = new ServiceBinder(PService.this);
        if (intent.hasExtra("receiver")) {
            resultReceiver = intent.getParcelableExtra("receiver");
        }
        if (player == null) {
            initPlayer();
        }
        if (headsetReceiver == null) {
            requestAudioFocus();
            registerHeadsetReceiver();
            try {
                initMediaSession();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return binder;
    }

    @Override
    public void onDestroy() {
        // Releases the session, abandons focus, unregisters the headset receiver, then stops and
        // releases the player. Setting the player to null makes the null checks elsewhere skip it.
        super.onDestroy();
        if (mediaSession != null) {
            mediaSession.release();
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(PService.this);
        }
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
        }
        if (player != null) {
            stop();
            player.release();
            player = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Custom notification actions are handled first. MediaButtonReceiver.handleIntent then
        // passes media-button intents to the session.
        handleMediaAction(intent);
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the app's task is removed. It releases every effect that was set and the
        // player, then stops the service.
        super.onTaskRemoved(rootIntent);

        if (equalizer != null) {
            equalizer.release();
        }
        if (bassBoost != null) {
            bassBoost.release();
        }
        if (reverb != null) {
            reverb.release();
        }
        if (virtualizer != null) {
            virtualizer.release();
        }
        if (loudnessEnhancer != null) {
            loudnessEnhancer.release();
        }
        if (player != null) {
            stop();
            player.release();
        }

        PService.this.stopSelf();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called for a later bind. The notification is
        // removed and the service is stopped once its client unbinds.
        hideNotification();
        stopSelf();
        return false;
    }

    /**
     * Unlike notifyPlaying and notifyPaused, this removes the notification instead of refreshing
     * it.
     */
    void notifyStopped() {
        if (resultReceiver != null) {
            resultReceiver.send(104, null);
        }
        hideNotification();
    }

    Equalizer getEqualizer() {
        return equalizer;
    }

    BassBoost getBassBoost() {
        return bassBoost;
    }

    Virtualizer getVirtualizer() {
        return virtualizer;
    }

    LoudnessEnhancer getLoudnessEnhancer() {
        return loudnessEnhancer;
    }

    PresetReverb getReverb() {
        return reverb;
    }

    public void exitApp() {
        // Ends the whole process at once, so lifecycle callbacks such as onDestroy do not run and
        // nothing is released first.
        System.exit(0);
    }

    /**
     * Stored play modes map as 0 to REPEATALL, 1 to REPEATONE and 2 to SHUFFLE in initPlayer.
     * These codes do not match the ordinals here, where SHUFFLE is 0.
     */
    enum RepeatMode {
        SHUFFLE,
        REPEATONE,
        REPEATALL
    }
}
