/*
 * Shares one emulator session from Host.start, whose launch already recorded the states and logo
 * images; each test works the live menu by keys and reads its focusIndex and items by reflection.
 * The @After hook waits for state 101 and puts focus back on item 0, so the tests may run in any
 * order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The logos, the main menu and what its items open. */
public class MainMenuTest {
	@BeforeClass
	public static void start() {
		Host.start();
	}

	static Object menu() {
		return Host.get("menuList");
	}

	static int focus() {
		return (Integer) Host.read(menu(), "focusIndex");
	}

	static String[] items() {
		return (String[]) Host.read(menu(), "items");
	}

	/**
	 * Steps down only, relying on down wrapping past the last item to reach an earlier index.
	 */
	static void focusOn(int index) {
		while (focus() != index)
			Host.press(2);
	}

	@After
	public void backToFirstItem() {
		Host.waitState(101);
		focusOn(0);
	}

	@Test
	public void startShowsThreeLogosThenTheMenu() {
		// states holds each distinct state in the order seen, so it starts at the logo state 100
		// and ends at the menu state 101, with three distinct logo images collected in between.
		assertEquals(Integer.valueOf(100), Host.states.get(0));
		assertEquals(Integer.valueOf(101), Host.states.get(Host.states.size() - 1));
		assertEquals(3, Host.logos.size());
		assertNotNull(Host.get("menuImg"));
		assertArrayEquals(new String[] { "开始游戏", "音效：开", "按键说明", "游戏帮助", "退出游戏" }, items());
		assertEquals(0, focus());
	}

	@Test
	public void upAndDownWrapAndLeftRightActAsThem() {
		// From 0: down gives 1, up twice wraps to 4, the last of five items, and down wraps back
		// to 0; right and left then move like down and up.
		Host.press(2);
		assertEquals(1, focus());
		Host.press(1);
		Host.press(1);
		assertEquals(4, focus());
		Host.press(2);
		assertEquals(0, focus());
		Host.press(4);
		assertEquals(1, focus());
		Host.press(3);
		assertEquals(0, focus());
	}

	@Test
	public void soundItemFlipsTheOptionAndItsLabel() {
		// The array is fetched once and checked after each press, so the test relies on the game
		// flipping optionData[0] in place.
		byte[] options = (byte[]) Host.get("optionData");
		focusOn(1);
		Host.press(5);
		assertEquals(0, options[0]);
		assertEquals("音效：关", items()[1]);
		Host.press(5);
		assertEquals(1, options[0]);
		assertEquals("音效：开", items()[1]);
	}

	@Test
	public void keyHelpOpensAndRightSoftKeyReturns() {
		focusOn(2);
		Host.press(5);
		Host.waitState(102);
		assertNotNull(Host.get("help2Img"));
		Host.press(7);
		Host.waitState(101);
	}

	@Test
	public void gameHelpScrollsByItselfAndRightSoftKeyReturns() {
		focusOn(3);
		Host.press(5);
		Host.waitState(104);
		Object about = Host.get("aboutList");
		assertEquals("[游戏帮助]:", ((String[]) Host.read(about, "items"))[0]);
		// The help list scrolls without any key: its lineIndex rises above 0 within 5 s.
		Host.waitFor("the help to scroll", 5000, () -> (Integer) Host.read(about, "lineIndex") > 0);
		Host.press(7);
		Host.waitState(101);
	}

	@Test
	public void missionSelectListsTheFirstMissionOnAFirstStart() {
		// On a first start only one mission is unlocked; leaving with the right soft key sets
		// missionSelectMenu back to null.
		Host.press(5);
		Host.waitState(103);
		assertArrayEquals(new String[] { "关卡一" },
				(String[]) Host.read(Host.get("missionSelectMenu"), "items"));
		Host.press(7);
		Host.waitState(101);
		assertTrue(Host.get("missionSelectMenu") == null);
	}
}
