import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class ExtendTorpedoMidletTest {

	@Test
	public void theAdvertHandsOverToTheGameWhoseStartStopsAtTheProtection() throws Exception {
		ExtendTorpedoMidlet midlet = Emulator.start();
		AdvertTorpedoLi advert = (AdvertTorpedoLi) Display.getDisplay(midlet).getCurrent();
		try {
			advert.keyPressed(53);
			fail("the sealed splash resource is not shipped");
		} catch (NullPointerException e) {
			// Actor's splash destroyed the MIDlet; Display.getDisplay then has no context.
		}
		// No splash thread and no game canvas were started, and the MIDlet is gone.
		assertEquals(0, Asterix4.startCount);
		assertNull(Asterix4.canvas);
		try {
			Display.getDisplay(midlet);
			fail();
		} catch (NullPointerException e) {
		}
	}
}
