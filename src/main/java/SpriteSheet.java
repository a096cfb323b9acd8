/*
 * Parses a packed sprite sheet from a byte array and draws its modules, frames, animations and
 * bitmap-font text on a Graphics through DirectGraphics pixel drawing. load must run first: it
 * reads the header, module sizes, frame tables, animation tables, palettes and raw pixel bytes
 * into the instance's arrays, which every other method indexes. Drawing runs from paintModule (an
 * animation entry) to paintFrame and paintFrameModule, which may recurse into nested frames, and
 * then to drawModuleImage. drawModuleImage takes pixels from decodedCache when cachePalette has
 * filled it, or else decodes them through decodeModule with currentPalette. The text methods treat
 * frames as glyphs and share the static fields textStart, textEnd, maxLineWidth and totalHeight
 * with every instance.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Holds one parsed sheet; each array is filled by load and stays null when its section is absent
 * or has a zero count.
 */
final class SpriteSheet {

    /**
     * Reads little-endian fields in a fixed order, advancing index past each one, so every later
     * read depends on the sizes of the sections before it. A version mismatch only prints a
     * message and parsing continues. Any exception, such as reading past the end of bArr, ends
     * loading silently and keeps whatever fields were already set.
     */
    final void load(byte[] bArr, int index) {
        try {
            GameCanvas.collectGarbage();

            short version = (short) getWORD(bArr, index);
            index += 2;

            if (version != 0x3df) {
                System.out.println("ERROR: Invalid BSprite version !");
            }

            // The flags word selects the layouts below: bit 0x400 the 6-byte offset records, bit
            // 0x8000 the first frame-table layout, bit 0x2000 the extra moduleFlags table, and bit
            // 0x01000000 the palette and pixel sections.
            flags = getDWORD(bArr, index);
            index += 4;  // flags

            hasExtendedFrames = (flags & 0x00000400) != 0;

            //--- Module descriptor ---
            moduleCount = getWORD(bArr, index);
            index += 2;  // numModules

            // Each module takes two bytes, width then height, which later reads treat as unsigned,
            // so each size ranges from 0 to 255.
            if (moduleCount > 0) {
                moduleWidths = new byte[moduleCount];
                moduleHeights = new byte[moduleCount];

                for (int moduleIndex = 0; moduleIndex < moduleCount; ++moduleIndex) {
                    moduleWidths[moduleIndex] = bArr[index++];
                    moduleHeights[moduleIndex] = bArr[index++];
                }
            }

            int numOffsets = getWORD(bArr, index);
            index += 2;  // numOffsets

            // The record size must match hasExtendedFrames, because paintFrameModule steps through
            // moduleOffsets by 6 or 4 using the same test.
            if (numOffsets > 0) {
                if (hasExtendedFrames) // extended offsets: module, 16-bit X, 16-bit Y, flags
                {
                    moduleOffsets = new byte[numOffsets * 6];    // 6 bytes per offset
                } else  // otherwise: module, X, Y, flags
                {
                    moduleOffsets = new byte[numOffsets << 2];   // 4 bytes per offset
                }

                System.arraycopy(bArr, index, moduleOffsets, 0, moduleOffsets.length);
                index += moduleOffsets.length;
            }

            // In this layout moduleData is read before the frame table, and each frame record is
            // five bytes: module count, a skipped byte, a 16-bit start into moduleOffsets, and
            // another skipped byte.
            if ((flags & 0x00008000) != 0) {
                short numNewFrameModules = (short) getWORD(bArr, index);
                index += 2;

                int frameRectBytes = numNewFrameModules << 2;

                moduleData = new byte[frameRectBytes];

                for (int i = 0; i < frameRectBytes; ++i) {
                    moduleData[i] = bArr[index++];
                }

                int numFrames = getWORD(bArr, index);
                index += 2;  // numFrames

                if (numFrames > 0) {
                    frameModuleCounts = new byte[numFrames];
                    frameOffsetStart = new short[numFrames];

                    for (int i = 0; i < numFrames; ++i) {
                        frameModuleCounts[i] = bArr[index++];
                        index++;
                        frameOffsetStart[i] = (short) getWORD(bArr, index);
                        index += 2;
                        index++;
                    }

                    // After the per-frame records, four more bytes per frame are stepped over
                    // without being stored.
                    index += numFrames * 4; // skip 4 more bytes per frame
                }

            } else {
                // Here frame records are four bytes (count, a skipped byte, a 16-bit start). They
                // are followed by a four-byte rectangle per frame in moduleData and, when flag bit
                // 0x2000 is set, by a second four-byte-per-frame table in moduleFlags, which
                // getBounds reads in this layout.
                int numFrames = getWORD(bArr, index);
                index += 2;  // numFrames

                if (numFrames > 0) {
                    frameModuleCounts = new byte[numFrames];
                    frameOffsetStart = new short[numFrames];

                    for (int i = 0; i < numFrames; ++i) {
                        frameModuleCounts[i] = bArr[index++];
                        index++;
                        frameOffsetStart[i] = (short) getWORD(bArr, index);
                        index += 2;
                    }

                    int frameRectBytes = numFrames << 2;
                    moduleData = new byte[frameRectBytes];

                    for (int i = 0; i < frameRectBytes; ++i) {
                        moduleData[i] = bArr[index++];
                    }

                    if ((flags & 0x00002000) != 0) {
                        moduleFlags = new byte[frameRectBytes];

                        for (int i = 0; i < frameRectBytes; ++i) {
                            moduleFlags[i] = bArr[index++];
                        }
                    }
                }
            }

            int numFrameModules = getWORD(bArr, index);
            index += 2;  // numFrameModules
            if (numFrameModules > 0) {
                // Each 5-byte record holds: module low byte, a byte read by getFrameTicks,
                // signed dx, signed dy, and flags (bits 6-7 are module index bits 8-9, the low
                // nibble is the flip bits).
                frameModules = new byte[numFrameModules * 5]; // sizeof(FRAME_MODULE) * numFrameModules
                System.arraycopy(bArr, index, frameModules, 0, frameModules.length);
                index += frameModules.length;
            }

            //// FRAME INFO
            int numAnims = getWORD(bArr, index);
            index += 2;  // numAnims
            // Each animation record is four bytes: frame count, a skipped byte, and a 16-bit start
            // index into frameModules counted in 5-byte records.
            if (numAnims > 0) {
                frameInfo = new byte[numAnims];
                frameModuleStart = new short[numAnims];

                for (int i = 0; i < numAnims; ++i) {
                    frameInfo[i] = bArr[index++];
                    index++; // skip byte
                    frameModuleStart[i] = (short) getWORD(bArr, index);
                    index += 2;
                }
            }

            // With no modules, parsing stops before the palette and pixel sections are read.
            if (moduleCount <= 0) {
                System.out.println("WARNING: sprite with num modules = " + moduleCount);
                GameCanvas.collectGarbage();
                return;
            }

            //--- Palettes ---
            if ((flags & 0x01000000) != 0) {
                // The palette header is a 16-bit format followed by palette-count and color-count
                // bytes, both unsigned; a color-count byte of 0 means 256.
                short paletteFormat = (short) getWORD(bArr, index);
                index += 2;

                paletteCount = bArr[index++] & 0xFF;

                int numColors = bArr[index++] & 0xFF;
                if (numColors == 0) {
                    numColors = 256;
                }

                // Sixteen slots are allocated whatever paletteCount is, so a count above 16 makes
                // the loop throw, and load ends there.
                palettes = new short[16][];

                for (int i = 0; i < paletteCount; ++i) {
                    palettes[i] = new short[numColors];

                    // Only this format reads color data; for any other format each palette array
                    // is left unwritten and index is not advanced past its colors.
                    if (paletteFormat == 0x4444) {
                        short palColor;
                        for (int j = 0; j < numColors; ++j) {
                            palColor = (short) getWORD(bArr, index);
                            index += 2;

                            // In ARGB 4444 the top nibble is alpha, so any color that is not fully
                            // opaque sets hasAlpha, which drawModuleImage passes on to drawPixels.
                            if ((palColor & 0xf000) != 0xf000) {
                                hasAlpha = true;
                            }

                            palettes[i][j] = (short) (palColor & 0xFFFF);
                        }
                    }
                }

                packingType = (short) getWORD(bArr, index);
                index += 2;

                // For this packing type the mask and shift grow with the bits needed to index
                // numColors colors. For 16 colors, aux 15 shifts out in four steps, leaving
                // colorIndexMask at 16 - 1 = 15 and colorIndexShift at 5.
                if (packingType == 0x64f0) {
                    int aux = numColors - 1;
                    colorIndexMask = 1;
                    colorIndexShift = 1;

                    while (aux != 0) {
                        aux >>= 1;
                        colorIndexMask <<= 1;
                        colorIndexShift++;
                    }

                    colorIndexMask--;
                }

                // Makes two passes over the same module blocks. The first uses wOffset to sum each
                // block's 16-bit length and record its start in pixelOffsets without moving index;
                // the second copies the bytes into one array. For lengths 10 and 6, pixelOffsets
                // becomes 0 and 10 and pixelData holds 16 bytes.
                if (moduleCount > 0) {
                    short packedSizeX;
                    pixelOffsets = new int[ moduleCount ];

                    int sizeRAWBufferModule = 0;
                    int wOffset = index;
                    for (int i = 0; i < moduleCount; ++i) {
                        packedSizeX = (short) getWORD(bArr, wOffset);
                        wOffset += 2;
                        pixelOffsets[i] = sizeRAWBufferModule;

                        wOffset += packedSizeX;

                        sizeRAWBufferModule += packedSizeX;
                    }
                    pixelData = new byte[ sizeRAWBufferModule ];

                    for (int i = 0; i < moduleCount; ++i) {
                        packedSizeX = (short) getWORD(bArr, index);
                        index += 2;
                        System.arraycopy(bArr, index, pixelData, pixelOffsets[i], packedSizeX);
                        index += packedSizeX;
                    }
                }
            }

            GameCanvas.collectGarbage();
        } catch (Exception e) {
        }
    }

