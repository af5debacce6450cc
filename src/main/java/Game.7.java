import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This file is an excerpt of the Game class. It holds the paint routine for each game state,
// the direction and movement helpers for the role and sprites, and the cell and collision checks.
public class Game extends XCanvas implements Runnable {
	// main menu
	static final String[] TXT_MAINMENU = { "开始游戏", "音效：", "按键说明", "游戏帮助",
			"退出游戏" };
	static final String[] TXT_OPTION = { "开", "关" };
	static final String[] TXT_LOADING = { "加载中...", "加载中..", "加载中." };
	static final String[] TXT_SYSTEMMENU = { "返回游戏", "音效：", "按键说明", "退出游戏" };
	static byte state;
	static final Font font = Font.getFont(0, 0, Font.SIZE_LARGE);
	/**
	 * Direction codes in turning order. roleMove turns the role one slot along this ring per call,
	 * so neighbouring entries must be one turn apart.
	 */
	static byte[] waySort = { 3, 6, 4, 8, 1, 7, 2, 5 };
	static Pack sPack;
	Random rnd = new Random();

	static Image logoImg;
	static Image mainImg;
	static Image itemImg;
	static Image arImg;
	static Image help2Img;
	static Image adImg;
	static Image dsImg;
	static Image mmImage;
	static Image chooseItemImage;
	static Image ds2Img;

	static Image menuImg;
	
	int menuState;
	List aboutList;
	List menuList;
	
	static byte[] optionData = new byte[2];
	byte[] mapData;
	
	static Sprite role;
	static Sprite[] aSprite;
	static int x;
	static int y;
	String[] scriptFile;
	int width;
	int height;
	
	int nextCellID;
	boolean checkNextCell;
	boolean checkRoleHit;
	int loadTimes;
	int currentScriptCellID;
	int npcMax;
	int missionS;
	List systemMenu;
	List showMessageMenu;
	List missionSelectMenu;
	public static int scriptState;

	int cellid;
	int footX, footY, mapX, mapY;
	Sprite sp1;
	Sprite enemy;
	int yy;
	int nowID, endID, left_n = 0, right_n, startid;
	boolean isLeftRun;
	int flashMainTimes;

