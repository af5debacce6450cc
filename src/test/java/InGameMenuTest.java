/*
 * Runs in method-name order on one mission-1 session that is started once, so tests a to c each
 * hand the game back in play (state 11) and d ends at the main menu. The hint and system-menu
 * tests drive the game with Host.press and wait on its state. The HUD test renders drawBar into
 * its own 240x320 image and samples pixel colours. The pause test calls pauseApp directly through
 * MIDletBridge.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The mission hint, the HUD, the pause and the system menu, in mission 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {
	@BeforeClass
	public static void start() {
		Host.startMission(1);
	}

	@Test
	public void a_leftSoftKeyShowsTheMissionHint() {
		// Key 6 is sent as -6, the left soft key; in state 14 the hint's lines are read from
		// messageStrings.
		Host.press(6);
		Host.waitState(14);
		assertArrayEquals(new String[] { "任务提示：", "到达地图指定位置" }, (String[]) Host.get("messageStrings"));
		Host.press(7);
		Host.waitState(11);
	}

	/** The HUD as drawBar draws it, one RGB value a pixel. */
	static int[] hud() throws Exception {
		// Only the bar is drawn, on an image the size of the emulated screen; the alpha byte is
		// masked off below so pixels compare as plain 0xRRGGBB.
		Image image = Image.createImage(240, 320);
		Host.game().getClass().getMethod("drawBar", Graphics.class).invoke(Host.game(), image.getGraphics());
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		for (int i = 0; i < rgb.length; i++)
			rgb[i] &= 0xffffff;
		return rgb;
	}

	static int at(int[] hud, int x, int y) {
		// Row-major index, e.g. pixel (120, 291) is at 291 * 240 + 120 = 69960.
		return hud[y * 240 + x];
	}

	@Test
	public void b_hudShowsHpWeaponCountsAndTheExitDot() throws Exception {
		Host.waitFor("the role's entrance", 5000, () -> (Long) Host.read(Host.role(), "showTimes") > 13);
		int[] hud = hud();
		// The red bar's right end follows hp: at 100 the last red pixel is 43 + 77, at 50 it is 43
		// + 47, and each check also proves the next pixel is not red.
		assertEquals(0xff0000, at(hud, 43 + 77, 291));
		assertTrue(at(hud, 43 + 78, 291) != 0xff0000);
		// hp is changed on the live role, so hud() is drawn again; the earlier array keeps the
		// full-hp picture that the digit checks below still use.
		Host.setRole("hp", 50);
		assertEquals(0xff0000, at(hud(), 43 + 47, 291));
		assertTrue(at(hud(), 43 + 48, 291) != 0xff0000);
		Host.setRole("hp", 100);
		// Lives left and specials left, in the font's digits.
		assertEquals(0xffffff, at(hud, 25, 311));
		assertEquals(0xffffff, at(hud, 133, 302));
		// The weapon icon only while kills are counted, its frame picked by the count.
		assertEquals(0x404040, at(hud, 82, 305));
		// Setting the script variable RZ changes the kill count the icon follows; it is put back
		// to 0 so later tests start with no kills.
		Host.call("runCommand", "8RZ=3");
		assertEquals(0x60c0ff, at(hud(), 82, 305));
		Host.call("runCommand", "8RZ=0");
		// The exit lies right and far down: the blinking dot stands below-right of the centre.
		boolean on = false, off = false;
		// The dot blinks, so the HUD is sampled up to 50 times, 30 ms apart, until both a cyan and
		// a non-cyan pixel at (161, 315) have been seen.
		for (int i = 0; i < 50 && !(on && off); i++) {
			if (at(hud(), 161, 315) == 0x00ffff)
				on = true;
			else
				off = true;
			Host.pause(30);
		}
		assertTrue(on && off);
	}

	@Test
	public void c_pauseReleasesKeysAndRightSoftKeyResumes() {
		// The held arrow moves the role; pauseApp must switch to state 23 and clear kDOWN, or the
		// role would keep moving while paused, which the unchanged mapy after 300 ms checks.
		Host.hold(2);
		Host.pause(200);
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(23, Host.state());
		assertTrue(!(Boolean) Host.get("kDOWN"));
		int y = Host.roleInt("mapy");
		Host.pause(300);
		assertEquals(y, Host.roleInt("mapy"));
		Host.release(2);
		Host.press(7);
		Host.waitState(11);
	}

	@Test
	public void d_systemMenuResumesFlipsSoundShowsHelpAndQuits() {
		Host.press(7);
		Host.waitState(18);
		assertArrayEquals(new String[] { "返回游戏", "音效：开", "按键说明", "退出游戏" },
				(String[]) Host.read(Host.get("systemMenu"), "items"));
		Host.press(5);
		Host.waitState(11);
		// Reopens the menu on its second item; each OK flips optionData[0] between 1 and 0 and
		// relabels the item while the menu stays open.
		Host.press(7);
		Host.press(2);
		Host.press(5);
		assertEquals(0, ((byte[]) Host.get("optionData"))[0]);
		assertEquals("音效：关", ((String[]) Host.read(Host.get("systemMenu"), "items"))[1]);
		Host.press(5);
		assertEquals(1, ((byte[]) Host.get("optionData"))[0]);
		// The third item opens key help (state 102), and the right soft key returns to play rather
		// than to the menu.
		Host.press(2);
		Host.press(5);
		Host.waitState(102);
		Host.press(7);
		Host.waitState(11);
		// Up from the first item reaches the last, which leaves for the main menu.
		Host.press(7);
		Host.press(1);
		Host.press(5);
		Host.waitMenu();
	}
}
