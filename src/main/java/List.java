/*
 * Lays out a grid of selectable entries, either text labels or icons, that starts at x, y and
 * shows rows lines of columns cells. The constructors fill count and totalLines. keyPressed moves
 * focusIndex through the grid and shifts lineIndex so the focused line stays inside the visible
 * window. draw paints the lines from lineIndex onward and highlights the focused cell only while
 * this list is the static instance. autoScroll slides the window down by a pixel offset for lists
 * with isAutoScroll set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class List {
	// 选项
	public String items[]; // 文本
	public String hints[]; // 提示
	public Image icons[]; // 图标
	public int x, y; // 位置
	public int rows; // 行数
	public int columns; // 列数
	public int itemWidth, itemHeight; // 选项宽高
	/**
	 * Index into items or icons of the highlighted cell; it stays -1 until init runs, and getIndex
	 * reports -1 for it.
	 */
	int focusIndex = -1; // 当前选择项目
	/**
	 * First grid line shown at the top of the window; keyPressed and autoScroll keep it between 0
	 * and totalLines - rows.
	 */
	int lineIndex; // 截取的1/列 开始
	int totalLines; //实际的总行数
	public boolean enabled = true;
	public boolean isDrawBorder = true; // 是否画边框
	public boolean isDrawItemImg = true; // 是否在选中项下绘制背景图
	public String[] title = null;
	//自动滚动
	public boolean isAutoScroll;
	/**
	 * Pixel offset subtracted from each cell's y while auto-scrolling; once it reaches itemHeight
	 * it resets and lineIndex advances.
	 */
	int scrollTimes; //自动滚动到当前时间
	int scrollSleepTimes; //暂停时间

	public int count; // 选项个数
	/**
	 * Frame counter; paintTime % 0xff gives the red and green level of the pulsing selection
	 * frame.
	 */
	int paintTime; // 绘制计时，用于选框变色
	//静态的
	static List instance; // 当前获得焦点的列表
	public byte labelStyle;
	public static final byte LABEL_CENTER = 1;
	public static final byte LABEL_NORMAL = 0;
	int fontColor = 0x727272;
	boolean isShow; // 是否显示
	/**
	 * When true, moving past an edge of the grid stops there instead of wrapping to the other end.
	 */
	boolean notAutoBack;

	//计算矩形的地方
	int border = 2;
	//自定义选框的位置
	int rx[], ry[], rw[], rh[];
	boolean isRectColor; //是否选框变色
	boolean isAutoCenter = true;
	public static Image itemImg; // 选中项背景图

	public List(String Title, String Items[], int X, int Y, int Rows,
			int Columns, int ItemWidth) {
		items = Items;
		createList(items == null ? 0 : items.length, X, Y, Rows, Columns);
		itemWidth = ItemWidth;
		if (Title != null)
			title = Game.getStrings(Title, getWidth() - 23);
		init();
		setFocus();
	}

	/**
	 * Icon list: it neither calls init nor setFocus, so a caller must do both before it responds
	 * or shows.
	 */
	public List(Image Icons[], int X, int Y, int Rows, int Columns) {
		icons = Icons;
		createList(icons.length, X, Y, Rows, Columns);
	}

	public void setHCenter() {
		x = (XCanvas.gameWidth - getWidth()) / 2;
	}

	public void setVCenter() {
		y = (XCanvas.gameHeight - getHeight()) / 2;
	}

	public void setRectPosition(int rX[], int rY[], int rW[], int rH[]) {
		rx = rX;
		ry = rY;
		rw = rW;
		rh = rH;
	}
	/**
	 * Cells plus an 8-pixel margin, e.g. 3 columns of 35 give 113.
	 */
	public int getWidth() {
		return itemWidth * columns + 8;
	}
	/**
	 * Each title line takes 22 pixels, and 22 more are added for padding; e.g. 4 rows of 20 with a
	 * 2-line title give 80 + 44 + 22 = 146.
	 */
	public int getHeight() {
		int topy = 0;
		if (title != null)
			topy = 22 * title.length;
		return itemHeight * rows + topy + 22;
	}
	/**
	 * totalLines is count divided by columns rounded up: 7 items in 3 columns give 7/3 = 2, and
	 * 2*3 < 7 lifts it to 3.
	 */
	private void createList(int itemMax, int X, int Y, int Rows, int Columns) {
		x = X;
		y = Y;
		rows = Rows;
		columns = Columns;
		itemWidth = 35;
		itemHeight = XCanvas.listItemHeight;
		count = itemMax;
		totalLines = itemMax / columns;
		if (totalLines * columns < itemMax)
			totalLines++;
	}

	public void init() {
		lineIndex = 0;
		focusIndex = 0;
	}

	/**
	 * Only one list holds focus at a time, because instance is static; setting it here removes the
	 * highlight from whichever list held it before.
	 */
	public void setFocus() {
		instance = this;
		show(true);
	}

	public void show(boolean b) {
		if (isAutoCenter)
			setHCenter();
		isShow = b;
	}

	public boolean isFocus(){
		return instance == this;
	}
	public void draw(Graphics g) {
		if (!isShow)
			return;
		// 显示
		paintTime += 20; // 递增着色
		// Wraps the counter so it never grows without bound.
		if (paintTime > 10000)
			paintTime = 0;
		int topy = 0;
		if (title == null)
			topy = 0;
		else{
			// Text cells are pushed down below the title block, which is 22 pixels per title line
			// plus 2.
			topy = title.length * 22 + 2; //加上文字和图标上下间距
		}
		
		if (isDrawBorder) {
		}
		//绘制标题
		if(title != null){
	        g.setColor(0xffff00);
	        for(int i = 0; i < title.length; i++){
	        	Game.drawRimString(g, title[i], x + 8, 
	        			y + 5 + i * 22, 0, 0xffffff);
	        }
		}
		
		// The clip keeps cells sliding under scrollTimes inside the frame; the final setClip
		// restores the full screen.
		if(isAutoScroll)
			//绘制滚动区域
			g.setClip(x + 3, y + 3, getWidth(), getHeight() - 6);
		
		int i, j, cid, arrowX, arrowY,color;
		int arrowOffX = 0;
		arrowY = 0;
		arrowX = 0;
		// Only the lines from lineIndex to lineIndex + rows - 1 are drawn; cells past the end of
		// the arrays are skipped by the length checks.
		for (i = lineIndex; i < lineIndex + rows; i++) { // 显示页中的选项
			for (j = 0; j < columns; j++) {
				arrowX = x + itemWidth * j + arrowOffX;
				arrowY = y + itemHeight * (i - lineIndex) + arrowOffX;
				cid = i * columns + j;
				// 绘制图标
				if (icons != null && cid < icons.length) {
					// Without custom rectangles, cells sit on the regular grid; otherwise
					// rx/ry/rw/rh place them, indexed by line rather than by cell.
					if (rx == null) {
						g.setColor(0x000000);
						g.fillRect(arrowX + arrowOffX + 5,
								arrowY + topy - scrollTimes + 
								5, 
								itemWidth - border,
								itemHeight - border); //矩形区域
						if (icons[cid] != null)
							Game.drawImage(g, icons[cid],
									arrowX + arrowOffX + 5,
									arrowY + topy
											- scrollTimes
											+ 5
											+ (itemHeight - icons[cid].getHeight() - 1)
											/ 2);
						// 绘制选项图标边框
						if (focusIndex == cid && instance == this) {
							// Pulsing yellow when isRectColor is set, plain yellow otherwise.
							if(isRectColor)
								g.setColor(paintTime % 0xff,
										paintTime % 0xff, 0x00);
							else
								g.setColor(0xffff00);
							// 选中框
							g.drawRoundRect(arrowX + arrowOffX + 4, 
									arrowY + topy - scrollTimes + 
									4, 
									itemWidth - 1,
									itemHeight - 1, 3, 3);
						}
					} else {
						// 绘制图标
						if (icons[cid] != null)
							Game.drawImage(
									g,
									icons[cid],
									rx[i]
											+ (rw[i] - icons[cid].getWidth() - 1)
											/ 2 + 1,
									ry[i]
											+ (rh[i] - icons[cid].getHeight())
											/ 2 + 1);
						// In the gradient case the outer frame is drawn one pixel larger, and then
						// the inner frame is drawn as well.
						if (focusIndex == cid && instance == this) {
							if(isRectColor){ //渐变色
								g.setColor(paintTime % 0xff,
										paintTime % 0xff, 0x00);
								g.drawRoundRect(rx[i] - 1, ry[i] - 1, rw[i] + 2,
												rh[i] + 2, 3, 3);
							}else
								g.setColor(0xffff00);
							g.drawRoundRect(rx[i], ry[i], rw[i],
											rh[i], 3, 3);
						}
					}
				}
				if (items != null) { // 绘制选项文本
					color = 0xffffff;
					switch(labelStyle){
					case LABEL_CENTER: //居中
						break;
					case LABEL_NORMAL:
						
						break;					
					}
					
					// Text is always drawn horizontally centred on the screen, not at the cell's
					// x, and itemImg is centred vertically on the focused row's text.
					if (isDrawItemImg) { // 选中项绘制背景图
						if (focusIndex == cid) {
							color = 0xffffff;
							Game.drawImage(
									g,
									itemImg,
									(XCanvas.gameWidth - itemImg.getWidth()) / 2,
									arrowY + topy - scrollTimes
											+ 5
											- (itemImg.getHeight() - Game.font.getHeight()) / 2);
						}
						if (!enabled)
							g.setColor(0xffffff);
						if (cid < items.length)
							Game.drawRimString(g, items[cid], (XCanvas.gameWidth - itemWidth) / 2,
									arrowY + topy - scrollTimes
									+ 5, 0,color);						
					} else { // 不绘制背景图
						
						if (!enabled)
							g.setColor(0xffffff);
						if (cid < items.length)
							g.drawString(items[cid], (XCanvas.gameWidth - itemWidth) / 2,
									arrowY + topy - scrollTimes
									+ 5, Graphics.TOP | Graphics.LEFT);
					}

				}
			}
		}
		// Resets the clip even when none was set, so later drawing is not cut to this list.
		g.setClip(0, 0, XCanvas.gameWidth, XCanvas.gameHeight);
	}

	// 获取当前页的焦点选项，没有元素里返回－1
	public int getIndex() {
		// Returns -1 when the list is empty or the focus has moved onto an empty cell in a partial
		// last line.
		if (count > 0 && focusIndex < count) {
			return focusIndex;
		}
		return -1;
	}
	/**
	 * Key 2/up and 8/down move by one line (columns cells); 4/left and 6/right move by one cell.
	 * Disabled lists ignore keys.
	 */
	public void keyPressed(int keyCode) {
		if (!enabled)
			return;
		switch (keyCode) {
		case Canvas.KEY_NUM2:
		case XCanvas.KEY_UP: // 上
			// 如果翻行，页码也跟着减一行
			if (totalLines > 1) {
				// Scrolls up when the focus is on the top visible line, before moving, so the new
				// focus stays visible.
				if (lineIndex > 0
						&& ((focusIndex / columns) - lineIndex <= 0)) {
					lineIndex--;
				}
				// From the first line the focus wraps to the last item and scrolls to the final
				// page, or to 0 when everything fits.
				if (focusIndex >= columns) // 向上移
					focusIndex -= columns;
				else{
					if (notAutoBack) // 不自动循环
						return;
					focusIndex = count - 1;
					if (rows > totalLines)
						lineIndex = 0;
					else
						lineIndex = totalLines - rows;
				}					
			}
			break;
		case XCanvas.KEY_DOWN: // 下
		case Canvas.KEY_NUM8:
			// 如果翻行，页码也跟着加一行
			if (totalLines > 1) {
				if ((totalLines - lineIndex > rows)
						&& ((focusIndex / columns) - lineIndex >= rows - 1)) {
					lineIndex++;
				}
				// Moving down from the second-to-last line can land on an empty cell of a partial
				// last line.
				if (focusIndex < (totalLines - 1) * columns) // 剩余的行数
					focusIndex += columns;
				else{
					if (notAutoBack) // 不自动循环
						return;
					// From the last line the focus wraps to the first item.
					focusIndex = 0;
					lineIndex = 0;
				}
			}
			break;

		case XCanvas.KEY_LEFT: // 左
		case Canvas.KEY_NUM4:
			if (columns > 1) {
				if (focusIndex >= 1) {
					focusIndex--; // 向左移
					// With wrapping off, a step that crossed into the previous line's last column
					// is undone, so the focus stays in column 0.
					if (notAutoBack && (focusIndex % columns) == (columns - 1)) // 不自动循环
						focusIndex += 1;
				}
				else{
					if (notAutoBack) // 不自动循环
						return;
					focusIndex = count - 1;
					// Wrapping to the last item shows the final page, clamped at 0 for short
					// lists.
					lineIndex = Math.max(totalLines - rows, 0);
				}
			}
			break;
		case Canvas.KEY_NUM6:
		case XCanvas.KEY_RIGHT: // 右
			if (columns > 1){
				// The limit counts the padded cells of a partial last line, so the focus can move
				// onto empty cells before it wraps.
				if (focusIndex < totalLines * columns - 1) { // 剩余的行数，剩余的不足一行
					focusIndex++; // 向右移
					// Undoes a step that crossed into the next line's first column, so the focus
					// stops at the right edge.
					if (notAutoBack && (focusIndex % columns) == 0) // 不自动循环
						focusIndex -= 1;
				}else{
					if (notAutoBack) // 不自动循环
						return;
					focusIndex = 0;
					lineIndex = 0;
				}
			}
			break;
		}
	}
	// 自动滚动
	public void autoScroll(){
		// Called each frame; it does nothing once the last page is reached, so the list stops
		// scrolling at its end.
		if(!isAutoScroll)
			return;
		if(lineIndex >= totalLines - rows)
			return;
		//滚动
		scrollTimes += XCanvas.listAutoScrollSpeed;
		// Once a whole item height has slid by, the offset becomes a step of lineIndex.
		if (scrollTimes >= itemHeight) {
			scrollTimes = 0;
			lineIndex++;
			scrollSleepTimes = 0;
		}

	}
}