    // little-endian unsigned 16-bit value
    private static int getWORD(byte[] data, int offset) {
        // For bytes 0x34 then 0x12 the result is 0x1234; masking each byte with 0xff stops sign
        // extension, so the range is 0 to 65535.
        return (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
    }

    // little-endian 32-bit value
    private static int getDWORD(byte[] data, int offset) {
        // The top byte lands in the sign bit, so values from 0x80000000 up come back negative;
        // flag tests with & are unaffected.
        return (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8) + ((data[offset + 2] & 0xff) << 16) + ((data[offset + 3] & 0xff) << 24);
    }

    /**
     * After this call decodeModule returns null, so only modules already held in decodedCache can
     * still be drawn.
     */
    final void release() {
        pixelData = null;
        pixelOffsets = null;

        GameCanvas.collectGarbage();
    }

    /**
     * Decodes modules startIndex through lastIndex (-1 means the last module) with palette newPal
     * into decodedCache[newPal]. When paletteIndex is 0 or more, it instead makes those slots
     * refer to the same arrays already cached for paletteIndex. newPal and paletteIndex must be
     * below paletteCount, the size of decodedCache, and nothing is cached unless the palette flag
     * is set.
     */
    final void cachePalette(int newPal, int startIndex, int lastIndex, int paletteIndex) {
        if (moduleCount == 0) {
            return;
        }

        if (lastIndex == -1) {
            lastIndex = moduleCount - 1;
        }

        if (decodedCache == null) {
            decodedCache = new short[paletteCount][][];
        }
        if ((flags & 0x01000000) != 0) {
            if (decodedCache[newPal] == null) {
                decodedCache[newPal] = new short[moduleCount][];
            }

            if (paletteIndex >= 0) // alias palette
            {
                for (int i = startIndex; i <= lastIndex; ++i) {
                    decodedCache[newPal][i] = decodedCache[paletteIndex][i];
                }
            } else {
                // decodeModule always reads palettes[currentPalette], so the target palette is
                // swapped in for the loop and the caller's palette is restored afterwards.
                int oldPal = currentPalette;
                currentPalette = newPal;

                long available = Runtime.getRuntime().freeMemory();

                for (int i = startIndex; i <= lastIndex; ++i) {
                    // Filled slots are kept, so a repeat call over the same range decodes nothing
                    // new; a failed decode leaves the slot null, and drawModuleImage then decodes
                    // that module on each draw.
                    if (decodedCache[newPal][i] == null) {
                        int sizeX = moduleWidths[i] & 0xff;
                        int sizeY = moduleHeights[i] & 0xff;

                        if (sizeX > 0 && sizeY > 0) {
                            short[] imgBuffer = decodeModule(i);

                            if (imgBuffer != null) {
                                int pixel_count = sizeX * sizeY;
                                for (int pix_index = 0; pix_index < pixel_count; ++pix_index) {
                                    // With alphaMaskFlag, every pixel is ANDed with 0x5fff;
                                    // otherwise the loop stops at the first pixel whose top nibble
                                    // is not 0xf and changes nothing.
                                    if (alphaMaskFlag) {
                                        imgBuffer[pix_index] &= 0x5fff;
                                    } else if ((short) (imgBuffer[pix_index] & 0x0000f000) != (short) 0xf000) {
                                        break;
                                    }
                                }
                                decodedCache[newPal][i] = imgBuffer;
                            }
                        }
                    }
                }

                currentPalette = oldPal;
            }
        }
    }

    /**
     * Stores a rectangle that paintFrameModule applies around each entry it draws, until resetClip
     * is called.
     */
    final void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        clipEnabled = true;
    }

