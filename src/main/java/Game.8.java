import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class Game extends XCanvas implements Runnable {

	static byte state;
	byte oldState;
	byte notifyState;

	boolean kUP, kDOWN, kLEFT, kRIGHT, kLOCK;
	boolean kSTAR;

	// 地图数据预定义
	static Pack sPack;
	static Pack cPack;
	static Image mapImg;

	static Image dsImg;
	static Image mmImage;

	static byte[] optionData = new byte[2];

	int sleepMax;
	long sleepStart;

	byte[] mapData;
	Image mapTiles;
	static Sprite role;
	static Sprite[] aSprite;

	static byte SPR_MAX = 120;
	static byte CMD_MAX = 100;
	byte MAX_LAYER = 2;

	static int x, y;
	String[] scriptFile;
	int width, height;
	int cellWidth, cellHeight;

	int loadTimes;
	String loadPackName = null;

	String mapImageFile;
	String loadGamePackName;
	String prevLoadPackName = new String(" ");
	int npcMax;
	int missionS;
	int rz;

	static SoundThread bgSound;
	static SoundThread gbgSound;

	int scrollOffX, scrollOffY, scrollSpeed;
	int CellXBak, CellYBak;

	static int aniState;
	int animateTimes;
	boolean animateRun;

	int exitX, exitY;
	int iHtHelped = 0;
	static int[] hlpWayX = new int[7];
	static int[] hlpWayY = new int[7];
	static int[] hlpAct = new int[7];

	static int[] tankWayX = new int[2];
	boolean ldEscaped;

	List systemMenu;
	List showMessageMenu;
	int messageSleepTime;
	static String[] messageStrings;
	boolean loadFinish = true;
	String loadString;
	private static int point;
	private static Vector vCommand;
	public static Vector vVariable;
	public static int scriptState;

	public boolean isRoleAtCenter(int way) {
		int roleCenterX = role.x + (role.width >> 1);
		int roleCenterY = role.y + (role.height >> 1);

		int appCenterX = gameWidth >> 1;
		int appCenterY = gameHeight >> 1;

		if (way == 2) {
			if (roleCenterX < appCenterX)
				return false;
			else
				return true;
		} else if (way == 4) {
			if (roleCenterX > appCenterX)
				return false;
			else
				return true;
		} else if (way == 3) {
			if (roleCenterY < appCenterY)
				return false;
			else
				return true;
		} else if (way == 1) {
			if (roleCenterY > appCenterY)
				return false;
			else
				return true;
		}
		return true;
	}

	public boolean mapMove(int way, int step) {
		int ss = step;
		// For oldWay values above 4, only vertical steps (ss) are halved; horizontal steps keep
		// the full step.
		if (role.oldWay > 4)
			ss = step / 2;
		switch (way) {
		case 1:
			if (y < 0) {
				y += ss;
				return true;
			}
			break;
		case 2:
			// Reduces to x > gameWidth - width*16. For example, with gameWidth 176 and width 20,
			// the map scrolls until x reaches -144.
			if (x - step > (gameWidth - (width << 4)) - step) {
				x -= step;
				return true;
			}
			break;
		case 3:
			if (y - ss > (gameHeight - (height << 4)) - ss) {
				y -= ss;
				return true;
			}
			break;
		case 4:
			if (x < 0) {
				x += step;
				return true;
			}
			break;
		default:
			return true;
		}
		return false;
	}

	private void roleMoveWay(int way) {
		// The map scrolls only while the role sits at the centre and the map can still move.
		// Otherwise the role moves on screen.
		if (isRoleAtCenter(way) && mapMove(way, role.stepSize)) {
			role.move(way);
		} else {
			role.screenMove(way, 0, 0, gameWidth, gameHeight);
		}
	}

	public void script_moveTo(int cellx, int celly) {
		scriptState = 4;
		y = 0;
		x = 0;
		role.init();
		role.oldWay = 1;
		int oldss = role.stepSize;
		role.stepSize = cellWidth;
		// The loop drives the normal movement path in whole cells, so the view ends up scrolled as
		// it would after walking there.
		for (int i = 0; i < cellx << 4; i += role.stepSize) {
			roleMoveWay(2);
		}
		role.stepSize = cellHeight;
		for (int i = 0; i < celly << 4; i += role.stepSize) {
			roleMoveWay(3);
		}
		role.stepSize = oldss;
		scriptState = 3;
	}

	public void script_showMessage(String txt, int mSleepTime, boolean isAuto) {
		messageSleepTime = mSleepTime;
		if (isAuto) {
			// Auto-scrolling text starts with two blank lines. At most four rows are shown at
			// once.
			txt = "\n\n" + txt;
		}
		messageStrings = getStrings(txt, gameWidth - 40);
		int items = messageStrings.length;
		if (items > 4)
			items = 4;
		showMessageMenu = new List(null, messageStrings, 0, 0x22, items, 1,
				gameWidth - 26);
		showMessageMenu.enabled = false;
		showMessageMenu.isDrawItemImg = false;
		showMessageMenu.isAutoScroll = isAuto;
		showMessageMenu.labelStyle = 1;
		showMessageMenu.show(true);
		showMessageMenu.setHCenter();
		oldState = state;
		state = 14;
		scriptState = 4;
	}

	public void exit() {
		setting();
		loadTimes = 0;
		prevLoadPackName = " ";
		mapImageFile = null;
		mapTiles = null;
		mapImg = null;
		scriptFile = null;
		freeSpriteImages();
		mapData = null;
		systemMenu = null;
		mmImage = null;
		System.gc();
		vCommand.removeAllElements();
		if (gbgSound != null) {
			gbgSound.deallocate();
			gbgSound = null;
		}
		goto_main();
	}

	public Sprite script_addNpc(int id, int dir, int cellx, int celly) {
		// The npcMax counter is pre-incremented, so NPCs occupy slots 1 to SPR_MAX-1.
		if (npcMax >= Game.SPR_MAX - 1)
			return null;
		npcMax++;
		scriptState = 4;
		Sprite npc = new Sprite(id, npcMax);
		npc.setDir(dir);

		npc.mapx = cellx << 4;
		npc.mapy = celly << 4;
		if (npc.resourceID == 10) {
			// For mapx 160, hlpWayX becomes 160, 100, 100, 160, 220, 220, 160.
			hlpWayX[0] = hlpWayX[3] = hlpWayX[6] = npc.mapx;
			hlpWayX[1] = hlpWayX[2] = npc.mapx - 60;
			hlpWayX[4] = hlpWayX[5] = npc.mapx + 60;
			hlpWayY[0] = hlpWayY[1] = hlpWayY[5] = npc.mapy;
			hlpWayY[2] = hlpWayY[3] = hlpWayY[4] = npc.mapy + 60;
			hlpWayY[6] = npc.mapy + 120;
			hlpAct[0] = hlpAct[2] = hlpAct[4] = 0;
			hlpAct[1] = hlpAct[3] = hlpAct[5] = 1;
			hlpAct[6] = 2;
		} else if (npc.resourceID == 16) {
			tankWayX[0] = npc.mapx;
			tankWayX[1] = npc.mapx + 120;
		}

		aSprite[npcMax] = npc;
		scriptState = 3;
		return npc;
	}

	public void script_delNpc(int id) {
		// npcMax is not decremented, so a deleted slot is never reused.
		aSprite[id] = null;
	}

	public void script_loadStart(String ls) {
		if (gbgSound != null) {
			gbgSound.stop();
		}
		loadString = ls;
		loadTimes = 0;
		state = 13;
		kLOCK = true;
		loadFinish = false;
		ldEscaped = false;
		screenRepaint();
	}

	public void script_loadFinish() {
		state = 11;
		loadFinish = true;
		kLOCK = false;
		gbgSound.start();
	}

	public void initScript() {
		vVariable = new Vector(CMD_MAX);
		vCommand = new Vector(CMD_MAX);
		loadCommandList(cPack, "/var.s");
		scriptState = 3;
		while (scriptState != 5) {
			runScript();
		}
	}

	// =========[Process command]=========
	private void addCommand(String command) {
		vCommand.addElement(command);
	}

	private boolean loadCommandList(Pack pk, String FileName) {
		if (FileName == null)
			return false;
		FileName = FileName.trim();
		// A file missing from the given pack is read from cPack instead.
		if (pk.getIndex(FileName) < 0) {
			pk = cPack;
		}
		scriptState = 4;
		currentScriptFile = FileName;
		// The appended '\r' terminates the last line, so it is split off like the others.
		String commandStr = pk.loadString(FileName) + '\r';

		int end = 0;
		int begin = 0;
		point = 0;
		vCommand.removeAllElements();

		for (int i = 0; i < commandStr.length(); i++) {
			if (commandStr.charAt(i) == '\r') {
				end = i;
				String line = (new String(commandStr.substring(begin, end)
						.trim()));
				// The next slice starts at this '\r', so each line's leading separator is removed
				// only by the trim above.
				begin = i;
				if (line.trim().length() > 0)
					vCommand.addElement(line);
			}
		}
		System.gc();
		scriptState = 3;
		return true;
	}

	private void script_call(String sf) {
		loadGamePackName = loadPackName;
		scriptState = 5;
		loadCommandList(sPack, sf);
		// Set to -1 because runScript increments point after each command, so the called script
		// starts at index 0.
		point = -1;
	}

	private void add(String vName, int vValue) {
		ScriptVariable v = new ScriptVariable();
		v.name = vName;
		v.value = vValue;
		vVariable.addElement(v);
		set(vName, vValue);
	}

	public int get(String vName) {
		ScriptVariable v = (ScriptVariable) vVariable.elementAt(isHave(vName));
		return v.value;
	}

	private void set(String vName, int vValue) {
		ScriptVariable v = (ScriptVariable) vVariable.elementAt(isHave(vName));
		v.value = vValue;

		// These names are mirrored into fields. ms also raises optionData[1] as a high-water mark,
		// which is stored as a byte.
		if (vName.compareTo("RZ") == 0) {
			rz = vValue;
		}
		if (vName.compareTo("HT") == 0) {
			iHtHelped = vValue;
		}
		if (vName.compareTo("ms") == 0) {
			missionS = vValue;
			if (missionS > optionData[1])
				optionData[1] = (byte) missionS;
		}
	}

	String currentScriptFile;
	String testString1 = "11111";

	public final boolean runCommand(String CommandString) {
		// Lines ending in ':' are labels and do nothing.
		if (CommandString.charAt(CommandString.length() - 1) == ':')
			return true;
		testString1 = "CID:" + (int) CommandString.charAt(0) + "["
				+ CommandString + "]";
		ScriptVariable v = new ScriptVariable();
		switch (CommandString.charAt(0)) {
		case '0':
			script_moveTo(getIntParam(CommandString, 1),
					getIntParam(CommandString, 2));
			break;
		case '1':
			loadTimes = 0;
			role.hp = role.maxHp;
			try {
				dsImg = Image.createImage("/ds.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			state = 21;
			scriptState = 4;
			set("RZ", 0);
			set("HT", 0);
			set("m", 0);
			break;
		case '2':
			exit();
			break;
		case '3': {
			load(getStringParam(CommandString, 1), getStringParam(
					CommandString, 2));
			break;
		}
		case '4': {
			int m_sleep_time = getIntParam(CommandString, 2);
			// A negative time means 1000. A missing parameter gives 0.
			if (m_sleep_time < 0)
				m_sleep_time = 1000;
			script_showMessage(getStringParam(CommandString, 1), m_sleep_time,
					getBooleanParam(CommandString, 3));
			break;
		}
		case '6':
			script_call(getStringParam(CommandString, 1));
			break;
		case '7': {
			String vName = getStringParam(CommandString, 1);
			int vValue = getIntParam(CommandString, 2);
			v.name = vName;
			v.value = vValue;
			// Declares without calling set, so the RZ, HT and ms mirrors are not updated. A
			// duplicate name is appended, and lookups find the earlier one.
			vVariable.addElement(v);
			break;
		}
		case '8': {
			String[] opreaList = { "+", "-", "*", "/", "%" };
			CommandString = CommandString
					.substring(1, CommandString.length());
			v = (ScriptVariable) vVariable.elementAt(isHave(getField(
					CommandString, 1, "=").trim()));
			int dyPos = CommandString.indexOf('=');
			int opPos = 0;
			int oprea = -1;
			// The operator is picked by list order, not by position, so each expression may hold
			// only one operator.
			for (int i = 0; i < opreaList.length; i++) {
				opPos = CommandString.indexOf(opreaList[i]);
				if (opPos >= 0) {
					oprea = i;
					break;
				}
			}
			if (oprea >= 0) {
				String p1 = CommandString.substring(dyPos + 1, opPos).trim();
				String p2 = CommandString.substring(opPos + 1,
						CommandString.length()).trim();
				int p1v = 0;
				int p2v = 0;
				p1v = getValue(p1);
				// A name that is missing or holds 0 falls back to integer parsing. Either way an
				// unparsable operand becomes 0.
				if (p1v == 0)
					p1v = toInt(p1);
				p2v = getValue(p2);
				if (p2v == 0)
					p2v = toInt(p2);
				int result = 0;
				switch (oprea) {
				case 0:
					result = p1v + p2v;
					break;
				case 1:
					result = p1v - p2v;
					break;
				case 2:
					result = p1v * p2v;
					break;
				case 3:
					// Division and modulo by zero leave result at 0.
					if (p2v != 0)
						result = p1v / p2v;
					break;
				case 4:
					if (p2v != 0)
						result = p1v % p2v;
					break;
				}
				set(v.name, result);
			} else {
				String vl = CommandString.substring(dyPos + 1,
						CommandString.length()).trim();
				if (isHave(vl) >= 0) {
					set(v.name, getValue(vl));
				} else {
					set(v.name, toInt(vl));
				}
			}
			break;
		}
		case '9':
			if (!ifProcess(getStringParam(CommandString, 1))) {
				// A false condition skips forward to the line "a". The loop starts at this '9'
				// line, so point stops on "a" and runScript's increment resumes just after it.
				for (int i = point; i < vCommand.size(); i++) {
					String cmd = (String) (String) vCommand.elementAt(i);
					if (cmd.compareTo("a") == 0)
						break;
					point++;
				}
			}
			break;
		case ';':
			scriptState = 5;
			point = vCommand.size();
			break;
		case '<':
			script_addNpc(getIntParam(CommandString, 1), getDir(getStringParam(
					CommandString, 2).toLowerCase()), getIntParam(
					CommandString, 3), getIntParam(CommandString, 4));
			break;
		case '=':
			script_scrollScreen(getIntParam(CommandString, 1),
					getIntParam(CommandString, 2), getIntParam(CommandString, 3));
			break;
		case '>':
			role.setDir(getDir(getStringParam(CommandString, 1).toLowerCase()));
			break;
		case '@':
			script_delNpc(getIntParam(CommandString, 1));
			break;
		case 'H':
			script_loadStart(getStringParam(CommandString, 1));
			break;
		case 'I':
			script_loadFinish();
			break;
		case 'M':
			script_loadPack(getStringParam(CommandString, 1));
			break;
		case 'P':
			game_keyPressed(getIntParam(CommandString, 1));
			break;
		case 'Q':
			game_keyReleased(getIntParam(CommandString, 1));
			break;
		case 'R':
			loadTimes = 0;
			sleepMax = getIntParam(CommandString, 1);
			sleepStart = System.currentTimeMillis();
			state = 22;
			scriptState = 4;
			break;
		case 'g':
			setExit(getIntParam(CommandString, 1), getIntParam(CommandString, 2));
			break;
		case 'h':
			setCellPass(getIntParam(CommandString, 1), getIntParam(
					CommandString, 2));
			break;
		case 'i':
			scrollScreenTo(getIntParam(CommandString, 1), getIntParam(
					CommandString, 2), getIntParam(CommandString, 3));
			break;
		case 'j':
			scrollScreenBack();
			break;
		}
		return true;
	}

	public void setExit(int x, int y) {
		exitX = x;
		exitY = y;
	}

	public void setCellPass(int x, int y) {
		int tempCellNum = x + y * width;
		for (int i = 0; i < MAX_LAYER; i++) {
			// The cell bytes follow a 4-byte header, two layers per cell. For example, x=3, y=2,
			// width=20 gives cell 43, so bytes 90 and 91.
			if (mapData[tempCellNum * 2 + i + 4] < 0) {
				mapData[tempCellNum * 2 + i + 4] *= -1;
			}
		}
	}

	public void scrollScreenTo(int cellX, int cellY, int speed) {
		// x and y are non-positive map offsets, so -x >> 4 is the 16-pixel cell at the view's left
		// edge. For example, x = -80 gives cell 5.
		CellXBak = -x >> 4;
		CellYBak = -y >> 4;
		int toX = cellX << 4;
		int toY = cellY << 4;
		script_scrollScreen(toX - (CellXBak << 4), toY - (CellYBak << 4), speed);
	}

	public void scrollScreenBack() {
		// scrollScreenTo overwrites the backup cells with the current view, so calling this twice
		// scrolls back to the cell reached before.
		scrollScreenTo(CellXBak, CellYBak, scrollSpeed);
	}

	public void script_scrollScreen(int offx, int offy, int speed) {
		scrollOffX = offx;
		scrollOffY = offy;
		scrollSpeed = speed;
		state = 15;
		animateStart(0x32);
		scriptState = 4;
	}

	public void animateStart(int aniID) {
		screenRepaint();
		aniState = aniID;
		animateRun = true;
		switch (aniID) {
		case 0x32:
			// Keys stay locked until animateFinish, which also resumes the script.
			kLOCK = true;
			break;
		}
	}

	public void animateRun() {
		animateTimes++;
		switch (aniState) {
		case 0x32:
			// Both offsets must be whole multiples of scrollSpeed. Otherwise they never reach 0
			// and the animation never finishes. For example, offset 40 at speed 16 goes 24, 8, -8,
			// 8 and repeats.
			if (scrollOffX > 0) {
				scrollOffX -= scrollSpeed;
				x -= scrollSpeed;
			}
			if (scrollOffX < 0) {
				scrollOffX += scrollSpeed;
				x += scrollSpeed;
			}
			if (scrollOffY > 0) {
				scrollOffY -= scrollSpeed;
				y -= scrollSpeed;
			}
			if (scrollOffY < 0) {
				scrollOffY += scrollSpeed;
				y += scrollSpeed;
			}
			if (scrollOffX == 0 && scrollOffY == 0)
				animateFinish(0x32);
			break;
		}
		screenRepaint();
	}

	public void animateFinish(int aniID) {
		animateRun = false;
		aniState = -1;
		switch (aniID) {
		case 0x32:
			kLOCK = false;
			state = 11;
			scriptState = 3;
			break;
		}
	}

	public int getDir(String nway) {
		int tway = (int) nway.charAt(0);
		// Lowercase 'l', 'r' and 'u' map to 2, 4 and 3. Anything else maps to 1.
		if (tway == 108)
			return 2;
		if (tway == 114)
			return 4;
		if (tway == 117)
			return 3;
		return 1;
	}

	public int getKeyDir(int w) {
		// Returns the paired code, 1↔3 and 2↔4. Unknown values give 1.
		switch (w) {
		case 1:
			return 3;
		case 2:
			return 4;
		case 3:
			return 1;
		case 4:
			return 2;
		}
		return 1;
	}

	public final boolean ifProcess(String express) {
		String vName = "";
		int sValue;
		int vValue = 0;
		String[] opreaList = { "<", "=", ">", "!" };
		int oprea = 0;
		int opPos = 0;
		// The first operator found in list order wins. A missing operator makes the condition
		// false, and an unknown variable reads as 0.
		for (int i = 0; i < opreaList.length; i++) {
			opPos = express.indexOf(opreaList[i]);
			if (opPos >= 0) {
				oprea = i;
				break;
			}
		}
		if (opPos < 0)
			return false;
		vName = express.substring(0, opPos);
		sValue = getValue(vName);
		vValue = toInt(express.substring(opPos + 1, express.length()));
		switch (oprea) {
		case 0:
			return (sValue < vValue);
		case 1:
			return (sValue == vValue);
		case 2:
			return (sValue > vValue);
		case 3:
			return (sValue != vValue);
		}
		return true;
	}

	public final int isHave(String vName) {
		// Variable names match case-insensitively.
		for (int i = 0; i < vVariable.size(); i++) {
			String sv = ((ScriptVariable) vVariable.elementAt(i)).name
					.toLowerCase();
			if (sv.compareTo(vName.toLowerCase()) == 0)
				return i;
		}
		return -1;
	}

	public final int getValue(String vName) {
		for (int i = 0; i < vVariable.size(); i++) {
			ScriptVariable sv = (ScriptVariable) vVariable.elementAt(i);
			String s1 = (String) sv.name.toLowerCase();
			if (s1.compareTo(vName.toLowerCase()) == 0)
				return sv.value;
		}
		return 0;
	}

	public final String getStringParam(String CommandStr, int Num) {
		try {
			// The command character is dropped and a comma is appended so the last field ends with
			// a separator. Fields are 1-based and a missing one gives null.
			String str = new String(CommandStr.substring(1,
					CommandStr.length()).trim());
			str += ",";
			return getField(str, Num, ",");
		} catch (Exception e) {
			return null;
		}
	}

	public final boolean getBooleanParam(String CommandStr, int Num) {
		try {
			if (getStringParam(CommandStr, Num).toLowerCase().compareTo("true") == 0)
				return true;
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public final int getIntParam(String CommandStr, int Num) {
		try {
			String vn = getStringParam(CommandStr, Num).trim();
			// A declared variable name takes precedence over a literal. A missing field ends up as
			// 0.
			if (isHave(vn) >= 0)
				return getValue(vn);
			return toInt(getStringParam(CommandStr, Num));
		} catch (Exception e) {
			return 0;
		}
	}

	public final void runScript() {
		if (scriptState == 3) {
			if (point < vCommand.size()) {
				try {
					// Any exception skips that command and point still advances. An undeclared
					// variable in get, set or '8' lands here, because elementAt(-1) throws.
					runCommand((String) vCommand.elementAt(point));
				} catch (Exception e) {
				}
				point++;
			} else {
				scriptState = 5;
				vCommand.removeAllElements();
			}
		}
	}

	public static String getField(String str, int fieldNo, String separatorChar) {
		int bi = beginIndexOfField(str, fieldNo, separatorChar);
		if (bi == -1) {
			return null;
		}
		return new String(str.substring(bi, endIndexOfField(str, fieldNo,
				separatorChar)));
	}

	public static int beginIndexOfField(String f, int n, String separatorChar) {
		if (n < 1) {
			return -1;
		}
		if (n == 1) {
			return 0;
		}
		// For "a,b,c," field 2, this returns 2 and endIndexOfField returns 3, giving "b".
		int j = 0, i = 1;
		do {
			j = f.indexOf(separatorChar, j);
			i++;
			if (j == -1)
				return -1;
			else
				j += separatorChar.length();
		} while (i != n);
		return j;
	}

	public static int endIndexOfField(String f, int n, String separatorChar) {
		if (n < 1) {
			return -1;
		}
		int i = 0, j = 0;
		while (true) {
			j = f.indexOf(separatorChar, j);
			i++;
			if (j == -1)
				return f.length();
			if (i == n)
				return j;
			else
				j += separatorChar.length();
		}

	}

	public static int toInt(String Value) {
		try {
			return Integer.valueOf(Value).intValue();
		} catch (Exception e) {
			return 0;
		}
	}

	protected void hideNotify() {
		// This keeps the saved state from being overwritten with 23 when hideNotify repeats.
		if (state != 23)
			notifyState = state;
		// Clearing the keys prevents movement from sticking while hidden.
		kSTAR = kRIGHT = kLEFT = kDOWN = kUP = false;
		state = 23;
		if (bgSound != null)
			bgSound.stop();
		else if (gbgSound != null)
			gbgSound.stop();
		repaint();
	}

	public void showNotify() {
	}

	public void showMyNotify() {
		state = notifyState;
		// Sound resumes only when optionData[0] is 1.
		if (bgSound != null && optionData[0] == 1)
			bgSound.start();
		else if (gbgSound != null && optionData[0] == 1)
			gbgSound.start();
		repaint();
	}

}
