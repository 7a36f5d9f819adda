package com.garterio.impulser1;

import android.os.Binder;

import com.garterio.impulser1.model.AudioFile;

import java.util.ArrayList;

public class ServiceBinder extends Binder {

	private PService service;

	public ServiceBinder(PService service) {
		this.service = service;
	}

	public PService getService() {
		return service;
	}

	public void seek(int progress) {
		service.seekTo(progress);
	}

	public void swapTracks(int value, int target) {
		service.moveQueueItem(value, target);
	}

	public void setRepeatMode(PService.RepeatMode mode) {
		service.setRepeatMode(mode);
	}

	public void addTrack(AudioFile item) {
		service.addToQueue(item);
	}

	public void addTracks(ArrayList<AudioFile> items) {
		service.setQueue(items);
	}

	/**
	 * Returns the service's queue order, not playback progress.
	 */
	public ArrayList<Integer> getProgress() {
		return service.getQueueOrder();
	}

	public void selectTrack(int index) {
		service.playQueueItem(index);
	}

	public Player.PlaybackState getState() {
		return service.getPlaybackState();
	}

	/**
	 * Removes the queue item at position.
	 */
	public void playTrack(int position) {
		service.removeFromQueue(position);
	}

	public PService.RepeatMode getRepeatMode() {
		return service.getRepeatMode();
	}

	/**
	 * Starts playback of the queue item at index.
	 */
	public void removeTrack(int index) {
		service.playFromQueue(index);
	}

	public ArrayList<AudioFile> getTracks() {
		return service.getQueue();
	}

	/**
	 * Clears the queue.
	 */
	public void pause() {
		service.clearQueue();
	}

	public int getPosition() {
		return service.getQueuePosition();
	}

	public AudioFile getCurrentTrack() {
		return service.getCurrentSong();
	}

	/**
	 * Calls the service's play().
	 */
	public void stop() {
		service.play();
	}

	/**
	 * Calls the service's pause().
	 */
	public void next() {
		service.pause();
	}

	/**
	 * Calls the service's stop().
	 */
	public void previous() {
		service.stop();
	}

	/**
	 * Plays the previous track.
	 */
	public void toggleShuffle() {
		service.playPrevious();
	}

	/**
	 * Plays the next track.
	 */
	public void toggleRepeat() {
		service.playNext();
	}

	/**
	 * Exits the app.
	 */
	public void updateNotification() {
		service.exitApp();
	}
}
