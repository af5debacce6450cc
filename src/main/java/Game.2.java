import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends XCanvas implements Runnable {
	
	static byte state;
	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	static byte[] waySort = { 3, 6, 4, 8, 1, 7, 2, 5 };
	public static int interval;//速度总控
	static Pack mPack, sPack,cPack;
	static Image logoImg, dsImg, ds2Img;
	List aboutList;
	List menuList;
	int sleepMax;
	long sleepStart;
	
	static Sprite role;// 主角

	static Sprite[] aSprite;// 所有精灵列表
	int width,height; // 地图宽度、高度
	int loadTimes;
	int npcMax,blt1Nums,blt8Nums,blt9Nums,blt10Nums,life;
	Image[] bltImage;
	byte[] bltYB,bltTrack,bltThrough,bltBroke;
	// /=============================粒子子弹参数表===========================\
	static byte PAR_MAX = 50;// 子弹总数
	static boolean[] parActive = new boolean[PAR_MAX]; // 是否在动
	static int[] parX = new int[PAR_MAX], parY = new int[PAR_MAX];// 子弹x坐标y坐标
	static Image[] parImage = new Image[PAR_MAX]; // 子弹图片
	static byte[] parWay = new byte[PAR_MAX];// 子弹方向
	static byte[] parSpeed = new byte[PAR_MAX];// 子弹移动速度
	static byte[] parSteps = new byte[PAR_MAX]; // 总共移动多少步
	static int[] parAttack = new int[PAR_MAX]; // 子弹攻击力
	static byte[] parType = new byte[PAR_MAX]; // 发射方类型,0为主角发射，其余为怪物发射
	static int[] parTimes = new int[PAR_MAX]; // 子弹已移动步数
	static int[] parBltID = new int[PAR_MAX]; // 子弹种类编号
	static boolean[] parOdd = new boolean[PAR_MAX]; // 子弹发射单双数编号

	// /========================================end===================================$
	static int BKBLT_MAX = 10;//可容许破碎子弹碰撞数目
	int brokeBltID[] = new int[BKBLT_MAX];

	int brokeBltIndex;
	boolean animateRun;
	int[] sprAtScreenID=new int[50];
	int sprAtScreenNum=0;
	
	
	int tankParX=0;
	List showMessageMenu;
	int messageSleepTime;	
	int messageTimes;
	public static int scriptState;
	Sprite spr;
	int offx, offy;
	int xx, yy;
	int absXX, absYY;
	int nowID, endID;
	int left_n = 0;
	int right_n;
	int startid;
	boolean isLeftRun;
	boolean bBS;

	private void parUpdate() {
		brokeBltIndex = 0;
		offx = 0;
		offy = 0;
		// 子弹走动
		for (int i = 0; i < PAR_MAX; i++) {
			if (parActive[i]) {
				// 取子弹中心点
				offx = parImage[i].getHeight() / 2;
				offy = parImage[i].getHeight() / 2;
				// 超出时间
				if (parTimes[i] >= parSteps[i]) {
					parActive[i] = false;
					switch (parBltID[i]) {
					case 1:
						blt1Nums--;
						break;
					case 8:
						blt8Nums--;
						break;
					case 9:
						blt9Nums--;
						break;
					case 10:
						blt10Nums--;
						break;
					}
					if (bltYB[parBltID[i]]!= 0) {// 如果子弹可爆炸
						createBomb(parX[i] + offx - 12, parY[i] + offy - 12,1);
					}
				} else {
					//	可破碎子弹
					if (bltBroke[parBltID[i]] == 1 && brokeBltIndex < BKBLT_MAX) {
						brokeBltID[brokeBltIndex] = i;
						brokeBltIndex++;
					}

					parTimes[i]++;
					switch (parWay[i]) {
					case 1://向下
						parY[i] += parSpeed[i];
						break;
					case 2://向左
						parX[i] -= parSpeed[i];
						break;
					case 3://向上
						parY[i] -= parSpeed[i];
						break;
					case 4://向右
						parX[i] += parSpeed[i];
						break;
					// Diagonal ways move speed-2 on each axis. Example: speed 6 moves 4 across and
					// 4 down.
					case 5:
						parY[i]-=parSpeed[i]-2;
						parX[i]-=parSpeed[i]-2;
						break;
					case 6:
						parY[i]-=parSpeed[i]-2;
						parX[i]+=parSpeed[i]-2;
						break;
					case 7:
						parY[i]+=parSpeed[i]-2;
						parX[i]-=parSpeed[i]-2;
						break;
					case 8:
						parX[i]+=parSpeed[i]-2;
						parY[i]+=parSpeed[i]-2;
						break;
					
					}
					
					// The scythe does not fly freely. Each tick it is snapped back beside the role
					// in the role's facing. parOdd picks one of two blades, 17 px apart sideways
					// or 15 px apart vertically.
					if (parBltID[i] == 10) {//如果是镰刀
						switch (role.currentDir) {
						case 1:
							if (parOdd[i]) {
								parX[i] = role.mapx + 2;
								parY[i] = role.mapy
										+ (role.height - bltImage[10]
												.getHeight()) / 2;
							} else {
								parX[i] = role.mapx + 2 + 17;
								parY[i] = role.mapy
										+ (role.height - bltImage[10]
												.getHeight()) / 2;
							}
							parWay[i] = 1;
							break;
						case 2:
							if (parOdd[i]) {
								parX[i] = role.mapx
										+ (role.width - bltImage[9]
												.getHeight()) / 2;
								parY[i] = role.mapy + 2;
							} else {
								parX[i] = role.mapx
										+ (role.width - bltImage[9]
												.getHeight()) / 2;
								parY[i] = role.mapy + 2 + 15;
							}
							parWay[i] = 2;
							break;
						case 3:
							if (parOdd[i]) {
								parX[i] = role.mapx + 2;
								parY[i] = role.mapy
										+ (role.height - bltImage[10]
												.getHeight()) / 2;
							} else {
								parX[i] = role.mapx + 2 + 17;
								parY[i] = role.mapy
										+ (role.height - bltImage[10]
												.getHeight()) / 2;
							}
							parWay[i] = 3;
							break;
						case 4:
							if (parOdd[i]) {
								parX[i] = role.mapx
										+ (role.width - bltImage[9]
												.getHeight()) / 2;
								parY[i] = role.mapy + 2;
							} else {
								parX[i] = role.mapx
										+ (role.width - bltImage[9]
												.getHeight()) / 2;
								parY[i] = role.mapy + 2 + 15;
							}
							parWay[i] = 4;
							break;
						}
					}else{
					//追踪弹头
					if (bltTrack[parBltID[i]] == 1&&parTimes[i]%3==0) {//如果是追踪弹头,每移动三次跟踪一次
					byte tempNextWay = 0;
					int xx = parX[i] - role.mapx;
					int yy = parY[i] - role.mapy;
					int absXX = Math.abs(xx);
					int absYY = Math.abs(yy);
					//归8个方向
					if (xx >= 0) {
						if (yy >= 0) {
							if (absXX >= absYY * 3) { // 左
								tempNextWay = 2;
							} else if (absYY >= absXX * 3) {// 上
								tempNextWay = 3;
							} else {
								tempNextWay = 5;// 左上
							}
						} else {
							if (absXX >= absYY * 3) { // 左
								tempNextWay = 2;
							} else if (absYY >= absXX * 3) {// 下
								tempNextWay = 1;
							} else {
								tempNextWay = 7;// 左下
							}
						}
					} else {
						if (yy >= 0) {
							if (absXX >= absYY * 3) { // 右
								tempNextWay = 4;
							} else if (absYY >= absXX * 3) {// 上
								tempNextWay = 3;
							} else {
								tempNextWay = 6;// 右上
							}
						} else {
							if (absXX >= absYY * 3) { // 右
								tempNextWay = 4;
							} else if (absYY >= absXX * 3) {// 下
								tempNextWay = 1;
							} else {
								tempNextWay = 8;// 右下
							}
						}
					}
					nowID = 0;
					endID = 0;
					// waySort lists the eight directions clockwise from up (up, up-right, right,
					// down-right, down, down-left, left, up-left), so neighbouring slots are
					// 45-degree turns.
					for (int j = 0; j < waySort.length; j++) {
						if (waySort[j] == parWay[i])
							nowID = j;
						if (waySort[j] == tempNextWay)
							endID = j;
					}
					isLeftRun = false;
					left_n = 0;
					right_n = 0;
					startid = nowID;
					// Counts clockwise steps from the current slot to the target. More than four
					// means the counter-clockwise way is shorter. Example: up (slot 0) to left
					// (slot 6) is 6 steps, so the bullet turns to slot 7, up-left.
					while (startid != endID) {
						startid++;
						if (startid >= waySort.length)
							startid = 0;
						left_n++;
					}
					if (left_n > 4)
						isLeftRun = true;
					if (isLeftRun) {
						if (nowID > 0)
							nowID--;
						else
							nowID = waySort.length - 1;
					} else {
						if (nowID + 1 < waySort.length)
							nowID++;
						else
							nowID = 0;
					}
					// A tracking bullet turns only one slot per check, so a full reversal takes
					// several checks.
					parWay[i] = waySort[nowID];
				}
				}
					// 非穿透子弹撞到不可通过的格子
					if (bltThrough[parBltID[i]]== 0&& parX[i] > 0&& parX[i] < (width << 4)
							&& parY[i] > 0 && parY[i] < (height << 4)	&& !isCellPass((parX[i] >> 4)	+ (parY[i] >> 4)* width)) 
						parActive[i] = false;	
				
					if(parType[i]==0){
						if(sprAtScreenNum>1){
							spr=null;
							// Slot 0 of sprAtScreenID is the role, so enemies start at 1.
							for (int j = 1;j< sprAtScreenNum; j++) {
								spr=aSprite[sprAtScreenID[ j]];
								if (spr != null ) {
									if(spr.isCheckAttack == 1){
									// 如果子弹是镰刀
									if (parBltID[i] == 10) {
										switch (parWay[i]) {
										case 1:
											if (spr.mapx + spr.footX < parX[i]+ offx&& spr.mapx+ spr.footX+ spr.footWidth > parX[i]+ offx
													&& spr.mapy + spr.footY > parY[i]+ offy) {
												createBomb(parX[i], spr.mapy+ spr.footY+ (spr.footHeight >> 1),0);
												enemyDropHp(spr, parAttack[i],
														0);
											}
											break;
										case 2:
											if (spr.mapy + spr.footY < parY[i]+ offy&& spr.mapy+ spr.footY+ spr.footHeight > parY[i]+ offy
													&& spr.mapx + spr.footX < parX[i]+ offx) {
												createBomb(spr.mapx + spr.footX+ (spr.footWidth >> 1), parY[i],0);
												enemyDropHp(spr, parAttack[i],
														0);
											}
											break;
										case 3:
											if (spr.mapx + spr.footX < parX[i]+ offx&& spr.mapx+ spr.footX+ spr.footWidth > parX[i]+ offx
													&& spr.mapy + spr.footY < parY[i]+ offy) {
												createBomb(parX[i], spr.mapy+ spr.footY+ (spr.footHeight >> 1),0);
												enemyDropHp(spr, parAttack[i],
														0);
											}
											break;
										case 4:
											if (spr.mapy + spr.footY < parY[i]+ offy&& spr.mapy+ spr.footY+ spr.footHeight > parY[i]+ offy
													&& spr.mapx + spr.footX > parX[i]+ offx) {
												createBomb(spr.mapx + spr.footX+ (spr.footWidth >> 1), parY[i],0);
												enemyDropHp(spr, parAttack[i],
														0);
											}
											break;
										}
									} else {
										if (parX[i] + offx > spr.mapx+ spr.footX
												&& parX[i] + offx < spr.mapx
														+ spr.footX + spr.footWidth
												&& parY[i] + offy > spr.mapy
														+ spr.footY
												&& parY[i] + offy < spr.mapy
														+ spr.footY + spr.footHeight) {
											parActive[i] = false;
											enemyDropHp(spr, parAttack[i], 0);
											createBomb(parX[i], parY[i],0);
											switch (parBltID[i]) {
											case 1:
												blt1Nums--;
												break;
											case 8:
												blt8Nums--;
												break;
											case 9:
												blt9Nums--;
												break;
											case 10:
												blt10Nums--;
												break;
											}
											// Returning here ends parUpdate. Later bullets do not
											// move this tick, and the breakable-bullet pass is
											// skipped.
											return;
										}
									}
									}
									spr=null;
								}
							}
						}
					} else {
						// With "tb" set, type-5 bullets test against tankParX instead of their own
						// x. They hit only after 5 steps and are not removed on a hit.
						if(parBltID[i]==5 &&getValue("tb")==1){
							if (role.hp > 0&&parTimes[i]>=5 && role.mapx + role.footX <  tankParX+ offx
									&& role.mapx + role.footX + role.footWidth >  tankParX+ offx
									&& role.mapy + role.footY > parY[i] + offy) {
								createBomb(tankParX, role.mapy+ role.footY,0);
								roleDropHp(parAttack[i]);
							}
								
						}else{
						// 主角碰撞判断
						if (role.hp > 0&&parX[i] + offx > role.mapx + role.footX
								&& parX[i] + offx < role.mapx + role.footX
										+ role.footWidth
								&& parY[i] + offy > role.mapy + role.footY
								&& parY[i] + offy < role.mapy + role.footY
										+ role.footHeight) {
							// During the first 20 ticks of showTimes, a touching bullet is neither
							// removed nor the rest of the update run.
							if (role.showTimes < 20)// 无敌时间
								return;
							createBomb(parX[i] + offx - 12, parY[i] + offy - 12,0);
							parActive[i] = false;
							roleDropHp(parAttack[i]);
						}
						}
					}
				}
			}
		}
				 
		// 主角子弹与可破碎子弹碰撞
		for (int i = 0; i < PAR_MAX; i++) {
			if (parActive[i]) {
				offx = parImage[i].getHeight() / 2;
				offy = parImage[i].getHeight() / 2;
				if(parType[i] == 0)
				if (brokeBltIndex > 0) {
					for (int k = 0; k < brokeBltIndex; k++) {
						if (parActive[brokeBltID[k]]) {
							// 如果子弹是镰刀
							if (parBltID[i] == 10) {
								switch (parWay[i]) {
								case 1:
									if (parX[brokeBltID[k]] < parX[i]+ offx
											&& parX[brokeBltID[k]]
													+ 13 > parX[i]
													+ offx
											&& parY[brokeBltID[k]] > parY[i]
													+ offy) {
										createBomb(parX[i], parY[brokeBltID[k]]
												+ 6,0);
										parActive[brokeBltID[k]] = false;
									}
									break;
								case 2:
									if (parY[brokeBltID[k]] < parY[i]+ offy
											&& parY[brokeBltID[k]]+ 13 > parY[i]+ offy
											&& parX[brokeBltID[k]] < parX[i]+ offx) {
										createBomb(parX[brokeBltID[k]] + 6, parY[i],0);
										parActive[brokeBltID[k]] = false;
									}
									break;
								case 3:
									if (parX[brokeBltID[k]] < parX[i]+ offx
											&& parX[brokeBltID[k]]+ 13 > parX[i]+ offx
											&& parY[brokeBltID[k]]< parY[i]+ offy) {
										createBomb(parX[i], parY[brokeBltID[k]] + 6,0);
										parActive[brokeBltID[k]] = false;
									}
									break;
								case 4:
									if (parY[brokeBltID[k]] < parY[i]+ offy
											&& parY[brokeBltID[k]]+ 13 > parY[i]+ offy
											&& parX[brokeBltID[k]] > parX[i]+ offx) {
										createBomb(parX[brokeBltID[k]] + 6, parY[i],0);
										parActive[brokeBltID[k]] = false;
									}
									break;
								}
							} else {
								if (parX[i] + offx > parX[brokeBltID[k]]
										&& parX[i] + offx < parX[brokeBltID[k]]
												+ 13
										&& parY[i] + offy > parY[brokeBltID[k]]
										&& parY[i] + offy < parY[brokeBltID[k]]
												+ 13) {
									parActive[i] = false;
									createBomb(parX[i], parY[i],0);
									parActive[brokeBltID[k]] = false;
									switch (parBltID[i]) {
									case 1:
										blt1Nums--;
										break;
									case 8:
										blt8Nums--;
										break;
									case 9:
										blt9Nums--;
										break;
									case 10:
										blt10Nums--;
										break;
									}
									return;
								}
							}
						}
					}
				}
			}
		}
	}

	private void enemyDropHp(Sprite spr, int dhp, int type) {
		spr.hp -= dhp;
		// 如果没血
		if (spr.hp <= 0) {
			if(spr.fightEndScript!=null){
			// The script is run only when the text after its first "." field is exactly ".s".
			// Example: "a.s" splits into "a" and ".s". A blank or one-character script gives an
			// explosion instead, and a null script gives neither.
			if (spr.fightEndScript.trim().length() > 1) {
				String str = getField(spr.fightEndScript, 1, ".");
				String str1 = spr.fightEndScript.substring(str.length(),
						spr.fightEndScript.length());
				if (str1.compareTo(".s") == 0)
					loadCommandList(sPack,spr.fightEndScript);
			} else {// 爆炸
				if (spr.resourceID == 11 || spr.resourceID == 13||spr.resourceID == 15)
					createBomb(spr.mapx, spr.mapy, 2);// 大爆炸
				else
					createBomb(spr.mapx, spr.mapy, 1);
			}
			}
			if (spr.resourceID == 11) {
				script_addNpc(4, 1,(spr.mapx >> 4) + 1, (spr.mapy >> 4) + 3);
				
				if (get("s") == 21)
					script_addNpc(5, 1,(spr.mapx >> 4) + 1, (spr.mapy >> 4) + 2);
			} 
			// Clearing the slot makes every later loop skip this sprite, including the rest of the
			// current bullet pass.
			aSprite[spr.ID] = null;
			
		}
	}

	private void roleDropHp(int dhp) {
		// Damage applies only when showTimes is above 20. At exactly 20, parUpdate removes the
		// bullet but no hp is lost.
		if(role.showTimes>20)// 无敌时间内不掉血
		role.hp -=dhp;
		if (role.hp <= 0) {
			 // State 17 is handled once in run(): it spends a life, then either respawns or shows
			 // the failure message.
			 state=17;loadTimes=0;role.showTimes=0;
		}
	}

	private void newLife() {
		// 重置
		role.showTimes = 0;
		role.hp=role.maxHp;
		state = 11;
	}

	private void gameKernel() {
		// State 15 freezes movement, AI and bullets, but animation and repainting still run.
		if (state != 15) {
			roleMoveUpdate();
		
			SoundThread.playTimes++;
			// Rebuilt each tick before parUpdate, which only tests sprites listed here.
			sprAtScreenNum=1;
			sprAtScreenID[0]=0;
			spr = null;
			for (int i = 1; i < npcMax+1; i++) {
				spr=aSprite[i];
				if (spr != null && isSpriteAtScreen(spr)) {
					sprAtScreenID[sprAtScreenNum]=i;
					sprAtScreenNum++;
					npcAI( spr );
				}
			}
			parUpdate();
			// While bBS is set, every on-screen attackable sprite loses 10 hp per tick.
			if(bBS){
				for (int j = 1;j< sprAtScreenNum; j++) {
					if(aSprite[sprAtScreenID[ j]]!=null&&aSprite[ sprAtScreenID[j]].isCheckAttack==1){
						enemyDropHp(aSprite[sprAtScreenID[j]], 10, 0);
					}
				}
			}
		}
		
		if (animateRun&&state!=13){
			animateRun();
		}
		// While an animation runs it owns drawing, so the normal repaint is skipped.
		if(!animateRun){
			screenRepaint();
		}
	}

	public void run() {
		// The loop stops when state goes negative. loadTimes counts frames and is the timer for
		// states 100 and 21.
		while (state >= 0) {
			long r = System.currentTimeMillis();
			runScript();
			loadTimes++;
			switch (state) {
			
			case 11:
			case 15:
				gameKernel();
				break;
			case 13:
			case 18:
			case 103:
				screenRepaint();
				break;
			case 14:// 消息响应
				messageTimes+=interval;
					if (showMessageMenu != null)
						showMessageMenu.autoScroll();
					if (messageSleepTime != 0 && messageTimes >= messageSleepTime) {
						hideMessage();
					}
				
				screenRepaint(0,0,gameWidth,gameHeight);
				break;

			case 17:
				life--;
				if (life > 0) {
					newLife();
				} else
					script_showMessage("任务失败！退出游戏",0,false);
				screenRepaint(0,0,gameWidth,gameHeight);
				break;

			case 21:
				if (loadTimes > 25) {
					dsImg = null;
					ds2Img = null;
					state = 13;
					scriptState = 3;
				}
				screenRepaint();
				break;
			case 22:
				gameKernel();
				// Unlike the frame-counted states, state 22 ends on wall-clock time.
				if ( System.currentTimeMillis()- sleepStart >=sleepMax){
				state = 11;
				scriptState = 3;
				}
				break;
			case 100:
				// Splash sequence by frame count: pack at 10, first logo at 15, second at 30, main
				// menu after 45.
				if(loadTimes==10)
				cPack=new Pack("/co.pak", true);
				if (loadTimes == 15)
					logoImg = mPack.loadImage("/sp.png");
				else if (loadTimes == 30)
					logoImg = mPack.loadImage("/hakuna.png");
				else if (loadTimes > 45)
					goto_main();// 进入主菜单;
				repaint();
				break;
			case 101:
				if (menuList != null)
					menuList.setFocus();
				screenRepaint();
				break;
			case 102:
				repaint();
				break;
			case 104:
				aboutList.autoScroll();
				repaint();
				break;
			}
			
			// Holds each frame to at least interval ms by yielding. A slower frame is not made up.
			while (System.currentTimeMillis() - r < interval) {
				Thread.yield();
			}
		}
	}

	public static void drawImage(Graphics g, Image i, int x, int y) {
		if (i != null)
			g.drawImage(i, x, y, 20);
	}

	public static void drawImage(Graphics g, Image image,int dx, int dy, int fx, int fy, int fwidth, int fheight) {
		// Clips to one frame of a sheet, then restores the full game clip for later drawing.
		g.setClip(dx, dy, fwidth, fheight);
		g.drawImage(image, dx - fx, dy - fy, 20);
		g.setClip(0, 0, gameWidth, gameHeight);
	}
	public static void drawRimString(Graphics g, String s, int x, int y,
			int bgColor, int frontColor) {
		g.setColor(bgColor);
		// Four diagonal copies in bgColor form the outline under the main text.
		g.drawString(s, x + 1, y - 1, 20);
		g.drawString(s, x - 1, y + 1, 20);
		g.drawString(s, x - 1, y - 1, 20);
		g.drawString(s, x + 1, y + 1, 20);
		g.setColor(frontColor);
		g.drawString(s, x, y, 20);
	}



	/**
	 * 从一段字符串生成字符数组，长度自动计算
	 * @param s 一段字符串.
	 * @param drawWidth 要绘制的宽度.
	 * @return 往界面绘制的字符串数组
	 */
	public static String[] getStrings(String s,int drawWidth) {
		int begin = 0, end = 0, lineWidth = 0,line=0;
		Vector vS = new Vector(100);
		// The trailing newline makes the loop emit the last line. An empty string yields one empty
		// line.
		s=new StringBuffer().append(s).append('\n').toString();
		for (int i = 0; i < s.length(); i++)
		{
			lineWidth+=font.charWidth(s.charAt(i));
			if (lineWidth >= drawWidth || s.charAt(i)=='\n')
			{
				end = i;
				vS.addElement(new String(s.substring(begin, end)));
				begin = i;
				// A newline is dropped from the next line. A width break keeps the breaking
				// character as the first of the next line.
				if(s.charAt(i)=='\n')begin++;
				line++;
				lineWidth = 0;
			}
		}
		String[] strs=new String[vS.size()];
		for(int i=0;i<vS.size();i++)strs[i]=(String)vS.elementAt(i);
		return strs;
	}
	
}
