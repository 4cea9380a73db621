/*
 * Runs one game stage: it builds the actor list, parallax layers and HUD for a stage, advances
 * them each frame, and paints them in a fixed order. startLevel reads a seven-int row of levelData
 * to pick the HUD layout and the back and front layer sets, then initLevel either scripts a scene
 * by hand or loads a tile map and an object stream. update handles the pause menu, per-stage
 * spawning, actor updates, cutscene sliding and camera clamping; render draws back layers, map,
 * actors and front layers, then the cutscene bars or the HUD, and the menu. Actors sit in a
 * circular doubly linked list around the sentinel objectHead, and most state is static and shared
 * with MainCanvas and Actor.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameStage {

    /**
     * Layer kinds, taken from the first int of each six-int layerTable record; setupLayers
     * switches on them to fill the parallel layer arrays.
     */
    private static final int LAYER_TYPE_IMAGE = 0;
    private static final int LAYER_TYPE_COLOR = 1;
    private static final int LAYER_TYPE_SPRITE = 2;
    private static final int LAYER_TYPE_GRADIENT = 3;

    /**
     * Built by the constructor with the view size; update reads its fixed-point position each
     * frame to derive cameraX and cameraY.
     */
    public static Camera camera;
    /**
     * Pixel top-left of the view in map coordinates. initLevel sets both to -1 and render draws
     * nothing while cameraX is -1, so nothing is painted after a level build until update has run
     * the camera once.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Both counters are zeroed by startLevel and bumped once per update while no text box is
     * showing; stage 9 uses the parity of frame and stage 11 its multiples of 200.
     */
    public static int elapsedTicks;
    public static int frame;
    /**
     * Frames left before stage 9 spawns its next pickup; refilled from MainCanvas.randomInt(20,
     * 30) after each spawn.
     */
    public static int nextSpawnDelay;
    /**
     * Sentinel of the circular doubly linked actor list: an empty list has the head's prev and
     * next pointing at itself, and every walk stops when it comes back to the head. render and the
     * find methods walk it backwards through prev.
     */
    public static Actor objectHead;

    /**
     * Given a TileMap only by loadLevel, so scripted stages have no map; getMapWidth and
     * getMapHeight then fall back to the screen size.
     */
    private TileMap map;
    /**
     * Two bits per 16-by-16 tile, four tiles to a byte, in row-major order; read only through
     * getTileFlag.
     */
    private byte[] tileFlags;
    /**
     * When true, render draws phase-1 actors sorted by y instead of in list order; stages 9 and 11
     * set it.
     */
    private boolean depthSort = false;
    /**
     * The arrays from here to layerGradientColor run in parallel with one entry per layer,
     * back-set layers first and front-set layers after; setupLayers sizes and fills them.
     */
    private static Image[] tileImages = null;
    private static Sprite[] tileSprites = null;
    /**
     * Horizontal auto-scroll per layer in 8.8 fixed point, reduced by scrollSpeeds on every draw
     * and wrapped to stay within the layer's width shifted left by 8.
     */
    private static int[] scrollOffsets = null;
    private static int[] scrollSpeeds = null;
    /**
     * Screen y of each layer's bottom edge before the map offset is added; setupLayers stacks the
     * layers of a set upward from the screen height.
     */
    private static int[] layerY = null;
    /**
     * Percent of cameraX that a layer moves by; gradient layers reuse it as the height in pixels
     * of each color band.
     */
    private static int[] layerParallax = null;
    /**
     * Fill color for color and gradient layers, -1 when the layer is not filled; gradient layers
     * keep their other end color in layerGradientColor.
     */
    private static int[] layerColor = null;
    private static int[] layerGradientColor = null;
    /**
     * Index where front layers begin: render draws the layers below it before the map and the rest
     * after the actors.
     */
    private static int backLayerCount;

    /**
     * A shake lasts until MainCanvas.now() reaches shakeEndTime; update clears the flag at that
     * point.
     */
    private boolean shaking;
    private long shakeEndTime;

    /**
     * When set, update stops clamping cameraX (or cameraY for the vertical flag) to the map
     * bounds; stages 6, 7, 8, 9 and 11 set the horizontal one.
     */
    public boolean freeHorizontalScroll;
    public boolean freeVerticalScroll;

    /**
     * The actor the camera follows and that stage logic reads; setCameraTarget also marks it with
     * flag bit 0x80.
     */
    public static Actor player;

    /**
     * The constructor makes the view the full screen, so marginX and barHeight start at 0; each
     * cutscene slide step adds 8 to barHeight and takes 12 from viewHeight.
     */
    public static int marginX;
    public static int barHeight;
    public static int viewWidth;
    public static int viewHeight;

    /**
     * Six counters shown by drawHud: index 0 as an "x" count, 1 as an icon frame, 2 to 4 as bar
     * percentages and 5 as a count out of five or an "x" count.
     */
    public static int[] playerStats = new int[6];

    public static boolean menuOpen;
    /**
     * Holds MainCanvas.textVisible while the menu is open, since opening the menu hides the text
     * box.
     */
    public static boolean savedTextVisible;

    /**
     * Values 0 to 4 are the highlighted main-menu item; 80 to 83 mark a sub-page showing
     * menuLabels, where the up and down keys are ignored and confirm and back act on that page.
     */
    private int menuSelection;
    /**
     * The HUD frames in use when the menu opened, put back by the resume item.
     */
    private int savedLeftHud;
    private int savedRightHud;
    private String[] menuLabels;

    /**
     * A request for a rebuild: the next update calls resetObjects, and initLevel clears the flag
     * again.
     */
    public static boolean pendingReset;

    /**
     * One row per HUD layout: the panel frame, then three slots as pairs of x advance and slot
     * kind, where kind -1 draws nothing. Row 0, for example, is frame 0, then kind 1 after 36 px
     * (bar of playerStats[3]), kind 5 after another 64 px (bar of playerStats[4]) and kind 3 after
     * 42 px more (text playerStats[5] + "/5").
     */
    private static int[][] hudLayout = {{0, 36, 1, 64, 5, 42, 3}, {1, 36, 0, 56, 2, 38, 4}, {2, 36, 0, 56, 2, 38, 4},
            {2, 36, 0, 70, 5, 48, -1}, {1, 36, 4, 54, 6, 48, -1}, {1, 36, -1, 54, -1, 48, -1}, {2, 36, 1, 48, 7, 46, 8}};
    private static Sprite hudPanel;
    /**
     * Row of hudLayout in use, or -1 to hide the HUD.
     */
    private static int hudIndex;

    /**
     * Seven ints per stage: map image id, the first TileMap argument, tile flag data id, object
     * stream id, HUD layout row, back layer set and front layer set, with -1 for a missing layer
     * set. startLevel reads the last three and initLevel's default case the first four; the rows
     * for the scripted stages 5 to 11 hold -1 in the first four.
     */
    private static int[] levelData = {245, 130, 128, 129, 6, 1, -1, 245, 133, 131, 132, 6, 1, -1, 245, 136, 134, 135, 6, 1,
            -1, 245, 139, 137, 138, 6, 1, -1, 245, 142, 140, 141, 6, 1, -1, -1, -1, -1, -1, 4, 2, 3, -1, -1, -1, -1, 1,
            0, -1, -1, -1, -1, -1, 2, 0, -1, -1, -1, -1, -1, 1, 4, -1, -1, -1, -1, -1, 0, 5, -1, -1, -1, -1, -1, -1, 6,
            -1, -1, -1, -1, -1, 3, 0, -1};

    /**
     * Made by setHudLevel only when dialogRow is 0 to 4; cutscene steps with the player-outro flag
     * set its animation and play it, so such cutscenes rely on it having been made.
     */
    private static Sprite characterSprite = null;
    /**
     * True from the last step of a player-outro cutscene until its animation ends; updateCutscene
     * then only advances the sprite and ignores keys.
     */
    private static boolean finishing;
    /**
     * How far the cutscene bars have slid, 0 to 40 in steps of 4; at 40, ten steps in, barHeight
     * is 80 larger and viewHeight 120 smaller, and drawCutscene shows the contents only then.
     */
    public static int slideOffset = 0;
    /**
     * Index of the first of the four wrapped lines on show.
     */
    private static int textOffset;
    /**
     * Current step within the cutscene row; each step takes three ints.
     */
    private static int sequenceIndex;
    private static int cutsceneId;
    private static Image cutsceneImage;
    private static String[] cutsceneLines;
    private static int cutsceneFlags;
    public static boolean cutsceneActive = false;
    /**
     * Flag bits from the third int of a step: the deferred-HUD bit makes the bars slide out over
     * several frames, and the player-outro bit adds a closing animation and a save.
     */
    private static final int CUTSCENE_FLAG_DEFERRED_HUD = 1;
    private static final int CUTSCENE_FLAG_PLAYER_OUTRO = 2;

    /**
     * One row per cutscene, made of steps of three ints: string id, image id loaded from resource
     * group 1, and flags. Row 3 has four steps and only its last sets the deferred-HUD bit, which
     * is the one endCutscene sees because cutsceneFlags holds the last step shown.
     */
    private static final int[][] cutsceneTable =
        {{40, 208, 1},
         {57, 204, 1},
         {58, 204, 3},
         {52, 206, 0, 44, 209, 0, 49, 206, 0, 45, 209, 1},
         {46, 203, 1},
         {62, 202, 0, 42, 209, 0, 63, 202, 0},
         {47, 203, 3},
         {53, 211, 1},
         {59, 204, 1},
         {54, 211, 1},
         {60, 207, 1},
         {61, 207, 3},
         {55, 211, 1, 41, 208, 0, 56, 211, 1},
         {48, 205, 1},
         {51, 206, 3},
         {50, 206, 1},
         {43, 209, 0}};

    /**
     * Drops the HUD sprites; setHudLevel rebuilds them at the next startLevel.
     */
    private void clearHud() {
        characterSprite = null;
        hudPanel = null;
    }

    /**
     * Freezes the player in action 0 and sets its 0x3000 flag bits until endCutscene clears them.
     * leftHud 5 also keeps the pause menu shut, since update opens it only while leftHud is 2.
     */
    public static void startCutscene(int cutsceneEntry) {
        player.setAction(0);
        player.flags |= 0x3000;
        cutsceneId = cutsceneEntry;
        beginCutsceneStep(0);
        finishing = false;
        cutsceneActive = true;
        MainCanvas.leftHud = 5;
    }

    /**
     * Loads the given step of the current cutscene: the text is wrapped to the screen width less
     * 70, leaving room for the image column that the text is drawn beside at x 60, and the text
     * window starts again at its first line.
     */
    private static void beginCutsceneStep(int step) {
        sequenceIndex = step;
        textOffset = 0;
        int base = sequenceIndex * 3;
        cutsceneLines =
            MainCanvas.wrapText(MainCanvas.getString(cutsceneTable[cutsceneId][base + 0]),
                                MainCanvas.screenWidth - 60 - 10);
        // resourceGroup is switched only around this load and restored to 5.
        MainCanvas.resourceGroup = 1;
        cutsceneImage = MainCanvas.loadImage(cutsceneTable[cutsceneId][base + 1]);
        MainCanvas.resourceGroup = 5;
        cutsceneFlags = cutsceneTable[cutsceneId][base + 2];
        // Starts the outro animation numbered by outroCount, which updateCutscene sets one past
        // the animation that last finished.
        if ((cutsceneFlags & CUTSCENE_FLAG_PLAYER_OUTRO) != 0) {
            characterSprite.setAnimation(MainCanvas.outroCount);
        }
    }

    /**
     * Clears the player's 0x3000 bits set by startCutscene and frees the text and image; leftHud 2
     * lets the pause menu open again.
     */
    private static void endCutscene() {
        player.flags &= ~0x3000;
        if (cutsceneLines != null) {
            for (int i = 0; i < cutsceneLines.length; ++i) {
                cutsceneLines[i] = null;
            }
            cutsceneLines = null;
        }
        cutsceneImage = null;
        finishing = false;
        cutsceneActive = false;
        MainCanvas.leftHud = 2;
        if ((cutsceneFlags & CUTSCENE_FLAG_DEFERRED_HUD) != 0) {
            return;
        }
        // Undoes the slide steps taken so far at once (8 and 12 each). With the deferred flag,
        // updateCutscene instead slides the bars out 4 per frame, and the HUD returns only when
        // slideOffset reaches 0.
        int shift = slideOffset >> 2;
        slideOffset = 0;
        barHeight -= 8 * shift;
        viewHeight += 12 * shift;
    }

    private static void advanceCutscene() {
        boolean step = true;
        // While lines remain beyond the four shown, the text window moves on instead of the step.
        if (cutsceneLines.length > 4 && textOffset + 4 < cutsceneLines.length) {
            textOffset += 4;
            step = false;
        }
        if (step) {
            // The step count is the row length divided by three.
            if (sequenceIndex + 1 < cutsceneTable[cutsceneId].length / 3) {
                beginCutsceneStep(sequenceIndex + 1);
            } else if ((cutsceneFlags & CUTSCENE_FLAG_PLAYER_OUTRO) != 0 && !finishing) {
                // finishing is raised before the save, and updateCutscene stops calling this
                // method while it is set, so the save happens once per cutscene.
                finishing = true;
                MainCanvas.savedState = MainCanvas.pendingState;
                MainCanvas.savedRow = MainCanvas.dialogRow;
                MainCanvas.saveGame();
            } else {
                endCutscene();
            }
        }
    }

    /**
     * Runs once per update while no text box shows, in one of three modes: playing the outro,
     * sliding in and then waiting for confirm, or sliding out after the cutscene ended.
     */
    private static void updateCutscene() {
        if (finishing) {
            // When the outro animation ends, outroCount becomes the animation index plus one.
            if (characterSprite.advance()) {
                MainCanvas.outroCount = characterSprite.currentAnimation + 1;
                endCutscene();
            }
        } else if (cutsceneActive) {
            // The bars slide in 4 per frame, so keys are ignored for the first ten frames of a
            // cutscene.
            if (slideOffset < 40) {
                slideOffset += 4;
                barHeight += 8;
                viewHeight -= 12;
            } else {
                if ((MainCanvas.keyState & 0x30) != 0) {
                    advanceCutscene();
                }
            }
        } else {
            // Reached with a nonzero slideOffset only after a deferred-HUD cutscene, since
            // otherwise endCutscene already zeroed it; render shows the HUD again once it hits 0.
            if (slideOffset > 0) {
                slideOffset -= 4;
                barHeight -= 8;
                viewHeight += 12;
            }
        }
    }

    /**
     * The bars fill the space outside the view in the same dark color as the menu, with
     * borderImage tiled along the inner edge of each bar.
     */
    private static void drawCutscene(Graphics g) {
        g.setColor(0x291615);
        g.fillRect(0, 0, viewWidth, barHeight);
        g.fillRect(0, barHeight + viewHeight, viewWidth, barHeight);
        for (int x = 0; x < MainCanvas.screenWidth; x += MainCanvas.borderImage.getWidth()) {
            g.drawImage(MainCanvas.borderImage, x, barHeight, Graphics.LEFT | Graphics.TOP);
            g.drawImage(MainCanvas.borderImage, x, barHeight + viewHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        // Contents appear only while a cutscene is active and the bars are fully in.
        if (cutsceneActive && slideOffset == 40) {
            if (finishing) {
                characterSprite.draw(g, MainCanvas.screenWidth >> 1,
                                     barHeight + (viewHeight >> 1));
                String text = MainCanvas.getString(5);
                // Shifts bind looser than minus, so the x is (screenWidth - text width) / 2,
                // centering the caption; a 240-px screen and a 100-px text give 70.
                MainCanvas.drawText(g, text,
                                            MainCanvas.screenWidth -
                                                MainCanvas.measureText(text) >> 1,
                                            barHeight + viewHeight + MainCanvas.lineHeight,
                                            MainCanvas.textColor);
            } else {
                // Up to four lines from textOffset are drawn at x 60, right of the image placed at
                // (4, 4), starting at y 2.
                g.drawImage(cutsceneImage, 4, 4, Graphics.LEFT | Graphics.TOP);
                int y = 2;
                int line = 0;
                while (line < 4 && textOffset + line < cutsceneLines.length) {
                    MainCanvas.drawText(g, cutsceneLines[textOffset + line], 60,
                                                y, MainCanvas.textColor);
                    y += MainCanvas.lineHeight;
                    ++line;
                }
            }
        }
    }

    /**
     * Gives the view the whole screen, so marginX and barHeight come out as 0 and the camera is
     * sized to the screen.
     */
    public GameStage() {
        viewWidth = MainCanvas.screenWidth;
        viewHeight = MainCanvas.screenHeight;
        marginX = MainCanvas.screenWidth - viewWidth >> 1;
        barHeight = MainCanvas.screenHeight - viewHeight >> 1;
        camera = new Camera(viewWidth, viewHeight);
        shaking = false;
        shakeEndTime = -1;
    }

    /**
     * Without a map the map size falls back to the screen size, so camera clamping and layer
     * placement still have bounds in scripted stages.
     */
    int getMapHeight() {
        if (map != null) {
            return map.getMapHeight();
        } else {
            return MainCanvas.screenHeight;
        }
    }

    int getMapWidth() {
        if (map != null) {
            return map.getMapWidth();
        } else {
            return MainCanvas.screenWidth;
        }
    }

    /**
     * Tears a stage down: clearing cutsceneFlags first makes endCutscene restore the bars at once
     * rather than leave a slide pending. The actor list is cut loose from its head, the map and
     * tile flags are dropped, every present FrameEntry is unloaded and the HUD sprites are cleared
     * before asking for garbage collection.
     */
    public void unload(boolean expectZero) {
        int i;
        cutsceneFlags = 0;
        endCutscene();
        objectHead.next = null;
        objectHead.prev = null;
        objectHead = null;
        tileFlags = null;
        if (map != null) {
            map.release();
            map = null;
        }
        for (i = 0; i < FrameEntry.TABLE.length; ++i) {
            if (FrameEntry.TABLE[i] != null) {
                FrameEntry.TABLE[i].unload();
            }
        }
        clearHud();
        System.gc();
    }

    /**
     * Adds an actor of the given type next to the list head; returns null when the type has no
     * FrameEntry.
     */
    private Actor spawnObject(int objectType) {
        return spawnObjectLinked(objectType, objectHead, false);
    }

    /**
     * Loads the frames of a type, plus those of the actors it creates, then links a new actor
     * before or after anchor. Types at or above FrameEntry.COUNT or without a table entry give
     * null and load nothing, so callers that use the result at once need a valid type.
     */
    private Actor spawnObjectLinked(int objectType, Actor anchor, boolean linkBefore) {
        if (objectType >= FrameEntry.COUNT) {
            return null;
        }
        if (FrameEntry.TABLE[objectType] == null) {
            return null;
        }
        FrameEntry.TABLE[objectType].load();
        // some object types also need the frames of the objects they create
        switch (objectType) {
        // The types in this group fall through into case 0, so they load entry 39 and also entry
        // 44.
        case 10:
        case 11:
        case 13:
        case 14:
        case 16:
        case 17:
        case 19:
            FrameEntry.TABLE[39].load();
        case 0:
            FrameEntry.TABLE[44].load();
            break;

        case 9:
            FrameEntry.TABLE[37].load();
            FrameEntry.TABLE[38].load();
            break;

        case 22:
            FrameEntry.TABLE[23].load();
            // Entry 24 is optional here and is loaded only when present.
            if (FrameEntry.TABLE[24] != null) {
                FrameEntry.TABLE[24].load();
            }
            FrameEntry.TABLE[29].load();
            FrameEntry.TABLE[30].load();
            break;

        case 29:
            FrameEntry.TABLE[30].load();
            break;

        case 32:
            FrameEntry.TABLE[29].load();
            FrameEntry.TABLE[30].load();
            break;

        case 34:
            FrameEntry.TABLE[36].load();
            break;

        case 40:
            FrameEntry.TABLE[41].load();
            FrameEntry.TABLE[42].load();
            FrameEntry.TABLE[29].load();
            FrameEntry.TABLE[30].load();
            FrameEntry.TABLE[33].load();
            break;

        case 45:
        case 52:
            FrameEntry.TABLE[46].load();
            break;

        case 47:
            FrameEntry.TABLE[49].load();
            break;

        default:
            break;
        }
        Actor result = new Actor(objectType);
        if (result != null) {
            if (linkBefore) {
                anchor.linkBefore(result);
            } else {
                anchor.linkAfter(result);
            }
        }
        return result;
    }

    /**
     * duration is in the units of MainCanvas.now(); update jitters the camera until that time
     * passes.
     */
    public void startShake(long duration) {
        shaking = true;
        shakeEndTime = MainCanvas.now() + duration;
    }

    /**
     * Makes target the player and sets its 0x80 bit, the same bit loadLevel uses to pick the
     * player from the object file, then passes snap on to the camera.
     */
    public void setCameraTarget(Actor target, boolean snap) {
        player = target;
        player.flags |= 0x80;
        camera.setTarget(target, snap);
    }

    /**
     * Returns the two-bit flag of the tile under pixel (x, y), or 0 outside the map, and needs a
     * loaded map. With a 320-px-wide map there are 20 tiles a row, so pixel (40, 20) is tile 22,
     * stored in byte 5 at bits 4 and 5.
     */
    byte getTileFlag(int x, int y) {
        if (x < 0 || y < 0 || x >= map.getMapWidth() || y >= map.getMapHeight()) {
            return 0;
        }
        // two bits per 16x16 tile, four tiles per byte
        int tileIndex = (y >> 4) * (map.getMapWidth() >> 4) + (x >> 4);
        int bitOffset = (tileIndex & 3) << 1;
        return (byte)(tileFlags[tileIndex >> 2] >> bitOffset & 3);
    }

    // each layer: type, image/color, sprite anim/gradient color, height adjust, parallax, scroll speed
    private static final int[][] layerTable = {
        {0, 308, -1, 0, 100, 0, 0, 305, -1, 22, 100, 0, 0, 309, -1, 22, 80, 0, 0, 306,
         -1, 66, 60, 0, 0, 301, -1, 46, 20, 0, 0, 302, -1, 0, 10, 0, 1, 9747959, -1, 0, 0, 0},
        {0, -1, -1, 32, 0, 0, 0, 248, -1, 13, 80, 0, 0, 249, -1, 62, 70, 0, 0, 247, -1, 68, 10, 0, 0, 246, -1, 0,
         10, 0, 1, 7050446, -1, 0, 0, 0},
        {0, 283, -1, -130, 100, 0, 1, 3449522, -1, 0, 100, 0, 2, 285, 175, 10, 100, -50, 0, 286, -1, 16, 100, 0, 0,
         281, -1, 68, 80, 0, 0, 282, -1, 40, 60, 0, 0, 302, -1, 0, 0, 0, 1, 9747959, -1, 0, 0, 0},
        {0, -1, -1, 168, 0, 0, 2, 284, 174, 0, 100, 150},
        {0, 307, -1, 0, 100, 0, 0, 305, -1, 22, 100, 0, 0, 309, -1, 22, 80, 0, 0, 306, -1, 66, 60, 0, 0, 301, -1,
         46, 20, 0, 0, 302, -1, 0, 10, 0, 1, 9747959, -1, 0, 0, 0},
        {0, 315, -1, 0, 100, 0, 0, 313, -1, 10, 100, 0, 0, 314, -1, 88, 100, 0, 0, 304, -1, 16, 60, 0, 0, 303, -1,
         0, 10, 0, 1, 8833279, -1, 0, 0, 0},
        {0, 321, -1, 62, 0, 0, 0, 304, -1, 17, 0, 0, 0, 303, -1, 0, 100, 150, 1, 8833279, -1, 0, 0, 0}
    };

    /**
     * Builds the back set and then the front set into the shared arrays; a set of -1 contributes
     * no layers. Within a set y starts at the screen height and each layer moves it up by the
     * layer's height minus its height adjust: an image 60 px tall with adjust 22 raises the next
     * bottom by 38, while a color layer or one with no image moves it by the adjust alone.
     */
    private void setupLayers(int backLayerSet, int frontLayerSet) {
        int backLength = 0;
        int frontLength = 0;
        if (backLayerSet >= 0) {
            backLength = layerTable[backLayerSet].length / 6;
        }
        if (frontLayerSet >= 0) {
            frontLength = layerTable[frontLayerSet].length / 6;
        }
        backLayerCount = backLength;
        if (backLength + frontLength > 0) {
            tileImages = new Image[backLength + frontLength];
            tileSprites = new Sprite[backLength + frontLength];
            scrollOffsets = new int[backLength + frontLength];
            layerY = new int[backLength + frontLength];
            scrollSpeeds = new int[backLength + frontLength];
            layerParallax = new int[backLength + frontLength];
            layerColor = new int[backLength + frontLength];
            layerGradientColor = new int[backLength + frontLength];
        }
        int y = MainCanvas.screenHeight;
        int layerSet = backLayerSet;
        int idx = 0;
        for (int i = 0; i < backLength + frontLength; ++i) {
            // The front set restarts at the screen height and at its own first record.
            if (i == backLength) {
                layerSet = frontLayerSet;
                y = MainCanvas.screenHeight;
                idx = 0;
            }
            layerParallax[i] = layerTable[layerSet][idx * 6 + 4];
            scrollSpeeds[i] = layerTable[layerSet][idx * 6 + 5];
            scrollOffsets[i] = 0;
            layerY[i] = y;
            layerColor[i] = -1;
            layerGradientColor[i] = -1;
            tileImages[i] = null;
            tileSprites[i] = null;
            switch (layerTable[layerSet][idx * 6 + 0]) {
            case LAYER_TYPE_IMAGE:
                int imgId = layerTable[layerSet][idx * 6 + 1];
                if (imgId != -1) {
                    tileImages[i] = MainCanvas.loadImage(imgId);
                    y -= tileImages[i].getHeight() - layerTable[layerSet][idx * 6 + 3];
                } else {
                    tileImages[i] = null;
                    y -= layerTable[layerSet][idx * 6 + 3];
                }
                break;

            case LAYER_TYPE_COLOR:
                layerColor[i] = layerTable[layerSet][idx * 6 + 1];
                tileImages[i] = null;
                y -= layerTable[layerSet][idx * 6 + 3];
                break;

            case LAYER_TYPE_SPRITE:
                // A sprite layer needs both ids; otherwise its slot stays empty and y is
                // unchanged.
                if (layerTable[layerSet][idx * 6 + 1] != -1 &&
                    layerTable[layerSet][idx * 6 + 2] != -1) {
                    tileSprites[i] =
                        new Sprite(layerTable[layerSet][idx * 6 + 1], layerTable[layerSet][idx * 6 + 2]);
                    tileSprites[i].setAnimation(0);
                    y -= tileSprites[i].regionH - layerTable[layerSet][idx * 6 + 3];
                }
                break;

            case LAYER_TYPE_GRADIENT:
                layerColor[i] = layerTable[layerSet][idx * 6 + 1];
                layerGradientColor[i] = layerTable[layerSet][idx * 6 + 2];
                tileImages[i] = null;
                y -= layerTable[layerSet][idx * 6 + 3];
                break;
            }
            ++idx;
        }
    }

    /**
     * Draws layers begin to end-1 in falling index order, so within a set the higher layers are
     * painted first and the lower ones over them; end -1 means through the last layer. Each call
     * also moves image and sprite layers on by their scroll speed, so auto-scroll advances once
     * per render.
     */
    private void drawLayers(Graphics g, int begin, int end) {
        int i;
        if (tileImages == null) {
            return;
        }
        int limit = end;
        if (limit == -1) {
            limit = tileImages.length;
        }
        for (i = limit - 1; i >= begin; --i) {
            if (tileImages[i] != null) {
                scrollOffsets[i] -= scrollSpeeds[i];
                if (scrollOffsets[i] < 0) {
                    scrollOffsets[i] += tileImages[i].getWidth() << 8;
                } else if (scrollOffsets[i] > tileImages[i].getWidth() << 8) {
                    scrollOffsets[i] -= tileImages[i].getWidth() << 8;
                }
                // baseY is the distance from the bottom of the view to the bottom of the map,
                // anchoring layers to the map's floor: map height 400, cameraY 100 and view height
                // 240 give 60.
                int baseY = getMapHeight() - (cameraY + viewHeight);
                // The start x is the parallax shift plus auto-scroll taken modulo the width, so
                // tiling from there covers the screen. With cameraX 300, parallax 20, no scroll
                // and width 128 the shift is 60 and tiles go at -60, 68, 196 and on.
                int x =
                    -(cameraX * layerParallax[i] / 100 + (scrollOffsets[i] >> 8)) %
                    tileImages[i].getWidth();
                while (x < MainCanvas.screenWidth) {
                    g.drawImage(tileImages[i], x, layerY[i] + baseY,
                                Graphics.BOTTOM | Graphics.LEFT);
                    x += tileImages[i].getWidth();
                }
            } else if (layerColor[i] != -1) {
                // A filled layer spans from the next layer's y (0 when it is the last) downward;
                // the plain color case fills on to the bottom of the screen.
                int nextY = 0;
                if (i + 1 < limit) {
                    nextY = layerY[i + 1];
                }
                // Bands layerParallax[i] px tall step from layerGradientColor at nextY toward
                // layerColor near layerY, each channel interpolated by step / span. With span 100
                // and bands of 10 there are ten bands at steps 0, 10 and so on up to 90.
                if (layerGradientColor[i] != -1) {
                    int startColor = layerGradientColor[i];
                    int endColor = layerColor[i];
                    int span = layerY[i] - nextY;
                    int sr = (startColor & 0xff0000) >> 16;
                    int sg = (startColor & 0xff00) >> 8;
                    int sb = startColor & 0xff;
                    int er = (endColor & 0xff0000) >> 16;
                    int eg = (endColor & 0xff00) >> 8;
                    int eb = endColor & 0xff;
                    int dr = er - sr;
                    int dg = eg - sg;
                    int db = eb - sb;
                    int step = 0;
                    while (step < span) {
                        int r2 = sr + dr * step / span;
                        int g2 = sg + dg * step / span;
                        int b2 = sb + db * step / span;
                        g.setColor(r2, g2, b2);
                        g.fillRect(0, nextY + step, MainCanvas.screenWidth,
                                   layerParallax[i]);
                        step += layerParallax[i];
                    }
                } else {
                    g.setColor(layerColor[i]);
                    g.fillRect(0, nextY, MainCanvas.screenWidth,
                               MainCanvas.screenHeight - nextY);
                }
            } else if (tileSprites[i] != null) {
                // Sprite layers scroll like image layers but by the sprite region width, are drawn
                // with their top regionH above the layer bottom, and step their animation once per
                // draw.
                scrollOffsets[i] -= scrollSpeeds[i];
                if (scrollOffsets[i] < 0) {
                    scrollOffsets[i] += tileSprites[i].regionW << 8;
                } else if (scrollOffsets[i] > tileSprites[i].regionW << 8) {
                    scrollOffsets[i] -= tileSprites[i].regionW << 8;
                }
                int baseY = getMapHeight() - (cameraY + viewHeight);
                int x =
                    -(cameraX * layerParallax[i] / 100 + (scrollOffsets[i] >> 8)) %
                    tileSprites[i].regionW;
                while (x < MainCanvas.screenWidth) {
                    tileSprites[i].draw(g, x,
                                        layerY[i] + baseY - tileSprites[i].regionH);
                    x += tileSprites[i].regionW;
                }
                tileSprites[i].advance();
            }
        }
    }

    /**
     * Fills the panel's bar area, from its offset to its extent, percent of the way in 2-px
     * segments whose color steps from startColor toward endColor; nothing is drawn while
     * Actor.checkSealZero() is true. The local barHeight here is the panel's bar height and hides
     * the static field.
     */
    private void drawGradientBar(Graphics g, int baseX, int baseY,
                                 Sprite panel, int startColor,
                                 int endColor, int percent) {
        if (Actor.checkSealZero()) {
            return;
        }
        int barWidth = panel.extentX - panel.offsetX;
        int barHeight = panel.extentY - panel.offsetY;
        int fillWidth = percent * barWidth / 100;
        int segWidth = 2;
        int segCount = barWidth / 2;
        int sr = (startColor & 0xff0000) >> 16;
        int sg = (startColor & 0xff00) >> 8;
        int sb = startColor & 0xff;
        int er = (endColor & 0xff0000) >> 16;
        int eg = (endColor & 0xff00) >> 8;
        int eb = endColor & 0xff;
        // Example: 0xff0000 to 0x00fc39 over a 40 px bar gives segCount 20 and a red step of (0 -
        // 255) / 20 = -12. At 50 percent, 20 px are filled in 10 segments.
        int dr = (er - sr) / segCount;
        int dg = (eg - sg) / segCount;
        int db = (eb - sb) / segCount;
        int r = sr;
        int green = sg;
        int blue = sb;
        g.setColor(startColor);
        int drawn = 0;
        while (drawn < fillWidth) {
            int chunk;
            if (drawn + segWidth < fillWidth) {
                chunk = segWidth;
            } else {
                chunk = fillWidth - drawn;
            }
            g.fillRect(baseX + panel.frameX + panel.offsetX + drawn,
                       baseY + panel.frameY + panel.offsetY, chunk, barHeight);
            // A channel stops changing once its next step would leave 0 to 255, so the rounded
            // per-segment step cannot wrap a color.
            if (r + dr >= 0 && r + dr < 256) {
                r += dr;
            }
            if (green + dg >= 0 && green + dg < 256) {
                green += dg;
            }
            if (blue + db >= 0 && blue + db < 256) {
                blue += db;
            }
            g.setColor(r, green, blue);
            drawn += segWidth;
        }
    }

    /**
     * Draws the layout's panel frame at the right screen edge with the coin count at the panel's
     * point, then up to three slots. In row 1 the first slot is at screenWidth - boxWidth + 36, a
     * bar of playerStats[2]; the second 56 px on, an icon at frame playerStats[1]; the third 38 px
     * on, an icon with "x" + playerStats[0].
     */
    public void drawHud(Graphics g) {
        if (hudIndex == -1) {
            return;
        }
        // The animation is reset first because the slot loop leaves the panel on another
        // animation.
        hudPanel.setAnimation(0);
        hudPanel.setCurrentFrame(hudLayout[hudIndex][0]);
        hudPanel.draw(g, MainCanvas.screenWidth, 0);
        MainCanvas.drawText(g, "x" + MainCanvas.coins,
                                    MainCanvas.screenWidth + hudPanel.pointX,
                                    hudPanel.pointY, MainCanvas.textColor);
        // Slots are placed right to left from the panel's boxWidth offset, each adding its
        // advance.
        int xOffset = MainCanvas.screenWidth - hudPanel.boxWidth;
        for (int i = 0; i < 3; ++i) {
            xOffset += hudLayout[hudIndex][i * 2 + 1];
            int animationId;
            int frameId = 0;
            // This switch picks the icon animation and frame for the slot kind; kind -1 or any
            // other unlisted value leaves the slot with neither icon nor text.
            switch (hudLayout[hudIndex][i * 2 + 2]) {
            case 0:
                animationId = 1;
                frameId = 1;
                break;
            case 1:
                animationId = 1;
                frameId = 2;
                break;
            case 2:
                animationId = 2;
                frameId = playerStats[1];
                break;
            case 3:
                animationId = 3;
                break;
            case 4:
                animationId = 4;
                break;
            case 5:
                animationId = 1;
                frameId = 0;
                break;
            case 6:
                animationId = 7;
                break;
            case 7:
                animationId = 5;
                break;
            case 8:
                animationId = 6;
                break;
            default:
                animationId = -1;
                break;
            }
            if (animationId != -1) {
                hudPanel.setAnimation(animationId);
                hudPanel.setCurrentFrame(frameId);
                hudPanel.draw(g, xOffset, 0);
            }
            String text = null;
            // This switch picks the value: kinds 0, 1 and 5 draw a bar and no text, kind 2 shows
            // only its icon, and the rest build a text.
            switch (hudLayout[hudIndex][i * 2 + 2]) {
            case 0:
                drawGradientBar(g, xOffset, 0, hudPanel, 0x2d45e, 0x29fce,
                                playerStats[2]);
                break;

            case 1:
                drawGradientBar(g, xOffset, 0, hudPanel, 0xff0000, 0xfc39,
                                playerStats[3]);
                break;

            case 3:
                text = playerStats[5] + "/5";
                break;

            case 4:
                text = "x" + playerStats[0];
                break;

            case 5:
                drawGradientBar(g, xOffset, 0, hudPanel, 0x2d45e, 0x29fce,
                                playerStats[4]);
                break;

            case 6:
                text = "x" + playerStats[5];
                break;

            case 7: {
                int count = 0;
                // Counts the set bits of collectedMask.
                for (int j = 0; j < 32; ++j) {
                    if ((MainCanvas.collectedMask & 1 << j) != 0) {
                        ++count;
                    }
                }
                text = "x" + count;
                break;
            }

            case 8:
                text = MainCanvas.outroCount + "/4";
                break;
            default:
                break;
            }
            // Kind 3 text sits 6 px further left than other texts, and text is drawn only for
            // slots that have an icon.
            if (hudLayout[hudIndex][i * 2 + 2] == 3) {
                if (animationId != -1 && text != null) {
                    MainCanvas.drawText(g, text, xOffset - hudPanel.regionX +
                                                             hudPanel.extentX -
                                                             6,
                                                14, MainCanvas.textColor);
                }
            } else {
                if (animationId != -1 && text != null) {
                    MainCanvas.drawText(g, text,
                                                xOffset - hudPanel.regionX +
                                                    hudPanel.extentX,
                                                14, MainCanvas.textColor);
                }
            }
        }
    }

    /**
     * data holds map image id, the first TileMap argument, tile flag data id and object stream id.
     * Each object record is an unsigned type byte, x and y shorts, one skipped byte, an unsigned
     * options byte, a cross-reference short and a length-prefixed parameter block; records whose
     * type yields no actor are still read through. Any failure is rethrown as a RuntimeException.
     */
    private void loadLevel(int[] data) {
        try {
            map =
                new TileMap(data[1], MainCanvas.loadImage(data[0]),
                            16, 16);
            tileFlags = MainCanvas.readBytes(data[2]);
            DataInputStream dis = MainCanvas.openDataStream(data[3]);
            short count = dis.readShort();
            for (int i = 0; i < count; i++) {
                int type = dis.readUnsignedByte();
                short x = dis.readShort();
                short y = dis.readShort();
                dis.readByte();
                int options = dis.readUnsignedByte();
                short crossRefId = dis.readShort();
                byte[] params = null;
                short paramsLength = dis.readShort();
                if (paramsLength != 0) {
                    params = new byte[paramsLength];
                    dis.readFully(params);
                }
                Actor a = spawnObject(type);
                if (a != null) {
                    a.setPosition(x, y);
                    a.flags = options;
                    a.params = params;
                    a.dx = crossRefId;
                    // Option bit 0x80 marks the player, which gets MainCanvas.lives as health and
                    // a snapped camera; a later 0x80 object replaces an earlier one.
                    if ((options & 0x80) != 0) {
                        a.health = MainCanvas.lives;
                        setCameraTarget(a, true);
                    }
                }
            }
            // resolve cross references (index in the object list) into parent links
            Actor itr = objectHead.next;
            while (itr != objectHead) {
                if (itr.dx != -1) {
                    int index = 0;
                    Actor target = objectHead.next;
                    while (index++ != itr.dx) {
                        target = target.next;
                    }
                    itr.parent = target;
                }
                itr.dx = 0;
                // A type-7 object whose params[1] equals arrivalDoor moves the player onto it. This
                // needs at least two param bytes on every type-7 object, and player already set by
                // an object with option bit 0x80.
                if (itr.type == 7 && itr.params[1] == MainCanvas.arrivalDoor) {
                    player.x = itr.x;
                    player.y = itr.y;
                    camera.setTarget(player, true);
                }
                itr = itr.next;
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to load: " + e);
        }
    }

    private void spawnRow(int x, int xIncr, int y, int yIncr, int count, Actor parent) {
        Actor a;
        for (int i = 0; i < count; i++) {
            a = spawnObjectLinked(31, parent, true);
            a.startX = xIncr * count;
            a.startY = yIncr * count;
            a.x = x + i * xIncr;
            a.offset = i * yIncr;
            a.y = (getMapHeight() << 8) + y;
        }
    }

    /**
     * Rebuilds only the actors of the current stage from dialogRow; the layers and HUD set up by
     * startLevel stay.
     */
    private void resetObjects() {
        objectHead.next = null;
        objectHead.prev = null;
        objectHead = null;
        initLevel(MainCanvas.dialogRow);
    }

    /**
     * Builds the actor list for stage n on a fresh sentinel, then puts every actor in action -1;
     * nothing is built while Actor.checkSealZero() is true. Stages 5 to 11 are scripted here with
     * positions in 8.8 fixed point, and any other stage loads its map and objects from levelData.
     */
    private void initLevel(int n) {
        Actor other;
        Actor other2;
        Actor other3;
        if (Actor.checkSealZero()) {
            return;
        }

        cameraY = cameraX = -1;
        menuOpen = false;
        pendingReset = false;

        objectHead = new Actor(-1);
        objectHead.prev = objectHead.next = objectHead;

        int offset = n * 7;
        switch (n) {
        case 5:
            // The type-34 actor becomes the player without snapping the camera; the two type-35
            // actors get a two-byte parameter block with 20 in its first byte.
            setCameraTarget(spawnObject(34), false);
            for (int i = 0; i < 2; i++) {
                other = spawnObject(35);
                other.params = new byte[2];
                other.params[0] = 20;
            }

            spawnObjectLinked(44, player, true).setAction(0);
            break;

        case 6: {
            freeHorizontalScroll = true;
            playerStats[2] = 0;
            playerStats[1] = 0;

            // player is assigned directly rather than through setCameraTarget, so its 0x80 bit is
            // not set; the camera is attached at the end once the player's position is known.
            player = spawnObject(22);

            other = spawnObjectLinked(28, player, true);
            other.x = 588800;
            other.y = getMapHeight() << 8;

            other2 = spawnObjectLinked(27, player, true);
            other2.x = 486400;
            other2.y = getMapHeight() << 8;

            other3 = spawnObject(33);
            // The type-33 actor starts at the far x and bottom of the type-28 actor's animation
            // bounds, and startX and startY keep that spot.
            other3.x = other3.startX = other.x + (other.animator.getMaxX() << 8);
            other3.y = other3.startY = other.y + (other.animator.getBottom() << 8);
            // Builds a row of type-31 actors before the type-28 actor spanning two screen widths:
            // on a 240-px screen the count is (240 * 2 * 256) / 0x6400 = 4.
            spawnRow(other.x, 0x6400, -0x3c00, 5, (MainCanvas.screenWidth << 1 << 8) / 0x6400,
                     other);
            player.x = MainCanvas.screenWidth >> 1 << 8;
            // Shift binds looser than minus, so y is (map height - half the type-28 region height)
            // << 8; bit 2 keeps the player updating even off screen.
            player.y = getMapHeight() - (other.animator.regionH >> 1) << 8;
            player.flags |= 2;
            camera.setTarget(player, true);
        } break;

        case 7: {
            player = spawnObject(32);
            freeHorizontalScroll = true;
            playerStats[2] = 0;
            playerStats[1] = 0;

            other = spawnObjectLinked(28, player, true);
            other.x = 512000;
            other.y = getMapHeight() << 8;

            other2 = spawnObjectLinked(27, player, true);
            other2.x = 486400;
            other2.y = getMapHeight() << 8;

            other3 = spawnObject(33);
            other3.x = other3.startX = other.x + (other.animator.getMaxX() << 8);
            other3.y = other3.startY = other.y + (other.animator.getBottom() << 8);
            // Unlike stage 6, the type-33 actor here has the player as its parent and also updates
            // off screen.
            other3.parent = player;
            other3.flags |= 2;
            spawnRow(other.x, 0x6400, -0x3c00, 1, (MainCanvas.screenWidth << 1 << 8) / 0x6400,
                     other);
            player.x = MainCanvas.screenWidth >> 1 << 8;
            player.y = getMapHeight() - (other.animator.regionH >> 1) << 8;
            player.flags |= 2;
            camera.setTarget(player, true);
        } break;

        case 8: {
            freeHorizontalScroll = true;
            playerStats[2] = 0;
            playerStats[1] = 0;
            // Spawning type 40 loads the frames of type 42 among others, which the type-42 actor
            // needs because it is made with new Actor and linked by hand.
            player = spawnObject(40);
            player.y = (MainCanvas.screenHeight << 8) - 0x2800;
            player.x = MainCanvas.screenWidth << 8;
            other2 = new Actor(42);
            player.linkBefore(other2);
            other2.x = player.x;
            other2.y = player.y;
            spawnRow(other2.x, 0x6400, -0x3c00, 5, (MainCanvas.screenWidth << 1 << 8) / 0x6400,
                     other2);
            camera.setTarget(player, true);
        } break;

        case 9: {
            freeHorizontalScroll = true;
            depthSort = true;
            // Both bars start full and the count out of five at zero.
            playerStats[4] = 100;
            playerStats[3] = 100;
            playerStats[5] = 0;

            // Four type-45 runners, each made the parent of the one before it, so the first, which
            // becomes the player, heads a chain of three more; they stand at x 120, 320, 520 and
            // 720 with alternating heights.
            Actor runner = spawnObject(45);
            runner.animator.setAnimation(0);
            runner.setPosition(120, MainCanvas.screenHeight - 40);
            setCameraTarget(runner, true);
            for (int j = 0; j < 3; ++j) {
                Actor previous = runner;
                runner = spawnObject(45);
                runner.animator.setAnimation(j + 1);
                runner.setPosition(320 + j * 200, MainCanvas.screenHeight - 80 + 20 + (j & 1) * 40);
                previous.parent = runner;
            }

            // The camera is placed at a fixed spot and then given the player as target without
            // snapping, with smoothShift 7 and a lookAhead; update later lowers smoothShift to 2.
            Actor rocket = spawnObject(54);
            rocket.setPosition(720, MainCanvas.screenHeight);
            rocket.offset = 1792000;
            camera.smoothShift = 7;
            camera.setPosition(920, 280);
            camera.setTarget(player, false);
            camera.lookAhead = 17920;
        } break;

        case 10: {
            // Parents form a chain: the player under the type-48 actor, which sits under the
            // type-50 actor, and the type-51 actor also under the type-50 actor.
            setCameraTarget(spawnObject(47), true);
            player.x = MainCanvas.screenWidth >> 1 << 8;
            player.y = (getMapHeight() << 8) - 3072;
            other = spawnObjectLinked(48, player, true);
            other.x = MainCanvas.screenWidth >> 1 << 8;
            other.y = 15872;
            player.parent = other;
            other2 = spawnObjectLinked(50, other, true);
            other2.x = MainCanvas.screenWidth >> 1 << 8;
            other2.y = 15872;
            other2.flags |= 2;
            other2.setAction(1);
            other.parent = other2;
            other3 = spawnObjectLinked(51, other2, true);
            other3.x = MainCanvas.screenWidth >> 1 << 8;
            // Shift binds looser than minus, so y is (screenHeight - 186) << 8.
            other3.y = MainCanvas.screenHeight - 186 << 8;
            other3.parent = other2;
            MainCanvas.showText(MainCanvas.getString(100),
                                MainCanvas.screenWidth - 20,
                                MainCanvas.screenHeight - 20, true);
        } break;

        case 11: {
            freeHorizontalScroll = true;
            depthSort = true;
            playerStats[2] = 0;
            playerStats[4] = 100;
            player = spawnObject(52);
            player.x = MainCanvas.screenWidth >> 1 << 8;
            player.y = (getMapHeight() << 8) - 0xa00;
            camera.setTarget(player, true);
            // Three type-53 actors in a staircase ahead of the player, numbered by counter and
            // kept updating off screen.
            for (int k = 0; k < 3; ++k) {
                other = spawnObjectLinked(53, player, true);
                other.counter = k;
                other.startX = other.x = player.x + 0xa00 + k * 0xc00;
                other.startY = other.y = (getMapHeight() << 8) - 0x1600 - k * 0xa00;
                other.flags |= 2;
            }

            other = spawnObject(27);
            other.x = MainCanvas.screenWidth << 8;
            other.y = getMapHeight() << 8;
            other2 = spawnObject(28);
            other2.x = other.x + 3072000;
            other2.y = getMapHeight() << 8;
            other2.flags |= 2;
            other3 = spawnObject(33);
            other3.parent = player;
            other3.x = other3.startX =
                other2.x + (other2.animator.getMaxX() << 8);
            other3.y = other3.startY =
                other2.y + (other2.animator.getBottom() << 8);
            // One type-31 actor before the type-28 actor; with a count of 1 the increments only
            // set its startX and startY, and its offset stays 0.
            spawnRow(other.x, 0x64000, -0x2800, 200, 1, other2);
            MainCanvas.showText(MainCanvas.getString(96),
                                MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20,
                                true);
        } break;

        default:
            // The playerStats[3] bar shows lives out of four: 3 lives give 75 percent.
            playerStats[3] = MainCanvas.lives * 100 / 4;
            loadLevel(new int[] {levelData[offset],
                                 levelData[offset + 1],
                                 levelData[offset + 2],
                                 levelData[offset + 3]});
            break;
        }
        // Runs last so that every actor, scripted or loaded, starts in action -1.
        for (Actor itr = objectHead.next; itr != objectHead; itr = itr.next) {
            itr.setAction(-1);
        }
    }

    /**
     * Order: the HUD for the stage's layout row, then layers, then actors, then the counters and
     * per-stage stats; those stats are assigned after initLevel, so they win over any value
     * initLevel gives the same index.
     */
    public void startLevel(int n) {
        int offset = n * 7;
        setHudLevel(levelData[offset + 4]);
        // setHudLevel reads MainCanvas.dialogRow, not n, so the stage must be set before this call.
        setupLayers(levelData[offset + 5],
                    levelData[offset + 6]);
        initLevel(n);
        frame = 0;
        elapsedTicks = frame;
        switch (n) {
        case 5:
            playerStats[0] = 10;
            playerStats[5] = 0;
            playerStats[4] = 3;
            break;

        case 6:
            playerStats[0] = 3;
            playerStats[5] = 0;
            break;

        case 7:
            playerStats[0] = 3;
            playerStats[5] = 0;
            break;

        case 8:
            playerStats[0] = 3;
            playerStats[5] = 0;
            break;

        case 9:
            playerStats[0] = 0;
            break;

        default:
            break;
        }
    }

    /**
     * On the main list key bit 1 moves the selection back and bit 8 forward, wrapping within 0 to
     * 4. Confirm (bits 0x30) and back (0x40) then act on the selection; sub-page values 80 to 83
     * come from items 3, 4, 1 and 2.
     */
    private void updateMenu() {
        if (menuSelection < 80) {
            if ((MainCanvas.keyState & 1) != 0) {
                --menuSelection;
                if (menuSelection < 0) {
                    menuSelection = 4;
                }
            } else {
                if ((MainCanvas.keyState & 8) != 0) {
                    ++menuSelection;
                    if (menuSelection > 4) {
                        menuSelection = 0;
                    }
                }
            }
        }
        if ((MainCanvas.keyState & 0x30) != 0) {
            // Every confirm first sets the HUD frames to 0 and -1; cases then override.
            MainCanvas.leftHud = 0;
            MainCanvas.rightHud = -1;
            // Item 0 resumes and restores the saved HUD frames and text flag; items 1 to 4 open a
            // wrapped text page with rightHud 4.
            switch (menuSelection) {
            case 0:
                MainCanvas.leftHud = savedLeftHud;
                MainCanvas.rightHud = savedRightHud;
                MainCanvas.textVisible = savedTextVisible;
                menuOpen = false;
                break;

            case 1:
                menuLabels = MainCanvas.wrapText(MainCanvas.getString(2),
                                                 MainCanvas.screenWidth);
                MainCanvas.rightHud = 4;
                menuSelection = 82;
                break;

            case 2:
                menuLabels =
                    MainCanvas.wrapText(MainCanvas.getString(9),
                                        MainCanvas.screenWidth - 10);
                MainCanvas.leftHud = -1;
                MainCanvas.rightHud = 4;
                menuSelection = 83;
                break;

            case 3:
                menuLabels =
                    MainCanvas.wrapText(MainCanvas.getString(6),
                                        MainCanvas.screenWidth);
                MainCanvas.rightHud = 4;
                menuSelection = 80;
                break;

            case 4:
                menuLabels =
                    MainCanvas.wrapText(MainCanvas.getString(20),
                                        MainCanvas.screenWidth);
                MainCanvas.rightHud = 4;
                menuSelection = 81;
                break;

            // Confirm on a sub-page: 80 hands state changes to MainCanvas through pendingState and
            // nextState, 81 sets only pendingState, 82 turns sound on and saves, and 83 stays put.
            case 80:
                MainCanvas.leftHud = -1;
                MainCanvas.pendingState = 2;
                MainCanvas.nextState = 4;
                break;

            case 81:
                MainCanvas.pendingState = 7;
                break;

            // The sound page saves on both answers and returns to item 1, whose label shows
            // musicOn.
            case 82:
                MainCanvas.setSoundEnabled(true);
                MainCanvas.saveGame();
                menuSelection = 1;
                break;

            case 83:
                MainCanvas.leftHud = -1;
                MainCanvas.rightHud = 4;
                break;

            default:
                break;
            }

        } else if ((MainCanvas.keyState & 0x40) != 0) {
            // Back on a sub-page returns to the main item it came from.
            MainCanvas.leftHud = 0;
            MainCanvas.rightHud = -1;
            switch (menuSelection) {
            case 80:
                menuSelection = 3;
                break;

            case 81:
                menuSelection = 4;
                break;

            case 82:
                MainCanvas.setSoundEnabled(false);
                MainCanvas.saveGame();
                menuSelection = 1;
                break;

            case 83:
                menuSelection = 2;
                break;

            default:
                break;
            }
        }
    }

    /**
     * Order per frame: the menu, which when open replaces everything else; menu opening; a pending
     * rebuild; per-stage spawning; actors and cutscene, or dismissal of a text box; then the
     * camera, which runs even while text shows. The view is derived from the camera, shake jitter
     * is added, then it is clamped to the map unless free scrolling is on.
     */
    public void update() {
        if (menuOpen) {
            updateMenu();
            return;
        }
        // The menu opens only while the left HUD frame is 2. The HUD frames and the text flag are
        // saved so resuming restores them exactly.
        if (MainCanvas.leftHud == 2 &&
            (MainCanvas.keyState & 0x20) != 0) {
            menuOpen = true;
            menuSelection = 0;
            savedTextVisible = MainCanvas.textVisible;
            MainCanvas.textVisible = false;
            savedLeftHud = MainCanvas.leftHud;
            savedRightHud = MainCanvas.rightHud;
            MainCanvas.leftHud = 0;
            MainCanvas.rightHud = -1;
            return;
        }
        if (pendingReset) {
            resetObjects();
        }
        switch (MainCanvas.dialogRow) {
        case 9:
            // Once the player reaches x 720 and no text shows, stage 9 drains playerStats[3] by
            // one every second frame. The first such frame, with the player still in action -1,
            // puts it in action 0, arms the spawn timer and shows text 113 if playerStats[0] is 0;
            // later frames spawn a type-46 pickup one screen ahead on a random row, rows 20 px
            // apart.
            if (player.x >= 720 << 8 && !MainCanvas.textVisible) {
                if ((frame & 1) == 0) {
                    if (playerStats[3] > 0) {
                        --playerStats[3];
                    }
                }

                Actor pickup;
                if (player.action == -1) {
                    camera.smoothShift = 2;
                    player.setAction(0);
                    nextSpawnDelay = MainCanvas.randomInt(20, 30);
                    if (playerStats[0] == 0) {
                        MainCanvas.showText(MainCanvas.getString(113),
                                            MainCanvas.screenWidth - 20,
                                            MainCanvas.screenHeight - 20, true);
                    }
                } else {
                    if (--nextSpawnDelay == 0) {
                        int row = MainCanvas.randomInt(0, 3);
                        pickup = spawnObject(46);
                        pickup.setPosition((player.x >> 8) + MainCanvas.screenWidth,
                                         MainCanvas.screenHeight - 80 + row * 0x14);
                        pickup.animator.setAnimation(MainCanvas.randomInt(0, 2));
                        pickup.setAction(-1);
                        nextSpawnDelay = MainCanvas.randomInt(20, 30);
                    }
                    // Five collected in playerStats[5] while in action 0 raise playerStats[0] and
                    // move the player to action 1.
                    if (playerStats[5] == 5 && player.action == 0) {
                        ++playerStats[0];
                        player.setAction(1);
                    }
                }
            }
            break;

        case 11: {
            // Every 200 frames, once the player is past one screen width, stage 11 sends a type-46
            // pickup one screen ahead at a random height near the bottom.
            if (frame % 200 == 0 && player.x > (MainCanvas.screenWidth << 8)) {
                Actor pickup = spawnObject(46);
                pickup.x = player.x + (MainCanvas.screenWidth << 8);
                pickup.y = MainCanvas.screenHeight - MainCanvas.randomInt(5, 50) << 8;
                pickup.animator.setAnimation(1);
                pickup.setAction(-1);
            }
        } break;
        }
        if (MainCanvas.textVisible) {
            // The text box closes only when the key state is exactly 16; until then actors,
            // cutscene and frame counters stand still.
            if (MainCanvas.keyState == 16) {
                MainCanvas.textVisible = false;
            }
        } else {
            Actor itr = objectHead.next;
            while (itr != objectHead) {
                // Actors off screen are skipped unless bit 2 is set in their flags.
                if (itr.isOnScreen() ||
                    (itr.flags & 2) != 0) {
                    itr.update();
                }
                itr = itr.next;
            }
            updateCutscene();
            ++frame;
            ++elapsedTicks;
        }

        camera.update();
        // The camera position is 8.8 fixed point around its center, so this gives the top-left
        // pixel of the view.
        cameraX = (camera.posX >> 8) - camera.centerX;
        cameraY = (camera.posY >> 8) - camera.centerY;
        if (shaking) {
            if (MainCanvas.now() >= shakeEndTime) {
                shaking = false;
            } else {
                cameraX += MainCanvas.randomInt(0, 4) - 2;
                cameraY += MainCanvas.randomInt(0, 20) - 10;
            }
        }

        // Shake is added before clamping, so it is cut off at the map edges. With map width 640
        // and view width 240, cameraX stays within 0 to 400.
        if (!freeHorizontalScroll) {
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraX > getMapWidth() - viewWidth) {
                cameraX = getMapWidth() - viewWidth;
            }
        }
        if (!freeVerticalScroll) {

            if (cameraY < 0) {
                cameraY = 0;
            }
            if (cameraY > getMapHeight() - viewHeight) {
                cameraY = getMapHeight() - viewHeight;
            }
        }
        if (map != null) {

            map.setOffset(cameraX, cameraY);
        }
    }

    /**
     * The main list places five items from (screenHeight - 4 lines) / 2 with a highlight bar
     * behind the selection; a sub-page centers its wrapped lines vertically as a block.
     */
    public void drawMenu(Graphics g) {
        g.setColor(0x291615);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        int y;
        if (menuSelection < 80) {
            y = MainCanvas.screenHeight - (MainCanvas.lineHeight << 2) >> 1;
            String string = null;
            for (int i = 0; i < 5; ++i) {
                switch (i) {
                case 0:
                    string = MainCanvas.getString(21);
                    break;
                case 1:
                    string = MainCanvas.getString(22);
                    string += MainCanvas.getString(26) + " ";
                    if (MainCanvas.musicOn) {
                        string += MainCanvas.getString(14);
                    } else {
                        string += MainCanvas.getString(13);
                    }
                    break;
                case 2:
                    string = MainCanvas.getString(8);
                    break;
                case 3:
                    string = MainCanvas.getString(11);
                    break;
                case 4:
                    string = MainCanvas.getString(19);
                    break;
                }

                if (i == menuSelection) {
                    g.setColor(0xff9c10);
                    g.fillRect(0, y - MainCanvas.highlightOffset, MainCanvas.screenWidth,
                               MainCanvas.highlightHeight);
                }
                MainCanvas.drawText(g, string,
                                            MainCanvas.screenWidth -
                                                MainCanvas.measureText(string) >> 1,
                                            y, MainCanvas.textColor);
                y += MainCanvas.lineHeight;
            }
        } else {
            y = MainCanvas.screenHeight -
                (MainCanvas.lineHeight * menuLabels.length) >> 1;
            for (int i = 0; i < menuLabels.length; ++i) {
                MainCanvas.drawText(g, menuLabels[i],
                                            MainCanvas.screenWidth -
                                                MainCanvas.measureText(menuLabels[i]) >> 1,
                                            y, MainCanvas.textColor);
                y += MainCanvas.lineHeight;
            }
        }
    }

    /**
     * Paints back layers, type-2 actors behind the map in stages 0 and 1, the map, the other
     * actors, front layers, then the cutscene bars while slideOffset is above 0 or the HUD
     * otherwise, and the menu last on top. Nothing is drawn while cameraX is -1.
     */
    public void render(Graphics g) {
        Actor itr;

        if (cameraX == -1) {
            return;
        }

        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        drawLayers(g, 0, backLayerCount);
        // The list-order path below never draws type-2 actors, so in stages 0 and 1 they appear
        // only here, behind the map.
        if (MainCanvas.dialogRow == 0 ||
            MainCanvas.dialogRow == 1) {
            itr = objectHead.prev;
            while (itr != objectHead) {
                if (itr.type == 2) {
                    itr.draw(g);
                }
                itr = itr.prev;
            }
        }
        if (map != null) {
            map.paintMap(g);
        }

        itr = objectHead.prev;
        int sortStart;
        // The first walk draws every actor not in phase 1, counts the phase-1 actors and finds the
        // smallest y of any actor. With phase-1 ys of 30, 50 and 50 and a smallest y of 10, passes
        // run at 10, 30, 50 and then at the start value of twice the map height, and both actors
        // at 50 are drawn in the same pass in list order.
        if (depthSort) {
            // phase-1 objects are drawn in order of increasing y
            sortStart = 0;
            int currentY = getMapHeight() << 1 << 8;
            while (itr != objectHead) {
                if (itr.phase != 1) {
                    itr.draw(g);
                } else {
                    ++sortStart;
                }
                if (itr.y < currentY) {
                    currentY = itr.y;
                }
                itr = itr.prev;
            }
            // Each pass paints the phase-1 objects whose y equals currentY and finds the next
            // larger phase-1 y. There is one pass more than there are phase-1 objects, because the
            // starting y may belong to an object of another phase and paint nothing.
            do {
                int nextY = getMapHeight() << 1 << 8;
                itr = objectHead.prev;
                while (itr != objectHead) {
                    if (itr.phase == 1) {
                        if (itr.y == currentY) {
                            itr.draw(g);

                        } else {
                            if (itr.y < nextY && itr.y > currentY) {
                                nextY = itr.y;
                            }
                        }
                    }
                    itr = itr.prev;
                }
                currentY = nextY;
            } while (--sortStart >= 0);
        } else {
            while (itr != objectHead) {
                if (itr.type != 2) {
                    itr.draw(g);
                }
                itr = itr.prev;
            }
        }

        drawLayers(g, backLayerCount, -1);

        if (slideOffset > 0) {
            drawCutscene(g);
        } else {
            drawHud(g);
        }

        if (menuOpen) {
            drawMenu(g);
        }
    }

    /**
     * Selects the HUD layout row (-1 hides the HUD) and rebuilds the panel sprite; characterSprite
     * is remade only for stages 0 to 4 and otherwise keeps what it held.
     */
    private void setHudLevel(int level) {
        hudIndex = level;
        if (MainCanvas.dialogRow >= 0 && MainCanvas.dialogRow <= 4) {
            characterSprite =
                new Sprite(276, 169);
        }

        hudPanel = new Sprite(244, 127);
    }

    /**
     * Searches from the list tail backward and returns the first actor of type, or null; pass the
     * result to findNextOfSameType to visit the rest.
     */
    static Actor findObjectByType(int type) {
        Actor itr = objectHead.prev;
        while (itr != objectHead) {
            if (itr.type == type) {
                return itr;
            }
            itr = itr.prev;
        }
        return null;
    }

    /**
     * Continues the backward walk from prev, so repeated calls visit every actor of prev's type
     * once and end with null at the head.
     */
    static Actor findNextOfSameType(Actor prev) {
        byte type = prev.type;
        for (Actor candidate = prev.prev; candidate != objectHead;
             candidate = candidate.prev) {
            if (candidate.type == type) {
                return candidate;
            }
        }
        return null;
    }
}
