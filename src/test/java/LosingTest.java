/*
 * One test in mission 5 lets the enemies finish a role set to 1 hp, first with three lives to
 * check the respawn, then with life forced to 1 to reach the failure message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Losing lives in mission 5, whose enemies shoot and charge. */
public class LosingTest {
	@Test
	public void aLifeIsLostThenTheLastEndsTheGame() throws Exception {
		Host.startMission(5);
		assertEquals(3, Host.get("life"));
		Host.setRole("hp", 1);
		// The respawn restores hp to 100 and restarts showTimes, checked as under 20.
		Host.waitFor("a lost life", 30000, () -> (Integer) Host.get("life") == 2);
		assertEquals(100, Host.roleInt("hp"));
		assertTrue((Long) Host.read(Host.role(), "showTimes") < 20);
		java.lang.reflect.Field life = Host.game().getClass().getDeclaredField("life");
		life.setAccessible(true);
		// life is set through reflection so that the next hit takes the last life.
		life.set(Host.game(), 1);
		Host.setRole("hp", 1);
		Host.waitFor("the failure message", 30000, () -> Host.state() == 14);
		assertEquals("任务失败！退出游戏", ((String[]) Host.get("messageStrings"))[0]);
		Host.press(7);
		Host.waitMenu();
		assertEquals("the last life is spent once", 0, Host.get("life"));
	}
}
