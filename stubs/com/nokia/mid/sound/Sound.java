// Stand-in for the Nokia phone API, written from the game's callers, for running under MicroEmulator.
// A sound device that makes no noise: it keeps the state the game reads (0 playing, 1 stopped) and
// tells its SoundListener of each change, one at a time and in order, from its own thread as a phone
// does. play(loops) ends by itself after the sound's length times loops (0 loops: until stop()); the
// length is read from a WAV header, and is one second for anything else.
package com.nokia.mid.sound;

import java.util.LinkedList;

public class Sound {

	private static final int PLAYING = 0;
	private static final int STOPPED = 1;

	private static final LinkedList<Told> events = new LinkedList<Told>();
	private static Thread teller;

	private final long length;
	private volatile int state = STOPPED;
	private int playCount;
	private SoundListener listener;

	public Sound(byte[] data, int type) {
		// At least 100 ms, so the game has noted the sound as playing before it ends.
		length = Math.max(100, type == 5 ? wavLength(data) : 1000);
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	public int getState() {
		return state;
	}

	public void play(int loops) {
		final int play;
		synchronized (this) {
			play = ++playCount;
			state = PLAYING;
			tell(PLAYING);
		}
		if (loops > 0) {
			final long millis = length * loops;
			Thread end = new Thread() {
				public void run() {
					try {
						Thread.sleep(millis);
					} catch (InterruptedException e) {
					}
					synchronized (Sound.this) {
						if (playCount == play) {
							state = STOPPED;
							tell(STOPPED);
						}
					}
				}
			};
			end.setDaemon(true);
			end.start();
		}
	}

	public synchronized void stop() {
		if (state != STOPPED) {
			playCount++;
			state = STOPPED;
			tell(STOPPED);
		}
	}

	// Data bytes over bytes per second (offset 28) of a plain 44-byte WAV header.
	private static long wavLength(byte[] data) {
		if (data != null && data.length > 44) {
			int rate = (data[28] & 0xff) | (data[29] & 0xff) << 8 | (data[30] & 0xff) << 16
					| (data[31] & 0xff) << 24;
			if (rate > 0) {
				return (data.length - 44) * 1000L / rate;
			}
		}
		return 1000;
	}

	private void tell(int event) {
		if (listener == null) {
			return;
		}
		synchronized (events) {
			events.add(new Told(listener, this, event));
			if (teller == null) {
				teller = new Thread() {
					public void run() {
						tellAll();
					}
				};
				teller.setDaemon(true);
				teller.start();
			}
			events.notify();
		}
	}

	private static void tellAll() {
		while (true) {
			Told told;
			synchronized (events) {
				while (events.isEmpty()) {
					try {
						events.wait();
					} catch (InterruptedException e) {
					}
				}
				told = events.removeFirst();
			}
			try {
				told.listener.soundStateChanged(told.sound, told.event);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	// One change to tell: to whom, of which sound, which state.
	private static final class Told {
		final SoundListener listener;
		final Sound sound;
		final int event;

		Told(SoundListener listener, Sound sound, int event) {
			this.listener = listener;
			this.sound = sound;
			this.event = event;
		}
	}
}
