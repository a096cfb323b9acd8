// Stand-in for the Nokia phone API, written from the game's callers, for running under MicroEmulator:
// DirectGraphics on MIDP 2.0, flips through Graphics.drawRegion, ARGB 4444 pixels through an RGB image.
// Only the two flips are handled; the game passes no rotation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class MidpDirectGraphics implements DirectGraphics {

	private final Graphics g;

	MidpDirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation),
				x, y, anchor);
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format) {
		// Only ARGB 4444 is drawn here; other formats throw, though the Nokia API also defines
		// others, such as 16-bit 565 RGB.
		if (format != TYPE_USHORT_4444_ARGB) {
			throw new IllegalArgumentException("format " + format);
		}
		if (width <= 0 || height <= 0) {
			return;
		}
		boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
		boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			int src = offset + (flipY ? height - 1 - row : row) * scanlength;
			int dst = row * width;
			for (int col = 0; col < width; col++) {
				int p = pixels[src + (flipX ? width - 1 - col : col)];
				// Without transparency every pixel is opaque.
				int a = transparency ? (p >> 12) & 0xf : 0xf;
				// Each 4-bit channel n becomes the 8-bit nn.
				argb[dst + col] = (a * 0x11) << 24 | ((p >> 8) & 0xf) * 0x11 << 16
						| ((p >> 4) & 0xf) * 0x11 << 8 | (p & 0xf) * 0x11;
			}
		}
		// Through an image, so that the host clips to the clip and to the screen, as the phone does;
		// the host's drawRGB throws on pixels outside its surface.
		g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	private static int transform(int manipulation) {
		boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
		boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
		if (flipX && flipY) {
			return Sprite.TRANS_ROT180;
		} else if (flipX) {
			return Sprite.TRANS_MIRROR;
		} else if (flipY) {
			return Sprite.TRANS_MIRROR_ROT180;
		}
		return Sprite.TRANS_NONE;
	}
}
