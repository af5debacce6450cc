/*
 * Moves the main menu focus up to the quit item, index 4, and checks that choosing it makes the
 * emulator drop the MIDlet and clears its static game field.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Quitting from the main menu destroys the MIDlet. */
public class QuitTest {
	@Test
	public void quitDestroysTheMidlet() throws Exception {
		Host.start();
		Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
		while ((Integer) Host.read(Host.get("menuList"), "focusIndex") != 4)
			Host.press(1);
		Host.press(5);
		Host.waitFor("the exit", 5000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
		assertNull(midlet.getClass().getField("game").get(null));
	}
}
