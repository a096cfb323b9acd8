// Stand-in for the Nokia phone API, written from the game's callers, for running under MicroEmulator:
// the drawing calls the game makes beyond Graphics. MidpDirectGraphics does them on MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	/** Mirrors left to right. */
	int FLIP_HORIZONTAL = 8192;
	/** Mirrors top to bottom. The game passes both flags together (24576) for both flips. */
	int FLIP_VERTICAL = 16384;
	/** Pixel format of drawPixels: 16-bit ARGB, 4 bits each. */
	int TYPE_USHORT_4444_ARGB = 4444;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format);
}
