/*
 * Holds one animated map object: its stats, map and screen position, facing, walk step and tile
 * sheet. The resID constructor copies a configuration row from Game's parallel arrays, uses
 * Game.sPack only if it holds the image (otherwise Game.cPack), loads the sheet and finally calls
 * init to reset position and facing. draw turns resType, currentDir and currentStep into a cell
 * index and paints it through drawTile. move and screenMove advance coordinates and the step
 * counter, while setKeyDir and getKeyDir translate key directions into facings.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	int hp;
	int maxHp;
	int mp;
	int maxMp;
	int attack;
	int bltType;
	int ID;
	String fightEndScript;
	boolean active;
	int type;
	long times;
public static final byte ROLE = 1;
	public static final byte RES_NORMAL = 0;//图片循环
	public static final byte RES_LINE = 2;//动画帧线性
	public static final byte RES_TWOFRAMES = 3;//动画只有两帧动影伤害
     public static final byte RES_THREEFRAMES = 4;
	
	   public static final byte STATE_NORMAL = 0;//普通状态！
	public int state=STATE_NORMAL;
    long showTimes; //显示的时间! 开始需要显示动态效果!
    int fpPauseTimes=0;
    int fpFireTimes=0;
    boolean bFireAble=true;
	
	int width, height;
	int maxDir;
	int dirFrame;
	int stepSize;
	int resType;
	int resourceID;
	int soldierNum = 0;
	/**
	 * The two component ways (1 to 4) of the last diagonal key passed to setKeyDir, e.g. key 5
	 * stores 1 and 4.
	 */
	byte[] ways = new byte[2];
	int oldWay;

	int isAtk, isMove, isFly, isCheckCollision, isCheckAttack;
	
	String imageName;
	int x, y;
	
	int mapx, mapy;
	int currentStep;
	int currentDir;
	byte aimDir;

	/* 使用的图片 */
	Image frame;
	
	/* 考虑碰撞的内容 */
	int footX, footY, footWidth, footHeight;
	
	/* 动画图的索引，用于绘制 */
	long drawTime;
	int currentFrame;
	Pack pack;
 
	int scrX, scrY;

	public Sprite(Sprite spr) {
		type = spr.type;
		mapx = spr.mapx;
		mapy = spr.mapy;
		footX = spr.footX;
		footY = spr.footY;
		footWidth = spr.footWidth;
		footHeight = spr.footHeight;
		stepSize = spr.stepSize;
		currentDir = spr.currentDir;
	}

	public Sprite(int resID,int id) {
		// 读入Sprite配置信息
		ID=id;
		resourceID = Game.sprID[resID];
		resType = Game.sprResType[resID];
		hp=maxHp = Game.sprHp[resID];
		mp=maxMp = Game.sprMp[resID];
		attack = Game.sprAttack[resID];
		width = Game.sprWidth[resID];
		height = Game.sprHeight[resID];
		maxDir = Game.sprDirMax[resID];
		dirFrame = Game.sprDirFrames[resID];
		stepSize = Game.sprStepSize[resID];
		bltType = Game.sprBltType[resID];
		isAtk = Game.sprIsAtk[resID];
		isMove = Game.sprIsMove[resID];
		isFly = Game.sprIsFly[resID];
		isCheckCollision = Game.sprIsCheckCollision[resID];
		isCheckAttack = Game.sprIsCheckAttack[resID];
		footX = Game.sprFootX[resID];
		footY = Game.sprFootY[resID];
		footWidth = Game.sprFootWidth[resID];
		footHeight = Game.sprFootHeight[resID];
		imageName = "/" + Game.sprImageName[resID];
		fightEndScript="/"+Game.sprFightEndScript[resID];
		
		if(Game.sPack!=null){
			if(Game.sPack.getIndex(imageName)>=0)
				pack = Game.sPack;
			else
				pack = Game.cPack;
		}else
			pack = Game.cPack;
		
		frame = Game.loadSpriteTiles(pack,imageName, width, height);

		init();
	}

	public void init() {
		// 按主角初始化坐标
		y = 0;
		x = 0;
		mapy = 0;
		mapx = 0;
		currentDir = 1;
		active=true;
	}

	public void draw(Graphics g, int mapX, int mapY) {
		  showTimes++;
		  // showTimes is incremented first, so for a ROLE the draws numbered 3, 6, ... 18 are
		  // skipped, making it flicker during its first 20 draws.
		  if (showTimes <= 20 && type == ROLE && showTimes % 3 == 0) return; //开始的一段时间内隔帧略过!

		  drawTime++;
		  int mx = mapx + mapX;
		  int my = mapy + mapY;
		  // 根据不同的资源类型，绘制不同的图片序列
		  switch (resType) {
		  case RES_NORMAL:
			  // 基本上是9张图片，根据8个绘制方向，来绘制不同方向顺序的图片
			  int cdir = 1;
			  // Diagonal facings fold onto the four row directions: 5 uses row 3, 6 row 4, 7 row 2
			  // and 8 row 1.
			  switch (currentDir) {
			  case 5:
				  cdir = 3;
				  break;
			  case 6:
				  cdir = 4;
				  break;
			  case 7:
				  cdir = 2;
				  break;
			  case 8:
				  cdir = 1;
				  break;
			  default:
				  cdir = currentDir;
			  }
			  // Example: dirFrame 3, facing 6, step 1 gives (4-1)*3+1 = 10; a 96x64 sheet of 32x32
			  // cells has only 6 cells, so the next line clamps it to 5.
			  currentFrame = (cdir - 1) * dirFrame + currentStep;
			  if (currentFrame>=(frame.getWidth()/width*(frame.getHeight()/height))) currentFrame = (frame.getWidth()/width*(frame.getHeight()/height))-1;
			  if (resourceID == 9) {
				  // Of every 16 draws, the first 4 show helper cell 1, the next 4 show cell 2 and
				  // the last 8 show nothing.
				  if ((drawTime & 0xF) < 4) {
					  drawTile(g, Game.helpImg, mx, my - 22, 1, 48, 20);
				  } else if ((drawTime & 0xF) < 8) {
					  drawTile(g, Game.helpImg, mx, my - 22, 2, 48, 20);
				  }
			  } else if (resourceID == 21) {
				  drawTile(g, Game.plsImg, mx, my + 21, currentFrame, 15, 15);                  
				  int tx = 0, ty = 0;
				  // Places the 23x23 tile above the sprite for row 1, right of it for 2, below for
				  // 3 and left for 4, centred along the other axis; its cell alternates between
				  // two per row as drawTime changes.
				  switch (cdir) {
				  case 1:
					  tx = (width - 23) >> 1;
					  ty = -23;
					  break;
				  case 2:
					  tx = width;
					  ty = (height - 23) >> 1;
					  break;
				  case 3:
					  tx = (width - 23) >> 1;
					  ty = height;
					  break;
				  case 4:
					  tx = -23;
					  ty = (height - 23) >> 1;
					  break;
				  }
				  drawTile(g, Game.pltImg, mx + tx, my + ty,
					  (cdir - 1) * 2 + (int) (drawTime & 0x1), 23, 23);
			  }
			  drawTile(g, frame, mx,my, currentFrame, width, height);
			  break;
		  case RES_LINE:
			  // 基本上是顺序的图片排成一条线
			  int frameID = 0;
			  if( type == ROLE )
			  {
				  switch(currentDir)
				  {
				  // currentStep indexes two-element arrays here, so it must stay 0 or 1; facings
				  // outside 1 to 8 throw.
				  case 1:
					  int[] f_DOWN = { 6, 7 };
					  frameID = f_DOWN[currentStep];
					  break;
				  case 2:
					  int[] f_LEFT = { 9, 10 };
					  frameID = f_LEFT[currentStep];
					  break;
				  case 3:
					  int[] f_UP = { 0, 1 };
					  frameID = f_UP[currentStep];      		  
					  break;
				  case 4:
					  int[] f_RIGHT = { 3, 4 };
					  frameID = f_RIGHT[currentStep];      		    	  
					  break;
				  case 5:
					  frameID = 11;
					  break;
				  case 6:
					  frameID = 2;
					  break;

				  case 7:
					  frameID = 8;
					  break;
				  case 8:
					  frameID = 5;
					  break;
				  default:
					  throw new IllegalArgumentException("Unknown profile class");
				  }
				  drawTile(g, frame, mx, my, frameID, width, height);
			  }
			  else
			  {		  
				  switch (currentDir) {
				  case 1:
					  frameID = 4;
					  break;
				  case 2:
					  frameID = 6;
					  break;
				  case 3:
					  frameID = 0;
					  break;
				  case 4:
					  frameID = 2;
					  break;

				  case 5:
					  frameID = 7;
					  break;
				  case 6:
					  frameID = 1;
					  break;
				  case 7:
					  frameID = 5;
					  break;
				  case 8:
					  frameID = 3;
					  break;
				  default:    	
				  }
				  if( resourceID == 2 )
					  drawTile(g, frame, mx, my, 0, width, height);
				  else
					  drawTile(g, frame, mx, my + ((int)(times & 0x1)), frameID, width, height);
			  }
			  break;
		  case RES_TWOFRAMES:
			  if( resourceID == 10 )
			  {
				  drawTile(g, Game.hlpSdImg, mx + 9, my + 37, (int)(drawTime % 2), 8, 15);
				  drawTile(g, Game.hlpSdImg, mx + 70, my + 37, (int)(drawTime % 2), 8, 15);
			  }
			  if( resourceID == 11 && X.game.get("s") != 21 );
			  // Alternates cells 0 and 1 with drawTime; with dirFrame 1 the modulo keeps it on
			  // cell 0.
			  drawTile(g, frame, mx, my, (int)(drawTime % 2) % dirFrame, width, height);
			  break;
		  }
	}

	/**
	 * Treats image as a grid of fwidth x fheight cells numbered row by row, so cell id is at
	 * column id % cols and row id / cols (cols 3, id 5 gives column 2, row 1). The image is
	 * shifted so that cell lands at dx,dy, and the clip, which stays set afterwards, hides the
	 * rest. Drawing errors are printed and swallowed.
	 */
	public static void drawTile(Graphics g, Image image, int dx, int dy, int id, int fwidth, int fheight) {
		// 从大图image中取得某一帧的内容，并且绘制在dx,dy上
		g.setClip(dx, dy, fwidth, fheight);
		int cols  =image.getWidth()/fwidth;
		try{
		g.drawImage(image, dx - (id % cols) * fwidth, dy - (id / cols)
				* fheight, Graphics.TOP | Graphics.LEFT);
		}catch(Exception e){
			System.out.println("fwidth======"+fwidth);
			System.out.println("image.getWidth()==="+image.getWidth());
			System.out.println("cols====="+cols);
			System.out.println("error:"+e);
			e.printStackTrace();
		}
	}

	/**
	 * Moves the screen position by way (1 up, 2 right, 3 down, 4 left) only while inside the
	 * bounds, then calls move so the map position follows; vertical steps are halved when oldWay
	 * is above 4, just as in move.
	 */
	public void screenMove(int way, int mx, int my, int mw, int mh) {
		/* 安装方向移动，但局限在mx,my,mw,mh矩形区域内 */
		int ss = stepSize;
		if (oldWay > 4)
			ss = ss / 2;

		switch (way) {
		case 1:
			/* up */
			if (y > my) {
				y -= ss;
				move(way);
			}
			break;
		case 2:
			/* right */
			if (x < mw) {
				x+=stepSize;
				move(way);
			}
			break;
		case 3:
			/* down */
			if (y < mh) {
				y += ss;
				move(way);
			}
			break;
		case 4:
			/* left */
			if (x > mx) {
				x -= stepSize;
				move(way);
			}
			break;
		}
	}

	public void move(int way) {
		/* 根据way所指定的方向，移动相应的坐标 */
		times ++;
		// currentStep advances only on even drawTime and wraps at dirFrame, so the walk cycle
		// depends on how draws and moves interleave.
		if( (drawTime % 2) == 0 )
			currentStep++;

		if (currentStep >= dirFrame)
			currentStep = 0;
		int ss = stepSize;
		//屏幕移动与人物移动的速度,很是影响碰撞等等,看起来怪怪的!
		if (oldWay > 4)
			ss = ss / 2;
		switch (way) {
		case 1:
			mapy-=ss;
			break;
		case 2:
			mapx+=stepSize;
			break;
		case 3:
			mapy+=ss;
			break;
		case 4:
			mapx-=stepSize;
			break;
		}
	}

	/**
	 * Inclusive test of the point against the foot box offset by the map position; collisionAll
	 * tests the whole width x height box instead.
	 */
	public boolean collision(int x, int y) {
		/* 检查是否与对象发生碰撞 */
		if (x >= mapx + footX && y >= mapy + footY
				&& x <= mapx + footX + footWidth && y <= mapy + footY + footHeight)
			return true;
		else
			return false;
	}

	public boolean collisionAll(int x, int y) {
		/* 检查是否与对象发生碰撞 */
		if (x >= mapx && y >= mapy
				&& x <= mapx + width && y <= mapy + height)
			return true;
		else
			return false;
	}

	public void setDir(int way) {
		/* 转向 */
		currentDir = way;
	}

	/**
	 * For way 1 to 3 this gives way + 1; way 4 wraps to 1.
	 */
	public void setNextDir(int way) {
		/* 转向下一个方向，例如从1转为2 */
		int tempWay = way + 1;
		if( tempWay > 4 )
			tempWay = tempWay % 4;
		setDir(tempWay);
	}

	/**
	 * Key ways 1 to 4 face 3, 4, 1, 2; diagonal keys 5 to 8 face 8 down to 5 and also record their
	 * two component ways in ways. getKeyDir returns the same mapping without changing state, and
	 * gives 1 for unknown keys.
	 */
	public void setKeyDir(int way) {
		switch (way) {
		case 1:
			setDir(3);
			break;
		case 2:
			setDir(4);
			break;
		case 3:
			setDir(1);
			break;
		case 4:
			setDir(2);
			break;
		case 5:
			setDir(8);
			ways[0] = 1;
			ways[1] = 4;
			break;
		case 6:
			setDir(7);
			ways[0] = 1;
			ways[1] = 2;
			break;
		case 7:
			setDir(6);
			ways[0] = 3;
			ways[1] = 4;
			break;
		case 8:
			setDir(5);
			ways[0] = 3;
			ways[1] = 2;
			break;
		}
	}

	public static byte getKeyDir(int way) {
		switch (way) {
		case 1:
			return 3;
		case 2:
			return 4;
		case 3:
			return 1;
		case 4:
			return 2;
		case 5:
			return 8;
		case 6:
			return 7;
		case 7:
			return 6;
		case 8:
			return 5;
		}
		return 1;
	}
}