    final void resetClip() {
        clipEnabled = false;
    }

    final int getFrameTicks(int index, int iModule) {
        // When usesAnimShift is set, indices at or above PlayerController.bonusAnimShift are shifted
        // down by it.
        if (usesAnimShift && index >= PlayerController.bonusAnimShift) {
            index -= PlayerController.bonusAnimShift;
        }

        // Reads the second byte of the iModule-th 5-byte record of animation index, as an unsigned
        // value from 0 to 255.
        return frameModules[ (frameModuleStart[index] + iModule) * 5 + 1] & 0xFF;
    }

    /**
     * Returns the frame count stored for animation anim, from 0 to 255; with usesAnimShift, an
     * index at or above bonusAnimShift reads the entry that many places lower.
     */
    final int getFrameCount(int anim) {
        if (usesAnimShift && anim >= PlayerController.bonusAnimShift) {
            anim -= PlayerController.bonusAnimShift;
        }


        return frameInfo[anim] & 0xFF;
    }

    private int getModuleWidth(int i) {
        return moduleWidths[i] & 0xff;
    }

    private int getModuleHeight(int i) {
        return moduleHeights[i] & 0xff;
    }

    /**
     * When used as a font, moduleData holds 8 bytes per glyph: a signed left bearing at +0, the
     * width at +2 and the height at +3.
     */
    private int getGlyphLeft(int index) {
        return moduleData[ (index << 3) + 0];
    }

    private int getGlyphWidth(int index) {
        return moduleData[ (index << 3) + 2] & 0xff;
    }

    private int getGlyphHeight(int index) {
        return moduleData[ (index << 3) + 3] & 0xff;
    }

    /**
     * Fills bounds with the left, top, right and bottom of one frame-module entry, relative to the
     * anchor. It returns false when a table is missing, when an index is out of range, or when the
     * rectangle is 0 by 0. With index -1, iModule is the rectangle entry itself, with no offset or
     * flip.
     */
    final boolean getBounds(int[] bounds, int index, int iModule, int modifier) {
        if (moduleData.length == 0) {
            return false;
        }

        if (usesAnimShift && index >= PlayerController.bonusAnimShift) {
            index -= PlayerController.bonusAnimShift;
        }

        int moduleIndex;
        int dx;
        int dy;
        int mod;

        if (index == -1) {
            dx = 0;
            dy = 0;
            mod = 0;
            moduleIndex = iModule;
        } else {
            int frameModuleIndex = (frameModuleStart[index] + iModule) * 5;
            dx = frameModules[frameModuleIndex + 2];
            dy = frameModules[frameModuleIndex + 3];
            // XOR combines the entry's own flip bits with the caller's modifier, so flipping an
            // already flipped piece restores it.
            mod = frameModules[frameModuleIndex + 4] ^ modifier;
            // Bits 6 and 7 of the flags byte become bits 8 and 9 of the index: a low byte of 5
            // with flags 0x40 gives 5 | 0x100 = 261.
            moduleIndex = frameModules[frameModuleIndex] & 0xFF | (frameModules[frameModuleIndex + 4] & 0xc0) << 2;
        }

        boolean newFrame = (flags & 0x00008000) != 0;
        if (newFrame && moduleData == null) {
            return false;
        } else if (!newFrame && moduleFlags == null) {
            return false;
        }

        int sizeX, sizeY;
        try {
            byte x, y;
            // Rectangles are 8 bytes per entry in moduleData (only the first four are read here)
            // or 4 bytes per entry in moduleFlags.
            if (newFrame) {
                moduleIndex *= 8;

                x = moduleData[ moduleIndex++ ];
                y = moduleData[ moduleIndex++ ];
                sizeX = moduleData[ moduleIndex++] & 0xFF;
                sizeY = moduleData[ moduleIndex] & 0xFF;
            } else {
                moduleIndex *= 4;

                x = moduleFlags[ moduleIndex++ ];
                y = moduleFlags[ moduleIndex++ ];
                sizeX = moduleFlags[ moduleIndex++ ] & 0xFF;
                sizeY = moduleFlags[ moduleIndex ] & 0xFF;
            }

            // The caller's modifier mirrors the offset itself, while mod below decides which edge
            // of the rectangle faces the anchor.
            if ((modifier & 1) != 0) {
                dx *= -1;
            }

            if ((modifier & 2) != 0) {
                dy *= -1;
            }

            // Mirroring reflects the span about the offset: with dx 5, x 2 and sizeX 10, the span
            // becomes -7..3 instead of 7..17.
            if ((mod & 1) != 0) {
                // reverse X
                bounds[ 0] = dx + -(x + sizeX);
                bounds[ 2] = dx + -x;
            } else {
                bounds[ 0] = dx + x;
                bounds[ 2] = dx + (x + sizeX);
            }

            if ((mod & 2) != 0) {
                // reverse Y
                bounds[ 1] = dy + (-(y + sizeY));
                bounds[ 3] = dy + -y;
            } else {
                bounds[ 1] = dy + y;
                bounds[ 3] = dy + (y + sizeY);
            }
        } catch (Exception e) {
            // An out-of-range index in any table lands here instead of propagating to the caller.
            return false;
        }

        if (sizeX == 0 && sizeY == 0) {
            return false;
        }

        return true;

    }

