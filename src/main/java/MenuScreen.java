/*
 * Runs the front-end screens: the start-up sound question, the five-item main menu, the exit
 * question, the help page and the stage picker, each drawn as a centred column of lines.
 * initialize enters whichever screen MainCanvas.nextState names, and enter sets up that screen's
 * wrapped text and soft-key labels. Each tick, update reads MainCanvas.keyState, moves the cursor,
 * sends fire (bits 0x30) to confirm, and sends the soft key (bit 0x40) back to the menu. Moving to
 * another game state is only requested, through MainCanvas.pendingState.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The main menu of state 2. state names the screen shown: 3 the sound question at start-up, 4 the
 * menu, 5 the exit question, 8 the help page (where MainCanvas reads the cheat code) and 9 the
 * stage choice that the cheat code opens for a new game.
 */
public class MenuScreen {

    /**
     * Static, so it outlives the instance: destroy leaves it as it is, and other code reads it
     * directly.
     */
    public static int state;

    /**
     * Index 0-4 of the highlighted item. enter never resets it, so coming back from help or the
     * exit question keeps the cursor where it was.
     */
    private int selection;
    /**
     * Kept within 0-11 by update. It becomes MainCanvas.dialogRow when confirmed.
     */
    private int stageChoice;
    /**
     * Wrapped lines for screens 3, 5 and 8. The menu and the picker build their lines in paint
     * instead.
     */
    private String[] page;

    public void initialize() {
        enter(MainCanvas.nextState);
    }

    /**
     * page is cleared first, so a screen without text (4 or 9) never paints the lines of the
     * screen before it.
     */
    private void enter(int screen) {
        state = screen;
        page = null;
        MainCanvas.leftHud = 0;
        MainCanvas.rightHud = 4;
        switch (screen) {
        case 3:
            page = MainCanvas.wrapText(MainCanvas.getString(2), MainCanvas.screenWidth);
            break;
        case 5:
            page = MainCanvas.wrapText(MainCanvas.getString(20), MainCanvas.screenWidth);
            break;
        case 8:
            // Wrapped 10 pixels narrower than the screen, which gives the help page a margin the
            // other pages lack.
            page = MainCanvas.wrapText(MainCanvas.getString(9), MainCanvas.screenWidth - 10);
            MainCanvas.leftHud = -1;
            break;
        case 4:
            MainCanvas.rightHud = -1;
            break;
        }
    }

    public void update() {
        int keys = MainCanvas.keyState;
        if (state == 4) {
            // Up and down move through the five items and wrap around.
            if ((keys & 1) != 0) {
                // Adding 4 modulo 5 steps back one item without going negative: from 0, (0 + 4) %
                // 5 = 4, the last item.
                selection = (selection + 4) % 5;
            } else if ((keys & 8) != 0) {
                selection = (selection + 1) % 5;
            }
        } else if (state == 9) {
            // Unlike the menu, the picker stops at 0 and 11 instead of wrapping.
            if ((keys & 1) != 0 && stageChoice > 0) {
                --stageChoice;
            } else if ((keys & 8) != 0 && stageChoice < 11) {
                ++stageChoice;
            }
        }
        // Fire is checked after movement, so a tick carrying both a direction and fire confirms
        // the newly moved choice.
        if ((keys & 0x30) != 0) {
            confirm();
        } else if ((keys & 0x40) != 0) {
            // On the sound question the soft key means no: sound is switched off and saved before
            // the menu appears. On every other screen, the menu included, it simply re-enters the
            // menu.
            if (state == 3) {
                MainCanvas.setSoundEnabled(false);
                MainCanvas.saveGame();
            }
            enter(4);
        }
    }

    private void confirm() {
        switch (state) {
        case 3:
            MainCanvas.setSoundEnabled(true);
            MainCanvas.saveGame();
            enter(4);
            break;
        case 5:
            // Only requests state 7; MainCanvas carries out the change on a later tick.
            MainCanvas.pendingState = 7;
            break;
        case 8:
            enter(4);
            break;
        case 9:
            // The chosen number is handed over as MainCanvas.dialogRow, and state 4 is requested
            // to start that stage.
            MainCanvas.resetState();
            MainCanvas.dialogRow = stageChoice;
            MainCanvas.pendingState = 4;
            break;
        case 4:
            switch (selection) {
            case 0:
                // With the cheat unlocked, New game opens the picker. Otherwise this method only
                // calls resetState and requests no state itself.
                if (MainCanvas.cheatUnlocked) {
                    enter(9);
                } else {
                    MainCanvas.resetState();
                }
                break;
            case 1:
                // Only a saved resume point has somewhere to go on; without one the menu stays.
                MainCanvas.loadGame();
                if (MainCanvas.savedState != -1) {
                    MainCanvas.pendingState = MainCanvas.savedState;
                    MainCanvas.dialogRow = MainCanvas.savedRow;
                }
                break;
            case 2:
                // Flips sound against the current musicOn and saves at once. The item's label
                // changes on the next paint because item reads musicOn.
                MainCanvas.setSoundEnabled(!MainCanvas.musicOn);
                MainCanvas.saveGame();
                break;
            case 3:
                enter(8);
                break;
            case 4:
                enter(5);
                break;
            }
            break;
        }
    }

    /**
     * Labels come from the string table on every paint. Item 2 joins strings 22 and 26, a space,
     * and string 14 or 13 depending on musicOn.
     */
    private String item(int i) {
        switch (i) {
        case 0:
            return MainCanvas.getString(3);
        case 1:
            return MainCanvas.getString(4);
        case 2:
            return MainCanvas.getString(22) + MainCanvas.getString(26) + " "
                + MainCanvas.getString(MainCanvas.musicOn ? 14 : 13);
        case 3:
            return MainCanvas.getString(8);
        default:
            return MainCanvas.getString(19);
        }
    }

    public void paint(Graphics g) {
        g.setColor(0x291615);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        String[] lines = page;
        int highlight = -1;
        // On text screens highlight stays -1, so no bar is drawn.
        if (state == 4) {
            lines = new String[5];
            for (int i = 0; i < 5; ++i) {
                lines[i] = item(i);
            }
            highlight = selection;
        } else if (state == 9) {
            lines = new String[] {MainCanvas.getString(10) + " " + stageChoice};
            highlight = 0;
        }
        // Subtraction binds tighter than the shift, so this is (height minus text block) / 2. With
        // height 320, lineHeight 20 and five items, y = (320 - 100) >> 1 = 110.
        int y = MainCanvas.screenHeight - (MainCanvas.lineHeight * lines.length) >> 1;
        for (int i = 0; i < lines.length; ++i) {
            if (i == highlight) {
                g.setColor(0xff9c10);
                // The bar spans the full width and starts highlightOffset above the line's y.
                g.fillRect(0, y - MainCanvas.highlightOffset, MainCanvas.screenWidth, MainCanvas.highlightHeight);
            }
            // x is (screenWidth - text width) >> 1 by the same precedence, so each line is centred
            // on its own.
            MainCanvas.drawText(g, lines[i], MainCanvas.screenWidth - MainCanvas.measureText(lines[i]) >> 1, y,
                MainCanvas.textColor);
            y += MainCanvas.lineHeight;
        }
    }

    public void destroy() {
        // Only page is dropped; state and selection keep their values.
        page = null;
    }
}
