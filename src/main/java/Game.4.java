import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class Game extends XCanvas implements Runnable {
	final static String[] TXT_MISSIONS = { "\u4e00", "\u4e8c",
			"\u4e09", "\u56db", "\u4e94" };
	static final String[] TXT_SYSTEMMENU = { "\u8fd4\u56de\u6e38\u620f",
			"\u97f3\u6548\uff1a", "\u6309\u952e\u8bf4\u660e",
			"\u9000\u51fa\u6e38\u620f" };

	static byte state;
	byte oldState;
	boolean kUP, kDOWN, kLEFT, kRIGHT, kLOCK, kFIRE;
	final static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_LARGE);

	/**
	 * Ring of direction codes. The three-way spread fires along an entry and its two neighbours,
	 * wrapping at both ends.
	 */
	static byte[] waySort = { 3, 6, 4, 8, 1, 7, 2, 5 };
	int menuState, sysMenuState;
	List helpList, aboutList, menuList;
	static byte[] optionData = new byte[2];
	boolean updateLock = false;

	static Sprite role;
	static Sprite[] aSprite;

	int keyTimes;
	int roleBltIndex, blt1Nums, blt8Nums, blt9Nums, blt10Nums;
	int missionS, missionSelected, rz;
	static SoundThread bgSound, gbgSound;

	Image[] bltImage;
	int[] bltAttack;
	byte[] bltNum, bltStepSize, bltStepNum;
	byte[] roleBlt = new byte[2];
	List systemMenu, missionSelectMenu;
	int messageTimes;
	public static int scriptState;
	int dx, dy, id;
	public int BS_NUM_MAX;
	int bsTimes;
	boolean bBS;
	int flag;

	private void game_keyPressed(int keyCode) {
		// While kLOCK is set, every key press is ignored in every state.
		if (kLOCK)
			return;
		switch (state) {
		case 11:
			switch (keyCode) {
			case 1:
			case 50:
				kUP = true;
				break;
			case 2:
			case 56:
				kDOWN = true;
				break;
			case 3:
			case 52:
				kLEFT = true;
				break;
			case 4:
			case 54:
				kRIGHT = true;
				break;
			case 5:
			case 53:
				// This selects the primary weapon and resets it to bullet 1. Key 51 selects the
				// secondary weapon chosen via key 49.
				roleBltIndex = 0;
				kFIRE = true;
				roleBlt[0] = 1;
				break;
			case 51:
				roleBltIndex = 1;
				kFIRE = true;
				break;
			case 6:
				// Clamping keeps the index into TXT_MISSIONPSALL within 0..4.
				if (missionS < 1) {
					missionS = 1;
				}
				if (missionS > 5) {
					missionS = 5;
				}
				script_showMessage("\u4efb\u52a1\u63d0\u793a\uff1a\n"
						+ TXT_MISSIONPSALL[missionS - 1], 0, false);
				break;
			case 49:
				if (rz > 0) {
					// 16 is a multiple of 4, so this is (rz - 1) % 4 for any rz > 0. For example,
					// rz 1 or 5 gives 0 (heal), rz 2 gives 1 (bullet 8) and rz 4 gives 3 (bullet
					// 10).
					int tempI = ((1 << 4) + rz - 1) % 4;
					switch (tempI) {
					case 3:
						roleBlt[1] = 10;
						break;
					case 2:
						roleBlt[1] = 9;
						break;
					case 1:
						roleBlt[1] = 8;
						break;
					case 0:
						// Heals by half of maxHp, capped at maxHp.
						role.hp += role.maxHp / 2;
						if (role.hp > role.maxHp) {
							role.hp = role.maxHp;
						}
						break;
					default:
						break;
					}
					set("RZ", 0);

				}
				break;
			case 35:
				if(!bBS) {
					bsTimes = 0;
					// flag counts every press made while bBS is off, including presses past
					// BS_NUM_MAX that no longer set bBS.
					if (flag < BS_NUM_MAX) {
						bBS = true;
					}
					flag++;
				}
				
				break;
			case 7:
				String[] system_menu = new String[TXT_SYSTEMMENU.length];
				for (int i = 0; i < TXT_SYSTEMMENU.length; i++) {
					system_menu[i] = TXT_SYSTEMMENU[i];
				}
				systemMenu = new List(null, system_menu, 22, 12,
						TXT_SYSTEMMENU.length, 1, font
								.stringWidth(TXT_SYSTEMMENU[0]));
				systemMenuRefrash();
				systemMenu.setHCenter();
				systemMenu.setVCenter();
				systemMenu.setFocus();
				state = 18;
				break;
			}
			break;
		case 12:
			// Any key leaves this state and returns to play.
			scriptState = 3;
			state = 11;
			break;
		case 14:
			if (keyCode == 7) {
				messageTimes = 0;
				hideMessage();
			}
			break;
		case 103:
			missionSelectMenu.keyPressed(keyCode);
			missionSelected = missionSelectMenu.getIndex();
			if (keyCode == 7 || keyCode == 11) {
				missionSelectMenu = null;
				state = 101;
			}
			if (isKeyOK(keyCode)) {
				// Menu index 0 loads "/1.s", index 1 loads "/2.s", and so on.
				startGame("/" + (missionSelected + 1) + ".s");
			}
			break;
		case 102:
			if (keyCode == 7) {
				state = oldState;
			}
			repaint();
			break;
		case 101:
			// Left and right are turned into up and down, so the vertical list treats them as
			// navigation.
			if (keyCode == 3) {
				keyCode = 1;
			}
			if (keyCode == 4) {
				keyCode = 2;
			}
			if (menuList != null) {
				menuList.keyPressed(keyCode);
				menuState = menuList.getIndex();
				switch (keyCode) {
				case 5:
				case 6:
				case 53:
					switch (menuState) {
					case 0:
						// optionData[1] must be at least 1, because entry 0 sets the menu width.
						// It must also be at most TXT_MISSIONS.length.
						String[] missions_menu = new String[optionData[1]];
						for (int i = 0; i < optionData[1]; i++) {
							missions_menu[i] = "\u5173\u5361" + TXT_MISSIONS[i];
						}
						missionSelectMenu = new List(null, missions_menu, 27,
								32, missions_menu.length, 1, font
										.stringWidth(missions_menu[0]));
						state = 103;
						break;
					case 1:
						// optionData[0] == 1 means sound is on, so this branch turns it off.
						if (optionData[0] == 1) {
							setSound(false);
							bgSound.stop();
						} else {
							setSound(true);
							bgSound.start();
						}
						systemMenuRefrash();
						break;
					case 2:
						String[] sHelp = getStrings(TXT_HELP[1],
								XCanvas.gameWidth - 30);
						helpList = new List(null, sHelp, -2, 5, 15,
								1, XCanvas.gameWidth - 20);
						helpList.enabled = false;
						helpList.isDrawItemImg = false;
						helpList.fontColor = 16777215;
						helpList.isDrawBorder = false;
						helpList.isAutoScroll = true;
						oldState = 101;
						state = 102;
						break;
					case 3:
						String[] sAbout = getStrings(TXT_HELP[0],
								XCanvas.gameWidth - 30);
						aboutList = new List(null, sAbout, -2, 5, 15,
								1, XCanvas.gameWidth - 20);
						aboutList.enabled = false;
						aboutList.isDrawItemImg = false;
						aboutList.fontColor = 16777215;
						aboutList.isDrawBorder = false;
						aboutList.isAutoScroll = true;
						state = 104;
						break;
					case 4:
						// This is set before the exit so screenRepaint skips serviceRepaints.
						state = -1;
						if (bgSound != null) {
							bgSound.stop();
						}
						X.exit();
						return;
					}
					break;
				}
			}
			screenRepaint();
			break;
		case 104:
			aboutList.keyPressed(keyCode);
			if (keyCode == 7 || keyCode == 11) {
				aboutList = null;
				state = 101;
			}
			repaint();
			break;
		case 23:
			if (keyCode == 7) {
				showMyNotify();
			}
			break;
		case 18:
			systemMenu.keyPressed(keyCode);
			sysMenuState = systemMenu.getIndex();
			if (keyCode == 7 || keyCode == 11) {
				systemMenu = null;
				state = 11;
			}
			switch (keyCode) {
			case 53:
			case 5:
			case 6:
				switch (sysMenuState) {
				case 0:
					systemMenu = null;
					state = 11;
					break;
				case 1:
					if (optionData[0] == 1) {
						setSound(false);
						gbgSound.stop();
					} else {
						setSound(true);
						gbgSound.start();
					}
					systemMenuRefrash();
					break;
				case 2:
					showHelp();
					state = 102;
					break;
				case 3:
					script_showMessage(" \u9000\u51fa\u6e38\u620f ", 5000, false);
					screenRepaint();
					exit();
					break;
				}
			}
			break;
		}

	}

	private void game_keyReleased(int keyCode) {
		keyTimes = 0;
		// Any release clears all directions and fire, whichever key it was.
		kFIRE = kRIGHT = kLEFT = kDOWN = kUP = false;

	}

	public void keyPressed(int keyCode) {
		// Negative key codes fold onto the same positive cases.
		keyCode = Math.abs(keyCode);
		game_keyPressed(keyCode);

	}

	protected void keyReleased(int keyCode) {
		keyCode = Math.abs(keyCode);
		game_keyReleased(keyCode);
	}

	public void killNpc(int nid) {
		if (nid != 0)
			aSprite[id] = null;
	}

	public void screenRepaint() {
		repaint();
		// State -1 is set just before exiting, so the blocking serviceRepaints is skipped at that
		// point.
		if (state != -1) {
			serviceRepaints();
		}
	}

	public void screenRepaint(int rx, int ry, int rw, int rh) {
		repaint(rx, ry, rw, rh);
		if (state != -1) {
			serviceRepaints();
		}
	}

	public void roleMoveUpdate() {
		// The flag guards against a re-entrant call running movement and firing twice.
		if (updateLock) {
			return;
		}
		updateLock = true;
		// aimDir 0 means no turn is pending. A pending turn is applied before moving and then
		// cleared.
		if (role.aimDir != 0 && role.currentDir != role.aimDir) {
			role.setDir(role.aimDir);
			role.aimDir = 0;
		}
		// Only one direction moves per update, with priority down, up, right, left.
		if (kDOWN) {
			roleMove(3);
		} else if (kUP) {
			roleMove(1);
		} else if (kRIGHT) {
			roleMove(2);
		} else if (kLEFT) {
			roleMove(4);
		}
		if (kFIRE) {
			fire();
		}
		updateLock = false;
	}

	private void fire() {
		keyTimes++;
		// keyTimes is reset on release, so a shot goes out on the first update of a press and then
		// on every other update while fire is held.
		if (roleBltIndex == 0 && (keyTimes & 1) == 1) {
			// No new shot is fired while the counter is above 2. A negative counter is reset to 0
			// first.
			if (blt1Nums > 2)
				return;
			else {
				if (blt1Nums < 0)
					blt1Nums = 0;
				blt1Nums++;
				// Shift binds looser than minus, so this is (width - h) >> 1. A width of 24 and h
				// of 8 give an offset of 8.
				int dx = role.mapx + (role.width - bltImage[roleBlt[0]].getHeight() >> 1);
				int dy = role.mapy + (role.height - bltImage[roleBlt[0]].getHeight() >> 1);
				createPar(0, dx, dy, bltImage[roleBlt[0]], role.currentDir,
						bltStepSize[roleBlt[0]], bltStepNum[roleBlt[0]], bltAttack[roleBlt[0]], true, roleBlt[0]);
			}
		}
		if (roleBltIndex == 1) {
			switch (roleBlt[1]) {
			case 8:
				if((keyTimes & 1) == 1) {
					// Each volley adds 3 to the counter. With bltNum[8] = 9, volleys start at
					// counts 0, 3 and 6, and the fourth is refused.
					if (blt8Nums > bltNum[8] - 3)
						return;
					else {
						if (blt8Nums < 0)
							blt8Nums = 0;
						blt8Nums += 3;
						int dx = role.mapx + (role.width - bltImage[8].getHeight() >> 1);
						int dy = role.mapy + (role.height - bltImage[8].getHeight() >> 1);
						int dirIndex = 0;
						int dirIndexL1 = 0, dirIndexR1 = 0;
						// If currentDir is not in waySort, dirIndex stays 0. With currentDir 3
						// (index 0), the side shots use index 7 (direction 5) and index 1
						// (direction 6).
						for(int i = 0; i < waySort.length; i++) {
							if(waySort[i] == role.currentDir) {
								dirIndex = i;
							}
						}
						dirIndexL1 = dirIndex - 1;
						if(dirIndexL1 < 0) {
							dirIndexL1 += 8;
						}
						dirIndexR1 = dirIndex + 1;
						// Index 8 wraps to 0.
						if(dirIndexR1 > 7) {
							dirIndexR1 &= 7;
						}
						createPar(0, dx, dy, bltImage[8], waySort[dirIndexL1],
								bltStepSize[8], bltStepNum[8], bltAttack[8], true, 8);
						createPar(0, dx, dy, bltImage[8], waySort[dirIndex],
								bltStepSize[8], bltStepNum[8], bltAttack[8], true, 8);
						createPar(0, dx, dy, bltImage[8], waySort[dirIndexR1],
								bltStepSize[8], bltStepNum[8], bltAttack[8], true, 8);
					}
				}
				break;
			case 9:
				// Unlike the other weapons, this one is not gated by keyTimes parity. The counter
				// only grows when currentDir is 1 to 4, since other directions fire nothing.
				if (blt9Nums > bltNum[9] - 2)
					return;
				else {
					if (blt9Nums < 0)
						blt9Nums = 0;
					switch (role.currentDir) {
					case 2:
						blt9Nums += 2;
						int dx9_LEFT = role.mapx + (role.width - bltImage[9].getHeight() >> 1);
						int dy9_LEFT = role.mapy;
						createPar(0, dx9_LEFT, dy9_LEFT, bltImage[9], 2, bltStepSize[9], bltStepNum[9], bltAttack[9], true, 9);
						createPar(0, dx9_LEFT, dy9_LEFT + 15, bltImage[9], 2, bltStepSize[9], bltStepNum[9], bltAttack[9], true, 9);
						break;
					case 4:
						blt9Nums += 2;
						int dx9_RIGHT = role.mapx + (role.width - bltImage[9].getHeight() >> 1);
						int dy9_RIGHT = role.mapy;
						createPar(0, dx9_RIGHT, dy9_RIGHT, bltImage[9], 4, bltStepSize[9], bltStepNum[9], bltAttack[9], true, 9);
						createPar(0, dx9_RIGHT, dy9_RIGHT + 15, bltImage[9], 4, bltStepSize[9], bltStepNum[9], bltAttack[9], true, 9);
						break;
					case 1:
						blt9Nums += 2;
						int dx9_DOWN = role.mapx;
						int dy9_DOWN = role.mapy + (role.height - bltImage[9].getHeight() >> 1);
						createPar(0, dx9_DOWN, dy9_DOWN, bltImage[9], 1, bltStepSize[9], bltStepNum[9], bltAttack[9], true, 9);
						createPar(0, dx9_DOWN + 18, dy9_DOWN, bltImage[9], 1, bltStepSize[9], bltStepNum[9], bltAttack[9], true, 9);
						break;
					case 3:
						blt9Nums += 2;
						int dx9_UP = role.mapx;
						int dy9_UP = role.mapy + (role.height - bltImage[9].getHeight() >> 1);
						createPar(0, dx9_UP, dy9_UP, bltImage[9], 3, bltStepSize[9], bltStepNum[9], bltAttack[9], true, 9);
						createPar(0, dx9_UP + 18, dy9_UP, bltImage[9], 3, bltStepSize[9], bltStepNum[9], bltAttack[9], true, 9);
						break;
					}

				}
				break;
			case 10:
				if (blt10Nums > bltNum[10] - 2)
					return;
				else {
					if (blt10Nums < 0)
						blt10Nums = 0;
					switch (role.currentDir) {
					case 2:
						blt10Nums += 2;
						int dx10_LEFT = role.mapx + (role.width - bltImage[9].getHeight() >> 1);
						int dy10_LEFT = role.mapy + 2;
						// The last argument is true for the first shot of the pair and false for
						// the second.
						createPar(0, dx10_LEFT, dy10_LEFT, bltImage[10], 2, bltStepSize[10], bltStepNum[10], bltAttack[10], true, 10, true);
						createPar(0, dx10_LEFT, dy10_LEFT + 15, bltImage[10], 2, bltStepSize[10], bltStepNum[10], bltAttack[10], true, 10, false);
						break;
					case 4:
						blt10Nums += 2;
						int dx10_RIGHT = role.mapx + (role.width - bltImage[9].getHeight() >> 1);
						int dy10_RIGHT = role.mapy + 2;
						createPar(0, dx10_RIGHT, dy10_RIGHT, bltImage[10], 4, bltStepSize[10], bltStepNum[10], bltAttack[10], true, 10, true);
						createPar(0, dx10_RIGHT, dy10_RIGHT + 15, bltImage[10], 4, bltStepSize[10], bltStepNum[10], bltAttack[10], true, 10, false);
						break;
					case 1:
						blt10Nums += 2;
						int dx10_DOWN = role.mapx + 2;
						int dy10_DOWN = role.mapy + (role.height - bltImage[10].getHeight() >> 1);
						createPar(0, dx10_DOWN, dy10_DOWN, bltImage[10], 1, bltStepSize[10], bltStepNum[10], bltAttack[10], true, 10, true);
						createPar(0, dx10_DOWN + 17, dy10_DOWN, bltImage[10], 1, bltStepSize[10], bltStepNum[10], bltAttack[10], true, 10, false);
						break;
					case 3:
						blt10Nums += 2;
						int dx10_UP = role.mapx + 2;
						int dy10_UP = role.mapy + (role.height - bltImage[10].getHeight() >> 1);
						createPar(0, dx10_UP, dy10_UP, bltImage[10], 3, bltStepSize[10], bltStepNum[10], bltAttack[10], true, 10, true);
						createPar(0, dx10_UP + 17, dy10_UP, bltImage[10], 3, bltStepSize[10], bltStepNum[10], bltAttack[10], true, 10, false);
						break;
					}

				}
				break;
			}
		}

	}
}
