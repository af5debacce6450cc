import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Game extends XCanvas implements Runnable {

    static final String TXT_FH = "：";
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
    static final String[] TXT_MAINMENU = {
        "开始游戏",
        "音效：", "按键说明",
        "游戏帮助",
        "退出游戏"
    };
    static final String TXT_GATE = "关卡";
    static final String[] TXT_MISSIONS = {
        "一", "二", "三", "四", "五"
    };//关卡
    static final String TXT_MISSIONPS = "任务提示：\n";
    static final String[] TXT_MISSIONPSALL = {
        "到达地图指定位置",
        "拿到敌方藏在秘密建筑中的5个电台并到达地图指定位置",
        "打败敌人空中指挥中心--飞行爵士",
        "消灭敌人巨型坦克",
        "彻底消灭敌人指挥枢纽--炼狱征服者，结束这场战争"
    };
    static final String[] TXT_OPTION = {
        "开", "关"
    };
    /**
     * Three variants with fewer dots, for a text animation while loading.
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
    static byte state;
    byte oldState;
    byte notifyState;
    static final byte STATE_LOGO = 100;
    static final byte STATE_MAIN = 101,  STATE_HELP = 102,
            STATE_MISSIONSELECT = 103,  STATE_ABOUT = 104;
    static final byte STATE_SCENE = 99,//游戏主状态
            STATE_NORMAL = 11,  STATE_SAY = 12,  STATE_LOAD = 13,  STATE_MESSAGE = 14,  STATE_SCROLL = 15,
            STATE_GAMEOVER = 17,  STATE_SYSTEMMENU = 18,  STATE_MISSIONC = 21, STATE_SLEEP = 22,  STATE_NOTIFY = 23;
    static final byte STATE_SCENE_HELP = 110,  STATE_OPERATION = 111;
    boolean kUP, kDOWN, kLEFT, kRIGHT, kLOCK, kSTAR, kDIEZ, k5, kFIRE;
    // 按键
    public static final String TXT_SOUND_WAVE = "audio/x-wav";
    public static final String TXT_SOUND_MIDI = "audio/midi";
    /*------------------------------- 常数变量 -------------------------------*/
    static final int TOP_LEFT = 20;//Graphics.TOP | Graphics.LEFT;
    static final Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN,
            Font.SIZE_LARGE);//游戏字体
    // 主人物方向
    static final byte UP = 3,  DOWN = 1,  LEFT = 2,  RIGHT = 4,
            UP_LEFT = 5,  UP_RIGHT = 6,  DOWN_LEFT = 7,  DOWN_RIGHT = 8;
    /**
     * The eight directions run clockwise from UP, so neighbouring entries differ by a 45-degree
     * turn.
     */
    static byte[] waySort = {UP, UP_RIGHT, RIGHT,
        DOWN_RIGHT, DOWN, DOWN_LEFT, LEFT, UP_LEFT
    };
    final static int
            COLOR_RED = 0xFF0000, COLOR_BROWN = 0xC55926, COLOR_WHITE = 0xFFFFFF, COLOR_YELLOW = 0xFFFF00,
            COLOR_GRAY = 0x727272, COLOR_BLACK = 0x000000, COLOR_BLACK2 = 0x8C004A, COLOR_GRAY2 = 0x4949CF,
            COLOR_BLUE = 0x0000ff, COLOR_GREEN = 0x00ff00;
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
    private Thread thread;// 主线程
    public static int interval;// 休眠时间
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
    int menuState;//反映菜单光标状态
    int sysMenuState;
    int pointY;
    /*--------------------------------------------------------------菜单*/
    List helpList,
            aboutList,
            menuList;
    /*-------------------------------------------------------------- 变量对象*/
    String messageString;//消息内容
    /**
     * Index 0 is the sound flag: 1 means on, 0 means off.
     */
    static byte[] optionData = new byte[2];
    int sleepMax;
    long sleepStart;
    boolean updateLock = false;
    /* ------------------------------------------------ 地图部分---------*/
    byte[] mapData;//地图buff
    Image mapTiles;//地图图片
    int baseBlock;
    /* ------------------------------------------------ 人物部分---------*/
    static Sprite role;//主角

    // 精灵对象;
    static Sprite[] aSprite;
    /**
     * Stored as a byte, so this limit can be at most 127.
     */
    static byte SPR_MAX = 120;
    static byte CMD_MAX = 100;
    byte MAX_LAYER = 2;
    //  场景处理
    static int x, y;//地图视口坐标
    String currentSceneScript;
    String[] scriptFile;
    int[] scriptFileOff;
    int width, height, cellWidth, cellHeight, showCellW, showCellH;
    static byte spriteImageMax;
    static byte spriteMax = 30;
    static String[] spriteImageName
            = new String[spriteMax];
    static Image[] spriteImages
            = new Image[spriteMax];
    byte way;
    int nextCellID;
    boolean checkNextCell;
    boolean checkRoleHit;
    int mapReadPoint;
    int loadTimes;
    int showTimes;
    int keyTimes;
    String loadPackName = null;
    int currentScriptCellID;
    String mapImageFile;
    boolean prevCellIsScript;
    String loadGamePackName;
    String prevLoadPackName = new String(" ");
    int npcMax;
    int roleBltIndex;
    int blt1Nums;
    int blt8Nums;
    int blt9Nums;
    int blt10Nums;
    /*--------------------------------人物血量等值---------------------*/
    int life; //主角所有生命值
    int missionS;//关卡ID
    int missionSelected;
    int x_backImg; //通略背景x坐标
    int y_backImg; //通略背景y坐标
    /*-------------------------------------场景部分-----------------------------------------------------*/
    int rz;
    static SoundThread bgSound, gbgSound;
    /**
     * The bomb arrays below are sized from this value once, at class load. Changing it later does
     * not resize them.
     */
    static byte BOMB_MAX = 50;  // 最大炸弹数
    static boolean[] bombActive = new boolean[BOMB_MAX]; // 炸弹是否开启
    static int[] bombX = new int[BOMB_MAX]; // 炸弹的X,Y
    static int[] bombY = new int[BOMB_MAX];
    static byte[] bombFrameID = new byte[BOMB_MAX], // 动画播放至第几张
            bombType = new byte[BOMB_MAX]; // 爆炸类型
    //处理子弹的参数
    String[] bltName;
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
    static boolean[] parActive = new boolean[PAR_MAX],
            parCheck = new boolean[PAR_MAX]; // 判断物件是否处理
    static int[] parX = new int[PAR_MAX], // 飞行道具的X,Y
            parY = new int[PAR_MAX],
            parAttack = new int[PAR_MAX],
            parTimes = new int[PAR_MAX], //执行次数
            parBltID = new int[PAR_MAX]; // 子弹序号
    static Image[] parImage = new Image[PAR_MAX];
    static byte[] parWay = new byte[PAR_MAX],
            parSpeed = new byte[PAR_MAX],
            parSteps = new byte[PAR_MAX],
            parType = new byte[PAR_MAX]; // 飞行道具类型
    static boolean[] parOdd = new boolean[PAR_MAX]; // 奇数、偶数交叉
    static int BKBLT_MAX = 10;
    int[] brokeBltID = new int[BKBLT_MAX];
    int brokeBltIndex;
    /*-----------------------------敌人------------------------------------------*/
    static String[] sprName;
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
    final static byte ANI_SCROLL = 50;
    static int aniState;// 动画状态
    int animateTimes;
    boolean animateRun;
    int logoTime = 20;
    boolean isFirstStart = true;
    //判断那些敌人需要画，那些不需要画的位置点
    int[] sprAtScreenID = new int[50];
    int sprAtScreenNum = 0; //精灵在屏幕上的数量
    byte[] roleBlt = new byte[2];
    public static Image hlpSdImg;
    static final int SOLDIERNUM_MAX = 5; //小兵最大数量

    int exitX, exitY;
    /**
     * smapX and smapY are read as pairs and must both keep 16 entries. Together they give 16
     * points on a circle of radius 13, 22.5 degrees apart. Index 0 is (13,0), index 4 is (0,-13)
     * (up on screen), index 8 is (-13,0) and index 12 is (0,13).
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
     * All three guide arrays share the HLPWAYNUM length of 7 and are indexed together.
     */
    static int[] hlpWayX = new int[HLPWAYNUM],
            hlpWayY = new int[HLPWAYNUM],
            hlpAct = new int[HLPWAYNUM];
    public boolean bHlpWaySeted = false;
    public int hlpPt = 0;
    static int[] tankWayX = new int[2];
    int tankParX = 0;
    /**
     * ldWayX and ldWayY are read as pairs of four waypoints, and ldWayIndex steps through them.
     */
    byte[] ldWayX = {21, 11, 2, 0},
            ldWayY = {16, 13, 7, 6};
    int ldWayIndex = 0;
    boolean ldEscaped;
    List systemMenu, showMessageMenu, missionSelectMenu;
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
    private static int point;
    private static Vector vCommand = null;
    public static Vector vVariable = null;
    public static int scriptState;
    String currentScriptFile;

    Image bgImg;
    int bgxx, bgyy, bgsx, bgsy;
    int sx, sy, dx, dy, tmpX, tmpY, tmpXX, tmpYY, oldStartX,
            oldStartY, gx, gy, bgCellW, bgCellH;
    int fMapSize, id, len, num, cellSize, lx, ly;
    public int[] mapCellX, mapCellY;
    public boolean isFirstBgImage = true;
    public int[] bx, by;
    int drawBgX, drawBgY;
    byte[][] dataBg, dataFg;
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
    public int BS_NUM_MAX; //主角必杀技
    int bsTimes;
    boolean bBS;
    Image bsImg;
    int flag;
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
    
    int flashMainTimes;

    /**
     * STATE_NORMAL is recorded as the previous state, and the screen is redrawn before the switch
     * to STATE_HELP.
     */
    public void showHelp() {
        systemMenu = null;
        oldState = STATE_NORMAL;
        screenRepaint();
        state = STATE_HELP;
    }

    /**
     * The options are read and the first images loaded before the thread starts, so the first
     * frame already sees STATE_LOGO and the 80 ms interval.
     */
    public Game() {
        //取存档参数
        try {
            RecordStore db = RecordStore.openRecordStore("ST2", true);
            if (db.getNumRecords() > 0) {
                // Replaces the two-byte default array with the stored record, so the array length
                // is whatever was saved.
                optionData = db.getRecord(1);
            } else {
                // First run: the store is empty, so both option bytes default to 1 (sound on) and
                // are written as record 1. Later saves overwrite that record instead of adding
                // one.
                optionData[1] = (optionData[0] = (byte) 1);
                db.addRecord(optionData, 0, optionData.length);
            }
            db.closeRecordStore();
        } catch (Exception e) {
            // On any store failure the game still starts, and optionData keeps whatever it held
            // when the error occurred.
            System.out.println("db error ");
        }
        mPack = new Pack("/ma.pak", true);
        // bgSound is static and outlives a single Game, so it is created only once.
        if (bgSound == null) {
            bgSound = new SoundThread("/bg.mid", TXT_SOUND_MIDI, true);
        }
        logoImg = mPack.loadImage("/mo.png");
        logoTime = 30;
        state = STATE_LOGO;
        interval = 80;
        thread = new Thread(this);
        thread.start();

    }

    /**
     * 设置声音开关
     */
    public void setSound(boolean is) {
        // Changes only the in-memory flag and the music. setting() must run for the choice to
        // survive a restart.
        if (is) {
            optionData[0] = 1;
            XCanvas.playBGMusic();
        } else {
            optionData[0] = 0;
            XCanvas.stopBGMusic();
        }
    }

    private void setting() {
        try {
            RecordStore rs = RecordStore.openRecordStore("ST2", true);
            // Works only if record 1 exists, which the constructor creates on first run. Otherwise
            // the exception is swallowed and the options are not saved.
            rs.setRecord(1, optionData, 0, optionData.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * cPack is used here but never created here, so it must already be loaded before this is
     * called.
     */
    public void goto_main() {
        loadTimes = 0;
        if (mPack == null) {
            mPack = new Pack("/ma.pak", true);
        }
        // The logo image is released and collected before the menu images load, so both sets are
        // not held in memory at once.
        logoImg = null;
        System.gc();
        mainImg = mPack.loadImage("/m.png");
        menuImg = mPack.loadImage("/menu.png");
        // help2Img is loaded only on the first visit to the main menu. Later visits reuse it.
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
        if (bgSound == null) {
            bgSound = new SoundThread("/bg.mid", TXT_SOUND_MIDI, true);
        }
        bgSound.start();
    }

    /**
     * New arrays put every slot back to false, 0 or null, which drops all active enemy projectiles
     * at once. Each array is sized from PAR_MAX at the moment of the call.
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
}
