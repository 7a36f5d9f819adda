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

	public void swapTracks(int from, int to) {
		service.swapQueueItems(from, to);
	}

	public void setRepeatMode(PService.RepeatMode mode) {
		service.setRepeatMode(mode);
	}

	public void addTrack(AudioFile item) {
		service.addToQueue(item);
	}

	/**
	 * Appends the items to the queue.
	 */
	public void addToQueue(ArrayList<AudioFile> items) {
		service.addAllToQueue(items);
	}

	/**
	 * Returns the playback progress as [position ms, duration ms], or null when stopped.
	 */
	public ArrayList<Integer> getProgress() {
		return service.getProgress();
	}

	/**
	 * Removes the queue item at index; removing the current one plays the next.
	 */
	public void removeTrack(int index) {
		service.removeTrack(index);
	}

	public Player.PlaybackState getState() {
		return service.getPlaybackState();
	}

	/**
	 * Removes the queue item at position without telling the client or touching playback.
	 */
	public void removeTrackQuietly(int position) {
		service.removeTrackQuietly(position);
	}

	public PService.RepeatMode getRepeatMode() {
		return service.getRepeatMode();
	}

	/**
	 * Starts playback of the queue item at index.
	 */
	public void playAt(int index) {
		service.playFromQueue(index);
	}

	public ArrayList<AudioFile> getTracks() {
		return service.getQueue();
	}

	/**
	 * Clears the queue.
	 */
	public void clearQueue() {
		service.clearQueue();
	}

	public int getPosition() {
		return service.getQueuePosition();
	}

	public AudioFile getTrack() {
		return service.getCurrentSong();
	}

	/**
	 * Resumes when paused; when stopped, plays the queue from its current position.
	 */
	public void play() {
		service.play();
	}

	/**
	 * Stops playback.
	 */
	public void stop() {
		service.stop();
	}

	/**
	 * Pauses playback.
	 */
	public void pause() {
		service.pause();
	}

	/**
	 * Plays the previous track.
	 */
	public void playPrevious() {
		service.playPrevious();
	}

	/**
	 * Plays the next track.
	 */
	public void next() {
		service.playNext();
	}

	/**
	 * Exits the app.
	 */
	public void exitApp() {
		service.exitApp();
	}
}
