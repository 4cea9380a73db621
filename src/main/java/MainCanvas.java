/*
 * Runs a MIDP game on a single full-screen Canvas that keeps nearly all game state in static
 * fields and steps a state machine: splash images (1), resource setup (0), menu (2), play (3 and
 * 4), story dialog (5), game over (6) and exit (7). Each tick, update either calls changeState
 * when pendingState differs from currentState, tearing down the old state and building the new
 * one, or runs the current state's logic with the latest key. Key events are mapped to bit flags
 * that update reads once per tick, and render draws the current state plus the optional text box,
 * black banners and soft-key HUD. Strings come from a length-prefixed resource, are wrapped by
 * font width, and game progress is kept as eleven ints in record 1 of the "game" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends Canvas {
    /**
     * Midlet passed to the constructor; state 7 calls its exit.
     */
    public static Asterix4 app;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean notifyEnabled = true;
    /**
     * Bit set of keys held down, one bit per mapKey flag; pressKey sets bits and releaseKey clears
     * them.
     */
    public static int heldKeys;
    /**
     * Flag seen by the current tick; update copies lastKeyState into it, so it holds at most the
     * latest press since the previous tick.
     */
    public static int keyState;
    /**
     * Flag of the latest press; update clears it once consumed, but keeps it when a newer press
     * arrived while the tick ran.
     */
    private static int lastKeyState;
    /**
     * Height of the black bars drawn at top and bottom by render; in state 4 it shrinks by 32 per
     * tick down to 0.
     */
    public static int bannerHeight = 0;
    /**
     * Set by pauseGame; while true render shows only the pause text and update waits for any key.
     */
    private static boolean paused;
    /**
     * Pause screen text, wrapped from string 18 by initLevel.
     */
    public static String[] lines;
    private static MenuScreen menuScreen;
    public static GameStage gameScreen;
    private static long lastTimestamp = -1L;
    private static int startMode = 1;
    /**
     * Row of dialogTable for the current dialog; state 4 also passes it to GameStage.startLevel.
     */
    public static int dialogRow = 0;
    public static int coins = 0;
    public static int progress = 0;
    /**
     * Set to 3 after setup, 4 from the game-over screen, or to a dialog step's last value when the
     * dialog ends in another state.
     */
    public static int nextState = 2;
    /**
     * Stays -1 until the first changeState; pause and resume notifications are ignored while it is
     * -1.
     */
    private static int currentState = -1;
    /**
     * State wanted for the next tick; update calls changeState whenever it differs from
     * currentState.
     */
    public static int pendingState;
    /**
     * State stored in the save; dialog steps with text 78 or 92 set it to pendingState, and a
     * dialog ending in any state but 4 resets it to -1.
     */
    public static int savedState = -1;
    public static int savedRow = 0;
    /**
     * Lives and health both start at 4; addLife caps lives at 4.
     */
    public static int lives = 4;
    public static int health = 4;
    public static int itemMask = 0;
    public static int collectedMask = 0;
    public static int outroCount = 0;
    /**
     * First wrapped dialog line shown on the current page; advances by linesPerPage.
     */
    private static int dialogScroll;
    private static int linesPerPage;
    /**
     * Offset of the current step's first value within the dialogTable row, a multiple of 8.
     */
    private static int dialogStep;
    /**
     * Ticks left before the dialog moves on after its last page.
     */
    private static int dialogDelay;
    private static Image portraitImage = null;
    private static Image overlayImage;
    private static int overlayOffset;
    private static Image iconImage;
    /**
     * Ids of the images now loaded, so a step that reuses an image does not reload it; -1 means
     * none.
     */
    private static int portraitId = -1;
    private static int overlayId = -1;
    private static int iconId = -1;
    private static String[] wrappedLines;
    // One row per level; each step holds 8 values: text id, portrait, overlay, overlay offset,
    // icon, sound, next state (-1 continues with the next step) and the value passed along with it.
    private static final int[][] dialogTable = new int[][]{{64, 226, -1, 0, -1, -1, -1, -1, 65, 227, -1, 0, -1, -1, -1, -1, 66, 227, -1, 0, 209, -1, -1, -1, 67, 228, -1, 0, -1, 124, -1, -1, 68, 229, 230, 0, 209, -1, -1, -1, 69, 229, 230, 0, 212, -1, -1, -1, 70, 229, 230, 0, 209, -1, -1, -1, 71, 229, 230, 0, 212, -1, -1, -1, 72, 229, 230, 0, 209, -1, -1, -1, 73, 229, 231, 0, 210, -1, -1, -1, 74, 229, 231, 0, 209, -1, 4, 0}, {75, 229, 230, 0, 212, -1, -1, -1, 76, 229, 230, 0, 209, -1, -1, -1, 77, 229, 230, 0, 212, -1, -1, -1, 78, 232, -1, 0, -1, 125, -1, -1, 79, 233, 234, 47, -1, -1, 4, 6}, {80, 233, 235, 47, -1, -1, 4, 11}, {81, 233, 236, 47, -1, -1, 4, 8}, {82, 233, 237, 47, -1, -1, 4, 7}, {83, 238, -1, 0, 210, -1, -1, -1, 84, 238, -1, 0, 214, -1, -1, -1, 85, 238, -1, 0, 210, -1, -1, -1, 86, 238, -1, 0, 214, -1, -1, -1, 87, 238, -1, 0, 210, -1, -1, -1, 88, 239, -1, 0, 210, -1, -1, -1, 89, 239, -1, 0, 213, -1, -1, -1, 90, 239, -1, 0, 212, -1, 4, 10}, {91, 240, -1, 0, 215, -1, -1, -1, 92, 241, -1, 0, -1, 126, 4, 9}, {93, 242, -1, 0, 211, -1, -1, -1, 94, 243, -1, 0, -1, -1, -1, -1, 95, 243, -1, 0, -1, -1, 2, 4}};
    public static int highlightOffset = 2;
    /**
     * Vertical spacing in pixels used by every text layout here.
     */
    public static int lineHeight = 18;
    public static int highlightHeight = 18;
    public static int arrivalDoor;
    private static final char[] symbols = new char[]{':', '?', '!'};
    /**
     * Index into splashScript; each splash consumes three values.
     */
    private int scriptPos = 0;
    private Image splashImage = null;
    private long splashEnd = 0L;
    private int splashColor = 0;
    // Triples of image id, background colour and display time in milliseconds.
    private int[] splashScript;
    /**
     * When true update scrolls and render draws the text box over the current state; every
     * changeState clears it.
     */
    public static boolean textVisible;
    /**
     * Loaded in state 0 from ids 200 and 201; used for the text box frame and the dialog portrait
     * strips.
     */
    public static Image tileImage;
    public static Image borderImage;
    private static int textWidth;
    private static int textHeight;
    /**
     * Number of wrapped lines the text box shows at once.
     */
    private static int textPerPage;
    private static int textScroll;
    private static String[] wrappedText;
    /**
     * Music setting, stored in the save; playMusic does nothing while it is false.
     */
    public static boolean musicOn = false;
    /**
     * True while a MIDI is loaded under soundHandle.
     */
    private static boolean soundActive = false;
    /**
     * Set once playMusic has run on the loaded MIDI; stopMusic only stops playback while it is
     * set.
     */
    private static boolean soundPaused = false;
    private static boolean midiLoaded = false;
    private static int soundHandle = -1;
    private static int soundId = -1;
    static String[] stringTable = null;
    /**
     * Scratch lines shared by every wrapText call, up to 1000 lines; each call copies its lines
     * into a new array.
     */
    static String[] wrapBuffer = new String[1000];
    static Font font;
    public static int textColor;
    public static int shadowColor;
    /**
     * Key codes that must be pressed in order on the menu to set cheatUnlocked.
     */
    private static final int[] cheatCode;
    /**
     * Count of cheatCode keys matched so far.
     */
    private static int cheatProgress;
    public static boolean cheatUnlocked;
    /**
     * Seeded with the current time in the constructor.
     */
    public static Random random;
    /**
     * Group passed to every loadImage and readBytes call; callers set it just before loading.
     */
    public static int resourceGroup;
    /**
     * Level stored in the save; -1 from the static block, which initLevel treats as 0.
     */
    public static int savedLevel;
    /**
     * Sprite whose frames are the soft-key labels and the text box scroll arrows.
     */
    public static Sprite hud;
    /**
     * Frame shown at the bottom-left and bottom-right; -1 hides it. leftHud 5 also marks a dialog
     * waiting for a key.
     */
    public static int leftHud;
    public static int rightHud;
    /**
     * This canvas, kept static so mapKey can call getGameAction.
     */
    public static Canvas canvas;
    private boolean running;
    private boolean fired;
    private Timer timer;
    private Timer timerTwo;
    private TimerTask timerTask;
    private TimerTask timerTaskTwo;
    private int interval;
    private int period;
    /**
     * Created only when the device is not double buffered; paint renders into it and then copies
     * it to the screen.
     */
    private Image offscreenImage;
    private Graphics offscreenGraphics;
    /**
     * Makes paint skip its first call.
     */
    private boolean skipFirstPaint;

    /**
     * Restores new-game values and requests the dialog state 5 starting at row 0.
     */
    public static void resetState() {
        bannerHeight = 0;
        coins = 0;
        progress = 0;
        lives = 4;
        health = 4;
        itemMask = 0;
        collectedMask = 0;
        outroCount = 0;
        pendingState = 5;
        dialogRow = 0;
    }

    public static void addLife() {
        if (lives < 4) {
            ++lives;
        }

    }

    /**
     * With lives left, spends one and refills health to 4; at zero lives it requests state 6, so
     * game over comes on the call after the last life is spent.
     */
    public static void loseLife() {
        if (lives > 0) {
            --lives;
            health = 4;
        } else {
            pendingState = 6;
        }

    }

    /**
     * Loads images and lays out text for one dialog step, where step is the offset of the step's
     * first value in the current row.
     */
    private static void showDialogLine(int step) {
        // The icon loads from group 1, while the portrait and overlay load from group 4.
        resourceGroup = 1;
        int id = dialogTable[dialogRow][step + 4];
        // The icon is reloaded only when its id changes, and -1 removes it.
        if (id != iconId) {
            iconId = id;
            if (id == -1) {
                iconImage = null;
            } else {
                iconImage = loadImage(id);
            }
        }

        resourceGroup = 4;
        id = dialogTable[dialogRow][step + 1];
        // A portrait id of -1 keeps the previous portrait, unlike the icon and overlay, which are
        // cleared by -1.
        if (id != -1 && id != portraitId) {
            portraitId = id;
            portraitImage = loadImage(id);
        }

        id = dialogTable[dialogRow][step + 2];
        if (id != overlayId) {
            overlayId = id;
            if (id == -1) {
                overlayImage = null;
            } else {
                overlayImage = loadImage(id);
            }

            // The offset is read only together with a new overlay id.
            overlayOffset = dialogTable[dialogRow][step + 3];
        }

        id = dialogTable[dialogRow][step + 0];
        String text = getString(id);
        // Steps with text 78 or 92 add string 5 as a new line and save pendingState and dialogRow
        // as a checkpoint.
        if (id == 78 || id == 92) {
            text = text + "||" + getString(5);
            savedState = pendingState;
            savedRow = dialogRow;
            saveGame();
        }

        // Text width is the screen less 5 and 22 pixel margins, less the icon plus a 5 pixel gap.
        // Example: 240 wide with a 40 pixel icon gives 240 - 27 - 45 = 168.
        int wrapWidth = screenWidth - 5 - 22;
        if (iconImage != null) {
            wrapWidth -= iconImage.getWidth() + 5;
        }

        wrappedLines = wrapText(text, wrapWidth);
        // A sound id of -1 plays nothing; otherwise the MIDI is loaded and played once without
        // looping.
        int sound = dialogTable[dialogRow][step + 5];
        if (sound != -1) {
            playSound(sound);
            playMusic(false);
        }

        dialogScroll = 0;
        dialogDelay = 0;
        // Height above the text is a 5 pixel margin plus two border strips and the portrait.
        // Example: screen 320, border 8, portrait 100 gives 121, so (320 - 121) / 18 = 11 lines
        // per page.
        int topHeight = 5;
        if (portraitImage != null) {
            topHeight += (borderImage.getHeight() << 1) + portraitImage.getHeight();
        }

        linesPerPage = (screenHeight - topHeight) / lineHeight;
        // Frame 5 in the left HUD both shows the soft key and makes updateDialog wait for a key
        // press.
        leftHud = 5;
    }

    private static void startDialog() {
        dialogStep = 0;
        showDialogLine(dialogStep);
        rightHud = -1;
    }

    /**
     * Drops the dialog lines and images and resets the cached ids so the next dialog reloads
     * everything, then calls ResourceLoader.pause for group 4.
     */
    private static void clearDialog() {
        for (int i = 0; i < wrappedLines.length; ++i) {
            wrappedLines[i] = null;
        }

        wrappedLines = null;
        iconImage = null;
        portraitImage = null;
        overlayImage = null;
        iconId = -1;
        portraitId = -1;
        overlayId = -1;
        ResourceLoader.pause(4);
    }

    /**
     * Runs in two phases: while leftHud is 5 key presses page through the text, then dialogDelay
     * counts down and the step's next-state value decides where to go.
     */
    private static void updateDialog() {
        if (leftHud == 5) {
            // Only bits 16 and 32 (fire or the left soft key) advance the dialog. Each press
            // shows the next page, and after the last page it starts a 10-tick delay.
            if ((keyState & 48) == 0) {
                return;
            }

            boolean finished = true;
            // Example: 25 lines with 11 per page scroll from 0 to 11 to 22; at 22, 22 + 11 is not
            // below 25, so the dialog is finished.
            if (wrappedLines.length > linesPerPage && dialogScroll + linesPerPage < wrappedLines.length) {
                dialogScroll += linesPerPage;
                finished = false;
            }

            if (finished) {
                leftHud = -1;
                dialogDelay = 10;
            }
        } else if (--dialogDelay == 0) {
            stopMusic();
            stopSound(true);
            // A next state of 4 starts play with the step's last value as the new dialogRow; any
            // other state clears the checkpoint, saves, and passes the value on as nextState.
            int next = dialogTable[dialogRow][dialogStep + 6];
            if (next != -1) {
                pendingState = next;
                if (next == 4) {
                    dialogRow = dialogTable[dialogRow][dialogStep + 7];
                } else {
                    savedState = -1;
                    saveGame();
                    nextState = dialogTable[dialogRow][dialogStep + 7];
                }
            } else {
                // -1 continues with the following 8-value step of the same row.
                dialogStep += 8;
                showDialogLine(dialogStep);
            }
        }

    }

    /**
     * Draws the portrait between two tiled border strips at the top, then the text below it, or
     * centred on the screen when there is no portrait.
     */
    private static void paintDialog(Graphics graphics) {
        graphics.setColor(2692629);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int y = 5;
        int x;
        if (portraitImage != null) {
            for (x = 0; x < screenWidth; x += borderImage.getWidth()) {
                graphics.drawImage(borderImage, x, y, 20);
            }

            y += borderImage.getHeight();
            graphics.drawImage(portraitImage, screenWidth >> 1, y, 17);
            y += portraitImage.getHeight();
            if (overlayImage != null) {
                graphics.drawImage(overlayImage, screenWidth >> 1, y - overlayOffset, 33);
            }

            for (x = 0; x < screenWidth; x += borderImage.getWidth()) {
                graphics.drawImage(borderImage, x, y, 20);
            }

            y += borderImage.getHeight();
        } else if (linesPerPage > wrappedLines.length) {
            y = (screenHeight - wrappedLines.length * lineHeight) >> 1;
        }

        if (iconImage != null) {
            // Subtracting 18 cancels the lineHeight that drawLines adds for a top anchor, so the
            // first line's top sits at y, to the right of the icon.
            drawLines(graphics, wrappedLines, dialogScroll, dialogScroll + linesPerPage, iconImage.getWidth() + 10, y - 18, 20, false);
            y += 5;
            if (portraitImage == null) {
                // Without a portrait the icon is centred vertically at the left edge
                // (VCENTER|LEFT).
                graphics.drawImage(iconImage, 5, screenHeight >> 1, 6);
            } else {
                graphics.drawImage(iconImage, 5, y, 20);
            }
        } else {
            drawLines(graphics, wrappedLines, dialogScroll, dialogScroll + linesPerPage, screenWidth >> 1, y, 17, true);
        }

    }

    /**
     * Reads the next image id, background colour and duration from splashScript; ids -10 and -11
     * load the bundled logo files.
     */
    private void enterSplash() {
        resourceGroup = 2;
        this.splashImage = loadImage(this.splashScript[this.scriptPos++]);
        this.splashColor = this.splashScript[this.scriptPos++];
        this.splashEnd = now() + this.splashScript[this.scriptPos++];
    }

    private void updateSplash() {
        if (!(now() < this.splashEnd)) {
            // Setting currentState to -1 makes it differ from pendingState 1, so the next update
            // runs changeState and enters the next splash.
            if (this.scriptPos < this.splashScript.length) {
                currentState = -1;
                pendingState = 1;
            } else {
                pendingState = 0;
            }

        }
    }

    private void paintSplash(Graphics graphics) {
        graphics.setColor(this.splashColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (this.splashImage != null) {
            graphics.drawImage(this.splashImage, screenWidth >> 1, screenHeight >> 1, 3);
        }

    }

    /**
     * Lays out the text box: textPerPage subtracts both borders, divides by lineHeight + 1 and
     * keeps two lines spare. Example: height 200 with 8 pixel borders gives (200 - 16) / 19 - 2 =
     * 7.
     */
    public static void showText(String text, int width, int height, boolean fitHeight) {
        textWidth = width;
        textHeight = height;
        textPerPage = (textHeight - (borderImage.getHeight() << 1)) / (lineHeight + 1) - 2;
        wrappedText = wrapText(text, textWidth - (tileImage.getWidth() << 1));
        textScroll = 0;
        if (fitHeight) {
            // Shrinks the box to fit short text. Example: 3 lines need (3 + 1) * 19 + 16 = 92, so
            // a 200 high box becomes 92 high with 3 lines per page.
            int neededHeight = (wrappedText.length + 1) * (lineHeight + 1) + (borderImage.getHeight() << 1);
            if (neededHeight < textHeight) {
                textHeight = neededHeight;
                textPerPage = wrappedText.length;
            }
        }

        textVisible = true;
    }

    /**
     * Moves one line per press with the up (1) and down (8) flags, only when the text is longer
     * than a page.
     */
    public static void scrollText() {
        if (wrappedText.length > textPerPage) {
            if ((keyState & 1) != 0 && textScroll > 0) {
                --textScroll;
            }

            if ((keyState & 8) != 0 && textScroll < wrappedText.length - textPerPage) {
                ++textScroll;
            }
        }

    }

    public static void paintText(Graphics graphics) {
        // Subtraction binds tighter than >>, so the box is centred: (screenWidth - textWidth) / 2.
        drawFrame(graphics, screenWidth - textWidth >> 1, screenHeight - textHeight >> 1, textWidth, textHeight);
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;
        if (wrappedText.length > textPerPage) {
            int arrowY = (screenHeight + textHeight >> 1) - borderImage.getHeight() - 1;
            int arrowX = screenWidth - hud.width >> 1;
            boolean canScrollUp = textScroll > 0;
            boolean canScrollDown = textScroll < wrappedText.length - textPerPage;
            int arrowOffset = 0;
            // When both arrows show, each moves 12 pixels off the centre so they do not overlap.
            if (canScrollUp && canScrollDown) {
                arrowOffset = 12;
            }

            if (canScrollUp) {
                hud.setFrame(3);
                hud.drawPart(graphics, arrowX - arrowOffset, arrowY - hud.height + 1);
            }

            if (canScrollDown) {
                hud.setFrame(2);
                hud.drawPart(graphics, arrowX + arrowOffset, arrowY - hud.height + 1);
            }

            drawLines(graphics, wrappedText, textScroll, textScroll + textPerPage, centerX, centerY, 3, true);
        } else {
            drawLines(graphics, wrappedText, textScroll, textScroll + wrappedText.length, centerX, centerY, 3, true);
        }

    }

    /**
     * Makes sure the "game" store exists with record 1; the first record added to a new store gets
     * id 1. Any failure is ignored.
     */
    public static synchronized void createRecordStore() {
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(null, 0, 0);
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Returns true only when record 1 opens and is not empty; a missing store gives false.
     */
    public static synchronized boolean hasSave() {
        boolean found = false;

        try {
            RecordStore store = RecordStore.openRecordStore("game", false);
            found = store.getRecordSize(1) != 0;
            store.closeRecordStore();
        } catch (Exception e) {
        }

        return found;
    }

    /**
     * Writes eleven ints (44 bytes) into record 1; the order must match loadGame exactly.
     */
    public static synchronized void saveGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("game", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(savedLevel);
            out.writeInt(musicOn ? 1 : 0);
            out.writeInt(savedState);
            out.writeInt(savedRow);
            out.writeInt(coins);
            out.writeInt(progress);
            out.writeInt(lives);
            out.writeInt(health);
            out.writeInt(itemMask);
            out.writeInt(collectedMask);
            out.writeInt(outroCount);
            out.flush();
            byte[] data = bytes.toByteArray();
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Returns false for an empty record or any failure; a record too short throws partway, leaving
     * the fields read so far changed and the result false.
     */
    public static synchronized boolean loadGame() {
        boolean loaded = false;

        try {
            RecordStore store = RecordStore.openRecordStore("game", false);
            // hasSave's own close would close this store too on hosts that don't count opens.
            if (store.getRecordSize(1) != 0) {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytes);
                savedLevel = in.readInt();
                musicOn = in.readInt() == 1;
                savedState = in.readInt();
                savedRow = in.readInt();
                coins = in.readInt();
                progress = in.readInt();
                lives = in.readInt();
                health = in.readInt();
                itemMask = in.readInt();
                collectedMask = in.readInt();
                outroCount = in.readInt();
                loaded = true;
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

        return loaded;
    }

    public static void resetSound() {
        ResourceLoader.releaseAllMidis();
        ResourceLoader.allocateMidis(1);
        soundActive = false;
        soundPaused = false;
        midiLoaded = false;
        ResourceLoader.getStatus(100);
    }

    /**
     * Loads the MIDI only when none is active; a negative handle from addMidi leaves soundActive
     * false.
     */
    public static void playSound(int id) {
        if (!soundActive) {
            soundHandle = ResourceLoader.addMidi(readBytes(id));
            if (soundHandle >= 0) {
                soundId = id;
                soundActive = true;
            }
        }
    }

    /**
     * forget also clears soundId; the loaded MIDI is released only when one is active.
     */
    public static void stopSound(boolean forget) {
        if (forget) {
            soundId = -1;
        }

        if (soundActive) {
            ResourceLoader.releaseMidi(soundHandle);
            soundActive = false;
        }

    }

    /**
     * Retries playMidi up to 5 times, one second apart, while it returns -2, then marks the MIDI
     * as started whatever the result.
     */
    public static void playMusic(boolean loop) {
        if (musicOn && soundActive && !soundPaused) {
            int attempts;
            for (attempts = 5; attempts > 0; --attempts) {
                int result = ResourceLoader.playMidi(soundHandle, loop);
                if (result != -2) {
                    break;
                }

                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
            }

            soundPaused = true;
        }

    }

    public static void stopMusic() {
        if (soundPaused) {
            ResourceLoader.stopMidi(soundHandle);
            soundPaused = false;
        }
    }

    /**
     * Turning the setting off stops any music that is playing.
     */
    public static void setSoundEnabled(boolean enabled) {
        if (!enabled) {
            stopMusic();
        }

        musicOn = enabled;
    }

    /**
     * Order matters: strings must load before initLevel reads string 18, and the store must exist
     * before loadGame; saveGame then rewrites the record with the loaded or default values.
     */
    public MainCanvas(Asterix4 midlet) {
        // Six splashes on the same background colour for 2000 ms each: the two bundled logos, then
        // four group-2 images.
        this.splashScript = new int[]{-10, 16777215, 2000, -11, 16777215, 2000, 217, 16777215, 2000, 218, 16777215, 2000, 216, 16777215, 2000, 219, 16777215, 2000};
        this.running = false;
        this.skipFirstPaint = true;
        ResourceLoader.midlet = midlet;
        canvas = this;
        if (!this.isDoubleBuffered()) {
            this.offscreenImage = Image.createImage(this.getWidth(), this.getHeight());
            this.offscreenGraphics = this.offscreenImage.getGraphics();
        }

        this.setFullScreenMode(true);
        app = midlet;
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        random = new Random(now());
        resourceGroup = 0;
        this.loadStrings("/lang2.data");
        System.out.println("loadGameString over");
        createRecordStore();
        loadGame();
        saveGame();
        initLevel(savedLevel);
        resetCheatCode();
        // startMode 1 begins with the splash screens; any other value goes straight to setup state
        // 0.
        if (startMode == 1) {
            pendingState = 1;
        } else {
            pendingState = 0;
        }

    }

    /**
     * Reads a two-byte string count, then for each string a two-byte length and that many UTF-8
     * bytes. An IOException stops reading, leaving the rest of the table null.
     */
    public void loadStrings(String path) {
        InputStream stream = null;

        try {
            stream = Actor.openResource(this.getClass(), path);
            int count = this.readUnsignedShort(stream.read(), stream.read());
            stringTable = new String[count];

            for (int i = 0; i < count; ++i) {
                int length = this.readUnsignedShort(stream.read(), stream.read());
                byte[] bytes = new byte[length];
                stream.read(bytes, 0, bytes.length);
                stringTable[i] = new String(bytes, "UTF-8");
            }
        } catch (IOException e) {
            return;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }

        }

    }

    // Combines two bytes read from a stream, low byte first.
    int readUnsignedShort(int low, int high) {
        // Adds 256 to a negative byte value. Example: low -1, high 1 gives (1 << 8) - 1 + 256 =
        // 511.
        if (high < 0) {
            high += 256;
        }

        int value = (high << 8) + low;
        if (low < 0) {
            value += 256;
        }

        return value;
    }

    static String getString(int id) {
        return stringTable[id];
    }

    // Splits text into lines no wider than maxWidth; "||" forces a line break.
    public static String[] wrapText(String text, int maxWidth) {
        // Grows a prefix of the rest one character at a time, cutting it at "||" or just before
        // the character that makes it wider than maxWidth, then restarts from the cut.
        int count = 0;
        int lastIndex = 0;
        String rest = text;

        if (rest.length() > 2) {
            for (int end = 1; end <= rest.length(); ++end) {
                // Example: "ab||cd" cuts at "||" into "ab", and the leftover "cd" becomes the last
                // line.
                if (end > 1 && rest.substring(end - 2, end).equals("||")) {
                    String line = rest.substring(0, end - 2);
                    lastIndex = count;
                    ++count;
                    wrapBuffer[lastIndex] = line;
                    rest = rest.substring(end);
                    // end set to 0 becomes 1 after the loop increment, restarting the scan on the
                    // shortened rest.
                    end = 0;
                }

                if (end != 0 && font.stringWidth(rest.substring(0, end)) > maxWidth) {
                    String line = rest.substring(0, end - 1);
                    lastIndex = count;
                    ++count;
                    wrapBuffer[lastIndex] = line;
                    rest = rest.substring(end - 1);
                    end = 0;
                }
            }

            if (rest.length() > 0) {
                lastIndex = count;
                ++count;
                wrapBuffer[lastIndex] = rest;
            }
        } else {
            lastIndex = count;
            ++count;
            wrapBuffer[lastIndex] = rest;
        }

        System.out.println("max" + lastIndex);
        // lastIndex is the index of the last line stored, so the result holds every line.
        String[] result = new String[lastIndex + 1];

        for (int i = 0; i < result.length; ++i) {
            result[i] = wrapBuffer[i];
        }

        return result;
    }

    /**
     * Draws lines from up to but not including to, skipping indexes past the array end. With
     * useAnchor each line is centred on x; otherwise it is placed using measureText and the
     * anchor's horizontal bits.
     */
    public static void drawLines(Graphics graphics, String[] textLines, int from, int to, int x, int y, int anchor, boolean useAnchor) {
        if (textLines != null) {
            int blockHeight = (to - from) * lineHeight;
            // Adding one lineHeight moves y to the bottom of the first line, which is where the
            // bottom-anchored drawString (33) draws it.
            if ((anchor & Graphics.BOTTOM) != 0) {
                y = y - blockHeight + lineHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                // Example: 3 lines centred on y = 160 have a block of 54, so the first line's
                // bottom is 160 - 27 + 18 = 151.
                y = y - (blockHeight >> 1) + lineHeight;
            } else {
                y += lineHeight;
            }

            for (int i = from; i < textLines.length && i < to; ++i) {
                if (useAnchor) {
                    drawTextColored(graphics, textLines[i], x, y, textColor, 33);
                } else {
                    int lineX;
                    if ((anchor & Graphics.RIGHT) != 0) {
                        lineX = x - measureText(textLines[i]);
                    } else if ((anchor & Graphics.HCENTER) != 0) {
                        lineX = x - (measureText(textLines[i]) >> 1);
                    } else {
                        lineX = x;
                    }

                    drawText(graphics, textLines[i], lineX, y, textColor);
                }

                y += lineHeight;
            }

        }
    }

    /**
     * Estimates width as the character count times the width of one wide glyph, so every character
     * counts the same.
     */
    static int measureText(String text) {
        return text.length() * font.stringWidth("我");
    }

    /**
     * Restores the previous colour; the font is left set.
     */
    static void drawTextColored(Graphics graphics, String text, int x, int y, int color, int anchor) {
        int oldColor = graphics.getColor();
        graphics.setColor(color);
        graphics.setFont(font);
        graphics.drawString(text, x, y, anchor);
        graphics.setColor(oldColor);
    }

    static void drawText(Graphics graphics, String text, int x, int y, int color) {
        int oldColor = graphics.getColor();
        graphics.setColor(color);
        graphics.setFont(font);
        graphics.drawString(text, x, y, 0);
        graphics.setColor(oldColor);
    }

    private static void resetCheatCode() {
        cheatUnlocked = false;
        cheatProgress = 0;
    }

    /**
     * Counts keys only on the menu (state 2) while MenuScreen.state is 8; a wrong key resets
     * progress to 0 without being compared against the first key.
     */
    private static void checkCheatCode(int key) {
        if (!cheatUnlocked) {
            if (currentState != 2 || MenuScreen.state != 8) {
                return;
            }

            if (key != cheatCode[cheatProgress]) {
                cheatProgress = 0;
                return;
            }

            ++cheatProgress;
            if (cheatProgress == cheatCode.length) {
                cheatUnlocked = true;
            }
        }

    }

    /**
     * Inclusive range. Example: randomInt(2, 5) takes a value mod 4 and adds 2, giving 2 to 5.
     */
    public static int randomInt(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * First releases the old state's resources, then builds pendingState's, and finally clears
     * input and the timestamp so keys from the old state do not carry over.
     */
    public void changeState() {
        switch (currentState) {
            case 1:
                this.splashImage = null;
                ResourceLoader.pause(2);
                break;
            case 2:
                if (menuScreen != null) {
                    menuScreen.destroy();
                }

                menuScreen = null;
                ResourceLoader.pause(3);
                break;
            case 3:
            case 4:
                if (gameScreen != null) {
                    gameScreen.unload(true);
                    gameScreen = null;
                }

                // Resources are not paused when play restarts through state 3.
                if (pendingState != 3) {
                    ResourceLoader.pause(5);
                }
                break;
            case 5:
                clearDialog();
                break;
            default:
        }

        System.gc();
        textVisible = false;
        currentState = pendingState;
        switch (currentState) {
            case 0:
                resetSound();
                resourceGroup = 1;
                initHud();
                tileImage = loadImage(200);
                borderImage = loadImage(201);
                break;
            case 1:
                this.enterSplash();
                break;
            case 2:
                resourceGroup = 3;
                menuScreen = new MenuScreen();
                menuScreen.initialize();
                break;
            case 3:
                // State 3 never stays: it becomes 4 and falls through to start the level.
                currentState = 4;
                pendingState = 4;
            case 4:
                leftHud = 2;
                resourceGroup = 5;
                gameScreen = new GameStage();
                gameScreen.startLevel(dialogRow);
                break;
            case 5:
                startDialog();
                break;
            case 6:
                leftHud = 0;
                rightHud = -1;
        }

        clearInput();
        this.markTime();
        System.gc();
    }

    public void markTime() {
        lastTimestamp = now();
    }

    /**
     * A tick that changes state runs no state logic. While paused, any key resumes, and that same
     * key is then handled in the same tick.
     */
    public void update() {
        if (pendingState != currentState) {
            this.changeState();
        } else {
            keyState = lastKeyState;
            if (paused) {
                if (keyState == 0) {
                    return;
                }

                resumeGame();
                this.markTime();
            }

            if (textVisible) {
                scrollText();
            }

            switch (currentState) {
                case 0:
                    // With startMode 1, setup moves on to the menu with nextState 3.
                    if (startMode == 1) {
                        pendingState = 2;
                    } else {
                        pendingState = startMode;
                    }

                    if (pendingState == 2) {
                        nextState = 3;
                    }
                    break;
                case 1:
                    this.updateSplash();
                    break;
                case 2:
                    if (menuScreen != null) {
                        menuScreen.update();
                    }

                    break;
                case 3:
                default:
                    break;
                case 4:
                    if (gameScreen == null) {
                        break;
                    }

                    if (bannerHeight > 0) {
                        bannerHeight -= 32;
                        if (bannerHeight < 0) {
                            bannerHeight = 0;
                        }
                    }

                    gameScreen.update();
                    break;
                case 5:
                    updateDialog();
                    break;
                case 6:
                    // On the game-over screen the left soft key (32) returns to the menu with
                    // nextState 4.
                    if ((keyState & 32) != 0) {
                        pendingState = 2;
                        nextState = 4;
                    }
                    break;
                case 7:
                    stopMusic();
                    app.exit();
            }

            // Clears the consumed key unless a newer press replaced it during this tick.
            if (keyState == lastKeyState) {
                lastKeyState = 0;
            }

        }
    }

    /**
     * The pause screen replaces all other drawing; otherwise the state is drawn, then the text
     * box, the banners and finally the HUD on top.
     */
    public void render(Graphics graphics) {
        if (paused) {
            graphics.setColor(2692629);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawLines(graphics, lines, 0, lines.length, screenWidth >> 1, screenHeight >> 1, 3, true);
            return;
        }

        switch (currentState) {
            case 1:
                this.paintSplash(graphics);
                break;
            case 2:
                if (menuScreen != null) {
                    menuScreen.paint(graphics);
                }
                break;
            case 3:
            default:
                break;
            case 4:
                if (gameScreen != null) {
                    gameScreen.render(graphics);
                }
                break;
            case 5:
                paintDialog(graphics);
                break;
            case 6:
                graphics.setColor(2692629);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                String message = getString(17);
                drawText(graphics, message, screenWidth - measureText(message) >> 1, screenHeight >> 1, textColor);
        }

        if (textVisible) {
            paintText(graphics);
        }

        if (bannerHeight > 0) {
            graphics.setColor(0);
            // With an odd height, bars meeting at the half leave the middle row uncovered.
            // Example: height 321 gives 160, covering rows 0-159 and 161-320, so 161 closes the
            // gap.
            if (bannerHeight == screenHeight >> 1 && (screenHeight & 1) != 0) {
                ++bannerHeight;
            }

            graphics.fillRect(0, 0, screenWidth, bannerHeight);
            graphics.fillRect(0, screenHeight - bannerHeight, screenWidth, screenHeight);
        }

        drawHud(graphics);
    }

    /**
     * Runs every 70 ms; mode 1 selects fixed-delay scheduling.
     */
    public void startLoop() {
        this.startTimer(70, 1);
    }

    public void stopLoop() {
        this.stopTimers();
    }

    /**
     * Maps numeric keys straight to flags, then falls back to the device's game action; unknown
     * actions give 1024 and an exception gives 0. -6 gives 32 and -7 gives 64.
     */
    int mapKey(int key) {
        try {
            // The corner digits map to two direction bits, e.g. 1 gives up|left = 3 and 9 gives
            // right|down = 12.
            switch (key) {
                case -7:
                    return 64;
                case -6:
                    return 32;
                case KEY_STAR:
                    return 128;
                case KEY_NUM1:
                    return 3;
                case KEY_NUM2:
                    return 1;
                case KEY_NUM3:
                    return 5;
                case KEY_NUM4:
                    return 2;
                case KEY_NUM5:
                    return 16;
                case KEY_NUM6:
                    return 4;
                case KEY_NUM7:
                    return 10;
                case KEY_NUM8:
                    return 8;
                case KEY_NUM9:
                    return 12;
                case KEY_POUND:
                    return 256;
                default:
                    switch (canvas.getGameAction(key)) {
                        case UP:
                            return 1;
                        case LEFT:
                            return 2;
                        case 3:
                        case 4:
                        case 7:
                        default:
                            return 1024;
                        case RIGHT:
                            return 4;
                        case DOWN:
                            return 8;
                        case FIRE:
                            return 16;
                    }
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static void clearInput() {
        heldKeys = 0;
        keyState = lastKeyState = 0;
    }

    /**
     * Only the latest press before a tick reaches update, because lastKeyState is overwritten, not
     * combined.
     */
    public void pressKey(int key) {
        checkCheatCode(key);
        int mapped = this.mapKey(key);
        heldKeys |= mapped;
        lastKeyState = mapped;
    }

    /**
     * Repeats are ignored; a held key only stays in heldKeys.
     */
    public void repeatKey(int key) {
    }

    public void releaseKey(int key) {
        heldKeys &= ~this.mapKey(key);
    }

    private void pauseGame() {
        if (!paused) {
            stopMusic();
            clearInput();
            paused = true;
        }
    }

    /**
     * Clears input so the key that resumed play is not replayed, then restarts the music.
     */
    public static void resumeGame() {
        clearInput();
        playMusic(false);
        System.out.println(" soundPlay");
        paused = false;
        System.out.println("m_bPause ");
    }

    /**
     * Does not unpause; update waits for a key while paused. notifyEnabled pairs each hide with
     * one show.
     */
    public void resumeNotify() {
        if (!notifyEnabled && currentState != -1) {
            clearInput();
            notifyEnabled = true;
        }
    }

    /**
     * Pauses at most once per hide and only after the first state has started.
     */
    public void pauseNotify() {
        if (notifyEnabled && currentState != -1) {
            System.out.println("m_curState= " + currentState);
            System.out.println("m_bNotify= " + notifyEnabled);
            this.pauseGame();
            notifyEnabled = false;
        }
    }

    public void setSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    public static DataInputStream openDataStream(int id) {
        return new DataInputStream(new ByteArrayInputStream(readBytes(id)));
    }

    /**
     * Ids -10 and -11 load bundled PNGs, and a failed load prints the trace and returns null;
     * other ids come from the current resourceGroup.
     */
    static Image loadImage(int id) {
        Image image = null;
        if (id == -10) {
            try {
                image = Image.createImage("/logo_0.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (id == -11) {
            try {
                image = Image.createImage("/logo_1.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            image = ResourceLoader.loadImageAt(id, resourceGroup);
        }

        return image;
    }

    static byte[] readBytes(int id) {
        return ResourceLoader.loadBytesAt(id, resourceGroup);
    }

    /**
     * Maps the unset level -1 to 0 before passing it to ResourceLoader.setState.
     */
    static void initLevel(int level) {
        if (level == -1) {
            level = 0;
        }

        ResourceLoader.setState(level);
        lines = wrapText(getString(18), screenWidth);
    }

    public static void initHud() {
        hud = new Sprite(199, 119);
    }

    /**
     * Draws the left frame at the bottom-left and the right frame at the bottom-right, each 1
     * pixel in from the edges.
     */
    public static void drawHud(Graphics graphics) {
        if (leftHud != -1) {
            hud.setFrame(leftHud);
            hud.drawPart(graphics, 1, screenHeight - 1 - hud.height);
        }

        if (rightHud != -1) {
            hud.setFrame(rightHud);
            hud.drawPart(graphics, screenWidth - 1 - hud.width, screenHeight - 1 - hud.height);
        }

    }

    /**
     * Fills the box with the background colour at x, y, sized by showText's textWidth and
     * textHeight, tiles tileImage down both sides and borderImage along top and bottom, then
     * restores the full-screen clip.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        int right = x + textWidth;
        int bottom = y + textHeight;
        graphics.setClip(x, y, textWidth, textHeight);
        graphics.setColor(2692629);
        graphics.fillRect(x, y, textWidth, textHeight);
        int pos;
        if (tileImage != null) {
            for (pos = y + borderImage.getHeight(); pos < bottom; pos += tileImage.getHeight()) {
                graphics.drawImage(tileImage, x, pos, 0);
                graphics.drawImage(tileImage, right - tileImage.getWidth(), pos, 0);
            }
        }

        if (borderImage != null) {
            for (pos = x; pos < right; pos += borderImage.getWidth()) {
                graphics.drawImage(borderImage, pos, y, 0);
                graphics.drawImage(borderImage, pos, bottom - borderImage.getHeight(), 0);
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public static String formatScore(int value) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(value);
        if (value >= 100) {
            // Two implied decimals. Example: 12345 becomes "123.45", 50 "0.50" and 5 "0.05".
            buffer.insert(buffer.length() - 2, '.');
        } else if (value < 0) {
            // Negative values get "0." after the sign. Example: -25 becomes "-0.25".
            buffer.insert(1, "0.");
        } else {
            buffer.insert(0, value < 10 ? "0.0" : "0.");
        }

        return buffer.toString();
    }

    /**
     * Skips its first call; afterwards it draws straight to the screen on double-buffered devices,
     * or renders offscreen and copies the image.
     */
    public void paint(Graphics graphics) {
        if (this.skipFirstPaint) {
            this.skipFirstPaint = false;
        } else if (this.isDoubleBuffered()) {
            this.render(graphics);
        } else {
            this.render(this.offscreenGraphics);
            graphics.drawImage(this.offscreenImage, 0, 0, 20);
        }

    }

    protected void keyPressed(int key) {
        this.pressKey(key);
    }

    protected void keyRepeated(int key) {
        this.repeatKey(key);
    }

    protected void keyReleased(int key) {
        this.releaseKey(key);
    }

    /**
     * Taps below y 290 act as soft keys: the left 70 pixels as -6 and right of x 170 as -7; the
     * middle is ignored.
     */
    public void pointerPressed(int x, int y) {
        if (y > 290) {
            if (x < 70) {
                this.keyPressed(-6);
            } else if (x > 170) {
                this.keyPressed(-7);
            }
        }

    }

    public void pointerReleased(int x, int y) {
        if (y > 290) {
            if (x < 70) {
                this.keyReleased(-6);
            } else if (x > 170) {
                this.keyReleased(-7);
            }
        }

    }

    protected void hideNotify() {
        System.out.println("hideNotify ");
        this.pauseNotify();
    }

    protected void showNotify() {
        this.resumeNotify();
    }

    protected void sizeChanged(int width, int height) {
        this.setSize(width, height);
    }

    /**
     * Stops any running timer before scheduling a new RepaintTask; mode 1 uses fixed delay, any
     * other mode uses fixed rate.
     */
    public void startTimer(int delay, int mode) {
        if (this.timerTask != null) {
            this.stopTimers();
        }

        this.period = mode;
        this.interval = delay;
        this.running = true;
        this.fired = false;
        this.timerTask = new RepaintTask(this);
        this.timer = new Timer();
        if (mode == 1) {
            this.timer.schedule(this.timerTask, 0L, delay);
        } else {
            this.timer.scheduleAtFixedRate(this.timerTask, 0L, delay);
        }

    }

    /**
     * Cancels the second timer only when fired is set, then clears the running flags and timer
     * references.
     */
    public void stopTimers() {
        if (this.timer != null) {
            this.timer.cancel();
        }

        if (this.timerTask != null) {
            this.timerTask.cancel();
        }

        if (this.fired) {
            if (this.timerTwo != null) {
                this.timerTwo.cancel();
            }

            if (this.timerTaskTwo != null) {
                this.timerTaskTwo.cancel();
            }
        }

        this.running = false;
        this.fired = false;
        this.timerTwo = null;
        this.timerTaskTwo = null;
        this.timer = null;
    }

    /**
     * Static accessors that expose the timer fields of a given canvas to other classes.
     */
    static boolean isRunning(MainCanvas owner) {
        return owner.running;
    }

    static int getPeriod(MainCanvas owner) {
        return owner.period;
    }

    static int getInterval(MainCanvas owner) {
        return owner.interval;
    }

    static boolean isFired(MainCanvas owner) {
        return owner.fired;
    }

    static {
        // Small plain system font for all text; cheat state starts locked and both HUD frames
        // start hidden.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textColor = 16777215;
        shadowColor = 0;
        cheatCode = new int[]{KEY_NUM7, KEY_NUM1, KEY_NUM7, KEY_NUM3, KEY_NUM4, KEY_NUM3, KEY_NUM8, KEY_NUM8};
        cheatUnlocked = false;
        resourceGroup = 0;
        savedLevel = -1;
        leftHud = -1;
        rightHud = -1;
    }
}
