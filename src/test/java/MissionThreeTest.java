import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mission 3: destroying the flying command ship ends it. */
public class MissionThreeTest {
	@Test
	public void destroyingTheShipEndsItAndMissionFourFollows() {
		Host.startMission(3);
		Host.destroyBoss(10);
		Host.nextMission(4);
		// The special that destroyed the ship does not go on into mission 4: its tank and mine
		// layer wait for the player longer than a whole special takes.
		assertTrue(!(Boolean) Host.get("bBS"));
		Host.pause(4000);
		assertEquals(1, Host.count(16));
		assertEquals(1, Host.count(13));
	}
}