	public void paint(Graphics g) {
		g.setFont(font);
		switch (state) {
		// State 15 has no code of its own and falls through to the play-screen drawing below.
		case 15:

		case 22:
		case 18:
		case 11:
		case 17:
			try {
				g.setColor(0x0);
				g.fillRect(0, 0, gameWidth, gameHeight);

				rebuildBgImg();

				drawBg(g);

				g.setClip(0, 0, gameWidth, displayHeight);

				drawSprite(g);

				drawPar(g);

				drawFlySprite(g);

				drawBomb(g);

				drawBS(g);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Set again after the try so the bar and menu get the same clip even when a drawing
			// step above threw part way through.
			g.setClip(0, 0, gameWidth, displayHeight);

			drawBar(g);

			if (systemMenu != null) {
				systemMenu.draw(g);
			}
			break;
		case 13: // loading
			g.setColor(0x0);
			g.fillRect(0, 0, gameWidth, displayHeight);
			g.setColor(0, 255, 0);
			
			// For the first 500 frames the text switches between red and green each frame. After
			// that it stays green.
			if(flashMainTimes < 500){
				flashMainTimes++;
				if(flashMainTimes < 500 && flashMainTimes % 2 == 0){
					g.setColor(0xff0000);
				}
			}
			
			if(ds2Img != null){
				g.drawImage(ds2Img, 0, displayHeight - ds2Img.getHeight(),  Graphics.TOP | Graphics.LEFT);
			}

			// The offsets add up to -114, so the image and the text below sit 114 pixels above the
			// screen centre.
			drawImage(g, itemImg, (gameWidth - itemImg.getWidth()) / 2,
			(displayHeight - itemImg.getHeight()) / 2 + 80 + 6 - 170 - 30);
					
			

			// loading animation screen
			int w = font.stringWidth(TXT_LOADING[(loadTimes) % 3]);
			g.drawString(TXT_LOADING[(loadTimes) % 3], (gameWidth - w) / 2,
					(displayHeight - 20) / 2 + 80 + 6 - 170 - 30,
					Graphics.TOP | Graphics.LEFT);

			break;
		case 14: // message
			// showMessageMenu must be non-null in this state, since its y and height are read
			// before the null check below.
			g.setColor(0);

			g.fillRect(0, showMessageMenu.y - 5, gameWidth, showMessageMenu
					.getHeight());
			if (showMessageMenu != null) {
				showMessageMenu.draw(g);
			}

			if (adImg != null) {
				// Adding loadTimes % 2 makes this image bob by one pixel every frame.
				g.drawImage(adImg, gameWidth - 18, showMessageMenu.y
						+ showMessageMenu.getHeight() - 17 + loadTimes % 2,
						Graphics.TOP | Graphics.LEFT);
			}

			if (mmImage != null) {
				g.drawImage(mmImage, 9, showMessageMenu.y - 30, Graphics.TOP
						| Graphics.LEFT);
			}

			break;
		case 100: // logo
			if (loadTimes < 30) {
				g.setColor(0xffffff);
			} else {
				g.setColor(0xffffff);
			}
			g.fillRect(0, 0, gameWidth, displayHeight);

			if (logoImg != null) {
				g.drawImage(logoImg, gameWidth / 2, displayHeight / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			}

			break;
		case 101: // main menu
		case 103: // mission select
			g.setColor(255, 255, 255);

			if (mainImg != null) {
				g.drawImage(mainImg, 0, 0, Graphics.TOP | Graphics.LEFT);
			}

			if (menuImg != null) {
				int yy = gameHeight - 95 - 100;

				int ox = menuImg.getWidth() / 2;
				// The two menu halves start sliding in after frame 5 and each moves 2*vv*vv
				// pixels. At vv = 5 that is 50 pixels.
				if (loadTimes > 5) {
					int vv = loadTimes - 6;
					if ((-ox + vv * vv * 2) < (gameWidth - menuImg.getWidth()) >> 1) {
						drawTile(g, menuImg, -ox + vv * vv * 2, yy + 3 + 1, 0,
								71, 35);

						drawTile(g, menuImg, gameWidth - vv * vv * 2, yy + 3
								+ 1, 1, 71, 35);
					} else {
						// Shift binds looser than minus, so this x is (gameWidth - width) >> 1,
						// the centred position.
						g.drawImage(menuImg, gameWidth - menuImg.getWidth() >> 1,
								yy + 3 + 1, Graphics.TOP | Graphics.LEFT);

						if (menuList == null) {
							// The labels are copied so systemMenuRefrash can rewrite item 1
							// without touching TXT_MAINMENU.
							String[] main_menu = new String[TXT_MAINMENU.length];
							for (int i = 0; i < TXT_MAINMENU.length; i++)
								main_menu[i] = TXT_MAINMENU[i];

							menuList = new List(null, main_menu, 23, 105,
									TXT_MAINMENU.length, 1,
									font.stringWidth(TXT_MAINMENU[0]));

							// Called once the list exists so the sound item shows its current
							// on/off value.
							systemMenuRefrash();

							menuList.setVCenter();
							menuList.setFocus();
							menuList.labelStyle = 1;
							List.itemImg = itemImg;

							menuState = 0;
						}
					}
				}

				if (menuList != null) {
					drawRimString(g, menuList.items[menuList.getIndex()],
							(gameWidth - font
									.stringWidth(menuList.items[menuList
											.getIndex()])) / 2, yy
									+ (35 - fontHeight) / 2, 0, 0xffffff);
					// The left and right arrows blink by switching frames with loadTimes % 2. Each
					// is 16 by 9 pixels and sits 3 pixels from the text.
					drawTile(g, arImg, (gameWidth - font
							.stringWidth(menuList.items[menuList.getIndex()]))
							/ 2
							- 16 - 3, yy + (35 - fontHeight) / 2 + 6,
							loadTimes % 2, 16, 9);

					drawTile(g, arImg, (gameWidth + font
							.stringWidth(menuList.items[menuList.getIndex()]))
							/ 2
							+ 3, yy + (35 - fontHeight) / 2 + 6,
							2 + loadTimes % 2, 16, 9);
				}
			}
			g.setClip(0, 0, gameWidth, displayHeight);
			if (missionSelectMenu != null) {
				if (chooseItemImage != null) {
					g.drawImage(chooseItemImage, (gameWidth - chooseItemImage
							.getWidth()) / 2, (displayHeight - chooseItemImage
							.getHeight()) / 4, Graphics.TOP | Graphics.LEFT);
				}
				missionSelectMenu.draw(g);
			}
			break;
		case 102: // help
			if (help2Img != null) {
				g
						.drawImage(help2Img,
								(gameWidth - help2Img.getWidth()) / 2,
								displayHeight / 4, Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 104: // about
			g.setColor(0x0);
			g.fillRect(0, 0, gameWidth, displayHeight);
			aboutList.draw(g);
			break;
		case 23: // paused by an incoming call
			g.setColor(0x0);
			g.fillRect(0, 0, gameWidth, displayHeight);
			String[] ps = getStrings("游戏暂停\n按右软键返回\n\n如果您正在接电话，请挂断电话后返回游戏", gameWidth);
			for (int i = 0; i < ps.length; i++) {
				// Lines are 22 pixels apart and the block is centred vertically.
				drawRimString(g, ps[i], (gameWidth - font
						.stringWidth(ps[i])) / 2, (displayHeight-ps.length*22)/2
						+ i * 22, 0xffff00, 0);
			}

			break;

		case 21: // task completed
			g.setColor(0x0);
			g.fillRect(0, 0, gameWidth, displayHeight);
			if (dsImg != null) {
				g.drawImage(dsImg, gameWidth / 2, displayHeight
						- dsImg.getHeight() - 10, Graphics.HCENTER
						| Graphics.TOP);
			}
			drawRimString(g, "任务完成", (gameWidth - font
					.stringWidth("任务完成")) / 2, 60, 0x0, 0xffff00);
			// Below mission 5 the next level follows. Otherwise the final message is shown.
			if (missionS < 5) {
				drawRimString(g, "准备下一关", (gameWidth - font
						.stringWidth("准备下一关")) / 2, 85, 0x0, 0xffff00);
			} else {
				drawRimString(g, "全部摧毁敌方根据地", (gameWidth - font
						.stringWidth("全部摧毁敌方根据地")) / 2, 85, 0x0, 0xffff00);
			}

			break;
		}
	}
	
	public int getDirIndex(int way) {
		for (int i = 0; i < waySort.length; i++) {
			if (way == waySort[i]) {
				return i;
			}
		}
		// An unknown way gives 0, the same index as direction 3.
		return 0;
	}

	public void roleMove(int way) {
		int oldWay = role.currentDir;
		role.setKeyDir(way);
		role.aimDir = Sprite.getKeyDir(way);

		// Cells are 16 pixels square. This is the cell under the centre of the role's foot box.
		cellid = (((role.mapy + role.footY + (role.footHeight >> 1)) >> 4) * width)
				+ ((role.mapx + role.footX + (role.footWidth >> 1)) >> 4);
		int s_id = isHaveScript(cellid);
		// A script starts only when the role enters a new script cell while scriptState is 5.
		// currentScriptCellID is updated on every call, so standing still never reloads it.
		if (s_id != -1 && currentScriptCellID != cellid
				&& scriptState == 5) {
			loadCommandList(sPack, "/" + scriptFile[s_id]);
			scriptState = 3;
		}
		currentScriptCellID = cellid;

		// Only ways 1 to 4 move the role. Larger ways only turn it.
		if (way <= 4) {
			role.oldWay = way;
			if (spriteCanMove(role)) {
				roleMoveWay(way);
			}
		}

		// Restored so the turn below starts from the facing held before setKeyDir.
		role.currentDir = oldWay;
		
		if (role.currentDir == Sprite.getKeyDir(way)) {
			return;
		}

		nowID = 0;
		endID = 0;

		for (int i = 0; i < waySort.length; i++) {
			if (waySort[i] == role.currentDir) {
				nowID = i;
			}
			if (waySort[i] == Sprite.getKeyDir(way)) {
				endID = i;
			}
		}

		isLeftRun = false;
		left_n = 0;
		right_n = 0;
		startid = nowID;
		// left_n counts forward steps around the ring from nowID to endID. More than 4 means going
		// backward is shorter: from index 0 to 6 is 6 steps forward, so one step back to 7 is
		// taken. A distance of exactly 4 turns forward.
		while (startid != endID) {
			if (++startid >= waySort.length) {
				startid = 0;
			}
			left_n++;
		}

		if (left_n > 4) {
			isLeftRun = true;
		}

		if (isLeftRun) {
			if (nowID > 0) {
				nowID--;
			} else {
				nowID = waySort.length - 1;
			}
		} else {
			if ((nowID + 1) < waySort.length) {
				nowID++;
			} else {
				nowID = 0;
			}
		}

		role.setDir(waySort[nowID]);
	}

	public boolean spriteCanMove(Sprite spr) {
		// Flying sprites ignore terrain, map bounds and other sprites.
		if (spr.isFly == 1){
			return true;
		}
		
		nextCellID = -1;
		checkNextCell = false;
		checkRoleHit = false;

		cellid = 0;
		footX = spr.mapx + spr.footX;
		footY = spr.mapy + spr.footY;

		mapX = spr.mapx;
		mapY = spr.mapy;

		// Probes the position one step ahead. Diagonals here move the full stepSize on both axes.
		switch (spr.currentDir) {
		case 1:
			footY += spr.stepSize;

			mapY += spr.stepSize;
			break;
		case 2:
			footX -= spr.stepSize;

			mapX -= spr.stepSize;
			break;
		case 3:
			footY -= spr.stepSize;

			mapY -= spr.stepSize;
			break;
		case 4:
			footX += spr.stepSize;

			mapX += spr.stepSize;
			break;
		case 5:
			footY -= spr.stepSize;

			mapY -= spr.stepSize;

			footX -= spr.stepSize;

			mapX -= spr.stepSize;
			break;
		case 6:
			footY -= spr.stepSize;

			mapY -= spr.stepSize;

			footX += spr.stepSize;

			mapX += spr.stepSize;
			break;
		case 7:
			footX -= spr.stepSize;

			mapX -= spr.stepSize;

			footY += spr.stepSize;

			mapY += spr.stepSize;
			break;
		case 8:
			footX += spr.stepSize;

			mapX += spr.stepSize;

			footY += spr.stepSize;

			mapY += spr.stepSize;
			break;
		}

		// Map size in pixels is width << 4 by height << 4. The sprite box must stay strictly
		// inside it.
		if (mapX < 0 || mapY < 0 || mapX + spr.width >= (width << 4)
				|| mapY + spr.height >= (height << 4)) {
			return false;
		}

		// Sprites with resourceID 10 only keep to the map bounds and skip the tile and sprite
		// checks.
		if (spr.resourceID == 10) {
			checkNextCell = false;
			return true;
		}
		
		// Nine points of the foot box are tested: edge midpoints, corners and centre. On the first
		// blocked point, nextCellID holds that cell and checkNextCell is true.
		cellid = getCellID(footX + (spr.footWidth >> 1), footY);
		nextCellID = cellid;
		if (!isCellPass(cellid)) {
			checkNextCell = true;
			return false;
		}

		cellid = getCellID(footX + (spr.footWidth >> 1), footY + spr.footHeight);
		nextCellID = cellid;
		if (!isCellPass(cellid)) {
			checkNextCell = true;
			return false;
		}

		cellid = getCellID(footX, footY + (spr.footHeight >> 1));
		nextCellID = cellid;
		if (!isCellPass(cellid)) {
			checkNextCell = true;
			return false;
		}

		cellid = getCellID(footX + spr.footWidth, footY + (spr.footHeight >> 1));
		nextCellID = cellid;
		if (!isCellPass(cellid)) {
			checkNextCell = true;
			return false;
		}

		cellid = getCellID(footX, footY);
		nextCellID = cellid;
		if (!isCellPass(cellid)) {
			checkNextCell = true;
			return false;
		}

		cellid = getCellID(footX + spr.footWidth, footY);
		nextCellID = cellid;
		if (!isCellPass(cellid)) {
			checkNextCell = true;
			return false;
		}

		cellid = getCellID(footX + spr.footWidth, footY + spr.footHeight);
		nextCellID = cellid;
		if (!isCellPass(cellid)) {
			checkNextCell = true;
			return false;
		}

		cellid = getCellID(footX, footY + spr.footHeight);
		nextCellID = cellid;
		if (!isCellPass(cellid)) {
			checkNextCell = true;
			return false;
		}

		cellid = getCellID(footX + (spr.footWidth >> 1), footY
				+ (spr.footHeight >> 1));
		nextCellID = cellid;
		if (!isCellPass(cellid)) {
			checkNextCell = true;
			return false;
		}

		/** check sprite coll */
		boolean notCollision = true;
		
		// An exception while scanning sprites is swallowed and the move is allowed.
		try {
			// Index 0 is treated as the role (checkRoleHit). npcMax is the last index checked,
			// inclusive. Only sprites within 5 cells across and 4 cells up or down are tested.
			for (int i = 0; i < npcMax + 1; i++) {
				sp1 = aSprite[i];

				if (sp1 == null || sp1.isFly == 1) {
					continue;
				}

				int w1 = Math.abs(sp1.mapx - spr.mapx) >> 4;
				int h1 = Math.abs(sp1.mapy - spr.mapy) >> 4;
				if (sp1.ID != spr.ID && (w1 < 5 && h1 < 4)) {
					if (sp1.collision(footX, footY)) {
						notCollision = false;
					} else if (sp1.collision(footX + spr.footWidth, footY)) {
						notCollision = false;
					} else if (sp1.collision(footX, footY + spr.footHeight)) {
						notCollision = false;
					} else if (sp1.collision(footX + spr.footWidth, footY
							+ spr.footHeight)) {
						notCollision = false;
					} else if (sp1.collision(footX + (spr.footWidth >> 1), footY
							+ (spr.footHeight >> 1))) {
						notCollision = false;
					} else if (sp1.collision(footX + (spr.footWidth >> 1), footY)) {
						notCollision = false;
					} else if (sp1.collision(footX + (spr.footWidth >> 1), footY
							+ spr.footHeight)) {
						notCollision = false;
					} else if (sp1.collision(footX, footY
							+ (spr.footHeight >> 1))) {
						notCollision = false;
					} else if (sp1.collision(footX + spr.footWidth, footY
							+ (spr.footHeight >> 1))) {
						notCollision = false;
					}

					// Sprites with resourceID 16 also test quarter points on the top and bottom
					// edges.
					if (spr.resourceID == 16) {

						if (sp1.collision(footX + (spr.footWidth >> 2), footY)) {
							notCollision = false;
						} else if (sp1.collision(footX + 3 * (spr.footWidth >> 2), footY)) {
							notCollision = false;
						} else if (sp1.collision(footX + (spr.footWidth >> 2), footY
								+ spr.footHeight)) {
							notCollision = false;
						} else if (sp1.collision(footX + 3 * (spr.footWidth >> 2), footY
								+ spr.footHeight)) {
							notCollision = false;
						}
					}

					// The first colliding sprite decides the result, and later sprites are not
					// checked.
					if (!notCollision) {
						if (spr.type != 1) {
							if (i == 0 && spr.hp > 0) {
								checkRoleHit = true;
								if (spr.isCheckCollision == 1) {
									enemyDropHp(spr, role.attack, 1);
									if(spr.attack != 0){
										roleDropHp(spr.attack);
									}
								}
							}
						}

						if (spr.type == 1) {
							enemy = aSprite[i];
							if (enemy != null) {
								if (enemy.isCheckCollision == 1) {
									enemyDropHp(enemy, role.attack, 1);
									if(enemy.attack != 0){
										roleDropHp(enemy.attack);
									}
								} else { // item
									// Picking up resourceID 5 removes it by dealing its full
									// maxHp, and the move goes on.
									if(enemy.resourceID == 5){
										enemyDropHp(enemy, enemy.maxHp, 0);
										script_showMessage("得到一架电台", 1000, false);
										return true;
									}
								}
							}
						}

						if (spr.type != 1) {
							// Two moving sprites that are not type 1 may pass through each other.
							if (spr.isMove == 1 && sp1.type != 1
									&& sp1.isMove == 1) {
								return true;
							}
						}
						
						return false;
					}
				}
			}
		} catch (Exception e) {

		}
		
		return true;
	}
	
	public void systemMenuRefrash() {
		String open_s = TXT_OPTION[0];
		
		// A value of 0 in optionData[0] means sound off. Item 1 of both menus is the sound entry.
		if (optionData[0] == (byte)0) {
			open_s = TXT_OPTION[1];
		}
		
		if(systemMenu != null){
			systemMenu.items[1] = TXT_SYSTEMMENU[1] + open_s;
		}
		
		if(menuList != null){
			menuList.items[1] = TXT_MAINMENU[1] + open_s;
		}
	}

	public void changeWay(Sprite spr, int n) {
		int rndWay = 0;
		int newWay = 0;
		// n must not be 0. The sprite always turns: +1 by default, and only when the 1-in-n draw
		// hits can a coin toss pick +3. Example: currentDir 4 with rndWay 1 gives 7, wrapped to
		// ((7 - 1) & 3) + 1 = 3.
		if (rnd.nextInt() % n == 0) {
			rndWay = Math.abs(rnd.nextInt() & 1);
		}

		newWay = spr.currentDir + 2 * rndWay + 1;

		if (newWay > 4) {
			newWay = ((newWay - 1) & 3) + 1;
		}

		spr.setDir(newWay);
	}

	// sprite move only one step everytime
	public void npcMove(Sprite spr) {
		// Does no terrain or collision check of its own. Diagonals move stepSize - 1 per axis, or
		// stepSize + 2 for resourceID 10.
		if (spr.isMove != 1) {
			return;
		}

		switch (spr.currentDir) {
		case 3:
			spr.mapy -= spr.stepSize;
			break;
		case 1:
			spr.mapy += spr.stepSize;
			break;
		case 2:
			spr.mapx -= spr.stepSize;
			break;
		case 4:
			spr.mapx += spr.stepSize;
			break;
		case 5:
			if (spr.resourceID == 10) {
				spr.mapx -= (spr.stepSize + 2);
				spr.mapy -= (spr.stepSize + 2);
			} else {
				spr.mapx -= spr.stepSize - 1;
				spr.mapy -= spr.stepSize - 1;
			}
			break;
		case 6:
			if (spr.resourceID == 10) {
				spr.mapx += (spr.stepSize + 2);
				spr.mapy -= (spr.stepSize + 2);
			} else {
				spr.mapx += spr.stepSize - 1;
				spr.mapy -= spr.stepSize - 1;
			}
			break;
		case 7:
			if (spr.resourceID == 10) {
				spr.mapx -= (spr.stepSize + 2);
				spr.mapy += (spr.stepSize + 2);
			} else {
				spr.mapx -= spr.stepSize - 1;
				spr.mapy += spr.stepSize - 1;
			}
			break;
		case 8:
			if (spr.resourceID == 10) {
				spr.mapx += (spr.stepSize + 2);
				spr.mapy += (spr.stepSize + 2);
			} else {
				spr.mapx += spr.stepSize - 1;
				spr.mapy += spr.stepSize - 1;
			}
			break;
		}

		// currentStep cycles from 0 to dirFrame - 1.
		if (++spr.currentStep >= spr.dirFrame) {
			spr.currentStep = 0;
		}
	}

	// is the cell is walkable
	public boolean isCellPass(int cellid) {

		// if is can't walk cell
		if (mapData[cellid * 2 + 4] <= 0) {
			// Cell bytes start at offset 4, two per cell, so cellid must lie inside the map. A
			// first byte of 0 or less blocks. Java bytes are signed, so stored values of 128 or
			// more read as negative.
			return false;
		}

		// blocked when the cell's second byte is negative
		if (mapData[cellid * 2 + 5] < 0) {
			return false;
		}

		return true;
	}

	// get the cell at the given map position
	public int getCellID(int mx, int my) {
		// Example: (40, 35) gives row 2, column 2, cell 2 * width + 2.
		return ((my >> 4) * width + (mx >> 4));
	}

	// is the sprite inside the visible screen area
	public boolean isSpriteAtScreen(Sprite spr) {
		// x and y are the negated scroll offset, so (-x, -y) is the map point at the screen's
		// top-left. Height uses gameHeight, and a sprite only touching an edge counts as off
		// screen.
		if (spr.mapx + spr.width > -x && spr.mapy + spr.height > -y
				&& spr.mapx < -x + gameWidth
				&& spr.mapy < -y + gameHeight) {
			return true;
		}
		return false;
	}

}
