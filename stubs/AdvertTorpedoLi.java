import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside advert SDK, which is not shipped with the game. It shows a plain advert
 * slip at start, in full screen mode so that the host hands it the soft keys: any key hands back to
 * the game through startOriginApp, on a thread of its own as the SDK does once its advert closes, so
 * that the host's event thread is free to show the game; the right soft key leaves through
 * destroyOriginApp.
 */
public class AdvertTorpedoLi extends Canvas {

	private static AdvertTorpedoLi instance;

	private final ExtendTorpedoMidlet midlet;

	private boolean startScreen = true;

	private AdvertTorpedoLi(ExtendTorpedoMidlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	public static AdvertTorpedoLi Instance(ExtendTorpedoMidlet midlet) {
		if (instance == null || instance.midlet != midlet) {
			instance = new AdvertTorpedoLi(midlet);
		}
		return instance;
	}

	/** True until the slip has been answered once. */
	public boolean isStartScreen() {
		return startScreen;
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.drawString("Advert", getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
		g.drawString("Play", 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("Exit", getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	protected void keyPressed(int key) {
		startScreen = false;
		if (key == -7) {
			midlet.destroyOriginApp();
			midlet.notifyDestroyed();
		} else {
			new Thread() {
				public void run() {
					midlet.startOriginApp();
				}
			}.start();
		}
	}
}
