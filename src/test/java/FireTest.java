import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Primary fire (key 5) on mission 2's buildings, and what enemies do to the role. */
public class FireTest {
	/** The first live sprite of the map whose resource ID is id. */
	static Object sprite(int id) {
		for (Object s : (Object[]) Host.get("aSprite"))
			if (s != null && (Integer) Host.read(s, "resourceID") == id)
				return s;
		return null;
	}

	static boolean bigExplosion() {
		boolean[] active = (boolean[]) Host.get("bombActive");
		byte[] type = (byte[]) Host.get("bombType");
		for (int i = 0; i < active.length; i++)
			if (active[i] && type[i] == 2)
				return true;
		return false;
	}

	@Test
	public void shotsDestroyABuildingWhichLeavesARadioAndASoldier() throws Exception {
		Host.startMission(2);
		// Shots that end in the left wall free their place: a fourth one still goes out.
		Host.press(3);
		for (int i = 0; i < 4; i++) {
			Host.press(5);
			Host.waitFor("the shot's end", 3000, () -> (Integer) Host.get("blt1Nums") == 0);
		}
		Host.walkTo(3, 6);
		Host.press(4);
		assertEquals(4, Host.roleInt("currentDir"));
		Object target = sprite(11);
		int hp = (Integer) Host.read(target, "hp");
		Host.press(5);
		Host.waitFor("a hit", 5000, () -> (Integer) Host.read(target, "hp") < hp);
		assertEquals(hp - 10, Host.read(target, "hp"));
		int[] bullets = (int[]) Host.get("parBltID");
		assertTrue(bullets[0] == 1 || bullets[1] == 1);
		Host.hold(5);
		Host.waitFor("the building's end", 10000, () -> Host.count(11) == 4);
		Host.release(5);
		assertTrue(bigExplosion());
		assertEquals(1, Host.count(5));
		assertEquals(1, Host.count(4));
		// Touching the soldier hurts both. It is held still and silent, so only the role's step
		// makes the contact.
		Object enemy = sprite(4);
		for (String field : new String[] { "isMove", "isAtk" }) {
			Field f = enemy.getClass().getDeclaredField(field);
			f.setAccessible(true);
			f.setInt(enemy, 0);
		}
		int roleHp = Host.roleInt("hp");
		Host.walk(2, () -> Host.roleInt("mapy") >= (Integer) Host.read(enemy, "mapy") - 8);
		Host.walk(4, () -> Host.roleInt("hp") < roleHp);
		assertEquals(roleHp - 5, Host.roleInt("hp"));
		assertEquals(10, Host.read(enemy, "hp"));
	}
}
