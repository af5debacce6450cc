import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mission 4: the giant tank, whose beam and side missiles hurt the role. */
public class MissionFourTest {
	@Test
	public void theTankHurtsTheRoleAndDestroyingItEndsTheMission() {
		Host.startMission(4);
		assertEquals(1, Host.var("tb"));
		int hp = Host.roleInt("hp");
		// Round the tank to stand below its patrol.
		Host.walkTo(17, 3);
		Host.walkTo(17, 17);
		Host.walkTo(5, 17);
		Host.waitFor("the tank to hit the role", 20000, () -> Host.roleInt("hp") < hp);
		Host.walkTo(5, 15);
		Host.destroyBoss(16);
		Host.nextMission(5);
	}
}
