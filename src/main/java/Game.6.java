import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends XCanvas implements Runnable {
  static byte state;

  static int[] ColorArray = { 0x00ff00, 0x0000ff, 0xffff00, 0xff0000 };
  Random rnd = new Random();
  static Image barImg;
  static Image weaponImg;
  static Image numImg;

  static Image help2Img;
  static Image shtfrImg;
  static Image bomb1Img;
  static Image bomb2Img;
  static Image bomb3Img;
  static Image bomb4Img;

  static Sprite role;

  static int x;
  static int y;//绘制地图时的偏移
  int loadTimes;

  int life;
  int rz;//有必杀武器时显示

  static byte BOMB_MAX = 50;
  static boolean[] bombActive = new boolean[BOMB_MAX];
  static int[] bombX = new int[BOMB_MAX];
  static int[] bombY = new int[BOMB_MAX];
  static byte[] bombFrameID = new byte[BOMB_MAX];
  static byte[] bombType = new byte[BOMB_MAX];

  static byte PAR_MAX = 50;
  static boolean[] parActive = new boolean[PAR_MAX];
  static int[] parX = new int[PAR_MAX];
  static int[] parY = new int[PAR_MAX];
  static Image[] parImage = new Image[PAR_MAX];
  static byte[] parWay = new byte[PAR_MAX];
  static int[] parTimes = new int[PAR_MAX];
  static int[] parBltID = new int[PAR_MAX];


  int exitX, exitY;
  /**
   * The 16 entries of smapX/smapY are points on a circle of radius 13, stepping 22.5 degrees
   * counterclockwise from east (0 is (13,0), 4 is straight up at (0,-13)). Index k is read from
   * both arrays together.
   */
  byte[] smapX = { 13, 12, 9, 5, 0, -5, -9, -12, -13, -12, -9, -5, 0, 5, 9, 12 };
  byte[] smapY = { 0, -5, -9, -12, -13, -12, -9, -5, 0, 5, 9, 12, 13, 12, 9, 5 };
  int roleX;
  int roleY;
  int erOffX;
  int erOffY;
  int absErOffX;
  int absErOffY;
  int smapIndex;
  int tankParX = 0;
  int len;
  public void drawPar(Graphics g) {
    int i;
    for (i = 0; i < PAR_MAX; i++) {
      if (parActive[i]) {
        // Particles are skipped only when they lie past the right or bottom edge.
        if ((parX[i]+x<gameWidth) && (parY[i]+y<gameHeight)) {
          switch (parBltID[i]) {
            case 1:
            case 8:
              // parTimes & 1 alternates between two frames. Frames are square, with the image
              // height as their size.
              drawTile(g, parImage[i], parX[i]+x, parY[i]+y, (parTimes[i] &
                  1), parImage[i].getHeight(), parImage[i].getHeight());
              break;
            case 3:

              // Each direction owns two adjacent frames, at (direction * 2) + blink.
              drawTile(g, parImage[i], parX[i]+x, parY[i]+y, (getDirIndex(
                  parWay[i]) << 1) + (parTimes[i] & 1), parImage[i].getHeight(),
                       parImage[i].getHeight());
              break;
            case 5:
              if (getValue("tb") == 1) {

                // This draws at tankParX rather than parX, and only while "tb" is 1. From parTimes
                // 5 on, a beam twice the game height is drawn below it, switching between red and
                // cyan shades on each tick.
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
              drawTile(g, parImage[i], parX[i]+x, parY[i]+y, getDirIndex(
                  parWay[i]) +
                       (parTimes[i] & 1), parImage[i].getHeight(), parImage[i].
                  getHeight());
              break;
            case 10:
              // 留下痕迹
              drawTile(g, parImage[i], parX[i]+x, parY[i]+y, (parTimes[i] &3),
                       parImage[i].getHeight(), parImage[i].getHeight());
              g.setColor(ColorArray[parTimes[i]&3]);
              g.setClip(0, 0, gameWidth, displayHeight);
              // parWay sets the trail direction: 1 is down, 2 is left, 3 is up, 4 is right.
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
              // A non-square strip picks its frame by direction, and a square image always uses
              // frame 0.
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
    for (i = 0; i < BOMB_MAX; i++) {
      if (bombActive[i]) {
        switch (bombType[i]) {
          case 0:
            // Each call draws the current frame and then advances it. Types 0 and 1 last 4 frames
            // and type 2 lasts 5, after which the slot is freed.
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
      // The help image is centred horizontally, with its top edge at half the display height.
      g.drawImage(help2Img, (gameWidth - help2Img.getWidth()) / 2,
                  (displayHeight) / 2, Graphics.LEFT | Graphics.TOP);
    }
  }


  public int BS_NUM_MAX;
  int bsTimes;
  // 必杀
  boolean bBS;
  Image bsImg;
  int flag;
  public void drawBS(Graphics g) {
    // When the special attacks are used up, the message is shown for only 5 frames.
    if (flag > BS_NUM_MAX) {
      if (bsTimes < 5) {
        bsTimes++;
        drawRimString(g, "本关必杀技已用完", 30, 100, 0xff, 0xffffff);
      }
    } else if (bBS) {
      bsTimes++;
      if (bsImg != null) {
        for (int i = -38; i < bsImg.getWidth(); i += 48) {
          if (i <= 58) {
            // Here - binds tighter than >>, so this is (gameWidth - width) >> 2, a quarter of the
            // spare width.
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
        // bsTimes was already incremented, so bsTimes*5 is at least 5 and the modulo never divides
        // by zero. Subtracting x/y places the bombs in map coordinates.
        createBomb(Math.abs(rnd.nextInt()) % gameWidth - x,
                   displayHeight - Math.abs(rnd.nextInt()) % (bsTimes * 5) - y,
                   1);
        createBomb(Math.abs(rnd.nextInt()) % gameWidth - x,
                   displayHeight - Math.abs(rnd.nextInt()) % (bsTimes * 5) - y,
                   2);
        drawTile(g, bomb3Img, 0, (gameHeight - 21) >> 1, bsTimes & 1, 240, 21);
      }

    }
    // The effect ends once the image has risen 5 pixels per frame past the top. For example,
    // displayHeight 200 and height 60 end it at bsTimes 52.
    if (displayHeight - bsTimes * 5 <= -bsImg.getHeight()) {
      bBS = false;
      bsTimes = 0;
    }

  }

  public void drawBar(Graphics g) {
    int offw = (gameWidth - barImg.getWidth()) / 2;
    g.drawImage(barImg, (offw)+0, displayHeight - barImg.getHeight(),
                Graphics.LEFT | Graphics.TOP);
    // The remaining special-attack count is clamped so the display never goes below 0 once flag
    // passes BS_NUM_MAX.
    int ii = (BS_NUM_MAX - flag);
    if (ii < 0) {
      ii = 0;
    }
    drawImageFont(g, numImg, "" + ii,
                  offw + gameWidth-53-53-3, displayHeight - 20, 6, 0);
    if (life > 0) {
      drawImageFont(g, numImg, "" + (life - 1),
                    offw + 23, displayHeight-5+ -2-2-2, 6, 0);
    }
    if (rz > 0) {
      int tempI;
      // This cycles rz through 4 icon frames. For example, rz 5 shows frame 0.
      tempI = (rz - 1) % 4;
      drawTile(g, weaponImg, offw+ 73 + tempI * 17-30+3, displayHeight - 24 +
               4+1+2-1, tempI, 18, 15);
    }
    g.setClip(0, 0, gameWidth, displayHeight);
    if (state != 17) {
      // The health bar is scaled to 60 pixels. For example, hp 30 of maxHp 60 gives 30, and the
      // full bar drawn is len+18 wide.
      int len = role.hp * 60 / role.maxHp;
      g.setColor(0xff0000);
      // While showTimes <= 13, the bar grows in 3-pixel steps of 4-pixel blocks instead of showing
      // the real health.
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
      // Shifting by 4 turns map positions into 16-unit cells, the same units as exitX/exitY. For
      // example, mapx 100 gives cell 6.
      roleX = role.mapx >> 4;
      roleY = role.mapy >> 4;
      erOffX = exitX - roleX;
      erOffY = exitY - roleY;
      absErOffX = Math.abs(erOffX);
      absErOffY = Math.abs(erOffY);
      smapIndex = 0;
      // A 12:5 ratio approximates the 22.5 degree sector edges. For example, dx=10, dy=-3 gives 50
      // >= 36, so index 1 and the dot is drawn at (12,-5).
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
        // The dy == 0 case is checked first so that a purely horizontal offset maps to due west or
        // due east rather than a diagonal.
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
      // The dot is drawn only on even loadTimes, which makes it blink.
      if ( (loadTimes & 1) == 0) {

        g.setColor(0xffff);
        g.fillRect(offw+156 + smapX[smapIndex],
                   displayHeight - 17 + smapY[smapIndex], 3, 3);

      }
    }

  }

}
