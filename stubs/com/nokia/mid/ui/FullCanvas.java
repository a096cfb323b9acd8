// Stand-in for the Nokia phone API, written from the game's callers, for running under MicroEmulator:
// a Canvas that covers the whole screen (GameCanvas extends it).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
