import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** The sound flag and the missions reached survive a new start of the MIDlet. */
public class SavedOptionsTest {
	@Test
	public void optionsSavedOnLeavingAGameAreReadAtTheNextStart() throws Exception {
		Host.startMission(1);
		// What mission 2's script does first: the missions reached grow.
		Host.call("runCommand", "8ms=2");
		Host.press(7);
		Host.press(2);
		Host.press(5);
		Host.press(1);
		Host.press(1);
		Host.press(5);
		Host.waitMenu();
		while ((Integer) Host.read(Host.get("menuList"), "focusIndex") != 4)
			Host.press(1);
		Class<?> before = Host.game().getClass();
		Host.press(5);
		Host.waitFor("the exit", 5000, () -> Host.game() == null);
		Host.restart();
		// A new class loader: nothing static is carried over but the record store.
		assertNotSame(before, Host.game().getClass());
		assertArrayEquals(new byte[] { 0, 2 }, (byte[]) Host.get("optionData"));
		assertEquals("音效：关", ((String[]) Host.read(Host.get("menuList"), "items"))[1]);
		Host.press(5);
		Host.waitState(103);
		assertArrayEquals(new String[] { "关卡一", "关卡二" },
				(String[]) Host.read(Host.get("missionSelectMenu"), "items"));
	}
}