    /**
     * Reads the second rectangle of a frame-module entry (bytes 4 to 7 of its 8-byte moduleData
     * entry) and mirrors only X when flipRight is set. It returns true with bounds untouched for
     * index -1, and false in the layout without flag bit 0x8000 or for a 0 by 0 rectangle. Unlike
     * getBounds, it ignores the entry's dx, dy and flip bits.
     */
    final boolean getFrameBounds(int[] bounds, int index, int iModule, boolean flipRight) {
        if (usesAnimShift && index >= PlayerController.bonusAnimShift) {
            index -= PlayerController.bonusAnimShift;
        }

        int sizeX, sizeY;

        if (index == -1) {
            return true;
        }

        int moduleIndex = frameModuleStart[index] + iModule;

        moduleIndex = (frameModules[moduleIndex * 5] & 0xFF) | ((frameModules[moduleIndex * 5 + 4] & 0xc0) << 2);

        boolean newFrame = (flags & 0x00008000) != 0;

        if (!newFrame) {
            return false;
        } else if (newFrame && moduleData == null) {
            return false;
        }

        moduleIndex = (moduleIndex << 3) + 4;    // 8 bytes per entry, these bounds start at +4

        byte x = moduleData[ moduleIndex++ ];
        byte y = moduleData[ moduleIndex++ ];
        sizeX = moduleData[ moduleIndex++] & 0xFF;
        sizeY = moduleData[ moduleIndex] & 0xFF;

        if (flipRight) {
            bounds[ 0] = -(x + sizeX);
            bounds[ 2] = -x;
            bounds[ 1] = y;
            bounds[ 3] = (y + sizeY);
        } else {
            bounds[ 0] = x;
            bounds[ 2] = (x + sizeX);
            bounds[ 1] = y;
            bounds[ 3] = (y + sizeY);
        }

        if (sizeX == 0 && sizeY == 0) {
            return false;
        }

        return true;

    }

    /**
     * Returns the signed dx byte of the frame-module record, negated when bit 1 of modifierFlip is
     * set; getModuleYOffset does the same with dy and bit 2.
     */
    final int getModuleXOffset(int index, int frameIndex, int modifierFlip) {
        if (usesAnimShift && index >= PlayerController.bonusAnimShift) {
            index -= PlayerController.bonusAnimShift;
        }

        int frameModuleIndex = (frameModuleStart[index] + frameIndex) * 5;

        if ((modifierFlip & 1) != 0) {
            return -frameModules[frameModuleIndex + 2];
        } else {
            return frameModules[frameModuleIndex + 2];
        }
    }

    final int getModuleYOffset(int index, int frameIndex, int modifierFlip) {
        if (usesAnimShift && index >= PlayerController.bonusAnimShift) {
            index -= PlayerController.bonusAnimShift;
        }

        int frameModuleIndex = (frameModuleStart[index] + frameIndex) * 5;

        if ((modifierFlip & 2) != 0) {
            return -frameModules[frameModuleIndex + 3];
        } else {
            return frameModules[frameModuleIndex + 3];
        }
    }

    /**
     * Draws entry frameIndex of animation index at x,y. It adds the entry's offsets, then draws
     * the frame whose 10-bit number the entry holds, with the entry's flip nibble XORed into
     * modifier.
     */
    final void paintModule(Graphics g, int index, int frameIndex, int x, int y, int modifier, int frameTick, int frameArg) {
        if (usesAnimShift && index >= PlayerController.bonusAnimShift) {
            index -= PlayerController.bonusAnimShift;
        }

        int frameModuleIndex = (frameModuleStart[index] + frameIndex) * 5;

        int moduleIndex = (frameModules[frameModuleIndex] & 0xFF) | ((frameModules[frameModuleIndex + 4] & 0xc0) << 2);

        if (usesAnimShift && index >= PlayerController.bonusAnimShift) {
            // getModuleXOffset and getModuleYOffset subtract bonusAnimShift themselves, so it is
            // added back before the call.
            x += getModuleXOffset(index + PlayerController.bonusAnimShift, frameIndex, modifier);
            y += getModuleYOffset(index + PlayerController.bonusAnimShift, frameIndex, modifier);
        } else {
            x += getModuleXOffset(index, frameIndex, modifier);
            y += getModuleYOffset(index, frameIndex, modifier);
        }

        paintFrame(g, moduleIndex, x, y, modifier ^ (frameModules[frameModuleIndex + 4] & 0x0f), frameTick, frameArg);
    }

    /**
     * index is a frame number; each of its entries in frameModuleCounts is drawn in order, so
     * later entries are painted over earlier ones.
     */
    final void paintFrame(Graphics g, int index, int x, int y, int flip, int frameTick, int frameArg) {
        int moduleCount = frameModuleCounts[index] & 0xFF;
        for (int i = 0; i < moduleCount; ++i) {
            paintFrameModule(g, index, i, x, y, flip, frameTick, frameArg);
        }
    }

