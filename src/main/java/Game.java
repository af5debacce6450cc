/*
 * Runs a tile-map action game on a canvas. A loop thread in run() advances a byte state machine
 * once every interval milliseconds: it steps the script interpreter, the player, the visible
 * enemies, flying shots and explosions, then repaints through paint(), which draws according to
 * the same state. Levels are driven by line-based script files loaded from packs into a command
 * list; run() calls runScript once per pass, and runScript executes at most one command while
 * scriptState is waiting. Those commands load maps, add or remove sprites, show messages, scroll
 * the view or pause play. Map cells are two byte layers plus sign-coded pass flags in mapData,
 * drawn through a ring-buffered background image that redraws only newly exposed strips. Sprites
 * (slot 0 is the player), shots and explosions live in static arrays of fixed size, so creation,
 * update and drawing all index the same slots.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runs as its own Runnable: the constructor starts a thread on run(), while keyPressed,
 * keyReleased, paint, hideNotify and showNotify are the canvas callbacks, so game fields are read
 * and written both by that thread and by the platform's event callbacks.
 */
public class Game extends XCanvas implements Runnable {

    static final String TXT_FH = "：";
    /**
     * Element 0 is wrapped by getStrings for the screen opened from main-menu item 3; element 1
     * feeds the key-help list opened from item 2 and is empty, which getStrings turns into a
     * single empty line.
     */
    static final String[] TXT_HELP = {
        "[游戏帮助]:\n\n"
        + "    本来和平安宁的洛金森市，突然有一天被一群有组织的匪军攻占，人们纷纷逃亡，主角乔身为洛金森市一名传奇式的警官，只能在特警队总部的指挥下，以自己矫健的身手，独闯虎穴。\n\n"
        + "[操作说明]：\n\n"
        + "移动：\n方向键 或 2,4,6,8；\n\n"
        + "左软键：\n确定、任务提示；\n\n"
        + "右软键：\n取消、系统菜单；\n\n"
        + "5键：\n普通武器攻击；\n1键：选择副武器；\n3键：副武器攻击；\n#键：必杀技；\n\n"
        + "游戏中每杀死一个小兵按“装备整修”“霰弹”“烈焰枪”“激光炮”循环更换副武器。每闯过一关可有两次必杀技的机会。\n\n"
        + "[游戏关于]:\n\n"
        + "版本号：1.0.0\n\n发行商：\n Example Publisher\n\n网址：\nhttp://www.publisher.example\n\n客服电话及邮箱：\n"
        + "000-00000000\n"
        + "service@publisher.example\n\n"
        + "Example Studio\n\n公司网址:\nhttp://www.studio.example\n\n      EXAMPLE版权所有\n\n"
        + "",
        ""
    };
    /**
     * Order matches the menuState cases in game_keyPressed: 0 opens mission select, 1 toggles
     * sound, 2 key help, 3 the help text, 4 quits; systemMenuRefrash appends the on/off word to
     * item 1.
     */
    static final String[] TXT_MAINMENU = {
        "开始游戏",
        "音效：", "按键说明",
        "游戏帮助",
        "退出游戏"
    };
    static final String TXT_GATE = "关卡";
    /**
     * Labels for the mission-select list, which takes the first optionData[1] of them, so that
     * byte must stay between 1 and 5.
     */
    static final String[] TXT_MISSIONS = {
        "一", "二", "三", "四", "五"
    };//关卡
    static final String TXT_MISSIONPS = "任务提示：\n";
    /**
     * Indexed by missionS - 1 when the left soft key shows the mission hint; missionS is clamped
     * to 1..5 first, so the five entries cover every case.
     */
    static final String[] TXT_MISSIONPSALL = {
        "到达地图指定位置",
        "拿到敌方藏在秘密建筑中的5个电台并到达地图指定位置",
        "打败敌人空中指挥中心--飞行爵士",
        "消灭敌人巨型坦克",
        "彻底消灭敌人指挥枢纽--炼狱征服者，结束这场战争"
    };
    /**
     * Index 0 is shown while optionData[0] is nonzero, index 1 when it is 0.
     */
    static final String[] TXT_OPTION = {
        "开", "关"
    };
    /**
     * paint picks these by loadTimes % 3, so the dots shrink three, two, one and repeat every
     * three ticks.
     */
    static final String[] TXT_LOADING = {
        "加载中...", "加载中..", "加载中."
    };
    static final String TXT_GAMEOVER = "游戏结束！";
    static final String[] TXT_SYSTEMMENU = {
        "返回游戏", "音效：", "按键说明",
        "退出游戏"
    };
    static final String TXT_SAVEING = " 退出游戏 ";
    static final String TXT_MISSIONC = "任务完成";
    static final String TXT_READY = "准备下一关";
    static final String TXT_ALLOVER = "全部摧毁敌方根据地";
    /**
     * Current mode, read by run() and paint(). A negative value ends the run loop and stops
     * screenRepaint from forcing a paint.
     */
    static byte state;
    /**
     * Mode to return to when help or a message closes; script_showMessage stores the state it
     * interrupts here.
     */
    byte oldState;
    /**
     * Mode saved by hideNotify and restored by showMyNotify; it is not overwritten while already
     * paused, so a second hide keeps the first saved mode.
     */
    byte notifyState;
    static final byte STATE_LOGO = 100;
    static final byte STATE_MAIN = 101,  STATE_HELP = 102,
            STATE_MISSIONSELECT = 103,  STATE_ABOUT = 104;
    /**
     * In-game modes: run() advances the world only in STATE_NORMAL, STATE_SCROLL and STATE_SLEEP,
     * while STATE_LOAD and STATE_SYSTEMMENU only repaint, which freezes play.
     */
    static final byte STATE_SCENE = 99,//游戏主状态
            STATE_NORMAL = 11,  STATE_SAY = 12,  STATE_LOAD = 13,  STATE_MESSAGE = 14,  STATE_SCROLL = 15,
            STATE_GAMEOVER = 17,  STATE_SYSTEMMENU = 18,  STATE_MISSIONC = 21, STATE_SLEEP = 22,  STATE_NOTIFY = 23;
    static final byte STATE_SCENE_HELP = 110,  STATE_OPERATION = 111;
    /**
     * Held-key flags set by game_keyPressed in STATE_NORMAL; any release clears the direction and
     * fire flags together. kLOCK makes game_keyPressed ignore every key while a load or scroll
     * runs.
     */
    boolean kUP, kDOWN, kLEFT, kRIGHT, kLOCK, kSTAR, kDIEZ, k5, kFIRE;
    // 按键
    public static final String TXT_SOUND_WAVE = "audio/x-wav";
    public static final String TXT_SOUND_MIDI = "audio/midi";
    /*------------------------------- 常数变量 -------------------------------*/
    static final int TOP_LEFT = 20;//Graphics.TOP | Graphics.LEFT;
    /**
     * Used both to draw text and to measure it in getStrings and the menu layout, so wrapped lines
     * fit what is drawn.
     */
    static final Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN,
            Font.SIZE_LARGE);//游戏字体
    // 主人物方向
    static final byte UP = 3,  DOWN = 1,  LEFT = 2,  RIGHT = 4,
            UP_LEFT = 5,  UP_RIGHT = 6,  DOWN_LEFT = 7,  DOWN_RIGHT = 8;
    /**
     * Direction codes are shared by the player, NPCs and shots: 1 down, 2 left, 3 up, 4 right, 5
     * up-left, 6 up-right, 7 down-left, 8 down-right, as parUpdate and npcMove apply them. waySort
     * lists them clockwise from up, so one index step is a 45-degree turn that wraps at both ends;
     * getDirIndex maps a code to this order, which also orders per-direction frames in shot
     * images.
     */
    static byte[] waySort = {UP, UP_RIGHT, RIGHT,
        DOWN_RIGHT, DOWN, DOWN_LEFT, LEFT, UP_LEFT
    };
    final static int
            COLOR_RED = 0xFF0000, COLOR_BROWN = 0xC55926, COLOR_WHITE = 0xFFFFFF, COLOR_YELLOW = 0xFFFF00,
            COLOR_GRAY = 0x727272, COLOR_BLACK = 0x000000, COLOR_BLACK2 = 0x8C004A, COLOR_GRAY2 = 0x4949CF,
            COLOR_BLUE = 0x0000ff, COLOR_GREEN = 0x00ff00;
    /**
     * Trail colours for shot type 10, picked by parTimes & 3, so they cycle every four ticks in
     * step with its four animation frames.
     */
    static int[] ColorArray = new int[]{
        COLOR_GREEN,
        COLOR_BLUE,
        COLOR_YELLOW,
        COLOR_RED
    };
    static int UI_RATATE_90 = 90;
    static int UI_RATATE_180 = 180;
    static int UI_RATATE_270 = 270;
    static int UI_FLIP_HORIZONTAL = 0;
    static int UI_FLIP_VERTICAL = 0;
    /**
     * Loop thread started by the constructor; run() keeps going while state is not negative.
     */
    private Thread thread;// 主线程
    /**
     * Target length of one loop pass in milliseconds; run() spins with Thread.yield until it has
     * passed, and STATE_MESSAGE counts it as elapsed time toward messageSleepTime. At 80, a
     * message with sleep time 1000 closes on its thirteenth tick.
     */
    public static int interval;// 休眠时间
    /**
     * mPack is the front-end pack, dropped in startGame and reopened by goto_main; cPack is the
     * shared pack opened at logo tick 10; sPack is the level pack replaced by script_loadPack.
     * loadCommandList falls back to cPack when a file is missing from the given pack, and
     * loadMapTiles does so when the level pack gives null.
     */
    static Pack mPack, sPack, cPack;
    String soundFile = " ";
    //随机数对象
    Random rnd = new Random();
    /*--------------------------------------------------------------图片对象*/
    // 公用对象
    static Image logoImg, mainImg, barImg,
            lifebImg, weaponImg, numImg, htImg, itemImg, mapImg,
            arImg;
    static Image helpImg, help2Img, adImg, dsImg, mmImage, chooseItemImage;
    static Image ds2Img;
    static Image shtfrImg;
    static Image bomb1Img, bomb2Img, bomb3Img, bomb4Img;
    static Image bloodImg;
    static Image menuImg;
    static Image plsImg, pltImg;
    /**
     * Index of the focused main-menu item, read after every key in STATE_MAIN.
     */
    int menuState;//反映菜单光标状态
    /**
     * Index of the focused system-menu item.
     */
    int sysMenuState;
    int pointY;
    /*--------------------------------------------------------------菜单*/
    List helpList,
            aboutList,
            menuList;
    /*-------------------------------------------------------------- 变量对象*/
    String messageString;//消息内容
    /**
     * Saved as record 1 of the ST2 record store: byte 0 is the sound switch (1 on, 0 off), byte 1
     * is how many missions mission select offers, raised by set() when the script variable ms goes
     * past it.
     */
    static byte[] optionData = new byte[2];
    /**
     * Length of an R script pause in milliseconds, measured from sleepStart.
     */
    int sleepMax;
    long sleepStart;
    /**
     * Re-entry guard for roleMoveUpdate.
     */
    boolean updateLock = false;
    /* ------------------------------------------------ 地图部分---------*/
    byte[] mapData;//地图buff
    /**
     * Tile sheet for the current map, cut into 16-pixel cells indexed by tile id - 1.
     */
    Image mapTiles;//地图图片
    /**
     * One byte read after the script table in the map file.
     */
    int baseBlock;
    /* ------------------------------------------------ 人物部分---------*/
    static Sprite role;//主角

    // 精灵对象;
    static Sprite[] aSprite;
    /**
     * Length of aSprite; slot 0 is the player and script_addNpc fills slots 1 to SPR_MAX - 1.
     */
    static byte SPR_MAX = 120;
    static byte CMD_MAX = 100;
    byte MAX_LAYER = 2;
    //  场景处理
    static int x, y;//地图视口坐标
    String currentSceneScript;
    /**
     * Parallel with scriptFileOff: scriptFile[i] is the script run when the player's foot centre
     * enters cell scriptFileOff[i].
     */
    String[] scriptFile;
    int[] scriptFileOff;
    /**
     * Map size in cells, cell size in pixels from the map header, and screen size in whole
     * 16-pixel cells.
     */
    int width, height, cellWidth, cellHeight, showCellW, showCellH;
    /**
     * Number of filled entries in the sprite image cache below.
     */
    static byte spriteImageMax;
    /**
     * Capacity of the sprite image cache.
     */
    static byte spriteMax = 30;
    /**
     * Cache keys: image file names, matched by loadSpriteTiles against spriteImages at the same
     * index.
     */
    static String[] spriteImageName
            = new String[spriteMax];
    static Image[] spriteImages
            = new Image[spriteMax];
    byte way;
    int nextCellID;
    /**
     * Set by spriteCanMove when a blocked cell refused the move; npcAI only turns a sprite in that
     * case.
     */
    boolean checkNextCell;
    /**
     * Set by spriteCanMove when a non-player sprite runs into the player.
     */
    boolean checkRoleHit;
    /**
     * Read cursor into mapData for readByte and readBytes.
     */
    int mapReadPoint;
    /**
     * Tick counter, incremented once per run() pass and reset when a mode starts; its parity and
     * low bits time NPC AI, firing, blinking and the menu animation.
     */
    int loadTimes;
    int showTimes;
    /**
     * Ticks the fire key has been held; fire() shoots the main weapon on odd values.
     */
    int keyTimes;
    String loadPackName = null;
    /**
     * Cell under the player's foot centre on the last move; a cell script fires only on entering a
     * different cell.
     */
    int currentScriptCellID;
    String mapImageFile;
    boolean prevCellIsScript;
    String loadGamePackName;
    String prevLoadPackName = new String(" ");
    int npcMax;
    int roleBltIndex;
    /**
     * Live player shots of each type; fire() caps them and parUpdate lowers them when a shot ends,
     * with fire() lifting a negative count back to 0.
     */
    int blt1Nums;
    int blt8Nums;
    int blt9Nums;
    int blt10Nums;
    /*--------------------------------人物血量等值---------------------*/
    int life; //主角所有生命值
    /**
     * Current mission number, mirrored from the script variable ms by set().
     */
    int missionS;//关卡ID
    int missionSelected;
    int x_backImg; //通略背景x坐标
    int y_backImg; //通略背景y坐标
    /*-------------------------------------场景部分-----------------------------------------------------*/
    int rz;
    static SoundThread bgSound, gbgSound;
    /**
     * Capacity of the explosion slots; all bomb arrays share the same index.
     */
    static byte BOMB_MAX = 50;  // 最大炸弹数
    static boolean[] bombActive = new boolean[BOMB_MAX]; // 炸弹是否开启
    static int[] bombX = new int[BOMB_MAX]; // 炸弹的X,Y
    static int[] bombY = new int[BOMB_MAX];
    /**
     * Frame counter advanced by drawBomb on each paint; bombType picks the sheet and frame size.
     */
    static byte[] bombFrameID = new byte[BOMB_MAX], // 动画播放至第几张
            bombType = new byte[BOMB_MAX]; // 爆炸类型
    //处理子弹的参数
    String[] bltName;
    /**
     * Tables from x.bst and x.bss, indexed by shot type id; shot ids in par slots, roleBlt and
     * sprite bltType index them.
     */
    String[] bltImageName;
    String[] bltSoundName;
    Image[] bltImage;
    int[] bltAttack;
    int[] bltAreaSize;
    byte[] bltNum;
    byte[] bltStepSize;
    byte[] bltStepNum;
    byte[] bltWay;
    byte[] bltYB;
    byte[] bltTrack;
    byte[] bltThrough;
    byte[] bltBroke;
    // 保存敌人攻击时发射出的子弹
    static byte PAR_MAX = 50; // 飞行道具的最大数量
    /**
     * Flying shots in parallel arrays indexed by slot; a slot is free when parActive is false.
     * parType 0 marks player shots, which hit enemies, and 1 enemy shots, which hit the player.
     */
    static boolean[] parActive = new boolean[PAR_MAX],
            parCheck = new boolean[PAR_MAX]; // 判断物件是否处理
    static int[] parX = new int[PAR_MAX], // 飞行道具的X,Y
            parY = new int[PAR_MAX],
            parAttack = new int[PAR_MAX],
            parTimes = new int[PAR_MAX], //执行次数
            parBltID = new int[PAR_MAX]; // 子弹序号
    static Image[] parImage = new Image[PAR_MAX];
    /**
     * Stored as bytes, so direction, speed and step counts must fit in -128..127.
     */
    static byte[] parWay = new byte[PAR_MAX],
            parSpeed = new byte[PAR_MAX],
            parSteps = new byte[PAR_MAX],
            parType = new byte[PAR_MAX]; // 飞行道具类型
    /**
     * Chooses which of the two beam positions a type-10 shot keeps in parUpdate.
     */
    static boolean[] parOdd = new boolean[PAR_MAX]; // 奇数、偶数交叉
    /**
     * Capacity of the per-tick list of breakable shots.
     */
    static int BKBLT_MAX = 10;
    /**
     * Par slot indexes of breakable shots found in the first pass of parUpdate, valid for that
     * call only.
     */
    int[] brokeBltID = new int[BKBLT_MAX];
    int brokeBltIndex;
    /*-----------------------------敌人------------------------------------------*/
    static String[] sprName;
    /**
     * Tables from x.sgr and x.sgs, indexed by sprite type; the fight-end script runs when a sprite
     * of that type dies.
     */
    static String[] sprImageName,//主资源文件中的资源名
            sprFightEndScript;
    static int[] sprID, //精灵对应ID
            sprHp, //生命
            sprMp, //魔法
            sprAttack, //攻击力
            sprWidth, //精灵宽
            sprHeight;//精灵高
    static byte[] sprResType, //资源类型
            sprDirMax,//精灵动作的类型
            sprDirFrames, //精灵动作资源在主资源文件里的开始
            sprStepSize, //精灵行动步长

            sprBltType,//是否使用子弹
            sprIsAtk, //是否主动攻击
            sprIsMove, //在AI中是否移动
            sprIsFly, //是否飞行
            sprIsCheckCollision, //是否检测碰撞格
            sprIsCheckAttack, //是否检测攻击范围
            sprFootX, //脚的位置X,Y,宽，高
            sprFootY,
            sprFootWidth,
            sprFootHeight;
    int npcsMax; //敌人的总数
    // 当前屏幕背景偏移量，正负表示移动方向
    int scrollOffX, scrollOffY,
            scrollSpeed; //移动屏幕的速度
    // 保存上一个场景
    int CellXBak, CellYBak;
    /**
     * Id of the screen-scroll animation for animateStart, animateRun and animateFinish.
     */
    final static byte ANI_SCROLL = 50;
    /**
     * Running animation id, -1 after animateFinish.
     */
    static int aniState;// 动画状态
    int animateTimes;
    /**
     * True while an animation owns the repaint; gameKernel then skips its own.
     */
    boolean animateRun;
    int logoTime = 20;
    /**
     * True until startGame has loaded the shot and sprite tables once.
     */
    boolean isFirstStart = true;
    //判断那些敌人需要画，那些不需要画的位置点
    int[] sprAtScreenID = new int[50];
    /**
     * Count of used entries in sprAtScreenID; entry 0 is the player, so enemy loops start at 1.
     */
    int sprAtScreenNum = 0; //精灵在屏幕上的数量
    /**
     * Shot type ids: element 0 for the main weapon on key 5, element 1 for the secondary weapon on
     * key 3, changed with key 1.
     */
    byte[] roleBlt = new byte[2];
    public static Image hlpSdImg;
    static final int SOLDIERNUM_MAX = 5; //小兵最大数量

    /**
     * Exit cell the direction dot in drawBar points at; (0, 0) hides the dot.
     */
    int exitX, exitY;
    /**
     * Sixteen offsets on a circle of radius 13 pixels, index 0 pointing right and going
     * counter-clockwise on screen (4 up, 8 left, 12 down); drawBar picks one to point at the exit.
     */
    byte[] smapX = {13, 12, 9, 5,
        0, -5, -9, -12, -13, -12,
        -9, -5, 0, 5, 9, 12};
    byte[] smapY = {0, -5, -9,
        -12, -13, -12, -9, -5, 0, 5,
        9, 12, 13, 12, 9, 5};
    int roleX, roleY, erOffX, erOffY, absErOffX, absErOffY, smapIndex;
    int iHtHelped = 0;
    //////////////////////////////////////新手引导/////////////////////////////////////////////
    static final short HLPWAYNUM = 7;
    /**
     * Waypoints and actions for the resource-10 helper, filled by script_addNpc relative to its
     * spawn point.
     */
    static int[] hlpWayX = new int[HLPWAYNUM],
            hlpWayY = new int[HLPWAYNUM],
            hlpAct = new int[HLPWAYNUM];
    /**
     * True while the helper has a target waypoint; cleared on arrival so the next AI tick picks a
     * new one.
     */
    public boolean bHlpWaySeted = false;
    public int hlpPt = 0;
    /**
     * Left and right pixel bounds of the resource-16 patrol, set 120 pixels apart by
     * script_addNpc.
     */
    static int[] tankWayX = new int[2];
    /**
     * Beam column of the resource-16 sprite, refreshed by npcAI and used by createEnemyPar,
     * parUpdate and drawPar for shot type 5.
     */
    int tankParX = 0;
    byte[] ldWayX = {21, 11, 2, 0},
            ldWayY = {16, 13, 7, 6};
    int ldWayIndex = 0;
    /**
     * Set false by script_loadStart; when true, hideMessage returns to the main menu.
     */
    boolean ldEscaped;
    /**
     * paint draws systemMenu over play whenever it is not null, so clearing it also removes the
     * overlay.
     */
    List systemMenu, showMessageMenu, missionSelectMenu;
    /**
     * Script engine states: WAIT lets runScript run the next command, BUSY holds it while a
     * command's effect plays out, NULL means the list ended and a cell script may start.
     */
    public static final byte SCRIPT_WAIT = 3,  SCRIPT_BUSY = 4,  SCRIPT_NULL = 5;
    static String[] sayStrings;
    String sayUserName;
    int sayTimes;
    int messageSleepTime;
    int messageTimes;
    static String[] messageStrings;
    static String[] sysMsgStrings;
    boolean loadFinish = true;
    String loadString;
    /**
     * Index of the next command; runScript increments it after each command, so code that restarts
     * a list mid-command sets -1 to land on 0.
     */
    private static int point;
    /**
     * Current script as trimmed non-empty lines, replaced whole by loadCommandList.
     */
    private static Vector vCommand = null;
    /**
     * Script variables; lookups are case-insensitive and take the first match.
     */
    public static Vector vVariable = null;
    public static int scriptState;
    String currentScriptFile;

    /**
     * Off-screen copy of the visible map, one cell wider and taller than the screen, updated strip
     * by strip as the view moves.
     */
    Image bgImg;
    /**
     * Seam positions used by drawBg when the buffer is split both ways.
     */
    int bgxx, bgyy, bgsx, bgsy;
    int sx, sy, dx, dy, tmpX, tmpY, tmpXX, tmpYY, oldStartX,
            oldStartY, gx, gy, bgCellW, bgCellH;
    /**
     * tilesPerRow is the tile sheet's column count; cellSize is the map's cell count.
     */
    int fMapSize, id, len, tilesPerRow, cellSize, lx, ly;
    /**
     * Source pixel of each tile in mapTiles, indexed by tile id - 1.
     */
    public int[] mapCellX, mapCellY;
    /**
     * Makes the next rebuildBgImg redraw the whole buffer; load sets it for each new map.
     */
    public boolean isFirstBgImage = true;
    /**
     * Ring maps: bx[i] is the column offset from gx held in buffer column i, by[j] the row offset
     * from gy held in buffer row j.
     */
    public int[] bx, by;
    /**
     * Buffer column and row where drawBg splits the ring buffer when drawing it.
     */
    int drawBgX, drawBgY;
    /**
     * Tile ids per cell as [column][row] for the back and front layers; 0 draws nothing.
     */
    byte[][] dataBg, dataFg;
    /**
     * Graphics of bgImg kept for strip redraws; its colour stays black, so fillRect clears.
     */
    Graphics gg;
    int iTemp, iPos, iSpTemp, vsplen, iSpFly;
    int[] sp_y_data;
    int[] spdata;
    int[] sp_fly_data;
    Sprite spr;
    int cellid, footX, footY, mapX, mapY;
    Sprite sp1, enemy;
    int offx, offy, xx, yy, absXX, absYY, nowID,
            endID, left_n = 0, right_n, startid;
    boolean isLeftRun;
    /**
     * Special attacks allowed on the current map, reset to 2 by load.
     */
    public int BS_NUM_MAX; //主角必杀技
    /**
     * Frames since the special attack or its used-up notice began.
     */
    int bsTimes;
    /**
     * True while the special attack runs; gameKernel takes 10 hp from every visible attackable
     * enemy each tick meanwhile.
     */
    boolean bBS;
    Image bsImg;
    /**
     * Special-attack key presses on this map, counted even past the limit.
     */
    int bsUsed;
    String testString1 = "11111";
    String testString2 = "22222";
    public static final String[] TXT_INIF = {
        "杀小兵得副武器",
        "1键选择副武器",
        "3键副武器攻击",
        "5键普通武器攻击",
        "每关2次必杀机会",
        "#键必杀技",
        "左软键系统菜单",
        "右软键任务提示"
    };
    int iniftimes = 0;
    int inifCnt = 0;
    int inifID = 0;
    public static final String TXT_INIF_2 = "本关必杀技已用完";
    
    /**
     * Frames drawn on the loading screen, capped at 500; while below 500, even counts draw the
     * loading text red instead of green.
     */
    int flashMainTimes;

    /**
     * Clears the system menu and sets oldState to STATE_NORMAL, so the right soft key in help goes
     * back to play; the repaint runs before state changes, drawing the game once without the menu.
     */
    public void showHelp() {
        systemMenu = null;
        oldState = STATE_NORMAL;
        screenRepaint();
        state = STATE_HELP;
    }

    /**
     * Loads saved options, opens the front-end pack, prepares menu music and the first logo, and
     * starts the loop thread last, once every field run() reads on its first pass is set.
     */
    public Game() {
        //取存档参数
        try {
            // A store with records gives record 1; otherwise both option bytes start at 1 (sound
            // on, one mission offered) and are written as record 1, which setting() later
            // overwrites.
            RecordStore db = RecordStore.openRecordStore("ST2", true);
            if (db.getNumRecords() > 0) {
                optionData = db.getRecord(1);
            } else {
                optionData[1] = (optionData[0] = 1);
                db.addRecord(optionData, 0, optionData.length);
            }
            db.closeRecordStore();
        } catch (Exception e) {
            // A failure leaves optionData with whatever it holds at that point; the error is only
            // printed.
            System.out.println("db error ");
        }
        mPack = new Pack("/ma.pak", true);
        if (bgSound == null) {
            bgSound = new SoundThread("/bg.mid", TXT_SOUND_MIDI, true);
        }
        logoImg = mPack.loadImage("/mo.png");
        logoTime = 30;
        state = STATE_LOGO;
        // 80 ms per tick, about twelve ticks a second.
        interval = 80;
        thread = new Thread(this);
        thread.start();

    }

    /**
     * 设置声音开关
     */
    public void setSound(boolean is) {
        // Writes the sound switch to optionData[0] and starts or stops music through XCanvas;
        // callers also start or stop the matching SoundThread themselves.
        if (is) {
            optionData[0] = 1;
            XCanvas.playBGMusic();
        } else {
            optionData[0] = 0;
            XCanvas.stopBGMusic();
        }
    }

    /**
     * Saves optionData over record 1; errors are ignored, so the last saved options remain.
     */
    private void setting() {
        try {
            RecordStore rs = RecordStore.openRecordStore("ST2", true);
            rs.setRecord(1, optionData, 0, optionData.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Enters the main menu from the logo or from exit(): reloads menu images and needs cPack,
     * which run() opens at logo tick 10 before calling this at tick 46.
     */
    public void goto_main() {
        // Restarting loadTimes replays the menu slide-in in paint.
        loadTimes = 0;
        if (mPack == null) {
            mPack = new Pack("/ma.pak", true);
        }
        logoImg = null;
        System.gc();
        mainImg = mPack.loadImage("/m.png");
        menuImg = mPack.loadImage("/menu.png");
        // help2Img is kept across games, so it is only loaded when missing.
        if (help2Img == null) {
            help2Img = cPack.loadImage("/help2.png");
        }
        adImg = mPack.loadImage("/ad.png");
        itemImg = cPack.loadImage("/item.png");
        arImg = mPack.loadImage("/ar.png");
        mmImage = cPack.loadImage("/mm.png");
        chooseItemImage = cPack.loadImage("/chooseItem.png");
        ds2Img = cPack.loadImage("/ds2.png");
        bsImg = cPack.loadImage("/bs.png");
        plsImg = cPack.loadImage("/pls.png");
        pltImg = cPack.loadImage("/plt.png");
        hlpSdImg = cPack.loadImage("/hlpSd.png");
        flashMainTimes = 0;
        state = STATE_MAIN;
        // startGame releases bgSound and sets it to null, so coming back from a game creates it
        // again.
        if (bgSound == null) {
            bgSound = new SoundThread("/bg.mid", TXT_SOUND_MIDI, true);
        }
        bgSound.start();
    }

    /**
     * Gives every shot array a fresh zeroed copy, freeing all slots; parOdd keeps its contents,
     * and only type-10 shots read it, each of which fire() creates with its own value.
     */
    private void parInit() {
        parActive = new boolean[PAR_MAX]; // 是否开启
        parX = new int[PAR_MAX]; // 飞行道具的X,Y
        parY = new int[PAR_MAX]; // 飞行道具的X,Y
        parImage = new Image[PAR_MAX];
        parWay = new byte[PAR_MAX];
        parSpeed = new byte[PAR_MAX];
        parSteps = new byte[PAR_MAX];
        parAttack = new int[PAR_MAX];
        parCheck = new boolean[PAR_MAX]; // 判断物件是否处理
        parType = new byte[PAR_MAX]; // 飞行道具类型
        parTimes = new int[PAR_MAX];
        parBltID = new int[PAR_MAX]; // 子弹序号
    }

	/**
	 * Steps every active shot one tick and resolves its hits; gameKernel calls it after building
	 * sprAtScreenID, which the enemy tests read.
	 */
	private void parUpdate() {
		// The breakable-shot list is rebuilt on each call.
		brokeBltIndex = 0;
		offx = 0;
		offy = 0;
		// 子弹走动
		for (int i = 0; i < PAR_MAX; i++) {
			if (parActive[i]) {
				// 取子弹中心点
				offx = parImage[i].getHeight() / 2;
				// Shot frames are square tiles of the image's height, so half the height is the
				// centre offset on both axes.
				offy = parImage[i].getHeight() / 2;
				// 超出时间
				if (parTimes[i] >= parSteps[i]) {
					// A shot moves parSteps times: with 20 steps it moves while parTimes goes 0 to
					// 19 and is removed, without moving, when parTimes reaches 20.
					parActive[i] = false;
					// Ending a player shot frees its type's quota in fire().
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
					// Shots flagged explosive end in a type-1 blast, whose 24 by 23 frame the -12
					// offsets centre on the shot.
					if (bltYB[parBltID[i]]!= 0) {// 如果子弹可爆炸
						createBomb(parX[i] + offx - 12, parY[i] + offy - 12,1);
					}
				} else {
					//	可破碎子弹
					if (bltBroke[parBltID[i]] == 1 && brokeBltIndex < BKBLT_MAX) {
						// Breakable shots, at most BKBLT_MAX per tick, are recorded for the
						// shot-against-shot pass below.
						brokeBltID[brokeBltIndex] = i;
						brokeBltIndex++;
					}

					parTimes[i]++;
					// Diagonals move speed - 2 on each axis, so a speed-6 shot goes 4 across and 4
					// down per tick.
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
					
					// Type-10 beams are re-anchored to the player every tick and point where the
					// player faces, so the pair follows the player; parOdd selects the base spot
					// or the one 17 pixels right (vertical) or 15 down (horizontal), matching the
					// spawn points in fire(). A diagonal facing matches no case and leaves the
					// moved position.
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
										+ (role.width - bltImage[10]
												.getHeight()) / 2;
								parY[i] = role.mapy + 2;
							} else {
								parX[i] = role.mapx
										+ (role.width - bltImage[10]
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
										+ (role.width - bltImage[10]
												.getHeight()) / 2;
								parY[i] = role.mapy + 2;
							} else {
								parX[i] = role.mapx
										+ (role.width - bltImage[10]
												.getHeight()) / 2;
								parY[i] = role.mapy + 2 + 15;
							}
							parWay[i] = 4;
							break;
						}
					}else{
					//追踪弹头
					if (bltTrack[parBltID[i]] == 1&&parTimes[i]%3==0) {//如果是追踪弹头,每移动三次跟踪一次
					// Homing shots turn at most one 45-degree step every third tick; xx and yy run
					// from the player to the shot, so the chosen direction points back at the
					// player.
					byte tempNextWay = 0;
					int xx = parX[i] - role.mapx;
					int yy = parY[i] - role.mapy;
					int absXX = Math.abs(xx);
					int absYY = Math.abs(yy);
					//归8个方向
					if (xx >= 0) {
						// One axis wins when it is at least three times the other, otherwise a
						// diagonal is used: with xx 30 and yy 5 the shot heads left, with both 10
						// it heads up-left.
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
					// Finds the current and target positions in waySort so the shorter turn can be
					// taken.
					nowID = 0;
					endID = 0;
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
					// left_n counts clockwise steps from the current to the target direction;
					// above 4 the counter-clockwise way is shorter. From up (index 0) to left
					// (index 6) gives 6, so the shot turns to up-left (index 7); a count of 0
					// leaves it unchanged.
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
					} else if (left_n > 0) {
						if (nowID + 1 < waySort.length)
							nowID++;
						else
							nowID = 0;
					}
					parWay[i] = waySort[nowID];
				}
				}
					// 非穿透子弹撞到不可通过的格子
					if (bltThrough[parBltID[i]]== 0&& parX[i] > 0&& parX[i] < (width << 4)
							&& parY[i] > 0 && parY[i] < (height << 4)	&& !isCellPass((parX[i] >> 4)	+ (parY[i] >> 4)* width)) {
						// A non-piercing shot inside the map whose pixel lands in a blocked
						// 16-pixel cell vanishes with no blast; the bounds test keeps isCellPass
						// inside the map, and continue skips the hit tests.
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
						continue;
					}
				
					// Player shots test the visible enemies from sprAtScreenID index 1, skipping
					// the player; only sprites with isCheckAttack 1 can be hit.
					if(parType[i]==0){
						if(sprAtScreenNum>1){
							spr=null;
							for (int j = 1;j< sprAtScreenNum; j++) {
								spr=aSprite[sprAtScreenID[ j]];
								if (spr != null ) {
									if(spr.isCheckAttack == 1){
									// 如果子弹是镰刀
									if (parBltID[i] == 10) {
										// A beam hits any enemy whose foot box crosses its line
										// ahead of it: going down, the foot box must span the
										// beam's centre x and start below its centre y. The beam
										// stays active, so it can hurt several enemies each tick.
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
										// Other shots hit when their centre is strictly inside an
										// enemy's foot box; they are removed, burst in a small
										// blast and lower their type's count.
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
											// The bullet is spent: later enemies are not tested
											// against it, and the next bullet goes on.
											break;
										}
									}
									}
									spr=null;
								}
							}
						}
					} else {
						// Shot type 5 while script variable tb is 1 is the tank beam: from its
						// fifth tick it hurts the player every tick the player's foot box spans
						// column tankParX below the shot, and it is not removed on a hit.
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
							// removed nor does it hurt; the next bullet goes on.
							if (role.showTimes < 20)// 无敌时间
								continue;
							// A hit past the invulnerable window bursts the shot, removes it and
							// passes its attack to roleDropHp.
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
			// Second pass: player shots against the breakable shots recorded above, with a fixed
			// 13-pixel box for each target.
			if (parActive[i]) {
				offx = parImage[i].getHeight() / 2;
				offy = parImage[i].getHeight() / 2;
				if(parType[i] == 0)
				if (brokeBltIndex > 0) {
					for (int k = 0; k < brokeBltIndex; k++) {
						// A target may already be gone from the first pass or an earlier hit here,
						// so each is checked again.
						if (parActive[brokeBltID[k]]) {
							// 如果子弹是镰刀
							if (parBltID[i] == 10) {
								// Beams clear any breakable shot on their line ahead of them and
								// stay active.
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
									// A normal shot destroys both itself and the target.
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
									// Returning ends this pass after the first such hit, so at
									// most one normal shot clashes per tick.
									return;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Lowers an enemy's hp by dhp; at 0 or below it loads the sprite's fight-end script or shows a
	 * blast, may spawn follow-up sprites, and frees the sprite's slot.
	 */
	private void enemyDropHp(Sprite spr, int dhp, int type) {
		spr.hp -= dhp;
		// 如果没血
		if (spr.hp <= 0) {
			if(spr.fightEndScript!=null){
			// A script name longer than one character is loaded only when its text from the first
			// dot on is exactly .s: /x1.s qualifies, /a.b.s does not.
			if (spr.fightEndScript.trim().length() > 1) {
				String str = getField(spr.fightEndScript, 1, ".");
				String str1 = spr.fightEndScript.substring(str.length(),
						spr.fightEndScript.length());
				// Loading replaces the running command list and restarts it at its first line.
				if (str1.compareTo(".s") == 0)
					loadCommandList(sPack,spr.fightEndScript);
			} else {// 爆炸
				// A script of one character or less means a plain blast, large for resources 11,
				// 13 and 15; a null script means no blast.
				if (spr.resourceID == 11 || spr.resourceID == 13||spr.resourceID == 15)
					createBomb(spr.mapx, spr.mapy, 2);// 大爆炸
				else
					createBomb(spr.mapx, spr.mapy, 1);
			}
			}
			// Resource 11 leaves a type-4 sprite one cell right and three down from its top-left
			// cell, plus a type-5 sprite one cell higher when script variable s is 21.
			if (spr.resourceID == 11) {
				script_addNpc(4, 1,(spr.mapx >> 4) + 1, (spr.mapy >> 4) + 3);
				
				if (get("s") == 21)
					script_addNpc(5, 1,(spr.mapx >> 4) + 1, (spr.mapy >> 4) + 2);
			} 
			// Clearing the slot by the sprite's own ID keeps sprAtScreenID entries valid; they now
			// read null and are skipped.
			aSprite[spr.ID] = null;
			
		}
	}

	/**
	 * Damage applies only once showTimes is past 20, but hp at or below 0 ends the life either
	 * way: the mode becomes STATE_GAMEOVER and showTimes restarts at 0.
	 */
	private void roleDropHp(int dhp) {
		if(role.showTimes>20)// 无敌时间内不掉血
		role.hp -=dhp;
		if (role.hp <= 0) {
			 state=STATE_GAMEOVER;loadTimes=0;role.showTimes=0;
		}
	}

	/**
	 * Refills hp, restarts the showTimes window during which touching shots pass harmlessly, and
	 * returns to play.
	 */
	private void newLife() {
		// 重置
		role.showTimes = 0;
		role.hp=role.maxHp;
		state = STATE_NORMAL;
	}

	/**
	 * One world tick. While scrolling nothing moves; otherwise the player moves, the
	 * visible-sprite list is rebuilt as each visible NPC runs its AI, then shots update against
	 * that list.
	 */
	private void gameKernel() {
		if (state != STATE_SCROLL) {
			roleMoveUpdate();
		
			SoundThread.playTimes++;
			// Entry 0 is the player's slot, so the list always holds at least one entry.
			sprAtScreenNum=1;
			sprAtScreenID[0]=0;
			spr = null;
			// Slots 1 to npcMax cover every sprite script_addNpc has made; freed slots are null
			// and skipped.
			for (int i = 1; i < npcMax+1; i++) {
				spr=aSprite[i];
				if (spr != null && isSpriteAtScreen(spr)) {
					sprAtScreenID[sprAtScreenNum]=i;
					sprAtScreenNum++;
					npcAI( spr );
				}
			}
			parUpdate();
			// During the special attack each visible attackable enemy loses 10 hp per tick;
			// enemyDropHp frees slots that reach 0, which the null test then skips.
			if(bBS){
				for (int j = 1;j< sprAtScreenNum; j++) {
					if(aSprite[sprAtScreenID[ j]]!=null&&aSprite[ sprAtScreenID[j]].isCheckAttack==1){
						enemyDropHp(aSprite[sprAtScreenID[j]], 10, 0);
					}
				}
			}
		}
		
		// Animations step here except while loading; animateRun repaints by itself, so the
		// ordinary repaint runs only when no animation is active.
		if (animateRun&&state!=STATE_LOAD){
			animateRun();
		}
		if(!animateRun){
			screenRepaint();
		}
	}

	/**
	 * Main loop: each pass runs at most one script command, advances loadTimes, acts on the mode,
	 * then waits out the rest of interval.
	 */
	public void run() {
		while (state >= 0) {
			long r = System.currentTimeMillis();
			// The script runs first, so a command that changes the mode is acted on in the same
			// pass.
			runScript();
			loadTimes++;
			switch (state) {
			
			case STATE_NORMAL:
			case STATE_SCROLL:
				gameKernel();
				break;
			case STATE_LOAD:
			case STATE_SYSTEMMENU:
			case STATE_MISSIONSELECT:
				screenRepaint();
				break;
			// A message closes by itself once messageTimes reaches messageSleepTime; a sleep time
			// of 0 waits for the right soft key.
			case STATE_MESSAGE:// 消息响应
				messageTimes+=interval;
					if (showMessageMenu != null)
						showMessageMenu.autoScroll();
					if (messageSleepTime != 0 && messageTimes >= messageSleepTime) {
						hideMessage();
					}
				
				screenRepaint(0,0,gameWidth,gameHeight);
				break;

			case STATE_GAMEOVER:
				// A life is spent on entering this mode: with 3 lives the first death leaves 2 and
				// play resumes at once through newLife; at 0 the failure message takes over, and
				// hideMessage then leaves for the main menu.
				life--;
				if (life > 0) {
					newLife();
				} else
					script_showMessage("任务失败！退出游戏",0,false);
				screenRepaint(0,0,gameWidth,gameHeight);
				break;

			case STATE_MISSIONC:
				// The completion screen stays 25 ticks, about two seconds at 80 ms, then the
				// loading screen shows and the script resumes.
				if (loadTimes > 25) {
					dsImg = null;
					ds2Img = null;
					state = STATE_LOAD;
					scriptState = SCRIPT_WAIT;
				}
				screenRepaint();
				break;
			case STATE_SLEEP:
				gameKernel();
				// The world keeps running during an R pause; after sleepMax ms play and the script
				// resume.
				if ( System.currentTimeMillis()- sleepStart >=sleepMax){
				state = STATE_NORMAL;
				scriptState = SCRIPT_WAIT;
				}
				break;
			case STATE_LOGO:
				// Logo timeline in ticks: 10 opens the shared pack, 15 and 30 swap the logo image,
				// and past 45 the main menu loads.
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
			case STATE_MAIN:
				if (menuList != null)
					menuList.setFocus();
				screenRepaint();
				break;
			case STATE_HELP:
				repaint();
				break;
			case STATE_ABOUT:
				aboutList.autoScroll();
				repaint();
				break;
			}
			
			// Spins until interval has passed since the pass began; a pass that runs longer is not
			// made up.
			while (System.currentTimeMillis() - r < interval) {
				Thread.yield();
			}
		}
	}

	/**
	 * Skips a null image.
	 */
	public static void drawImage(Graphics g, Image i, int x, int y) {
		if (i != null)
			g.drawImage(i, x, y, TOP_LEFT);
	}

	/**
	 * Draws the fwidth by fheight region of the image starting at (fx, fy) to (dx, dy) by clipping
	 * and shifting the whole image, then restores the full-game clip.
	 */
	public static void drawImage(Graphics g, Image image,int dx, int dy, int fx, int fy, int fwidth, int fheight) {
		g.setClip(dx, dy, fwidth, fheight);
		g.drawImage(image, dx - fx, dy - fy, TOP_LEFT);
		g.setClip(0, 0, gameWidth, gameHeight);
	}
	/**
	 * Outlines the text with four copies one pixel off diagonally in bgColor, then draws it in
	 * frontColor on top.
	 */
	public static void drawRimString(Graphics g, String s, int x, int y,
			int bgColor, int frontColor) {
		g.setColor(bgColor);
		g.drawString(s, x + 1, y - 1, TOP_LEFT);
		g.drawString(s, x - 1, y + 1, TOP_LEFT);
		g.drawString(s, x - 1, y - 1, TOP_LEFT);
		g.drawString(s, x + 1, y + 1, TOP_LEFT);
		g.setColor(frontColor);
		g.drawString(s, x, y, TOP_LEFT);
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
		// The added newline makes the loop emit the last line. With 12-pixel characters and
		// drawWidth 30, abcde becomes ab, cd and e, since c and e each bring the width to 36 and
		// start new lines.
		s=new StringBuffer().append(s).append('\n').toString();
		for (int i = 0; i < s.length(); i++)
		{
			lineWidth+=font.charWidth(s.charAt(i));
			// The character that reaches drawWidth is left out of the line it closes, so each
			// emitted line is narrower than drawWidth.
			if (lineWidth >= drawWidth || s.charAt(i)=='\n')
			{
				end = i;
				vS.addElement(new String(s.substring(begin, end)));
				begin = i;
				// A newline is dropped from the next line. A width break keeps the breaking
				// character, and its width, as the first of the next line.
				if(s.charAt(i)=='\n')begin++;
				line++;
				lineWidth = s.charAt(i)=='\n' ? 0 : font.charWidth(s.charAt(i));
			}
		}
		String[] strs=new String[vS.size()];
		for(int i=0;i<vS.size();i++)strs[i]=(String)vS.elementAt(i);
		return strs;
	}

  //Game 初始化
  public void startGame(String spt)
  {
	// Leaves the menus for play: releases menu music and images, shows the loading screen, reads
	// the shot and sprite tables on the first start only, builds a new player, runs var.s, then
	// hands control to the mission script spt.
	bgSound.deallocate();
	// bgSound becomes null here, which is why goto_main creates it again.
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
    // Locks keys and switches to the loading screen.
    script_loadStart("");
    // In-game music is created once and reused until exit() releases it.
    if (gbgSound == null)
      gbgSound = new SoundThread("/gbg.mid","audio/midi",true);

    if (isFirstStart)
    {
    	// x.bst is a big-endian count followed by 16-byte records; it is read once per run because
    	// isFirstStart is then cleared.
    	byte[] bltData = cPack.getBytes("/x.bst");
	    // The low byte is masked so values of 128 and up are not sign-extended: bytes 0x01 and
	    // 0x90 give 256 + 144 = 400.
	    int i, infoMax = ( (bltData[0] << 8) | (bltData[1] & 0xff));
	    
	    bltName = new String[infoMax];
	    bltImageName = new String[infoMax];
	    bltSoundName = new String[infoMax];
	    bltImage = new Image[infoMax];
	    
	    // x.bss holds three '|'-ended fields per shot: name, image file and sound file.
	    loadIniInfo("/x.bss", infoMax, bltName, bltImageName, bltSoundName);
	    
	    for (i = 0; i < infoMax; i++)
	    {
	    	// Each shot image goes through the sprite image cache with a leading slash.
	    	bltImage[ i] = loadSpriteTiles(cPack, "/" + bltImageName[ i], 0, 0);
	    }
	
	    ByteArrayInputStream bi = new ByteArrayInputStream(bltData);
	    DataInputStream di = new DataInputStream(bi);
	    // Errors end reading silently; records not yet read keep zeros.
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
	      // Each record: a skipped short, attack, area size, then count, step size, step count,
	      // direction, explode flag, two skipped bytes, homing, piercing and breakable flags.
	      di.readShort(); //跳过记录数
	      for (i = 0; i < infoMax; i++)
	      {
	    	di.readShort();
	        bltAttack[i] = di.readShort();
	        bltAreaSize[i] = di.readShort();
	        bltNum[i] = di.readByte();
	        bltStepSize[i] = di.readByte();
	        bltStepNum[i] = di.readByte();
	        bltWay[i] = di.readByte();
	        bltYB[i] = di.readByte();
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
	    
	    // x.sgr has the same count header and 26-byte records: id, resource type, five shorts (hp,
	    // mp, attack, width, height) and thirteen one-byte fields ending in the foot box.
	    byte[] sprData = cPack.getBytes("/x.sgr");
	    infoMax = ( (sprData[0] << 8) | (sprData[1] & 0xff));
	    
	    sprName = new String[infoMax];
	    sprImageName = new String[infoMax];
	    sprFightEndScript = new String[infoMax];
	    
	    // x.sgs gives each sprite type a name, an image name and a fight-end script.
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
    
    // The front-end pack is released for play; goto_main reopens it.
    mPack = null;
    System.gc();
    // 主角上场
    aSprite = new Sprite[SPR_MAX];  
    // The player is sprite 0; load() puts it into aSprite[0] after clearing the array.
    role = new Sprite(0,0);
    role.type        = Sprite.ROLE  ;
    // Three lives; drawBar shows life - 1 as spare lives.
    life=3;
    // The main weapon starts at shot type 0, but key 5 sets it to 1 on each press; the secondary
    // starts at type 1.
    roleBlt[0]=0;
    roleBlt[1]=1;
    
    missionS=0;
    roleBltIndex = 0;
    y = x =0;
    
    // The loading screen is painted before the scripts run, since initScript blocks until var.s
    // ends.
    state=STATE_LOAD;//绘制场景状态
    screenRepaint() ;

    initScript();
    
    // The mission script replaces var.s's finished list and starts at its first line.
    loadCommandList(cPack, spt);
    //控制权切交给脚本引擎
    scriptState=SCRIPT_WAIT;
    // Clears keys still marked from the menu.
    kFIRE=k5=kDIEZ=kSTAR=kLOCK=kRIGHT=kLEFT=kDOWN=kUP=false;
  }
  // 解析以'|'分隔、每条记录三个字段的文本
  private void loadIniInfo(String iniFile, int rmax, String[] names,
                         String[] notes, String[] scripts)
{
  // Each '|' ends one field, and fields go in turn to names, notes and scripts; reading stops
  // after rmax records and text after the last '|' is ignored. With a|b|c|d|e|f| and rmax 2, names
  // get a and d, notes b and e, scripts c and f.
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
      if (getx / 3 >= rmax)
        return;
      endx = i + 1;
    }
  }
}

/**
 * Starts an explosion at map pixel (X, Y) in the first free slot; when all BOMB_MAX slots are
 * busy, slot 0 is overwritten. Type 0, 1 or 2 selects the sheet in drawBomb.
 */
public void createBomb(int X,int Y,int Type)
{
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
   * Starts a shot in the first free par slot, reusing slot 0 when all are busy; type 0 is a player
   * shot, 1 an enemy shot. parTimes starts at 0, so the shot lives steps ticks.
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
  
  /**
   * Same as the form above, also setting parOdd, which type-10 beams need.
   */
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
  
  /**
   * Fires a sprite's shot type bltType from a point chosen by resource; dx and dy centre the
   * square shot frame on the sprite.
   */
  public void createEnemyPar(Sprite spr)
  {
    int blttype=spr.bltType;
    int dx=spr.mapx + (spr.width - bltImage[blttype].getHeight()) / 2;
    int dy=spr.mapy + (spr.height - bltImage[blttype].getHeight()) / 2;
    
    switch(spr.resourceID)
    {
      // Resource 2 fires from a fixed point 15 right and 18 down of its corner, in its facing
      // direction.
      case 2:
        createPar(1,spr.mapx+15,spr.mapy+18,bltImage[blttype],spr.currentDir,bltStepSize[blttype],bltStepNum[blttype],bltAttack[blttype],true,blttype);
        break;
      // Resource 16 drops its shot straight down from the beam column tankParX.
      case 16:
        createPar(1,tankParX,spr.mapy+30,bltImage[blttype],1,bltStepSize[blttype],bltStepNum[blttype],bltAttack[blttype],true,blttype);
        break;
      // Resource 10 fires a five-way fan: left, down-left, down, down-right and right.
      case 10:
          createPar(1,dx,dy,bltImage[blttype],2,bltStepSize[blttype],bltStepNum[blttype],bltAttack[blttype],true,blttype);
          createPar(1,dx,dy,bltImage[blttype],7,bltStepSize[blttype],bltStepNum[blttype],bltAttack[blttype],true,blttype);
          createPar(1,dx,dy,bltImage[blttype],1,bltStepSize[blttype],bltStepNum[blttype],bltAttack[blttype],true,blttype);
          createPar(1,dx,dy,bltImage[blttype],8,bltStepSize[blttype],bltStepNum[blttype],bltAttack[blttype],true,blttype);
          createPar(1,dx,dy,bltImage[blttype],4,bltStepSize[blttype],bltStepNum[blttype],bltAttack[blttype],true,blttype);
        break;
      // Resources 6 to 8 fire from the side they face: 12 pixels lower when facing down, otherwise
      // just outside their left, top or right edge.
      case 6: case 7: case 8: 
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
       // Any other resource fires from its centre in its facing direction.
       default: createPar(1,dx,dy,bltImage[blttype],spr.currentDir,bltStepSize[blttype],bltStepNum[blttype],bltAttack[blttype],true,blttype);
    }
  }
  /**
   * Empties every sprite slot, including the player's slot 0, and starts a new image cache; load()
   * puts the player back.
   */
  public static void freeSpriteImages()
  {
    for (int i = 0; i < SPR_MAX; i++)
      aSprite[i] = null;
    spriteImageName = null;
    spriteImages = null;
    System.gc();
    spriteImageName = new String[spriteMax];
    spriteImages = new Image[spriteMax];
    spriteImageMax = 0;
  }
 
  /**
   * Returns the cached image for fileName, loading it from pk on first use; names and images share
   * cache indexes, up to spriteMax entries.
   */
  public static Image loadSpriteTiles(Pack pk, String fileName, int tileWidth,
                                int tileHeight)
{
  int i, foundData = -1;
  // Linear search of the filled part of the cache.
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
	  // Delegates to toInt, so text that is not a number gives 0.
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
      // Switches to the loading screen and drops the old tile sheet and level pack before opening
      // the new pack, so both are not held at once.
      state = STATE_LOAD;
      loadPackName = pak_name;      
      freeMapTiles();
      sPack = null ;
      System.gc();

      prevLoadPackName = pak_name;
      

      sPack = new Pack( pak_name , true );
   } 
	
//***************Game******************	
	public final int getStartX() {
	    // First visible map column: the view offset x is 0 or negative, so x = -40 gives column 2.
	    return cellWidth <= 0 ? 0 : Math.abs(x)>>4;
	  }

	  public final int getStartY() {
	    return cellHeight <= 0 ? 0 : Math.abs(y) / cellHeight;
	  }

	  public final int getShowCellW() {
	    // One extra column is needed unless the view ends exactly at the map's right edge: a
	    // 320-pixel-wide map on a 240-pixel screen at x = -80 ends flush.
	    return (width<<4)+x == XCanvas.gameWidth ? showCellW : showCellW + 1;
	  }

	  public final int getShowCellH() {
	    return (height<<4)+y == XCanvas.gameHeight ? showCellH : showCellH + 1;
	  }
	  public final int getFrameNumber(int dx, int dy, int layer) {
          // Cells are row-major, so (dx, dy) is cell width * dy + dx.
          return getFrameNumber(width * dy + dx , layer);      
        }
	  public final int getFrameNumber(int frame_Number, int layer) {
          // Each cell has two bytes after the four header bytes, one per layer; the absolute value
          // drops the blocking sign that isCellPass reads.
          return Math.abs(mapData[(frame_Number * 2) + layer + 4]);
        }

  public byte readByte()
  {
    // Advances mapReadPoint, so map fields must be read in file order.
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
  /**
   * Loads a map from the level pack and resets per-map state: special attacks, sprites, shots,
   * view, tiles and the strip-drawn background buffer. The script is held BUSY until the end.
   */
  public boolean load(String mapFile,String imageFile)
  {
	  scriptState=SCRIPT_BUSY;
      y = x = 0;
	  ds2Img = cPack.loadImage("/ds2.png");
	  bsUsed=0;
	  bBS=false;
    	  BS_NUM_MAX = 2;
    	  inifCnt=3;
      currentSceneScript = currentScriptFile;
      isFirstBgImage = true;
      scriptFile  =  null ;
      // Clears every sprite slot, so the player is put back into slot 0 right after.
      freeSpriteImages();
      System.gc();
      npcMax=0;
      aSprite[0] = role;
      role.init();
      parInit();
      blt1Nums=blt8Nums=blt9Nums=blt10Nums=0;//把子弹的数目清空
      mapReadPoint = 0;
      mapData = sPack.getBytes(mapFile);
      // Header: width and height in cells, then cell width and height, one byte each.
      width=readByte();
      height=readByte();
      cellWidth=readByte();
      cellHeight=readByte();
      // Layers are kept as absolute tile ids; mapData keeps the signs for passability.
      dataBg = new byte[width][height];
      dataFg = new byte[width][height];
      // Cells are stored row by row, two bytes each, the same order isCellPass indexes.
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
      // Script table: a count, then per entry a big-endian two-byte cell id, a name length byte
      // and the name's bytes; bytes 0x01 and 0x2C give cell 300.
      int num = readByte() ;
      scriptFile = new String[num] ;
      scriptFileOff = new int[num] ;      
      
      int si = 0 ;
      for ( int i = 0 ; i < num ; i++ )
      {              
          
          byte a = readByte();
          byte b = readByte(); 
                    
          int fn = ( a << 8 ) | ( b & 0xFF ); 
          int ln = readByte();
          scriptFileOff[ si ] = fn ;
          String sptname = new String(mapData,mapReadPoint,ln);
          mapReadPoint += ln;
          scriptFile[ si ] = sptname;                  
          si++;
        }
      baseBlock = readByte() ;            
      loadMapTiles(imageFile);
      System.gc();     
      mapImageFile = imageFile;    
      // Ids count from 1 across the sheet row by row in 16-pixel cells; with 8 columns, index 9
      // sits at (16, 16).
      int numx=mapTiles.getWidth() >> 4;
      int numy=mapTiles.getHeight() >> 4;
      this.tilesPerRow = numx;
      int msize = numx * numy;
      mapCellX = new int[msize];
      mapCellY = new int[msize];
      for  (int j=0;j<numy;j++)
      {
        for (int i=0;i<numx;i++)
        {
          mapCellX[j*numx + i] = i << 4;
          mapCellY[j*numx + i] = j << 4;
        }
      }
      
      // Screen size in whole cells; the buffer gets one extra cell each way to cover partly
      // visible edges.
      showCellW=gameWidth>>4;
      showCellH=gameHeight>>4;
      
      bgCellW = showCellW;
      bgCellH = showCellH;
      
      // The first rebuildBgImg fills this buffer completely, because isFirstBgImage was set above.
      bgImg=Image.createImage((bgCellW+1) << 4,(bgCellH+1) <<4);
      gg=bgImg.getGraphics();
      gg.setColor(0x0);
	this.tilesPerRow=mapTiles.getWidth()>>4;
	cellSize=width*height;
    // The script resumes once the map is ready.
    scriptState=SCRIPT_WAIT;
    return true;
  }
  
  
  public void freeMapTiles()
  {
    mapTiles = null;
    System.gc();
  }
  
  
  /**
   * Loads the tile sheet from the level pack, falling back to the shared pack when that gives
   * null.
   */
  public void loadMapTiles(String imageFile)
  {
    Image img;
    System.gc();
    freeMapTiles();
    img = sPack.loadImage(imageFile);
    if (img == null)
      img = cPack.loadImage(imageFile);
    mapTiles=img;
    img=null;
    System.gc();

  }


  public int isHaveScript(int id)
  {
  
      // Returns the index of the script entry for cell id, or -1; entries with a null name are
      // skipped.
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
    // Keys that confirm in menus: the left soft key, 5 and OK.
    if (keyCode == KEY_LEFTPAD || keyCode == KEY_5 ||
        keyCode == KEY_OK)
      return true;

    return false;
  }

	/**
	 * Key dispatch by mode; scripts also call it through the P command, so the same rules apply to
	 * scripted presses.
	 */
	private void game_keyPressed(int keyCode) {
		// kLOCK drops every key during loads and scrolls.
		if (kLOCK)
			return;
		switch (state) {
		case STATE_NORMAL:
			switch (keyCode) {
			case KEY_UP:
			case KEY_2:
				kUP = true;
				break;
			case KEY_DOWN:
			case KEY_8:
				kDOWN = true;
				break;
			case KEY_LEFT:
			case KEY_4:
				kLEFT = true;
				break;
			case KEY_RIGHT:
			case KEY_6:
				kRIGHT = true;
				break;
			case KEY_OK:
			case KEY_5:
				// Key 5 and OK select the main weapon and fix its shot type at 1.
				roleBltIndex = 0;
				kFIRE = true;
				roleBlt[0] = 1;
				break;
			// Key 3 fires the secondary weapon held in roleBlt[1].
			case KEY_3:
				roleBltIndex = 1;
				kFIRE = true;
				break;
			case KEY_LEFTPAD:
				// The hint index comes from missionS clamped to 1..5, and the clamp is stored back
				// into missionS.
				if (missionS < 1) {
					missionS = 1;
				}
				if (missionS > 5) {
					missionS = 5;
				}
				script_showMessage("\u4efb\u52a1\u63d0\u793a\uff1a\n"
						+ TXT_MISSIONPSALL[missionS - 1], 0, false);
				break;
			case KEY_1:
				if (rz > 0) {
					// 16 is a multiple of 4, so this is (rz - 1) % 4: rz 1 heals half of maxHp up
					// to the cap, 2 selects shot type 8, 3 type 9, 4 type 10, and 5 heals again.
					// The token is then spent by setting RZ to 0, which also clears rz.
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
			case KEY_DIEZ:
				if(!bBS) {
					bsTimes = 0;
					// bsUsed counts every press made while bBS is off, including presses past
					// BS_NUM_MAX that no longer set bBS.
					if (bsUsed < BS_NUM_MAX) {
						bBS = true;
					}
					bsUsed++;
				}
				
				break;
			case KEY_RIGHTPAD:
				// The menu gets a copy of the labels, since systemMenuRefrash rewrites item 1 of
				// its items.
				String[] system_menu = new String[TXT_SYSTEMMENU.length];
				for (int i = 0; i < TXT_SYSTEMMENU.length; i++) {
					system_menu[i] = TXT_SYSTEMMENU[i];
				}
				systemMenu = new List(null, system_menu, 22, 12,
						TXT_SYSTEMMENU.length, 1, font
								.stringWidth(TXT_SYSTEMMENU[0]));
				systemMenuRefrash();
				systemMenu.setVCenter();
				systemMenu.setHCenter();
				systemMenu.setFocus();
				state = STATE_SYSTEMMENU;
				break;
			}
			break;
		case STATE_SAY:
			// Any key ends the dialogue and lets the script continue.
			scriptState = SCRIPT_WAIT;
			state = STATE_NORMAL;
			break;
		case STATE_MESSAGE:
			// Only the right soft key closes a message early.
			if (keyCode == KEY_RIGHTPAD) {
				messageTimes = 0;
				hideMessage();
			}
			break;
		case STATE_MISSIONSELECT:
			missionSelectMenu.keyPressed(keyCode);
			missionSelected = missionSelectMenu.getIndex();
			if (keyCode == KEY_RIGHTPAD || keyCode == KEY_BACK) {
				missionSelectMenu = null;
				state = STATE_MAIN;
			}
			// The focused entry picks the mission script: index 2 starts /3.s.
			if (isKeyOK(keyCode)) {
				startGame("/" + (missionSelected + 1) + ".s");
			}
			break;
		case STATE_HELP:
			if (keyCode == KEY_RIGHTPAD) {
				state = oldState;
			}
			repaint();
			break;
		case STATE_MAIN:
			// Left and right act as up and down in the main menu.
			if (keyCode == KEY_LEFT) {
				keyCode = KEY_UP;
			}
			if (keyCode == KEY_RIGHT) {
				keyCode = KEY_DOWN;
			}
			if (menuList != null) {
				menuList.keyPressed(keyCode);
				menuState = menuList.getIndex();
				switch (keyCode) {
				case KEY_OK:
				case KEY_LEFTPAD:
				case KEY_5:
					switch (menuState) {
					case 0:
						// Offers the first optionData[1] missions.
						String[] missions_menu = new String[optionData[1]];
						for (int i = 0; i < optionData[1]; i++) {
							missions_menu[i] = "\u5173\u5361" + TXT_MISSIONS[i];
						}
						missionSelectMenu = new List(null, missions_menu, 27,
								32, missions_menu.length, 1, font
										.stringWidth(missions_menu[0]));
						state = STATE_MISSIONSELECT;
						break;
					case 1:
						// Toggles sound for the menu music; the in-game toggle in the system menu
						// uses gbgSound instead.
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
						// Key-help text comes from TXT_HELP[1]; oldState makes the right soft key
						// return to the menu.
						String[] sHelp = getStrings(TXT_HELP[1],
								XCanvas.gameWidth - 30);
						helpList = new List(null, sHelp, -2, 5, 15,
								1, XCanvas.gameWidth - 20);
						helpList.enabled = false;
						helpList.isDrawItemImg = false;
						helpList.fontColor = COLOR_WHITE;
						helpList.isDrawBorder = false;
						helpList.isAutoScroll = true;
						oldState = STATE_MAIN;
						state = STATE_HELP;
						break;
					case 3:
						// The help text scrolls by itself in STATE_ABOUT.
						String[] sAbout = getStrings(TXT_HELP[0],
								XCanvas.gameWidth - 30);
						aboutList = new List(null, sAbout, -2, 5, 15,
								1, XCanvas.gameWidth - 20);
						aboutList.enabled = false;
						aboutList.isDrawItemImg = false;
						aboutList.fontColor = COLOR_WHITE;
						aboutList.isDrawBorder = false;
						aboutList.isAutoScroll = true;
						state = STATE_ABOUT;
						break;
					case 4:
						// A negative state ends the run loop after this pass and stops
						// screenRepaint from servicing repaints.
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
		case STATE_ABOUT:
			aboutList.keyPressed(keyCode);
			if (keyCode == KEY_RIGHTPAD || keyCode == KEY_BACK) {
				aboutList = null;
				state = STATE_MAIN;
			}
			repaint();
			break;
		case STATE_NOTIFY:
			if (keyCode == KEY_RIGHTPAD) {
				showMyNotify();
			}
			break;
		case STATE_SYSTEMMENU:
			systemMenu.keyPressed(keyCode);
			sysMenuState = systemMenu.getIndex();
			// The right soft key or back closes the menu; a confirm key then acts on the focused
			// item.
			if (keyCode == KEY_RIGHTPAD || keyCode == KEY_BACK) {
				systemMenu = null;
				state = STATE_NORMAL;
			}
			switch (keyCode) {
			case KEY_5:
			case KEY_OK:
			case KEY_LEFTPAD:
				switch (sysMenuState) {
				case 0:
					systemMenu = null;
					state = STATE_NORMAL;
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
					state = STATE_HELP;
					break;
				case 3:
					// Quitting shows a message, then exit() saves options and returns to the main
					// menu.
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
		// Any release clears all direction and fire flags and restarts keyTimes, so the next held
		// fire shoots on its first tick.
		keyTimes = 0;
		kFIRE = kRIGHT = kLEFT = kDOWN = kUP = false;

	}

	public void keyPressed(int keyCode) {
		// Key codes are made non-negative before dispatch.
		keyCode = Math.abs(keyCode);
		game_keyPressed(keyCode);

	}

	protected void keyReleased(int keyCode) {
		keyCode = Math.abs(keyCode);
		game_keyReleased(keyCode);
	}

	public void killNpc(int nid) {
		// Slot 0 is the player and is never cleared here.
		if (nid != 0)
			aSprite[nid] = null;
	}

	public void screenRepaint() {
		// serviceRepaints waits for the paint to finish, so the frame shows the state set just
		// before; it is skipped once state is -1.
		repaint();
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
		// Returns at once while a previous call is still running.
		if (updateLock) {
			return;
		}
		updateLock = true;
		// Applies a facing queued by roleMove on the previous call.
		if (role.aimDir != 0 && role.currentDir != role.aimDir) {
			role.setDir(role.aimDir);
			role.aimDir = 0;
		}
		// roleMove takes a key way numbered clockwise from up (1 up, 2 right, 3 down, 4 left), not
		// a direction code, as getKeyDir pairs them. Only one direction moves per tick, with down,
		// up, right, left in that priority.
		if (kDOWN) {
			roleMove(3);
		} else if (kUP) {
			roleMove(1);
		} else if (kRIGHT) {
			roleMove(2);
		} else if (kLEFT) {
			roleMove(4);
		}
		// Firing follows the move, so shots start from the new position.
		if (kFIRE) {
			fire();
		}
		updateLock = false;
	}

	private void fire() {
		keyTimes++;
		// The main weapon fires on odd keyTimes, every second tick while held, and only while at
		// most 2 shots are live, so up to 3 fly at once.
		if (roleBltIndex == 0 && (keyTimes & 1) == 1) {
			if (blt1Nums > 2)
				return;
			else {
				if (blt1Nums < 0)
					blt1Nums = 0;
				blt1Nums++;
				// Centres the square shot frame on the player.
				int dx = role.mapx + (role.width - bltImage[roleBlt[0]].getHeight() >> 1);
				int dy = role.mapy + (role.height - bltImage[roleBlt[0]].getHeight() >> 1);
				createPar(0, dx, dy, bltImage[roleBlt[0]], role.currentDir,
						bltStepSize[roleBlt[0]], bltStepNum[roleBlt[0]], bltAttack[roleBlt[0]], true, roleBlt[0]);
			}
		}
		if (roleBltIndex == 1) {
			switch (roleBlt[1]) {
			case 8:
				// Type 8 fires three shots on odd ticks: the facing direction and its two
				// neighbours in waySort. Each volley adds 3 and needs a count of at most bltNum[8]
				// - 3, so with bltNum 9 up to 9 are live.
				if((keyTimes & 1) == 1) {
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
						for(int i = 0; i < waySort.length; i++) {
							if(waySort[i] == role.currentDir) {
								dirIndex = i;
							}
						}
						// Neighbours wrap round the eight directions: facing up (index 0) also
						// fires up-left (7) and up-right (1).
						dirIndexL1 = dirIndex - 1;
						if(dirIndexL1 < 0) {
							dirIndexL1 += 8;
						}
						dirIndexR1 = dirIndex + 1;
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
				// Type 9 fires two parallel shots on every held tick, 15 pixels apart for left and
				// right and 18 for up and down; a diagonal facing fires nothing.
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
				// Type 10 fires the beam pair marked odd and even; parUpdate then keeps both
				// anchored to the player.
				if (blt10Nums > bltNum[10] - 2)
					return;
				else {
					if (blt10Nums < 0)
						blt10Nums = 0;
					switch (role.currentDir) {
					case 2:
						blt10Nums += 2;
						int dx10_LEFT = role.mapx + (role.width - bltImage[10].getHeight() >> 1);
						int dy10_LEFT = role.mapy + 2;
						createPar(0, dx10_LEFT, dy10_LEFT, bltImage[10], 2, bltStepSize[10], bltStepNum[10], bltAttack[10], true, 10, true);
						createPar(0, dx10_LEFT, dy10_LEFT + 15, bltImage[10], 2, bltStepSize[10], bltStepNum[10], bltAttack[10], true, 10, false);
						break;
					case 4:
						blt10Nums += 2;
						int dx10_RIGHT = role.mapx + (role.width - bltImage[10].getHeight() >> 1);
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

    /**
     * Runs one sprite's behaviour by resource type: steering, firing and moving. Dead sprites
     * return false at once and living ones return true without acting on odd ticks, so AI runs
     * every second tick.
     */
    public boolean npcAI(Sprite spr) {
        if (spr.hp <= 0) {
            return false;
        }
        if ((loadTimes & 1) != 0) //奇数帧跳过
        {
            return true;
        }

        // xx and yy run from the player to this sprite; positive xx means the sprite is to the
        // right.
        xx = spr.mapx - role.mapx;
        yy = spr.mapy - role.mapy;
        absXX = Math.abs(xx);
        absYY = Math.abs(yy);

        switch (spr.resourceID) {

            case 10: //帮忙

                // A random waypoint from 0 to 6 is chosen when none is pending.
                if (!bHlpWaySeted) {
                    hlpPt = Math.abs(rnd.nextInt() % HLPWAYNUM);

                    bHlpWaySeted = true;
                }

                //到达帮忙点
                if (hlpWayX[hlpPt] == spr.mapx && hlpWayY[hlpPt] == spr.mapy) {
                    // On reaching the waypoint exactly, the helper does that point's action and
                    // chooses a new point on its next AI tick.
                    bHlpWaySeted = false;

                    int hlpCellX = spr.mapx >> 4;
                    int hlpCellY = spr.mapy >> 4;

                    //设置帮忙部队的动作
                    switch (hlpAct[hlpPt]) {
                        // Actions per waypoint come from script_addNpc: 0 fires, 1 fires and lays
                        // mines, 2 adds a type-4 sprite.
                        case 0: //只发射
                            createEnemyPar(spr);
                            break;

                        case 1: //发射加布雷
                            createEnemyPar(spr);
                            //布雷 3个地雷
                            script_addNpc(3, 1, hlpCellX - 1, hlpCellY + 1);
                            // Three type-3 mines go in the column left of the helper, one to three
                            // cells below it.
                            script_addNpc(3, 1, hlpCellX - 1, hlpCellY + 2);
                            script_addNpc(3, 1, hlpCellX - 1, hlpCellY + 3);

                            break;

                        case 2: //添加一个4号NPC

                            script_addNpc(4, 1, hlpCellX - 1, hlpCellY + 3);

                            break;

                        default:
                            break;
                    }

                    break;
                }

                //方向判断
                if (hlpWayX[hlpPt] == spr.mapx && hlpWayY[hlpPt] > spr.mapy) {
                    // Heads straight when one axis already matches, diagonally otherwise.
                    spr.setDir(1);
                } else if (hlpWayX[hlpPt] == spr.mapx && hlpWayY[hlpPt] < spr.mapy) {
                    spr.setDir(3);
                } else if (hlpWayX[hlpPt] > spr.mapx && hlpWayY[hlpPt] == spr.mapy) {
                    spr.setDir(4);
                } else if (hlpWayX[hlpPt] < spr.mapx && hlpWayY[hlpPt] == spr.mapy) {
                    spr.setDir(2);
                } else if (hlpWayX[hlpPt] > spr.mapx && hlpWayY[hlpPt] > spr.mapy) {
                    spr.setDir(8);
                } else if (hlpWayX[hlpPt] > spr.mapx && hlpWayY[hlpPt] < spr.mapy) {
                    spr.setDir(6);
                } else if (hlpWayX[hlpPt] < spr.mapx && hlpWayY[hlpPt] > spr.mapy) {
                    spr.setDir(7);
                } else if (hlpWayX[hlpPt] < spr.mapx && hlpWayY[hlpPt] < spr.mapy) {
                    spr.setDir(5);
                }

                npcMove(spr);

                break;

            case 13: //布雷部队

                //每隔32帧产生一个地雷，满5个后停止
                if (((loadTimes & 0x1f) == 0) && (spr.soldierNum < SOLDIERNUM_MAX)) {
                    // Every 32nd tick, while fewer than SOLDIERNUM_MAX have been made, drops a
                    // type-3 sprite three cells below; those ticks are even, so the half-rate AI
                    // reaches them.
                    script_addNpc(3, 1, spr.mapx >> 4, (spr.mapy >> 4) + 3);
                    spr.soldierNum++;
                }

                break;

            case 16: //坦克

                //只往复直线运动
                if ((loadTimes % 40) == 0) {
                    // Every 40 ticks a coin flip may reverse a horizontal heading.
                    if ((Math.abs(rnd.nextInt()) & 1) == 0) {
                        switch (spr.currentDir) {
                            case 2:
                                spr.setDir(4);
                                break;
                            case 4:
                                spr.setDir(2);
                                break;
                            default:
                                break;
                        }
                    }
                }

                // The patrol bounds override the coin flip, turning the tank back at either end.
                if (spr.mapx <= tankWayX[0]) {
                    spr.setDir(4);
                } else if (spr.mapx >= tankWayX[1]) {
                    spr.setDir(2);
                }

                npcMove(spr);

                // Beam column 22 pixels right of the tank's corner, used by its straight-down shot
                // and by the type-5 beam tests.
                tankParX = spr.mapx + 34 - 15 + 3;

                //每隔32帧产生一组炸弹
                if ((loadTimes & 0x1f) == 0) {
                    // At tick 0 of each 32 the tank fires its normal shot; at tick 16 it fires two
                    // type-3 missiles, down-left from its left side and down-right from 70 pixels
                    // in.
                    createEnemyPar(spr);
                }

                if ((loadTimes & 0x1f) == 16) {
                    //分别从两边发射导弹
                    createPar(1, spr.mapx, spr.mapy + 22, bltImage[3], 7, bltStepSize[3], bltStepNum[3], bltAttack[3], true, 3);
                    createPar(1, spr.mapx + 70, spr.mapy + 22, bltImage[3], 8, bltStepSize[3], bltStepNum[3], bltAttack[3], true, 3);
                }

                break;

            default:
                //先判断方向
                if (spr.resourceID == 1 || spr.resourceID == 9) { //资源1与9的AI特殊处理

                    // Resources 1 and 9 close the vertical gap first when it is 20 pixels or more,
                    // then the horizontal one; within 20 on both axes they keep their heading.
                    if (absYY >= 20) {
                        if (yy > 0) {
                            spr.setDir(3);
                        } else {
                            spr.setDir(1);
                        }
                    } else if (absXX >= 20) {
                        if (xx > 0) {
                            spr.setDir(2);
                        } else {
                            spr.setDir(4);
                        }
                    }

                } else { //默认AI

                    // Other sprites head toward the player by the 3:1 rule the homing shots use: a
                    // sprite 30 pixels right of the player and 5 below moves left.
                    if (xx >= 0) {
                        if (yy >= 0) {
                            if (absXX >= absYY * 3) {
                                spr.setDir(2);
                            } else if (absYY >= absXX * 3) {
                                spr.setDir(3);
                            } else {
                                spr.setDir(5);
                            }
                        } else {
                            if (absXX >= absYY * 3) {
                                spr.setDir(2);
                            } else if (absYY >= absXX * 3) {
                                spr.setDir(1);
                            } else {
                                spr.setDir(7);
                            }
                        }
                    } else {
                        if (yy >= 0) {
                            if (absXX >= absYY * 3) {
                                spr.setDir(4);
                            } else if (absYY >= absXX * 3) {
                                spr.setDir(3);
                            } else {
                                spr.setDir(6);
                            }
                        } else {
                            if (absXX >= absYY * 3) {
                                spr.setDir(4);
                            } else if (absYY >= absXX * 3) {
                                spr.setDir(1);
                            } else {
                                spr.setDir(8);
                            }
                        }
                    }

                }

                //有攻击能力的NPC每16帧随机发射炮弹
                if ((loadTimes & 0x0f) == 0 && spr.isAtk != 0) {
                    // Every 16th tick an attacking sprite may fire: resources 1, 2 and 21 with
                    // chance 2 in 3, others 1 in 3.
                    if (spr.resourceID == 1 || spr.resourceID == 2 || spr.resourceID == 21) {
                        if ((Math.abs(rnd.nextInt()) % 3) > 0) {
                            createEnemyPar(spr);
                        }
                    } else {
                        if ((Math.abs(rnd.nextInt()) % 3) == 0) {
                            createEnemyPar(spr);
                        }
                    }
                }

                //移动判断
                if (spr.isMove != 0) {
                    // spriteCanMove tests the next step and may apply contact damage as a side
                    // effect.
                    if (spriteCanMove(spr)) { //可移动，向一个方向走

                        //对特殊角色单独处理
                        if (spr.resourceID == 3 //地雷
                                || spr.resourceID == 21
                                || spr.resourceID == 22) {
                            // Resources 3, 21 and 22 stop once within 32, 48 or 40 pixels of the
                            // player on both axes.
                            int stdis = 32;
                            if (spr.resourceID == 22) {
                                stdis = 40;
                            } else if (spr.resourceID == 21) {
                                stdis = 48;
                            }

                            //离主角足够近时停止移动
                            if (absXX < stdis && absYY < stdis) {
                                break;
                            }

                        }

                        npcMove(spr);

                    } else { //不可移动，判断方向

                        // Only a blocked cell causes a turn; when the map edge or another sprite
                        // is in the way the sprite stays put this tick.
                        if (checkNextCell) {
                            changeWay(spr, 1);
                            if (spriteCanMove(spr)) {
                                npcMove(spr);
                            }
                        }

                    }
                }

                break;

        }

        return false;
    }


    private void hideMessage() {
        messageTimes = 0;
        // The game ends from state 14 itself: going back to state 17 first would let run() spend
        // a life and show the failure message again while exit loads the menu.
        if (life <= 0 || ldEscaped) {
            exit();
            return;
        }
        showMessageMenu = null;

        // Releases the script that script_showMessage left BUSY.
        scriptState = SCRIPT_WAIT;
        // With no earlier state to return to, state falls to 11.
        if (state == oldState) {
            state = STATE_NORMAL;
        } else {
            state = oldState;
        }

        screenRepaint();
    }

    /**
     * Draws digits from a strip of fontWidth-wide cells: each character's code minus 48 is its
     * cell, so '0' is cell 0, and a one-character string's hashCode is that character's value. For
     * 12 with width 6 and offset 0, cell 1 goes at Left and cell 2 at Left + 6.
     */
    public void drawImageFont(Graphics G, Image img, String Str, int Left, int Top, int fontWidth, int fontOffSet) {
        String s = null;
        int asc = 0;
        int offset = 0;
        int y = 0;
        int x = 0;
        // The caller's clip is saved and restored at the end.
        int clipX = G.getClipX();
        int clipY = G.getClipY();
        int clipWidth = G.getClipWidth();
        int clipHeight = G.getClipHeight();
        for (int i = 0; i < Str.length(); i++) {
            s = Str.substring(i, i + 1);
            asc = s.hashCode();
            x = i * (fontWidth + fontOffSet) + Left;
            y = Top;
            offset = asc - 48;
            G.setClip(x, y, fontWidth, img.getHeight());
            G.drawImage(img, x - offset * fontWidth, y, Graphics.TOP | Graphics.LEFT);
        }
        G.setClip(clipX, clipY, clipWidth, clipHeight);
    }


    //tile
    public static void drawTile(Graphics g, Image image, int dx, int dy, int id, int fwidth, int fheight) {
        // id is a row-major frame index: a 60-pixel-wide image with 15-pixel frames has 4 columns,
        // so id 5 is column 1, row 1, drawn shifted by (-15, -15). The clip stays on the frame, so
        // callers reset it.
        g.setClip(dx, dy, fwidth, fheight);

        if (image != null) {
            int cols = image.getWidth() / fwidth;
            g.drawImage(image, dx - (id % cols) * fwidth, dy - (id / cols) * fheight, Graphics.LEFT | Graphics.TOP);
        }
    }

    public static void drawTile(Graphics g, Image image, int dx, int dy, int id, int fwidth, int fheight, int cols) {
        // Variant with a fixed column count that restores the full-game clip afterwards.
        g.setColor(0x000000);
        g.setClip(dx, dy, fwidth, fheight);
        g.drawImage(image, dx - (id % cols) * fwidth, dy - (id / cols) * fheight, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, XCanvas.gameWidth, XCanvas.gameHeight);
    }

    
    //特殊背景刷新机制
    //移动时，尽量只重画边上的一条线就行
    //并负责更新bx、by数组


    public void rebuildBgImg() { //重新计算背景图的坐标
        // Keeps bgImg in step with the view. The first call maps buffer columns and rows one to
        // one and draws everything; later calls redraw only the strips of cells that came into
        // view and rotate bx and by, so the buffer is used as a ring.
        if (isFirstBgImage) {
            bx = new int[bgCellW + 1];
            by = new int[bgCellH + 1];

            len = bx.length;
            for (int i = 0; i < len; i++) {
                bx[i] = i;
            }

            len = by.length;
            for (int j = 0; j < len; j++) {
                by[j] = j;
            }

            // gx and gy are the first visible map cell, from the non-positive view offset.
            gx = (-x) >> 4;
            gy = (-y) >> 4;

            drawBackImage();

            drawBgX = 0;
            drawBgY = 0;

            isFirstBgImage = false;

            return;
        }

        //x的变化
        lx = ((-x) >> 4) - oldStartX;
        // lx and ly are whole cells moved since the last redraw; moves within a cell only change
        // drawBg's pixel offset.
        ly = ((-y) >> 4) - oldStartY;

        //判断是否真的需要重画
        if (lx != 0 || ly != 0) {

            //局部变量清零
            int sx = 0, sy = 0, ww = 0, k = 0, i = 0, j = 0;

            //当格子确实有变动时再重画
            gx = (-x) >> 4;

            // Moving right: the buffer columns holding offsets lx - 1 down to 0 are reused for the
            // new columns gx + bgCellW downward. With lx 2, offset 1 takes column gx + bgCellW and
            // offset 0 the one before it.
            if (lx > 0) {
                len = bgCellH + 1; //一列的格子数

                for (j = 0; j < lx; j++) {
                    sx = getDrawX(lx - 1 - j) << 4;
                    ww = gx + bgCellW - k;

                    //先清空画边
                    gg.fillRect(sx, 0, cellWidth, bgImg.getHeight());

                    // Columns outside the map stay cleared to black; rows outside it are skipped
                    // below.
                    if (ww >= 0 && ww < this.width) {
                        for (i = 0; i < len; i++) {
                            //越界判断
                            if (gy + by[i] >= 0 && gy + by[i] < this.height) {
                                //底图
                                id = dataBg[ww][gy + by[i]];

                                // Back layer first, then front layer, both from tile id - 1 in the
                                // sheet.
                                if (id != 0) {
                                    gg.drawRegion(mapTiles, mapCellX[id - 1], mapCellY[id - 1], cellWidth, cellHeight, 0, sx, i << 4, Graphics.TOP | Graphics.LEFT);
                                }

                                //前景
                                id = dataFg[ww][gy + by[i]];

                                if (id != 0) {
                                    gg.drawRegion(mapTiles, mapCellX[id - 1], mapCellY[id - 1], cellWidth, cellHeight, 0, sx, i << 4, Graphics.TOP | Graphics.LEFT);
                                }
                            }

                        }
                    }

                    k++;
                }

                //脏数据已经出现，所以刷新bx数组
                len = bx.length;

                drawBgX = (drawBgX + 1) % len;

                for (i = 0; i < len; i++) {
                    // Rotating by len - lx gives reused columns the new highest offsets: with lx
                    // 1, the column that held offset 0 now holds bgCellW.
                    bx[i] = (bx[i] + len - lx) % len;
                }

                oldStartX = gx;
            } else if (lx < 0) { //向后移动

                // Moving left: columns holding the highest offsets are reused for the new
                // left-hand columns gx, gx + 1 and so on; with lx -1 the column holding bgCellW
                // becomes offset 0.
                len = bgCellH + 1; //一列的格子数

                for (j = bgCellW; j > bgCellW + lx; j--) {
                    sx = getDrawX(bgCellW + lx + 1 + k) << 4;
                    ww = gx + k;

                    //先清空画边
                    gg.fillRect(sx, 0, cellWidth, bgImg.getHeight());

                    if (ww >= 0 && ww < this.width) {
                        for (i = 0; i < len; i++) {
                            //越界判断
                            if (gy + by[i] >= 0 && gy + by[i] < this.height) {
                                //底图
                                id = dataBg[ww][gy + by[i]];

                                if (id != 0) {
                                    gg.drawRegion(mapTiles, mapCellX[id - 1], mapCellY[id - 1], cellWidth, cellHeight, 0, sx, i << 4, Graphics.TOP | Graphics.LEFT);
                                }

                                //前景
                                id = dataFg[ww][gy + by[i]];

                                if (id != 0) {
                                    gg.drawRegion(mapTiles, mapCellX[id - 1], mapCellY[id - 1], cellWidth, cellHeight, 0, sx, i << 4, Graphics.TOP | Graphics.LEFT);
                                }
                            }

                        }
                    }

                    k++;
                }

                //脏数据已经出现，所以刷新bx数组
                len = bx.length;

                drawBgX = (drawBgX + len - 1) % len;

                for (i = 0; i < len; i++) {
                    // With lx negative this adds |lx|, wrapping the highest offsets round to 0.
                    bx[i] = (bx[i] - lx) % len;
                }

                oldStartX = gx;
            }

            //y方向的变化
            gy = (-y) >> 4;

            // Rows are handled after columns, using the updated gx and bx so new rows read the
            // right map columns.
            sx = 0;
            sy = 0;
            ww = 0;
            k = 0;
            i = 0;
            j = 0;

            // Moving down reuses the rows holding the lowest offsets for the new bottom rows, like
            // the column case.
            if (ly > 0) {
                len = bgCellW + 1; //一行的格子数

                for (j = 0; j < ly; j++) {
                    sy = getDrawY(ly - 1 - j) << 4;
                    ww = gy + bgCellH - k;

                    //先清空画边
                    gg.fillRect(0, sy, bgImg.getWidth(), cellHeight);

                    if (ww >= 0 && ww < this.height) {
                        for (i = 0; i < len; i++) {
                            //越界判断
                            if (gx + bx[i] >= 0 && gx + bx[i] < this.width) {
                                id = dataBg[gx + bx[i]][ww];

                                if (id != 0) {
                                    gg.drawRegion(mapTiles, mapCellX[id - 1], mapCellY[id - 1], cellWidth, cellHeight, 0, i << 4, sy, Graphics.TOP | Graphics.LEFT);
                                }

                                id = dataFg[gx + bx[i]][ww];

                                if (id != 0) {
                                    gg.drawRegion(mapTiles, mapCellX[id - 1], mapCellY[id - 1], cellWidth, cellHeight, 0, i << 4, sy, Graphics.TOP | Graphics.LEFT);
                                }
                            }

                        }
                    }

                    k++;
                } //for j end

                len = by.length;

                drawBgY = (drawBgY + 1) % len;

                for (i = 0; i < len; i++) {
                    by[i] = (by[i] + len - ly) % len;
                }

                oldStartY = gy;
            } else if (ly < 0) { //反方向移动

                len = bgCellW + 1; //一行的格子数

                for (j = bgCellH; j > bgCellH + ly; j--) {
                    sy = getDrawY(bgCellH + ly + 1 + k) << 4;
                    ww = gy + k;

                    //先清空画边
                    gg.fillRect(0, sy, bgImg.getWidth(), cellHeight);

                    if (ww >= 0 && ww < this.height) {
                        for (i = 0; i < len; i++) {
                            //越界判断
                            if (gx + bx[i] >= 0 && gx + bx[i] < this.width) {
                                id = dataBg[gx + bx[i]][ww];

                                if (id != 0) {
                                    gg.drawRegion(mapTiles, mapCellX[id - 1], mapCellY[id - 1], cellWidth, cellHeight, 0, i << 4, sy, Graphics.TOP | Graphics.LEFT);
                                }

                                id = dataFg[gx + bx[i]][ww];

                                if (id != 0) {
                                    gg.drawRegion(mapTiles, mapCellX[id - 1], mapCellY[id - 1], cellWidth, cellHeight, 0, i << 4, sy, Graphics.TOP | Graphics.LEFT);
                                }
                            }

                        }
                    }

                    k++;
                } //for j end

                len = by.length;

                drawBgY = (drawBgY + len - 1) % len;

                for (i = 0; i < len; i++) {
                    by[i] = (by[i] - ly) % len;
                }

                oldStartY = gy;
            }

        }
    }

    //队列数组
    public int getDrawX(int id) { //获得下标位置
        // Returns the buffer column now holding map offset id, or -1 if none does.
        int i = 0;

        for (i = 0; i < bx.length; i++) {
            if (bx[i] == id) {
                return i;
            }
        }


        return -1;
    }
    public int getDrawY(int id) { //获得下标位置
        // Same as getDrawX for buffer rows.
        int i = 0;

        for (i = 0; i < by.length; i++) {
            if (by[i] == id) {
                return i;
            }
        }


        return -1;
    }

    public void drawBackImage() {//重画背景图
        // Full redraw from gx, gy: clears to black, then draws both layers of each cell inside the
        // map.
        Graphics g = bgImg.getGraphics();

        //先清空
        g.setColor(0x000000);
        g.fillRect(0, 0, bgImg.getWidth(), bgImg.getHeight());

        int i = 0, j = 0, ww = bgCellW + 1, hh = bgCellH + 1;

        for (j = 0; j < ww; j++) {
            if (gx + j >= 0 && gx + j < this.width) {
                for (i = 0; i < hh; i++) {
                    if (gy + i >= 0 && gy + i < this.height) {
                        //画底图
                        id = dataBg[gx + j][gy + i];

                        tmpXX = j << 4;
                        tmpYY = i << 4;

                        if (id != 0) {
                            // With 8 tiles per row in mapTiles and id 11, index 10 is column 2,
                            // row 1, so the source is (32, 16).
                            tmpX = ((id - 1) % tilesPerRow) << 4;
                            tmpY = ((id - 1) / tilesPerRow) << 4;

                            g.drawRegion(mapTiles, tmpX, tmpY, cellWidth, cellHeight, 0, tmpXX, tmpYY, Graphics.TOP | Graphics.LEFT);
                        }

                        //画前景
                        id = dataFg[gx + j][gy + i];

                        if (id != 0) {
                            tmpX = ((id - 1) % tilesPerRow) << 4;
                            tmpY = ((id - 1) / tilesPerRow) << 4;

                            g.drawRegion(mapTiles, tmpX, tmpY, cellWidth, cellHeight, 0, tmpXX, tmpYY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }

        // Records the drawn origin so rebuildBgImg measures later moves from it.
        oldStartX = gx;
        oldStartY = gy;
    }

    public void drawBg(Graphics g) {

        // dx and dy are the sub-cell part of the view offset, between -15 and 0: with x = -37 the
        // first visible cell is 2 and dx is -5.
        dx = x + ((-x >> 4) << 4);
        dy = y + ((-y >> 4) << 4);

        //先判断一下状态
        sx = drawBgX;
        sy = drawBgY;

        // With the ring start at buffer column and row 0 the buffer is one plain image; otherwise
        // it is drawn in two or four clipped pieces, the part from the start onward first and the
        // wrapped part after it.
        if (sx == 0 && sy == 0) { //简单正图就行
            g.setClip(0, 0, XCanvas.gameWidth, XCanvas.gameHeight);
            g.drawImage(bgImg, dx, dy, Graphics.TOP | Graphics.LEFT);
        } else if (sy == 0) { //只有X偏移，因此只需一条竖分隔线
            // xx is the screen x of the seam: with the start at column 2, buffer columns 2 onward
            // are drawn shifted left by 32 pixels and end at xx, where column 0 begins.
            int xx = ((bgCellW + 1 - sx) << 4) + dx;

            //左半部分
            g.setClip(0, 0, xx, XCanvas.gameHeight);
            g.drawImage(bgImg, dx - (sx << 4), dy, Graphics.TOP | Graphics.LEFT);

            //右半部分
            g.setClip(xx, 0, XCanvas.gameWidth - xx, XCanvas.gameHeight);
            g.drawImage(bgImg, xx, dy, Graphics.TOP | Graphics.LEFT);
        } else if (sx == 0) {
            int yy = ((bgCellH + 1 - sy) << 4) + dy;

            //上半部分
            g.setClip(0, 0, XCanvas.gameWidth, yy);
            g.drawImage(bgImg, dx, dy - (sy << 4), Graphics.TOP | Graphics.LEFT);

            //下半部分
            g.setClip(0, yy, XCanvas.gameWidth, XCanvas.gameHeight - yy);
            g.drawImage(bgImg, dx, yy, Graphics.TOP | Graphics.LEFT);
        } else {
            bgxx = ((bgCellW + 1 - sx) << 4) + dx;
            bgyy = ((bgCellH + 1 - sy) << 4) + dy;

            bgsx = dx - (sx << 4);
            bgsy = dy - (sy << 4);


            // 第1次画：画布左上部分
            g.setClip(0, 0, bgxx, bgyy);
            g.drawImage(bgImg, bgsx, bgsy, Graphics.TOP | Graphics.LEFT);

            // 第2次画：画布右上部分
            g.setClip(bgxx, 0, XCanvas.gameWidth - bgxx, bgyy);
            g.drawImage(bgImg, bgxx, bgsy, Graphics.TOP | Graphics.LEFT);

            // 第3次画：画布左下部分
            g.setClip(0, bgyy, bgxx, XCanvas.gameHeight - bgyy);
            g.drawImage(bgImg, bgsx, bgyy, Graphics.TOP | Graphics.LEFT);

            // 第4次画：画布右下部分
            g.setClip(bgxx, bgyy, XCanvas.gameWidth - bgxx, XCanvas.gameHeight - bgyy);
            g.drawImage(bgImg, bgxx, bgyy, Graphics.TOP | Graphics.LEFT);

        }

        g.setClip(0, 0, XCanvas.gameWidth, XCanvas.gameHeight); //重新设置画布
    }

    /**
     * Draws ground sprites sorted by bottom edge, so lower sprites cover those behind them, and
     * records flying ones for drawFlySprite; it reads sprAtScreenID as gameKernel last built it.
     */
    public void drawSprite(Graphics g) {
        iTemp = 0;
        iPos = 0;
        iSpTemp = 0;
        iSpFly = 0;
        vsplen = sprAtScreenNum;
        spr = null;
        sp_y_data = new int[vsplen];
        spdata = new int[vsplen];
        sp_fly_data = new int[vsplen];
        // Sprite data for entries 1 onward is loaded during the first pass of the inner loop and
        // afterwards only sorted.
        boolean loadSpData = true;
        // Entry 0 is the player, keyed by its bottom edge.
        sp_y_data[0] = role.mapy + role.height;
        spdata[0] = 0;

        for (int i = 0; i < vsplen; i++) {
            if (i < vsplen - 1) {
                iTemp = sp_y_data[i];
                iSpTemp = spdata[i];
                iPos = i;
                for (int j = i + 1; j < vsplen; j++) {
                    if (loadSpData) {
                        spr = aSprite[sprAtScreenID[j]];
                        if (spr == null) {
                            continue;
                        }
                        if (spr.isFly == 1) {
                            sp_fly_data[iSpFly] = j;
                            iSpFly++;
                        }
                        sp_y_data[j] = spr.mapy + spr.height;
                        spdata[j] = j;
                        // Resources 12 and 5 get key 0, so they sort first and are drawn under the
                        // rest.
                        if (spr.resourceID == 12 || spr.resourceID == 5) {
                            sp_y_data[j] = 0;
                        }
                    }
                    // Selection sort: the smallest remaining key is swapped into position i, which
                    // is then drawn.
                    if (sp_y_data[j] < iTemp) {
                        iTemp = sp_y_data[j];
                        iSpTemp = spdata[j];
                        iPos = j;
                    }
                }
                loadSpData = false;
                sp_y_data[iPos] = sp_y_data[i];
                sp_y_data[i] = iTemp;
                spdata[iPos] = spdata[i];
                spdata[i] = iSpTemp;
            }
            spr = aSprite[sprAtScreenID[spdata[i]]];
            // Flying sprites and resource 17 are not drawn here.
            if (spr != null && spr.isFly == 0 && spr.resourceID != 17) {
                spr.draw(g, x, y);
            }
        }
        g.setClip(0, 0, XCanvas.gameWidth, XCanvas.displayHeight);
    }

    public void drawFlySprite(Graphics g) {
        // Relies on sp_fly_data and iSpFly from drawSprite in the same paint; paint calls this
        // after the shots, so flyers appear over them.
        if (iSpFly != 0) {
            for (int i = 0; i < iSpFly; i++) {
                spr = aSprite[sprAtScreenID[sp_fly_data[i]]];
                if (spr != null) {
                    spr.draw(g, x, y);
                }
            }
        }
        g.setClip(0, 0, XCanvas.gameWidth, XCanvas.displayHeight);
    }
  /**
   * Draws active shots at map position plus view offset; only shots past the right or bottom edge
   * are culled. Frames are square tiles of the image's height, chosen by shot type.
   */
  public void drawPar(Graphics g) {
    int i;
    for (i = 0; i < PAR_MAX; i++) {
      if (parActive[i]) {
        if ((parX[i]+x<gameWidth) && (parY[i]+y<gameHeight)) {
          switch (parBltID[i]) {
            // Types 1, 8 and 11 alternate two frames by tick parity.
            case 1:
            case 8:
              drawTile(g, parImage[i], parX[i]+x, parY[i]+y, (parTimes[i] &
                  1), parImage[i].getHeight(), parImage[i].getHeight());
              break;
            case 3:

              // Type 3 has two frames per direction in waySort order: frame index * 2 + parity.
              drawTile(g, parImage[i], parX[i]+x, parY[i]+y, (getDirIndex(
                  parWay[i]) << 1) + (parTimes[i] & 1), parImage[i].getHeight(),
                       parImage[i].getHeight());
              break;
            case 5:
              // Type 5 with variable tb at 1 is drawn in column tankParX; from its fifth tick a
              // beam twice the game height runs down from it, in red shades on even ticks and cyan
              // shades on odd ones.
              if (getValue("tb") == 1) {

                drawTile(g, parImage[i], tankParX+x, parY[i]+y, (parTimes[i] &
                    1), parImage[i].getHeight(), parImage[i].getHeight());
                if (parTimes[i] >= 5) {
                  g.setClip(0, 0, gameWidth, displayHeight);
                  if ( (parTimes[i] & 1) == 0) {
                    g.setColor(0x0ff0000);
                    g.fillRect(tankParX+x + 3, parY[i]+y+8, 8,
                               gameHeight << 1);
                    g.setColor(0xbd0303);
                    g.fillRect(tankParX+x + 1, parY[i]+y+8, 2,
                               gameHeight << 1);
                    g.fillRect(tankParX+x + 11, parY[i]+y+8, 2,
                               gameHeight << 1);
                    g.setColor(0x8a0202);
                    g.fillRect(tankParX+x, parY[i]+y+8, 1, gameHeight << 1);
                    g.fillRect(tankParX+x + 13, parY[i]+y+8, 1,
                               gameHeight << 1);
                  } else {
                    g.setColor(0x00ffff);
                    g.fillRect(tankParX+x+3, parY[i]+y+8, 8,
                               gameHeight << 1);
                    g.setColor(0x03baef);
                    g.fillRect(tankParX+x+1, parY[i]+y+8, 2, gameHeight << 1);
                    g.fillRect(tankParX+x+11, parY[i]+y+8, 2,
                               gameHeight << 1);
                    g.setColor(0x02658a);
                    g.fillRect(tankParX+x, parY[i]+y+8, 1, gameHeight << 1);
                    g.fillRect(tankParX+x+13, parY[i]+y+8, 1,
                               gameHeight << 1);
                  }
                }
              }
              break;

            case 9:
              // Type 9 uses the direction index plus parity as its frame.
              drawTile(g, parImage[i], parX[i]+x, parY[i]+y, getDirIndex(
                  parWay[i]) +
                       (parTimes[i] & 1), parImage[i].getHeight(), parImage[i].
                  getHeight());
              break;
            case 10:
              // 留下痕迹
              drawTile(g, parImage[i], parX[i]+x, parY[i]+y, (parTimes[i] &3),
                       parImage[i].getHeight(), parImage[i].getHeight());
              // Type 10 cycles four frames and draws a bar in the matching ColorArray colour from
              // the beam onward in its direction, a screen long.
              g.setColor(ColorArray[parTimes[i]&3]);
              g.setClip(0, 0, gameWidth, displayHeight);
              switch (parWay[i]) {
                case 1:
                  g.fillRect(parX[i]+x+3, parY[i]+y+5, 4, gameHeight);
                  break;
                case 2:
                  g.fillRect(parX[i]+x+5-gameWidth, parY[i]+y+3, gameWidth, 4);
                  break;
                case 3:
                  g.fillRect(parX[i]+x+3, parY[i]+y+5-gameHeight, 4,
                             gameHeight);
                  break;
                case 4:
                  g.fillRect(parX[i]+x+5, parY[i]+y+3, gameWidth, 4);
                  break;
              }
              g.setColor(0x000000);
              break;
            case 11:
              drawTile(g, parImage[i], parX[i]+x, parY[i]+y, (parTimes[i] &
                  1), parImage[i].getHeight(), parImage[i].getHeight());
              break;
            default:
              // Other types: a non-square image holds one frame per direction in waySort order, a
              // square one a single frame.
              if (parImage[i].getWidth() != parImage[i].getHeight()) {
                drawTile(g, parImage[i], parX[i]+x, parY[i]+y,
                         getDirIndex(parWay[i]), parImage[i].getHeight(),
                         parImage[i].getHeight());
              } else {
                drawTile(g, parImage[i], parX[i]+x, parY[i]+y, 0,
                         parImage[i].getHeight(), parImage[i].getHeight());
              }
              break;
          }

        }
      }
    }
    g.setClip(0, 0, gameWidth, displayHeight);
  }

  public void drawBomb(Graphics g) {
    int i;
    // Each paint advances an explosion one frame, so types 0 and 1 last 4 paints and type 2 lasts
    // 5; sheets are 15 by 15, 24 by 23 and 45 by 52 pixels.
    for (i = 0; i < BOMB_MAX; i++) {
      if (bombActive[i]) {
        switch (bombType[i]) {
          case 0:
            drawTile(g, shtfrImg, bombX[i]+x, bombY[i]+y, bombFrameID[i], 15, 15);
            bombFrameID[i]++;

            if (bombFrameID[i] >= 4) {
              bombActive[i] = false;
            }
            break;
          case 1:
            drawTile(g, bomb1Img, bombX[i]+x, bombY[i]+y, bombFrameID[i], 24, 23);
            bombFrameID[i]++;
            if (bombFrameID[i] >= 4) {
              bombActive[i] = false;
            }
            break;
          case 2:
            drawTile(g, bomb2Img, bombX[i]+x, bombY[i]+y, bombFrameID[i], 45, 52);
            bombFrameID[i]++;
            if (bombFrameID[i] >= 5) {
              bombActive[i] = false;
            }
            break;
        }
      }
    }
    g.setClip(0, 0, gameWidth, displayHeight);
  }

  public void drawHelp(Graphics g) {
    if (help2Img != null) {
      g.drawImage(help2Img, (gameWidth - help2Img.getWidth()) / 2,
                  (displayHeight) / 2, Graphics.LEFT | Graphics.TOP);
    }
  }
  public void drawBS(Graphics g) {
    // Past the limit, the used-up notice shows for 5 frames; otherwise, while the attack runs, a
    // rising row of blasts and the attack image are drawn and two random explosions are added per
    // frame.
    if (bsUsed > BS_NUM_MAX) {
      if (bsTimes < 5) {
        bsTimes++;
        drawRimString(g, "本关必杀技已用完", 30, 100, 0xff, 0xffffff);
      }
    } else if (bBS) {
      bsTimes++;
      if (bsImg != null) {
        // Blast images go 48 pixels apart, climbing 10 pixels a frame; those at i up to 58 rise
        // toward it and the rest fall away, so the row is highest at i = 58.
        for (int i = -38; i < bsImg.getWidth(); i += 48) {
          if (i <= 58) {
            drawImage(g, bomb4Img, (gameWidth - bomb4Img.getWidth() >> 2) + i,
                      (displayHeight / 2) * 3 - bsTimes * 10 - i);
          } else {
            drawImage(g, bomb4Img, (gameWidth - bomb4Img.getWidth() >> 2) + i,
                      (displayHeight / 2) * 3 - bsTimes * 10 +
                      (i - 85 - 13));
          }
        }
        drawImage(g, bsImg, gameWidth - bsImg.getWidth() >> 2,
                  displayHeight - bsTimes * 5);
        // createBomb takes map coordinates, so the view offset is removed from the random screen
        // point; bsTimes is at least 1 here, so the modulus is never zero.
        createBomb(Math.abs(rnd.nextInt()) % gameWidth - x,
                   displayHeight - Math.abs(rnd.nextInt()) % (bsTimes * 5) - y,
                   1);
        createBomb(Math.abs(rnd.nextInt()) % gameWidth - x,
                   displayHeight - Math.abs(rnd.nextInt()) % (bsTimes * 5) - y,
                   2);
        // A 240-pixel strip across the screen centre flickers between two frames.
        drawTile(g, bomb3Img, 0, (gameHeight - 21) >> 1, bsTimes & 1, 240, 21);
      }

    }
    // The effect ends once the image has risen 5 pixels per frame past the top, or reached the top
    // when no image is loaded. For example, displayHeight 200 and height 60 end it at bsTimes 52.
    if (displayHeight - bsTimes * 5 <= -(bsImg == null ? 0 : bsImg.getHeight())) {
      bBS = false;
      bsTimes = 0;
    }

  }

  public void drawBar(Graphics g) {
    // Centres the status bar horizontally at the bottom.
    int offw = (gameWidth - barImg.getWidth()) / 2;
    g.drawImage(barImg, (offw)+0, displayHeight - barImg.getHeight(),
                Graphics.LEFT | Graphics.TOP);
    // The remaining special-attack count is clamped so the display never goes below 0 once bsUsed
    // passes BS_NUM_MAX.
    int ii = (BS_NUM_MAX - bsUsed);
    if (ii < 0) {
      ii = 0;
    }
    drawImageFont(g, numImg, "" + ii,
                  offw + gameWidth-53-53-3, displayHeight - 20, 6, 0);
    if (life > 0) {
      // Shows spare lives, life - 1.
      drawImageFont(g, numImg, "" + (life - 1),
                    offw + 23, displayHeight-5+ -2-2-2, 6, 0);
    }
    if (rz > 0) {
      int tempI;
      // Same (rz - 1) % 4 as key 1 uses, so the icon shows what the next press gives.
      tempI = (rz - 1) % 4;
      drawTile(g, weaponImg, offw+ 73 + tempI * 17-30+3, displayHeight - 24 +
               4+1+2-1, tempI, 18, 15);
    }
    g.setClip(0, 0, gameWidth, displayHeight);
    if (state != STATE_GAMEOVER) {
      // The health bar is hp * 60 / maxHp + 18 pixels wide: hp 30 of 60 gives 48. For showTimes up
      // to 13 it instead grows by two blocks per showTimes step.
      int len = role.hp * 60 / role.maxHp;
      g.setColor(0xff0000);
      if (role.showTimes <= 13) {
        for (int i = 0; i < role.showTimes * 2; i++) {
          g.fillRect(offw+i*3+9+20+10+3+1, displayHeight - 25 - 3-1, 4, 7);
        }
      } else {
        g.fillRect(offw+9+20+10+3+1, displayHeight - 25 - 3-1, len+16+ 2, 7);
      }
    }
    // draw exit direction
    if ((exitX != 0) || (exitY != 0)) {
      // Points a blinking dot toward the exit: the cell offset picks a quadrant, then the 12:5 and
      // 1:1 ratios split it into sectors matching smapX and smapY. With the exit 10 cells right
      // and 3 up, 10 * 5 = 50 is at least 3 * 12 = 36, giving index 1, just above right.
      roleX = role.mapx >> 4;
      roleY = role.mapy >> 4;
      erOffX = exitX - roleX;
      erOffY = exitY - roleY;
      absErOffX = Math.abs(erOffX);
      absErOffY = Math.abs(erOffY);
      smapIndex = 0;
      if ((erOffX >= 0) && (erOffY < 0)) { //第一象限
        if (absErOffX * 5 >= absErOffY * 12) {
          smapIndex = 1;
        }
        else if (absErOffX >= absErOffY) {
          smapIndex = 2;
        }
        else if (absErOffX * 12 >= absErOffY * 5) {
          smapIndex = 3;
        }
        else {
          smapIndex = 4;
        }
      }
      else if ( (erOffX < 0) && (erOffY < 0)) { //第二象限
        if (absErOffX * 5 >= absErOffY * 12) {
          smapIndex = 7;
        }
        else if (absErOffX >= absErOffY) {
          smapIndex = 6;
        }
        else if (absErOffX * 12 >= absErOffY * 5) {
          smapIndex = 5;
        }
        else {
          smapIndex = 4;
        }
      }
      else if ( (erOffX < 0) && (erOffY >= 0)) { //第三象限
        if (erOffY == 0) {
          smapIndex = 8;
        }
        else if (absErOffX * 5 >= absErOffY * 12) {
          smapIndex = 9;
        }
        else if (absErOffX >= absErOffY) {
          smapIndex = 10;
        }
        else if (absErOffX * 12 >= absErOffY * 5) {
          smapIndex = 11;
        }
        else {
          smapIndex = 12;
        }
      }
      else if ( (erOffX >= 0) && (erOffY >= 0)) { //第四象限
        if (erOffY == 0) {
          smapIndex = 0;
        }
        else if (absErOffX * 5 >= absErOffY * 12) {
          smapIndex = 15;
        }
        else if (absErOffX >= absErOffY) {
          smapIndex = 14;
        }
        else if (absErOffX * 12 >= absErOffY * 5) {
          smapIndex = 13;
        }
        else {
          smapIndex = 12;
        }
      }
      // The dot shows on even ticks only, so it blinks.
      if ( (loadTimes & 1) == 0) {

        g.setColor(0xffff);
        g.fillRect(offw+156 + smapX[smapIndex],
                   displayHeight - 17 + smapY[smapIndex], 3, 3);

      }
    }

  }

	/**
	 * Draws by state; in play modes the layers go background, ground sprites, shots, flying
	 * sprites, explosions and the special attack, then the status bar and any system menu.
	 */
	public void paint(Graphics g) {
		g.setFont(font);
		switch (state) {
		case STATE_SCROLL:

		case STATE_SLEEP:
		case STATE_SYSTEMMENU:
		case STATE_NORMAL:
		case STATE_GAMEOVER:
			try {
				g.setColor(0x0);
				g.fillRect(0, 0, gameWidth, gameHeight);

				// The buffer must match the current view before drawBg copies it.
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

			// The try keeps a drawing error from losing the status bar and menu.
			g.setClip(0, 0, gameWidth, displayHeight);

			drawBar(g);

			if (systemMenu != null) {
				systemMenu.draw(g);
			}
			break;
		case STATE_LOAD: // loading
			g.setColor(0x0);
			g.fillRect(0, 0, gameWidth, displayHeight);
			g.setColor(0, 255, 0);
			
			if(flashMainTimes < 500){
				flashMainTimes++;
				if(flashMainTimes < 500 && flashMainTimes % 2 == 0){
					g.setColor(0xff0000);
				}
			}
			
			if(ds2Img != null){
				g.drawImage(ds2Img, 0, displayHeight - ds2Img.getHeight(),  Graphics.TOP | Graphics.LEFT);
			}

			drawImage(g, itemImg, (gameWidth - itemImg.getWidth()) / 2,
			(displayHeight - itemImg.getHeight()) / 2 + 80 + 6 - 170 - 30);
					
			
			// loading animation screen
			int w = font.stringWidth(TXT_LOADING[(loadTimes) % 3]);
			g.drawString(TXT_LOADING[(loadTimes) % 3], (gameWidth - w) / 2,
					(displayHeight - 20) / 2 + 80 + 6 - 170 - 30,
					Graphics.TOP | Graphics.LEFT);

			break;
		case STATE_MESSAGE: // message
			g.setColor(0);

			// The box background starts 5 pixels above the message list and is as tall as the
			// list.
			g.fillRect(0, showMessageMenu.y - 5, gameWidth, showMessageMenu
					.getHeight());
			if (showMessageMenu != null) {
				showMessageMenu.draw(g);
			}

			if (adImg != null) {
				g.drawImage(adImg, gameWidth - 18, showMessageMenu.y
						+ showMessageMenu.getHeight() - 17 + loadTimes % 2,
						Graphics.TOP | Graphics.LEFT);
			}

			if (mmImage != null) {
				g.drawImage(mmImage, 9, showMessageMenu.y - 30, Graphics.TOP
						| Graphics.LEFT);
			}

			break;
		case STATE_LOGO: // logo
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
		case STATE_MAIN: // main menu
		case STATE_MISSIONSELECT: // mission select
			g.setColor(255, 255, 255);

			if (mainImg != null) {
				g.drawImage(mainImg, 0, 0, Graphics.TOP | Graphics.LEFT);
			}

			if (menuImg != null) {
				int yy = gameHeight - 95 - 100;

				int ox = menuImg.getWidth() / 2;
				// From tick 6 the two halves slide in from the edges by 2 * vv * vv pixels, vv =
				// loadTimes - 6, so 50 pixels at vv 5; once the left half passes its centred spot
				// the whole image is drawn.
				if (loadTimes > 5) {
					int vv = loadTimes - 6;
					if ((-ox + vv * vv * 2) < (gameWidth - menuImg.getWidth()) >> 1) {
						drawTile(g, menuImg, -ox + vv * vv * 2, yy + 3 + 1, 0,
								71, 35);

						drawTile(g, menuImg, gameWidth - vv * vv * 2, yy + 3
								+ 1, 1, 71, 35);
					} else {
						g.drawImage(menuImg, gameWidth - menuImg.getWidth() >> 1,
								yy + 3 + 1, Graphics.TOP | Graphics.LEFT);

						// The menu list is created here once, so key handling in STATE_MAIN waits
						// for it.
						if (menuList == null) {
							String[] main_menu = new String[TXT_MAINMENU.length];
							for (int i = 0; i < TXT_MAINMENU.length; i++)
								main_menu[i] = TXT_MAINMENU[i];

							menuList = new List(null, main_menu, 23, 105,
									TXT_MAINMENU.length, 1,
									font.stringWidth(TXT_MAINMENU[0]));

							systemMenuRefrash();

							menuList.setHCenter();
							menuList.setFocus();
							menuList.labelStyle = 1;
							List.itemImg = itemImg;

							menuState = 0;
						}
					}
				}

				// The focused item is drawn centred with blinking arrows on both sides.
				if (menuList != null) {
					drawRimString(g, menuList.items[menuList.getIndex()],
							(gameWidth - font
									.stringWidth(menuList.items[menuList
											.getIndex()])) / 2, yy
									+ (35 - fontHeight) / 2, 0, 0xffffff);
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
		case STATE_HELP: // help
			if (help2Img != null) {
				g
						.drawImage(help2Img,
								(gameWidth - help2Img.getWidth()) / 2,
								displayHeight / 4, Graphics.TOP | Graphics.LEFT);
			}
			break;
		case STATE_ABOUT: // about
			g.setColor(0x0);
			g.fillRect(0, 0, gameWidth, displayHeight);
			aboutList.draw(g);
			break;
		case STATE_NOTIFY: // paused by an incoming call
			g.setColor(0x0);
			g.fillRect(0, 0, gameWidth, displayHeight);
			// Pause screen shown while hidden; lines are centred 22 pixels apart.
			String[] ps = getStrings("游戏暂停\n按右软键返回\n\n如果您正在接电话，请挂断电话后返回游戏", gameWidth);
			for (int i = 0; i < ps.length; i++) {
				drawRimString(g, ps[i], (gameWidth - font
						.stringWidth(ps[i])) / 2, (displayHeight-ps.length*22)/2
						+ i * 22, 0xffff00, 0);
			}

			break;

		case STATE_MISSIONC: // task completed
			g.setColor(0x0);
			g.fillRect(0, 0, gameWidth, displayHeight);
			if (dsImg != null) {
				g.drawImage(dsImg, gameWidth / 2, displayHeight
						- dsImg.getHeight() - 10, Graphics.HCENTER
						| Graphics.TOP);
			}
			drawRimString(g, "任务完成", (gameWidth - font
					.stringWidth("任务完成")) / 2, 60, 0x0, 0xffff00);
			// Missions before 5 announce the next one; mission 5 announces the end.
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
		// Index of a direction code in waySort; unknown codes give 0, which is up.
		for (int i = 0; i < waySort.length; i++) {
			if (way == waySort[i]) {
				return i;
			}
		}
		return 0;
	}

	public void roleMove(int way) {
		// Handles one tick of a held direction: starts any cell script under the foot, moves for
		// key ways 1 to 4, then turns the facing one 45-degree step toward the key's direction.
		int oldWay = role.currentDir;
		role.setKeyDir(way);
		role.aimDir = Sprite.getKeyDir(way);

		// Cell under the centre of the foot box.
		cellid = (((role.mapy + role.footY + (role.footHeight >> 1)) >> 4) * width)
				+ ((role.mapx + role.footX + (role.footWidth >> 1)) >> 4);
		int s_id = isHaveScript(cellid);
		// A cell script starts only when no script is running and the cell differs from last
		// tick's, so standing on it does not repeat it.
		if (s_id != -1 && currentScriptCellID != cellid
				&& scriptState == SCRIPT_NULL) {
			loadCommandList(sPack, "/" + scriptFile[s_id]);
			scriptState = SCRIPT_WAIT;
		}
		currentScriptCellID = cellid;

		// Only key ways 1 to 4 move; setKeyDir's facing is what the step test uses.
		if (way <= 4) {
			role.oldWay = way;
			if (spriteCanMove(role)) {
				roleMoveWay(way);
			}
		}

		// Restores the old facing so the turn below is gradual.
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
		// Counts clockwise steps to the target, and more than 4 turns counter-clockwise instead.
		// From up (0) to down (4) the count is 4, so the turn goes clockwise to up-right.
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
		// Tests whether the sprite may take one step in its facing direction, applying contact
		// effects as a side effect; flying sprites always may.
		if (spr.isFly == 1){
			return true;
		}
		
		// Resets the flags callers read after this call.
		nextCellID = -1;
		checkNextCell = false;
		checkRoleHit = false;

		cellid = 0;
		footX = spr.mapx + spr.footX;
		footY = spr.mapy + spr.footY;

		mapX = spr.mapx;
		mapY = spr.mapy;

		// Steps the foot box and corner by stepSize along each axis the direction uses.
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

		// The stepped sprite must stay inside the map's pixel area, its right and bottom edges
		// strictly inside.
		if (mapX < 0 || mapY < 0 || mapX + spr.width >= (width << 4)
				|| mapY + spr.height >= (height << 4)) {
			return false;
		}

		// Resource 10 ignores blocked cells.
		if (spr.resourceID == 10) {
			checkNextCell = false;
			return true;
		}
		
		// Nine foot points must all be on passable cells: edge midpoints, corners and centre. The
		// first blocked point sets checkNextCell and nextCellID.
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
		
		try {
			// Sprite collisions test the stepped foot points against every non-flying sprite
			// within 5 cells across and 4 down, by pixel distance >> 4.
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

					// The wide resource 16 also tests quarter points of its top and bottom edges.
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

					if (!notCollision) {
						// An NPC touching the player, when its isCheckCollision is 1, takes the
						// player's attack and deals its own if nonzero.
						if (spr.type != Sprite.ROLE) {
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

						// The player touching a sprite trades the same damage; touching a
						// resource-5 item without collision damage picks it up: it takes damage
						// equal to its maxHp, a message shows and the step is allowed.
						if (spr.type == Sprite.ROLE) {
							enemy = aSprite[i];
							if (enemy != null) {
								if (enemy.isCheckCollision == 1) {
									enemyDropHp(enemy, role.attack, 1);
									if(enemy.attack != 0){
										roleDropHp(enemy.attack);
									}
								} else { // item
									if(enemy.resourceID == 5){
										enemyDropHp(enemy, enemy.maxHp, 0);
										script_showMessage("得到一架电台", 1000, false);
										return true;
									}
								}
							}
						}

						// Two moving NPCs pass through each other; any other contact blocks the
						// step.
						if (spr.type != Sprite.ROLE) {
							if (spr.isMove == 1 && sp1.type != Sprite.ROLE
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
		
		// No block found, or an error in the sprite checks, allows the step.
		return true;
	}
	
	public void systemMenuRefrash() {
		// Writes the sound word into item 1 of whichever menus exist.
		String open_s = TXT_OPTION[0];
		
		if (optionData[0] == 0) {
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
		// Turns a sprite at a right angle to a random side: newWay is dir + 1 or dir + 3 wrapped
		// into 1..4, so from right (4) it goes down (1) or up (3). With n = 1 the random choice is
		// always made.
		int rndWay = 0;
		int newWay = 0;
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
		// Moves one step in the facing direction unless isMove is not 1, and advances the walk
		// frame, wrapping at dirFrame.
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
			// Diagonal steps: resource 10 moves stepSize + 2 on each axis, others stepSize - 1.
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

		if (++spr.currentStep >= spr.dirFrame) {
			spr.currentStep = 0;
		}
	}

	// is the cell is walkable
	public boolean isCellPass(int cellid) {

		// if is can't walk cell
		if (mapData[cellid * 2 + 4] <= 0) {
			// A cell blocks when its back-layer byte is 0 or negative; both bytes sit at cellid *
			// 2 + 4 as load read them. There is no bounds check here, so callers keep cellid
			// inside the map.
			return false;
		}

		// blocked when the cell's second byte is negative
		if (mapData[cellid * 2 + 5] < 0) {
			// A negative front-layer byte also blocks; setCellPass clears both signs.
			return false;
		}

		return true;
	}

	// get the cell at the given map position
	public int getCellID(int mx, int my) {
		// Row-major index of the 16-pixel cell at a map pixel: (40, 20) on a map 30 cells wide is
		// cell 1 * 30 + 2 = 32.
		return ((my >> 4) * width + (mx >> 4));
	}

	// is the sprite inside the visible screen area
	public boolean isSpriteAtScreen(Sprite spr) {
		// True when the sprite's box overlaps the view, which spans -x to -x + gameWidth and -y to
		// -y + gameHeight in map pixels.
		if (spr.mapx + spr.width > -x && spr.mapy + spr.height > -y
				&& spr.mapx < -x + gameWidth
				&& spr.mapy < -y + gameHeight) {
			return true;
		}
		return false;
	}

	public boolean isRoleAtCenter(int way) {
		// Uses the player's screen position: for each key way, true once the player's centre has
		// reached or passed the screen centre in that direction, so the map scrolls only then.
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
		// Scrolls the view one step for key ways 1 to 4 when the map edge allows and reports
		// whether it did; when oldWay is above 4 the vertical step is halved.
		int ss = step;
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
			// Scrolls right while x is above gameWidth minus the map's pixel width: a 320-pixel
			// map on a 240 screen stops once x is -80 or less.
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
		// Other ways report a scroll without moving.
		default:
			return true;
		}
		return false;
	}

	private void roleMoveWay(int way) {
		// When the player is centred and the view can scroll, the view moves and role.move is
		// called; otherwise role.screenMove moves it within the screen rectangle.
		if (isRoleAtCenter(way) && mapMove(way, role.stepSize)) {
			role.move(way);
		} else {
			role.screenMove(way, 0, 0, gameWidth, gameHeight);
		}
	}

	public void script_moveTo(int cellx, int celly) {
		// Places the player at a cell by replaying moves from the map origin: view and player are
		// reset, then it steps right 16 * cellx pixels and down 16 * celly pixels through
		// roleMoveWay, so the view scrolls as in play. With cellWidth 16 and cellx 5 that is five
		// steps right.
		scriptState = SCRIPT_BUSY;
		y = 0;
		x = 0;
		role.init();
		// oldWay 1 keeps mapMove's vertical step whole.
		role.oldWay = 1;
		int oldss = role.stepSize;
		role.stepSize = cellWidth;
		for (int i = 0; i < cellx << 4; i += role.stepSize) {
			roleMoveWay(2);
		}
		role.stepSize = cellHeight;
		for (int i = 0; i < celly << 4; i += role.stepSize) {
			roleMoveWay(3);
		}
		role.stepSize = oldss;
		scriptState = SCRIPT_WAIT;
	}

	public void script_showMessage(String txt, int mSleepTime, boolean isAuto) {
		// Shows a message box and holds the script until hideMessage; the interrupted state is
		// kept in oldState.
		messageSleepTime = mSleepTime;
		if (isAuto) {
			// Auto-scrolling messages start with two blank lines.
			txt = "\n\n" + txt;
		}
		messageStrings = getStrings(txt, gameWidth - 40);
		int items = messageStrings.length;
		// At most four lines show at once.
		if (items > 4)
			items = 4;
		showMessageMenu = new List(null, messageStrings, 0, 0x22, items, 1,
				gameWidth - 26);
		showMessageMenu.enabled = false;
		showMessageMenu.isDrawItemImg = false;
		showMessageMenu.isAutoScroll = isAuto;
		showMessageMenu.labelStyle = 1;
		showMessageMenu.show(true);
		showMessageMenu.setVCenter();
		oldState = state;
		state = STATE_MESSAGE;
		scriptState = SCRIPT_BUSY;
	}

	public void exit() {
		// Leaves play for the main menu: saves options, drops level data, sprites and in-game
		// music, and empties the command list, which needs initScript to have run.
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
		// Adds a sprite of type id at a cell, facing dir, in the next slot; slots are not reused,
		// so at most SPR_MAX - 1 sprites are made per map and null is returned after that.
		if (npcMax >= Game.SPR_MAX - 1)
			return null;
		npcMax++;
		scriptState = SCRIPT_BUSY;
		Sprite npc = new Sprite(id, npcMax);
		npc.setDir(dir);

		npc.mapx = cellx << 4;
		npc.mapy = celly << 4;
		// A resource-10 helper gets seven waypoints around its spawn point: spawn, 60 left, 60
		// left and down, 60 down, 60 right and down, 60 right, and 120 down; points 0, 2 and 4
		// fire, 1, 3 and 5 fire and lay mines, and 6 adds a sprite.
		if (npc.resourceID == 10) {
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
		scriptState = SCRIPT_WAIT;
		return npc;
	}

	public void script_delNpc(int id) {
		aSprite[id] = null;
	}

	public void script_loadStart(String ls) {
		// Stops in-game music, locks keys and shows the loading screen until script_loadFinish.
		if (gbgSound != null) {
			gbgSound.stop();
		}
		loadString = ls;
		loadTimes = 0;
		state = STATE_LOAD;
		kLOCK = true;
		loadFinish = false;
		ldEscaped = false;
		screenRepaint();
	}

	public void script_loadFinish() {
		// Needs gbgSound, which startGame creates.
		state = STATE_NORMAL;
		loadFinish = true;
		kLOCK = false;
		gbgSound.start();
	}

	public void initScript() {
		// Creates the variable and command lists and runs /var.s to its end before returning, one
		// command per runScript call.
		vVariable = new Vector(CMD_MAX);
		vCommand = new Vector(CMD_MAX);
		loadCommandList(cPack, "/var.s");
		scriptState = SCRIPT_WAIT;
		while (scriptState != SCRIPT_NULL) {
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
		// A file the given pack lacks is read from the shared pack.
		if (pk.getIndex(FileName) < 0) {
			pk = cPack;
		}
		scriptState = SCRIPT_BUSY;
		currentScriptFile = FileName;
		// A carriage return is appended so the last line is kept; each later line starts with the
		// previous carriage return, which trim removes along with newlines and spaces, and blank
		// lines are dropped.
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
				begin = i;
				if (line.trim().length() > 0)
					vCommand.addElement(line);
			}
		}
		System.gc();
		scriptState = SCRIPT_WAIT;
		return true;
	}

	private void script_call(String sf) {
		loadGamePackName = loadPackName;
		scriptState = SCRIPT_NULL;
		loadCommandList(sPack, sf);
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

	public final boolean runCommand(String CommandString) {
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
			state = STATE_MISSIONC;
			scriptState = SCRIPT_BUSY;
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
				for (int i = point; i < vCommand.size(); i++) {
					String cmd = (String) vCommand.elementAt(i);
					if (cmd.compareTo("a") == 0)
						break;
					point++;
				}
			}
			break;
		case ';':
			scriptState = SCRIPT_NULL;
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
			state = STATE_SLEEP;
			scriptState = SCRIPT_BUSY;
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
			if (mapData[tempCellNum * 2 + i + 4] < 0) {
				mapData[tempCellNum * 2 + i + 4] *= -1;
			}
		}
	}

	public void scrollScreenTo(int cellX, int cellY, int speed) {
		CellXBak = -x >> 4;
		CellYBak = -y >> 4;
		int toX = cellX << 4;
		int toY = cellY << 4;
		script_scrollScreen(toX - (CellXBak << 4), toY - (CellYBak << 4), speed);
	}

	public void scrollScreenBack() {
		scrollScreenTo(CellXBak, CellYBak, scrollSpeed);
	}

	public void script_scrollScreen(int offx, int offy, int speed) {
		scrollOffX = offx;
		scrollOffY = offy;
		scrollSpeed = speed;
		state = STATE_SCROLL;
		animateStart(ANI_SCROLL);
		scriptState = SCRIPT_BUSY;
	}

	public void animateStart(int aniID) {
		screenRepaint();
		aniState = aniID;
		animateRun = true;
		switch (aniID) {
		case ANI_SCROLL:
			kLOCK = true;
			break;
		}
	}

	public void animateRun() {
		animateTimes++;
		switch (aniState) {
		case ANI_SCROLL:
			// A step moves at most what is left of an offset, so both reach 0. For example, offset
			// 40 at speed 16 goes 24, 8, 0.
			int stepX = Math.min(scrollSpeed, Math.abs(scrollOffX));
			int stepY = Math.min(scrollSpeed, Math.abs(scrollOffY));
			if (scrollOffX > 0) {
				scrollOffX -= stepX;
				x -= stepX;
			}
			if (scrollOffX < 0) {
				scrollOffX += stepX;
				x += stepX;
			}
			if (scrollOffY > 0) {
				scrollOffY -= stepY;
				y -= stepY;
			}
			if (scrollOffY < 0) {
				scrollOffY += stepY;
				y += stepY;
			}
			if (scrollOffX == 0 && scrollOffY == 0)
				animateFinish(ANI_SCROLL);
			break;
		}
		screenRepaint();
	}

	public void animateFinish(int aniID) {
		animateRun = false;
		aniState = -1;
		switch (aniID) {
		case ANI_SCROLL:
			kLOCK = false;
			state = STATE_NORMAL;
			scriptState = SCRIPT_WAIT;
			break;
		}
	}

	public int getDir(String nway) {
		int tway = nway.charAt(0);
		if (tway == 108)
			return 2;
		if (tway == 114)
			return 4;
		if (tway == 117)
			return 3;
		return 1;
	}

	public int getKeyDir(int w) {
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
			String s1 = sv.name.toLowerCase();
			if (s1.compareTo(vName.toLowerCase()) == 0)
				return sv.value;
		}
		return 0;
	}

	public final String getStringParam(String CommandStr, int Num) {
		try {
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
			if (isHave(vn) >= 0)
				return getValue(vn);
			return toInt(vn);
		} catch (Exception e) {
			return 0;
		}
	}

	public final void runScript() {
		if (scriptState == SCRIPT_WAIT) {
			if (point < vCommand.size()) {
				try {
					runCommand((String) vCommand.elementAt(point));
				} catch (Exception e) {
				}
				point++;
			} else {
				scriptState = SCRIPT_NULL;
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
		if (state != STATE_NOTIFY)
			notifyState = state;
		kSTAR = kRIGHT = kLEFT = kDOWN = kUP = false;
		state = STATE_NOTIFY;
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
		if (bgSound != null && optionData[0] == 1)
			bgSound.start();
		else if (gbgSound != null && optionData[0] == 1)
			gbgSound.start();
		repaint();
	}
}
