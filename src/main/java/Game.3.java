import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends XCanvas implements Runnable
{
  static byte state;
  
  boolean kUP, kDOWN, kLEFT, kRIGHT, kLOCK, kSTAR, kDIEZ, k5,kFIRE;

  static Pack   mPack  ;//菜单
  static Pack   sPack  ;//风景
  static Pack   cPack  ;//资源

  
  static Image mainImg;//主菜单图片
  
  static Image barImg ;//怪兽条图片
  static Image lifebImg;//生命条
  static Image weaponImg;
  static Image numImg;
  static Image htImg;//人质
  static Image arImg;
  static Image helpImg;//帮助2图片
  static Image help2Img;//帮助3图片
  static Image ds2Img;//按键图片
  static Image shtfrImg;//用于坦克子弹图片
  static Image bomb1Img,bomb2Img,bomb3Img,bomb4Img,bloodImg;
  static Image menuImg;//关卡选择菜单背景图片
  
  List menuList;//主菜单
  byte mapData[];
  Image mapTiles;
  int baseBlock ;

  static Sprite role;
  static Sprite aSprite[];  	
  static byte SPR_MAX = 120;  
  static int x ,  y ;                           // 窗口
	String   currentSceneScript;
	String scriptFile[];//脚本
	int         scriptFileOff[];
	int width, height;// 地图窗口 宽度，高度  
	int cellWidth, cellHeight;  
	int showCellW,showCellH;
	static byte spriteImageMax;    
	static byte spriteMax = 30;  
	static String spriteImageName [] = new String [spriteMax];
	static Image  spriteImages    [] = new Image [spriteMax];  
	String loadPackName   = null;// 当前加载的pack 包。
	String mapImageFile;
	String prevLoadPackName = new String(" ");  
	int npcMax;
	
	
	int roleBltIndex;//使用的第几号子弹
	int blt1Nums;//主角子弹的数目
	int blt8Nums;//敌人子弹1类的数目
	int blt9Nums;//敌人子弹2类的数目
	int blt10Nums;//敌人子弹3类的数目
	int life;//主角的生命值
	int missionS;//完成的关卡数
	static SoundThread bgSound;
	static SoundThread gbgSound;

  static byte BOMB_MAX=50;
  static boolean bombActive[]=new boolean[BOMB_MAX];
  static int bombX[]=new int[BOMB_MAX];
  static int bombY[]=new int[BOMB_MAX];
  static byte bombFrameID[]=new byte[BOMB_MAX];
  static byte bombType[]=new byte[BOMB_MAX];
  
  
  String bltName[ ];//编号及名称
  String bltImageName[];  //子弹图像名称
  String bltSoundName[]; //子弹发射音名称
  Image bltImage[ ];    //子弹的图像
  int bltAttack[ ];     //子弹的AT
  int bltAreaSize[ ];   //子弹攻击范围
  byte bltNum[ ];       //子弹同时出现数量
  byte bltStepSize[ ];  //移动速度
  byte bltStepNum[ ];   //移动距离
  byte bltWay[ ];       //有多少个方向
  byte bltYB[ ];
  byte bltTrack[ ];     //是否为跟踪子弹
  byte bltThrough[ ];   //是否有穿透性 为0时不穿透
  byte bltBroke[ ];     //有无爆破子弹  为0时无
  static byte PAR_MAX = 50;
  static boolean parActive[]=new boolean[PAR_MAX];
  static int parX[]=new int[PAR_MAX];
  static int parY[]=new int[PAR_MAX];
  static Image parImage[]=new Image[PAR_MAX];
  static byte parWay[]=new byte[PAR_MAX];
  static byte parSpeed[]=new byte[PAR_MAX];
  static byte parSteps[]=new byte[PAR_MAX];
  static int parAttack[]=new int[PAR_MAX];
  static boolean parCheck[]=new boolean[PAR_MAX];
  static byte parType[]=new byte[PAR_MAX];
  static int parTimes[]=new int[PAR_MAX];
  static int parBltID[]=new int[PAR_MAX];
  static boolean parOdd[]=new boolean[PAR_MAX];
  
  static String[] sprName, sprImageName, sprFightEndScript;
  static int[] sprID;
  static byte[] sprResType;//0是怪物 1是主角  2是背景 3是物品
  static int[] sprHp, sprMp, sprAttack, sprWidth, sprHeight;
  static byte[] sprDirMax, sprDirFrames, sprStepSize;
  static byte[] sprBltType, sprIsAtk, sprIsMove, sprIsFly;
  static byte[] sprIsCheckCollision, sprIsCheckAttack;
  static byte[] sprFootX, sprFootY, sprFootWidth, sprFootHeight;

  boolean isFirstStart = true;
  
  byte[] roleBlt = new byte[2];
  
  int tankParX = 0;//boss坦克子弹的发射位置

  List missionSelectMenu;

  //Game 初始化
  public void startGame(String spt)
  {
	// bgSound must be non-null on entry. It is nulled here, so a second call throws unless bgSound
	// was assigned again.
	bgSound.deallocate();
	bgSound=null;
    if (mainImg != null)
      mainImg = null;
    if (menuImg != null)
      menuImg = null;
    if (arImg != null)
      arImg = null;
    if(menuList!=null)
    	menuList = null;

    if (missionSelectMenu != null)
      missionSelectMenu = null;
    System.gc();
    script_loadStart("");
    if (gbgSound == null)
      gbgSound = new SoundThread("/gbg.mid","audio/midi",true);

    // The tables and shared images load only once per Game object. Later calls reuse them.
    if (isFirstStart)
    {
    	byte[] bltData = cPack.getBytes("/x.bst");
	    // The record count is a big-endian 16-bit header, e.g. bytes 0x01,0x02 give 258. The high
	    // byte keeps its sign, so a first byte of 0x80 or more yields a negative count.
	    int i, infoMax = ( (bltData[0] << 8) | (bltData[1] & 0xff));
	    
	    bltName = new String[infoMax];
	    bltImageName = new String[infoMax];
	    bltSoundName = new String[infoMax];
	    bltImage = new Image[infoMax];
	    
	    loadIniInfo("/x.bss", infoMax, bltName, bltImageName, bltSoundName);
	    
	    for (i = 0; i < infoMax; i++)
	    {
	    	bltImage[ i] = loadSpriteTiles(cPack, "/" + bltImageName[ i], 0, 0);
	    }
	
	    // Each bullet record is 16 bytes, read in exactly this order. An exception stops reading
	    // silently, and the remaining entries keep their zero defaults.
	    ByteArrayInputStream bi = new ByteArrayInputStream(bltData);
	    DataInputStream di = new DataInputStream(bi);
	    try
	    {
	      bltAttack = new int[infoMax];
	      bltAreaSize = new int[infoMax];
	      bltNum = new byte[infoMax];
	      bltStepSize = new byte[infoMax];
	      bltStepNum = new byte[infoMax];
	      bltWay = new byte[infoMax];
	      bltYB = new byte[infoMax];
	      bltTrack = new byte[infoMax];
	      bltThrough = new byte[infoMax];
	      bltBroke = new byte[infoMax];
	      // The count was already taken from bytes 0-1, so skip it to reach the first record.
	      di.readShort(); //跳过记录数
	      for (i = 0; i < infoMax; i++)
	      {
	    	// This leading short of each record is not kept.
	    	di.readShort();
	        bltAttack[i] = di.readShort();
	        bltAreaSize[i] = di.readShort();
	        bltNum[i] = di.readByte();
	        bltStepSize[i] = di.readByte();
	        bltStepNum[i] = di.readByte();
	        bltWay[i] = di.readByte();
	        bltYB[i] = di.readByte();
	        // These two bytes sit between bltYB and bltTrack and are discarded to stay aligned.
	        di.readByte();
	        di.readByte();
	        bltTrack[i] = di.readByte();
	        bltThrough[i] = di.readByte();
	        bltBroke[i] = di.readByte();
	      }
	      bi.close();
	      di.close();
	    }
	    catch (Exception e)
	    {
	    }
	    
	    // Same header format as the bullet table. Each sprite record that follows is 26 bytes.
	    byte[] sprData = cPack.getBytes("/x.sgr");
	    infoMax = ( (sprData[0] << 8) | (sprData[1] & 0xff));
	    
	    sprName = new String[infoMax];
	    sprImageName = new String[infoMax];
	    sprFightEndScript = new String[infoMax];
	    
	    loadIniInfo("/x.sgs", infoMax, sprName, sprImageName, sprFightEndScript);
	
	    sprID = new int[infoMax];
	    sprResType = new byte[infoMax];
	    sprHp = new int[infoMax];
	    sprMp = new int[infoMax];
	    sprAttack = new int[infoMax];
	    sprWidth = new int[infoMax];
	    sprHeight = new int[infoMax];
	    sprDirMax = new byte[infoMax];
	    sprDirFrames = new byte[infoMax];
	    sprStepSize = new byte[infoMax];
	    sprBltType = new byte[infoMax];
	    sprIsAtk = new byte[infoMax];
	    sprIsMove = new byte[infoMax];
	    sprIsFly = new byte[infoMax];
	    sprIsCheckCollision = new byte[infoMax];
	    sprIsCheckAttack = new byte[infoMax];
	    sprFootX = new byte[infoMax];
	    sprFootY = new byte[infoMax];
	    sprFootWidth = new byte[infoMax];
	    sprFootHeight = new byte[infoMax];
	
	    try
	    {
	    	bi = new ByteArrayInputStream(sprData);
	    	di = new DataInputStream(bi);
	    	di.readShort();
	    	for (i = 0; i < infoMax; i++)
	    	{
	    		sprID[i] = di.readShort();
	    		sprResType[i] = di.readByte();
	    		sprHp[i] = di.readShort();
	    		sprMp[i] = di.readShort();
	    		sprAttack[i] = di.readShort();
	    		sprWidth[i] = di.readShort();
	    		sprHeight[i] = di.readShort();
	    		sprDirMax[i] = di.readByte();
	    		sprDirFrames[i] = di.readByte();
	    		sprStepSize[i] = di.readByte();
	    		sprBltType[i] = di.readByte();
	    		sprIsAtk[i] = di.readByte();
	    		sprIsMove[i] = di.readByte();
	    		sprIsFly[i] = di.readByte();
	    		sprIsCheckCollision[i] = di.readByte();
	    		sprIsCheckAttack[i] = di.readByte();
	    		sprFootX[i] = di.readByte();
	    		sprFootY[i] = di.readByte();
	    		sprFootWidth[i] = di.readByte();
	    		sprFootHeight[i] = di.readByte();
	    	}
	    	di.close();
	    	bi.close();
	    }
	    catch (Exception e)
	    {
	    }
	    
		shtfrImg = cPack.loadImage("/shtfr.png");
		bomb1Img = cPack.loadImage("/bomb1.png");
		bomb2Img = cPack.loadImage("/bomb2.png");
		bomb3Img = cPack.loadImage("/bomb3.png");
		bomb4Img = cPack.loadImage("/bomb4.png");
		barImg = cPack.loadImage("/bar.png");
		bloodImg = cPack.loadImage("/blood.png");
		lifebImg = cPack.loadImage("/lifeb.png");
		weaponImg = cPack.loadImage("/weapon.png");
		numImg = cPack.loadImage("/font.png");
		htImg = cPack.loadImage("/hostage.png");
		helpImg = cPack.loadImage("/help.png");
		help2Img = cPack.loadImage("/help2.png");
	    isFirstStart = false;
    }
    
    // The menu pack is dropped before the gc so its memory can be reclaimed.
    mPack = null;
    System.gc();
    // 主角上场
    aSprite = new Sprite[SPR_MAX];  
    role = new Sprite(0,0);
    role.type        = 1  ;
    life=3;
    roleBlt[0]=0;
    roleBlt[1]=1;
    
    missionS=0;
    roleBltIndex = 0;
    y = x =0;
    
    state=13;//绘制场景状态
    screenRepaint() ;

    initScript();
    
    loadCommandList(cPack, spt);
    //控制权切交给脚本引擎
    scriptState=3;
    // Clear held keys so a press from the menu does not act inside the script.
    kFIRE=k5=kDIEZ=kSTAR=kLOCK=kRIGHT=kLEFT=kDOWN=kUP=false;
  }
  // 解析以'|'分隔、每条记录三个字段的文本
  private void loadIniInfo(String iniFile, int rmax, String[] names,
                         String[] notes, String[] scripts)
{
  String ainfo = cPack.loadString( iniFile );
  int i, getx = 0, endx = 0;
  
  for (i = 0; i < ainfo.length(); i++)
  {
    if (ainfo.charAt(i) == '|')
    {
      if (getx % 3 == 0)
      {
        names[getx / 3] = new String(ainfo.substring(endx, i));
      }
      else if (getx % 3 == 1)
      {
        notes[getx / 3] = new String(ainfo.substring(endx, i));
      }
      else if (getx % 3 == 2)
      {
        scripts[getx / 3] = new String(ainfo.substring(endx, i));
      }
      getx++;
      // Stop as soon as rmax full records are filled, even if more text remains.
      if (getx / 3 >= rmax)
        return;
      endx = i + 1;
    }
  }
}

public void createBomb(int X,int Y,int Type)
{
	// If every slot is active, the loop finds none and slot 0 is overwritten.
	int bombID=0;
    for(int i = 0;i < BOMB_MAX;i++)
        if (bombActive[i] == false) { bombID = i; break; } 
    bombX[bombID]=X;
    bombY[bombID]=Y;
    bombFrameID[bombID]=0;
    bombActive[bombID]=true;
    bombType[bombID]=(byte)Type;
}

  /**
   * Takes the first inactive slot, or slot 0 when all are active. parOdd is not written here, so
   * use the other overload to set it.
   */
  public void createPar(int type,int X,int Y,Image img,int way,int speed,int steps,int attack,boolean check,int bltid)
  {
    int parID = 0;    
    for(int i = 0;i < PAR_MAX; i++)
        if (parActive[i] == false) { parID = i; break; } 
    parActive[parID]=true;
    parType[parID]=(byte)type;
    parX[parID]=X;
    parY[parID]=Y;
    parImage[parID]=img;
    parWay[parID]=(byte)way;
    parSpeed[parID]=(byte)speed;
    parSteps[parID]=(byte)steps;
    parAttack[parID]=attack;
    parCheck[parID]=check;
    parTimes[parID]=0;
    parBltID[parID]=bltid;
  }
  
  public void createPar(int type,int X,int Y,Image img,int way,int speed,int steps,int attack,boolean check,int bltid,boolean odd)
  {
	    int parID = 0;    
	    for(int i = 0;i < PAR_MAX; i++)
	        if (parActive[i] == false) { parID = i; break; } 
	    parActive[parID]=true;
	    parType[parID]=(byte)type;
	    parX[parID]=X;
	    parY[parID]=Y;
	    parImage[parID]=img;
	    parWay[parID]=(byte)way;
	    parSpeed[parID]=(byte)speed;
	    parSteps[parID]=(byte)steps;
	    parAttack[parID]=attack;
	    parCheck[parID]=check;
	    parTimes[parID]=0;
	    parBltID[parID]=bltid;
	    parOdd[parID]=odd;
  }
  
  public void createEnemyPar(Sprite spr)
  {
    int blttype=spr.bltType;
    // Centres the bullet on the sprite using the image height as its size, e.g. width 32 and
    // height 8 give an offset of 12.
    int dx=spr.mapx + (spr.width - bltImage[blttype].getHeight()) / 2;
    int dy=spr.mapy + (spr.height - bltImage[blttype].getHeight()) / 2;
    
    switch(spr.resourceID)
    {
      case 2:
        createPar(1,spr.mapx+15,spr.mapy+18,bltImage[blttype],spr.currentDir,bltStepSize[blttype],bltStepNum[blttype],bltAttack[blttype],true,blttype);
        break;
      case 16:
        // The boss tank fires from tankParX, which must be set before this call.
        createPar(1,tankParX,spr.mapy+30,bltImage[blttype],1,bltStepSize[blttype],bltStepNum[blttype],bltAttack[blttype],true,blttype);
        break;
      case 10:
          // Fires five bullets from the centre, in directions 2, 7, 1, 8 and 4.
          createPar(1,dx,dy,bltImage[blttype],2,bltStepSize[blttype],bltStepNum[blttype],bltAttack[blttype],true,blttype);
          createPar(1,dx,dy,bltImage[blttype],7,bltStepSize[blttype],bltStepNum[blttype],bltAttack[blttype],true,blttype);
          createPar(1,dx,dy,bltImage[blttype],1,bltStepSize[blttype],bltStepNum[blttype],bltAttack[blttype],true,blttype);
          createPar(1,dx,dy,bltImage[blttype],8,bltStepSize[blttype],bltStepNum[blttype],bltAttack[blttype],true,blttype);
          createPar(1,dx,dy,bltImage[blttype],4,bltStepSize[blttype],bltStepNum[blttype],bltAttack[blttype],true,blttype);
        break;
      case 6: case 7: case 8: 
         // Places the bullet at the sprite edge it faces. Direction 1 shifts down 12, direction 2
         // puts it to the left, 3 above, and 4 to the right.
         switch (spr.currentDir)
         {
           case 1: 
              dy+=12;
              break;
           case 2: 
              dx=spr.mapx - bltImage[blttype].getHeight();
             break;
           case 3: 
             dy=spr.mapy - bltImage[blttype].getHeight();
             break;
           case 4: 
             dx=spr.mapx + spr.width;
             break;
         }
         createPar(1,dx,dy,bltImage[blttype],spr.currentDir,bltStepSize[blttype],bltStepNum[blttype],bltAttack[blttype],true,blttype);
       break;
       default: createPar(1,dx,dy,bltImage[blttype],spr.currentDir,bltStepSize[blttype],bltStepNum[blttype],bltAttack[blttype],true,blttype);
    }
  }
  public static void freeSpriteImages()
  {
    // This also drops role from slot 0. load puts it back afterwards.
    for (int i = 0; i < SPR_MAX; i++)
      aSprite[i] = null;
    // Null the old arrays before the gc so the cached images can be reclaimed.
    spriteImageName = null;
    spriteImages = null;
    System.gc();
    spriteImageName = new String[spriteMax];
    spriteImages = new Image[spriteMax];
    spriteImageMax = 0;
  }
 
  /**
   * Caches images by file name only. The tile size arguments do not change the key. At most
   * spriteMax names fit before freeSpriteImages resets the cache.
   */
  public static Image loadSpriteTiles(Pack pk, String fileName, int tileWidth,
                                int tileHeight)
{
  int i, foundData = -1;
  for (i = 0; i < spriteImageMax; i++)
  {
    if (fileName.compareTo(spriteImageName[i]) == 0)
    {
      foundData = i;
      break;
    }
  }
  if (foundData == -1)
  {
    spriteImageName[spriteImageMax] = fileName;
    Image img=pk.loadImage(fileName);

    if(tileWidth  == 0)	tileWidth = img.getHeight();
    if(tileHeight == 0) tileHeight = img.getHeight();
    spriteImages[spriteImageMax] = img;
    
    spriteImageMax++;
    return spriteImages[spriteImageMax - 1];
  }
  else
    return spriteImages[foundData];

}
//Game_Interpreter
	public int strToInt(String v)
	{  
	  return toInt(v);
	}
	//  ******************************************************
	//  intToStr :
	//  ******************************************************
	public String intToStr(int i)
	{  
	  return String.valueOf(i);
	}

	
  //  ******************************************************
  //  Script Command
  //   Loading pack file
  //  ******************************************************
   public void script_loadPack(String pak_name  )
   {    
      state = 13;
      loadPackName = pak_name;      
      freeMapTiles();
      sPack = null ;
      System.gc();

      // The old pack is released and collected before the new one is built, so both are never held
      // at once.
      prevLoadPackName = pak_name;
      

      sPack = new Pack( pak_name , true );
   } 
	
//***************Game******************	
	public final int getStartX() {
	    // Tiles are 16 pixels wide, so >>4 divides by 16, e.g. x=-40 gives column 2.
	    return cellWidth <= 0 ? 0 : Math.abs(x)>>4;
	  }

	  public final int getStartY() {
	    return cellHeight <= 0 ? 0 : Math.abs(y) / cellHeight;
	  }

	  public final int getShowCellW() {
	    // When the map's right edge meets the screen edge exactly, no partial column shows.
	    // Otherwise one extra column is drawn.
	    return (width<<4)+x == XCanvas.gameWidth ? showCellW : showCellW + 1;
	  }

	  public final int getShowCellH() {
	    return (height<<4)+y == XCanvas.gameHeight ? showCellH : showCellH + 1;
	  }
	  public final int getFrameNumber(int dx, int dy, int layer) {
          return getFrameNumber(width * dy + dx , layer);      
        }
	  public final int getFrameNumber(int frame_Number, int layer) {
          // mapData starts with 4 header bytes, then one bg/fg byte pair per cell. E.g. cell 5 on
          // layer 1 is index 15. abs maps stored bytes to 0..128.
          return Math.abs(mapData[(frame_Number * 2) + layer + 4]);
        }

  public byte readByte()
  {
    // Bytes are signed, so stored values 128-255 come back negative.
    byte b = mapData[ mapReadPoint ];
    mapReadPoint++;
    return b;
  }

public void readBytes(byte[] out)
{
  for ( int i = 0; i < out.length; i++ )
  {
    out[i] = mapData[ mapReadPoint ];
    mapReadPoint++;
  }
}
  public boolean load(String mapFile,String imageFile)
  {
	  // The script engine waits in state 4 during loading and resumes at 3 once the map is built.
	  scriptState=4;
      y = x = 0;
	  ds2Img = cPack.loadImage("/ds2.png");
	  flag=0;
    	  BS_NUM_MAX = 2;
    	  inifCnt=3;
      currentSceneScript = currentScriptFile;
      isFirstBgImage = true;
      scriptFile  =  null ;
      freeSpriteImages();
      System.gc();
      npcMax=0;
      // role always occupies sprite slot 0 after a map load.
      aSprite[0] = role;
      role.init();
      parInit();
      blt1Nums=blt8Nums=blt9Nums=blt10Nums=0;//把子弹的数目清空
      mapReadPoint = 0;
      // The read order must match the file: width, height, cellWidth and cellHeight; then bg/fg
      // pairs row by row; then the script count and entries; then baseBlock.
      mapData = sPack.getBytes(mapFile);
      width=readByte();
      height=readByte();
      cellWidth=readByte();
      cellHeight=readByte();
      dataBg = new byte[width][height];
      dataFg = new byte[width][height];
      for (int i = 0; i < height; i++)
      {
        for (int j = 0; j < width; j ++)
        {
          //读取背景和前景的块号
          dataBg[ j ][ i ] = (byte)Math.abs(mapData[mapReadPoint]);
          mapReadPoint++;
          dataFg[ j ][ i ] = (byte)Math.abs(mapData[mapReadPoint]);
          mapReadPoint++;
        }
      }
      int num = readByte() ;
      scriptFile = new String[num] ;
      scriptFileOff = new int[num] ;      
      
      int si = 0 ;
      for ( int i = 0 ; i < num ; i++ )
      {              
          
          byte a = readByte();
          byte b = readByte(); 
                    
          // Script ids are big-endian 16-bit values, built the same way as the table headers.
          int fn = ( a << 8 ) | ( b & 0xFF ); 
          int ln = (int)readByte();
          scriptFileOff[ si ] = fn ;
          // The name bytes are decoded with the platform default encoding.
          String sptname = new String(mapData,mapReadPoint,ln);
          mapReadPoint += ln;
          scriptFile[ si ] = sptname;                  
          si++;
        }
      baseBlock = readByte() ;            
      loadMapTiles(imageFile);
      System.gc();     
      mapImageFile = imageFile;    
      int numx=mapTiles.getWidth() >> 4;
      int numy=mapTiles.getHeight() >> 4;
      this.num = numx;
      int msize = numx * numy;
      mapCellX = new int[msize];
      mapCellY = new int[msize];
      for  (int j=0;j<numy;j++)
      {
        for (int i=0;i<numx;i++)
        {
          // This is the pixel origin of each 16x16 tile in the tile image, indexed as
          // row*numx+col. E.g. with numx=8, tile 10 starts at (32,16).
          mapCellX[j*numx + i] = i << 4;
          mapCellY[j*numx + i] = j << 4;
        }
      }
      
      showCellW=gameWidth>>4;
      showCellH=gameHeight>>4;
      
      bgCellW = showCellW;
      bgCellH = showCellH;
      
      // The buffer is one tile larger each way so partly visible edge tiles fit while scrolling.
      bgImg=Image.createImage((bgCellW+1) << 4,(bgCellH+1) <<4);
      gg=bgImg.getGraphics();
      gg.setColor(0x0);
	this.num=mapTiles.getWidth()>>4;
	cellSize=width*height;
    scriptState=3;
    return true;
  }
  
  
  public void freeMapTiles()
  {
    mapTiles = null;
    System.gc();
  }
  
  
  public void loadMapTiles(String imageFile)
  {
    Image img;
    System.gc();
    freeMapTiles();
    img = sPack.loadImage(imageFile);
    // Map images come from the scene pack first, then the shared resource pack.
    if (img == null)
      img = cPack.loadImage(imageFile);
    mapTiles=img;
    img=null;
    System.gc();

  }


  /**
   * Returns the index into scriptFile, not the id, or -1 if no named script has that id.
   */
  public int isHaveScript(int id)
  {
  
      for(int i=0;i<scriptFileOff.length;i++) 
      {
       if (id == scriptFileOff[i]) 
       {
           if (scriptFile[i] != null)
               return i;
       }
      }
      return -1 ;
   
  }
  
  public static boolean isKeyOK(int keyCode)
  {
    // 53 is the MIDP key code for the 5 key.
    if (keyCode == 6 || keyCode == 53 ||
        keyCode == 5)
      return true;

    return false;
  }
  int mapReadPoint;


  public static int scriptState;
  String currentScriptFile;
  
  // ------------------------------------------
  // 以下数据用于Game_Map
  // ------------------------------------------

  Image bgImg;
  int bgCellW;
  int bgCellH;
  int num;
  int cellSize;
  public int[] mapCellX;
  public int[] mapCellY;
  public boolean isFirstBgImage = true;
  byte dataBg[][];
  byte dataFg[][];
  Graphics gg;
  
  public int BS_NUM_MAX;   
  int flag;
  int inifCnt = 0;
  }