    /**
     * Looks up record iModule of frame index in moduleOffsets and positions it by the record's
     * offset, which is subtracted when flipped. It then either recurses into another frame or
     * draws a module image.
     */
    private void paintFrameModule(Graphics g, int index, int iModule, int x, int y, int flip, int frameTick, int frameArg) {
        int moduleIndex, flags, tmpX, tmpY;
        if (hasExtendedFrames) {
            // The record starts at (frameOffsetStart + iModule) times the record size, and the
            // flags byte is the record's last byte.
            moduleIndex = (frameOffsetStart[index] + iModule) * 6;
            flags = moduleOffsets[moduleIndex + 5] & 0xFF;
        } else {
            moduleIndex = (frameOffsetStart[index] + iModule) << 2;
            flags = moduleOffsets[moduleIndex + 3] & 0xFF;
        }

        int moduleToPaint = (moduleOffsets[moduleIndex] & 0xFF) | ((flags & 0xc0) << 2);

        if (hasExtendedFrames) {
            // X AND Y AFFECTED BY FLIP
            if ((flip & 0x01) != 0) // flip X
            {
                // The high byte is not masked, so it carries the sign: a low byte of 0x10 with a
                // high byte of -1 gives 16 - 256 = -240.
                tmpX = x - ((moduleOffsets[moduleIndex + 1] & 0xFF) + (moduleOffsets[moduleIndex + 2] << 8));
            } else {
                tmpX = x + ((moduleOffsets[moduleIndex + 1] & 0xFF) + (moduleOffsets[moduleIndex + 2] << 8));
            }

            if ((flip & 0x02) != 0) // flip Y
            {
                tmpY = y - ((moduleOffsets[moduleIndex + 3] & 0xFF) + (moduleOffsets[moduleIndex + 4] << 8));
            } else {
                tmpY = y + ((moduleOffsets[moduleIndex + 3] & 0xFF) + (moduleOffsets[moduleIndex + 4] << 8));
            }
        } else {
            // X AND Y AFFECTED BY FLIP
            if ((flip & 0x01) != 0) // flip X
            {
                tmpX = x - moduleOffsets[moduleIndex + 1];
            } else {
                tmpX = x + moduleOffsets[moduleIndex + 1];
            }

            if ((flip & 0x02) != 0) // flip Y
            {
                tmpY = y - moduleOffsets[moduleIndex + 2];
            } else {
                tmpY = y + moduleOffsets[moduleIndex + 2];
            }
        }

        // The clip is set before each entry and replaced with a fixed rectangle after it, so a
        // clip from setClip lasts only for this one draw.
        if (clipEnabled) {
            GameCanvas.setClip(g, clipX, clipY, clipWidth, clipHeight);
        }

        if ((flags & 0x10) != 0) // entry refers to a frame
        {
            paintFrame(g, moduleToPaint, tmpX, tmpY, (flip ^ (flags & 0x0f)), frameTick, frameArg);
        } else {
            // A mirrored module is drawn ending at the anchor rather than starting there: with
            // tmpX 50 and width 12, it covers 38 to 50.
            if ((flip & 0x01) != 0) {
                tmpX -= (moduleWidths[moduleToPaint] & 0xFF);
            }

            if ((flip & 0x02) != 0) {
                tmpY -= (moduleHeights[moduleToPaint] & 0xFF);
            }

            drawModuleImage(g, moduleToPaint, tmpX, tmpY, flip ^ (flags & 0x0f));
        }

        if (clipEnabled) {
            GameCanvas.setClip(g, 0, 28, 176, 180);
        }
    }

