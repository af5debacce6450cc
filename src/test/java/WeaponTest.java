/*
 * Runs in name order on one mission-2 session, so each test builds on the one before: the first
 * uses the special attack once and the third counts on bsUsed being 1 from it. active counts live
 * particles whose parBltID row matches, which is how the weapons are told apart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The second weapon (keys 1 and 3) and the special attack (#), on mission 2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeaponTest {
	@BeforeClass
	public static void start() {
		Host.startMission(2);
	}

	static int active(int row) {
		boolean[] active = (boolean[]) Host.get("parActive");
		int[] ids = (int[]) Host.get("parBltID");
		int n = 0;
		for (int i = 0; i < active.length; i++)
			if (active[i] && ids[i] == row)
				n++;
		return n;
	}

	@Test
	public void a_withoutKillsKeyOneDoesNothingAndAKillHeals() throws Exception {
		Host.setRole("hp", 30);
		// '1' is 49, above 7, so it is sent unchanged; with no kills hp stays 30 and the weapon
		// row roleBlt[1] stays 1.
		Host.press('1');
		assertEquals(30, Host.roleInt("hp"));
		assertEquals(1, ((byte[]) Host.get("roleBlt"))[1]);
		// The special attack destroys the buildings and then the soldiers they leave.
		Host.special();
		Host.waitFor("a kill", 5000, () -> Host.var("RZ") > 0);
		// The script variable RZ and the game's rz field hold the same kill count.
		assertEquals(Host.var("RZ"), Host.get("rz"));
		Host.call("runCommand", "8RZ=1");
		Host.press('1');
		// With RZ at 1, key 1 spends the kill on healing: hp goes from 30 to 80 and RZ back to 0.
		assertEquals(80, Host.roleInt("hp"));
		assertEquals(0, Host.var("RZ"));
	}

	static void pickAndFire(int kills, int row) {
		// The kill count picks the weapon (2 gives row 8, 3 row 9, 4 row 10); key 1 takes the
		// kills, key 3 fires, and the row must show among live particles within 2 s.
		Host.call("runCommand", "8RZ=" + kills);
		Host.press('1');
		assertEquals(row, ((byte[]) Host.get("roleBlt"))[1]);
		assertEquals(0, Host.var("RZ"));
		Host.press('3');
		Host.waitFor("row " + row, 2000, () -> active(row) > 0);
	}

	@Test
	public void b_kKillsPickSpreadFlameAndLaser() {
		Host.press(2);
		pickAndFire(2, 8);
		// Row 8 goes out in threes, so its live count is a multiple of 3.
		assertEquals(0, active(8) % 3);
		pickAndFire(3, 9);
		pickAndFire(4, 10);
		assertEquals(2, active(10));
	}

	@Test
	public void c_specialTwicePerMapThenItsUsedUp() throws Exception {
		assertEquals(1, Host.get("bsUsed"));
		// Without its picture the special attack still ends.
		Field picture = Host.game().getClass().getDeclaredField("bsImg");
		picture.setAccessible(true);
		Object image = picture.get(Host.game());
		picture.set(Host.game(), null);
		// The special is run with bsImg null to show it still ends; the picture is put back so
		// nothing later finds it missing.
		Host.special();
		picture.set(Host.game(), image);
		assertEquals(2, Host.get("bsUsed"));
		// A third use in the map only raises bsUsed to 3 and does not start the attack, as bBS
		// stays false.
		Host.press('#');
		assertEquals(3, Host.get("bsUsed"));
		assertTrue(!(Boolean) Host.get("bBS"));
	}
}
