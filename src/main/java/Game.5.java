import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends XCanvas implements Runnable {

    static byte state;
    byte oldState;

    Random rnd = new Random();

    Image mapTiles;

    static Sprite role;
    static Sprite[] aSprite;
    static int x;
    static int y;
    int width;
    int height;
    int cellWidth;
    int cellHeight;

    boolean checkNextCell;
    int loadTimes;
    int life;

    Image[] bltImage;
    int[] bltAttack;
    byte[] bltStepSize;
    byte[] bltStepNum;

    int[] sprAtScreenID = new int[50];
    int sprAtScreenNum = 0;

    static int[] hlpWayX = new int[7];
    static int[] hlpWayY = new int[7];
    static int[] hlpAct = new int[7];

    public boolean bHlpWaySeted = false;
  
    public int hlpPt = 0;

    static int[] tankWayX = new int[2];
    int tankParX = 0;

    boolean ldEscaped;

    List showMessageMenu;
    int messageTimes;

    public static int scriptState;

    //临时变量
    int xx, yy, absXX, absYY;

    /**
     * Returns true only on skipped odd frames. Dead sprites and handled sprites return false.
     * Every loadTimes rhythm below tests even values, so each still fires despite the skip.
     */
    public boolean npcAI(Sprite spr) {
        if (spr.hp <= 0) {
            return false;
        }
        if ((loadTimes & 1) != 0) //奇数帧跳过
        {
            return true;
        }

        xx = spr.mapx - role.mapx;
        yy = spr.mapy - role.mapy;
        absXX = Math.abs(xx);
        absYY = Math.abs(yy);

        switch (spr.resourceID) {

            case 10: //帮忙

                if (!bHlpWaySeted) {
                    // The remainder lies in -6..6, so the absolute value always indexes the
                    // 7-entry helper arrays.
                    hlpPt = Math.abs(rnd.nextInt() % 7);

                    bHlpWaySeted = true;
                }

                //到达帮忙点
                if (hlpWayX[hlpPt] == spr.mapx && hlpWayY[hlpPt] == spr.mapy) {
                    // Arrival needs both coordinates equal. Clearing the flag makes the next
                    // handled frame pick a new random waypoint, and the break skips movement on
                    // arrival.
                    bHlpWaySeted = false;

                    int hlpCellX = spr.mapx >> 4;
                    int hlpCellY = spr.mapy >> 4;

                    //设置帮忙部队的动作
                    switch (hlpAct[hlpPt]) {
                        case 0: //只发射
                            createEnemyPar(spr);
                            break;

                        case 1: //发射加布雷
                            createEnemyPar(spr);
                            //布雷 3个地雷
                            script_addNpc(3, 1, hlpCellX - 1, hlpCellY + 1);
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
                if (((loadTimes & 0x1f) == 0) && (spr.soldierNum < 5)) {
                    // Mines go three 16-pixel cells below the layer's cell. soldierNum counts them
                    // up to 5.
                    script_addNpc(3, 1, spr.mapx >> 4, (spr.mapy >> 4) + 3);
                    spr.soldierNum++;
                }

                break;

            case 16: //坦克

                //只往复直线运动
                if ((loadTimes % 40) == 0) {
                    // Every 40 frames, a coin flip reverses a horizontal heading. The bounds check
                    // below overrides it at either end of tankWayX.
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

                if (spr.mapx <= tankWayX[0]) {
                    spr.setDir(4);
                } else if (spr.mapx >= tankWayX[1]) {
                    spr.setDir(2);
                }

                npcMove(spr);

                // tankParX is mapx + 22.
                tankParX = spr.mapx + 34 - 15 + 3;

                //每隔32帧产生一组炸弹
                if ((loadTimes & 0x1f) == 0) {
                    createEnemyPar(spr);
                }

                // Offset 16 within the 32-frame cycle, so bombs and side missiles alternate every
                // 16 frames. Missiles leave from mapx and mapx + 70 at mapy + 22.
                if ((loadTimes & 0x1f) == 16) {
                    //分别从两边发射导弹
                    createPar(1, spr.mapx, spr.mapy + 22, bltImage[3], 7, bltStepSize[3], bltStepNum[3], bltAttack[3], true, 3);
                    createPar(1, spr.mapx + 70, spr.mapy + 22, bltImage[3], 8, bltStepSize[3], bltStepNum[3], bltAttack[3], true, 3);
                }

                break;

            default:
                //先判断方向
                if (spr.resourceID == 1 || spr.resourceID == 9) { //资源1与9的AI特殊处理

                    // Resources 1 and 9 close on y first until within 20 pixels, then on x. Inside
                    // 20 on both axes they keep their last direction.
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

                    // Moves straight when one axis is at least three times the other, else
                    // diagonally. With xx 30 and yy 8, 30 >= 24, so direction 2.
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
                    // Resources 1, 2 and 21 fire on two chances in three, all others on one.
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
                    if (spriteCanMove(spr)) { //可移动，向一个方向走

                        //对特殊角色单独处理
                        if (spr.resourceID == 3 //地雷
                                || spr.resourceID == 21
                                || spr.resourceID == 22) {
                            // Stop distances are 32 for mines, 40 for 22 and 48 for 21. The break
                            // leaves the switch, so a close sprite neither moves nor turns.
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

                        // When blocked, changeWay runs once and the move is retried once. If still
                        // blocked, the sprite stays put this frame.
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
        showMessageMenu = null;

        scriptState = 3;
        // With no earlier state to return to, state falls to 11. exit is checked after the state
        // change.
        if (state == oldState) {
            state = 11;
        } else {
            state = oldState;
        }
        if (life <= 0 || ldEscaped) {
            exit();
        }

        screenRepaint();
    }

    public void drawImageFont(Graphics G, Image img, String Str, int Left, int Top, int fontWidth, int fontOffSet) {
        String s = null;
        int asc = 0;
        int offset = 0;
        int y = 0;
        int x = 0;
        int clipX = G.getClipX();
        int clipY = G.getClipY();
        int clipWidth = G.getClipWidth();
        int clipHeight = G.getClipHeight();
        for (int i = 0; i < Str.length(); i++) {
            s = Str.substring(i, i + 1);
            // For a one-character string, hashCode equals the character code. Subtracting 48 makes
            // '0' glyph 0 of the strip. For "25" with fontWidth 8 and fontOffSet 1, '5' is drawn
            // at Left + 9 with the image shifted 40 pixels left.
            asc = s.hashCode();
            x = i * (fontWidth + fontOffSet) + Left;
            y = Top;
            offset = asc - 48;
            G.setClip(x, y, fontWidth, img.getHeight());
            G.drawImage(img, x - offset * fontWidth, y, Graphics.TOP | Graphics.LEFT);
        }
        // Restores the caller's clip, which each glyph overwrote.
        G.setClip(clipX, clipY, clipWidth, clipHeight);
    }


    //tile
    public static void drawTile(Graphics g, Image image, int dx, int dy, int id, int fwidth, int fheight) {
        g.setClip(dx, dy, fwidth, fheight);

        if (image != null) {
            // Tiles are numbered row by row. With a 64-pixel-wide image and fwidth 16, cols is 4
            // and id 5 is column 1, row 1.
            int cols = image.getWidth() / fwidth;
            g.drawImage(image, dx - (id % cols) * fwidth, dy - (id / cols) * fheight, Graphics.LEFT | Graphics.TOP);
        }
    }

    public static void drawTile(Graphics g, Image image, int dx, int dy, int id, int fwidth, int fheight, int cols) {
        g.setColor(0x000000);
        g.setClip(dx, dy, fwidth, fheight);
        g.drawImage(image, dx - (id % cols) * fwidth, dy - (id / cols) * fheight, Graphics.LEFT | Graphics.TOP);
        // Leaves the clip at the full game area rather than the caller's.
        g.setClip(0, 0, XCanvas.gameWidth, XCanvas.gameHeight);
    }

    
    //特殊背景刷新机制
    //移动时，尽量只重画边上的一条线就行
    //并负责更新bx、by数组

    Image bgImg;
    int bgxx, bgyy, bgsx, bgsy;
    int sx, sy, dx, dy; //画底图的参数，因为分4次画，所以用以下部份
    int tmpX, tmpY, tmpXX, tmpYY;

    int oldStartX, oldStartY, gx, gy, bgCellW, bgCellH;
    int id, len, num;
    int lx, ly; //每次移动时移动的个数
    public int[] mapCellX, mapCellY;
    public boolean isFirstBgImage = true;
    public int[] bx, by;
    int drawBgX, drawBgY;

    byte[][] dataBg, dataFg;

    Graphics gg;

    /**
     * Keeps bgImg as a ring buffer of (bgCellW + 1) x (bgCellH + 1) cells of 16 pixels. bx and by
     * map each buffer column and row to its logical position, so scrolling redraws only the strips
     * that came into view, not the whole image.
     */
    public void rebuildBgImg() { //重新计算背景图的坐标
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

            // x and y are the negated camera offset, so (-x) >> 4 is the first visible map column.
            // The arithmetic shift floors, so a camera left of the map gives negative columns,
            // which the bounds checks skip.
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
        ly = ((-y) >> 4) - oldStartY;

        //判断是否真的需要重画
        if (lx != 0 || ly != 0) {

            //局部变量清零
            int sx = 0, sy = 0, ww = 0, k = 0, i = 0, j = 0;

            //当格子确实有变动时再重画
            gx = (-x) >> 4;

            if (lx > 0) {
                len = bgCellH + 1; //一列的格子数

                for (j = 0; j < lx; j++) {
                    // Reuses the buffer columns holding the lx leftmost logical columns for the
                    // new map columns on the right. With bgCellW 10 and lx 1, the column holding
                    // logical 0 is filled with map column gx + 10. The rotation below then turns
                    // its logical index into 10 and shifts the rest down by one.
                    sx = getDrawX(lx - 1 - j) << 4;
                    ww = gx + bgCellW - k;

                    //先清空画边
                    gg.fillRect(sx, 0, cellWidth, bgImg.getHeight());

                    if (ww >= 0 && ww < this.width) {
                        for (i = 0; i < len; i++) {
                            //越界判断
                            if (gy + by[i] >= 0 && gy + by[i] < this.height) {
                                //底图
                                id = dataBg[ww][gy + by[i]];

                                // Tile ids are 1-based. 0 means empty, and id - 1 indexes mapCellX
                                // and mapCellY.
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

                // drawBg reads drawBgX as the buffer column placed at the left screen edge.
                drawBgX = (drawBgX + 1) % len;

                for (i = 0; i < len; i++) {
                    bx[i] = (bx[i] + len - lx) % len;
                }

                oldStartX = gx;
            } else if (lx < 0) { //向后移动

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
                    bx[i] = (bx[i] - lx) % len;
                }

                oldStartX = gx;
            }

            //y方向的变化
            gy = (-y) >> 4;

            sx = 0;
            sy = 0;
            ww = 0;
            k = 0;
            i = 0;
            j = 0;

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
        int i = 0;

        for (i = 0; i < bx.length; i++) {
            if (bx[i] == id) {
                return i;
            }
        }


        return -1;
    }
    public int getDrawY(int id) { //获得下标位置
        int i = 0;

        for (i = 0; i < by.length; i++) {
            if (by[i] == id) {
                return i;
            }
        }


        return -1;
    }

    public void drawBackImage() {//重画背景图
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
                            // num is the number of tiles per row in mapTiles. With num 8 and id
                            // 11, index 10 is column 2, row 1, so the source is (32, 16).
                            tmpX = ((id - 1) % num) << 4;
                            tmpY = ((id - 1) / num) << 4;

                            g.drawRegion(mapTiles, tmpX, tmpY, cellWidth, cellHeight, 0, tmpXX, tmpYY, Graphics.TOP | Graphics.LEFT);
                        }

                        //画前景
                        id = dataFg[gx + j][gy + i];

                        if (id != 0) {
                            tmpX = ((id - 1) % num) << 4;
                            tmpY = ((id - 1) / num) << 4;

                            g.drawRegion(mapTiles, tmpX, tmpY, cellWidth, cellHeight, 0, tmpXX, tmpYY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }

        // Records the origin the buffer was built for. rebuildBgImg measures later scrolls from
        // it.
        oldStartX = gx;
        oldStartY = gy;
    }

    public void drawBg(Graphics g) {

        // dx and dy are the sub-cell scroll, 0 to -15. With x = -37, (-x >> 4) << 4 is 32 and dx
        // is -5, so the buffer is drawn 5 pixels left of the screen edge.
        dx = x + ((-x >> 4) << 4);
        dy = y + ((-y >> 4) << 4);

        //先判断一下状态
        sx = drawBgX;
        sy = drawBgY;

        // The buffer is unrolled in up to four clipped pieces so that the wrap seam at drawBgX /
        // drawBgY appears in the right place on screen.
        if (sx == 0 && sy == 0) { //简单正图就行
            g.setClip(0, 0, XCanvas.gameWidth, XCanvas.gameHeight);
            g.drawImage(bgImg, dx, dy, Graphics.TOP | Graphics.LEFT);
        } else if (sy == 0) { //只有X偏移，因此只需一条竖分隔线
            // Screen x of the wrap seam. With bgCellW 10 and sx 3, buffer columns 3..10 (8
            // columns) fill the left from dx, so the seam is at 128 + dx, and columns 0..2 follow
            // it.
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
    int iTemp, iPos, iSpTemp;
    //画精灵
    int vsplen, iSpFly;
    int[] sp_y_data, spdata, sp_fly_data;
    Sprite spr;

    /**
     * Draws ground sprites in ascending foot y (mapy + height) so lower sprites overlap higher
     * ones, using a selection sort over the on-screen list. Needs sprAtScreenNum of at least 1,
     * since slot 0 is always written.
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
        boolean loadSpData = true;
        // Slot 0 takes its depth from role and is drawn through aSprite[sprAtScreenID[0]].
        sp_y_data[0] = role.mapy + role.height;
        spdata[0] = 0;

        for (int i = 0; i < vsplen; i++) {
            if (i < vsplen - 1) {
                iTemp = sp_y_data[i];
                iSpTemp = spdata[i];
                iPos = i;
                for (int j = i + 1; j < vsplen; j++) {
                    // Sprite data is read only during the first outer pass (i = 0), which visits
                    // every j once. Later passes sort the cached values.
                    if (loadSpData) {
                        spr = aSprite[sprAtScreenID[j]];
                        if (spr == null) {
                            continue;
                        }
                        // Flying sprites are listed for drawFlySprite and skipped here, so they
                        // are drawn later over the ground layer.
                        if (spr.isFly == 1) {
                            sp_fly_data[iSpFly] = j;
                            iSpFly++;
                        }
                        sp_y_data[j] = spr.mapy + spr.height;
                        spdata[j] = j;
                        // Resources 12 and 5 get depth 0, so they sort first and lie beneath every
                        // other sprite.
                        if (spr.resourceID == 12 || spr.resourceID == 5) {
                            sp_y_data[j] = 0;
                        }
                    }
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
            if (spr != null && spr.isFly == 0 && spr.resourceID != 17) {
                spr.draw(g, x, y);
            }
        }
        g.setClip(0, 0, XCanvas.gameWidth, XCanvas.displayHeight);
    }

    /**
     * Uses the list built by the last drawSprite call, so it must run after it in the same frame.
     */
    public void drawFlySprite(Graphics g) {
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



}
