/*
 * Writes the game's data files, the plainest set that lets every screen and every level run.
 * Usage: java -cp xz.jar DataGen.java OUTPUT_DIR (the pom runs it into target/classes).
 *
 * Every file is LZMA "alone" (13-byte header with the exact size, GameCanvas.decompress), and at
 * most 40960 bytes compressed (GameCanvas.readAll reads no more). GameCanvas data is big-endian,
 * sprite and WAV data little-endian.
 *
 *   Config    s8 0 (empty configData); s8 52 + 3 x 52 bytes (Actor.loadTypeTables: bufferA,
 *             typePriority per actor type, bufferB); s8 N + N file names (UTF) + N unpacked
 *             sizes (s32); s8 R + R records of 4 s32 (kind: 0 sprite set, 1 extra palette of
 *             the set before, 2 sound; group mask; file index; offset). Each set and sound has
 *             its own name entry (names repeat), so each starts at offset 0 of a reopened file.
 *             All records are in every group (boot, menus, each level), so nothing unloads;
 *             slots 17-19 load with the menus, after /Mi.
 *   sprite, bonus, item, foe, zone, fx
 *             placeholder sprites, one colour per palette (3 palettes), 4 bits per pixel: 3
 *             modules (144 in "bonus", slots 17-19), 320 frames, 168 anim-frames, 160 anims.
 *             Frames 0-159 are font glyphs (a 5x7 block, an odd 35 pixels, 6 px advance); anim
 *             a plays frame 160+a, a solid block standing on its anchor. "bonus" is the player,
 *             the bonus actor (Actor.isBonus): variant 17, 18 or 19 in the walking,
 *             auto-scrolling or free-moving kind, whose anims SpriteSheet shifts down by 0, 36
 *             or 57. "zone" (slot 21) has a tall box for triggers and checkpoints, "item" (22)
 *             and "foe" (23) are collectibles and enemies, "fx" (39) the player's hand and
 *             bubble with a blank anim 1; "sprite" serves every other slot.
 *   sound     a short silent WAV (RIFF, so the game builds it as type 5), used for ids 0-9.
 *   Text      7 language blocks (s16 offsets table, then per block s16 count + UTF strings),
 *             258 placeholder strings "T<id>"; intro dialogs start with a speaker code.
 *   Mi        s16 length + 314 bytes; value 8 asks for palette 1 of a module of slots 17-19.
 *   Bin       s32 levelOrder[11], 19 unused s32, sinTable[91] = round(256 sin(deg)).
 *   Tile      one tileset PNG (sky, ground, water, road), behind an s16/s32 offsets table.
 *   Map0-18   3 layers (s8 tileset, s16 width, s16 height, one byte per cell): background
 *             tiles, overlay (127 = transparent), collision (0 solid, 15 empty); 56 x 13 tiles.
 *   Scene0-18 map flags (1 walk, 2 auto-scroll, 4 free-moving), lanes, the actor table (s16 type,
 *             s8 n, 10 s16 record, n s16 config) and one end cut-scene. Level L has kind L % 3:
 *             walk, auto-scroll, free-moving. Actors along x:
 *               24 player, 48.. coins every 16 px (48 in the free-moving kind), 144 enemy,
 *               192 health, 224 checkpoint, 288 big coin, 320-416 the four letters (main
 *               levels 0-7, which have a bonus), pit at tiles 36-37 (x 576-607, no coins over
 *               it), 800 finish trigger.
 *             Walk: floor top y 176, feet at 175; the pit is a hole in the floor: jump it
 *             (Up, from x 500-570), or fall in and lose a life.
 *             Level 3 (walking) has a launcher (type 39) at 72 and its target 32 px on, as
 *             high as its top: walking into the launcher, then Select, launches the player.
 *             Free-moving: swim at y 112 between ceiling and floor; sinking (Down) into the
 *             floor hole of the pit costs a life.
 *             Auto-scroll: 5 lanes from y 120, 12 apart; the player runs in lane 2; obstacles
 *             hurt in lanes 1-3 (one at 144), three more in lane 4 (x 320, 544, 768) cost a
 *             life to a player who steers down into lanes 3-4. A ramp in lane 2 at x 592 (in
 *             the coin gap): a type-35 block in anim 2 whose box diagonal is a 16 px slope for
 *             lanes 2-4; running onto it (action 50) launches the player (action 38), and
 *             Select while still rising does the air trick (action 55).
 */

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public class DataGen {

    /**
     * GameCanvas.readAll reads no more than this many packed bytes, so write() refuses any file
     * that packs larger instead of emitting one the game would cut short.
     */
    static final int MAX_PACKED = 40960;
    static Path outDir;

    // sprite slots used as actor variants
    static final int ZONE = 21, ITEM = 22, FOE = 23, PROP = 24, FX = 39;

    // actor types (Actor.updateByType, Actor.initActors)
    static final int PLAYER = 0, COLLECTIBLE = 3, TRIGGER = 7, CAMERA = 13, OBSTACLE = 16,
            CHECKPOINT = 42, WALKER = 43, RAMP = 35, LAUNCHER = 39;

    // collectible anims (Actor.behaveCollectible): 0 coin, 1 health, 2 big coin, 3/5/7/9 letters
    static final int COIN = 0, HEALTH = 1, BIG = 2, LETTER = 3;

    static final int WALK = 1, SCROLL = 2, SWIM = 4;

    // the walk, in world x
    static final int START = 24, ENEMY = 144, HEALTH_X = 192, CHECK = 224, BIG_X = 288,
            FINISH = 800, PIT = 36, MAP_W = 56, MAP_H = 13, RAMP_X = 592, LAUNCH_X = 72;
    static final int[] LETTERS = { 320, 352, 384, 416 };
    static final int[] LANE_HAZARDS = { 320, 544, 768 };

    // bonus level of each main level 0-10 (as 11 + n), -1 for none
    static final int[] LEVEL_ORDER = { 0, 1, 2, 3, 4, 5, 6, 7, -1, -1, -1 };

    // tiles of the tileset
    static final int SKY = 0, GROUND = 1, WATER = 2, ROAD = 3, CLEAR = 127;

    public static void main(String[] args) throws Exception {
        // AWT image classes must run without a display, since tiles() draws the tileset PNG with
        // Graphics2D and ImageIO.
        System.setProperty("java.awt.headless", "true");
        outDir = Path.of(args[0]);
        Files.createDirectories(outDir);

        writeConfig();
        write("Text", texts());
        write("Mi", mi());
        write("Bin", bin());
        write("Tile", tiles());
        for (int level = 0; level < 19; level++) {
            // Kind cycles with the level: level 0 gives 1 (walk), level 1 gives 2 (auto-scroll),
            // level 2 gives 4 (free-moving), and level 5 gives 4 again.
            int kind = 1 << (level % 3);
            write("Map" + level, map(kind));
            write("Scene" + level, scene(level, kind));
        }
    }

    /** Byte writer: big-endian for GameCanvas's readers, little-endian for sprites and WAV. */
    static class Out extends ByteArrayOutputStream {
        /**
         * Used only by utf(); it writes straight into this buffer, so strings interleave with the
         * other bytes in order.
         */
        final DataOutputStream data = new DataOutputStream(this);

        /**
         * write(int) keeps the low 8 bits, so negative offsets become two's complement bytes:
         * b(-8) writes 0xF8.
         */
        Out b(int v) { write(v); return this; }
        /**
         * High byte first: s16(0x1234) writes 12 34. Bits above 16 are dropped.
         */
        Out s16(int v) { b(v >> 8).b(v); return this; }
        Out s32(int v) { s16(v >> 16).s16(v); return this; }
        /**
         * Low byte first: le16(0x03DF) writes DF 03.
         */
        Out le16(int v) { b(v).b(v >> 8); return this; }
        Out le32(int v) { le16(v).le16(v >> 16); return this; }
        Out bytes(byte[] v) { write(v, 0, v.length); return this; }
        Out utf(String s) throws IOException { data.writeUTF(s); return this; }
    }

    /** Packs raw into OUTPUT_DIR/name; returns the unpacked size. */
    static int write(String name, byte[] raw) throws IOException {
        LZMA2Options options = new LZMA2Options();
        // The dictionary size is stored in the header, and a decoder sizes its window from it.
        options.setDictSize(1 << 16);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // Passing the exact length makes the stream the 13-byte "alone" header with a known size
        // and no end marker, which is what GameCanvas.decompress expects.
        try (LZMAOutputStream lzma = new LZMAOutputStream(packed, options, raw.length)) {
            lzma.write(raw);
        }
        if (packed.size() > MAX_PACKED) {
            throw new IllegalStateException(name + " packs to " + packed.size() + " bytes, over " + MAX_PACKED);
        }
        Files.write(outDir.resolve(name), packed.toByteArray());
        // The Config size table stores this unpacked length.
        return raw.length;
    }

    // ---- Config, sprites, sounds ----

    static void writeConfig() throws IOException {
        // one sprite file per look; ARGB 4444 colours of palettes 0, 1 (the player's hurt blink,
        // highlighted text) and 2 (selected menu item)
        Map<String, Integer> sizes = new HashMap<>();
        // 3 modules, a 16x16 block, a 16x16 box, no blank anim and 3 one-colour palettes.
        sizes.put("sprite", write("sprite", sheet(3, 16, 16, 16, 16, -1, 0xFFFF, 0xFFF4, 0xFFA0)));
        // 144 modules, because slots 17-19 prepare that many.
        sizes.put("bonus", write("bonus", sheet(144, 16, 16, 16, 16, -1, 0xF26F, 0xFF22, 0xFFF0)));
        sizes.put("item", write("item", sheet(3, 8, 8, 16, 16, -1, 0xFFE0, 0xFFFF, 0xFF80)));
        sizes.put("foe", write("foe", sheet(3, 16, 16, 16, 16, -1, 0xFC2C, 0xFFFF, 0xF808)));
        // boxHeight 0 selects the tall zone box, 32 wide, from 128 above the anchor to 32 below.
        sizes.put("zone", write("zone", sheet(3, 8, 48, 32, 0, -1, 0xF2E2, 0xFFFF, 0xF0A0)));
        // the player's hand and bubble sprites rest in anim 1, drawn over the player: blank
        sizes.put("fx", write("fx", sheet(3, 6, 6, 16, 16, 1, 0xFFFF, 0xFFF4, 0xFFA0)));
        // 400 samples at 8 kHz is 0.05 s.
        sizes.put("sound", write("sound", wav(400)));

        // 21 bits: group 0 boot, 1 menus, 2 to 20 for levels 0-18.
        int allGroups = (1 << 21) - 1; // group 0 boot, 1 menus, 2 + L level L
        List<String> names = new ArrayList<>();
        Out records = new Out();
        int recordCount = 0;
        for (int slot = 0; slot < 49; slot++) {
            boolean bonusSlot = slot >= 17 && slot <= 19;
            String name = slot == ITEM ? "item" : slot == FOE ? "foe"
                    : slot == ZONE ? "zone" : slot == FX ? "fx" : bonusSlot ? "bonus" : "sprite";
            // Slots 17-19 read /Mi as they load, and /Mi is read after the boot group.
            int groups = bonusSlot ? allGroups & ~1 : allGroups;
            // palettes the code selects: font 0 and 1, menu font 0-2 (the loader prepares the
            // player's blink 1 in slots 17-19 from /Mi)
            int palettes = slot == 0 ? 2 : slot == 8 ? 3 : 1;
            for (int p = 0; p < palettes; p++) {
                // The first record of a slot is the set (kind 0) and the rest are extra palettes
                // (kind 1). All of them point at the name index about to be added below.
                records.s32(p == 0 ? 0 : 1).s32(groups).s32(names.size()).s32(0);
                recordCount++;
            }
            // One name per slot, even when repeated, so every set reopens its file at offset 0.
            names.add(name);
        }
        for (int id = 0; id < 10; id++) {
            // Sound ids 0-9, each with its own "sound" entry.
            records.s32(2).s32(allGroups).s32(names.size()).s32(0);
            recordCount++;
            names.add("sound");
        }

        Out out = new Out();
        // Empty configData.
        out.b(0);
        int types = 52;
        // Type count, then bufferA as zeros.
        out.b(types).bytes(new byte[types]);
        for (int type = 0; type < types; type++) {
            out.b(type <= 2 ? 0 : 1); // players sort first and are painted last, on top
        }
        out.bytes(new byte[types]);
        // Name count is one s8: 49 slots + 10 sounds = 59, so it must stay under 128.
        out.b(names.size());
        for (String name : names) {
            out.utf(name);
        }
        for (String name : names) {
            // Repeated names repeat their size, one s32 per name entry.
            out.s32(sizes.get(name));
        }
        // Also one s8: 47 + 2 (slot 0) + 3 (slot 8) = 52 sprite records, + 10 sounds = 62.
        out.b(recordCount).bytes(records.toByteArray());
        write("Config", out.toByteArray());
    }

    /**
     * A BSprite (SpriteSheet.load) of flat blocks: module 0 the glyph, module 1 a w x h block
     * standing on the anchor, the rest 1x1. Slots 17-19 prepare 144 modules; the others prepare
     * one palette per record for modules 0 to count-1 (with 1 << i, so more than 32 modules
     * would throw), so 3 modules let the menu font prepare its palette 2. The actor box is
     * boxWidth x boxHeight, centred on the anchor and standing on it; boxHeight 0 makes the
     * zone box, from 128 above the anchor to 32 below it. Anim blankAnim draws nothing.
     */
    static byte[] sheet(int modules, int w, int h, int boxWidth, int boxHeight, int blankAnim, int... colors) {
        // Anim-frames 160-167 wrap back to frames 160-167 (a % anims), giving the 168 entries the
        // header lists.
        int glyphs = 160, anims = 160, animFrames = anims + 8;
        // Frames 0-159 are glyphs; frame 160 + a belongs to anim a.
        int frames = glyphs + anims;
        Out out = new Out();
        out.le16(0x03DF).le32(0x01008000); // palettes + pixels, 8-byte frame rects
        // Module 0 is the 5x7 glyph and module 1 the w x h block. The loop adds the remaining 1x1
        // modules.
        out.le16(modules).b(5).b(7).b(w).b(h);
        for (int m = 2; m < modules; m++) {
            out.b(1).b(1);
        }
        // Entry 0 places module 0 at the origin. Entry 1 places module 1 at (-w/2, -h), so the
        // block is centred on the anchor and stands on it: 16x16 gives (-8, -16).
        out.le16(2).b(0).b(0).b(0).b(0).b(1).b(-w / 2).b(-h).b(0); // frame modules
        // Two 4-byte rects per frame, the box then the attack box. Glyph frames get a 6x8 box and
        // an empty second rect.
        out.le16(2 * frames);
        for (int f = 0; f < frames; f++) {
            if (f < glyphs) {
                out.b(0).b(0).b(6).b(8).b(0).b(0).b(0).b(0); // glyph: 6 wide, 8 high
            } else {
                if (boxHeight > 0) {
                    // Centred and standing on the anchor: a 16x16 box gives -8, -16, 16, 16.
                    out.b(-boxWidth / 2).b(-boxHeight).b(boxWidth).b(boxHeight);
                } else {
                    // From 128 above to 32 below the anchor: height 160.
                    out.b(-boxWidth / 2).b(-128).b(boxWidth).b(160);
                }
                out.b(0).b(-16).b(20).b(16); // attack box
            }
        }
        out.le16(frames);
        for (int f = 0; f < frames; f++) {
            // A frame with 0 modules draws nothing; this is how frame glyphs + blankAnim is made
            // blank. Glyph frames use frame-module entry 0, all others entry 1.
            out.b(f == glyphs + blankAnim ? 0 : 1).b(0).le16(f < glyphs ? 0 : 1).b(0);
        }
        out.bytes(new byte[frames * 4]);
        out.le16(animFrames);
        for (int a = 0; a < animFrames; a++) {
            // Frames go up to 319, past a byte. b(frame) keeps the low 8 bits and bit 8 goes into
            // bits 6-7 of the fifth byte: frame 300 writes 44 and 64.
            int frame = glyphs + a % anims;
            // one tick each, but the attack combo's 18-20 last long enough to queue the next hit,
            // the hurt anim 21 long enough for its palette-1 blink to show, and the air trick 55
            // (anim 19 here, after the auto-scrolling shift of 36) long enough to be seen before
            // it falls back to 38
            out.b(frame).b(a >= 18 && a <= 21 ? 6 : 1).b(0).b(0).b((frame >> 8) << 6);
        }
        out.le16(anims);
        for (int a = 0; a < anims; a++) {
            // One anim-frame per anim, starting at anim-frame a, so anim a shows frame 160 + a.
            out.b(1).b(0).le16(a);
        }
        // ARGB 4444 palettes, one colour each, one palette per colour given.
        out.le16(0x4444).b(colors.length).b(1);
        for (int c : colors) {
            out.le16(c);
        }
        out.le16(0x1600); // 4 bits per pixel, two to a byte: all colour index 0
        for (int m = 0; m < modules; m++) {
            int pixels = m == 0 ? 35 : m == 1 ? w * h : 1;
            // Rounded up to whole bytes: 35 pixels take 18 bytes and a 1x1 module takes 1.
            // All-zero bytes give index 0, the palette's only colour.
            out.le16((pixels + 1) / 2).bytes(new byte[(pixels + 1) / 2]);
        }
        return out.toByteArray();
    }

    /** 8-bit mono silence at 8 kHz. */
    static byte[] wav(int samples) {
        Out out = new Out();
        // RIFF size counts everything after this field: "WAVE" (4) + fmt chunk (8 + 16) + data
        // header (8) = 36, plus the samples, so 436 for 400.
        out.bytes("RIFF".getBytes()).le32(36 + samples).bytes("WAVEfmt ".getBytes());
        // PCM, mono, 8000 Hz, 8000 bytes/s, 1-byte blocks, 8 bits.
        out.le32(16).le16(1).le16(1).le32(8000).le32(8000).le16(1).le16(8);
        out.bytes("data".getBytes()).le32(samples);
        for (int i = 0; i < samples; i++) {
            // Unsigned 8-bit PCM is silent at its midpoint, 0x80.
            out.b(0x80);
        }
        return out.toByteArray();
    }

    // ---- Text, Mi, Bin, Tile ----

    static final String[] SPEAKERS = { "M:", "C:", "T:", "G:", "L:" };

    static byte[] texts() throws IOException {
        Out blocks = new Out();
        int[] ends = new int[7];
        for (int lang = 0; lang < 7; lang++) {
            blocks.s16(258);
            for (int id = 0; id < 258; id++) {
                String s = "T" + id;
                if (id >= 186 && id <= 238) { // intro dialogs (GameCanvas.introDialogRanges)
                    // Speakers cycle every 5 ids: 186 gets "M: T186", 188 gets "T: T188".
                    s = SPEAKERS[(id - 186) % SPEAKERS.length] + " " + s;
                }
                if (id == 76) { // About: fillVersionText puts the MIDlet-Version here
                    s += " V X.X.X";
                }
                // Languages 1-6 add " L<n>": "T5 L3".
                blocks.utf(lang == 0 ? s : s + " L" + lang);
            }
            // Ends count from the first block byte, not from the file start.
            ends[lang] = blocks.size();
        }
        Out out = new Out();
        // Block 0 starts at 0, so only the seven ends follow the count.
        out.s16(7);
        for (int end : ends) {
            out.s32(end); // offsets[1..7]; block n starts at offsets[n]
        }
        return out.bytes(blocks.toByteArray()).toByteArray();
    }

    static byte[] mi() {
        Out out = new Out();
        out.s16(314); // 144 + 128 + 42 entries for slots 17, 18, 19
        for (int i = 0; i < 314; i++) {
            // Module index within its slot: i 150 is module 6 of slot 18, and i 280 is module 8 of
            // slot 19.
            int module = i < 144 ? i : i < 272 ? i - 144 : i - 272;
            out.b(module <= 1 ? 8 : 0); // palette 1 for the drawn modules
        }
        return out.toByteArray();
    }

    static byte[] bin() {
        Out out = new Out();
        // 11 entries, -1 for none.
        for (int bonus : LEVEL_ORDER) {
            out.s32(bonus);
        }
        for (int i = 0; i < 19; i++) {
            out.s32(0);
        }
        // 91 entries for 0-90 degrees with 8 fractional bits: 30 gives 128 and 90 gives 256.
        for (int deg = 0; deg <= 90; deg++) {
            out.s32((int) Math.round(256 * Math.sin(Math.toRadians(deg))));
        }
        return out.toByteArray();
    }

    static byte[] tiles() throws IOException {
        Color[] colors = { new Color(0x80C8F8), new Color(0x8B5A2B), new Color(0x2050A0), new Color(0x909090) };
        // Tiles side by side in the order of SKY, GROUND, WATER and ROAD, so tile t sits at x 16t.
        BufferedImage image = new BufferedImage(16 * colors.length, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int t = 0; t < colors.length; t++) {
            g.setColor(colors[t]);
            g.fillRect(16 * t, 0, 16, 16);
            // A 15x15 drawRect outlines the tile's outer pixels, inside its 16x16 cell.
            g.setColor(colors[t].darker());
            g.drawRect(16 * t, 0, 15, 15);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // One image: count 1, its byte length, then the PNG.
        return new Out().s16(1).s32(png.size()).bytes(png.toByteArray()).toByteArray();
    }

    // ---- levels ----

    static int tileAt(int kind, int x, int y) {
        // x and y are tiles; columns 36-37 span x 576-607.
        boolean pit = x == PIT || x == PIT + 1;
        if (kind == WALK) {
            // Rows 11-12 are floor, whose top is y 176.
            return y >= 11 && !pit ? GROUND : SKY;
        }
        if (kind == SWIM) {
            // Row 0 is the ceiling; the floor has the same pit hole as the walking kind.
            return y == 0 || (y >= 11 && !pit) ? GROUND : WATER;
        }
        // Road from row 7 and no pit: lanes decide height, not tiles.
        return y >= 7 ? ROAD : SKY;
    }

    static byte[] map(int kind) {
        Out out = new Out();
        out.b(3);
        for (int layer = 0; layer < 3; layer++) {
            out.b(0).s16(MAP_W).s16(MAP_H); // all layers use tileset 0
            for (int y = 0; y < MAP_H; y++) {
                for (int x = 0; x < MAP_W; x++) {
                    int tile = tileAt(kind, x, y);
                    // Collision marks ground solid (0) only in the walking and free-moving kinds.
                    // Auto-scroll maps are empty (15) everywhere.
                    out.b(layer == 0 ? tile : layer == 1 ? CLEAR : kind != SCROLL && tile == GROUND ? 0 : 15);
                }
            }
        }
        return out.toByteArray();
    }

    /** One actor of the level's table: the 10-short record of Actor.loadConfig, then config. */
    record Spawn(int type, int flags, int variant, int anim, int row, int x, int y, int... config) {
    }

    static byte[] scene(int level, int kind) throws IOException {
        // Only main levels with a bonus (0-7) get letters; levels 8-18 have none.
        boolean letters = level < LEVEL_ORDER.length && LEVEL_ORDER[level] >= 0;
        int playerRow = kind == SCROLL ? 2 : 0;
        // Walk: feet at 175, just above the floor top 176. Auto-scroll: laneY(2) = 144.
        int y = kind == WALK ? 175 : kind == SWIM ? 112 : laneY(playerRow);
        int[] item = { 10, 0, 7 }; // fly-to-HUD ticks, linked actor (none), difficulties mask

        List<Spawn> actors = new ArrayList<>();
        // flags: 8 visible (and collectible), 4 always active
        // the player is the bonus actor: its variant and anims less the shift Actor.initFromData adds
        int playerVariant = kind == WALK ? 17 : kind == SCROLL ? 18 : 19;
        int shift = kind == WALK ? 0 : kind == SCROLL ? 36 : 57;
        // Auto-scroll 36 - 36 = 0 and free-moving 61 - 57 = 4; the walking kind keeps 8.
        int startAnim = (kind == WALK ? 8 : kind == SCROLL ? 36 : 61) - shift; // stand, sprint, swim
        // Flags 12 = 8 visible + 4 always active.
        actors.add(new Spawn(PLAYER, 12, playerVariant, startAnim, playerRow, START, y));
        // Always active but not visible.
        actors.add(new Spawn(CAMERA, 4, -1, 0, 0, START, y));
        if (kind == SCROLL) { // hurts players within one lane; no config[0] drift, no depth speed
            actors.add(new Spawn(OBSTACLE, 8, FOE, 0, playerRow, ENEMY, y, 0, 0));
            for (int x : LANE_HAZARDS) {
                // laneY(4) = 168.
                actors.add(new Spawn(OBSTACLE, 8, FOE, 0, 4, x, laneY(4), 0, 0));
            }
            // anim 2: a slope to launch from, not a hazard; config[0] 0 is the player, so the edge
            // pulls in no pooled actor
            actors.add(new Spawn(RAMP, 8, PROP, 2, playerRow, RAMP_X, y, 0, 0));
        } else { // walks 16 px either side at 1 px/tick, no projectile, stunned 40 ticks by a hit
            actors.add(new Spawn(WALKER, 8, FOE, 2, 0, ENEMY, y, 16, 16, 1, -1, 0, 0, 40, 7));
        }
        if (level == 3) { // the launcher's target first, so that the launcher finds it when it starts
            // the target, as high as the launcher's top, where the player stands when launched
            actors.add(new Spawn(LAUNCHER, 8, PROP, 0, 0, LAUNCH_X + 32, y - 16, 0, 0, 0, -1));
            // walking into it takes the player in; within 200 ticks, one Select launches it
            actors.add(new Spawn(LAUNCHER, 8, PROP, 0, 0, LAUNCH_X, y, 200, 200, 1, actors.size() - 1));
        }
        actors.add(new Spawn(CHECKPOINT, 0, ZONE, 0, playerRow, CHECK, y, 0)); // no flag 8, or it never fires
        actors.add(new Spawn(COLLECTIBLE, 8, ITEM, HEALTH, playerRow, HEALTH_X, y, item));
        actors.add(new Spawn(COLLECTIBLE, 8, ITEM, BIG, playerRow, BIG_X, y, item));
        // Letter anims 3, 5, 7 and 9.
        for (int i = 0; i < LETTERS.length && letters; i++) {
            actors.add(new Spawn(COLLECTIBLE, 8, ITEM, LETTER + 2 * i, playerRow, LETTERS[i], y, item));
        }
        // coins every 16 px where nothing else stands and not over the pit; every 48 px in the
        // free-moving kind, whose levels so have fewer pooled actors (types 3 and 7) than the 25
        // of the pool
        for (int x = 48; x < FINISH; x += kind == SWIM ? 48 : 16) {
            boolean taken = x == ENEMY || x == HEALTH_X || x == CHECK || x == BIG_X
                    || (letters && x >= LETTERS[0] && x <= LETTERS[3] && (x - LETTERS[0]) % 32 == 0)
                    || (x >= PIT * 16 - 16 && x <= PIT * 16 + 48);
            if (!taken) {
                actors.add(new Spawn(COLLECTIBLE, 8, ITEM, COIN, playerRow, x, y, item));
            }
        }
        // anim 4: touching it starts cut-scene config[4]; when swimming it spans the water
        actors.add(new Spawn(TRIGGER, 8, ZONE, 4, playerRow, FINISH, kind == SWIM ? 144 : y, 0, 0, 0, 0, 0));

        Out out = new Out();
        // Map flags byte, then zeros.
        out.b(kind).b(0).b(0).s16(0).s16(0);
        if (kind == SCROLL) {
            out.s16(laneY(0)).s16(5).s16(12); // lanes: start, count, step
        } else {
            // One lane, at 0, step 0.
            out.s16(0).s16(1).s16(0);
        }
        out.s16(actors.size()).s16(0);
        for (Spawn a : actors) {
            // Config count is one byte.
            out.s16(a.type).b(a.config.length);
            // Six of the ten record shorts; the activation box below makes up the other four.
            out.s16(a.flags).s16(a.variant).s16(a.anim).s16(a.row).s16(a.x).s16(a.y);
            // box that must touch the camera for the actor to be active; zones count a screen
            // ahead, since the running player outruns the camera
            boolean zone = a.variant == ZONE;
            out.s16(zone ? -176 : -8).s16(zone ? -128 : -16).s16(zone ? 16 : 8).s16(zone ? 32 : 0);
            for (int c : a.config) {
                out.s16(c);
            }
        }
        out.s16(0);

        // cut-scene 0, type 4 = level ends (state 22) after 24 ticks: the player (actor 0) runs
        // 64 px on from the finish and stops (a key moves toward the next one), the camera
        // (actor 1) looks at the finish
        int runAnim = (kind == WALK ? 9 : kind == SCROLL ? 36 : 58) - shift; // the keyframes add the shift
        int keyY = kind == SCROLL ? 0 : y; // auto-scroll y is the height over the lane
        // One cut-scene of type 4, 24 ticks, 2 tracks.
        out.b(1).b(4).s16(24).b(2);
        // Track for actor 0 (the player), 3 keys.
        out.s16(0).b(3);
        // From 816 to 880 over ticks 0-16; the key at 17 repeats 880, so the run stops there.
        key(out, 0, runAnim, FINISH + 16, keyY);
        key(out, 16, runAnim, FINISH + 80, keyY);
        key(out, 17, runAnim, FINISH + 80, keyY);
        // Track for actor 1 (the camera), one key at the finish.
        out.s16(1).b(1);
        key(out, 0, 0, FINISH, 100);
        return out.toByteArray();
    }

    static int laneY(int row) {
        // Row 0 is at 120 and row 4 at 168.
        return 120 + 12 * row;
    }

    /** Scene keyframe: start tick, anim, unused, x, y, flags. */
    static void key(Out out, int tick, int anim, int x, int y) {
        // The tick is one byte, so start ticks stay within 0-255.
        out.b(tick).b(anim).b(0).s16(x).s16(y).b(0);
    }
}
