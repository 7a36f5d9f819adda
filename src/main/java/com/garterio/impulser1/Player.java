/*
 * Wraps one MediaPlayer for PService, keeps its own stopped, playing or paused state, and reports
 * each change back through the service's notify and callback methods. On construction it builds
 * the audio effects on the player's session, applies the settings saved through FxDatabaseHelper,
 * and hands the effects back to the service. play() either resumes a paused track or resets, loads
 * and prepares the current one asynchronously, with listeners that move the state on start,
 * completion and error. A track must be set with setTrack before play() does anything.
 */
package com.garterio.impulser1;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;

import com.garterio.impulser1.database.FxDatabaseHelper;
import com.garterio.impulser1.model.AudioFile;

import java.util.ArrayList;

public class Player {
	private PService service;
	private MediaPlayer mediaPlayer;
	private AudioFile track;
	private PlaybackState state = PlaybackState.stopped;

	Player(PService service) {
		this.service = service;
		mediaPlayer = new MediaPlayer();
		// Effects attach to this player's audio session id, so they are rebuilt for each new
		// Player.
		applyAudioEffects();
	}

	// Creates the effects on this player's session and applies the saved settings.
	private void applyAudioEffects() {
		Equalizer equalizer = service.getEqualizer();
		BassBoost bassBoost = service.getBassBoost();
		Virtualizer virtualizer = service.getVirtualizer();
		LoudnessEnhancer loudnessEnhancer = service.getLoudnessEnhancer();
		PresetReverb reverb = service.getReverb();

		try {
			// Each effect is created at priority 10. When creation throws, the local variable
			// still holds the service's previous object, and that object is passed back to the
			// service below. The support flags are static on PService, so once a flag is false,
			// this setup also skips that effect for later players.
			equalizer = new Equalizer(10, mediaPlayer.getAudioSessionId());
		} catch (Exception ex) {
			PService.equalizerSupported = false;
		}

		try {
			bassBoost = new BassBoost(10, mediaPlayer.getAudioSessionId());
		} catch (Exception ex) {
			PService.bassBoostSupported = false;
		}

		try {
			virtualizer = new Virtualizer(10, mediaPlayer.getAudioSessionId());
		} catch (Exception ex) {
			PService.virtualizerSupported = false;
		}

		try {
			loudnessEnhancer = new LoudnessEnhancer(mediaPlayer.getAudioSessionId());
		} catch (Exception ex) {
			PService.loudnessEnhancerSupported = false;
		}

		try {
			reverb = new PresetReverb(10, mediaPlayer.getAudioSessionId());
		} catch (Exception ex) {
			PService.reverbSupported = false;
		}

		FxDatabaseHelper fx = new FxDatabaseHelper(service.getApplicationContext());

		if (PService.equalizerSupported) {
			equalizer.setEnabled(fx.isEqEnabled());
		}
		if (PService.bassBoostSupported) {
			bassBoost.setEnabled(fx.isBassBoostEnabled());
		}
		if (PService.virtualizerSupported) {
			virtualizer.setEnabled(fx.isVirtualizerEnabled());
		}
		if (PService.loudnessEnhancerSupported) {
			loudnessEnhancer.setEnabled(fx.isAmbienceEnabled());
		}
		if (PService.reverbSupported) {
			reverb.setEnabled(fx.isReverbEnabled());
		}

		if (PService.equalizerSupported && equalizer.getEnabled()) {
			// A saved mode equal to the preset count means custom bands: saved bands 1 to 5 go to
			// equalizer bands 0 to 4. Any other mode is used as a preset index.
			if (fx.getEqMode() == equalizer.getNumberOfPresets()) {
				for (int i = 1; i <= 5; i++) {
					equalizer.setBandLevel((short) (i - 1), (short) fx.getEqBand(i));
				}
			} else {
				equalizer.usePreset((short) fx.getEqMode());
			}
		}

		if (PService.bassBoostSupported && bassBoost.getEnabled()) {
			bassBoost.setStrength((short) fx.getBassBoostValue());
		}
		if (PService.virtualizerSupported && virtualizer.getEnabled()) {
			virtualizer.setStrength((short) fx.getVirtualizerValue());
		}
		if (PService.loudnessEnhancerSupported && loudnessEnhancer.getEnabled()) {
			loudnessEnhancer.setTargetGain((short) fx.getAmbienceValue());
		}
		if (PService.reverbSupported && reverb.getEnabled()) {
			reverb.setPreset((short) fx.getReverbPreset());
		}

		// Saved side values are percentages, so a left value of 75 gives a volume of 0.75.
		mediaPlayer.setVolume((float) fx.getLeftSideValue() / 100, (float) fx.getRightSideValue() / 100);

		service.setEqualizer(equalizer);
		service.setBassBoost(bassBoost);
		service.setLoudnessEnhancer(loudnessEnhancer);
		service.setReverb(reverb);
		service.setVirtualizer(virtualizer);
	}

