// Stand-in for the Nokia phone API, written from the game's callers, for running under MicroEmulator:
// told by a Sound of each change of its state (GameCanvas implements it).
package com.nokia.mid.sound;

public interface SoundListener {

	void soundStateChanged(Sound sound, int event);
}
