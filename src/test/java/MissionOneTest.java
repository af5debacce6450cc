/*
 * Plays mission 1 from the main menu without startMission, so optionData stays as the launch set
 * it, then walks into the exit and follows the game into mission 2, checking that the unlock is
 * kept in optionData and listed in mission select.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mission 1: reach the exit. */
public class MissionOneTest {
	@Test
	public void reachingTheExitCompletesItAndUnlocksMissionTwo() {
		Host.start();
		Host.press(5);
		Host.waitState(103);
		Host.press(5);
		// Choosing the mission passes through state 13 before play.
		assertEquals(13, Host.state());
		Host.waitPlay();
		assertEquals(1, Host.get("missionS"));
		assertEquals(3, Host.cellX());
		assertEquals(4, Host.cellY());
		assertEquals(1, Host.count(1));
		assertEquals(1, Host.count(2));
		assertEquals(1, Host.count(4));
		assertEquals(13, Host.get("exitX"));
		assertEquals(22, Host.get("exitY"));
		// The exit cell is (13, 22): the role walks down column 3 to row 22, then right until the
		// mission-end state 21, where its cell must be 13.
		Host.walkTo(3, 22);
		Host.walk(4, () -> Host.state() == 21);
		assertEquals(13, Host.cellX());
		Host.waitFor("mission 2", 10000, () -> (Integer) Host.get("missionS") == 2);
		Host.waitPlay();
		assertEquals(2, ((byte[]) Host.get("optionData"))[1]);
		// The system menu's last item leaves the game for the main menu.
		Host.press(7);
		Host.waitState(18);
		Host.press(1);
		Host.press(5);
		Host.waitMenu();
		Host.press(5);
		Host.waitState(103);
		assertArrayEquals(new String[] { "关卡一", "关卡二" },
				(String[]) Host.read(Host.get("missionSelectMenu"), "items"));
	}
}
