import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The arrow keys move and turn the role; walls and sprites stop it; the map scrolls. */
public class MovingTest {
	@BeforeClass
	public static void start() {
		Host.startMission(2);
	}

	/** Holds a key for a while and returns the role's x and y then. */
	static int[] push(int key) {
		Host.hold(key);
		Host.pause(1500);
		Host.release(key);
		Host.pause(100);
		return new int[] { Host.roleInt("mapx"), Host.roleInt("mapy") };
	}

	@Test
	public void theLeftWallStopsTheRoleTurnedLeft() {
		int[] at = push(3);
		assertEquals(at[0], Host.roleInt("mapx"));
		assertTrue(at[0] + Host.roleInt("footX") >= 16);
		assertEquals(2, Host.roleInt("currentDir"));
	}

	@Test
	public void aBuildingStopsTheRole() {
		int[] at = push(4);
		assertEquals(4, Host.roleInt("currentDir"));
		assertTrue(at[0] + Host.roleInt("footX") + Host.roleInt("footWidth") < 5 * 16);
		assertEquals(at[0], push(4)[0]);
	}

	@Test
	public void theMapScrollsOnceTheRoleIsAtTheCentre() {
		Host.walk(2, () -> (Integer) Host.get("y") < -16);
		assertEquals(0, Host.get("x"));
		int screenY = Host.roleInt("y") + (Host.roleInt("height") >> 1);
		assertTrue(screenY >= 160 && screenY < 170);
		assertEquals(1, Host.roleInt("currentDir"));
	}
}
