import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mission 3: destroying the flying command ship ends it. */
public class MissionThreeTest {
	/** Uses the special attack on the boss and waits for the mission complete screen. */
	static void destroy(int boss) {
		assertEquals(1, Host.count(boss));
		Host.press('#');
		Host.waitFor("the mission's end", 15000, () -> Host.state() == 21);
		assertEquals(0, Host.count(boss));
	}

	static void nextMission(int n) {
		Host.waitFor("mission " + n, 10000, () -> (Integer) Host.get("missionS") == n);
		Host.waitPlay();
	}

	@Test
	public void destroyingTheShipEndsItAndMissionFourFollows() {
		Host.startMission(3);
		destroy(10);
		nextMission(4);
	}
}
