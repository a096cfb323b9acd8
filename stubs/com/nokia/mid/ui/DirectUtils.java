// Stand-in for the Nokia phone API, written from the game's callers, for running under MicroEmulator:
// hands out the DirectGraphics for a Graphics (GameCanvas, SpriteSheet).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new MidpDirectGraphics(g);
	}
}
