/*
 * Holds every level actor and the per-frame machinery that drives them. initActors reads each
 * actor's type, ten-short record and config shorts from the level stream. Most actors become
 * permanent objects, while types 3, 4 and 7 (7 only outside level 10) share a 25-slot pool that
 * acquire and release recycle as their stored boxes enter and leave the camera. updateActors
 * rebuilds activeActors from actorStates and the camera, sorts it into draw order and places the
 * bonus actor; updateEnabled runs the player and each active actor's type behaviour, and paintAll
 * draws the list. Per-actor state lives in params, flag bits and fixed-point sub-positions (pixels
 * shifted left by 8), while actorStates and actorGroups mirror state and checkpoint group by id so
 * pooled actors and respawns keep them; most methods read the arrays initActors allocates.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {

    /**
     * Number of actors in the level, read by initActors; every per-id array below has this length,
     * and ids run from 0 to actorCount - 1.
     */
    public static int actorCount;

    /**
     * Indexed by actor id. A permanent actor keeps its own object here; a pooled id points at a
     * pool object that is valid for it only while spawned[id] is true, since release leaves the
     * reference in place.
     */
    public static Actor[] actors;
    /**
     * Rebuilt from scratch by updateActors each frame and then sorted into draw order; only the
     * first activeCount entries are meaningful, and it holds 50 entries.
     */
    public static Actor[] activeActors;
    public static int activeCount;

    /**
     * Ten shorts per actor at id * 10, in the order initFromData reads them: flags, variant,
     * starting anim, row, x, y, then the left, top, right and bottom box offsets. Pooled actors
     * are rebuilt from this record on every acquire, and updateActors tests their visibility from
     * it without an object.
     */
    public static short[] actorData;
    /**
     * Config shorts per actor id; a pooled actor gets its id's array as config when acquired,
     * while permanent actors read their config straight into the field in loadConfig.
     */
    public static short[][] actorExtra;

    /**
     * Per-id type, state and checkpoint group. setActorState and setGroup write through to these,
     * so the values survive while a pooled actor has no object; updateActors skips any id whose
     * stored state is 4.
     */
    public static byte[] actorTypes;
    public static byte[] actorStates;
    public static byte[] actorGroups;
    /**
     * True while the id has a live object in actors: from the start for permanent actors, and for
     * pooled ids only between acquire and release.
     */
    public static boolean[] spawned;

    /**
     * Shared objects for the pooled types; poolSlots[s] holds the id currently using pool[s], or
     * -1 when that slot is free.
     */
    public static Actor[] pool;
    public static int poolSize;
    public static int[] poolSlots;

    /**
     * Slot where acquire starts its search; it is set to the slot just handed out.
     */
    public static int poolCursor = 0;

    public static short[] tileChanges = new short[180];

    /**
     * behaveSave copies tileChangeCount into checkpointChangeCount when a checkpoint is reached.
     */
    public static byte checkpointChangeCount;
    public static byte tileChangeCount;

    public static byte[] bufferB;
    public static byte[] bufferA;
    /**
     * typePriority is indexed by actor type and gives the draw-order key outside auto-scrolling
     * mode; all three tables are bufferLength bytes long, so every type used in the level must be
     * below bufferLength.
     */
    public static byte[] typePriority;
    public static int bufferLength;

    /**
     * Set by a type 7 trigger in anim 10 with config[0] 1 and cleared by resetActors. While set,
     * activate rebuilds actors through resetState, and several types move their home x by
     * pixelDeltaX when leaving play.
     */
    public static boolean loopMode;

    public static int loopsPassed;

    /**
     * Tile-aligned start and end of the loop section, filled when loopMode starts; pixelDeltaX is
     * the whole-tile distance between them in pixels.
     */
    public static int pixelStartX;
    public static int pixelEndX;

    public static int tileStartX;
    public static int tileEndX;

    public static int tileDeltaX;
    public static int pixelDeltaX;

    /**
     * Shared role references: the player controller, the type 18 actor in anim 0 (leaderActor),
     * the type 13 actor (cameraActor), the type 34 actor (secondaryActor) and the last type 42
     * activated (checkpointActor). They are filled in initActors, resetState or activate.
     */
    static PlayerController player;
    static Actor leaderActor;
    static Actor cameraActor;
    static Actor secondaryActor;
    static Actor checkpointActor;
    static GameCanvas canvas;
    /**
     * Counts down once per paintAll; behaveTrigger's anim 6 sets it to 20 to blink an overlay.
     */
    static int flashTimer;

    /**
     * Eight x,y offset pairs on a ring of radius about 75 pixels (53 is about 75 divided by the
     * square root of 2), running from straight up through right, down and left. Orbiting type 25
     * actors move between consecutive points.
     */
    public static byte[] walkOffsets = { 0, -75, 53, -53, 75, 0, 53, 53, 0, 75, -53, 53, -75, 0, -53, -53 };

    /**
     * Four records of four ints: phase (0 free, 1 or 2 live), world x, world y and horizontal
     * direction. It is allocated only in free-moving mode.
     */
    public static int[] sparkles;

    /**
     * Depth lanes for auto-scrolling mode: rangeCount lanes spaced rangeStep apart from
     * rangeStart. The Fixed values are the end points shifted left by 8 to match subPosZ.
     */
    public static int rangeCount;
    public static int rangeStep;
    public static int rangeStart;
    public static int rangeEnd;
    public static int rangeStartFixed;
    public static int rangeEndFixed;

    /**
     * Separate object that runs scenes through enterScene and playScene; it is not in actors.
     */
    public static Actor sceneActor;

    /**
     * World rectangle left, top, right, bottom, refreshed by syncBox from the sprite bounds of the
     * current anim, frame and facing.
     */
    public int[] box = new int[4];

    /**
     * Frame bounds in world coordinates, refreshed by syncAttackBox; several types set it
     * themselves and use it as a trigger zone instead.
     */
    public int[] attackBox = new int[4];

    /**
     * Tile codes under the middle, left and right of a box, written by updateGroundSamples and
     * read by isGrounded; all actors share it.
     */
    public static byte[] groundSamples = new byte[3];

    /**
     * Index passed to the canvas edge queries and used to read edgeData in moveWithCollision; it
     * starts at -1.
     */
    int slopeIndex = -1;
    int index;
    int type;
    int flags;
    int variant;
    int nextAnim;
    /**
     * Pixel position; subX and subY hold the same position in 1/256 pixels, and the setters keep
     * the two in step.
     */
    int posX;
    int subX;
    int posY;
    int subY;
    /**
     * Position at the start of this tick's move, set by updateByType; moveWithCollision walks it
     * toward the moved position and then applies it.
     */
    int targetX;
    int targetY;
    /**
     * Scratch hit rectangle shared by all actors, filled by updateBounds or isStoredOnScreen and
     * read by isOnScreen and overlapsView; it is valid only right after being filled.
     */
    public static int hitLeft;
    public static int hitTop;
    public static int hitRight;
    public static int hitBottom;
    /**
     * Box offsets from the stored record, added to the position by updateBounds.
     */
    int offLeft;
    int offTop;
    int offRight;
    int offBottom;
    short[] config;
    /**
     * State code: 1 and 3 wait to be activated, 2 is active, 4 is removed, 5 and 7 stay active
     * with no start-up work, and 6 is not activated but handleEvent turns it back to 3.
     */
    int state;
    /**
     * Type-specific counter, such as hits left on types 11 and 36 or stomps left on type 34;
     * resetState clears it except for type 34.
     */
    int count;
    boolean facingLeft;
    /**
     * Depth, used as the lane position in auto-scrolling mode; subPosZ holds it in 1/256 units.
     */
    int posZ;
    int subPosZ;
    /**
     * Lane index derived from posZ. lastRow is the row at the end of the last stepMovement, and
     * updateCollision lets an actor attach to an edge only when the two match.
     */
    int row;
    int lastRow;
    /**
     * Nine ints of per-type scratch; resetActors zeros them on restart, and each behaviour gives
     * the slots its own meaning.
     */
    int[] params = new int[9];
    /**
     * Pause counter, speed and anim that checkBoundary saves while an actor waits or plays its
     * turn anim at a range end.
     */
    int waitTimer;
    int savedSpeed;
    int savedAnim;
    /**
     * Optional clip in world coordinates, with -1 for a side that keeps the screen default;
     * applied while flag 0x80000 is set.
     */
    int[] clipRect;
    /**
     * Speeds and accelerations in 1/256 pixel per tick; stepMovement adds speed to the
     * sub-positions and applyAccel adds acceleration to speed.
     */
    int speedX;
    int speedY;
    int speedZ;
    int accelX;
    int accelY;
    int accelZ;
    SpriteSheet sprite;
    /**
     * anim and frame index into sprite; frameTick counts ticks within the frame, and a negative
     * value stops advanceFrame and changes what drawSprite draws.
     */
    int anim;
    int frame;
    int frameTick;
    /**
     * 1 when drawn mirrored; sceneActor also uses it as its scene mode.
     */
    int flipMode;
    /**
     * One-shot requests for updateCamera to centre on the actor on that axis; each is cleared
     * after use.
     */
    public static boolean snapX;
    public static boolean snapY;
    /**
     * Set to 140 by behaveFollow when it flips the player.
     */
    public static int bubbleTimer = 0;

    /**
     * Lead distances from the camera's left edge, picked by behaveSway with params[2].
     */
    public static final int[] distanceSteps = { 40, 60, 80 };
    /**
     * Checkpoint group stamp, mirrored into actorGroups by setGroup.
     */
    byte group;

    /**
     * Hands a pool object to id. The scan covers poolSize slots from poolCursor, using slot %
     * poolSize, so it wraps: with 25 slots and cursor 24, a busy slot 24 and a free slot 0 gives
     * slot 0. The object is then rebuilt from the id's stored record.
     */
    static Actor acquire(int id) {
        int slot;
        // The loop stops at the first slot holding -1; if none does, slot ends at exactly poolSize
        // + poolCursor.
        for (slot = poolCursor; slot < poolSize + poolCursor && poolSlots[slot % poolSize] != -1; slot++) {
        }
        // when no slot is free, the slot after the cursor is taken over
        int freeSlot;
        if (slot == poolSize + poolCursor) {
            System.out.println("No free position in actor pool, pls enlarge it!");
            freeSlot = (poolCursor + 1) % poolSize;
            // Releasing the previous occupant saves its state into actorStates, so it can come
            // back through a later acquire.
            release(poolSlots[freeSlot]);
        } else {
            freeSlot = slot % poolSize;
        }
        // place an actor
        poolSlots[freeSlot] = id;
        poolCursor = freeSlot;
        // The previous id's actors entry may still point at this object; its spawned flag is
        // false, which is the check callers make before using it.
        actors[id] = pool[freeSlot];
        // set meta data
        actors[id].index = id;
        // index and type are set before loadState, because initFromData reads actorData at index *
        // 10 and isBonus reads type.
        actors[id].type = typeOf(id);
        spawned[id] = true;
        // load saved data
        loadState(id);
        return pool[freeSlot];
    }

    /**
     * Saves the state of a spawned pooled actor and frees its slot; an id not found in the pool is
     * ignored, and actors[id] keeps its reference.
     */
    static void release(int id) {
        int slot;
        if ((slot = poolIndexOf(id)) == -1) {
            return;
        }
        saveState(id);
        poolSlots[slot] = -1;
        spawned[id] = false;
    }

    static int poolIndexOf(int id) {
        int found = -1;
        for (int s = 0; s < poolSize; s++) {
            // A slot matches only while it is both marked with id and holding the object that
            // acquire gave to id.
            if (pool[s].index == id && poolSlots[s] == id) {
                found = s;
                break;
            }
        }
        return found;
    }

    static void saveState(int id) {
        Actor actor = actors[id];
        // Only the state is kept; position, anim and config come back from actorData and
        // actorExtra on the next acquire.
        actorStates[id] = (byte) actor.state;
    }

    /**
     * Rebuilds a freshly acquired object: config from actorExtra, fields from actorData, then the
     * type setup in resetState.
     */
    static void loadState(int id) {
        Actor actor;
        (actor = actors[id]).config = actorExtra[id];
        actor.initFromData();
        actor.resetState();

        // load saved data
        actor.group = actorGroups[id];
        actor.setActorState(actorStates[id]);
    }

    /**
     * Reads actorTypes, so it works for ids that have no object.
     */
    static short typeOf(int id) {
        return actorTypes[id];
    }

    /**
     * Returns whether the actor's type is kept in the reusable actor pool.
     */
    static boolean isPooled(int id) {
        short t;
        // Type 7 is pooled in every level except levelIndex 10.
        if ((t = typeOf(id)) == 3 || ((t == 7 && GameCanvas.levelIndex != 10) || t == 4)) {
            return true;
        }
        return false;
    }

    /**
     * Reads one pooled actor's record from the level stream: a count byte, ten shorts for
     * actorData and count config shorts for actorExtra. The layout matches loadConfig, and records
     * must be read in id order.
     */
    static void loadActorData(int id) throws Exception {
        // count is a signed byte, so a record holds at most 127 config shorts.
        byte count = GameCanvas.readByte();

        for (int k = 0; k < 10; k++) {
            actorData[id * 10 + k] = GameCanvas.readShort();
        }

        actorExtra[id] = new short[count];
        for (int k = 0; k < count; k++) {
            actorExtra[id][k] = GameCanvas.readShort();
        }
    }

    /**
     * Drops the sprite and arrays one actor holds so they can be collected; a null actor is
     * ignored, and a second call has the same effect since it only assigns null.
     */
    static void clearActor(Actor actor) {
        if (actor == null) {
            return;
        }
        actor.sprite = null;
        actor.config = null;
        actor.clipRect = null;
        actor.box = null;
        actor.attackBox = null;
        actor.params = null;
    }

    /**
     * Level teardown. An object may be in several of these lists, such as the player in both
     * player and actors, which clearActor tolerates. The player's onStop runs before its reference
     * goes.
     */
    static void clearAll() {

        clearActor(leaderActor);
        leaderActor = null;

        clearActor(checkpointActor);
        checkpointActor = null;

        clearActor(cameraActor);
        cameraActor = null;

        clearActor(secondaryActor);
        secondaryActor = null;

        clearActor(sceneActor);
        sceneActor = null;

        actorExtra = null;
        actorTypes = null;
        actorStates = null;

        if (pool != null) {
            for (int i = 0; i < poolSize; i++) {
                clearActor(pool[i]);
            }
        }
        pool = null;
        poolSlots = null;
        spawned = null;

        actorData = null;
        sparkles = null;

        if (player != null) {
            player.onStop();
        }
        player = null;

        // Pooled ids that were never acquired have null entries, which clearActor skips.
        if (actors != null) {
            for (int i = 0; i < actorCount; i++) {
                clearActor(actors[i]);
            }
        }
        actors = null;

        if (activeActors != null) {
            for (int i = 0; i < activeCount; i++) {
                clearActor(activeActors[i]);
            }
        }
        activeActors = null;

        if (GameCanvas.sprites != null) {
            for (int i = 0; i < 3; i++) {
                clearActor(GameCanvas.sprites[i]);
            }
        }
        GameCanvas.sprites = null;

    }

    /**
     * Reads the actor section of a level. For each id the type decides the object: pooled types
     * only store their record and share the pool, while the rest are live at once and read their
     * record through loadConfig. Records follow one another in the stream, so they are read in id
     * order.
     */
    static void initActors() throws Exception {
        GameCanvas.ensureEdgeActors();
        actorCount = GameCanvas.readShort();
        // The second short is read only to move past it.
        GameCanvas.readShort();

        actors = new Actor[actorCount];
        actorData = new short[actorCount * 10];
        actorExtra = new short[actorCount][];
        actorTypes = new byte[actorCount];
        actorStates = new byte[actorCount];
        actorGroups = new byte[actorCount];
        spawned = new boolean[actorCount];

        if (GameCanvas.levelIndex < 11) {
        }

        // The pool has 25 slots whatever the level.
        poolSize = 25;
        pool = new Actor[poolSize];
        poolCursor = 0;
        poolSlots = new int[poolSize];
        // init pool to empty
        for (int i = 0; i < poolSlots.length; i++) {
            poolSlots[i] = -1;
        }
        // Counts the pool objects placed so far.
        int i = 0;
        activeActors = new Actor[50];

        for (int i1 = 0; i1 < actorCount; i1++) {
            short typeId = GameCanvas.readShort();
            // isPooled reads actorTypes, so the type is stored before that test. actorTypes keeps
            // the low byte of the short.
            actorTypes[i1] = (byte) typeId;
            Actor actor;
            switch (typeId) {
                case 0:
                case 1:
                case 2:
                    // Types 0 to 2 are the player; if a level lists more than one, player refers
                    // to the last.
                    Actor.player = new PlayerController();
                    actor = Actor.player;
                    break;
                case 13:
                    actor = cameraActor = new Actor();
                    break;
                case 34:
                    actor = secondaryActor = new Actor();
                    break;
                default:
                    actor = new Actor();
                    break;
            }
            if (isPooled(i1)) {
                loadActorData(i1);
                // Pooled ids beyond the 25th still have their record stored but add no object,
                // since all pooled ids share the 25 slots.
                if (i < poolSize) {
                    pool[i++] = actor;
                }
                // Stored state 1 lets updateActors acquire and activate the id once its box comes
                // on screen.
                actorStates[i1] = 1;
            } else {
                spawned[i1] = true;
                actors[i1] = actor;
                actor.index = i1;
                actor.type = typeId;
                // loadConfig writes actorData at index * 10, so index is set first.
                actor.loadConfig();
            }
        }
        // acquire may hand out any free slot, so a level with fewer pooled actors fills the rest.
        while (i < poolSize) {
            pool[i++] = new Actor();
        }
        // sceneActor is created per level and is not part of actors.
        sceneActor = new Actor();
        // sparkles exists only in free-moving mode, so updateSparkles and paintSparkles may run only
        // then.
        if (GameCanvas.isFreeMoveMode()) {
            sparkles = new int[16];
        }
    }

    /**
     * Moves four sparkles that rise from the bottom of the view. A free record gets phase 1 or 2,
     * an x 10 pixels in from the view sides and a y from the bottom edge to 10 below it; a live
     * one drifts sideways and rises 5 to 8 pixels per call. It needs sparkles, so only free-moving
     * mode may call it.
     */
    public static void updateSparkles() {

        for (int i = 0; i < 4; i++) {
            if (sparkles[4 * i + 0] == 0) {
                sparkles[4 * i + 0] = GameCanvas.randomRange(1, 2);
                sparkles[4 * i + 1] = GameCanvas.randomRange(GameCanvas.cameraBounds[0] + 10,
                        GameCanvas.cameraBounds[2] - 10);
                sparkles[4 * i + 2] = GameCanvas.randomRange(GameCanvas.cameraBounds[3],
                        GameCanvas.cameraBounds[3] + 10);
                sparkles[4 * i + 3] = 0;
            } else {
                // set the dx randomly
                int dx = GameCanvas.randomRange(-10, 10);
                // set the dy randomly
                int dy = GameCanvas.randomRange(-8, -5);
                sparkles[4 * i + 1] += dx;
                sparkles[4 * i + 2] += dy;
                // Records 1 for dx above 0 and -1 otherwise, including 0.
                sparkles[4 * i + 3] = dx > 0 ? 1 : -1;
                // out of view: free the slot
                if (!GameCanvas.isInRange(sparkles[4 * i + 1], GameCanvas.cameraBounds[0],
                        GameCanvas.cameraBounds[2]) || sparkles[4 * i + 2] < GameCanvas.cameraBounds[1]) {
                    sparkles[4 * i + 0] = 0;
                }
            }
        }
    }

    /**
     * Draws each live sparkle as a white 4 by 4 ring in screen coordinates. Phase 1 adds a dot at
     * the upper left inside the ring and phase 2 at the upper right, which is the only difference
     * between them.
     */
    public static void paintSparkles(Graphics graphics) {
        for (int i = 0; i < 4; i++) {
            if (sparkles[4 * i + 0] != 0) {
                int x = sparkles[4 * i + 1] - GameCanvas.cameraX;
                int y = sparkles[4 * i + 2] - GameCanvas.cameraY;
                graphics.setColor(0xffffff);
                graphics.drawLine(x + 1, y, x + 2, y);
                graphics.drawLine(x + 1, y + 3, x + 2, y + 3);
                graphics.drawLine(x, y + 1, x, y + 2);
                graphics.drawLine(x + 3, y + 1, x + 3, y + 2);
                if (sparkles[4 * i + 0] == 1) {
                    graphics.drawLine(x + 1, y + 1, x + 1, y + 1);
                } else {
                    graphics.drawLine(x + 2, y + 1, x + 2, y + 1);
                }
            }
        }
    }

    /**
     * Defines the lanes used in auto-scrolling mode. With start 100, count 4 and step 12, rangeEnd
     * is 136 and the fixed ends are 25600 and 34816. count must be at least 1, or rangeEnd falls
     * below rangeStart.
     */
    public static void setRange(int start, int count, int step) {
        rangeCount = count;
        rangeStep = step;
        rangeStart = start;
        rangeEnd = start + (rangeCount - 1) * rangeStep;
        rangeStartFixed = rangeStart << 8;
        rangeEndFixed = rangeEnd << 8;
    }

    /**
     * Starts scene anim on this actor. Keyframe 0 of layer 0 gives the player position and
     * keyframe 0 of layer 1 the camera point. Bits 1 and 2 of sceneFlags are kept in flags 512 and
     * 2048. flipMode is reused as the scene mode: 0 plays keyframes at once, 1 first pans the
     * camera.
     */
    final void enterScene(final int anim) {
        // facingLeft stays true while sceneActor runs a scene; advanceScene sets it back to false
        // at the end.
        facingLeft = true;

        this.anim = anim;
        frame = 0;
        frameTick = 0;
        // Layer 0's first keyframe gives the player's point, kept in targetX and targetY, and
        // layer 1's the camera point, kept in posX and posY.
        byte[] data = GameCanvas.layerData[this.anim][0];
        targetX = readAnchorX(data, 0);
        targetY = readAnchorY(data, 0);
        byte[] data1 = GameCanvas.layerData[this.anim][1];
        posX = readAnchorX(data1, 0);
        posY = readAnchorY(data1, 0);

        setFlag(512, (GameCanvas.sceneFlags[this.anim] & 1) != 0);
        setFlag(2048, (GameCanvas.sceneFlags[this.anim] & 0x2) != 0);

        // With neither option set, the player is placed and the camera pointed and moved there at
        // once.
        if (!hasFlag(512) && !hasFlag(2048)) {
            flipMode = 0;
            player.setPosition(targetX, targetY);
            canvas.setTouchPoint(posX, posY);
            GameCanvas.smoothCamera = false;
        } else {
            flipMode = 1;
        }
        // The slide stops for the scene and is restarted when advanceScene finishes.
        GameCanvas.slideOffset = 0;
        GameCanvas.slideIn = false;
    }

    /**
     * Mode 1 waits for the camera through trackScene; mode 0 plays keyframes.
     */
    final void playScene() {
        if (flipMode == 0) {
            advanceScene();
            return;
        }
        trackScene();
    }

    /**
     * The pan is over only when the camera sits exactly at posX - 88, posY - 90; the player is
     * then placed and keyframe playback begins with the next call.
     */
    final void trackScene() {
        if (GameCanvas.cameraX == posX - 88 && GameCanvas.cameraY == posY - 90) {
            flipMode = 0;
            player.setPosition(targetX, targetY);
            return;
        }
        // Without flag 512 the player keeps running its own type update while the camera pans;
        // with flag 2048 the camera is steered to the scene point each tick.
        if (!hasFlag(512)) {
            player.updateByType();
        }
        if (hasFlag(2048)) {
            canvas.setTouchPoint(posX, posY);
        }
    }

    /**
     * Plays one tick of every layer. A layer's data is 8-byte keyframes: start tick, anim, x in
     * bytes 3 and 4, y in bytes 5 and 6 and flag bits in byte 7. Start ticks are signed bytes, and
     * each layer drives the actor named by layerActorIds.
     */
    final void advanceScene() {
        for (int i = 0; i < GameCanvas.sceneLayerCounts[anim]; i++) {
            int key = 0;
            byte[] data = GameCanvas.layerData[anim][i];
            // Counts the keyframes that have started. With starts 0, 10 and 30 at frameTick 12,
            // key stops at 2; at frameTick 40 it stops at the key count.
            while (frameTick - data[key * 8 + 0] >= 0) {
                key++;
                if (key >= GameCanvas.layerKeyCounts[anim][i]) {
                    break;
                }
            }
            int elapsed;
            // After the decrement key is the last started keyframe, so frameTick 12 gives key 1
            // and elapsed 2; -1 means the layer has not started and it is skipped.
            if (key <= GameCanvas.layerKeyCounts[anim][i] && --key >= 0
                    && (elapsed = frameTick - data[key * 8 + 0]) >= 0) {
                Actor actor = actors[GameCanvas.layerActorIds[anim][i]];
                // elapsed 0 is the keyframe's first tick: the actor is activated and given the
                // keyframe's anim, position and flags. Later ticks only add the speed set here.
                if (elapsed == 0) {
                    actor.activate();
                    // Bonus actors shift both anim indices by bonusAnimShift, the same shift
                    // initFromData applies for their variant.
                    if (actor.isBonus()) {
                        actor.playAnim(data[key * 8 + 1] + PlayerController.bonusAnimShift,
                                data[key * 8 + 1] + PlayerController.bonusAnimShift, !hasSceneFlag(data, key, 0x10));
                    } else {
                        actor.playAnim(data[key * 8 + 1], data[key * 8 + 1], !hasSceneFlag(data, key, 0x10));
                    }
                    actor.setPosition(readAnchorX(data, key), readAnchorY(data, key));
                    // Flag bits: 0x1 faces left, 0x2 clears flag 8 so paint stops drawing the
                    // actor, 0x20 sets state 5, 0x4 removes it, and 0x10 makes the anim play once.
                    actor.facingLeft = hasSceneFlag(data, key, 0x1);
                    if (hasSceneFlag(data, key, 0x2)) {
                        actor.flags &= ~8;
                    }
                    if (hasSceneFlag(data, key, 0x20)) {
                        actor.setActorState(5);
                    }
                    if (hasSceneFlag(data, key, 0x4)) {
                        actor.setActorState(4);
                    }

                    // Speed is chosen so the actor covers the gap to the next keyframe in the
                    // ticks between the two starts: x 100 to 140 over 10 ticks gives (40 << 8) /
                    // 10 = 1024, 4 pixels a tick. Start ticks must rise strictly, or span is 0.
                    // The last keyframe leaves speed unchanged.
                    if (key < GameCanvas.layerKeyCounts[anim][i] - 1) {
                        int nextX = readAnchorX(data, key + 1);
                        int nextY = readAnchorY(data, key + 1);
                        int span = data[(key + 1) * 8 + 0] - data[key * 8 + 0];
                        actor.speedX = (nextX - actor.posX << 8) / span;
                        actor.speedY = (nextY - actor.posY << 8) / span;
                    }
                } else {
                    // Between keyframes movement works on sub-positions, so fractional speeds add
                    // up across ticks.
                    actor.setSubPosition(actor.subX + actor.speedX, actor.subY + actor.speedY);
                }
            }
        }
        // sceneLengths holds the scene length in ticks. At the end the player's hold is dropped, the
        // slide restarts and everything is redrawn; bit 0x4 of sceneFlags also switches the game
        // state.
        if (++frameTick >= GameCanvas.sceneLengths[anim]) {
            facingLeft = false;
            player.frozen = false;
            GameCanvas.slideOffset = 0;
            GameCanvas.slideIn = true;
            GameCanvas.redrawFlags = 31;

            if ((GameCanvas.sceneFlags[anim] & 0x4) != 0) {
                GameCanvas.setState(22);
            }
        }
        // The camera follows cameraActor each scene tick with smoothing off, so it jumps straight
        // there.
        cameraActor.setCameraTarget();
        GameCanvas.smoothCamera = false;
    }

    /**
     * x is the unsigned 16-bit value in bytes 3 and 4 of keyframe i.
     */
    static int readAnchorX(byte[] data, int i) {
        return GameCanvas.readUnsignedShort(data, i * 8 + 3);
    }

    static int readAnchorY(byte[] data, int i) {
        return GameCanvas.readUnsignedShort(data, i * 8 + 5);
    }

    /**
     * Tests a bit of keyframe i's flag byte.
     */
    static boolean hasSceneFlag(byte[] data, int i, int flag) {
        return (data[i * 8 + 7] & flag) != 0;
    }

    /**
     * A negative anim is ignored. The loop bit and nextAnim are updated even when anim is already
     * playing, but setAnimIfChanged restarts frames only for a new anim; advanceFrame switches to
     * nextAnim when this one ends.
     */
    void playAnim(int anim, int nextAnim, boolean loop) {
        if (anim < 0) {
            return;
        }
        this.nextAnim = nextAnim;
        setFlag(0x4000, loop);
        setAnimIfChanged(anim);
    }

    /**
     * Puts the actor in state 7. With loop true, bit 0x40000 makes advanceFrame remove the actor
     * when the anim ends; with false the anim ends like any non-looping one.
     */
    final void playSequence(int anim, boolean loop) {
        if (anim < 0) {
            return;
        }
        nextAnim = anim;
        setActorState(7);
        setFlag(0x40000, loop);
        setAnimIfChanged(anim);
    }

    final boolean hasAnyFlag(int mask) {
        // mask & ~0 equals mask, so this is the same test as hasFlag.
        return (flags & (mask & ~0)) != 0;
    }

    final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    final void setFlag(int flag, boolean flag2) {
        if (flag2) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }

    /**
     * Samples three tiles one pixel below the box: the middle and each side moved in by 5 pixels,
     * or 0 in free-moving mode.
     */
    final void updateGroundSamples() {
        int x0 = box[0];
        int x1 = box[2];
        int bottom = box[3];
        int x2 = (x0 + x1) / 2;
        int inset = 5;

        if (GameCanvas.isFreeMoveMode()) {
            inset = 0;
        }
        // bottom + 1 is the first pixel row under the box.
        groundSamples[0] = canvas.getTileAtPixel(x2, bottom + 1);
        groundSamples[1] = canvas.getTileAtPixel(x0 + inset, bottom + 1);
        groundSamples[2] = canvas.getTileAtPixel(x1 - inset, bottom + 1);
    }

    /**
     * In auto-scrolling mode y is height over the lane, with the ground at 0 and negative values in the
     * air. Unless attached to an edge, posY >= 0 means grounded there. Elsewhere an actor moving
     * upward is never grounded. Otherwise any sampled plain tile grounds it, or else the result of
     * the edge test. updateGroundSamples must have run first.
     */
    final boolean isGrounded() {
        // The rules are checked in order: auto-scrolling mode, free-moving mode, then the tile
        // samples.
        if (GameCanvas.isAutoScrollMode()) {
            if (hasFlag(0x400000)) {
                // While attached to an edge, grounded follows the below-edge flag.
                return hasFlag(32768);
            } else {
                if (posY >= 0) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        if (GameCanvas.isFreeMoveMode()) {
            return true;
        }
        // A speed of 0 counts as not rising, so standing actors are tested.
        if (speedY >= 0) {
            if (GameCanvas.isPlainTile(groundSamples[1]) || GameCanvas.isPlainTile(groundSamples[0])
                    || GameCanvas.isPlainTile(groundSamples[2])) {
                return true;
            }
            if (hasFlag(0x400000)) {
                return hasFlag(32768);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Refreshes flags 0x400000 (attached to an edge), 32768 (below the attached edge) and 2048
     * (grounded) in that order, because isGrounded reads the first two. Tile samples are skipped
     * in auto-scrolling mode, where isGrounded does not use them.
     */
    void updateCollision() {
        if (!GameCanvas.isAutoScrollMode()) {
            updateGroundSamples();
        }

        // A lane change since the last stepMovement prevents attaching this tick.
        if (lastRow == row) {
            setFlag(0x400000, canvas.attachToEdge(this));
        } else {
            setFlag(0x400000, false);
        }

        if (hasFlag(0x400000)) {
            // Attaching to an edge also sets flag 512.
            setFlag(512, true);
            setFlag(32768, canvas.isBelowEdge(posX, posY, this));
        } else {
            setFlag(32768, false);
        }

        setFlag(2048, isGrounded());
    }

    /**
     * The box is recomputed only with a sprite; without one it keeps its last values. flipMode is
     * refreshed from facingLeft first, so the bounds match the drawn facing.
     */
    final void syncBox() {
        if (sprite == null) {
            return;
        }

        flipMode = facingLeft ? 1 : 0;
        sprite.getBounds(box, anim, frame, flipMode);
        box[0] += posX;
        box[2] = posX + box[2];
        box[3] = posY + box[3];
        box[1] += posY;
    }

    /**
     * Like syncBox but into a caller's rect at dx, dy, using the current flipMode and leaving the
     * actor unchanged.
     */
    final void syncBoxTo(int[] rect, int dx, int dy, int mode) {
        if (sprite == null) {
            return;
        }

        sprite.getBounds(rect, anim, frame, flipMode);

        rect[0] = rect[0] + dx;
        rect[2] = rect[2] + dx;

        rect[1] = rect[1] + dy;
        rect[3] = rect[3] + dy;

        // apply boundary corrections
        if ((mode & 0x1) != 0) {
            rect[0] = rect[0] + (dx - rect[0]);
        } else if ((mode & 0x2) != 0) {
            rect[2] = rect[2] - (rect[2] - dx);
        }
    }

    /**
     * Uses getFrameBounds and facingLeft rather than flipMode, so it can differ from box.
     */
    final void syncAttackBox() {
        if (sprite == null) {
            return;
        }

        sprite.getFrameBounds(attackBox, anim, frame, facingLeft);
        attackBox[0] += posX;
        attackBox[2] = posX + attackBox[2];
        attackBox[3] = posY + attackBox[3];
        attackBox[1] += posY;
    }

    /**
     * y includes depth, matching where paint draws the actor.
     */
    final void updateBounds() {
        hitTop = posY + posZ + offTop;
        hitBottom = posY + posZ + offBottom;
        hitLeft = posX + offLeft;
        hitRight = posX + offRight;
    }

    /**
     * Touching a camera edge counts as on screen. It reads the static hit rectangle, so
     * updateBounds or isStoredOnScreen must run just before.
     */
    final static boolean isOnScreen() {
        if (GameCanvas.cameraBounds[2] < hitLeft) {
            return false;
        }
        if (GameCanvas.cameraBounds[0] > hitRight) {
            return false;
        }
        if (GameCanvas.cameraBounds[3] < hitTop) {
            return false;
        }
        if (GameCanvas.cameraBounds[1] > hitBottom) {
            return false;
        }
        return true;
    }

    /**
     * Tests the given rectangle against the static hit rectangle, not the camera; an empty or
     * inverted rectangle on either side gives false.
     */
    final static boolean overlapsView(int comp1[]) {
        if (!(comp1[0] < comp1[2] && comp1[1] < comp1[3] && hitLeft < hitRight && hitTop < hitBottom)) {
            return false;
        }
        if (comp1[2] < hitLeft) {
            return false;
        }
        if (comp1[0] > hitRight) {
            return false;
        }
        if (comp1[3] < hitTop) {
            return false;
        }
        if (comp1[1] > hitBottom) {
            return false;
        }
        return true;
    }

    /**
     * Edges are inclusive: [0,0,10,10] and [10,0,20,10] overlap because 10 is not below 10. An
     * empty or inverted rectangle never overlaps.
     */
    final static boolean overlaps(int comp1[], int comp2[]) {
        if (!(comp1[0] < comp1[2] && comp1[1] < comp1[3] && comp2[0] < comp2[2] && comp2[1] < comp2[3])) {
            return false;
        }
        if (comp1[2] < comp2[0]) {
            return false;
        }
        if (comp1[0] > comp2[2]) {
            return false;
        }
        if (comp1[3] < comp2[1]) {
            return false;
        }
        if (comp1[1] > comp2[3]) {
            return false;
        }
        return true;
    }

    /**
     * Inclusive on all four sides, with no emptiness check.
     */
    final static boolean containsPoint(int comp1[], int px, int py) {
        if (px > comp1[2]) {
            return false;
        }
        if (px < comp1[0]) {
            return false;
        }
        if (py > comp1[3]) {
            return false;
        }
        if (py < comp1[1]) {
            return false;
        }
        return true;
    }

    /**
     * Order: the player's loop update, each active actor that is not a bonus actor or type 12 or
     * 50, the player's type update, then types 12 and 50, so those two run after the player has
     * moved this tick. Bonus actors are not updated here. The loops read activeCount on each pass,
     * so entries appended during the update are reached too.
     */
    public static void updateEnabled() {
        player.updateLoop();

        for (int i = 0; i < activeCount; i++) {
            Actor actor;
            if (!(actor = activeActors[i]).isBonus() && actor.type != 0xc && actor.type != 0x32) {
                actor.updateByType();
            }
        }
        player.updateByType();
        for (int i = 0; i < activeCount; i++) {
            Actor actor;
            if ((actor = activeActors[i]).type == 0xc || actor.type == 0x32) {
                actor.updateByType();
            }
        }
    }

    /**
     * Restores actors after a full restart (reset false) or a respawn at a checkpoint (reset
     * true). Groups act as checkpoints: an actor stamped with group 0 or the current checkpointCounter is
     * restored, while one stamped with an older value stays as it was. The player is always
     * restored.
     */
    public static void resetActors(boolean reset) {
        // Copied over params to zero all nine slots.
        int[] zero = new int[9];
        loopMode = false;
        Actor actor;
        if (!reset) {
            GameCanvas.rewardTotal = 0;
        }
        for (int i = 0; i < Actor.actorCount; i++) {
            if (isPooled(i)) {
                // On a respawn a pooled id with an older nonzero stamp is stored as removed;
                // otherwise it goes back to waiting with no group.
                if (reset && actorGroups[i] != 0 && actorGroups[i] != GameCanvas.checkpointCounter) {
                    actorStates[i] = 4;
                } else {
                    actorGroups[i] = 0;
                    actorStates[i] = 1;
                }
            } else {
                actor = actors[i];
                // Restored permanent actors get zeroed params and their record fields; the others
                // keep their current fields.
                if (!reset || actor.group == 0 || actor.group == GameCanvas.checkpointCounter || i == player.index) {
                    System.arraycopy(zero, 0, actor.params, 0, 9);
                    actor.initFromData();
                }
            }
        }
        // A second pass, so every restored actor has its record fields back before any resetState
        // reads another actor, as the type 25 setup reads its centre actor's position and config.
        for (int i = 0; i < Actor.actorCount; i++) {
            if (isPooled(i)) {
                // On a full restart rewardTotal is recounted. A type 3 actor counts 1 with anim 0
                // and 5 with anim 2. Pooled ones use the stored initial anim; the others count
                // only when config[2] has the bit of difficulty.
                if (!reset && actorTypes[i] == 3) {
                    short s;
                    if ((s = actorData[i * 10 + 2]) == 0) {
                        GameCanvas.rewardTotal++;
                    } else if (s == 2) {
                        GameCanvas.rewardTotal += 5;
                    }
                }
            } else {
                actor = actors[i];
                // The anim tested here is the stored one that initFromData set in the first pass.
                if (!reset && actor.type == 3 && (actor.config[2] & (1 << GameCanvas.difficulty)) != 0) {
                    if (actor.anim == 0) {
                        GameCanvas.rewardTotal++;
                    } else if (actor.anim == 2) {
                        GameCanvas.rewardTotal += 5;
                    }
                }
                if (!reset || actor.group == 0 || actor.group == GameCanvas.checkpointCounter || i == player.index) {
                    actor.resetState();
                }
            }
        }
        if (!reset) {
            // A full restart begins checkpoint groups again at 1.
            GameCanvas.checkpointCounter = 1;
        }
    }

    /**
     * Builds the hit rectangle from the stored record without an object: the y offsets are added
     * to y plus row * rangeStep. Bit 0 of the stored flags mirrors x, so with x 200 and offsets -8
     * and 12 the box spans 192 to 212 normally and 188 to 208 mirrored.
     */
    public static boolean isStoredOnScreen(int id) {
        int b = id * 10;
        int baseY = actorData[b + 3] * rangeStep;
        short s1 = actorData[b + 4];
        short s2 = actorData[b + 5];
        short s3 = actorData[b + 6];
        short s4 = actorData[b + 7];
        short s5 = actorData[b + 8];
        short s6 = actorData[b + 9];

        hitTop = s2 + baseY + s4;
        hitBottom = s2 + baseY + s6;
        if ((actorData[b] & 1) == 0) {
            hitLeft = s1 + s3;
            hitRight = s1 + s5;
        } else {
            hitLeft = s1 - s5;
            hitRight = s1 - s3;
        }

        return isOnScreen();
    }

    /**
     * Flag 4 keeps an actor in play and flag 2 keeps it out, before any screen test.
     */
    public final boolean isInPlay() {
        if ((flags & 4) != 0) {
            return true;
        }
        if ((flags & 2) != 0) {
            return false;
        }
        updateBounds();
        // An orbiting type 25 (config[1] at 0 or above) copies the state of its centre actor and
        // is in play only while that actor is in state 2; in anim 12 off screen it is removed
        // first.
        if (type == 0x19) {
            if (anim == 12 && !isOnScreen()) {
                setActorState(4);
            }
            short s;
            if ((s = config[1]) >= 0) {
                setActorState(actors[s].state);
                if (state == 2) {
                    return true;
                }
                return false;
            }
        }
        return isOnScreen();
    }

    /**
     * Draws the actor straight onto the screen graphics at posX, posY, only in state 2; types 0 to
     * 2 request a redraw bit first. An actor kept in play by flag 4 returns to state 1 once its
     * anim has finished.
     */
    final void drawStatusSprite(boolean keepActive) {
        if (keepActive) {
            return;
        }
        if (state != 2) {
            return;
        }
        switch (type) {
            case 0:
                GameCanvas.requestRedraw(16);
                break;
            case 1:
                GameCanvas.requestRedraw(2);
                break;
            case 2:
                GameCanvas.requestRedraw(8);
                break;
            default:
                break;
        }
        drawOnScreen();
        if (isAnimFinished() && (flags & 4) != 0) {
            setActorState(1);
        }
    }

    /**
     * Skips removed actors and those in state 5. targetX and targetY take the position before this
     * tick's move, and flag 4096 is cleared so tile collision runs only when the behaviour sets it
     * again.
     */
    void updateByType() {
        if (state == 4 || state == 5) {
            return;
        }
        targetX = this.posX;
        targetY = this.posY;
        setFlag(4096, false);
        switch (type) {
            case 3:
                behaveCollectible();
                return;
            case 4:
                return;
            case 5:
                behaveSmashable();
                return;
            case 7:
                behaveTrigger();
                return;
            case 8:
                behaveRope();
                return;
            case 9:
                behaveDoor();
                return;
            case 10:
                behaveCarrier();
                return;
            case 11:
                behaveStep();
                return;
            case 12:
            case 50:
                behaveLink();
                return;
            case 14:
                behaveSwitch();
                return;
            case 15:
                behaveFollow();
                return;
            case 16:
            case 35:
                behaveObstacle();
                return;
            case 18:
                behaveSway();
                return;
            case 25:
                // Type 25 orbits when config[1] names a centre actor and charges otherwise.
                if (config[1] >= 0) {
                    behaveOrbit();
                    return;
                }
                behaveCharge();
                return;
            case 26:
                behaveBoss();
                return;
            case 27:
                behaveTimedOpen();
                return;
            case 29:
                behaveDash();
                return;
            case 30:
                behaveFlyer();
                return;
            case 34:
                behaveTank();
                return;
            case 36:
                // Type 36 is a catcher for config[0] 0 or 1 and a jumper for 2; other values do
                // nothing.
                if (config[0] != 0 && config[0] != 1) {
                    if (config[0] == 2) {
                        behaveJumper();
                        return;
                    }
                    break;
                }
                behaveCatcher();
                return;
            case 37:
                behaveWatch();
                return;
            case 38:
                behaveToggle();
                return;
            case 39:
                behaveLaunch();
                return;
            case 40:
                behaveBarrier();
                return;
            case 42:
                behaveSave();
                return;
            case 43:
                behaveWalker();
                return;
            case 44:
                behaveShuttle();
                return;
            case 45:
                behaveBreakable();
                return;
            case 47:
                behaveTrap();
                return;
            case 51:
                behaveGate();
                break;
            default:
                break;
        }
    }

    /**
     * Keeps one axis between min and max, bouncing at the ends, and returns true while it bounces,
     * pauses or plays the turn anim. Example: range 100 to 200, posX 205 and speedX 512 with
     * waitTime 1: x snaps to 200, speed becomes -512 and is saved, speed is 0 for one call, then
     * -512 returns and the facing flips.
     */
    final boolean checkBoundary(int min, int max, int waitTime, int animId, boolean checkX) {
        boolean result = false;

        int v;
        int dest;
        if (checkX) {
            // v is 1 outside the range; dest is the nearer end, min when below it.
            v = posX >= min && posX <= max ? 0 : 1;
            dest = posX < min ? min : max;
        } else {
            v = posY >= min && posY <= max ? 0 : 1;
            dest = posY < min ? min : max;
        }

        if (v != 0) {
            result = true;
            if (checkX) {
                setPosition(dest, posY);
                speedX *= -1;
            } else {
                setPosition(posX, dest);
                speedY *= -1;
            }
            // With a pause the reversed speed waits in savedSpeed and the facing flips when the
            // pause ends; without one, the x facing flips at once.
            if (waitTime > 0) {
                waitTimer = waitTime;
                savedSpeed = checkX ? speedX : speedY;
                if (checkX) {
                    speedX = 0;
                } else {
                    speedY = 0;
                }
            } else if (checkX) {
                facingLeft = !facingLeft;
            }
            // The current anim is saved so it can resume after the turn anim.
            if (animId != -1) {
                savedAnim = anim;
                playAnim(animId, animId, false);
            }
        } else if (waitTime > 0 && waitTimer != 0) {
            result = true;
            if (--waitTimer == 0) {
                if (checkX) {
                    speedX = savedSpeed;
                    facingLeft = !facingLeft;
                } else {
                    speedY = savedSpeed;
                }
            }
        } else if (animId != -1 && anim == animId) {
            result = true;
            if (isAnimFinished()) {
                result = false;
                playAnim(savedAnim, savedAnim, true);
            }
        }
        return result;
    }

    /**
     * Flag 0x100000 is held while an attacking player's attack box overlaps, and 0x200000 is set
     * only on the first tick of each such overlap. Tick 1 of a hit sets both, tick 2 keeps
     * 0x100000 and clears 0x200000, and a tick without overlap clears both.
     */
    final void updatePlayerHit() {
        setFlag(0x200000, false);
        if (player.isAttacking() && overlaps(player.attackBox, box)) {
            setFlag(0x200000, !hasFlag(0x100000));
            setFlag(0x100000, true);
            return;
        }
        setFlag(0x100000, false);
    }

    /**
     * Reads a permanent actor's record: ten shorts into actorData at index * 10, then the config
     * shorts. index must be set first.
     */
    final void loadConfig() throws Exception {
        byte count = GameCanvas.readByte();

        for (int i = 0; i < 10; i++) {
            actorData[index * 10 + i] = GameCanvas.readShort();
        }

        config = new short[count];

        for (int i = 0; i < count; i++) {
            config[i] = GameCanvas.readShort();
        }
    }

    final void initFromData() {
        // flags takes the stored first short as is, so bits such as 1 (facing left, read by
        // resetState) and 8 (drawn) come from the level data.
        flags = actorData[index * 10 + 0];
        variant = actorData[index * 10 + 1];
        anim = actorData[index * 10 + 2];
        frame = 0;
        flipMode = 0;

        nextAnim = anim;

        row = actorData[index * 10 + 3];
        // Depth of the stored row's lane: with rangeStart 100, step 12 and row 2 it is 124.
        posZ = rangeStart + row * rangeStep;

        posX = actorData[index * 10 + 4];
        posY = actorData[index * 10 + 5];

        // Bonus variants shift both anim indices: by 0 for 17, 36 for 18 and 57 for 19.
        // bonusAnimShift is static, so it keeps the shift of the last bonus actor loaded.
        if (isBonus()) {
            PlayerController.bonusAnimShift = 0;
            if (variant == 18) {
                PlayerController.bonusAnimShift = 36;
            } else if (variant == 19) {
                PlayerController.bonusAnimShift = 57;
            }
            anim += PlayerController.bonusAnimShift;
            nextAnim += PlayerController.bonusAnimShift;
        }
        // In auto-scrolling mode y becomes height above the lane, with the ground at 0. Bonus and type
        // 34 actors start on the ground.
        if (GameCanvas.isAutoScrollMode()) {
            if (!isBonus() && this.type != 34) {
                posY -= posZ;
            } else {
                posY = 0;
            }
        }

        // Syncs the sub-positions and box, and in auto-scrolling mode clamps depth and recomputes
        // row.
        setPositionZ(posX, posY, posZ);

        // Box offsets for updateBounds, relative to posX and to posY + posZ.
        offLeft = actorData[index * 10 + 6];
        offTop = actorData[index * 10 + 7];
        offRight = actorData[index * 10 + 8];
        offBottom = actorData[index * 10 + 9];
    }

    /**
     * Sets up an actor from arguments instead of a stored record. Variant -1 leaves sprite unset,
     * nextAnim -1 means no chained anim, and flags are cleared last.
     */
    final void setupActor(int variant, int anim, int type, int x, int y) {
        this.anim = anim;
        this.variant = variant;
        nextAnim = -1;
        this.type = type;
        if (this.variant != -1) {
            this.sprite = GameCanvas.spriteSets[this.variant];
            setAnimIfChanged(this.anim);
        }
        setActorState(1);
        posX = x;
        posY = y;
        flags = 0;
    }

    /**
     * Puts an actor into its starting state after initFromData: sprite from variant (none for -1),
     * state 1, looping anims, facing from flag bit 1, flags 512 and 1024 set, box synced and
     * motion zeroed, then setup by type. Most cases return; types 5 and 6 break out to mark their
     * box tiles with 0.
     */
    void resetState() {
        targetX = posX;
        targetY = posY;

        if (variant != -1) {
            this.sprite = GameCanvas.spriteSets[this.variant];
            setAnimIfChanged(this.anim);
        } else {
            this.sprite = null;
        }

        setActorState(1);

        setFlag(0x4000, true);
        setFlag(0x40000, false);
        // Flag bit 1 comes from the stored record, so the level data sets the starting facing.
        facingLeft = hasAnyFlag(1);
        setFlag(4096, false);
        setFlag(512, true);
        setFlag(1024, true);

        syncBox();

        speedY = 0;
        speedX = 0;
        accelY = 0;
        accelX = 0;

        // Type 34 keeps count, which bringInTank sets.
        if (this.type != 34) {
            count = 0;
        }
        // Only the field is cleared; actorGroups keeps the stamp that resetActors and loadState
        // use.
        group = 0;

        switch (type) {
            case 0:
            case 1:
            case 2:
                player.frozen = false;
                player.freezeTimer = 0;
                return;
            case 3:
                // checkUnlocked removes the actor when config[2] lacks the bit for difficulty.
                if (checkUnlocked(config[2])) {
                    initPhaseFromAnim();
                    return;
                }
                return;
            case 4:
                snapToGrid();
                return;
            case 5:
                params[0] = 0;
                break;
            case 6:
                break;
            case 7:
                initTrigger();
                return;
            case 8:
                // Rope: params[0] remembers the home y and params[4] is the phase; the player's
                // params[4] is cleared too.
                params[0] = posY;
                ((Actor) player).params[4] = 0;
                params[3] = -1;
                params[4] = 0;
                // With its group forced to -1, a respawn restores this rope only when
                // checkpointCounter equals -1.
                setGroup((byte) -1, true);
                return;
            case 9:
                return;
            case 10:
                saveHomePos();
                return;
            case 11:
                // Type 11: count hits to defeat, patrol speed config[1] pixels a tick, home x and
                // y in params[1] and params[2], and phase 1.
                count = config[5];
                speedX = config[1] << 8;
                params[1] = posX;
                params[2] = posY;
                params[0] = 1;
                return;
            case 14:
                return;
            case 15:
                initFollow();
                return;
            case 16:
            case 35:
                initObstacle();
                return;
            case 18:
                if (anim == 0) {
                    // The type 18 actor in anim 0 becomes leaderActor.
                    leaderActor = this;
                    params[0] = 2;
                    return;
                }
                return;
            case 25: {
                short s;
                // Orbit setup over half = 8 ring points. params[0] is the start point, params[1]
                // and params[2] the centre actor's position and params[5] the step direction, +1
                // when that actor's config[1] is 1. Speed covers one step in s1 ticks: point 0 to
                // 1 is dx 53 and dy 22, so s1 10 gives speedX 1356 and speedY 563.
                if ((s = config[1]) >= 0) {
                    int half = walkOffsets.length / 2;
                    params[0] = config[0];
                    params[1] = actors[s].posX;
                    params[2] = actors[s].posY;
                    params[5] = actors[s].config[1] == 1 ? 1 : -1;
                    int i1;
                    // Adding half before the modulo keeps the index non-negative for direction -1:
                    // point 0 gives (0 + 8 - 1) % 8 = 7.
                    int i2 = ((i1 = params[0]) + half + params[5]) % half;
                    int dx = walkOffsets[i2 * 2] - walkOffsets[i1 * 2];
                    int dy = walkOffsets[i2 * 2 + 1] - walkOffsets[i1 * 2 + 1];
                    short s1 = actors[s].config[0];
                    speedX = (dx << 8) / s1;
                    speedY = (dy << 8) / s1;
                    facingLeft = speedX < 0;
                    // params[3] counts down the ticks of the current step and params[4] is the
                    // step length.
                    params[3] = s1;
                    params[4] = s1;
                    setPosition(params[1] + walkOffsets[i1 * 2], params[2] + walkOffsets[i1 * 2 + 1]);
                    return;
                }

                // Charger: phase 0 in params[2], home in params[4] and params[5], moving config[4]
                // pixels a tick toward its facing.
                params[2] = 0;
                params[4] = posX;
                params[5] = posY;
                speedX = facingLeft ? -GameCanvas.abs(config[4]) : GameCanvas.abs(config[4]);
                speedX <<= 8;
                accelY = 0;
                accelX = 0;
                speedY = 0;
                return;
            }
            case 26:
                // Type 26: phase 0, home x and y, and speedY of -config[1] pixels a tick.
                params[0] = 0;
                params[1] = posX;
                params[2] = posY;
                speedY = -(config[1] << 8);
                return;
            case 27:
                if (checkUnlocked(config[5])) {
                    setupPatrol();
                    return;
                }
                return;
            case 30:
                params[0] = 0;
                return;
            case 36:
                if (checkUnlocked(config[9])) {
                    // Type 36: count hits, and a jump range from config[1] tiles left to config[2]
                    // tiles right of the start; at x 320 with 2 and 3 that is 288 to 368.
                    count = config[4];
                    params[0] = 0;
                    params[1] = posX - config[1] * 16;
                    params[2] = posX + config[2] * 16;
                    return;
                }
                return;
            case 37:
            case 38:
                // A type 37 with config[0] 0 marks its tiles every tick in behaveWatch instead.
                if (type == 37 && config[0] == 0) {
                    return;
                }
                syncBox();
                GameCanvas.markTiles(box, 0, false);
                return;
            case 39: {
                short s;
                // Launcher: phase 1 when config[3] names another launcher, phase 4 (a landing pad)
                // otherwise. A negative config[3] leaves the phase as it is.
                if ((s = config[3]) >= 0) {
                    if (actors[s].type == 39) {
                        params[0] = 1;
                        return;
                    }
                    params[0] = 4;
                    return;
                }
                return;
            }
            case 42:
                // A checkpoint that is drawn with a valid anim starts in phase 2, which behaveSave
                // does not act on; others wait in phase 0.
                if (hasFlag(8) && anim >= 0) {
                    params[0] = 2;
                    return;
                }
                params[0] = 0;
                return;
            case 43:
                if (checkUnlocked(config[7])) {
                    startWalker(false);
                    return;
                }
                return;
            case 44:
                initShuttle();
                return;
            case 45:
                initBreakable();
                return;
            default:
                return;
        }
        // Only types 5 and 6 reach this, marking their box tiles with 0.
        GameCanvas.markTiles(box, 0, false);
    }

    /**
     * True when value has the bit of difficulty, otherwise the actor is removed. The shift
     * binds before the &: with difficulty 1, value 6 passes and 5 does not.
     */
    final boolean checkUnlocked(int value) {
        if ((value & 1 << GameCanvas.difficulty) != 0) {
            return true;
        }
        setActorState(4);
        return false;
    }

    /**
     * One tick of motion: acceleration (not for bonus actors), sub-position and depth integration,
     * flags 512 and 1024 set as unblocked, tile collision when flag 4096 is set, collision flags,
     * then edge clamping while attached. lastRow is stored last for the next updateCollision.
     */
    void stepMovement() {
        if (!isBonus()) {
            applyAccel();
        }

        setSubPositionZ(subX + speedX, subY + speedY, subPosZ + speedZ);
        // clampX and clampY clear these when movement is blocked, so they report blocking for this
        // tick only.
        setFlag(512, true);
        setFlag(1024, true);

        if (hasFlag(4096)) {
            moveWithCollision();
        }
        updateCollision();

        if (hasFlag(0x400000)) {
            // While attached to an edge, y comes from clampToEdge.
            posY = canvas.clampToEdge(posX, posY, this);
        }
        setPosition(posX, posY);
        lastRow = row;
    }

    /**
     * Sets the pixel position and rewrites a sub-position only when its pixel differs, so
     * fractional progress within the same pixel is kept: with subX 0x1280 (pixel 18), x 18 keeps
     * it and x 19 gives 0x1300.
     */
    final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        if (subX >> 8 != posX) {
            subX = posX << 8;
        }
        if (subY >> 8 != posY) {
            subY = posY << 8;
        }
        syncBox();
    }

    /**
     * Depth applies only in auto-scrolling mode. It is clamped to the lane range, and row is the lane it
     * lies in, rounded down. A type 15 actor in anim 2 to 5 takes z unclamped and keeps its row.
     */
    final void setPositionZ(int x, int y, int z) {
        setPosition(x, y);
        if (GameCanvas.isAutoScrollMode()) {
            if (type == 15 && anim >= 2 && anim <= 5) {
                posZ = z;
                if (subPosZ >> 8 != posZ) {
                    subPosZ = posZ << 8;
                    return;
                }
            } else {
                posZ = GameCanvas.clamp(z, rangeStart, rangeEnd);
                if (subPosZ >> 8 != posZ) {
                    subPosZ = posZ << 8;
                }
                // Rounds down: with rangeStart 100, step 12 and z 123, row is 23 / 12 = 1.
                row = (posZ - rangeStart) / rangeStep;
            }
        }
    }

    /**
     * Pixels are the sub-position shifted right by 8, which floors negative values: -128 gives
     * pixel -1.
     */
    final void setSubPosition(int x, int y) {
        subX = x;
        subY = y;
        posX = subX >> 8;
        posY = subY >> 8;
        syncBox();
    }

    /**
     * Depth is clamped to the lane range in fixed point.
     */
    final void setSubPositionZ(int x, int y, int z) {
        setSubPosition(x, y);
        if (GameCanvas.isAutoScrollMode()) {
            subPosZ = GameCanvas.clamp(z, rangeStartFixed, rangeEndFixed);
            posZ = subPosZ >> 8;
            // Rounds to the nearest lane, unlike setPositionZ: z 123 with start 100 and step 12
            // gives (123 + 6 - 100) / 12 = 2.
            row = (posZ + (rangeStep >> 1) - rangeStart) / rangeStep;
        }
    }

    /**
     * Returns the x that puts the box's right edge (flag true) or left edge at edge for the given
     * anim and frame, or -1 without a sprite. With bounds -8 to 8 and edge 100, true gives 92 and
     * false 108.
     */
    final int edgeX(int anim, int frame, int flipMode, int edge, boolean flag) {
        if (sprite == null) {
            return -1;
        }
        int[] info = new int[4];

        sprite.getBounds(info, anim, frame, flipMode);
        if (flag) {
            return edge - info[2];
        }
        return edge - info[0];
    }

    /**
     * Returns the y that puts the box's top (flag true) or bottom at edge: with bounds -30 to 0
     * and edge 200, true gives 230 and false 200.
     */
    final int edgeY(int anim, int frame, int flipMode, int edge, boolean flag) {
        if (sprite == null) {
            return -1;
        }
        int[] info = new int[4];
        sprite.getBounds(info, anim, frame, flipMode);
        if (flag) {
            return edge - info[1];
        }
        return edge - info[3];
    }

    /**
     * Steers around blocks. Blocked sideways (512 cleared) but free vertically and moving only
     * sideways, or with flag set and flag2 not, it reads tiles one pixel ahead at the box's top,
     * middle and bottom and sets a vertical speed by tile code. Blocked vertically but free
     * sideways and moving only vertically, or with flag2 and not flag, it sets a sideways speed
     * toward the facing.
     */
    final void applyAutoTurn(boolean flag, boolean flag2) {
        if (!hasFlag(512) && hasFlag(1024)
                && ((speedX != 0 && speedY == 0) || (flag && !flag2))) {
            byte s2 = -1;
            int check2;
            if (facingLeft) {
                check2 = box[0] - 1;
            } else {
                check2 = box[2] + 1;
            }
            byte t3 = canvas.getTileAtPixel(check2, box[1]);
            byte s4 = canvas.getTileAtPixel(check2, box[3]);
            // pick the slope from the tiles ahead
            byte s3;
            // The middle sample wins; when it is -1, the bottom is used if the top is -1 and the
            // top if the bottom is -1. Tile code 0 gives upward speed and 1 downward.
            if ((s3 = canvas.getTileAtPixel(check2, (box[1] + box[3]) / 2)) == -1) {
                if (t3 == -1) {
                    s2 = s4;
                }
                if (s4 == -1) {
                    s2 = t3;
                }
            } else {
                s2 = s3;
            }
            if (s2 == 0) {
                speedY = -0x250;
            } else if (s2 == 1) {
                speedY = 0x250;
            }
        }
        if (!hasFlag(1024) && hasFlag(512)
                && ((speedY != 0 && speedX == 0) || (flag2 && !flag))) {
            speedX = facingLeft ? -0x250 : 0x250;
        }
    }

    // find a plain tile along the top or bottom of a collision box
    static boolean hasPlainTileInRow(int[] rect, boolean top) {
        // Tiles are 16 pixels, so a rectangle from x 20 to 50 covers columns 1 to 3. A plain tile
        // is one isSpecialTile rejects.
        int row = top ? rect[1] / 16 : rect[3] / 16;
        int c0 = rect[0] / 16;
        int c1 = rect[2] / 16;
        for (int c = c0; c <= c1; c++) {
            if (!GameCanvas.isSpecialTile(canvas.getTileType(c, row))) {
                return true;
            }
        }
        return false;
    }

    // find a plain tile along the side of a collision box
    static boolean hasPlainTileInColumn(int[] rect, boolean left) {
        // Same as hasPlainTileInRow for the left or right tile column.
        int col = left ? rect[0] / 16 : rect[2] / 16;
        int r0 = rect[1] / 16;
        int r1 = rect[3] / 16;
        for (int r = r0; r <= r1; r++) {
            if (!GameCanvas.isSpecialTile(canvas.getTileType(col, r))) {
                return true;
            }
        }
        return false;
    }

    // find the vertical edge position
    static int findEdgeV(int[] rect, boolean top, boolean invert, int fallback) {
        int r0 = rect[1] / 16;
        int r1 = rect[3] / 16;
        int c0 = rect[0] / 16;
        int c1 = rect[2] / 16;
        if (top) {
            for (int r = r0; r <= r1; r++) {
                for (int c = c0; c <= c1; c++) {
                    if (invert) {
                        // A plain tile moves on to the next row; reaching the last column means
                        // the whole row passed.
                        if (!GameCanvas.isSpecialTile(canvas.getTileType(c, r))) {
                            break;
                        }
                        if (c == c1) {
                            return r * 16;
                        }
                    } else if (GameCanvas.isSpecialTile(canvas.getTileType(c, r))) {
                        return r * 16;
                    }
                }
            }
        } else {
            for (int r = r1; r >= r0; r--) {
                for (int c = c0; c <= c1; c++) {
                    if (invert) {
                        if (!GameCanvas.isSpecialTile(canvas.getTileType(c, r))) {
                            break;
                        }
                        if (c == c1) {
                            return (r + 1) * 16 - 1;
                        }
                    } else if (GameCanvas.isSpecialTile(canvas.getTileType(c, r))) {
                        return (r + 1) * 16 - 1;
                    }
                }
            }
        }
        return fallback;
    }

    // find the horizontal edge position
    static int findEdgeH(int[] rect, boolean left, boolean invert, int fallback) {
        int r0 = rect[1] / 16;
        int r1 = rect[3] / 16;
        int c0 = rect[0] / 16;
        int c1 = rect[2] / 16;
        if (left) {
            for (int c = c0; c <= c1; c++) {
                for (int r = r0; r <= r1; r++) {
                    if (invert) {
                        if (!GameCanvas.isSpecialTile(canvas.getTileType(c, r))) {
                            break;
                        }
                        if (r == r1) {
                            return c * 16;
                        }
                    } else if (GameCanvas.isSpecialTile(canvas.getTileType(c, r))) {
                        return c * 16;
                    }
                }
            }
        } else {
            for (int c = c1; c >= c0; c--) {
                for (int r = r0; r <= r1; r++) {
                    if (invert) {
                        if (!GameCanvas.isSpecialTile(canvas.getTileType(c, r))) {
                            break;
                        }
                        if (r == r1) {
                            return (c + 1) * 16 - 1;
                        }
                    } else if (GameCanvas.isSpecialTile(canvas.getTileType(c, r))) {
                        return (c + 1) * 16 - 1;
                    }
                }
            }
        }
        return fallback;
    }

    /**
     * Moves targetX one step toward the destination box limitRect: 16 pixels, the tile size, so no
     * column is skipped. Within 16 of the destination it snaps there and returns false. If the
     * moved box's leading column holds a plain tile, targetX is pulled back to the free space, 512
     * is cleared and false is returned. With the right edge at x + 10, from x 100 toward edge 150
     * the targets are 116, 132, then 140.
     */
    final boolean clampX(int[] myRect, int[] limitRect, boolean forward, int direction) {
        boolean keep = true;

        if (forward) {
            if (myRect[2] + 16 >= limitRect[2]) {
                // When the mode pins the box's edge to x, the edge value is used as x directly;
                // otherwise edgeX converts it.
                if (direction == 2) {
                    targetX = limitRect[2];
                } else {
                    targetX = edgeX(anim, frame, flipMode, limitRect[2], true);
                }
                keep = false;
            } else {
                targetX += 16;
            }
            syncBoxTo(myRect, targetX, targetY, direction);

            if (hasPlainTileInColumn(myRect, false)) {
                int limit = findEdgeH(myRect, false, true, myRect[2]);
                if (direction == 0) {
                    targetX = edgeX(anim, frame, flipMode, limit, true);
                } else {
                    targetX = limit;
                }
                setFlag(512, false);
                return false;
            }
        } else {
            if (myRect[0] - 16 <= limitRect[0]) {
                if (direction == 1) {
                    targetX = limitRect[0];
                } else {
                    targetX = edgeX(anim, frame, flipMode, limitRect[0], false);
                }
                keep = false;
            } else {
                targetX -= 16;
            }

            syncBoxTo(myRect, targetX, targetY, direction);

            if (hasPlainTileInColumn(myRect, true)) {
                int limit = findEdgeH(myRect, true, true, myRect[0]);
                if (direction == 0) {
                    targetX = edgeX(anim, frame, flipMode, limit, false);
                } else {
                    targetX = limit;
                }
                setFlag(512, false);
                return false;
            }
        }

        return keep;
    }

    /**
     * The vertical counterpart of clampX: flag true moves up, and blocking clears 1024. Edges are
     * always converted through edgeY.
     */
    final boolean clampY(int[] rect, int[] rect2, boolean flag, int mode) {

        boolean a = true;
        if (flag) {
            if (rect[1] - 16 <= rect2[1]) {
                targetY = edgeY(anim, frame, flipMode, rect2[1], true);
                a = false;
            } else {
                targetY -= 16;
            }
            syncBoxTo(rect, targetX, targetY, mode);
            if (hasPlainTileInRow(rect, true)) {
                int nr;
                nr = findEdgeV(rect, true, true, rect[1]);
                targetY = edgeY(anim, frame, flipMode, nr, true);
                setFlag(1024, false);
                return false;
            }
        } else {
            if (rect[3] + 16 >= rect2[3]) {
                targetY = edgeY(anim, frame, flipMode, rect2[3], false);
                a = false;
            } else {
                targetY += 16;
            }
            syncBoxTo(rect, targetX, targetY, mode);
            if (hasPlainTileInRow(rect, false)) {
                int nc = findEdgeV(rect, false, true, rect[3]);
                targetY = edgeY(anim, frame, flipMode, nc, false);
                setFlag(1024, false);
                return false;
            }
        }
        return a;
    }

    /**
     * Moves from the current position toward targetX, targetY against the tile map. Auto-scrolling mode
     * has no tiles, only the ground at y 0. An actor that just caught an edge keeps its position
     * for this tick.
     */
    void moveWithCollision() {
        if (GameCanvas.isAutoScrollMode()) {
            // The ground is y 0 and negative values are in the air, so a positive y is put back on
            // the ground; nothing else is checked.
            if (posY > 0) {
                posY = 0;
            }
            return;
        }

        int i = slopeIndex;
        if (GameCanvas.isFreeMoveMode()) {
            if (!hasFlag(0x400000) && canvas.isBelowEdge(posX, posY, this)) {
                return;
            }
        } else if (!hasFlag(0x400000) && canvas.attachToEdge(this)) {
            return;
        }

        // An actor below an edge it no longer attaches to has its target moved onto that edge.
        if (!GameCanvas.isFreeMoveMode() && hasFlag(32768) && !canvas.attachToEdge(this)) {
            targetX = canvas.nearestEdgeX(targetX, i);
            targetY = canvas.edgeLevelAt(targetX, targetY, i);
        }
        int[] bounds = new int[4];
        int[] boundsTarget = new int[4];

        int mode = 0;

        // The mode pins one box edge to x in syncBoxTo; the side comes from comparing two entries
        // of the five-int edge record at slopeIndex.
        if (canvas.isBelowEdge(targetX, targetY, this) && !GameCanvas.isFreeMoveMode()) {
            if (canvas.edgeData[slopeIndex * 5 + 1] < canvas.edgeData[slopeIndex * 5 + 3]) { // left
                mode = 1;
            } else { // right
                mode = 2;
            }
        }

        // First the start box is pushed out of tiles it already touches on one side only, to the
        // free space away from that side; blocked on both sides or neither, it stays.
        syncBoxTo(bounds, targetX, targetY, mode);

        boolean nearLeftBoundary = hasPlainTileInColumn(bounds, true);
        boolean nearRightBoundary = hasPlainTileInColumn(bounds, false);

        if (nearLeftBoundary && !nearRightBoundary) {
            int nc = findEdgeH(bounds, true, true, bounds[0]);
            targetX = edgeX(anim, frame, flipMode, nc, false);
        } else if (nearRightBoundary && !nearLeftBoundary) {
            int nc = findEdgeH(bounds, false, true, bounds[2]);
            targetX = edgeX(anim, frame, flipMode, nc, true);
        }

        syncBoxTo(bounds, targetX, targetY, mode);

        boolean nearTopBoundary = hasPlainTileInRow(bounds, true);
        boolean nearBottomBoundary = hasPlainTileInRow(bounds, false);

        if (nearTopBoundary && !nearBottomBoundary) {
            int nr = findEdgeV(bounds, true, true, bounds[1]);
            targetY = edgeY(anim, frame, flipMode, nr, true);
        } else if (nearBottomBoundary && !nearTopBoundary) {
            int nr = findEdgeV(bounds, false, true, bounds[3]);
            targetY = edgeY(anim, frame, flipMode, nr, false);
        }
        syncBoxTo(bounds, targetX, targetY, mode);

        // boundsTarget is the box at the moved position, and the four flags say which way each
        // axis must travel.
        syncBoxTo(boundsTarget, posX, posY, mode);

        boolean goLeft = boundsTarget[0] < bounds[0];
        boolean goRight = boundsTarget[2] > bounds[2];
        boolean goUp = boundsTarget[1] < bounds[1];
        boolean goDown = boundsTarget[3] > bounds[3];
        boolean horizontalChecked = goLeft || goRight;
        boolean verticalChecked = goUp || goDown;

        // Alternates one vertical and one horizontal 16-pixel step until each axis reports that it
        // reached the destination or hit a tile; a blocked axis stops while the other continues.
        while (horizontalChecked || verticalChecked) {
            if (verticalChecked) {
                syncBoxTo(bounds, targetX, targetY, mode);
                verticalChecked = clampY(bounds, boundsTarget, goUp, mode);
            }

            if (horizontalChecked) {
                syncBoxTo(bounds, targetX, targetY, mode);
                horizontalChecked = clampX(bounds, boundsTarget, goRight, mode);
            }
        }
        // The actor ends where the walk stopped, which is the moved position when nothing blocked
        // it.
        setPosition(targetX, targetY);
    }

    /**
     * The array is created on first use and reused afterwards.
     */
    final void setClipRect(int x0, int y0, int x1, int y1) {
        if (clipRect == null) {
            clipRect = new int[4];
        }
        clipRect[0] = x0;
        clipRect[1] = y0;
        clipRect[2] = x1;
        clipRect[3] = y1;
        setFlag(0x80000, true);
    }

    /**
     * Needs a sprite, since the sprite's clip is reset.
     */
    final void clearClipRect() {
        clipRect = null;
        sprite.resetClip();
        setFlag(0x80000, false);
    }

    /**
     * A side given as -1 uses a fixed screen value; the others are turned from world into screen
     * coordinates by subtracting the camera.
     */
    final void applyClip() {
        int x0 = clipRect[0] == -1 ? 0 : clipRect[0] - GameCanvas.cameraX;
        int y0 = clipRect[1] == -1 ? 28 : clipRect[1] - GameCanvas.cameraY;
        int x1 = clipRect[2] == -1 ? 176 : clipRect[2] - GameCanvas.cameraX;
        int y1 = clipRect[3] == -1 ? 180 : clipRect[3] - GameCanvas.cameraY;
        sprite.setClip(x0, y0, x1, y1);
    }

    /**
     * In auto-scrolling mode the list is sorted by row. Actors before the first row-0 entry are painted
     * first, then leaderActor, then the rest, then leaderActor once more. checkpointActor is painted
     * before all of them, and types 18 and 42 are skipped in the loops. In other modes the list is
     * painted from its end, so the first entry ends up on top.
     */
    public static void paintAll(Graphics graphics) {
        if (GameCanvas.isAutoScrollMode()) {
            if (checkpointActor != null) {
                checkpointActor.paint(graphics);
            }
            int i;
            for (i = 0; i < activeCount && activeActors[i].row != 0; i++) {
                if (activeActors[i].type != 18 && activeActors[i].type != 42) {
                    activeActors[i].paint(graphics);
                }
            }
            if (leaderActor != null) {
                leaderActor.paint(graphics);
            }
            for (; i < activeCount; i++) {
                if (activeActors[i].type != 18 && activeActors[i].type != 42) {
                    activeActors[i].paint(graphics);
                }
            }
            if (leaderActor != null) {
                leaderActor.paint(graphics);
            }
        } else {
            for (int i = activeCount - 1; i >= 0; i--) {
                activeActors[i].paint(graphics);
            }
        }

        // flashTimer drops on every paint. The overlay shows while it is 0 or more and its
        // remainder by 3 is 0 or 1, two ticks of every three: from 20 it draws at 19 and 18, skips
        // 17, and stops after 0.
        flashTimer--;
        if (flashTimer >= 0 && (flashTimer % 3 <= 1)) {
            drawSpriteSimple(graphics, GameCanvas.spriteSets[41], 38, 88, 50, 0);
        }
    }

    /**
     * Draws at posX, posY on the screen graphics under a full-screen clip, with no camera offset.
     */
    final void drawOnScreen() {
        GameCanvas.setClip(GameCanvas.screenGraphics, 0, 0, 176, 208);
        drawSprite(GameCanvas.screenGraphics, posX, posY);
        advanceFrame();
    }

    /**
     * Without flag 8 the animation still advances but nothing is drawn. The draw y adds depth and
     * a 28-pixel offset, and flipMode follows facingLeft.
     */
    void paint(Graphics graphics) {
        int cx = GameCanvas.cameraX;
        int cy = GameCanvas.cameraY;

        if (!hasAnyFlag(8)) {
            advanceFrame();
            return;
        }
        clearFlip();

        flipMode = facingLeft ? 1 : 0;
        int x = posX - cx;
        int y = posY + posZ - cy + 28;

        if (hasFlag(0x80000)) {
            applyClip();
        }
        drawSprite(graphics, x, y);
        advanceFrame();
        // In states 17 and 21 of auto-scrolling mode, a second sprite is drawn at ground depth under
        // airborne bonus actors, type 3 actors below anim 12, and type 34.
        if (GameCanvas.isAutoScrollMode() && (GameCanvas.state == 17 || GameCanvas.state == 21)) {
            if (isBonus() && posY < 0) {
                drawSpriteFrame(graphics, sprite, 56, 0, x, posZ - cy + 28);
                return;
            }
            if (type == 3 && anim < 12) {
                drawSpriteSimple(graphics, GameCanvas.spriteSets[2], GameCanvas.levelIndex == 6 ? 42 : 41, x,
                        posZ - cy + 28, 0);
                return;
            }
            if (type == 34) {
                if (posY < 0) {
                    drawSpriteSimple(graphics, GameCanvas.spriteSets[35], 22, x, posZ - cy + 28, 0);
                }
                // In loopMode a type 34 outside anim 10 draws count markers 6 pixels apart centred
                // on x: count 3 gives half 9 and markers at x - 9, x - 3 and x + 3. They sit 25
                // pixels higher in anims 4 and 5.
                if (anim != 10 && loopMode) {
                    int half = count * 6 >> 1;
                    for (int i = 0; i < count; i++) {
                        int yy = posZ + posY - cy + 28 - 44;
                        if (anim == 4 || anim == 5) {
                            yy -= 25;
                        }
                        drawSpriteSimple(graphics, GameCanvas.spriteSets[35], 44, x - half + i * 6, yy, 0);
                    }
                }
            }
        }
    }

    /**
     * Acceleration cannot reverse a moving actor: if adding it would flip the sign, speed stops at
     * 0, so speedX 0x100 with accelX -0x240 gives 0. From rest the product is 0, so acceleration
     * can start motion.
     */
    void applyAccel() {
        if ((speedX + accelX) * speedX < 0) {
            speedX = 0;
        } else {
            speedX += accelX;
        }

        if ((speedY + accelY) * speedY < 0) {
            speedY = 0;
        } else {
            speedY += accelY;
        }
        // A type 36 carrying the player (partnerSprite) is held at 7 to 13 pixels a tick in its facing
        // direction.
        if (type == 36 && player.partnerSprite != null && player.partnerSprite.index == index) {
            if (facingLeft) {
                speedX = GameCanvas.clamp(speedX, -3328, -1792);
                return;
            }
            speedX = GameCanvas.clamp(speedX, 1792, 3328);
        }
    }

    /**
     * True only when speed points against the facing; a speed of 0 gives false.
     */
    final boolean isMovingAway() {
        int dir = facingLeft ? -1 : 1;
        if (GameCanvas.signOf(speedX) * dir == -1) {
            return true;
        }

        return false;
    }

    /**
     * Every state change is mirrored into actorStates, so a pooled actor keeps it after release.
     * State 4 removes the actor: a pooled one is released at once, and the group is stamped with
     * checkpointCounter, forced. A type 27 entering state 2 is stamped only if it has no group yet.
     */
    final void setActorState(int state) {
        this.state = state;
        // Written first, so even an actor released just after keeps its last state in actorStates.
        actorStates[index] = (byte) state;
        if (state == 4 && isPooled(index)) {
            release(index);
        }
        if (state == 2) {
            if (type == 27) {
                setGroup(GameCanvas.checkpointCounter, false);
                return;
            }
        } else if (state == 4) {
            setGroup(GameCanvas.checkpointCounter, true);
        }
    }

    /**
     * Without force only an empty group (0) is filled, keeping any earlier stamp.
     */
    final void setGroup(byte group, boolean force) {
        if (force || this.group == 0) {
            this.group = group;
            actorGroups[index] = group;
        }
    }

    /**
     * Returns true if the actor belongs in this frame's active list. States 1 and 3 move to 2
     * (type 4 through activateEdge) and run type-specific start-up. States 2, 5 and 7 stay active,
     * and any other state returns false.
     */
    public final boolean activate() {
        switch (state) {
            case 1:
            case 3:
                // While secondaryActor is removed or its params[0] is 18, only type 49 may start;
                // the others break out, return false and stay waiting.
                if (secondaryActor != null
                        && (secondaryActor.state == 4 || ((Actor) secondaryActor).params[0] == 18) && type != 49) {
                    break;
                }
                // In loopMode an actor is rebuilt before it starts.
                if (loopMode) {
                    resetState();
                }
                // Type 4 leaves the change to activateEdge, which checks the old state.
                if (type != 4) {
                    setActorState(2);
                }

                switch (type) {
                    case 4:
                        activateEdge();
                        break;

                    case 7:
                        // Type 7 anim 10 with config[0] 1 starts loopMode. The whole-tile
                        // distance between this trigger and actor config[1] becomes the shift
                        // applied to actors restored in that mode. posX 100 and 300 give tiles 6
                        // and 18, so pixelDeltaX is 192.
                        if (anim == 10) {
                            // Other config[0] values step the player's params[0] on each
                            // activation: below 2 it starts anim 36, stops depth motion and
                            // records actor config[1]'s stored x; at 2 the player moves to lane
                            // config[5]; at 3 secondaryActor also goes to lane config[4] and the
                            // slide restarts. The trigger is removed either way.
                            if (config[0] == 1) {
                                loopMode = true;
                                tileStartX = posX / 16;
                                pixelStartX = posX / 16 * 16;
                                Actor other;
                                tileEndX = (other = actors[config[1]]).posX / 16;
                                pixelEndX = other.posX / 16 * 16;
                                tileDeltaX = tileEndX - tileStartX;
                                pixelDeltaX = pixelEndX - pixelStartX;
                                // The end trigger is removed so it cannot fire on its own.
                                other.setActorState(4);
                            } else if (((Actor) player).params[0] < 2) {
                                ((Actor) player).params[0] = 2;
                                ((Actor) player).params[1] = actorData[config[1] * 10 + 4];
                                player.playAnim(36, 36, true);
                                player.speedZ = 0;
                                player.accelZ = 0;
                                GameCanvas.slideIn = false;
                            } else if (((Actor) player).params[0] == 2) {
                                ((Actor) player).params[0] = 3;
                                player.setPositionZ(player.posX, 0, rangeStart + config[5] * rangeStep);
                            } else if (((Actor) player).params[0] == 3) {
                                ((Actor) player).params[0] = 0;
                                player.setPositionZ(player.posX, 0, rangeStart + config[5] * rangeStep);
                                secondaryActor.setPositionZ(secondaryActor.posX, 0,
                                        rangeStart + config[4] * rangeStep);
                                GameCanvas.slideIn = true;
                            }
                            setActorState(4);
                            break;
                        }
                        // Anim 6 with config[2] brings actor config[2] in through bringInTank
                        // unless it is already in state 2. It then passes that actor config[3],
                        // config[5] and config[0].
                        if (anim == 6) {
                            if (config[1] >= 0) {
                                // params[0] is the countdown behaveTrigger runs for anim 6; the
                                // leader is signalled when it reaches 0.
                                params[0] = 6;
                            }
                            if (config[2] >= 0) {
                                Actor other;
                                if ((other = actors[config[2]]).state != 2) {
                                    bringInTank(other, config[5], config[0]);
                                    ((Actor) leaderActor).params[3] = 1;
                                    ((Actor) leaderActor).params[0] = 2;
                                }
                                other.params[5] = config[3];
                                other.params[2] = config[5];
                                other.params[7] = config[0];
                                setActorState(6);
                            }
                        }
                        break;
                    case 14:
                        // Flag 8 makes paint draw it.
                        flags |= 0x8;
                        playAnim(13, 13, true);
                        break;
                    case 16:
                    case 35:
                        addRampEdge();
                        break;
                    case 42:
                        // In auto-scrolling mode paintAll draws this checkpoint before everything
                        // else.
                        checkpointActor = this;
                        break;
                    default:
                        break;
                }
                return true;
            case 2:
            case 5:
            case 7:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Called when an actor drops out of play. A sequence in state 7 ends in removal. States 2 and
     * 6 go back to 3 with type-specific cleanup, except type 4, which leaves through deactivateEdge instead.
     */
    public final void handleEvent(boolean keepAlive) {
        if (state == 4) {
            return;
        }
        if (state == 7) {
            // A type 40 in a sequence re-marks its box tiles with -1 before removal.
            if (type == 40) {
                GameCanvas.markTiles(box, -1, true);
            }
            setActorState(4);
            return;
        }
        if (state == 2 || state == 6) {
            if (type != 4) {
                // Type 4 leaves through deactivateEdge, which checks the old state.
                setActorState(3);
            }
            switch (type) {
                case 4:
                    deactivateEdge();
                    return;
                case 7:
                    resetTrigger();
                    return;
                case 8:
                    // A rope holding tiles (phase 4) unmarks them; it then goes back to its home y
                    // in phase 0 at rest, and the player's params[4] is cleared.
                    if (params[4] == 4) {
                        syncAttackBox();
                        GameCanvas.markTiles(attackBox, -1, false);
                    }
                    clearClipRect();
                    playAnim(0, 0, true);
                    params[4] = 0;
                    setPosition(posX, params[0]);
                    speedY = 0;
                    accelY = 0;
                    speedX = 0;
                    accelX = 0;
                    ((Actor) player).params[4] = 0;
                    return;
                case 10:
                    restoreHomePos();
                    return;
                case 15:
                    shiftRight();
                    resetFollow();
                    return;
                case 16:
                case 35:
                    removeRampEdge();
                    resetObstacle();
                    return;
                case 36:
                    // A catcher that was rolling (phase 5) stops and rests in phase 6 with anim
                    // 16.
                    if ((config[0] != 0 && config[0] != 1) || params[0] != 5) {
                        break;
                    }
                    playAnim(16, 16, true);
                    speedY = 0;
                    speedX = 0;
                    accelY = 0;
                    accelX = 0;
                    params[0] = 6;
                    break;
                case 43:
                    // Phase 4 is removed here; the next test then breaks without removing it
                    // again.
                    if (params[3] == 4) {
                        setActorState(4);
                    }
                    // Kicked (3), knocked (5) and falling (6) walkers are removed when they leave
                    // play.
                    if (params[3] != 3 && params[3] != 5 && params[3] != 6) {
                        break;
                    }
                    setActorState(4);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Reads three tables of bufferLength bytes in a fixed order; typePriority feeds the draw-order
     * sort.
     */
    public static void loadTypeTables() throws Exception {
        bufferLength = GameCanvas.readByte();
        bufferA = new byte[bufferLength];
        typePriority = new byte[bufferLength];
        bufferB = new byte[bufferLength];
        GameCanvas.readFully(bufferA);
        GameCanvas.readFully(typePriority);
        GameCanvas.readFully(bufferB);
    }

    /**
     * Rebuilds the active list every frame from actor state and the camera, skipping removed
     * actors (state 4). Pooled types are acquired when their stored box reaches the screen and
     * released when it leaves. The rest decide through isInPlay.
     */
    public static void updateActors() {
        activeCount = 0;

        for (int i = 0; i < actorCount; i++) {
            if (actorStates[i] == 4) {
                continue;
            }
            // This is the same test as isPooled, and both must agree.
            if (actorTypes[i] == 3 || (actorTypes[i] == 7 && GameCanvas.levelIndex != 10) || actorTypes[i] == 4) {
                if (isStoredOnScreen(i)) {
                    Actor actor;
                    // Acquires only when no object is live for the id.
                    if (!spawned[i]) {
                        actor = acquire(i);
                    } else {
                        actor = actors[i];
                    }
                    if (actor.activate()) {
                        activeActors[activeCount++] = actor;
                    }
                } else if (spawned[i]) {
                    // A type 3 in anims 3 to 11 stays active off screen instead of being released;
                    // this range holds the collected anims and the flight anim 11.
                    if (typeOf(i) == 3 && actors[i].anim >= 3 && actors[i].anim < 12) {
                        Actor actor;
                        if ((actor = actors[i]).activate()) {
                            activeActors[activeCount++] = actor;
                        }
                    } else {
                        // Anim 12 off screen is removed, after which handleEvent returns at once.
                        if (actors[i].anim == 12) {
                            actors[i].setActorState(4);
                        }
                        actors[i].handleEvent(false);
                        // In loopMode, an off-screen type 3 in anim 1 has its stored x shifted
                        // by pixelDeltaX before it is released.
                        if (loopMode && actors[i].type == 3 && actors[i].anim == 1) {
                            // release saves this state 2 together with the shifted stored x.
                            actors[i].setActorState(2);
                            actorData[i * 10 + 4] += pixelDeltaX;
                        }
                        release(i);
                    }
                }
            } else {
                Actor actor;
                // Permanent actors leave through handleEvent when out of play; bonus actors are
                // not dropped here and go on to activate.
                if (!(actor = actors[i]).isInPlay() && !actor.isBonus()) {
                    actor.handleEvent(false);
                } else if (actor.activate()) {
                    activeActors[activeCount++] = actor;
                }
            }
        }

        // sort the active actors into draw order
        quickSort(activeActors, 0, activeCount - 1);
        // Sorting runs first. placeBonusActor then swaps a single entry, so the bonus actor's place is
        // settled after the sort.
        placeBonusActor();
    }

    /**
     * Moves the bonus actor next to the actors drawn at its depth.
     */
    private static void placeBonusActor() {
        // lead stays -1 when no bonus actor is active.
        int i;
        int lead = -1;
        int leadPriority = -1;
        int target = -1;

        // lead ends as the last bonus actor in the list. Its key is its row in auto-scrolling mode,
        // otherwise its type priority.
        for (i = 0; i < activeCount; i++) {
            if (activeActors[i].isBonus()) {
                lead = i;
                leadPriority = GameCanvas.isAutoScrollMode() ? activeActors[i].row
                        : typePriority[activeActors[i].type];
            }
        }
        // In auto-scrolling mode the target is the entry just before the first with a greater row, or
        // the last entry if none is greater. In other modes it is the first entry with the same
        // priority. This is a swap, not a shift, so the displaced actor takes the bonus actor's
        // old place.
        for (i = 0; i < activeCount; i++) {
            // Auto-scrolling example: rows 1, 2, 2, 2, 3 with the bonus actor at index 1 in row 2;
            // the first greater row is at 4, so target is 3 and the swap puts the bonus actor last
            // in row 2, drawn over the others at its depth. In other modes it moves to the front
            // of its priority group, which paintAll draws last.
            if (GameCanvas.isAutoScrollMode()) {
                if (activeActors[i].row > leadPriority) {
                    target = i - 1;
                    break;
                }
                if (i == activeCount - 1) {
                    target = i;
                    break;
                }
            } else if (typePriority[activeActors[i].type] == leadPriority) {
                target = i;
                break;
            }
        }

        // No swap when the bonus actor is already in place or no target was found.
        if (target >= 0 && lead != target) {
            swapActive(lead, target);
        }
    }

    /**
     * Sorts by row in auto-scrolling mode, otherwise by the typePriority of each type. Equal keys keep
     * no fixed order, so such actors may change draw order between frames. Recursion depth is at
     * most the list length.
     */
    public static void quickSort(Actor[] list, int lo, int hi) {
        if (lo < hi) {
            int p = partition(list, lo, hi);
            quickSort(list, lo, p - 1);
            quickSort(list, p + 1, hi);
        }
    }

    /**
     * Partition with list[lo] as pivot. The pivot's place is a hole that entries from the right
     * and the left fill in turn, and the pivot goes into the final hole, whose index is returned.
     */
    public static int partition(Actor[] list, int lo, int hi) {
        Actor pivot = list[lo];
        int left = lo;
        int right = hi;

        if (GameCanvas.isAutoScrollMode()) {
            while (left < right) {
                while (left < right && list[right].row >= pivot.row) {
                    right--;
                }
                if (left < right) {
                    list[left++] = list[right];
                }
                while (left < right && list[left].row <= pivot.row) {
                    left++;
                }
                if (left < right) {
                    list[right--] = list[left];
                }
            }
        } else {
            // sort according to priority by comparing types
            while (left < right) {
                while (left < right && typePriority[list[right].type] >= typePriority[pivot.type]) {
                    right--;
                }
                if (left < right) {
                    list[left++] = list[right];
                }
                while (left < right && typePriority[list[left].type] <= typePriority[pivot.type]) {
                    left++;
                }
                if (left < right) {
                    list[right--] = list[left];
                }
            }
        }
        list[left] = pivot;
        return left;
    }

    private static void swapActive(int a, int b) {
        Actor tmp = activeActors[a];
        activeActors[a] = activeActors[b];
        activeActors[b] = tmp;
    }

    final void setFacing(boolean flag) {
        facingLeft = flag;
        flipMode = facingLeft ? 1 : 0;
    }

    final void clearFlip() {
        flipMode = 0;
    }

    /**
     * Asking for the anim already playing does nothing, so behaviours can call playAnim every tick
     * without restarting it.
     */
    final void setAnimIfChanged(int animId) {
        if (animId != anim) {
            anim = animId;
            frame = 0;
            frameTick = 0;
            syncBox();
        }
    }

    /**
     * Variants 17 to 19 are bonus actors, except for type 51.
     */
    final boolean isBonus() {
        if (variant >= 17 && variant <= 19 && type != 51) {
            return true;
        }
        return false;
    }

    /**
     * True on the last frame once its last tick is reached, and at once when that frame has 0
     * ticks. With 4 frames and 3 ticks on the last, it is true at frame 3, frameTick 2.
     */
    final boolean isAnimFinished() {
        if (frame != sprite.getFrameCount(anim) - 1) {
            return false;
        }
        int ticks;
        if ((ticks = sprite.getFrameTicks(anim, frame)) != 0 && frameTick != ticks - 1) {
            return false;
        }
        return true;
    }

    /**
     * frameTick 0 or more draws the animation frame; a negative frameTick draws the whole anim as
     * an image, or the single frame when anim is negative.
     */
    public final void drawSprite(Graphics graphics, int x, int y) {
        if (sprite == null) {
            return;
        }
        if (frameTick >= 0) {
            sprite.paintModule(graphics, anim, frame, x, y, flipMode, 0, 0);
            return;
        }
        if (anim >= 0) {
            sprite.drawModuleImage(graphics, anim, x, y, flipMode);
            return;
        }
        if (frame >= 0) {
            sprite.paintFrame(graphics, frame, x, y, flipMode, 0, 0);
        }
    }

    /**
     * The arguments reach paintModule in the order drawSprite uses for anim, frame, x and y.
     */
    static void drawSpriteFrame(Graphics graphics, SpriteSheet sheet, int frame, int modeA, int laneY, int offsetY) {
        sheet.paintModule(graphics, frame, modeA, laneY, offsetY, 0, 0, 0);
    }

    static void drawSpriteSimple(Graphics graphics, SpriteSheet sheet, int index, int drawX, int drawY, int flipMode) {
        sheet.paintFrame(graphics, index, drawX, drawY, flipMode, 0, 0);
    }

    final void advanceFrame() {
        // Bonus actors hold their frame while messageTimer is 0 or more, unless messageIndex is 185, the
        // message behaveSave shows.
        if (GameCanvas.messageTimer >= 0 && GameCanvas.messageIndex != 185 && isBonus()) {
            return;
        }
        if (sprite == null) {
            return;
        }
        // A negative frameTick holds the frame, and a frame with 0 ticks holds indefinitely.
        if (frameTick < 0) {
            return;
        }
        int ticks;
        if ((ticks = sprite.getFrameTicks(anim, frame)) == 0) {
            return;
        }
        // Each frame lasts ticks calls. At the end of the anim a sequence (0x40000) is removed, a
        // chained nextAnim starts looping, a looping anim restarts, and otherwise the last frame
        // is held at its last tick so isAnimFinished stays true. With 3 frames of 2 ticks and no
        // loop, the sixth call returns to frame 2, frameTick 1.
        frameTick++;
        if (ticks > frameTick) {
            return;
        }
        frameTick = 0;
        frame++;
        if (frame >= sprite.getFrameCount(anim)) {
            if (hasFlag(0x40000)) {
                frame = 0;
                setActorState(4);
                return;
            }
            if (nextAnim != anim && nextAnim >= 0) {
                playAnim(nextAnim, nextAnim, true);
            } else if (hasFlag(0x4000)) {
                frame = 0;
            } else {
                frame--;
                frameTick = sprite.getFrameTicks(anim, frame) - 1;
            }
        }
        syncBox();
    }

    /**
     * Type 4 edge: snaps to the 16-pixel grid. Anim 4 puts y one pixel below the next row boundary
     * and other anims one above it: posY 37 gives 49 or 31. For other anims x also moves one pixel
     * left when it is past actor config[0]'s stored x.
     */
    final void snapToGrid() {
        if (anim == 4) {
            posX = posX / 16 * 16;
            posY = posY / 16 * 16 + 16 + 1;
            return;
        }
        posX = posX / 16 * 16;
        posY = posY / 16 * 16 - 1;
        short s = actorData[config[0] * 10 + 4];
        if (posX > s) {
            posX--;
        }
    }

    /**
     * The edge list gets the actor only on its first move into state 2.
     */
    final void activateEdge() {
        if (state != 2) {
            canvas.addEdgeActor(this);
        }
        setActorState(2);
    }

    /**
     * Actor config[0] is acquired if needed, and an actor in state 2 leaves the edge list.
     */
    final void deactivateEdge() {
        short s = config[0];
        if (!spawned[s]) {
            acquire(s);
        }
        if (state == 2) {
            GameCanvas.removeEdgeActor(this);
        }
        setActorState(3);
    }

    /**
     * Places the actor at a random spot in view, 35 to 141 pixels right of the camera and 45 to
     * 180 down, with params[0] the frame it appears on: frameCount 100 with seed 3 gives 115, so
     * seeds stagger start times.
     */
    public final void initTimed(int seed) {
        posZ = 0;
        setPosition(
                GameCanvas.cameraX + GameCanvas.randomRange(35, 141),
                GameCanvas.cameraY + GameCanvas.randomRange(45, 180));
        params[0] = GameCanvas.frameCount + seed * 5;
    }

    public final void setDone() {
        setActorState(4);
    }

    /**
     * On that exact frame the actor is shown (flag 8) with a random one-shot anim of 0 to 2; after
     * each anim it jumps to a new random spot in view.
     */
    public final void updateTimer() {
        if (GameCanvas.frameCount == params[0]) {
            setFlag(8, true);
            int rnd = GameCanvas.randomRange(0, 2);
            playAnim(rnd, rnd, false);
        }
        if (hasFlag(8) && isAnimFinished()) {
            setPosition(
                    GameCanvas.cameraX + GameCanvas.randomRange(35, 141),
                    GameCanvas.cameraY + GameCanvas.randomRange(45, 180));
            int rnd = GameCanvas.randomRange(0, 2);
            playAnim(rnd, rnd, false);
        }
    }

    /**
     * An intact breakable (anim 0) marks its box tiles with 0.
     */
    public final void initBreakable() {
        if (anim == 0) {
            GameCanvas.markTiles(box, 0, false);
        }
    }

    /**
     * Anim 0 waits for a hit; anim 1 plays the break, then the tiles are re-marked -1, anim 2
     * shows the remains and the group is stamped so a respawn leaves it broken.
     */
    public final void behaveBreakable() {
        if (anim == 0) {
            if (player.isAttacking() && overlaps(player.attackBox, box)) {
                playAnim(1, 1, false);
                GameCanvas.playSound(3, 1, true);
                return;
            }
        } else if (anim == 1 && isAnimFinished()) {
            playAnim(0, 0, false);
            GameCanvas.markTiles(box, -1, false);
            playAnim(2, 2, false);
            setGroup(GameCanvas.checkpointCounter, true);
        }
    }

    /**
     * Builds a track config[0] pixels long on x (config[3] 1) or y, from the start toward
     * config[2]'s direction: at 100 with length 64, speed 2 gives 100 to 164 and speed -2 gives 36
     * to 100. Speed is config[2] pixels a tick.
     */
    public final void initShuttle() {
        if (config[2] > 0) {
            params[0] = config[3] == 1 ? posX : posY;
            params[1] = params[0] + config[0];
        } else {
            params[1] = config[3] == 1 ? posX : posY;
            params[0] = params[1] - config[0];
        }

        if (config[3] == 1) {
            speedX = config[2] << 8;
            return;
        }
        speedY = config[2] << 8;
    }

    public final void behaveShuttle() {
        // Bounces between the track ends, pausing config[1] ticks at each; touching the player
        // hurts it, with the sign of its offset from this actor.
        checkBoundary(params[0], params[1], config[1], -1, config[3] == 1);
        if (overlaps(player.box, box)) {
            int dir = GameCanvas.signOf(subX - player.subX);
            player.handleHurt(true, dir);
        }
        stepMovement();
    }

    /**
     * initPosition false stores the current position as home. config[3] at 0 or above makes a
     * thrower that waits config[4] ticks in anim 0; otherwise it walks at config[2] pixels a tick.
     */
    public final void startWalker(boolean initPosition) {
        if (!initPosition) {
            params[0] = posX;
            params[1] = posY;
        }

        if (config[3] >= 0) {
            params[3] = 1;
            params[2] = GameCanvas.frameCount + config[4];
            playAnim(0, 0, true);
            return;
        }
        params[3] = 0;
        speedX = config[2] << 8;
        playAnim(2, 2, true);
    }

    /**
     * params[3] is the phase: 0 walking, 1 throwing, 2 stunned, 3 kicked, 4 thrown object, 5
     * knocked by a kicked walker, 6 bounced off a wall, -1 finished. Phases 0 and 1 also take hits
     * at the end.
     */
    public final void behaveWalker() {
        updatePlayerHit();
        switch (params[3]) {
            case 0:
                if (anim == 2) {
                    // Walks from home - config[0] to home + config[1], pausing one tick at each
                    // end.
                    checkBoundary(params[0] - config[0], params[0] + config[1], 1, -1, true);
                    stepMovement();
                }
                break;
            case 1:
                // Anim 0 waits for params[2], anim 1 winds up for config[5] ticks, anim 9 throws.
                if (anim == 0 && GameCanvas.frameCount > params[2]) {
                    playAnim(1, 1, true);
                    params[2] = GameCanvas.frameCount + config[5];
                }
                if (anim == 1 && GameCanvas.frameCount > params[2]) {
                    playAnim(9, 9, false);
                }
                if (anim == 9 && isAnimFinished()) {
                    playAnim(0, 0, true);
                    params[2] = GameCanvas.frameCount + config[4] + 2;

                    Actor other;
                    // Actor config[3] is the thrown object: it is rebuilt, sent up at config[2]
                    // pixels a tick with gravity 0x3a0 and the thrower's facing, in phase 4. It is
                    // appended to the active list when not active yet, so this update pass reaches
                    // it.
                    if ((other = actors[config[3]]).state != 2) {
                        activeActors[activeCount++] = other;
                    }
                    other.resetState();
                    other.setActorState(2);
                    other.setFlag(8, true);
                    other.setPosition(posX, posY);
                    other.updateCollision();
                    other.playAnim(10, 10, true);
                    other.params[3] = 4;
                    other.speedX = 0;
                    other.accelX = 0;
                    other.speedY = -(config[2] << 8);
                    other.setFacing(facingLeft);
                    other.accelY = 0x3a0;
                }
                break;
            case 2:
                // Stunned: a new hit or a touch gets it kicked (anim 6), and time running out
                // makes it get up (anim 8).
                if (anim == 4) {
                    if (!hasFlag(0x200000) && !overlaps(player.box, box)) {
                        if (GameCanvas.frameCount > params[4]) {
                            playAnim(8, 8, false);
                        }
                        break;
                    }
                    playAnim(6, 6, false);
                    break;
                }
                if (anim == 6) {
                    if (isAnimFinished()) {
                        // The kick sends it at 24 pixels a tick toward the player's facing, as a
                        // sequence, in phase 3.
                        speedX = ((Actor) player).facingLeft ? -0x1800 : 0x1800;
                        setActorState(7);
                        params[3] = 3;
                        GameCanvas.playSound(4, 1, true);
                    }
                    break;
                }
                if (anim == 8 && isAnimFinished()) {
                    // After getting up it walks again at the speed saved when stunned.
                    startWalker(true);
                    speedX = params[5];
                }
                break;
            case 3:
                updateCollision();
                // Flag 512 cleared means a wall stopped it: it bounces back slowly with an upward
                // kick and gravity in phase 6.
                if (!hasFlag(512)) {
                    speedX = speedX > 0 ? -0x266 : 0x266;
                    speedY = -0xc00;
                    accelY = 0x3a0;
                    params[3] = 6;
                    break;
                }
                // While flying it knocks any other walker that is not already kicked, knocked or
                // thrown.
                for (int i = 0; i < activeCount; i++) {
                    Actor other;
                    if ((other = activeActors[i]).type == 43
                            && other.params[3] != 3
                            && other.params[3] != 5
                            && other.params[3] != 4
                            && overlaps(box, other.box)) {
                        other.params[3] = 5;
                        other.playAnim(7, 7, false);
                        other.speedX = speedX;
                        other.speedY = -0xc00;
                    }
                }
                setFlag(4096, true);
                stepMovement();
                break;
            case 4:
                if (anim == 10) {
                    setFlag(4096, true);
                    stepMovement();
                    updateCollision();
                    // The thrown object ends its flight on landing or on hitting the player.
                    if (hasFlag(2048)) {
                        playSequence(11, true);
                        params[3] = -1;
                    }
                    if (overlaps(box, player.box)) {
                        int edgeDir = GameCanvas.signOf(subX - player.subX);
                        player.handleHurt(true, edgeDir);
                        playSequence(11, true);
                        accelY = 0;
                        speedY = 0;
                        params[3] = -1;
                    }
                }
                break;
            case 5:
                stepMovement();
                break;
            case 6:
                stepMovement();
                break;
            default:
                break;
        }

        if (params[3] == 1 || params[3] == 0) {
            // A new hit puts the player beside it and plays anim 3; when that ends it is stunned
            // in phase 2 for config[6] ticks, with its speed saved in params[5].
            if (hasFlag(0x200000)) {
                player.positionBeside(this, 1);
                playAnim(3, 3, false);
                facingLeft = ((Actor) player).facingLeft;
                GameCanvas.playSound(3, 1, true);
            } else if (anim == 3 && isAnimFinished()) {
                playAnim(4, 4, true);
                params[3] = 2;
                params[4] = GameCanvas.frameCount + config[6];
                params[5] = speedX;
                speedX = 0;
            }

            if (overlaps(player.box, box)) {
                int edgeDir = GameCanvas.signOf(subX - player.subX);
                player.handleHurt(true, edgeDir);
            }
        }
    }

    /**
     * Snaps the trigger to the tile grid and sets its zone in attackBox: anim 8 reaches 112 pixels
     * each side and 112 below, anims 0, 5 and 9 reach 96 each side and 112 above and below. In
     * loopMode the home x is stored for resetTrigger.
     */
    final void initTrigger() {
        if (anim == 8) {
            posX = posX / 16 * 16;
            posY = posY / 16 * 16;
            attackBox[0] = posX - 112;
            attackBox[1] = posY;
            attackBox[2] = posX + 112;
            attackBox[3] = posY + 112;
        } else if (anim == 0 || anim == 5 || anim == 9) {
            posX = posX / 16 * 16;
            posY = posY / 16 * 16;
            attackBox[0] = posX - 96;
            attackBox[1] = posY - 112;
            attackBox[2] = posX + 96;
            attackBox[3] = posY + 112;
        }
        if (loopMode) {
            params[1] = posX;
        }
    }

    /**
     * In loopMode the trigger moves to its home x plus pixelDeltaX; arc triggers also clear the
     * player's inArcTrigger.
     */
    final void resetTrigger() {
        if (loopMode) {
            setPosition(params[1] + pixelDeltaX, posY);
        }
        if (anim == 0 || anim == 5) {
            player.inArcTrigger = false;
        }
    }

    // actor type 7
    final void behaveTrigger() {

        // Anim 0 is an arc zone. The side of entry is recorded; crossing x to the other side
        // starts an arc when none runs, and crossing back ends it. Entering at x 90 with the
        // trigger at 100 sets arcReversed, and moving from lastX 98 to 103 is a crossing.
        if (anim == 0) {
            if (!containsPoint(attackBox, player.posX, player.posY)) {
                player.inArcTrigger = false;
                return;
            }
            if (!player.inArcTrigger) {
                player.arcReversed = player.posX < posX;
            }
            player.inArcTrigger = true;
            boolean crossing = player.arcReversed && player.lastX <= posX && player.posX > posX
                    || !player.arcReversed && player.lastX >= posX && player.posX < posX;
            if (crossing && player.arcMode == -1) {
                player.startArc(posX, posY, 1, true);
            }
            boolean crossedBack = player.arcReversed && player.lastX >= posX && player.posX < posX
                    || !player.arcReversed && player.lastX <= posX && player.posX > posX;
            if (crossedBack) {
                player.endArc();
                return;
            }
        } else if (anim == 1) {
            // Anim 1 catches a player in anims 22 to 25 and holds it at the trigger in anim 17.
            if (overlaps(box, player.box) && player.anim >= 22 && player.anim <= 25) {
                player.playAnim(17, 17, true);
                player.speedX = 0;
                player.speedY = 0;
                player.setPosition(posX, posY);
                return;
            }
        } else if (anim == 5) {
            // Anim 5 is an arc zone with a fixed direction from config[0]; a player finishing anim
            // 17 inside starts the arc at once.
            if (!containsPoint(attackBox, player.posX, player.posY)) {
                player.inArcTrigger = false;
                return;
            }
            int dir = config[0] == 1 ? 2 : 3;
            if (player.anim == 17 && player.isAnimFinished()) {
                player.startArc(posX, posY, dir, true);
                return;
            }
            player.arcReversed = config[0] != 1;
            player.inArcTrigger = true;
            boolean crossing = player.arcReversed && player.lastX <= posX && player.posX > posX
                    || !player.arcReversed && player.lastX >= posX && player.posX < posX;
            if (crossing && player.arcMode == -1) {
                player.startArc(posX, posY, dir, false);
            }
            boolean crossedBack = player.arcReversed && player.lastX >= posX && player.posX < posX
                    || !player.arcReversed && player.lastX <= posX && player.posX > posX;
            if (crossedBack) {
                player.endArc();
                return;
            }
        } else if (anim == 2) {
            // Anim 2 keeps the player's flag 8192 set while they overlap.
            if (overlaps(box, player.box)) {
                player.setFlag(8192, true);
                player.landed = false;
                return;
            }
            player.setFlag(8192, false);
        } else if (anim == 3) {
            // Anim 3 tests with its own hit box, with depth taken back out in auto-scrolling mode.
            // A touch pushes the player at 18 pixels a tick toward this trigger's facing, once.
            updateBounds();
            if (GameCanvas.isAutoScrollMode()) {
                hitTop -= posZ;
                hitBottom -= posZ;
            }
            if (overlapsView(player.box)) {
                ((Actor) player).params[0] = 1;
                ((Actor) player).facingLeft = facingLeft;
                if (GameCanvas.isAutoScrollMode()) {
                    player.playAnim(36, 36, true);
                } else if (config[0] == 1) {
                    player.playAnim(23, 23, true);
                } else {
                    player.playAnim(35, 35, true);
                }
                player.speedX = facingLeft ? -0x1200 : 0x1200;
                player.speedY = 0;
                player.accelX = 0;
                player.accelY = 0;
                setActorState(4);
                return;
            }
        } else if (anim == 4) {
            // Anim 4 starts scene config[4] on sceneActor, once.
            if (overlaps(box, player.box)) {
                sceneActor.enterScene(config[4]);
                setActorState(4);
                return;
            }
        } else if (anim == 7) {
            // Anim 7 sets the gear on its first update and is removed.
            PlayerController.gearIndex = config[3];
            setActorState(4);
        } else if (anim == 8) {
            // Anim 8 launches a falling player that is not in an arc once it enters the zone, away
            // from the trigger's x.
            if (config[5] == 1) {
                if (player.arcMode == -1 && player.speedY > 0 && overlaps(attackBox, player.box)) {
                    player.startLaunch(player.posX - posX > 0, posX, posY);
                    return;
                }
            } else if (player.arcMode == -1 && player.speedY > 0 && overlaps(attackBox, player.box)) {
                player.startLaunch(player.posX - posX > 0, posX, posY);
                return;
            }
        } else if (anim == 9) {
            // Anim 9 grabs the player at the tile-aligned x, turns half its horizontal speed into
            // vertical speed and plays anim 12, once.
            if (overlaps(box, player.box)) {
                player.setPosition(posX / 16 * 16, posY);
                player.speedY = player.speedX >> 1;
                player.speedX = 0;
                player.playAnim(12, 12, true);
                setActorState(4);
                return;
            }
        } else if (anim == 6 && --params[0] == 0) {
            ((Actor) leaderActor).params[0] = 1;
            ((Actor) leaderActor).params[1] = config[3];
            ((Actor) leaderActor).params[2] = config[4];
            // With anim 6 the countdown has reached 0 and leaderActor has been given config[3] and
            // config[4]; the overlay then blinks for 20 paints.
            flashTimer = 20;
            setActorState(4);
        }
    }

    /**
     * Type 11. In phase 1 each new hit uses one of count and plays anim 3 + (player anim - 18), so
     * player anim 19 gives anim 4. When the last hit's anim ends it heads for actor config[0] at
     * config[2] pixels a tick in phase 3 with count -1, which a type 3 naming this actor in
     * config[1] waits for.
     */
    final void behaveStep() {
        updatePlayerHit();
        if (params[0] == 1) {
            if (count > 0 && hasFlag(0x200000)) {
                facingLeft = ((Actor) player).facingLeft;
                count--;
                int i = player.anim - 18;
                playAnim(3 + i, 3 + i, false);
                player.positionBeside(this, 1 + i);
                GameCanvas.playSound(3, 1, true);
            }

            if (anim >= 3 && anim <= 5) {
                if (isAnimFinished()) {
                    if (count <= 0) {
                        playAnim(6, 6, true);
                        short s;
                        if ((s = config[0]) >= 0) {
                            if (actors[s].subX > subX) {
                                speedX = GameCanvas.abs(config[2] << 8);
                            } else {
                                speedX = -GameCanvas.abs(config[2] << 8);
                            }
                        }
                        params[0] = 3;
                        count = -1;
                        setGroup(GameCanvas.checkpointCounter, true);
                        return;
                    }
                    playAnim(0, 0, true);
                    if (speedX != 0) {
                        facingLeft = speedX > 0;
                        return;
                    }
                }
                return;
            }
            // A touch hurts the player unless it is in anim 21.
            if (overlaps(box, player.box) && player.anim != 21) {
                int dir = GameCanvas.signOf(subX - player.subX);
                player.handleHurt(true, dir);
            }
            if (config[3] == 0 && config[4] == 0) {
                return;
            }
            // Patrols from home - config[3] to home + config[4] when either is nonzero.
            checkBoundary(params[1] - config[3], params[1] + config[4], -1, -1, true);
        } else {
            // Phase 3: on reaching actor config[0] it plays that actor's anim 7 or 8, then 9, and
            // is removed and hidden.
            if (params[0] != 3) {
                return;
            }
            short s;
            if ((s = config[0]) >= 0 && overlaps(box, actors[s].box)) {
                if (anim == 6) {
                    actors[s].playAnim(7, 9, false);
                } else {
                    actors[s].playAnim(8, 9, false);
                }
                setActorState(4);
                setFlag(8, false);
            }
        }
        stepMovement();
    }

    /**
     * Anims 0 and 9 grab the player. Anims 1 and 10 hold it, then launch it toward actor config[0]
     * when linkState is 1.
     */
    final void behaveLink() {
        if (anim != 9 && anim != 0) {
            if (anim != 10 && anim != 1 || !overlaps(box, player.box)) {
                // A player on it outside the hold anims clears linkState.
                if (overlaps(player.box, box) && player.speedY >= 0) {
                    player.linkState = 0;
                }
            } else {
                // While frozen the player is held on top.
                if (player.frozen) {
                    player.setPosition(posX, box[1]);
                    return;
                }
                if (player.linkState == 1) {
                    GameCanvas.playSound(2, 1, true);
                    short s;
                    if ((s = config[0]) >= 0) {
                        player.linkState = 2;
                        Actor other = actors[s];
                        actors[s].setActorState(2);
                        player.subY = box[1] << 8;
                        player.subX = subX;

                        int b8 = GameCanvas.abs((other.box[1] << 8) - player.subY);
                        int dist = other.subX - player.subX;

                        short s1 = config[1];
                        // The rise is chosen so that linkGravity * (s1² + s1) / 2 equals rise,
                        // and speedY starts at linkGravity * (s1 + 1) upward. With rise 0x3c00
                        // and s1 4, linkGravity is 1536 and speedY is -7680. When the target is
                        // 0x3000 (48 pixels) or more away vertically, the rise becomes 5/4 of that
                        // distance.
                        int high = b8 >= 0x3000 ? 1 : 0;
                        int rise = high != 0 ? b8 * 5 / 4 : 0x3c00;
                        player.linkGravity = 2 * rise / (s1 * s1 + s1);
                        player.speedY = -player.linkGravity * (s1 + 1);

                        // Counts the ticks needed to fall the rest of the way with speed growing
                        // by 0x3a0 each tick: a fall of 0x1000 covers 0x3a0, then 0xae0, then
                        // 0x15c0, so steps is 3.
                        int steps = 0;
                        int fall = high != 0 ? b8 / 4 : 0x3c00 - b8;
                        // count the falling steps under constant gravity
                        for (int covered = 0; covered < fall; covered += 0x3a0 * steps) {
                            steps++;
                        }

                        // Horizontal speed spreads the distance over the rise, the fall and one
                        // more tick: dist 0x6000 with s1 4 and steps 3 gives 0x6000 / 8 = 0xc00.
                        player.speedX = dist / (s1 + steps + 1);

                        if (index == 30) {
                            System.out.println("set vx: " + player.speedX + " " + player.speedY);
                        }

                        // The player faces the target.
                        if (other.subX > subX) {
                            ((Actor) player).facingLeft = false;
                            return;
                        }
                        ((Actor) player).facingLeft = true;
                        return;
                    }
                    // With no target the link is dropped.
                    player.linkState = 0;
                    return;
                }
            }
        } else {
            syncAttackBox();
            // Grabs the player when it lands on the actor or is falling. The actor plays anim + 1
            // and then returns to this anim, while the player is frozen on top with linkState 1.
            if (overlaps(box, player.box) && (player.linkState == 0 || player.speedY > 0)) {
                playAnim(anim + 1, anim, false);
                player.playAnim(13, 13, true);
                player.turnPending = true;
                player.freeze(1, false, true);
                player.linkState = 1;
                player.setPosition(posX, box[1]);
                return;
            }
        }
    }

    /**
     * Type 9: anim 1 opens on touch (anim 0, then 3); anim 0 re-marks its tiles -1 when done; anim
     * 2 goes to 4 on touch; anims 3 and 4 remove it when done. A player in anim 23 does not
     * trigger it.
     */
    final void behaveDoor() {
        if (anim == 1) {
            if (overlaps(box, player.box) && player.anim != 23) {
                playAnim(0, 3, true);
                return;
            }
        } else if (anim == 0) {
            if (isAnimFinished()) {
                GameCanvas.markTiles(box, -1, true);
                return;
            }
        } else if (anim != 3 && anim != 4) {
            if (anim == 2 && overlaps(box, player.box) && player.anim != 23) {
                playAnim(4, 4, true);
            }
        } else if (isAnimFinished()) {
            setActorState(4);
            return;
        }
    }

    final void setCameraTarget() {
        canvas.setTouchPoint(posX, posY);
    }

    /**
     * Sets the camera point. Free-moving mode centres on the actor; with setTarget false the point
     * is 40 pixels ahead and 50 up. Otherwise x leads by 40 pixels and y follows a dead zone.
     */
    public void updateCamera(boolean setTarget) {
        GameCanvas.focusSprite = this;

        if (GameCanvas.isFreeMoveMode()) {
            canvas.setTouchPoint(posX, posY);
            return;
        }
        if (!setTarget) {
            canvas.setTouchPoint(posX + (facingLeft ? -40 : 40),
                    posY - 50);
            return;
        }

        int x = posX;
        int y = posY;
        int tx;
        int ty;
        int dx = canvas.touchX - x;

        // Standing still keeps a lead that depends on where the point already is: facing right, dx
        // 30 gives 40, dx -10 gives 0 and dx -50 gives -40. Moving leads 40 pixels toward the
        // facing.
        int lead;
        if (speedX == 0) {
            if (!facingLeft) {
                lead = dx <= -40 ? -40 : (dx <= 0 ? 0 : 40);
            } else if (dx < 40) {
                lead = dx >= 0 ? 0 : -40;
            } else {
                lead = 40;
            }
        } else if (facingLeft) {
            lead = -40;
        } else {
            lead = 40;
        }
        int leadX = lead;
        tx = x + leadX;
        // Grounded, the point is 50 above; airborne, it moves only when the box leaves a band 50
        // either side of it.
        if (hasFlag(2048)) {
            ty = y - 50;
        } else if (box[1] < canvas.touchY - 50) {
            ty = box[1] + 50;
        } else if (box[3] > canvas.touchY + 50) {
            ty = box[3] - 50;
        } else {
            ty = canvas.touchY;
        }
        // Snap requests are used once.
        if (snapX) {
            tx = x;
            snapX = false;
        }
        if (snapY) {
            ty = y;
            snapY = false;
        }
        canvas.setTouchPoint(tx, ty);
    }

    /**
     * Type 10 home: phase 0, with x and depth stored for restoreHomePos.
     */
    final void saveHomePos() {
        params[0] = 0;
        params[1] = posX;
        params[2] = posZ;
    }

    final void restoreHomePos() {
        // Only in loopMode, moved by pixelDeltaX.
        if (loopMode) {
            setPositionZ(params[1] + pixelDeltaX, posY, params[2]);
        }
    }

    // type 10
    final void behaveCarrier() {
        // Anims 13, 14 and 18 show message config[0] once on touch (params[0] latches it) and are
        // removed when config[2] is positive. Anim 12 moves with actor config[1]'s speeds and goes
        // to state 6 once the player passes it.
        if (anim != 13 && anim != 14 && anim != 18) {
            if (anim == 12) {
                if (config[1] >= 0) {
                    speedX = actors[config[1]].speedX;
                    speedZ = actors[config[1]].speedZ;
                }
                if (player.posX > posX) {
                    setActorState(6);
                }
                stepMovement();
            }
        } else if (overlaps(box, player.box) && config[0] >= 0 && params[0] == 0) {
            params[0] = 1;
            GameCanvas.showMessage(config[0]);
            if (config[2] > 0) {
                setActorState(4);
                return;
            }
        }
    }

    // type 15
    final void initFollow() {
        // The attack box is taken at setup, at the start position.
        syncAttackBox();
        params[0] = 0;
        if (loopMode) {
            params[2] = posX;
        }
    }

    // type 15
    final void resetFollow() {
        // In loopMode anims 0 and 1 return to home x plus pixelDeltaX in phase 0.
        if (loopMode && anim <= 1) {
            setPositionZ(params[2] + pixelDeltaX, posY, posZ);
            params[0] = 0;
        }
    }

    final void behaveFollow() {
        // Anim 0: a player 0 to 2 rows ahead that touches it is flipped, with bubbleTimer 140 and
        // a forward push.
        if (anim == 0) {
            int i;
            if ((i = player.row - row) >= 0 && i <= 2 && overlaps(box, player.box)) {
                player.setFlipped(true);
                bubbleTimer = 140;
                player.accelX = 1280;
                GameCanvas.playSound(6, 1, true);
                return;
            }
        } else if (anim == 1) {
            // Anim 1 is a ride, with params[0] as its phase.
            switch (params[0]) {
                case 0: {
                    // It drifts left unless the player is flipped.
                    speedX = PlayerController.flipped ? 0 : -0x100;
                    // The tank boards it when the tank's params[5] is 2 or 5, within one row and
                    // touching.
                    boolean flag = ((Actor) secondaryActor).params[5] == 2
                            || ((Actor) secondaryActor).params[5] == 5;
                    if (flag && GameCanvas.abs(row - secondaryActor.row) <= 1
                            && overlaps(box, secondaryActor.box)) {
                        secondaryActor.boardWith(this);
                        setActorState(6);
                        break;
                    }
                    // A player within one row that touches it rides in anim 52 at its depth, with
                    // speeds and counters cleared.
                    if (GameCanvas.abs(row - player.row) <= 1 && overlaps(box, player.box)) {
                        player.setFlipped(false);
                        player.playAnim(52, 52, true);
                        player.setPositionZ(posX, 0, posZ);
                        player.targetSprite = this;
                        player.speedX = 0;
                        player.speedZ = 0;
                        player.stompCount = 0;
                        player.tickCounter = 0;
                        params[0] = 1;
                    }
                    break;
                }
                case 1:
                    // The ride ends when the player leaves anim 52 and its params[5] is negative.
                    if (player.anim != 52 && ((Actor) player).params[5] < 0) {
                        params[0] = 2;
                    }
                    speedX = PlayerController.cameraOffset - 0x200;
                    break;
                case 2:
                    setActorState(6);
                    if (config[0] > 0) {
                        Actor other;
                        (other = actors[config[0]]).setActorState(6);
                    }
                    break;
                default:
                    break;
            }
            stepMovement();
            // Actor config[0] keeps this actor's x.
            if (config[0] > 0) {
                Actor other;
                (other = actors[config[0]]).setPosition(posX, other.posY);
            }
        }
    }

    /**
     * Anims 2 to 5 move 320 pixels right on leaving play.
     */
    final void shiftRight() {
        if (anim >= 2 && anim <= 5) {
            posX += 0x140;
        }
    }

    // actor type 16
    final void addRampEdge() {
        // params[0] 1 marks the edge as removed, so it is not added again until params are
        // cleared.
        if ((anim == 2 || anim == 3) && params[0] != 1) {
            canvas.addEdgeActor(this);
        }
    }

    // actor type 16
    final void removeRampEdge() {
        if (anim == 2 || anim == 3) {
            GameCanvas.removeEdgeActor(this);
            params[0] = 1;
        }
    }

    /**
     * Type 16 or 35 in anim 0 moves in depth at config[1] pixels per tick. In loopMode the home
     * x and depth are stored so resetObstacle can shift them.
     */
    final void initObstacle() {
        syncAttackBox();
        if (anim == 0) {
            speedZ = config[1] * 256;
            if (config[0] == 1) {
                speedX = 0x200;
            }
        }
        if (loopMode) {
            params[1] = posX;
            params[2] = posZ;
        }
    }

    /**
     * In loopMode it returns to anim 0, clears the removed mark and goes to home plus pixelDeltaX.
     */
    final void resetObstacle() {
        if (loopMode) {
            if (anim == 1) {
                playAnim(0, 0, true);
            }
            params[0] = 0;
            setPositionZ(params[1] + pixelDeltaX, posY, params[2]);
        }
    }

    // actor types 16 and 35
    final void behaveObstacle() {
        // Anim 0 moves and hurts a player within one row unless it is in anim 53; a type 35 hit by
        // the tank plays anim 1 and then goes to state 6.
        if (anim != 2 && anim != 3) {
            if (anim == 0) {
                if (GameCanvas.abs(row - player.row) <= 1 && overlaps(box, player.box) && player.anim != 53) {
                    player.handleHurt(true, 0);
                }
                if (secondaryActor != null && type == 35 && GameCanvas.abs(row - secondaryActor.row) <= 1
                        && overlaps(box, secondaryActor.box)) {
                    playAnim(1, 1, true);
                }
                stepMovement();
                return;
            }
            if (anim == 1 && isAnimFinished()) {
                setActorState(6);
            }
        } else {
            int row2;
            // Ramps (anims 2 and 3) act on a player 0 to 2 rows ahead. Anim 3 hurts a player
            // inside it and below its edge unless edgeSide; otherwise a jumping player (anims 50
            // and 51) touching the attack box gets flag 0x2000 and rampAnim once.
            if ((row2 = player.row - row) >= 0 && row2 <= 2) {
                player.updateCollision();
                if (anim == 3 && containsPoint(box, player.posX, player.posY)
                        && canvas.isBelowEdge(player.posX, player.posY - 1, this) && !canvas.edgeSide) {
                    player.handleHurt(false, 0);
                } else if (overlaps(attackBox, player.box) && !player.hasFlag(0x2000)
                        && (player.anim == 50 || player.anim == 51)) {
                    player.setFlag(0x2000, true);
                    player.rampAnim = anim;
                }
            }
            // The tank gets flag 0x2000 from the ramp, which its phase 12 waits for.
            if (secondaryActor != null && GameCanvas.abs(row - secondaryActor.row) <= 1
                    && overlaps(attackBox, secondaryActor.box)) {
                secondaryActor.setFlag(0x2000, true);
                return;
            }
        }
    }

    /**
     * The leader (anim 0) moves relative to the camera: phase 0 matches cameraOffset, phase 1
     * pulls ahead until distanceSteps[params[2]] past the camera, and phase 2 drops back to 10 (or
     * -80 when params[3] is set) and holds there. params[1] picks 1 or 2 pixels a tick of extra
     * speed.
     */
    final void behaveSway() {
        if (anim == 0) {
            syncAttackBox();
            switch (params[0]) {
                case 0:
                    speedX = PlayerController.cameraOffset;
                    break;
                case 1:
                    if (posX - GameCanvas.cameraX < distanceSteps[params[2]]) {
                        speedX = PlayerController.cameraOffset + (params[1] == 0 ? 256 : 512);
                        break;
                    }
                    params[0] = 2;
                    break;
                case 2:
                    if (posX - GameCanvas.cameraX > (params[3] == 0 ? 10 : -80)) {
                        speedX = PlayerController.cameraOffset - (params[1] == 0 ? 256 : 512);
                        break;
                    }
                    params[0] = 0;
                    speedX = PlayerController.cameraOffset;
                    setPosition(GameCanvas.cameraX + (params[3] == 0 ? 10 : -80), posY);
                    break;
                default:
                    break;
            }
            // A player inside it is pushed 10 pixels right.
            if (containsPoint(box, player.posX, player.posY)) {
                player.setPosition(player.posX + 10, player.posY);
                player.setFlipped(false);
            }
            applyAccel();
            // Position moves by whole pixels of speed, dropping fractions: speedX 0x180 moves 1
            // pixel a tick.
            setPosition(posX + (speedX >> 8), posY);
        }
    }

    /**
     * Every params[4] ticks it snaps to the next ring point and aims at the one after, so it
     * circles the centre in steps.
     */
    final void behaveOrbit() {
        if (overlaps(box, player.box)) {
            // The type is passed as handleHurt's second argument.
            player.handleHurt(true, type);
        }
        if (--params[3] == 0) {
            params[3] = params[4];
            int half = walkOffsets.length / 2;
            params[0] = (params[0] + half + params[5]) % half;
            int i1;
            int i2 = ((i1 = params[0]) + half + params[5]) % half;
            int x1 = params[1] + walkOffsets[i1 * 2];
            int y1 = params[2] + walkOffsets[i1 * 2 + 1];
            setPosition(x1, y1);
            int x2 = params[1] + walkOffsets[i2 * 2];
            int y2 = params[2] + walkOffsets[i2 * 2 + 1];
            speedX = (x2 - x1 << 8) / params[4];
            speedY = (y2 - y1 << 8) / params[4];
            facingLeft = speedX < 0;
        }
        stepMovement();
    }

    // actor type 25
    final void behaveCharge() {

        // params[2] is the phase: 0 patrol, 2 wind-up, 1 charge, 3 return, 4 knocked away.
        if (params[2] == 0) {
            if (checkBoundary(params[4] - config[2], params[4] + config[3], 1, -1, true)) {
                return;
            }
            // It winds up when near the touch point with a clear path to the player.
            if (canvas.isNearTouch(posX, posY) && canvas.isClearPath(posX, posY, player.posX, player.posY)) {
                params[2] = 2;
                playAnim(1, 1, false);
            }
        } else if (params[2] == 2) {
            if (isAnimFinished()) {
                if (config[5] == 0) {
                    params[3] = 1;
                } else {
                    int dx = GameCanvas.abs(player.posX - posX) << 8;
                    int dy = GameCanvas.abs(player.posY - posY) << 8;
                    // The longer axis moves at config[5] pixels a tick and the other is scaled to
                    // match, with params[1] the ticks to arrive plus one. A player 100 right and
                    // 30 down with config[5] 4 gives speedX 1024, 26 ticks and speedY 307.
                    if (dx > dy) {
                        speedX = GameCanvas.signOf(player.posX - posX) * (config[5] << 8);
                        params[1] = GameCanvas.abs(dx / speedX) + 1;
                        speedY = GameCanvas.abs(speedX * dy / dx);
                        speedY *= GameCanvas.signOf(player.posY - posY);
                    } else {
                        speedY = GameCanvas.signOf(player.posY - posY) * (config[5] << 8);
                        params[1] = GameCanvas.abs(dy / speedY) + 1;
                        speedX = GameCanvas.abs(speedY * dx / dy);
                        speedX *= GameCanvas.signOf(player.posX - posX);
                    }
                    facingLeft = speedX < 0;
                }
                params[2] = 1;
                params[3] = params[1];
                playAnim(2, 2, true);
            }
        } else if (params[2] == 1) {
            if (--params[3] == 0) {
                if (config[5] != 0) {
                    // The return home is computed the same way.
                    int dx2 = GameCanvas.abs(params[4] - posX) << 8;
                    int dy2 = GameCanvas.abs(params[5] - posY) << 8;
                    if (dx2 > dy2) {
                        speedX = GameCanvas.signOf(params[4] - posX) * (config[5] << 8);
                        params[1] = GameCanvas.abs(dx2 / speedX) + 1;
                        speedY = GameCanvas.abs(speedX * dy2 / dx2);
                        speedY *= GameCanvas.signOf(params[5] - posY);
                    } else {
                        speedY = GameCanvas.signOf(params[5] - posY) * (config[5] << 8);
                        params[1] = GameCanvas.abs(dy2 / speedY) + 1;
                        speedX = GameCanvas.abs(speedY * dx2 / dy2);
                        speedX *= GameCanvas.signOf(params[4] - posX);
                    }
                    facingLeft = speedX < 0;
                }
                params[3] = params[1];
                params[2] = 3;
                playAnim(0, 0, true);
            }
        } else if (params[2] == 3) {
            if (--params[3] == 0) {
                if (config[5] != 0) {
                    // Back home, patrol speed resumes toward the facing.
                    setPosition(params[4], params[5]);
                    speedX = config[4] << 8;
                    speedX *= facingLeft ? -1 : 1;
                    accelY = 0;
                    accelX = 0;
                    speedY = 0;
                }
                params[2] = 0;
            }
        } else if (params[2] == 4 && --params[6] == 0) {
            // params[6] ticks after the knock it is removed.
            setActorState(4);
            return;
        }

        if (overlaps(box, player.box) && params[2] != 4) {
            // A player in anim 63 knocks it away for as many ticks as anim 12 has frames; any
            // other touch hurts the player.
            if (player.anim == 63) {
                setActorState(7);
                params[2] = 4;
                playAnim(12, 12, false);
                params[6] = sprite.getFrameCount(anim);
                speedX = ((Actor) player).facingLeft ? -0xc00 : 0xc00;
                speedY = -0x400;
                facingLeft = ((Actor) player).facingLeft;
                GameCanvas.playSound(4, 1, true);
            } else {
                player.handleHurt(true, type);
            }
        }
        stepMovement();
    }

    // actor type 27
    final void setupPatrol() {
        // params[2] starts opposite to config[2]'s sign because startPatrol flips it, so a
        // positive config[2] ends with direction +1.
        params[2] = config[2] > 0 ? -1 : 1;
        params[3] = GameCanvas.abs(config[2]);
        params[4] = config[3];
        startPatrol();
    }

    // actor type 27
    final void startPatrol() {
        // Each start waits config[1] ticks (params[0]), flips direction and sets the target
        // config[0] tiles away on x (config[4] 1) or y.
        params[0] = config[1];
        params[2] = -params[2];
        if (config[4] == 1) {
            facingLeft = params[2] < 0;
            params[1] = posX + params[2] * (config[0] * 16);
            speedX = params[3] * params[2] << 8;
        } else {
            params[1] = posY + params[2] * (config[0] * 16);
            speedY = params[3] * params[2] << 8;
        }
        playAnim(7, 7, true);
    }

    // actor type 27
    final void behaveTimedOpen() {
        // config[0] 0 is a still hazard. Otherwise params[4] delays the start, anim 7 waits, anim
        // 8 winds up, and anims 9 to 11 move until past the target, then snap to it and patrol
        // back.
        if (config[0] == 0) {
            if (overlaps(box, player.box)) {
                playAnim(8, 7, true);
                player.handleHurt(true, type);
                return;
            }
        } else {
            if (overlaps(box, player.box)) {
                player.handleHurt(true, type);
            }
            if (params[4]-- > 0) {
                return;
            }

            if (anim == 7) {
                if (params[0]-- <= 0) {
                    playAnim(8, 8, true);
                    return;
                }
            } else if (anim == 8) {
                if (isAnimFinished()) {
                    if (config[4] == 1) {
                        playAnim(11, 11, true);
                        return;
                    }
                    int next = params[2] > 0 ? 9 : 10;
                    playAnim(next, next, true);
                    return;
                }
            } else if (anim == 9 || anim == 10 || anim == 11) {
                setSubPosition(subX + speedX, subY + speedY);
                if (config[4] == 1) {
                    // Past the target means the offset has the travel sign: target 200, direction
                    // +1 and x 203 give 3, which is positive.
                    if ((posX - params[1]) * params[2] > 0) {
                        posX = params[1];
                        startPatrol();
                        return;
                    }
                } else if ((posY - params[1]) * params[2] > 0) {
                    posY = params[1];
                    startPatrol();
                }
            }
        }
    }

    // actor type 26
    final void behaveBoss() {

        // A touch while the player is not in anim 69 hurts the player and carries it in phase 3.
        if (Actor.player.anim != 69 && overlaps(box, Actor.player.box)) {
            params[0] = 3;
            playAnim(6, 6, true);
            Actor.player.handleHurt(true, type);
            Actor.player.playAnim(69, 69, true);

            speedY = -(config[1] << 8);
            Actor.player.speedY = Actor.player.speedX = Actor.player.accelY = Actor.player.accelX = 0;
            Actor.player.setPosition(posX, posY + (speedY >> 8));

            Actor.player.landed = true;

        }

        // It travels between home y and config[0] tiles above it.
        int top = params[2] - config[0] * 16;
        int bottom = params[2];

        // Phase 0 goes up at config[1], 1 comes down at config[2], and 2 waits for anim 5 at the
        // bottom. Phase 3 goes up with the player on top and throws it up at the top.
        if (params[0] == 0) {
            if (posY < top) {
                params[0] = 1;
                playAnim(3, 3, true);
                speedY = config[2] << 8;
                setPosition(posX, top);
            }
        } else if (params[0] == 1) {
            if (posY >= bottom) {
                params[0] = 2;
                playAnim(5, 5, false);
                speedY = 0;
                setPosition(posX, bottom);
            }
        } else if (params[0] == 2) {
            if (isAnimFinished()) {
                params[0] = 0;
                playAnim(4, 4, true);
                speedY = -(config[1] << 8);
            }
        } else if (params[0] == 3) {
            if (posY < top) {
                params[0] = 1;
                playAnim(3, 3, true);
                speedY = config[2] << 8;
                setPosition(posX, top);
                Actor.player.landed = false;
                Actor.player.playAnim(58, 58, true);
                Actor.player.speedY = -0x900;
            }
            Actor.player.setPosition(posX, posY + (Actor.player.speedY >> 8));
        }
        stepMovement();
    }

    // type 29
    final void behaveDash() {
        // Runs only while its box lies within the first map's width; otherwise the game state
        // becomes 22.
        if (box[2] >= 0 && box[0] <= canvas.mapWidths[0] * 16) {
            if (anim == 0) {
                // The player mounts and is frozen beside it; it moves at config[0] pixels a tick
                // toward its facing.
                if (overlaps(box, player.box)) {
                    playAnim(1, 1, true);
                    player.playAnim(66, 66, true);
                    player.freeze(-1, true, true);
                    speedX = GameCanvas.abs(config[0]) << 8;
                    speedX *= facingLeft ? -1 : 1;
                    accelY = 0;
                    accelX = 0;
                    speedY = 0;
                    facingLeft = ((Actor) player).facingLeft = speedX < 0;
                    if (facingLeft) {
                        params[0] = player.edgeX(player.anim, player.frame, player.flipMode, box[2], true);
                    } else {
                        params[0] = player.edgeX(player.anim, player.frame, player.flipMode, box[0], false);
                    }
                    player.setPosition(params[0], posY);
                    return;
                }
            } else {
                if (player.frozen) {
                    accelX = 0;
                    accelY = 0;
                    boolean moveY = false;

                    // Key mask 1 moves up and 2 down at 1776; with neither it slows vertically.
                    // The vertical acceleration opposes speed by 512, so 1776 becomes 1264, 752,
                    // 240 and then 0.
                    if (!GameCanvas.isKeyPressed(1) && !GameCanvas.isKeyHeld(1)) {
                        if (!GameCanvas.isKeyPressed(2) && !GameCanvas.isKeyHeld(2)) {
                            if (speedY == 0 && anim != 1) {
                                playAnim(1, 1, true);
                                player.playAnim(66, 66, true);
                            }
                        } else {
                            moveY = true;
                            speedY = 1776;
                            playAnim(3, 3, true);
                            player.playAnim(68, 68, true);
                        }
                    } else {
                        moveY = true;
                        speedY = -1776;
                        playAnim(2, 2, true);
                        player.playAnim(67, 67, true);
                    }
                    updateCollision();
                    applyAutoTurn(true, moveY);
                    if (speedY != 0) {
                        accelY = -2 * GameCanvas.signOf(speedY) * 256;
                    }

                    setFlag(4096, true);
                    stepMovement();
                    // The player is kept against its box on the facing side.
                    if (facingLeft) {
                        player.setPosition(player.edgeX(player.anim, player.frame, player.flipMode, box[2], true),
                                posY);
                    } else {
                        player.setPosition(player.edgeX(player.anim, player.frame, player.flipMode, box[0], false),
                                posY);
                    }
                    updateCamera(true);
                    return;
                }
                // Without a rider it keeps moving with the same slowdown.
                accelX = 0;
                accelY = 0;

                updateCollision();
                applyAutoTurn(true, false);
                if (speedY != 0) {
                    accelY = -2 * GameCanvas.signOf(speedY) * 256;
                }

                setFlag(4096, true);
                stepMovement();
            }
            return;
        }
        GameCanvas.setState(22);
    }

    /**
     * Brings actor in on lane lane, using behaveTank's phases. Mode 0 drops it from above at the
     * camera (phase 19); other modes wait off the left edge for params[7] ticks (phase 14). count,
     * 3 to 5 by difficulty, is how many stomps it takes. Flag 4 keeps it in play through
     * isInPlay.
     */
    public static void bringInTank(Actor actor, int lane, int mode) {
        if (mode == 0) {
            actor.setPhase(19);
            actor.setPositionZ(GameCanvas.cameraX, -132, rangeStart + lane * rangeStep);
            actor.playAnim(4, 4, true);
        } else {
            actor.setPhase(14);
            actor.params[7] = 12;
            actor.setPositionZ(GameCanvas.cameraX - 34, actor.posY, rangeStart + lane * rangeStep);
            actor.playAnim(0, 0, true);
        }
        if (GameCanvas.difficulty == 0) {
            actor.count = 3;
        } else if (GameCanvas.difficulty == 1) {
            actor.count = 4;
        } else {
            actor.count = 5;
        }
        actor.activate();
        actor.flags |= 4;
    }

    // actor type 34
    public final void behaveTank() {
        // params: [0] phase, [1] phase to resume, [2] target lane, [3] saved depth speed, [4]
        // saved anim, [5] command from triggers, [6] a second saved phase, [7] timer or mode.
        // Gravity is off unless a phase sets it.
        accelY = 0;
        checkPassengerTouch();
        // On an edge (32768) in a driving anim it saves phase, depth speed and anim and waits in
        // phase 12 for a ramp.
        if (hasFlag(0x8000) && (anim == 0 || anim == 1 || anim == 2 || anim == 3 || anim == 7)) {
            params[6] = params[1];
            params[1] = params[0];
            params[0] = 12;
            params[3] = speedZ;
            params[4] = anim;
            playAnim(9, 9, true);
        }
        int offset = posX - GameCanvas.cameraX;
        int phase;
        switch (phase = params[0]) {
            case 0:
                // Phase 0 drives in until 40 pixels from the camera's left edge, then moves to
                // lane params[2].
                speedX = PlayerController.cameraOffset + 0x600;
                if (offset >= 40) {
                    moveToSlot(params[2]);
                    setPosition(GameCanvas.cameraX + 40, posY);
                }
                break;
            case 1:
                speedX = -0x300;
                System.out.println("TANK_STATUS_DISAPPEAR");
                break;
            case 2:
            case 3:
                // Phases 2 and 3 weave between 40 and 40 + params[7] pixels ahead of the camera;
                // setPhase picks params[7] from 20 to 100 each time phase 2 starts.
                if (phase == 2) {
                    speedX = PlayerController.cameraOffset + 0x300;
                    int limit = GameCanvas.cameraX + 40 + params[7];
                    if (posX >= limit) {
                        setPhase(3);
                    }
                } else {
                    speedX = PlayerController.cameraOffset - 0x300;
                    if (offset <= 40) {
                        setPhase(2);
                    }
                }
                // Command 6 sends it away; above 2 it chases the player's lane group when
                // params[2] is 0; otherwise it returns to lane params[2] unless command 0 already
                // has it there.
                if (params[5] == 6) {
                    setPhase(17);
                    break;
                }
                if (params[5] > 2) {
                    moveToSlot(params[2] == 0 ? laneForRow(player.row) : params[2]);
                    break;
                }
                if (params[5] == 0 && row == params[2]) {
                    break;
                }
                moveToSlot(params[2]);
                break;
            case 4:
                speedX = PlayerController.cameraOffset;
                // Phase 4 moves 4 depth pixels a tick toward the lane, then resumes params[1] with
                // a matching anim.
                if (params[2] == row) {
                    speedZ = 0;
                } else if (params[2] > row) {
                    speedZ = 1024;
                } else {
                    speedZ = -1024;
                }
                if (row == params[2]) {
                    params[0] = params[1];
                    if (params[1] == 4) {
                        playAnim(0, 0, true);
                        params[0] = params[6];
                    } else if (params[1] != 3 && params[1] != 16) {
                        if (params[1] == 6) {
                            playAnim(3, 3, true);
                        }
                    } else {
                        playAnim(0, 0, true);
                    }
                    speedZ = 0;
                }
                break;
            case 5:
                speedX = 0x200;
                // Phase 5: a stomp (player anims 38, 39 or 55) bounces the player and uses one of
                // count, and the last one plays anim 13 and starts phase 18. Other touches hurt
                // unless the player is in anim 53. Past the view's left it goes to phase 15.
                if (GameCanvas.abs(row - player.row) <= 1 && overlaps(box, player.box) && anim != 12) {
                    if (player.anim == 38 || player.anim == 39 || player.anim == 55) {
                        playAnim(12, 11, true);
                        player.playAnim(38, 38, true);
                        player.speedY = -0xB00;
                        player.attackTimer = 12;
                        if (--count == 0) {
                            playAnim(13, 13, true);
                            setPhase(18);
                            GameCanvas.slideIn = false;
                            GameCanvas.slideOffset = 1;
                            player.landed = true;
                            player.speedX = PlayerController.cameraOffset + 0x300;
                            return;
                        }
                        player.speedX = PlayerController.cameraOffset + 0x0;
                        return;
                    }
                    if (player.anim != 53) {
                        player.handleHurt(true, 0);
                    }
                }
                if (offset <= -34) {
                    setPhase(15);
                    setPosition(GameCanvas.cameraX - 34, posY);
                    playAnim(0, 0, true);
                }
                break;
            case 6:
            case 7:
                speedX = PlayerController.cameraOffset;
                if (isAnimFinished()) {
                    if (params[0] == 6) {
                        params[0] = 8;
                        playAnim(7, 7, true);
                        break;
                    }
                    params[0] = 9;
                    playAnim(4, 4, true);
                    speedY = -0x1800;
                }
                break;
            case 8:
                // Phase 8 drives ahead, faster when params[7] is 1, to 150 pixels ahead, then goes
                // to phase 3 for command 1 or 16 otherwise; commands 3 and 4 make it jump instead.
                if (params[7] == 1) {
                    speedX = PlayerController.cameraOffset + 0x800;
                } else {
                    speedX = PlayerController.cameraOffset + 0x200;
                }
                if (params[5] != 3 && params[5] != 4) {
                    if (offset >= 150) {
                        setPosition(GameCanvas.cameraX + 150, posY);
                        if (params[5] == 1) {
                            setPhase(3);
                            params[5] = 0;
                        } else {
                            setPhase(16);
                        }
                        playAnim(0, 0, true);
                    }
                    break;
                }
                params[0] = 9;
                playAnim(4, 4, true);
                speedY = -0x1800;
                break;
            case 9:
                // Phase 9 is a jump with gravity 0x3a0 that lands at y 0 into phase 11, which
                // drives off to the left.
                speedX = PlayerController.cameraOffset + 0x300;
                accelY = 0x3a0;
                if (speedY >= 0 && anim == 4) {
                    playAnim(5, 5, true);
                }
                if (posY >= 0) {
                    params[0] = 11;
                    playAnim(6, 6, true);
                    setPosition(posX, 0);
                    speedY = 0;
                    accelY = 0;
                }
                break;
            case 11:
                if (anim == 6) {
                    speedX = PlayerController.cameraOffset;
                    if (isAnimFinished()) {
                        playAnim(10, 10, true);
                    }
                    break;
                }
                speedX = PlayerController.cameraOffset - 0x800;
                if (offset <= -34) {
                    setPhase(15);
                    setPosition(GameCanvas.cameraX - 34, posY);
                    playAnim(0, 0, true);
                }
                break;
            case 12:
                // Phase 12 waits for ramp flag 0x2000 and jumps in phase 13, landing back into the
                // saved phase and depth speed.
                speedX = PlayerController.cameraOffset;
                speedZ = 0;
                if (hasFlag(0x2000)) {
                    params[0] = 13;
                    playAnim(4, 4, true);
                    speedY = -0x1400;
                }
                break;
            case 13:
                speedX = PlayerController.cameraOffset;
                accelY = 0x3a0;
                if (posY >= 0) {
                    if (params[4] == 7) {
                        if (params[5] == 1) {
                            setPhase(3);
                        } else if (params[5] == 2) {
                            setPhase(8);
                        }
                    } else {
                        playAnim(params[4], params[4], true);
                        params[0] = params[1];
                    }
                    setPosition(posX, 0);
                    speedZ = params[3];
                    speedY = 0;
                    accelY = 0;
                }
                break;
            case 14:
                // Phase 14 waits params[7] ticks.
                speedX = PlayerController.cameraOffset;
                if (params[7]-- == 0) {
                    setPhase(0);
                }
                break;
            case 15:
                // Phase 15 waits off screen and picks the next move from the command.
                speedX = PlayerController.cameraOffset;
                if (params[5] == 4) {
                    setPhase(1);
                    break;
                }
                if (params[5] == 0) {
                    setPhase(0);
                    setPositionZ(posX, posY, rangeStart + params[2] * rangeStep);
                    break;
                }
                if (params[5] <= 2) {
                    setPhase(8);
                    setPositionZ(posX, posY, rangeStart + params[2] * rangeStep);
                    playAnim(7, 7, true);
                }
                break;
            case 16:
                speedX = PlayerController.cameraOffset;
                if (params[5] == 5) {
                    moveToSlot(params[2]);
                }
                break;
            case 17:
                speedX = PlayerController.cameraOffset - 0x300;
                if (offset <= -34) {
                    setPhase(15);
                    setPosition(GameCanvas.cameraX - 34, posY);
                }
                break;
            case 18:
                // Phase 18 pushes the player at about 2.5 times cameraOffset; when key mask 131072
                // is pressed or the anim ends, the slide restarts and the tank is removed.
                speedX = PlayerController.cameraOffset;
                player.speedX = (PlayerController.cameraOffset << 1) + (PlayerController.cameraOffset >> 1);
                if (!GameCanvas.isKeyPressed(131072) && !isAnimFinished()) {
                    break;
                }
                GameCanvas.slideIn = true;
                setActorState(4);
                break;
            case 19:
                // Phase 19 drops in from above ahead of the camera and lands into phase 3.
                speedX = PlayerController.cameraOffset + 0xA00;
                accelY = 0x3a0;
                if (posY >= 0) {
                    playAnim(0, 0, true);
                    setPhase(3);
                    setPosition(posX, 0);
                    speedY = 0;
                    accelY = 0;
                }
                break;
            default:
                break;
        }
        stepMovement();
        setFlag(8192, false);
        // It is kept no more than 165 pixels ahead of the camera.
        if (posX - GameCanvas.cameraX > 165) {
            setPosition(
                    GameCanvas.cameraX + 165, posY);
        }
    }

    /**
     * Entering phase 2 picks a new weave distance from 20 to 100.
     */
    public final void setPhase(int phase) {
        params[0] = phase;
        if (phase == 2) {
            params[7] = GameCanvas.randomRange(20, 100);
        }
    }

    /**
     * Called when the ride actor meets it: phase 5 with anim 11, at that actor's x and on the
     * ground.
     */
    public final void boardWith(Actor other) {
        playAnim(11, 11, true);
        setPhase(5);
        setPosition(other.posX, 0);
        speedY = 0;
        accelY = 0;
    }

    /**
     * Starts a lane move in phase 4. The phase to resume follows the command: 0 gives 3, 1 and 2
     * give 6, 5 gives 16, the rest 7. Depth speed is 1024, 4 pixels a tick, with anim 2 toward a
     * higher lane and 1 toward a lower one.
     */
    public final void moveToSlot(int i) {
        setPhase(4);
        if (params[5] == 0) {
            params[1] = 3;
        } else if (params[5] == 1 || params[5] == 2) {
            params[1] = 6;
        } else if (params[5] == 5) {
            params[1] = 16;
        } else {
            params[1] = 7;
        }
        params[2] = i;
        if (params[2] == row) {
            speedZ = 0;
            return;
        }
        if (params[2] > row) {
            speedZ = 1024;
            playAnim(2, 2, true);
            return;
        }
        speedZ = -1024;
        playAnim(1, 1, true);
    }

    /**
     * Maps a row to the middle of its group of three: rows 0 to 2 give 1, 3 to 5 give 4, the rest
     * 7.
     */
    public static int laneForRow(int row) {
        if (row <= 2) {
            return 1;
        }
        if (row <= 5) {
            return 4;
        }
        return 7;
    }

    /**
     * A touch hurts the player within one row, except in phases 5 and 18 or while the player's
     * params[0] is above 1.
     */
    public final void checkPassengerTouch() {
        if (params[0] != 5 && params[0] != 18 && ((Actor) player).params[0] <= 1
                && GameCanvas.abs(row - player.row) <= 1 && overlaps(box, player.box)) {
            player.handleHurt(true, 0);
        }
    }

    /**
     * Anims come in pairs from 3: 3 and 4 give 0, 5 and 6 give 1, 7 and 8 give 2, and anims below
     * 3 give -1. behaveCollectible plays params[0] * 2 + 4, the second of the pair, when the item is
     * collected.
     */
    public final void initPhaseFromAnim() {
        if (anim >= 3) {
            params[0] = (anim - 3) / 2;
        } else {
            params[0] = -1;
        }
        if (loopMode && anim == 1) {
            params[4] = anim;
            params[5] = posX;
        }
    }

    // actor type 3
    final void behaveCollectible() {
        // Only runs in game state 17.
        if (GameCanvas.state != 17) {
            return;
        }
        // Anim 11 flies to its slot on screen over config[0] ticks, in linear steps from the start
        // in params[2] and params[3] to x 134 + 11 * params[0] and y 28. With config[0] 10, tick 5
        // and start x 40 in slot 0, x is 40 + 94 * 5 / 10 = 87. The upgrade is given on arrival
        // and the actor is removed a tick later.
        if (anim == 11) {
            if (++params[1] > config[0]) {
                setActorState(4);
                flags &= ~4;
                return;
            }
            if (params[1] == config[0]) {
                player.setUpgrade(3, params[0] + 1);
            }
            int targetLeft = 134 + 11 * params[0];
            setPosition(GameCanvas.cameraX + params[2] + (targetLeft - params[2]) * params[1] / config[0],
                    GameCanvas.cameraY + params[3] + (28 - params[3]) * params[1] / config[0] - 28);
            return;
        }
        // Once grounded it stops falling.
        if (hasFlag(2048)) {
            speedY = 0;
            accelY = 0;
        }
        if (hasAnyFlag(8)) {
            if (anim < 12) {
                // Collects for a player within one row. Plain pickups (params[0] -1) give upgrades
                // by anim and end in anim 12 as a sequence; paired ones play the second anim of
                // their pair, kept in play by flag 4, 12 pixels right and 32 up.
                if (GameCanvas.abs(row - player.row) <= 1) {
                    int i = -1;
                    if (params[0] >= 0) {
                        i = params[0] * 2 + 3 + 1;
                    }
                    if (overlaps(box, player.box)) {
                        if (params[0] < 0) {
                            if (anim == 0) {
                                player.setUpgrade(2, player.upgrades[2] + 1);
                                GameCanvas.rewards[0]++;
                            } else if (anim == 1) {
                                player.setUpgrade(1, player.upgrades[1] + 1);
                            } else if (anim == 2) {
                                player.bubbleSprite.anim = -1;
                                player.bubbleSprite.playAnim(4, 1, false);
                                player.setUpgrade(2, player.upgrades[2] + 5);
                                GameCanvas.rewards[2]++;
                            }
                        }
                        if (params[0] >= 0) {
                            if (anim != i) {
                                flags |= 4;
                                GameCanvas.rewards[1]++;
                                playAnim(i, i, false);
                                setPosition(posX + 12, posY - 32);
                            }
                        } else {
                            playAnim(12, 12, true);
                            setActorState(7);
                        }
                    }
                    // When that anim ends the flight to the slot starts from the current screen
                    // position.
                    if (anim == i && isAnimFinished()) {
                        playAnim(11, 11, true);
                        int dy2 = posY - GameCanvas.cameraY + 28;
                        int dx2 = posX - GameCanvas.cameraX;
                        params[2] = dx2;
                        params[3] = dy2;
                        params[1] = 0;
                    }
                }
            } else if (anim == 12 && isAnimFinished()) {
                setActorState(4);
            }
        } else if (config[1] > 0 && actors[config[1]].count < 0) {
            flags |= 0x8;
            setPosition(actors[config[1]].posX,
                    actors[config[1]].posY - 14);
            speedY = -0xa00;
            accelY = 0x200;
        }
        stepMovement();
    }

    /**
     * Type 14: anim 12 hides it when done. Anim 13 fires on touch: config[0] 1 pushes the player
     * at 20 pixels a tick, and a player that is not grounded goes to the tile row's bottom, posY
     * 37 giving 47. Direction follows this actor's facing, with 2 ticks of input cooldown.
     */
    final void behaveSwitch() {
        if (anim == 12 && isAnimFinished()) {
            flags &= ~8;
        }
        if (anim == 13 && overlaps(box, player.box)) {
            playAnim(14, 12, false);
            if (config[0] == 1) {
                player.speedX = 0x1400;
                player.playAnim(26, 23, true);
            }
            if (!player.hasFlag(2048)) {
                player.setPosition(posX, posY / 16 * 16 + 16 - 1);
            }
            ((Actor) player).facingLeft = facingLeft;
            if (facingLeft) {
                player.speedX = -player.speedX;
            }
            player.inputCooldown = 2;
            GameCanvas.playSound(6, 1, true);
        }
    }

    // actor type 47
    public final void behaveTrap() {

        // While the player's point is inside the box the trap fires once, latched by params[0]
        // until the player leaves.
        if (GameCanvas.isInRange(player.posX, box[0], box[2])
                && GameCanvas.isInRange(player.posY, box[1], box[3])) {
            if (params[0] == 0) {
                params[0] = 1;
                actors[config[0]].setPosition(player.posX, player.posY);
                // It plays actor config[0] at the player's position in anim 9 when its own speed
                // is at least 8 pixels a tick, else anim 8, both chaining to anim 10.
                if (GameCanvas.abs(speedX) >= 0x800) {
                    actors[config[0]].playAnim(9, 10, false);
                    return;
                }
                actors[config[0]].playAnim(8, 10, false);
                return;
            }
        } else {
            params[0] = 0;
        }

    }

    // actor type 8
    public final void behaveRope() {
        // params[4] is the phase: 0 waits, 1 shakes, 2 starts moving, 3 moves with the player, 4
        // holds, 5 falls back.
        switch (params[4]) {
            case 0:
                if (overlaps(box, Actor.player.box) && anim == 0) {
                    Actor.player.playAnim(14, 14, true);
                    Actor.player.speedY = Actor.player.speedX = Actor.player.accelY = Actor.player.accelX = 0;
                    Actor.player.setPosition(posX, box[1]);
                    params[4] = 1;
                    params[3] = config[4] + 1;
                    GameCanvas.setShake(config[1], 0, params[3]);
                    GameCanvas.setCameraFlags(true, false, false);
                }
                break;
            case 1:
                if (--params[3] == 0) {
                    params[4] = 2;
                    playAnim(1, 1, true);
                }
                if (params[3] == config[4]) {
                    Actor.player.freeze(params[3], true, true);
                }
                break;
            case 2:
                if (isAnimFinished()) {
                    setPosition(posX, box[1]);
                    speedY = config[0] << 8;
                    Actor.player.setPosition(posX, posY);
                    params[5] = box[3];
                    setClipRect(-1, -1, -1, params[0]);
                    playAnim(2, 2, true);
                    params[4] = 3;
                    break;
                }
                Actor.player.setPosition(posX, box[1]);
                GameCanvas.setCameraFlags(true, true, false);
                break;
            case 3:
                if (posY < config[2]) {
                    ((Actor) Actor.player).params[4] = 1;
                    speedY = 0;
                    setPosition(posX, config[2]);
                    syncAttackBox();
                    GameCanvas.markTiles(attackBox, 0, true);
                    params[3] = 0;
                    params[4] = 4;
                }
                Actor.player.setSubPosition(subX, subY + speedY + 0x800);
                GameCanvas.setCameraFlags(true, true, false);
                break;
            case 4:
                if (++params[3] >= config[3]) {
                    ((Actor) Actor.player).params[4] = 2;
                    params[3] = -1;
                    accelY = 0xae0;
                    syncAttackBox();
                    GameCanvas.markTiles(attackBox, -1, false);
                    params[4] = 5;
                    break;
                }
                if (!overlaps(Actor.player.box, box) && Actor.player.anim == 14) {
                    Actor.player.playAnim(8, 8, false);
                }
                break;
            case 5:
                updateCollision();
                if (hasFlag(2048)) {
                    clearClipRect();
                    playAnim(0, 0, true);
                    params[4] = 0;
                    setPosition(posX, params[0]);
                    speedY = 0;
                    accelY = 0;
                    speedX = 0;
                    accelX = 0;
                    ((Actor) Actor.player).params[4] = 0;
                }
                break;
            default:
                break;
        }
        stepMovement();
    }

    // actor type 5
    public final void behaveSmashable() {
        if (params[0] == 0 && player.isAttacking() && overlaps(box, player.attackBox)) {
            params[0] = 1;
            playAnim(7, 7, false);
            player.positionBeside(this, 1);
            GameCanvas.markTiles(box, -1, false);
            setGroup(GameCanvas.checkpointCounter, true);
            GameCanvas.playSound(3, 1, true);
        }
        stepMovement();
    }

    // actor type 42
    public final void behaveSave() {
        if (overlaps(box, player.box) && params[0] == 0) {
            GameCanvas.savedState[0] = posX;
            GameCanvas.savedState[1] = posY;
            GameCanvas.savedState[2] = config[0];
            GameCanvas.savedState[5] = player.upgrades[2];
            GameCanvas.savedState[6] = player.upgrades[3];
            GameCanvas.savedState[7] = PlayerController.gearIndex;
            GameCanvas.savedState[8] = GameCanvas.rewards[0];
            GameCanvas.savedState[9] = GameCanvas.rewards[2];
            GameCanvas.savedState[10] = GameCanvas.rewards[1];
            checkpointChangeCount = tileChangeCount;
            setGroup(GameCanvas.checkpointCounter, true);
            GameCanvas.checkpointCounter++;
            if (params[0] == 0 && !hasAnyFlag(8)) {
                params[0] = 1;
                GameCanvas.showMessage(185);
            }
            params[0] = 1;
        }
    }

    public static boolean tryCatch(Actor object) {
        for (int i = 0; i < activeCount; i++) {
            Actor other;
            if ((other = activeActors[i]).type == 36) {
                other.syncAttackBox();
                if (other.params[0] == 5 && overlaps(object.box, other.attackBox)) {
                    object.playAnim(10, 10, false);
                    object.facingLeft = !other.facingLeft;
                    object.speedY = 0;
                    object.speedX = 0;
                    object.accelY = 0;
                    object.accelX = 0;
                    object.params[0] = 10;
                    return true;
                }
            }
        }
        return false;
    }

    // actor type 36
    public final void behaveCatcher() {
        if (params[0] != 3 && params[0] != 4 && params[0] != 5 && params[0] != 6
                && params[0] != 7 && params[0] != 10) {
            if (player.isAttacking() && overlaps(box, player.attackBox)) {
                count--;
                speedY = 0;
                speedX = 0;
                params[0] = 3;
                if (player.anim == 19) {
                    playAnim(7, 7, false);
                    player.positionBeside(this, 2);
                } else if (player.anim == 20) {
                    playAnim(8, 8, false);
                    player.positionBeside(this, 3);
                } else {
                    playAnim(6, 6, false);
                    player.positionBeside(this, 1);
                }
                facingLeft = !((Actor) player).facingLeft;
                GameCanvas.playSound(3, 1, true);
                return;
            }
            if (tryCatch(this)) {
                return;
            }
            if (overlaps(box, player.box) && player.anim != 21) {
                int hitDir = GameCanvas.signOf(posX - player.posX);
                player.handleHurt(true, hitDir);
            }
        }
        int dir = facingLeft ? -1 : 1;
        if (params[0] == 0) {
            if (GameCanvas.abs(posX - player.posX) < config[3] * 16
                    && GameCanvas.signOf(posX - player.posX) != dir) {
                playAnim(2, 2, false);
                params[0] = 1;
            }
        } else if (params[0] == 1) {
            if (isAnimFinished()) {
                if (config[0] == 1) {
                    playAnim(3, 3, true);
                    params[0] = 9;
                } else {
                    playAnim(0, 0, true);
                }
            }
        } else if (params[0] == 2) {
            if (hasFlag(0x800)) {
                playAnim(0, 0, true);
                speedY = 0;
                speedX = 0;
                accelY = 0;
                accelX = 0;
                params[3] = 10;
                params[0] = 8;
            }
        } else {
            if (params[0] == 3) {
                if (isAnimFinished()) {
                    if (anim == 9) {
                        playAnim(13, 13, true);
                        speedX = facingLeft ? -0xc00 : 0xc00;
                        speedY = 0xc00;
                        if (config[8] == 1) {
                            player.freeze(-1, true, true);
                        }
                        params[0] = 5;
                        GameCanvas.playSound(4, 1, true);
                        return;
                    }
                    if (count <= 0) {
                        playAnim(11, 11, false);
                        params[0] = 4;
                        return;
                    }
                    playAnim(0, 0, true);
                    params[3] = 10;
                    params[0] = 8;
                    return;
                }
                tryCatch(this);
                return;
            }
            if (params[0] == 8) {
                if (--params[3] < 0 && config[0] == 1) {
                    if (dir > 0 && posX + config[5] * 16 > params[2] || dir < 0 && posX - config[5] * 16 < params[1]) {
                        facingLeft = !facingLeft;
                    }
                    playAnim(3, 3, true);
                    params[0] = 9;
                }
            } else if (params[0] == 9) {
                if (isAnimFinished()) {
                    playAnim(4, 4, true);
                    accelY = 2 * (config[6] * 16 << 8) / (config[7] * config[7] / 4);
                    speedX = dir * (config[5] * 16 << 8) / config[7];
                    speedY = -accelY * config[7] / 2;
                    params[0] = 2;
                }
            } else if (params[0] == 4) {
                if (isAnimFinished()) {
                    playAnim(16, 16, true);
                    params[0] = 6;
                    setGroup(GameCanvas.checkpointCounter, true);
                }
            } else if (params[0] == 6) {
                player.syncAttackBox();
                if (player.isAttacking() && overlaps(box, player.attackBox) && speedX == 0) {
                    playAnim(9, 9, false);
                    facingLeft = ((Actor) player).facingLeft;
                    params[0] = 3;
                }
            } else if (params[0] == 7) {
                if (speedX != 0) {
                    accelX = speedX > 0 ? -0x240 : 0x240;
                } else {
                    playAnim(16, 16, true);
                    player.frozen = false;
                    player.cameraLocked = false;
                    PlayerController.finished = true;
                    GameCanvas.cameraSpeed = 12;
                    speedY = 0;
                    speedX = 0;
                    accelY = 0;
                    accelX = 0;
                    params[0] = 6;
                }
            }
        }
        setFlag(4096, true);
        if (!hasFlag(2048) && accelY == 0 && speedY == 0) {
            speedY = 0xc00;
        }
        stepMovement();
        if (player.frozen && params[0] == 5) {
            GameCanvas.setCameraFlags(true, false, true);
            updateCamera(true);
        }
    }

    // actor type 36
    public final void behaveJumper() {
        updateCollision();
        if (params[0] == 0) {
            if (overlaps(box, Actor.player.box)) {
                playAnim(11, 11, false);
                Actor.player.landed = false;
                Actor.player.freeze(-1, false, true);
                ((Actor) Actor.player).facingLeft = facingLeft;
                Actor.player.speedY = 0;
                Actor.player.speedX = 0;
                Actor.player.accelY = 0;
                Actor.player.accelX = 0;
                Actor.player.setPosition(posX, box[1]);
                params[0] = 4;
            }
        } else if (params[0] == 4) {
            if (isAnimFinished()) {
                playAnim(13, 13, true);
                Actor.player.playAnim(5, 5, true);
                Actor.player.frozen = false;
                Actor.player.partnerSprite = this;
                Actor.player.speedY = 0;
                Actor.player.speedX = 0;
                Actor.player.fallSpeed = 0;
                Actor.player.fallOffset = 0;
                speedX = facingLeft ? -0xa00 : 0xa00;
                speedY = 0xc00;
                params[0] = 5;
            }
            Actor.player.setPosition(posX, box[1]);
        } else if (params[0] == 5) {
            accelX = 0;
            if (Actor.player.anim == 5) {
                if (!GameCanvas.isKeyPressed(36) && !GameCanvas.isKeyHeld(36) || canvas.touchX - posX >= 60) {
                    if ((GameCanvas.isKeyPressed(24) || GameCanvas.isKeyHeld(24)) && posX - canvas.touchX < 60) {
                        accelX = 0x200;
                    }
                } else {
                    accelX = -0x200;
                }
            }

            if (accelX == 0 || GameCanvas.abs(canvas.touchX - posX) > 60) {
                speedX = facingLeft ? -0xa00 : 0xa00;
                if (accelX != 0) {
                    posX = canvas.touchX - posX > 0 ? posX - 60 : posX + 60;
                }
            }

        } else if (params[0] == 7) {
            if (speedX != 0) {
                accelX = speedX > 0 ? -0x240 : 0x240;
            } else {
                speedY = 0;
                speedX = 0;
                accelY = 0;
                accelX = 0;
                params[0] = 10;
            }
        }
        setFlag(4096, true);
        stepMovement();

    }

    // actor type 37
    public final void behaveWatch() {

        if (config[0] == 0) {
            syncBox();
            GameCanvas.markTiles(box, 0, true);
        }
        if (anim != 1) {
            if (anim == 2 && isAnimFinished()) {
                playAnim(0, 0, true);
            }
            if (anim != 2 && player.isAttacking() && overlaps(box, player.attackBox)) {
                playAnim(2, 2, false);
            }
            for (int i = 0; i < activeCount; i++) {
                Actor other;
                if ((other = activeActors[i]).type == 36) {
                    other.syncAttackBox();
                    if (other.params[0] == 5 && overlaps(box, other.attackBox)) {
                        playAnim(1, 1, false);
                        GameCanvas.markTiles(box, -1, false);
                        setGroup(GameCanvas.checkpointCounter, true);
                    }
                }
            }
        }
        stepMovement();
    }

    // actor type 38
    public final void behaveToggle() {
        for (int i = 0; i < activeCount; i++) {
            Actor other;
            if ((other = activeActors[i]).type == 36) {
                other.syncAttackBox();
                if (other.params[0] == 5 && overlaps(box, other.attackBox)) {
                    other.facingLeft = !other.facingLeft;
                    other.speedX = -other.speedX;
                    other.accelX = other.speedX > 0 ? -0x240 : 0x240;
                    other.params[0] = 7;
                    if (other.config[0] == 2) {
                        short s;
                        if ((s = config[0]) >= 0) {
                            if (!spawned[s] && isPooled(s)) {
                                acquire(s);
                            }
                            Actor other2 = actors[s];
                            int peakY = subY - 0x5000;
                            int dxAbs = GameCanvas.abs(other2.subX - player.subX);
                            int dyAbs1 = GameCanvas.abs(player.subY - peakY);
                            int dyAbs2 = GameCanvas.abs((other2.box[1] << 8) - peakY);
                            int a1 = GameCanvas.sqrt(2 * dyAbs1 / 0x3a0);
                            int a2 = GameCanvas.sqrt(2 * dyAbs2 / 0x3a0);
                            if (a1 + a2 != 0) {
                                player.speedX = dxAbs / (a1 + a2);
                            }
                            player.speedY = -GameCanvas.sqrt(0x740 * dyAbs1);
                        } else {
                            player.speedX = 0xa00;
                            player.speedY = -0x1200;
                        }
                        player.speedX = ((Actor) player).facingLeft ? -player.speedX : player.speedX;
                        player.playAnim(13, 13, true);
                        player.partnerSprite = null;
                        player.landed = true;
                        player.accelY = 0;
                        player.accelX = 0;
                    }
                }
            }
        }
        stepMovement();
    }

    // actor type 39
    final void behaveLaunch() {
        switch (params[0]) {
            case 1:
                syncAttackBox();
                if (Actor.player.speedY > 0 && overlaps(attackBox, Actor.player.box)) {
                    playAnim(5, 6, false);
                    Actor.player.freeze(-1, false, true);
                    int x = posX;
                    int y = attackBox[3];
                    Actor.player.hide();
                    Actor.player.setPosition(x, y);
                    params[0] = 2;
                    GameCanvas.setCameraFlags(true, false, false);
                    return;
                }
                if (overlaps(box, Actor.player.box)) {
                    playAnim(1, 6, false);
                    Actor.player.freeze(-1, false, true);
                    Actor.player.setFacing(facingLeft);
                    Actor.player.playAnim(8, 8, false);

                    int y = posY;
                    int edgeX;
                    if (facingLeft) {
                        edgeX = Actor.player.edgeX(Actor.player.anim, Actor.player.frame, Actor.player.flipMode,
                                box[2], false);
                    } else {
                        edgeX = Actor.player.edgeX(Actor.player.anim, Actor.player.frame, Actor.player.flipMode,
                                box[0], true);
                    }
                    Actor.player.setPosition(edgeX, y);
                    params[0] = 2;
                    GameCanvas.setCameraFlags(true, false, false);
                    return;
                }
                break;
            case 2:
                if (isAnimFinished()) {
                    params[1] = config[0];
                    params[2] = config[1];
                    params[3] = 0;
                    Actor.player.hide();
                    Actor.player.setPosition(posX, box[1]);
                    params[0] = 3;
                    Actor.player.bubbleSprite.playAnim(1, 1, true);
                    return;
                }
                break;
            case 3:
                if (--params[1] != 0 && --params[2] != 0) {
                    if (GameCanvas.isKeyPressed(786432)) {
                        playAnim(2, 6, true);
                        params[1] = config[0];
                        short s;
                        if (++params[3] == config[2] && (s = config[3]) >= 0) {
                            playAnim(3, 0, true);
                            Actor.player.playAnim(13, 13, true);
                            Actor.player.show();
                            Actor.player.frozen = false;
                            Actor.player.landed = true;
                            int dxRaw = actors[s].posX - Actor.player.posX << 8;
                            int dyRaw = actors[s].posY - Actor.player.posY << 8;

                            Actor.player.accelX = 0;
                            Actor.player.accelY = 0x3a0;
                            // Flight time a1 is sqrt(|2 * dy / g|) ticks, at least 1, with g 0x3a0, and
                            // speedX spreads dx over a1 ticks.
                            int a1;
                            if ((a1 = GameCanvas
                                    .sqrt(GameCanvas.abs(2 * dyRaw / Actor.player.accelY))) == 0) {
                                a1 = 1;
                            }
                            Actor.player.speedY = -Actor.player.accelY * (a1 + 1);
                            Actor.player.speedX = dxRaw / a1;

                            params[0] = 1;
                            ((Actor) actors[s]).params[0] = 4;
                            return;
                        }
                    }
                    break;
                }
                Actor.player.show();
                Actor.player.setUpgrade(1, 0);
                Actor.player.playAnim(21, 21, false);
                params[0] = 1;
                Actor.player.frozen = false;
                return;
            case 4:
                if (overlaps(box, Actor.player.box)) {
                    short s;
                    if ((s = config[3]) >= 0) {
                        int dxRaw = actors[s].posX - Actor.player.posX << 8;
                        int dyRaw = actors[s].box[1] - Actor.player.posY << 8;
                        Actor.player.accelY = 0x3a0;
                        int a1;
                        if ((a1 = GameCanvas.sqrt(GameCanvas
                                .abs(2 * dyRaw / Actor.player.accelY))) == 0) {
                            a1 = 1;
                        }
                        Actor.player.speedY = 0;
                        Actor.player.speedX = dxRaw / a1;
                        Actor.player.setFacing(Actor.player.speedX < 0);
                    } else {
                        Actor.player.landed = false;
                    }
                    params[0] = 5;
                }
                break;
            default:
                break;
        }
    }

    // actor type 40
    final void behaveBarrier() {
        if (anim == 4) {
            if (overlaps(box, player.box) && player.anim != 23) {
                playAnim(5, 6, true);
                return;
            }
        } else if (anim == 5) {
            setActorState(7);
            if (isAnimFinished()) {
                GameCanvas.markTiles(box, -1, true);
                return;
            }
        } else if (anim == 6 && isAnimFinished()) {
            setActorState(4);
        }
    }

    // actor type 30
    final void behaveFlyer() {
        syncAttackBox();
        int doSync = 1;
        switch (params[0]) {
            case 0:
                doSync = 0;
                if (overlaps(attackBox, Actor.player.box)) {
                    if (config[1] >= 0) {
                        params[0] = 1;
                        Actor.player.playAnim(4, 4, false);
                        Actor.player.setPosition(posX, box[3]);
                        Actor.player.freeze(-1, true, true);
                        ((Actor) Actor.player).facingLeft = facingLeft;
                        Actor.player.setPosition(posX, posY);
                    } else {
                        params[0] = 4;
                    }
                    setGroup(GameCanvas.checkpointCounter, true);
                }
                break;
            case 1:
                if (Actor.player.isAnimFinished()) {
                    Actor.player.playAnim(4, 4, true);
                    if (facingLeft) {
                        speedX = -config[0] << 8;
                    } else {
                        speedX = config[0] << 8;
                    }
                    params[0] = 2;
                }
                break;
            case 2:
                if ((posX - config[1]) * speedX >= 0) {
                    accelY = 0;
                    speedY = 0;
                    speedX = 0;
                    params[0] = 4;
                    break;
                }
                speedY = config[2] << 8;
                if (!GameCanvas.isKeyPressed(786432) && !GameCanvas.isKeyPressed(1)) {
                    playAnim(4, 4, true);
                    break;
                }
                speedY = config[3] << 8;
                playAnim(3, 3, true);
                break;
            case 3: {
                if (isAnimFinished()) {
                    playAnim(9, 0, true);
                    Actor.player.speedX = facingLeft ? -0xc00 : 0xc00;
                    Actor.player.speedY = 0;
                    Actor.player.turnPending = true;
                    Actor.player.frozen = false;
                    if (config[1] >= 0) {
                        params[0] = 5;
                        break;
                    }
                    params[0] = 0;
                    break;
                }
                int edgeX;
                if (facingLeft) {
                    edgeX = Actor.player.edgeX(Actor.player.anim, Actor.player.frame, Actor.player.flipMode,
                            attackBox[0] + 8, true);
                } else {
                    edgeX = Actor.player.edgeX(Actor.player.anim, Actor.player.frame, Actor.player.flipMode,
                            attackBox[2] - 8, false);
                }
                Actor.player.setPosition(edgeX, Actor.player.posY);
                break;
            }
            case 4:
                if (config[1] >= 0) {
                    playAnim(6, 6, true);
                    Actor.player.playAnim(13, 13, true);
                } else {
                    playAnim(8, 8, true);
                    Actor.player.playAnim(13, 13, true);
                    ((Actor) Actor.player).facingLeft = facingLeft;
                    int edgeX;
                    if (facingLeft) {
                        edgeX = Actor.player.edgeX(Actor.player.anim, Actor.player.frame, Actor.player.flipMode,
                                attackBox[0] + 8, true);
                    } else {
                        edgeX = Actor.player.edgeX(Actor.player.anim, Actor.player.frame, Actor.player.flipMode,
                                attackBox[2] - 8, false);
                    }
                    Actor.player.setPosition(edgeX, attackBox[3] - 5);
                    Actor.player.freeze(-1, true, true);
                }
                params[0] = 3;
                break;
            case 5:
                return;
            default:
                break;
        }
        setFlag(4096, true);
        stepMovement();

        if (Actor.player.frozen && params[0] == 2) {
            Actor.player.setPosition(posX, posY);
        }
        if (doSync != 0) {
            updateCamera(true);
        }
    }

    // actor type 51
    final void behaveGate() {
        if (anim == 1) {
            if (overlaps(box, player.box)) {
                playAnim(1, 2, false);
                return;
            }
        } else if (anim == 2 && isAnimFinished()) {
            playAnim(2, 2, true);
        }
    }

}