    /**
     * Draws only when the palette flag is set, and skips modules with fewer than MIN_MODULE_PIXELS
     * pixels, such as 2 by 2.
     */
    final void drawModuleImage(Graphics g, int index, int x, int y, int modifierFlip) {
        if (((moduleWidths[index] & 0xFF) * (moduleHeights[index] & 0xFF)) < MIN_MODULE_PIXELS) {
            return;
        }

        if ((flags & 0x01000000) != 0) {
            short[] imgBuffer = null;

            if (this.decodedCache != null) {
                if (this.decodedCache[currentPalette] != null) {
                    imgBuffer = decodedCache[currentPalette][index];
                }
            }

            if (imgBuffer == null && currentPalette != 0 && decodedCache != null
                    && decodedCache[currentPalette - 1] != null) {
                // try the previous palette
                imgBuffer = decodedCache[currentPalette - 1][index];
            }

            // A buffer decoded here is not stored, so an uncached module is decoded again on every
            // draw.
            if (imgBuffer == null) {
                imgBuffer = decodeModule(index);

                if (imgBuffer == null) {
                    System.out.println("DecodeImage() FAILED !");
                    return;
                }
            }

            int sizeX = getModuleWidth(index);
            int sizeY = getModuleHeight(index);
            // Bit 1 of modifierFlip maps to FLIP_HORIZONTAL and bit 2 to FLIP_VERTICAL, with both
            // applied when both bits are set.
            int transform = 0;
            // Nokia DirectGraphics flip flags
            if ((modifierFlip & 0x01) != 0) // reverse X
            {
                if ((modifierFlip & 0x02) != 0) // reverse Y
                {
                    transform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
                } else {
                    transform = DirectGraphics.FLIP_HORIZONTAL;
                }
            } else if ((modifierFlip & 0x02) != 0) // reverse Y
            {
                transform = DirectGraphics.FLIP_VERTICAL;
            } else {
                transform = 0;
            }

            // The buffer's row length is sizeX and its format is 16-bit ARGB 4444, matching the
            // palette colors.
            DirectUtils.getDirectGraphics(g).drawPixels(imgBuffer, hasAlpha, 0x00, sizeX, x, y, sizeX, sizeY, transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    // Unpacks a module's pixels into 16-bit colors using the current palette
    private short[] decodeModule(int index) {
        // Returns null when the pixels were released or never loaded, when the module exceeds
        // MAX_BUFFER pixels, or when the current palette slot is empty.
        if (pixelData != null && pixelOffsets != null) {
            int sizeX = moduleWidths[index] & 0xff;
            int sizeY = moduleHeights[index] & 0xff;

            if (sizeX * sizeY > MAX_BUFFER) {
                System.out.println("ERROR: sizeX x sizeY > MAX_BUFFER (" + sizeX + " x " + sizeY + " = " + (sizeX * sizeY) + " > " + MAX_BUFFER + ") !!!");
                return null;
            }

            // Packed pixels fill whole bytes, so the buffer is rounded up to 8 pixels.
            short[] imgBuffer = new short[(sizeX * sizeY + 7) & ~7];
            short[] palette = palettes[currentPalette];
            if (palette == null) {
                return null;
            }

            byte[] data = pixelData;
            int src = pixelOffsets[index];
            int dst = 0;
            // Each branch writes until pixelCount pixels are filled; an unrecognised packingType
            // leaves the buffer unwritten.
            int pixelCount = sizeX * sizeY;

            if (packingType == 0x27f1) {
                // run-length: high bit set means a run of one color
                while (dst < pixelCount) {
                    // For example, 0x83 followed by an index writes three pixels of that color,
                    // while a byte below 128 is itself one pixel's palette index.
                    int c = data[src++] & 0xff;
                    if (c > 127) {
                        short color = palette[data[src++] & 0xff];
                        c -= 128;
                        while (c-- > 0) {
                            imgBuffer[dst++] = color;
                        }
                    } else {
                        imgBuffer[dst++] = palette[c];
                    }
                }
            } else if (packingType == 0x1600) {
                // 4 bits per pixel
                while (dst < pixelCount) {
                    // High nibble first: the byte 0x3A writes palette[3] then palette[10]. With
                    // two pixels per byte, an odd pixelCount is overshot by one, and the rounded
                    // buffer absorbs it.
                    imgBuffer[dst++] = palette[data[src] >> 4 & 0xf];
                    imgBuffer[dst++] = palette[data[src] & 0xf];
                    src++;
                }
            } else if (packingType == 0x0400) {
                // 2 bits per pixel
                while (dst < pixelCount) {
                    // Pixels come from the top two bits downward; up to three extra pixels past
                    // pixelCount land in the rounding space.
                    imgBuffer[dst++] = palette[data[src] >> 6 & 3];
                    imgBuffer[dst++] = palette[data[src] >> 4 & 3];
                    imgBuffer[dst++] = palette[data[src] >> 2 & 3];
                    imgBuffer[dst++] = palette[data[src] & 3];
                    src++;
                }
            } else if (packingType == 0x0200) {
                // 1 bit per pixel
                while (dst < pixelCount) {
                    // Most significant bit first; eight pixels per byte is why the buffer is
                    // rounded up to a multiple of 8.
                    imgBuffer[dst++] = palette[data[src] >> 7 & 1];
                    imgBuffer[dst++] = palette[data[src] >> 6 & 1];
                    imgBuffer[dst++] = palette[data[src] >> 5 & 1];
                    imgBuffer[dst++] = palette[data[src] >> 4 & 1];
                    imgBuffer[dst++] = palette[data[src] >> 3 & 1];
                    imgBuffer[dst++] = palette[data[src] >> 2 & 1];
                    imgBuffer[dst++] = palette[data[src] >> 1 & 1];
                    imgBuffer[dst++] = palette[data[src] & 1];
                    src++;
                }
            } else if (packingType == 0x5602) {
                // 8 bits per pixel
                while (dst < pixelCount) {
                    imgBuffer[dst++] = palette[data[src++] & 0xff];
                }
            } else if (packingType == 0x56f2) {
                // run-length: high bit set means a run of literal pixels, else a repeated color
                while (dst < pixelCount) {
                    // For example, 0x82 is followed by two palette indices drawn as they are,
                    // while 0x05 is followed by one index repeated five times.
                    int c = data[src++] & 0xff;
                    if (c > 127) {
                        c -= 128;
                        while (c-- > 0) {
                            imgBuffer[dst++] = palette[data[src++] & 0xff];
                        }
                    } else {
                        short color = palette[data[src++] & 0xff];
                        while (c-- > 0) {
                            imgBuffer[dst++] = color;
                        }
                    }
                }
            }

            return imgBuffer;
        }

        return null;
    }

    /**
     * Returns the height of glyph 0 plus lineSpacing, the same step that layoutText and
     * drawTextAligned use between lines.
     */
    final int getLineHeight() {
        return lineSpacing + getGlyphHeight(0);
    }

    /**
     * Writes the static fields maxLineWidth and totalHeight; totalHeight adds up the height of one
     * line per '|'. Only the textStart..textEnd range is measured when those are set.
     */
    final void measure(String text) {
        maxLineWidth = 0;
        totalHeight = getGlyphHeight(0);
        int lineWidth = 0;
        int glyph;
        char c;

        int startChar, endChar;
        if (textStart >= 0) {
            startChar = textStart;
        } else {
            startChar = 0;
        }

        if (textEnd >= 0) {
            endChar = textEnd;
        } else {
            endChar = text.length();
        }

        for (int index = startChar; index < endChar; index++) {
            c = text.charAt(index);
            // Only the low byte of each char is used, so characters above 255 fall onto lower
            // glyphs.
            glyph = c & 0xff;

            if (glyph == 32) // SPACE
            {
                lineWidth += charSpacing + getGlyphWidth(0);
            } else if (glyph == 124) // '|'
            {
                if (lineWidth > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
                lineWidth = 0;
                totalHeight += lineSpacing + getGlyphHeight(0);
            } else {
                switch (glyph) {
                    // A marker and the digit after it take no width, matching drawTextAligned,
                    // where they switch palettes instead of drawing.
                    case '^':
                    case '~': {
                        index++;
                    }
                    continue;

                    // 161 and '{' take fixed slots, codes from 191 upward shift down to start at
                    // 91 (200 becomes 100), and other codes above 32 shift down by 32, so 'A' (65)
                    // becomes glyph 33.
                    case 161: {
                        glyph = 123;
                    }
                    break;

                    case '{': {
                        glyph = 122;
                    }
                    break;

                    default: {
                        if (glyph >= 191) {
                            glyph = glyph - 191 + 91;
                        } else if (glyph > 32) {
                            glyph -= 32;
                        }
                    }
                }

                lineWidth += charSpacing + getGlyphWidth(glyph) + getGlyphLeft(glyph);
            }
        }

        if (lineWidth > maxLineWidth) {
            maxLineWidth = lineWidth;
        }
    }

    /**
     * Draws text uppercased. '|' starts a new line at the anchor X, '^' plus a digit switches
     * palette until the end of the call, and '~' plus a digit switches it for good. Horizontal
     * alignment moves the whole block by maxLineWidth rather than aligning each line.
     */
    final void drawTextAligned(Graphics g, String text, int dstX, int dstY, int align) {
        text = text.toUpperCase();
        int glyph;
        int dx = dstX;
        int dy = dstY - moduleOffsets[2];
        char c;

        if ((align & (RIGHT | HCENTER | BOTTOM | VCENTER)) != 0) {
            // measure reads textStart and textEnd, so when layoutText has set them only the
            // current line is measured; for example, HCENTER with a 60-pixel line moves dx left by
            // 30.
            measure(text);

            if ((align & RIGHT) != 0) {
                dx -= maxLineWidth;
            } else if ((align & HCENTER) != 0) {
                dx -= maxLineWidth >> 1;
            }

            if ((align & BOTTOM) != 0) {
                dy -= totalHeight;
            } else if ((align & VCENTER) != 0) {
                dy -= totalHeight >> 1;
            }
        }

        int anchorX = dx;
        int anchorY = dy;
        int startChar, endChar;
        int currPal = currentPalette;

        if (textStart >= 0) {
            startChar = textStart;
        } else {
            startChar = 0;
        }

        if (textEnd >= 0) {
            endChar = textEnd;
        } else {
            endChar = text.length();
        }

        for (int index = startChar; index < endChar; index++) {
            c = text.charAt(index);
            glyph = c & 0xff;

            if (glyph == 32) // SPACE
            {
                dx += charSpacing + getGlyphWidth(0);
            } else if (glyph == 124) // '|'
            {
                dy += lineSpacing + getGlyphHeight(0);
                dx = anchorX;
            } else if (glyph == '^') {
                index++;
                // The palette digit is taken as the character after the marker, minus '0'; a
                // marker at the end of the text makes charAt throw
                // StringIndexOutOfBoundsException.
                currentPalette = text.charAt(index) - '0';
            } else if (glyph == '~') {
                index++;
                currentPalette = text.charAt(index) - '0';
                // Recording the new palette in currPal keeps it after the call, whereas a '^'
                // change is undone at the end.
                currPal = currentPalette;
            } else {

                // This must match the glyph mapping in measure, or measured widths will differ
                // from drawn ones.
                switch (glyph) {
                    case 161: {
                        glyph = 123;
                    }
                    break;

                    case '{': {
                        glyph = 122;
                    }
                    break;

                    default: {
                        if (glyph >= 191) {
                            glyph = glyph - 191 + 91;
                        } else if (glyph > 32) {
                            glyph -= 32;
                        }
                    }
                }

                // Each glyph is a frame drawn with no flip; the pen then advances by the glyph's
                // width and left bearing plus charSpacing.
                paintFrame(g, glyph, dx, dy, 0, 0, 0);
                dx += charSpacing + getGlyphWidth(glyph) + getGlyphLeft(glyph);
            }
        }

        currentPalette = currPal;
    }

    /**
     * Modes: 0 draws all lines, 1 returns the height, 2 draws lineCount lines starting at line
     * firstLine and returns the line count, 3 returns the line count only. Modes 1 and 3 never
     * touch g.
     */
    private int layoutText(Graphics g, String text, int dstX, int dstY, int width, int firstLine, int lineCount, int align, int mode) {
        int mLineCount = 0;
        int textSize = text.length();
        // Holds the end index of each line; more than 150 lines throws
        // ArrayIndexOutOfBoundsException.
        int lineEnds[] = new int[ 150 ];
        int totalSize = 0;
        int widthAtLastSpace = 0;
        int fullHeight;
        char c;

        for (int index = 0; index < textSize; ++index) {
            c = text.charAt(index);
            int glyph = c & 0xff;

            if (glyph == 32) // ' '
            {
                // Remembers where the current line could break, as the space's index and the width
                // before it; each later space on the same line overwrites both.
                widthAtLastSpace = totalSize;
                lineEnds[mLineCount] = index;
                totalSize += charSpacing + getGlyphWidth(0);
            } else if (glyph == 124) // '|'
            {
                totalSize = 0;
                widthAtLastSpace = 0;
                // A '|' ends the line at its own index and starts the next line at width 0.
                lineEnds[mLineCount++] = index;
            } else {
                switch (glyph) {
                    case '^':
                    case '~': {
                        index++;
                    }

                    continue;

                    case 161: {
                        glyph = 123;
                    }
                    break;

                    case '{': {
                        glyph = 122;
                    }
                    break;

                    default: {
                        if (glyph >= 191) {
                            glyph = glyph - 191 + 91;
                        } else if (glyph > 32) {
                            glyph -= 32;
                        }
                    }
                }

                totalSize += charSpacing + getGlyphWidth(glyph) + getGlyphLeft(glyph);

                // Breaking at the last space keeps the width measured since that space, less one
                // charSpacing: with widthAtLastSpace 40, charSpacing 1 and totalSize 56, the new
                // line starts at 15.
                if (totalSize > width) {
                    totalSize = totalSize - widthAtLastSpace - charSpacing;
                    widthAtLastSpace = 0;
                    mLineCount++;
                }
            }
        }

        // The last line ends at the text length, so line i spans from just past lineEnds[i-1] up to
        // lineEnds[i]. At most 150 lines fit in lineEnds.
        lineEnds[ mLineCount++ ] = textSize;

        int lineHeight = lineSpacing + getGlyphHeight(0);

        if ((mode == 2) || (mode == 3)) {
            // Height counts only the spacing between lines: with glyph height 8 and lineSpacing 2,
            // three lines give 10 * 3 - 2 = 28. Modes 2 and 3 use the requested lineCount instead
            // of the counted lines.
            fullHeight = (lineHeight * lineCount) - lineSpacing;
        } else {
            fullHeight = (lineHeight * mLineCount) - lineSpacing;
        }

        if ((mode == 0) || (mode == 2)) {
            int ty = 0;

            // Only vertical alignment is applied to the block here; each line is drawn TOP-aligned
            // with just its horizontal bits.
            if ((align & VCENTER) != 0) {
                ty = - (fullHeight >> 1);
            } else if ((align & BOTTOM) != 0) {
                ty = - (fullHeight);
            }

            int iFrom;
            int iTo;

            if (mode == 0) {
                iFrom = 0;
                iTo = mLineCount;
            } else {
                iFrom = firstLine;
                iTo = lineCount;
            }

            dstY = dstY + ty;
            int currPal = currentPalette;

            for (int i = iFrom; i < ((iFrom + iTo) > mLineCount ? mLineCount : (iFrom + iTo)); ++i) {
                // Each line starts one past the previous end index, skipping the space or '|' it
                // broke at, and these statics limit drawTextAligned and its measure call to that
                // span.
                textStart = (i > 0 ? lineEnds[i - 1] + 1 : 0);
                textEnd = lineEnds[i];
                drawTextAligned(g, text, dstX, dstY + ((i - iFrom) * lineHeight), (align & (HCENTER | LEFT | RIGHT)) | TOP);
            }

            // Restoring the palette and the range statics makes later calls draw whole strings
            // again, with the caller's palette.
            currentPalette = currPal;
            textStart = -1;
            textEnd = -1;
        }

        if ((mode == 2) || (mode == 3)) {
            return mLineCount;
        } else {
            return fullHeight;
        }
    }

    final void drawText(Graphics g, String text, int x, int y, int w, int align) {
        layoutText(g, text, x, y, w, -1, -1, align, 0);
    }

    /**
     * Returns the height in pixels that text takes when wrapped to width.
     */
    final int measure(String text, int width) {
        return layoutText(null, text, 0, 0, width, -1, -1, TOP_LEFT, 1);
    }

    final void drawWrappedText(Graphics g, String text, int x, int y, int width, int firstLine, int lineCount, int align) {
        layoutText(g, text, x, y, width, firstLine, lineCount, align, 2);
    }

    /**
     * Skips the first two characters, so text must be at least two characters long, and returns
     * the wrapped line count of the rest.
     */
    final int countLinesAfterPrefix(String text, int width) {
        return layoutText(null, text.substring(2), 0, 0, width, -1, -1, TOP_LEFT, 3);
    }
    /**
     * Alignment bits are distinct powers of two so they can be combined with |; TOP_LEFT is 20.
     */
    final static int LEFT = 4;
    final static int HCENTER = 1;
    final static int VCENTER = 2;
    final static int BOTTOM = 32;
    final static int RIGHT = 8;
    final static int TOP = 16;
    final static int TOP_LEFT = (TOP | LEFT);
    private final static int MIN_MODULE_PIXELS = 5;
    /**
     * The largest module area decodeModule accepts, for example 64 by 48.
     */
    private final static int MAX_BUFFER = 3072;
    /**
     * Per-module width and height, read as unsigned values from 0 to 255.
     */
    byte[] moduleWidths;
    byte[] moduleHeights;
    /**
     * Per frame: the number of entries and the first record in moduleOffsets.
     */
    byte[] frameModuleCounts;
    short[] frameOffsetStart;
    /**
     * Read at 8 bytes per entry by getBounds, getFrameBounds and the glyph helpers, while load
     * fills it at 4 bytes per entry.
     */
    byte[] moduleData;
    byte[] moduleFlags;
    /**
     * Frame entries of 4 or 6 bytes each, the size chosen by hasExtendedFrames.
     */
    byte[] moduleOffsets;
    /**
     * Per animation: the frame count and the first record in frameModules.
     */
    byte[] frameInfo;
    short[] frameModuleStart;
    byte[] frameModules;
    /**
     * Color arrays indexed first by palette, then by color index.
     */
    short[][] palettes;
    int paletteCount;
    /**
     * The palette used by decodeModule; text markers and cachePalette change it during their
     * calls.
     */
    int currentPalette;
    boolean hasAlpha;
    short packingType;
    int colorIndexMask;
    int colorIndexShift;
    byte[] pixelData;
    int[] pixelOffsets;
    int moduleCount;
    /**
     * Decoded pixels indexed first by palette, then by module; after an alias call, slots may
     * share arrays with another palette.
     */
    short[][][] decodedCache;
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;
    boolean clipEnabled;
    int flags;
    boolean alphaMaskFlag;
    boolean hasExtendedFrames;
    /**
     * When set, animation indices at or above PlayerController.bonusAnimShift are moved down by
     * that amount before lookup.
     */
    boolean usesAnimShift = false;
    /**
     * Static, so shared by every instance; written by measure.
     */
    static int maxLineWidth;
    static int totalHeight;
    int lineSpacing = 0;
    public int charSpacing = 0;
    /**
     * -1 means from the start or to the end of the string; layoutText sets them for each line and
     * resets them afterwards.
     */
    static int textStart = -1;
    static int textEnd = -1;

    SpriteSheet() {
        clipEnabled = false;
    }
}
