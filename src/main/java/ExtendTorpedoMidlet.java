/*
 * Shows an advert screen ahead of the inherited game start, and keeps originCanvas as the screen
 * to return to; startOriginApp later restores that screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends Asterix4 {

	AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
	Displayable originCanvas = Display.getDisplay(this).getCurrent();

	public void destroyApp(boolean unconditional) {
		super.destroyApp(unconditional);
	}

	public void pauseApp() {
		super.pauseApp();
	}

	/**
	 * originCanvas equal to advSlip means the advert was current when this object was built, so
	 * the game starts directly.
	 */
	public void startApp() {

		Displayable current = Display.getDisplay(this).getCurrent();
		// закончилась реклама, origin=AdvertTorpedoLi
		if (originCanvas == advSlip) {
			super.startApp();
		} else {
			if (current != null && originCanvas == null)
				originCanvas = current;
			if (advSlip.isStartScreen()) {
				Display.getDisplay(this).setCurrent(advSlip);
			} else {
				super.startApp();
			}
		}

	}

	public void startOriginApp() {
		if (originCanvas == null) {
			super.startApp();
			originCanvas = Display.getDisplay(this).getCurrent();
			// Busy-waits until the display no longer reports advSlip as current.
			while (originCanvas == advSlip) {
				originCanvas = Display.getDisplay(this).getCurrent();
			}
		}

		Display.getDisplay(this).setCurrent(originCanvas);
		// If the restored screen is not shown, the inherited start runs again.
		if (originCanvas.isShown() == false) {
			super.startApp();
		}
	}

	public void destroyOriginApp() {
		destroyApp(true);
	}
}
