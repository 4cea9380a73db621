import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Wrapper MIDlet that manages lifecycle and delegates to MainCanvas.
 */
public class Asterix4 extends MIDlet {

    /**
     * The game's UI canvas.  Created on first {@link #showGame()} call.
     */
    public static MainCanvas canvas;

    /**
     * Non-zero once startApp() has run for the first time.
     * First call starts a new Actor thread; later calls show the game canvas.
     */
    public static int startCount = 0;

    // ════════════════════════════════════════════════════════════════════════
    // MIDlet lifecycle
    // ════════════════════════════════════════════════════════════════════════

    protected void startApp() {
        // Only the first call spawns the Actor thread; startCount is raised only here, so every
        // later startApp, such as a resume after pause, goes to showGame instead.
        if (startCount == 0) {
            // First launch: spawn the Actor (main loop thread)
            new Actor(this, 0).startThread();
            startCount++;
        } else {
            // Later calls: create and show the game canvas if there is none yet
            showGame();
        }
    }

    protected void pauseApp() {
        System.out.println("pauseApp ");
    }

    protected void destroyApp(boolean unconditional) {
        // Only an unconditional destroy stops the loop and drops the canvas; a conditional request
        // leaves both running.
        if (unconditional) {
            if (canvas != null) {
                canvas.stopLoop();
            }
            // Clearing the reference lets a later showGame build a fresh canvas and loop.
            canvas = null;
        }
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    // ════════════════════════════════════════════════════════════════════════
    // Screen management
    // ════════════════════════════════════════════════════════════════════════
    
    public void hideGame() {
    }
    
    public void showGame() {
        // Build, display and start happen only while canvas is null, so repeated calls never start
        // a second loop.
        if (canvas == null) {
            canvas = new MainCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startLoop();
        }
      
    }

    public void pauseGame()  { hideGame(); }
    public void resumeGame() { showGame(); }
}