	void play() {
		if (track != null) {
			// Any state other than paused, including playing, takes the reset path below and
			// restarts the track from the beginning. A paused player resumes even if setTrack has
			// since stored another track.
			if (state == PlaybackState.paused) {
				mediaPlayer.start();
				state = PlaybackState.playing;
				service.notifyPlaying();
			} else {
				mediaPlayer.reset();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						service.notifySongStarted(track);
						mediaPlayer.start();
						state = PlaybackState.playing;
						service.notifyPlaying();
					}
				});
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mediaPlayer.stop();
						mediaPlayer.reset();
						state = PlaybackState.stopped;
						service.onTrackEnded();
					}
				});
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Returning true marks the error as handled, so the completion listener is
						// not also called.
						mediaPlayer.reset();
						state = PlaybackState.stopped;
						service.notifyPlaybackError(track);
						return true;
					}
				});
				// If the path cannot be set, onPrepared never fires: the track is reported as the
				// error listener does.
				try {
					mediaPlayer.setDataSource(track.getFile().getAbsolutePath());
					mediaPlayer.prepareAsync();
				} catch (Exception e) {
					e.printStackTrace();
					state = PlaybackState.stopped;
					service.notifyPlaybackError(track);
				}
			}
		}
	}

	void setVolume(float left, float right) {
		mediaPlayer.setVolume(left, right);
	}

	// A negative target stops playback.
	void seek(int target) {
		if (state != PlaybackState.stopped) {
			if (target >= 0) {
				// Targets past the end are clamped: with a duration of 180000 ms, a target of
				// 200000 seeks to 180000.
				if (target <= mediaPlayer.getDuration()) {
					mediaPlayer.seekTo(target);
				} else {
					mediaPlayer.seekTo(mediaPlayer.getDuration());
				}
			} else {
				mediaPlayer.stop();
				mediaPlayer.reset();
				state = PlaybackState.stopped;
				service.onTrackEnded();
			}
		}
	}

	void setTrack(AudioFile track) {
		this.track = track;
	}

	/**
	 * The track is cleared and notifyStopped is sent even when the player is already stopped.
	 */
	void stop() {
		if (state != PlaybackState.stopped) {
			mediaPlayer.stop();
			mediaPlayer.reset();
		}
		state = PlaybackState.stopped;
		track = null;
		service.notifyStopped();
	}

	void pause() {
		if (state == PlaybackState.playing) {
			mediaPlayer.pause();
			state = PlaybackState.paused;
		}
		// notifyPaused is sent even when the player was not playing.
		service.notifyPaused();
	}

	PlaybackState getState() {
		return state;
	}

	// Returns [current position, duration], or null when stopped.
	ArrayList<Integer> getProgress() {
		if (state != PlaybackState.stopped) {
			ArrayList<Integer> progress = new ArrayList<>();
			progress.add(mediaPlayer.getCurrentPosition());
			progress.add(mediaPlayer.getDuration());
			return progress;
		}
		return null;
	}

	public boolean isPlaying() {
		// Any exception the player throws in its current state reads as not playing.
		try {
			return mediaPlayer.isPlaying();
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * After release the MediaPlayer can't be used again, so this Player must not be played
	 * afterward.
	 */
	void release() {
		mediaPlayer.release();
	}

	AudioFile getTrack() {
		return track;
	}

	public enum PlaybackState {
		playing, stopped, paused
	}
}
