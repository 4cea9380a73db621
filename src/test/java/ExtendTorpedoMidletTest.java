import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first test runs before the second puts Actor into the state its splash thread leaves. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtendTorpedoMidletTest {

	@Test
	public void aKeyOnTheAdvertStartsTheGameWhoseStartStopsAtTheProtection() throws Exception {
		ExtendTorpedoMidlet midlet = Emulator.start();
		Emulator.key(midlet, 53);
		// Actor's splash destroyed the MIDlet before it started a splash thread or a game canvas.
		assertTrue(Emulator.destroyed(midlet));
		assertEquals(0, Asterix4.startCount);
		assertNull(Asterix4.canvas);
	}

	@Test
	public void theRightSoftKeyOnTheAdvertEndsTheMidlet() throws Exception {
		ExtendTorpedoMidlet midlet = Emulator.start();
		// Behind the protection any other key would show the game.
		Emulator.passSplash();
		// The phone's right soft button, through the host's input method as a click in the window.
		Device device = DeviceFactory.getDevice();
		for (int i = 0; i < device.getButtons().size(); i++) {
			J2SEButton button = (J2SEButton) device.getButtons().elementAt(i);
			if (button.getKeyCode() == -7) {
				((J2SEInputMethod) device.getInputMethod()).buttonPressed(button, '\0');
			}
		}
		assertTrue(Emulator.destroyed(midlet));
		assertNull(Asterix4.canvas);
	}
}
