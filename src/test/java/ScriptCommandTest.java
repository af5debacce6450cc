/*
 * Shares one mission-1 session across tests. run sends one command line straight to runCommand,
 * while script loads lines into vCommand, rewinds point to 0 and sets scriptState to 3, then waits
 * for scriptState 5, so the game's own loop runs them. Tests that change script variables set them
 * back to 0 so later tests start from zeros.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** Script commands that no mission uses, run through the live game's script engine. */
public class ScriptCommandTest {
	@BeforeClass
	public static void start() {
		Host.startMission(1);
	}

	static void run(String command) {
		Host.call("runCommand", command);
	}

	/** Runs lines as a script, the way runScript takes them one per frame. */
	static void script(String... lines) throws Exception {
		// The queue is emptied first so no lines left from the mission's own script run; point and
		// scriptState are static, hence set with a null owner.
		Object commands = Host.get("vCommand");
		commands.getClass().getMethod("removeAllElements").invoke(commands);
		for (String line : lines)
			commands.getClass().getMethod("addElement", Object.class).invoke(commands, line);
		Field point = Host.game().getClass().getDeclaredField("point");
		point.setAccessible(true);
		point.set(null, 0);
		Host.game().getClass().getField("scriptState").set(null, 3);
		Host.waitFor("the script's end", 5000, () -> (Integer) Host.get("scriptState") == 5);
	}

	@Test
	public void scrollScrollsByAnOffsetThenStopsForPlay() {
		int y = (Integer) Host.get("y");
		// Command = with 0,32,16 moves the view by 32 in y, so y drops by 32, in state 15 until
		// play returns; the second call with -32, spaces allowed, undoes it.
		run("=0,32,16");
		assertEquals(15, Host.state());
		Host.waitState(11);
		assertEquals(y - 32, Host.get("y"));
		run("=0, -32, 16");
		Host.waitState(11);
		assertEquals(y, Host.get("y"));
	}

	@Test
	public void scrollToACellAndBack() {
		// With the map's 16-pixel cells, cell (5, 10) gives x = -80 and y = -160; j brings the
		// view back to (0, 0).
		run("i5,10,16");
		Host.waitState(11);
		assertEquals(-80, Host.get("x"));
		assertEquals(-160, Host.get("y"));
		run("j");
		Host.waitState(11);
		assertEquals(0, Host.get("x"));
		assertEquals(0, Host.get("y"));
	}

	@Test
	public void openCellRemoveNpcAndTurnRole() throws Exception {
		byte[] map = (byte[]) Host.get("mapData");
		// mapData has two bytes a cell on a 30-cell-wide map after 4 leading bytes, so cell (0, 5)
		// is at (5 * 30 + 0) * 2 + 4 = 304; its byte is negative before h0,5 and positive after.
		int wall = (5 * 30 + 0) * 2 + 4;
		assertTrue(map[wall] < 0);
		run("h0,5");
		assertTrue(map[wall] > 0);
		assertTrue(((Object[]) Host.get("aSprite"))[1] != null);
		// @1 empties sprite slot 1, killNpc(2) empties slot 2 the same way, and >l and >u turn the
		// role to directions 2 and 3.
		run("@1");
		assertNull(((Object[]) Host.get("aSprite"))[1]);
		assertTrue(((Object[]) Host.get("aSprite"))[2] != null);
		Host.game().getClass().getMethod("killNpc", int.class).invoke(Host.game(), 2);
		assertNull(((Object[]) Host.get("aSprite"))[2]);
		run(">l");
		assertEquals(2, Host.roleInt("currentDir"));
		run(">u");
		assertEquals(3, Host.roleInt("currentDir"));
	}

	@Test
	public void aTextEntryLoadsAsWritten() throws Exception {
		Object pack = Host.get("cPack");
		// loadString must give back the entry exactly as the source file's UTF-8 text, since
		// Packer stores entries unchanged.
		Object text = pack.getClass().getMethod("loadString", String.class).invoke(pack, "/var.s");
		assertEquals(new String(Files.readAllBytes(Paths.get("src/main/pak/co/var.s")), "UTF-8"), text);
	}

	@Test
	public void waitPausesThePlayForItsTime() {
		long start = System.currentTimeMillis();
		// R400 holds the game in state 22 and returns to play no sooner than 400 ms later.
		run("R400");
		assertEquals(22, Host.state());
		Host.waitState(11);
		assertTrue(System.currentTimeMillis() - start >= 400);
	}

	@Test
	public void pressAndReleaseAKey() {
		// P4 and Q4 set and clear kRIGHT as if key 4 were pressed and released.
		run("P4");
		assertTrue((Boolean) Host.get("kRIGHT"));
		run("Q4");
		assertTrue(!(Boolean) Host.get("kRIGHT"));
	}

	@Test
	public void assignmentsWithEachOperator() throws Exception {
		// From m = 7: s = 12, HT = 4, tb = 14, RZ = 3 by integer division, and m = 7 % 4 = 3 last,
		// each line reading m as it stands then; the second script resets all five.
		script("8m=7", "8s=m+5", "8HT=m-3", "8tb=m*2", "8RZ=m/2", "8m=m%4");
		assertEquals(12, Host.var("s"));
		assertEquals(4, Host.var("HT"));
		assertEquals(14, Host.var("tb"));
		assertEquals(3, Host.var("RZ"));
		assertEquals(3, Host.var("m"));
		script("8s=0", "8HT=0", "8tb=0", "8RZ=0", "8m=0");
	}

	@Test
	public void aFalseIfSkipsToTheLabelAndEndStops() throws Exception {
		// m is 0, so 9m>5 is false and the run skips to the next a, leaving s at 0; 9m=0 holds so
		// HT becomes 4; ; ends the script before tb=1.
		script("9m>5", "8s=9", "a", "9m=0", "8HT=4", "a", ";", "8tb=1");
		assertEquals(0, Host.var("s"));
		assertEquals(4, Host.var("HT"));
		assertEquals(0, Host.var("tb"));
		script("8HT=0");
	}
}
