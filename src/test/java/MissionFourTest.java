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
		// Keep below the beam, which the tank moves at random along its patrol.
		Host.waitFor("the tank to hit the role", 60000, () -> {
			int beam = (Integer) Host.get("tankParX") + 7;
			int left = Host.roleInt("mapx") + Host.roleInt("footX");
			Host.release(3);
			Host.release(4);
			if (beam < left + 4 || beam > left + Host.roleInt("footWidth") - 4)
				Host.hold(beam < left + 4 ? 3 : 4);
			return Host.roleInt("hp") < hp;
		});
		Host.release(3);
		Host.release(4);
		Host.walkTo(5, 15);
		Host.destroyBoss(16);
		Host.nextMission(5);
	}
}
