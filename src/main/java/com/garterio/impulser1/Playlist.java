/*
 * Holds the play queue as a list of tracks plus a current index. Select, next, previous, random
 * pick, swap and removal each move that index so that it keeps pointing at the same track or a
 * valid one.
 */
package com.garterio.impulser1;

import com.garterio.impulser1.model.AudioFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

class Playlist {

	/**
	 * The index is static, so every Playlist instance shares one current index.
	 */
	private volatile static int position = 0;
	private ArrayList<AudioFile> tracks = new ArrayList<>();

	void clear() {
		tracks.clear();
		position = 0;
	}

	void swap(int pos1, int pos2) {
		Collections.swap(tracks, pos1, pos2);
		// The index follows the current track: at position 2, swap(2, 5) moves it to 5.
		if (pos1 == position) {
			position = pos2;
		} else if (pos2 == position) {
			position = pos1;
		}
	}

	void add(AudioFile song) {
		tracks.add(song);
	}

	void addAll(ArrayList<AudioFile> songs) {
		for (AudioFile f : songs) {
			tracks.add(f);
		}
	}

	/**
	 * Removing at or before the current track moves the position back, then it wraps: with 3
	 * tracks at position 0, removeAt(0) gives -1, which becomes the new last index, 1; an emptied
	 * list goes back to 0.
	 */
	boolean removeAt(int pos) {
		if (pos < tracks.size() && pos > -1) {
			tracks.remove(pos);

			if (pos <= position) {
				position--;
			}

			if (position < 0) {
				position = Math.max(tracks.size() - 1, 0);
			} else if (position >= tracks.size()) {
				position = 0;
			}

			return true;
		}
		return false;
	}

	AudioFile select(int pos) {
		// Only the upper bound is checked, so pos must not be negative.
		if (pos < tracks.size()) {
			position = pos;
			return tracks.get(position);
		}
		return null;
	}

	/**
	 * Returns the live list, so changes callers make to it change the queue directly.
	 */
	ArrayList<AudioFile> getTracks() {
		return tracks;
	}

	AudioFile next() {
		if (tracks.size() > 0) {
			if (position == tracks.size() - 1) {
				position = 0;
			} else {
				position++;
			}
			// This check catches an index that is still past the end after the step above and
			// wraps it to 0.
			if (position >= tracks.size()) {
				position = 0;
			}
			return tracks.get(position);
		}
		return null;
	}

	AudioFile previous() {
		if (tracks.size() > 0) {
			if (position == 0) {
				position = tracks.size() - 1;
			} else {
				position--;
			}
			return tracks.get(position);
		}
		return null;
	}

	AudioFile pickRandom() {
		Random rand = new Random();
		rand.setSeed(System.currentTimeMillis());
		// The list must not be empty, or nextInt throws. The current track may be picked again.
		position = rand.nextInt(tracks.size());
		return tracks.get(position);
	}

	int getPosition() {
		return position;
	}

	AudioFile getCurrent() {
		return position < tracks.size() ? tracks.get(position) : null;
	}

	int size() {
		return tracks.size();
	}
}
