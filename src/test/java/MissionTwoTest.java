/*
 * Clears mission 2's buildings with one special attack, then walks to each radio cell and waits
 * for the script variable m to count it; the exit is tried with four radios to check that it
 * refuses, before the fifth is fetched.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mission 2: five buildings hide five radios; the exit needs all of them. */
public class MissionTwoTest {
	static void pickUp(int cx, int cy, int radios) {
		// Waits for play (state 11) again after each pickup, so the next walk does not send keys
		// while another state is shown.
		Host.walkTo(cx, cy);
		Host.waitFor("radio " + radios, 5000, () -> Host.var("m") == radios);
		Host.waitState(11);
	}

	@Test
	public void radiosFromTheBuildingsOpenTheExit() {
		Host.startMission(2);
		assertEquals(5, Host.count(11));
		Host.special();
		assertEquals(0, Host.count(11));
		assertEquals(5, Host.count(5));
		pickUp(6, 6, 1);
		pickUp(11, 6, 2);
		pickUp(11, 11, 3);
		pickUp(6, 11, 4);
		Host.walkTo(3, 11);
		Host.walkTo(3, 22);
		// With four radios, walking right from (3, 22) shows the state 14 message instead of
		// ending the mission, and missionS stays 2.
		Host.walk(4, () -> Host.state() == 14);
		assertEquals("还没有找齐5个电台", ((String[]) Host.get("messageStrings"))[0]);
		Host.waitState(11);
		assertEquals(2, Host.get("missionS"));
		pickUp(6, 16, 5);
		Host.walkTo(13, 21);
		Host.walk(2, () -> Host.state() == 21);
		Host.waitFor("mission 3", 10000, () -> (Integer) Host.get("missionS") == 3);
		Host.waitPlay();
	}
}
