import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mission 5: destroying the final boss ends the war and returns to the main menu. */
public class MissionFiveTest {
	@Test
	public void destroyingTheBossShowsTheEndAndThenTheMenu() {
		Host.startMission(5);
		Host.destroyBoss(21);
		assertEquals(5, Host.get("missionS"));
		Host.waitMenu();
	}
}
