/*
 * Runs the game's in-menu screens, the HUD and a modal message box, all through static state.
 * pushScreen and popScreen keep a stack of screen numbers and call the matching enter and exit
 * hooks. Each frame, paintMenu calls updateScreen and then paintScreen, which both dispatch on
 * currentScreen. List screens share one pager: setupList resets listCursor and the paging fields,
 * scrollList moves them, and paint methods copy the item under the cursor into selectedItem or
 * selectedIndex for the update methods to act on. Quantity pickers and yes/no steps are flags that
 * each update method tests first, so an open step takes all input for that frame. showMessage
 * fills the dialog fields, and updateMessage turns key presses into dialogResult, which the main
 * menu and load screens poll to finish their flows.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {

	/**
	 * Selector buffer used by the tab screens: [0] is the current index, [1] the entry count and
	 * [2] the orientation, where pollSelector treats 0 as moving with keys 4/8 and 1 as moving
	 * with keys 1/2.
	 */
	private static byte[] tabSelector = {
			0, 0, 0
	};

	/**
	 * Set by pushScreen and cleared by popScreen; paintMenu draws the soft-key images only while
	 * it is true.
	 */
	public static boolean menuActive = false;

	// 滚动提示条
	public static short[] dialogRect = {0, 264, 79, 27};
	public static boolean dialogVisible = false;
	public static String dialogText = null;

	/**
	 * Loaded on first use by paintHud; barWidth and barHeight cache its size for the HP clip.
	 */
	public static Image barImage = null;
	public static Image arrowImage = null;
	public static Image levelImage = null;
	public static Image levelNumImage = null;
	public static short barWidth = 0;
	public static short barHeight = 0;

	private static byte shownWeapon;
	/**
	 * Frames the banner has been shown. Movement starts once it passes 16, so the banner holds
	 * still for its first 17 frames.
	 */
	private static int dialogTick;

	public static final String[] MENU_TITLES = new String[] {"属性", "装备", "任务", "背包"};

	// 价格
	private static Image priceImage = null;
	/**
	 * Equipment tab 0..2, wrapped by updateEquip. It indexes player.equipped, selects which list
	 * enterBag loads and which layout page (7, 8 or 9) paintBag uses, and is the slot that
	 * isEquipped compares against. enterBag does not reset it, so the bag opens on the tab last
	 * chosen on screen 11.
	 */
	private static byte tabIndex = 0;
	/**
	 * Quest row 0 or 1; picks which quest type is boxed and whose description is drawn.
	 */
	private static byte subIndex = 0;
	/**
	 * Scroll position handed to drawScrollText and replaced by its return value each frame, so
	 * quest text keeps scrolling between frames.
	 */
	public static int scrollOffset;
	/**
	 * Gem id chosen for selling or buying. updateSell sets it on selection; paintTrade rewrites it
	 * every frame in gem modes.
	 */
	private static int selectedIndex;
	// 卖出数量
	private static short quantity = 0;
	private static boolean confirmSell = false;
	private static boolean sellPending = false;

	/**
	 * Pause-menu row 0..3, wrapping at both ends. paintSoftKeys also reads it.
	 */
	private static byte menuCursor;
	// 强制退出确认
	private static boolean exitConfirm;
	private static boolean introShowing;
	private static final String[] mainMenuItems = {"继续游戏", "声音", "帮助", "返回主菜单"};
	/**
	 * Vertical offset for the intro text; paintMainMenu moves it 2 px per frame.
	 */
	private static int introScroll;

	/**
	 * Holds Integer gem ids on the sell screen and in trade modes 3 and 4. It holds Building
	 * objects in the bag and in trade modes 0..2. Each reader casts according to that split, so
	 * the list and the mode must change together.
	 */
	private static Vector itemList = null;

	private static boolean actionMode = false;
	/**
	 * Item under the bag cursor. paintBag assigns it every frame, so the actions in updateBag use
	 * the item from the last painted frame.
	 */
	private static Building selectedItem = null;
	private static byte[] actionSelector = {0, 0, 0};

	/**
	 * Rows actually drawn: the list size, capped at 4 by updateListSize.
	 */
	private static int visibleRows = 0;
	/**
	 * Row 0..2 of the bag action panel: equip, refine, decompose, as updateBag's switch handles
	 * them.
	 */
	private static byte actionCursor;

	private static boolean decomposeConfirm = false;
	private static boolean refineConfirm = false;
	private static ActionPanel actionPanel;

	/**
	 * Trade mode passed to enterTrade. Modes 3 and 4 treat itemList as gem ids and use the
	 * quantity picker. The other modes sell Building items one at a time.
	 */
	public static byte menuState;
	/**
	 * When set, keys 4/8 cycle menuState through 0..3 on the trade screen, and paintTrade draws
	 * elements 20 and 21.
	 */
	public static boolean subMode = false;
	/**
	 * Building chosen on the trade screen in modes other than 3 and 4; updateTrade buys it
	 * directly.
	 */
	public static Building tradeItem;
	private static boolean buyPending = false;
	private static int buyCount = 0;
	private static int totalPrice = 0;
	private static boolean confirmBuy = false;

	/**
	 * True while a message box is open. updateTrade does nothing else while it is set.
	 */
	public static boolean dialogPending;
	/**
	 * 0 right after showMessage. updateMessage sets it to 1 for key 4096, 2 for key 8192 and 3 for
	 * an auto-close or key 128/16384.
	 */
	public static int dialogResult;
	/**
	 * Counts updateMessage calls for the auto-close of type 0 boxes.
	 */
	private static int dialogTimer = 0;
	private static String dialogMsg1;
	private static String dialogMsg2;
	private static String dialogMsg3;
	private static int dialogColor;
	private static int dialogTextColor;
	public static int dialogType = 0;

	/**
	 * Screen number on top of the stack, or -1 when the stack is empty.
	 */
	public static int currentScreen;
	private static int[] screenStack = new int[10];
	/**
	 * Index of the top entry in screenStack; -1 means empty.
	 */
	private static int stackTop = -1;

	/**
	 * Source of every stat shown in the menus. refreshMenu sets it, and refreshInfoTexts,
	 * paintAttributes and paintHero read it.
	 */
	private static Hero player;
	private static short[] scratchRect;
	/**
	 * Cycles 0..6, advancing once per updateScreen call.
	 */
	private static int frameCounter;

	/**
	 * Display strings built by refreshInfoTexts. paintAttributes reads entries 0, 1 and 5 to 9.
	 */
	public static String[] infoTexts = new String[17];
	/**
	 * Passed as frameSize to paintSprite; drawFrame reads its first entry after readFrame has run.
	 */
	private static short[] cursorPos = new short[2];
	public static byte[][] itemData = new byte[][] {
			new byte[9],
			new byte[9],
	};

	public static final String[] EQUIPMENT_TABS = new String[] {"装备", "武器", "首饰"};

	// 分页用
	private static int firstVisibleItem = 0;
	/**
	 * Row of the cursor within the visible page, 0..pageSize-1; paint methods draw the highlight
	 * at 3 + cursorOffset.
	 */
	private static int cursorOffset = 0;	//记录当前光标偏移量
	private static int pageSize = 0;		//每页显示的条目数
	/**
	 * Number of cursor slots. It can exceed the item count, so selection always checks
	 * listCursor[0] < itemList.size().
	 */
	private static int listSize = 0;
	private static byte[] listCursor = new byte[] {0, 0, 0};  // Cursor: index, size, orientation

	public static boolean noSave;
	public static boolean loadError;
	public static Image rangeImage;
	public static Image brangeImage;
	/**
	 * Save slot 0 or 1. Store records are numbered from 1, so calls pass saveSlot + 1.
	 */
	private static int saveSlot;
	public static boolean saveFlag = false;
	private static Image okImage = null;
	private static Image backImage = null;

	// unused label and layout tables
	static {
		String[] tradeOptions = {"买入", "卖出"};
		String[] equipActions = {"装备", "排序", "销毁"};
		String[] equipSlots = {"装备1", "装备2", "装备3", "装备4"};
		short[] upArrowRect = {191, 133, 9, 9};
		short[] downArrowRect = {191, 195, 9, 9};
		short[] leftKeyRect = {11, 293, 35, 26};
		short[] rightKeyRect = {193, 293, 35, 26};
		String[] bagTabs = {"道 具", "任务物品"};
		String[] quickActions = {"使用", "快捷", "丢弃"};
		String[] registerActions = {"使用", "合并", "登录", "详细", "丢弃"};
		String[] useActions = {"使用", "详细", "丢弃"};
		String[] mergeActions = {"使用", "合并", "详细", "丢弃"};
		String[] infoActions = {"详细", "丢弃"};
	}

	/**
	 * Runs the top screen's update step without painting it.
	 */
	public static final void refreshCurrentScreen() {
		updateScreen(currentScreen);
	}

	/**
	 * Paints from the bottom entry upward, so the top screen is drawn last over the others. No
	 * update step runs.
	 */
	public static final void paintStack(final Graphics g) {
		for (int i = 0; i <= stackTop; ++i) {
			paintScreen(g, screenStack[i]);
		}
	}

	/**
	 * Pops first, so the new screen replaces the current top rather than stacking on it. If the
	 * screen is already lower in the stack, the stack is cut back to it; otherwise it is appended.
	 * Example: with stack [10], pushScreen(11) exits 10, leaves the stack empty, then stores [11].
	 * On an empty stack the pop only moves stackTop back to -1. The enter hook then runs and the
	 * selector layout is rebuilt.
	 */
	public static final void pushScreen(final int screen) {
		popScreen();
		menuActive = true;
		boolean found = false;
		for (int i = 0; i <= stackTop; ++i) {
			if (screenStack[i] == screen) {
				found = true;
				stackTop = i;
				currentScreen = screenStack[stackTop];
				break;
			}
		}

		if (!found) {
			currentScreen = screen;
			screenStack[++stackTop] = currentScreen;
		}
		enterScreen(currentScreen);
		UiDraw.initSelectorLayout();
	}

	/**
	 * The exit hook runs while currentScreen still names the closing screen, before stackTop
	 * drops.
	 */
	public static final void popScreen() {
		menuActive = false;
		//关闭当前栈顶图层
		exitScreen(currentScreen);
		--stackTop;
		//如果上一个栈中仍然有界面
		if (stackTop >= 0) {
			//重新取栈顶为当前界面
			currentScreen = screenStack[stackTop];
		} else {
			//当前无界面
			currentScreen = -1;
			// Popping an empty stack drives stackTop to -2; this brings it back to -1 so the next
			// push writes index 0.
			if (stackTop < -1) {
				//设栈顶指针为未开始
				stackTop = -1;
			}
		}
	}

	public static final void setPlayer(final Hero target) {
		player = target;
	}

	/**
	 * Screen 7 reads menuState, so the trade mode must be set before pushing 7. Screen 3 only
	 * resets the selector; updateScreen and paintScreen have no case for it.
	 */
	private static void enterScreen(final int screen) {
		switch (screen) {
			case 3:
				enterEquipmentTabs();
				break;
			case 4:
				enterBag();
				break;
			case 6:
				enterSave();
				break;
			case 7:
				enterTrade(menuState);
				break;
			case 8:
				enterLoad();
				break;
			case 9:
				enterMainMenu();
				break;
			case 10:
				enterAttributes();
				break;
			case 11:
				enterEquip();
				break;
			case 12:
				enterQuests();
				break;
			case 14:
				enterSell();
				break;
			default:
				break;
		}
	}

	/**
	 * Screens 3, 6 and 8 have no exit step.
	 */
	private static void exitScreen(final int screen) {
		switch (screen) {
			case 4:
				exitBag();
				break;
			case 7:
				clearLists();
				break;
			case 9:
				exitMainMenu();
				break;
			case 10:
				exitAttributes();
				break;
			case 11:
				exitEquip();
				break;
			case 12:
				exitQuests();
				break;
			case 14:
				exitSell();
				break;
			default:
				break;
		}
	}

	private static void updateScreen(final int screen) {
		frameCounter++;
		if (frameCounter > 6) {
			frameCounter = 0;
		}
		switch (screen) {
			case 4:
				updateBag();
				break;
			case 6:
				updateSave();
				break;
			case 7:
				updateTrade();
				break;
			case 8:
				updateLoad();
				break;
			case 9:
				updateMainMenu();
				break;
			case 10:
				updateAttributes();
				break;
			case 11:
				updateEquip();
				break;
			case 12:
				updateQuests();
				break;
			case 14:
				updateSell();
				break;
			default:
				break;
		}
	}

	/**
	 * Update runs before paint in the same frame, so the frame shows the state after this frame's
	 * input. Screen 8 draws its own dialog and gets no soft keys.
	 */
	public static final void paintMenu(final Graphics g) {
		updateScreen(currentScreen);
		paintScreen(g, currentScreen);
		if (currentScreen != 8 && menuActive) {
			paintSoftKeys(g);
		}
	}

	private static void paintScreen(final Graphics g, final int screen) {
		switch (screen) {
			case 4:
				paintBag(g);
				break;
			case 6:
				paintSave(g);
				break;
			case 7:
				paintTrade(g);
				break;
			case 8:
				paintLoad(g);
				break;
			case 9:
				paintMainMenu(g);
				break;
			case 10:
				paintAttributes(g);
				break;
			case 11:
				paintEquip(g);
				break;
			case 12:
				paintQuests(g);
				break;
			case 14:
				paintSell(g);
				break;
			default:
				break;
		}
	}

	/**
	 * HP bar width is hp * barWidth / maxHp. Example: hp 30, max 120 and a bar 80 px wide clip to
	 * 20 px. getMaxHp must not return 0. The full-screen clip is restored after each partial draw.
	 */
	public static final void paintHud(final Graphics g, final int shakeOffset) {
		if (barImage == null) {
			barImage = TextRenderer.loadImage("red");
			barWidth = (short) barImage.getWidth();
			barHeight = (short) barImage.getHeight();
		}
		int hp = Game.player.stats[5];
		int maxHp = Game.player.getMaxHp();
		g.setClip(58, 29, hp * barWidth / maxHp, barHeight);
		g.drawImage(barImage, 58, 29, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		// shownWeapon lags behind stats[51]. On entering 20, frame 4 plays once and then frame 1
		// holds. On leaving 20, frame 3 plays once and then frame 2 holds. The copy is taken only
		// when the transition animation has finished.
		if (Game.player.stats[51] == 20) {
			if (shownWeapon == 20) {
				UiDraw.drawAnimation(g, 2, 1, 1003);
			} else {
				UiDraw.drawAnimation(g, 2, 4, 1003);
				if (UiDraw.isAnimationDone(2, 4)) {
					shownWeapon = (byte) Game.player.stats[51];
				}
			}
		} else if (shownWeapon == 20) {
			UiDraw.drawAnimation(g, 2, 3, 1003);
			if (UiDraw.isAnimationDone(2, 3)) {
				shownWeapon = (byte) Game.player.stats[51];
			}
		} else {
			UiDraw.drawAnimation(g, 2, 2, 1003);
		}

		if (levelImage == null) {
			levelImage = TextRenderer.loadImage("lv");
		}
		if (levelNumImage == null) {
			levelNumImage = TextRenderer.loadImage("level_num");
		}
		g.drawImage(levelImage, 70, 10, Graphics.HCENTER | Graphics.VCENTER);
		final String s = Game.player.stats[9] + "";

		TextRenderer.drawImageNumber(g, levelNumImage, s, 93, 18, 36, 1, 0, 10);

		// 功能键1区域
		UiDraw.drawAnimation(g, 2, 6, 1000);
		UiDraw.drawAnimation(g, 2, 13, 1001);
		// Graphics.BOTTOM | Graphics.RIGHT anchors the number's lower right corner beside the key
		// icon; 16777215 and 0 are the colour arguments.
		TextRenderer.drawText(g, Game.player.stats[98] + "", Game.centerX + 25, Game.screenHeight - 22,
				Graphics.BOTTOM | Graphics.RIGHT, 16777215, 0);

		// 滚动消息框
		if (dialogVisible) {
			UiDraw.drawElementAt(g, 2, 12, dialogRect);
			g.setColor(0xff);
			g.drawString(dialogText, dialogRect[0] + (dialogRect[2] >> 1), dialogRect[1] + dialogRect[3] - 4,
					Graphics.HCENTER | Graphics.BOTTOM);
			// Example: with width 79, the banner stays still for 17 frames, then moves 3 px a
			// frame. It reaches -81, which is past -79, on the 44th frame, and is then hidden and
			// reset.
			if (dialogTick++ > 16) {
				dialogRect[0] -= 3;
			}
			if (dialogRect[0] < -dialogRect[2]) {
				dialogVisible = false;
				dialogRect[0] = 0;
				dialogTick = 0;
			}
		}

		// 成长点
		if (arrowImage == null) {
			arrowImage = TextRenderer.loadImage("jian");
		}
		UiDraw.drawAnimation(g, 2, 7, 1002);
		int points = Game.player.stats[66];
		int total = Game.player.stats[67];

		// While the level-up animation plays, it replaces the growth display. The method returns
		// either way, so the growth bar is not drawn on these frames, including the frame that
		// clears the flag.
		if (Hero.levelledUp) {
			if (UiDraw.isAnimationDone(2, 10)) {
				Hero.levelledUp = false;
			} else {
				UiDraw.drawAnimation(g, 2, 10, 1002);
			}
			return;
		}

		// When points equal total, a fixed full frame is drawn. Otherwise the arrow image is
		// revealed from the bottom up to h = points * 100 / total px. Example: 30 of 120 gives h =
		// 25, so the clip starts 25 px above the box's bottom edge.
		if (points == total) {
			UiDraw.drawAnimation(g, 2, 9, 1002);
		} else {
			// 剪切成长进度部分
			final short[] rect = new short[] {(short) (Game.screenWidth - 55),
					(short) (Game.screenHeight - 100), 50, 100};
			int h = points * rect[3] / total;
			g.setClip(rect[0], rect[1] + rect[3] - h, rect[2], h);
			g.drawImage(arrowImage, Game.screenWidth - 4, Game.screenHeight + 1,
					Graphics.BOTTOM | Graphics.RIGHT);
			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		}
	}

	/**
	 * resetSelector zeroes tabSelector[0], so the tab index is written after it.
	 */
	public static void openScreen(final int tab) {
		resetSelector(MENU_TITLES.length, 0);
		tabSelector[0] = (byte) tab;
		refreshMenu();
	}

	/**
	 * Only the tab index is reset; count and orientation stay.
	 */
	public static final void clearInput() {
		clearMenuSelection(tabSelector);
	}

	/**
	 * pollInput runs first, so tabSelector[0] already holds the new tab when the switch below
	 * reads it.
	 */
	public static final void handleMenuInput() {
		final int result = pollInput();
		// pollSelector returns -2 whenever one of these keys is down, overriding any direction, so
		// a back press never also switches tab below.
		if (KeyInput.isPressed(40960) || KeyInput.isPressed(32768)) {
			popScreen();
			KeyInput.clear();
		}
		// tabSelector is a horizontal selector (see openScreen), so -7/-6 mean left/right. pollSelector
		// has already moved tabSelector[0] to the new tab. Because pushScreen replaces the top,
		// switching tabs swaps one tab screen for another.
		if (result == -7 || result == -6) {
			switch (tabSelector[0]) {
				case 0:
					//属性页
					pushScreen(10);
					break;
				case 1:
					//装备页
					pushScreen(11);
					break;
				case 2:
					//任务页
					pushScreen(12);
					break;
				case 3:
					//背包页
					pushScreen(14);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * openScreen has already run refreshMenu; it runs again after the number images load.
	 */
	private static void enterAttributes() {
		openScreen(0);
		priceImage = TextRenderer.loadImage("priceNumber");
		TextRenderer.loadImage("propertyNumber");
		refreshMenu();
	}

	private static void exitAttributes() {
		clearInput();
		priceImage = null;
	}

	private static void refreshMenu() {
		setPlayer(Game.player);
		refreshInfoTexts();
	}

	private static final void updateAttributes() {
		handleMenuInput();
	}

	/**
	 * Rows 5..11 of layout page 5 take their text from infoTexts; rows 9 and 10 also draw a
	 * two-tone bar in rects 3 and 4.
	 */
	private static final void paintAttributes(final Graphics g) {
		Game.paintBackground(g);
		TextRenderer.fillPanel(g, UiDraw.getRect(5, 1), 15855315);
		for (int i = 1; i <= 2; i++) {
			UiDraw.drawElement(g, 5, i);
		}
		for (int i = 5; i <= 11; i++) {
			scratchRect = UiDraw.getRect(5, i);
			String text = null;
			switch (i) {
				case 5:
					text = infoTexts[0];
					break;
				case 6:
					text = infoTexts[1];
					break;
				case 7:
					text = infoTexts[7];
					break;
				case 8:
					text = infoTexts[5];
					break;
				case 9: {
					text = infoTexts[9];
					// 生命条
					short[] bar = UiDraw.getRect(5, 3);
					// Example: a 60 px bar with 45 of 90 HP gives w = 30. Each bar is two 2 px
					// strips in different colours.
					int w = bar[2] * player.stats[5] / player.getMaxHp();
					g.setColor(16725301);
					g.fillRect(bar[0], bar[1], w, 2);
					g.setColor(13765901);
					g.fillRect(bar[0], bar[1] + 2, w, 2);
					break;
				}
				case 10: {
					text = infoTexts[8];
					// 经验条
					short[] bar = UiDraw.getRect(5, 4);
					// Experience over stats[48], which must not be 0.
					int w = bar[2] * player.stats[10] / player.stats[48];
					g.setColor(32511);
					g.fillRect(bar[0], bar[1], w, 2);
					g.setColor(26061);
					g.fillRect(bar[0], bar[1] + 2, w, 2);
					break;
				}
				// Gold is drawn from the right-bottom corner with the number image, but only while
				// priceImage is loaded.
				case 11:
					if (priceImage != null) {
						TextRenderer.drawImageNumber(g, priceImage, infoTexts[6], scratchRect[0] + scratchRect[2],
								scratchRect[1] + scratchRect[3], Graphics.BOTTOM | Graphics.RIGHT, 1, 0, 10);
					}
					break;
				default:
					break;
			}
			if (text != null) {
				g.setColor(7682827);
				// Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the text's bottom edge sits 3
				// px below the row rectangle.
				g.drawString(text, scratchRect[0] + 2, scratchRect[1] + scratchRect[3] + 3, 36);
			}
		}
	}

	/**
	 * Each visit starts on the first equipment tab.
	 */
	private static void enterEquip() {
		openScreen(1);
		tabIndex = 0;
	}

	private static void exitEquip() {
		clearInput();
	}

	/**
	 * Keys 1 and 2 cycle tabIndex through 0..2, wrapping at both ends. Key 20480 swaps this screen
	 * for the bag list of the current tab.
	 */
	private static void updateEquip() {
		handleMenuInput();
		if (KeyInput.isPressed(1)) {
			if (tabIndex <= 0) {
				tabIndex = 2;
			} else {
				--tabIndex;
			}
		} else if (KeyInput.isPressed(2)) {
			if (tabIndex >= 2) {
				tabIndex = 0;
			} else {
				++tabIndex;
			}
		} else if (KeyInput.isPressed(20480)) {
			popScreen();
			pushScreen(4);
		}
	}

	private static void paintEquip(final Graphics g) {
		Game.paintBackground(g);
		TextRenderer.fillPanel(g, UiDraw.getRect(6, 1), 15855315);
		UiDraw.drawElement(g, 6, 2);
		UiDraw.drawHighlight(g, 6, 10 + tabIndex);
		// Draws icons for all three equipped items; the selected one's name and attributes go to
		// row 7.
		paintIcon(g, Building.spriteIds[Game.player.equipped[0].id], (short) 6, (short) 4);
		paintIcon(g, Building.spriteIds[Game.player.equipped[1].id], (short) 6, (short) 5);
		paintIcon(g, Building.spriteIds[Game.player.equipped[2].id], (short) 6, (short) 6);
		UiDraw.drawText(g, Game.player.equipped[tabIndex].getName() + "："
				+ Game.player.equipped[tabIndex].getAttributeText(),
				6, 7, 16777215, 0, -1);
		paintHero(g, UiDraw.getRect(6, 3));
		UiDraw.drawText(g, Game.player.stats[89] + "", 6, 9, 16777215, 0, 40);
		short[] soulRect = UiDraw.getRect(6, 9);
		g.drawString("" + Game.player.stats[89], soulRect[0], soulRect[1], Graphics.TOP | Graphics.LEFT);
	}

	private static void enterQuests() {
		subIndex = 0;
		openScreen(2);
	}

	private static void exitQuests() {
		clearInput();
	}

	/**
	 * subIndex only moves between 0 and 1 and does not wrap.
	 */
	private static void updateQuests() {
		handleMenuInput();
		if (KeyInput.isPressed(1)) {
			if (subIndex == 1) {
				subIndex = 0;
			}
		} else if (KeyInput.isPressed(2)) {
			if (subIndex == 0) {
				subIndex = 1;
			}
		}
	}

	/**
	 * Each entry of TaskManager.allQuests is an int[] whose first value is a template id. Type 0
	 * quests are drawn in row 5 and type 1 in row 6. Several quests of one type overdraw the same
	 * row, and shown ends as the last quest whose type matches subIndex.
	 */
	private static void paintQuests(final Graphics g) {
		Game.paintBackground(g);
		TextRenderer.fillPanel(g, UiDraw.getRect(11, 1), 15855315);
		UiDraw.drawElement(g, 11, 2);
		UiDraw.drawElement(g, 11, 3);
		UiDraw.drawElement(g, 11, 4);
		EquipInfo shown = null;
		g.getFont().getHeight();
		g.setColor(1984889);
		Enumeration enumeration = TaskManager.allQuests.elements();
		while (enumeration.hasMoreElements()) {
			EquipInfo quest = TaskManager.getTemplate(((int[]) enumeration.nextElement())[0]);
			switch (quest.type) {
				case 0:
					scratchRect = UiDraw.getRect(11, 5);
					TextRenderer.drawText(g, quest.name, scratchRect[0] + 4,
							scratchRect[1] + scratchRect[3], 36, 16777215, 0);
					if (subIndex == 0) {
						shown = quest;
					}
					break;
				case 1:
					scratchRect = UiDraw.getRect(11, 6);
					TextRenderer.drawText(g, quest.name, scratchRect[0] + 4,
							scratchRect[1] + scratchRect[3], 36, 16777215, 0);
					if (subIndex == 1) {
						shown = quest;
					}
					break;
				default:
					break;
			}
		}
		// The selection box is drawn 10 px wider than the row rectangle.
		if (subIndex == 0) {
			scratchRect = UiDraw.getRect(11, 5);
			g.drawRect(scratchRect[0], scratchRect[1], scratchRect[2] + 10, scratchRect[3]);
		} else {
			scratchRect = UiDraw.getRect(11, 6);
			g.drawRect(scratchRect[0], scratchRect[1], scratchRect[2] + 10, scratchRect[3]);
		}

		if (shown != null) {
			scrollOffset = UiDraw.drawScrollText(g, shown.description, 11, 7, 17, 0, -1, scrollOffset, 2);
		}
	}

	/**
	 * Lists gem ids 2 through 9. With eight entries, setupList gets 8 slots on a vertical
	 * selector, so every slot holds an item.
	 */
	private static void enterSell() {
		openScreen(3);
		itemList = new Vector();
		itemList.addElement(new Integer(2));
		itemList.addElement(new Integer(3));
		itemList.addElement(new Integer(4));
		itemList.addElement(new Integer(5));
		itemList.addElement(new Integer(6));
		itemList.addElement(new Integer(7));
		itemList.addElement(new Integer(8));
		itemList.addElement(new Integer(9));
		setupList(4, itemList.size() > 4 ? itemList.size() : 4, 1);
		updateListSize();
	}

	private static void exitSell() {
		itemList = null;
	}

	/**
	 * Rows 7..10, 11..14 and 15..18 of page 15 hold the icon, name and owned count of each visible
	 * row. The count comes from the stat slot in Gem.stackOffsets.
	 */
	private static void paintSell(final Graphics g) {
		Game.paintBackground(g);
		TextRenderer.fillPanel(g, UiDraw.getRect(15, 1), 15855315);
		TextRenderer.fillPanel(g, UiDraw.getRect(15, 3 + cursorOffset), 13485483);
		UiDraw.drawElement(g, 15, 2);
		g.setColor(0);
		for (short row = 0; row < visibleRows; row++) {
			final int id = (Integer) itemList.elementAt(row + firstVisibleItem);
			short[] nameRect = UiDraw.getRect(15, 11 + row);
			g.drawString(Gem.gemNames[id], nameRect[0], nameRect[1], 20);
			short[] countRect = UiDraw.getRect(15, 15 + row);
			g.drawString(Game.player.stats[Gem.stackOffsets[id]] + "", countRect[0], countRect[1], 20);
			paintIcon(g, Gem.iconIds[id], (short) 15, (short) (7 + row));
		}
		if (listCursor[0] < itemList.size()) {
			final int id = (Integer) itemList.elementAt(listCursor[0]);
			UiDraw.drawText(g, Gem.descriptions[id], 15, 19, 16777215, 0, -1);
		}
		scratchRect = UiDraw.getRect(15, 20);
		short[] thumb = UiDraw.getRect(15, 23);
		// Scroll thumb offset = track height * cursor / listSize. Example: track 60, cursor 5, 8
		// slots gives 37 px down.
		thumb[1] += scratchRect[3] * getListCursor() / listSize;
		UiDraw.drawElementAt(g, 15, 23, thumb);
		if (sellPending) {
			TextRenderer.fillPanel(g, UiDraw.getRect(17, 2), 16775321);
			UiDraw.drawElement(g, 17, 1);
			UiDraw.drawElement(g, 17, 3);
			UiDraw.drawLabel(g, 17, 4, quantity + "");
			// Column 8 of gemStats is the per-unit sale price; the panel shows quantity and
			// quantity * price.
			short price = Gem.gemStats[selectedIndex][8];
			UiDraw.drawLabel(g, 17, 5, price * quantity + "");
		}
		if (confirmSell) {
			paintConfirm(g, "确认卖出？");
		}
	}

	/**
	 * Selling has two steps. sellPending picks the quantity, then confirmSell asks for
	 * confirmation. The final step clears keys and returns every frame, so nothing below runs
	 * while it is open.
	 */
	private static void updateSell() {
		if (confirmSell) {
			if (KeyInput.isPressed(20480)) {
				// Gold in stats[11] grows by price * quantity, and the same quantity leaves the
				// gem's stack slot. A quantity of 0 changes nothing and shows no message.
				Game.player.stats[11] += Gem.gemStats[selectedIndex][8] * quantity;
				if (quantity > 0) {
					showMessage("+" + (Gem.gemStats[selectedIndex][8] * quantity) + "金", "确定", null, 0,
							16711680, -1);
				}
				Game.player.stats[Gem.stackOffsets[selectedIndex]] -= quantity;
				confirmSell = false;
			} else if (KeyInput.isPressed(40960)) {
				confirmSell = false;
			}
			KeyInput.clear();
			return;
		}
		if (sellPending) {
			// isHeld lets a held key keep counting each frame. At the owned count the method
			// returns, so nothing else runs that frame.
			if (KeyInput.isPressed(1) || KeyInput.isHeld(1)) {
				if (quantity >= Game.player.stats[Gem.stackOffsets[selectedIndex]]) {
					return;
				}
				quantity++;
			} else if (KeyInput.isPressed(2) || KeyInput.isHeld(2)) {
				if (quantity > 0) {
					quantity--;
				}
			} else if (KeyInput.isPressed(20480)) {
				confirmSell = true;
				sellPending = false;
				KeyInput.clear();
			} else if (KeyInput.isPressed(40960)) {
				sellPending = false;
			}
		} else {
			handleMenuInput();
			scrollList();
			if (KeyInput.isPressed(20480)) {
				quantity = 0;
				sellPending = true;
				// Every slot on this screen holds an item, so the cursor index is always inside
				// itemList here.
				selectedIndex = (Integer) itemList.elementAt(listCursor[0]);
			}
		}
	}

	/**
	 * Always uses sprite set 0 and centres the sprite in the layout rect by adding half its width
	 * and height.
	 */
	private static void paintIcon(final Graphics g, final short spriteId, final short page,
			final short item) {
		short[] rect = UiDraw.getRect(page, item);
		Path sprite = ResourceManager.sprites[0];
		sprite.drawSprite(g, spriteId, new short[2], rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1), false);
	}

	private static void enterMainMenu() {
		exitConfirm = false;
		introShowing = false;
		menuCursor = 0;
	}

	private static void exitMainMenu() {
		exitConfirm = false;
		introShowing = false;
	}

	/**
	 * While exitConfirm is set, only dialogResult is read. The box uses type 1, so it never closes
	 * on the timer. Result 1 or 3 ends the game and switches to state 2; result 2 cancels.
	 */
	private static final void updateMainMenu() {
		if (exitConfirm) {
			if (dialogResult == 1 || dialogResult == 3) {
				Game.endGame();
				popScreen();
				Game.setState((byte) 2);
				exitConfirm = false;
			} else if (dialogResult == 2) {
				exitConfirm = false;
			}
		} else {
			if (introShowing) {
				if (KeyInput.isPressed(40960) || KeyInput.isPressed(32768)) {
					introShowing = false;
					KeyInput.clear();
				}
			} else {
				if (KeyInput.isPressed(40960) || KeyInput.isPressed(32768)) {
					popScreen();
					KeyInput.clear();
					return;
				}
				// Keys 1 and 2 cycle menuCursor through 0..3 with wrap.
				if (KeyInput.isPressed(1)) {
					if (menuCursor <= 0) {
						menuCursor = 3;
					} else {
						menuCursor--;
					}
				} else if (KeyInput.isPressed(2)) {
					if (menuCursor >= 3) {
						menuCursor = 0;
					} else {
						menuCursor++;
					}
				}
				if (KeyInput.isPressed(20480)) {
					switch (menuCursor) {
						case 0:
							popScreen();
							KeyInput.clear();
							break;
						case 2:
							// The intro starts 60 px above the screen bottom and scrolls up from
							// there.
							introScroll = Game.screenHeight - 60;
							introShowing = true;
							KeyInput.clear();
							break;
						case 3:
							showMessage("是否返回主菜单？&丢失未保存的游戏", "确定", "取消", 1);
							exitConfirm = true;
							break;
						default:
							break;
					}
					KeyInput.clear();
				}
			}
		}
	}

	/**
	 * The intro text scrolls up 2 px a frame, but stays at 0 when its height h fits in the box.
	 * Example: screen height 320 and h 500 make the box 260 px tall. The scroll wraps once
	 * introScroll drops below -500 - 10 - 320 + 60 = -770, and restarts at 290.
	 */
	private static final void paintMainMenu(final Graphics g) {
		if (introShowing) {
			TextRenderer.fillScreen(g, 592136);
			drawOutlineRect(g, 2, 2, Game.screenWidth - 6, Game.screenHeight - 6, 4211247);
			g.setColor(0xFFFFFF);
			int h = TextRenderer.drawScrollingText(g, "< 游戏介绍 >&漂浮在天空中的乐园“空”，在其中繁衍的人类都笃信，那里就是世界的乌托邦。可是，当加特从长眠中苏醒之时，空的和平将迎来终结！伊尔萨诺为了拯救自己的家园踏上与加特斗争的旅程。&&< 主菜单操作 >&方向键：移动选项&左软键：确定&右软键：返回&&< 游戏操作 >&2,4,6,8键：四方向移动&方向键：四方向移动&5键/中键：攻击/对话&1,3,7,9：斜方向移动&* 键：切换武器&# 键：喝红药&右软键：调出人物属性菜单&左软键：调出系统菜单",
					introScroll, new short[] {20, 30, (short) (Game.screenWidth - 40), (short) (Game.screenHeight - 60)},
					17, 5517852, 16777215);
			// 文字不足一屏时不滚动
			if (h < Game.screenHeight - 60) {
				introScroll = 0;
			} else {
				introScroll -= 2;
			}
			if (introScroll < -h - 10 - Game.screenHeight + 60) {
				introScroll = Game.screenHeight - 30;
			}
		} else {
			Game.paintBackground(g);
			TextRenderer.fillPanel(g, UiDraw.getRect(0, 1), 15855315);
			UiDraw.drawHighlight(g, 0, 8);
			UiDraw.drawHighlight(g, 0, 2);
			UiDraw.drawHighlight(g, 0, 3 + menuCursor);
			// Entries 0, 2 and 3 are drawn; index 1 is skipped.
			for (int i = 0; i < 4; i++) {
				if (i != 1) {
					UiDraw.drawText(g, mainMenuItems[i], 0, 7 + i, 0xff, 0xffffff, 33);
				}
			}
		}
	}

	/**
	 * Builds the list for the item equipped in slot tabIndex. At least 4 slots are created, so
	 * with fewer items the cursor can rest on empty slots, which selection code guards against. A
	 * new ActionPanel is made on each entry.
	 */
	private static final void enterBag() {
		refreshMenu();
		actionMode = false;
		itemList = Game.player.getListFor(Game.player.equipped[tabIndex]);
		setupList(4, itemList.size() > 4 ? itemList.size() : 4, 1);
		updateListSize();
		actionPanel = new ActionPanel();
	}

	/**
	 * Resets the action cursor so the next visit starts on the first action.
	 */
	private static final void exitBag() {
		itemList = null;
		actionPanel = null;
		actionCursor = 0;
	}

	/**
	 * Checked in order: decompose confirm, refine confirm, action panel, then the list. Each
	 * confirm step returns on key 20480 or 40960, and both keys close the action panel as well.
	 */
	private static final void updateBag() {
		if (decomposeConfirm) {
			if (KeyInput.isPressed(20480)) {
				// An equipped item is refused. Otherwise it is removed, enterBag rebuilds the list
				// and resets the cursor, and its soul value is added to stats[89].
				if (isEquipped(selectedItem)) {
					showMessage("物品不能分解！", "确定", null, 0);
				} else {
					short soulValue = selectedItem.getSoulValue();
					itemList.removeElement(selectedItem);
					enterBag();
					showMessage("获得" + soulValue + "个灵魂结晶", "确定", null, 0);
					Game.player.stats[89] += soulValue;
				}
				decomposeConfirm = false;
				actionMode = false;
				KeyInput.clear();
				return;
			} else if (KeyInput.isPressed(40960)) {
				decomposeConfirm = false;
				actionMode = false;
				return;
			}
		}
		if (refineConfirm) {
			if (KeyInput.isPressed(20480)) {
				if (!hasRequiredMaterials()) {
					showMessage("材料不足！", "确定", null, 0, 16711680, -1);
				} else {
					// enhance() results map to messages: 0 failed, 1 already at top level, 2
					// success, 3 cannot upgrade. After a success, equip is called again when the
					// item is equipped.
					switch (selectedItem.enhance()) {
						case 0:
							showMessage("强化失败！", "确定", null, 0, 16711680, -1);
							break;
						case 1:
							showMessage("已升至顶级！", "确定", null, 0, 16711680, -1);
							break;
						case 2:
							showMessage("强化成功！", "确定", null, 0, 939301, -1);
							if (isEquipped(selectedItem)) {
								Game.player.equip(selectedItem);
							}
							break;
						case 3:
							showMessage("无法升级！", "确定", null, 0, 16711680, -1);
							break;
						default:
							break;
					}
				}
				refineConfirm = false;
				actionMode = false;
				KeyInput.clear();
				return;
			} else if (KeyInput.isPressed(40960)) {
				refineConfirm = false;
				actionMode = false;
				return;
			}
		}
		int result = 0;
		if (actionMode) {
			if (KeyInput.isPressed(1)) {
				if (actionCursor <= 0) {
					actionCursor = 2;
				} else {
					actionCursor--;
				}
			} else if (KeyInput.isPressed(2)) {
				if (actionCursor >= 2) {
					actionCursor = 0;
				} else {
					actionCursor++;
				}
			} else if (KeyInput.isPressed(40960)) {
				actionMode = false;
				actionCursor = 0;
			} else if (KeyInput.isPressed(20480)) {
				switch (actionCursor) {
					case 0:
						// Equipping leaves action mode and returns to the equipment screen.
						Game.player.equip(selectedItem);
						actionMode = false;
						pushScreen(11);
						break;
					case 1:
						refineConfirm = true;
						break;
					case 2:
						decomposeConfirm = true;
						break;
					default:
						break;
				}
			}
		} else {
			// A back press (-2) returns to the equipment screen. A confirm press (-1) opens the
			// action panel only when the cursor is on a real item.
			if ((result = scrollList()) == -2) {
				pushScreen(11);
			} else if (result == -1) {
				if (KeyInput.isPressed(20480) && listCursor[0] < itemList.size()) {
					actionMode = true;
					setupSelector(actionSelector, 3, 1);
				}
			}
		}
	}

	/**
	 * Attributes 14..22 hold the material amounts an item needs, and Building.materialSlots maps
	 * each one to a stat slot. Any shortfall returns false. With no selected item it returns true.
	 */
	private static boolean hasRequiredMaterials() {
		if (selectedItem != null) {
			for (int i = 14; i <= 22; i++) {
				if (selectedItem.attributes[i] > 0
						&& Game.player.stats[Building.materialSlots[i]] < selectedItem.attributes[i]) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Example: attributes[14] = 3 adds "3", then materialNames[14] and a space. Entries of 0 are
	 * skipped.
	 */
	private static String getRequiredMaterialsText() {
		String text = "";
		if (selectedItem != null) {
			for (int i = 14; i <= 22; i++) {
				if (selectedItem.attributes[i] > 0) {
					text = text + selectedItem.attributes[i] + "" + Building.materialNames[i] + " ";
				}
			}
		}
		return text;
	}

	/**
	 * While the refine prompt is open, only the dialog is painted, with no background or list.
	 */
	private static void paintBag(final Graphics g) {
		if (refineConfirm) {
			paintConfirm(g, "确认强化？&" + getRequiredMaterialsText());
			return;
		}
		Game.paintBackground(g);
		TextRenderer.fillPanel(g, UiDraw.getRect(7, 1), 15855315);
		int page = 7;
		switch (tabIndex) {
			case 1:
				page = 8;
				break;
			case 2:
				page = 9;
				break;
			default:
				break;
		}
		TextRenderer.fillPanel(g, UiDraw.getRect(page, 3 + cursorOffset), 13485483);
		UiDraw.drawElement(g, page, 2);
		for (int i = 0; i < visibleRows; i++) {
			Building item = (Building) itemList.elementAt(i + firstVisibleItem);
			paintIcon(g, Building.spriteIds[item.id], (short) page, (short) (7 + i));
			// 已装备的物品用黑色显示
			int color = 7426865;
			if (isEquipped(item)) {
				color = 0;
			}
			short[] nameRect = UiDraw.getRect(page, 11 + i);
			g.setColor(color);
			g.drawString(item.getName(), nameRect[0], nameRect[1], 20);
			short[] infoRect = UiDraw.getRect(page, 15 + i);
			g.drawString(item.getStatusText(), infoRect[0], infoRect[1], 20);
		}
		if (listCursor[0] < itemList.size()) {
			// This copy is the one updateBag acts on, so the action panel always targets the row
			// under the cursor.
			selectedItem = (Building) itemList.elementAt(listCursor[0]);
			UiDraw.drawText(g, selectedItem.getDescription() + "", page, 19, 16777215, 0, -1);
		}
		scratchRect = UiDraw.getRect(page, 20);
		short[] thumb = UiDraw.getRect(page, 23);
		thumb[1] += scratchRect[3] * getListCursor() / listSize;
		UiDraw.drawElementAt(g, page, 23, thumb);
		g.setColor(0);
		short[] soulRect = UiDraw.getRect(6, 9);
		g.drawString(Game.player.stats[89] + "", soulRect[0], soulRect[1], 20);
		if (actionMode) {
			// The panel sits three quarters across the cursor row and at its vertical middle, and
			// is raised 60 px on the last row. Example: a row at x 40 and 120 px wide places it at
			// x 130.
			scratchRect = UiDraw.getRect(page, 11 + cursorOffset);
			if (cursorOffset == 3) {
				scratchRect[1] -= 60;
			}
			scratchRect[0] = (short) (scratchRect[0] + scratchRect[2] - (scratchRect[2] >> 2));
			scratchRect[1] = (short) (scratchRect[1] + (scratchRect[3] >> 1));
			actionPanel.animGroup = 83;
			actionPanel.frame = actionCursor + 8;
			actionPanel.paintAt(scratchRect[0], scratchRect[1]);
		}
		if (decomposeConfirm) {
			paintConfirm(g, "确认分解？");
		}
	}

	/**
	 * Items are compared by uid with the item in slot tabIndex, so only the current tab's equipped
	 * item counts.
	 */
	private static boolean isEquipped(Building item) {
		if (item.uid == Game.player.equipped[tabIndex].uid) {
			return true;
		} else {
			return false;
		}
	}

	private static final void enterTrade(final byte mode) {
		// Mode 5 with subMode on falls back to mode 0 and loads that list instead.
		if (menuState == 5 && subMode) {
			menuState = 0;
			subMode = true;
			enterTrade((byte) 0);
		} else {
			if (mode <= 2) {
				itemList = Building.listByType((short) mode);
			} else if (mode == 3) {
				itemList = new Vector();
				itemList.addElement(new Integer(2));
				itemList.addElement(new Integer(3));
				itemList.addElement(new Integer(4));
				itemList.addElement(new Integer(5));
				itemList.addElement(new Integer(6));
				itemList.addElement(new Integer(7));
				itemList.addElement(new Integer(8));
				itemList.addElement(new Integer(9));
			} else if (mode == 4) {
				itemList = new Vector();
				itemList.addElement(new Integer(0));
			}
			// At least one slot is created even for an empty list. pageSize is then clamped to the
			// item count, so paintTrade's loop never reads past the list.
			setupList(4, itemList.size() > 0 ? itemList.size() : 1, 1);
			if (priceImage == null) {
				priceImage = TextRenderer.loadImage("priceNumber");
			}
			if (pageSize > itemList.size()) {
				pageSize = itemList.size();
			}
		}
	}

	private static final void clearLists() {
		priceImage = null;
		itemList = null;
	}

	/**
	 * Checked in order: confirm-buy step, open message box, quantity or purchase step, then list
	 * navigation. The confirm step clears keys and returns every frame it is open.
	 */
	private static final void updateTrade() {
		if (confirmBuy) {
			if (KeyInput.isPressed(20480)) {
				// Gold drops by totalPrice, which paintTrade last computed as unit price *
				// buyCount.
				Game.player.stats[11] -= totalPrice;
				Game.player.stats[Gem.stackOffsets[selectedIndex]] += buyCount;
				confirmBuy = false;
				if (buyCount > 0) {
					showMessage("+" + buyCount + "个" + Gem.gemNames[selectedIndex], "确定", null, 0);
				}
			} else if (KeyInput.isPressed(40960)) {
				confirmBuy = false;
			}
			KeyInput.clear();
			return;
		}
		if (dialogPending) {
			return;
		}
		if (buyPending) {
			if (menuState == 4 || menuState == 3) {
				if (!KeyInput.isPressed(1) && !KeyInput.isHeld(1)) {
					if (!KeyInput.isPressed(2) && !KeyInput.isHeld(2)) {
						if (KeyInput.isPressed(20480)) {
							confirmBuy = true;
							buyPending = false;
							KeyInput.clear();
							return;
						} else if (KeyInput.isPressed(40960)) {
							buyPending = false;
							return;
						}
					} else if (buyCount > 0) {
						buyCount--;
					}
				} else {
					// The count stops rising once totalPrice reaches gold minus one unit price.
					// Example: with 100 gold and unit price 30, buyCount climbs 0, 1, 2, 3 and
					// stops at a total of 90. totalPrice comes from the last painted frame.
					if (totalPrice >= Game.player.stats[11] - Gem.gemStats[selectedIndex][1]) {
						return;
					}
					buyCount++;
				}
			} else if (KeyInput.isPressed(40960)) {
				buyPending = false;
				return;
			} else if (KeyInput.isPressed(20480)) {
				// Gold must stay above 0 after the purchase. Example: 50 gold buys a 45 item but
				// not a 50 one.
				if (Game.player.stats[11] - tradeItem.getPrice() > 0) {
					Game.player.createItem(tradeItem.id);
					showMessage("购买成功！", "确定", null, 0);
					Game.player.stats[11] -= tradeItem.getPrice();
				} else {
					showMessage("金币不足", "确定", null, 0);
				}
				KeyInput.clear();
				buyPending = false;
				return;
			}
		} else {
			int ret;
			// Keys 4 and 8 cycle menuState through 0..3 with wrap. Each change reloads the list
			// and resets the cursor through enterTrade.
			if (subMode) {
				if (KeyInput.isPressed(4)) {
					if (menuState <= 0) {
						menuState = 3;
					} else {
						--menuState;
					}
					enterTrade(menuState);
				} else if (KeyInput.isPressed(8)) {
					if (menuState >= 3) {
						menuState = 0;
					} else {
						++menuState;
					}
					enterTrade(menuState);
				}
			}
			// A held key 20480 also selects. In modes 3 and 4 the gem id comes from selectedIndex,
			// which paintTrade sets, so tradeItem is left unchanged.
			if ((ret = scrollList()) == -1 || KeyInput.isHeld(20480)) {
				if (listCursor[0] < itemList.size()) {
					if (menuState != 4 && menuState != 3) {
						tradeItem = (Building) itemList.elementAt(listCursor[0]);
					}
					buyCount = 0;
					buyPending = true;
					KeyInput.clear();
				}
			} else if (ret == -2) {
				// Back leaves the shop and returns the game to its running state.
				popScreen();
				Game.setState(Game.runningState);
			}
		}
	}

	private static final void paintTrade(final Graphics g) {
		Game.paintBackground(g);
		TextRenderer.fillPanel(g, UiDraw.getRect(12, 2), 15855315);
		TextRenderer.fillPanel(g, UiDraw.getRect(12, 16 + cursorOffset), 13485483);
		UiDraw.drawElement(g, 12, 1);
		for (int i = 0; i < pageSize; ++i) {
			if (menuState == 4 || menuState == 3) {
				final int id = (Integer) itemList.elementAt(i + firstVisibleItem);
				paintIcon(g, Gem.iconIds[id], (short) 12, (short) (3 + i));
				UiDraw.drawTextAnchored(g, Gem.gemNames[id], 12, 7 + i, 0x21, 0xFFFFFF, 0, -1);
			} else {
				final Building item = (Building) itemList.elementAt(i + firstVisibleItem);
				paintIcon(g, Building.spriteIds[item.id], (short) 12, (short) (3 + i));
				UiDraw.getRect(12, 7 + i);
				UiDraw.drawTextAnchored(g, item.getName(), 12, 7 + i, 0x21, 0xFFFFFF, 0, -1);
			}
		}
		if (listCursor[0] < itemList.size()) {
			if (menuState == 4 || menuState == 3) {
				// selectedIndex is refreshed every frame in gem modes and then used by
				// updateTrade.
				selectedIndex = (Integer) itemList.elementAt(listCursor[0]);
				UiDraw.drawText(g, "价格：" + Gem.gemStats[selectedIndex][1], 12, 11, 0xFFFFFF, 0, -1);
			} else {
				UiDraw.drawText(g, "价格：" + ((Building) itemList.elementAt(listCursor[0])).getPrice()
						+ "，" + ((Building) itemList.elementAt(listCursor[0])).getDescription(), 12, 11, 0xFFFFFF, 0, -1);
			}
		}
		if (subMode) {
			UiDraw.drawElement(g, 12, 20);
			UiDraw.drawElement(g, 12, 21);
		}
		scratchRect = UiDraw.getRect(12, 12);
		short[] thumb = UiDraw.getRect(12, 14);
		++thumb[0];
		thumb[1] += scratchRect[3] * getListCursor() / listSize;
		UiDraw.drawElementAt(g, 12, 14, thumb);
		scratchRect = UiDraw.getRect(12, 13);
		// Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, so the gold total is right-aligned to
		// rect 13's lower right corner.
		TextRenderer.drawImageNumber(g, priceImage, "" + Game.player.stats[11], scratchRect[0] + scratchRect[2],
				scratchRect[1] + scratchRect[3], 40, 1, 0, 10);
		if (buyPending) {
			if (menuState == 4 || menuState == 3) {
				TextRenderer.fillPanel(g, UiDraw.getRect(16, 2), 16775321);
				UiDraw.drawElement(g, 16, 1);
				UiDraw.drawElement(g, 16, 3);
				UiDraw.drawLabel(g, 16, 4, buyCount + "");
				// totalPrice is recomputed here every frame from column 1 of gemStats, the
				// per-unit buying price.
				totalPrice = Gem.gemStats[selectedIndex][1] * buyCount;
				UiDraw.drawLabel(g, 16, 5, totalPrice + "");
			} else {
				paintConfirm(g, "确认购买？这将花费您" + ((Building) itemList.elementAt(listCursor[0])).getPrice() + "金");
			}
		}
		if (confirmBuy) {
			paintConfirm(g, "确认买入？");
		}
	}

	/**
	 * Clears key state so the press that opened the selector is not read again, and starts at
	 * index 0.
	 */
	public static final void setupSelector(final byte[] buffer, final int count, final int orientation) {
		KeyInput.clear();
		buffer[0] = 0;
		buffer[1] = (byte) count;
		buffer[2] = (byte) orientation;
	}

	public static final void resetSelector(final int total, final int vertical) {
		setupSelector(tabSelector, total, vertical);
	}

	public static final void clearMenuSelection(final byte[] buffer) {
		buffer[0] = 0;
	}

	/**
	 * Returns -3 when nothing applies. Orientation 0 moves with keys 4/8 and reports -7/-6; keys
	 * 1/2 report -4/-5 without moving. Orientation 1 does the reverse. Movement wraps: with 4
	 * entries, index 0 minus one becomes 3, and 3 plus one becomes 0. Key 20480 (-1) and keys
	 * 40960/32768 (-2) are checked last and override any direction.
	 */
	public static final int pollSelector(final byte[] buffer) {
		int direction = -3;
		if ((buffer[2] == 0 && KeyInput.isPressed(4))
				|| (buffer[2] == 1 && KeyInput.isPressed(1))) {
			--buffer[0];
			buffer[0] = (byte) ((buffer[0] < 0) ? (buffer[1] - 1) : buffer[0]);
			if (buffer[2] == 0) {
				direction = -7;
			}
			if (buffer[2] == 1) {
				direction = -4;
			}
		}

		if ((buffer[2] == 0 && KeyInput.isPressed(8))
				|| (buffer[2] == 1 && KeyInput.isPressed(2))) {
			buffer[0] = ++buffer[0] > buffer[1] - 1 ? 0 : buffer[0];
			if (buffer[2] == 0) {
				direction = -6;
			}
			if (buffer[2] == 1) {
				direction = -5;
			}
		}

		if ((buffer[2] == 0 && KeyInput.isPressed(1))
				|| (buffer[2] == 1 && KeyInput.isPressed(4))) {
			if (buffer[2] == 0) {
				direction = -4;
			}
			if (buffer[2] == 1) {
				direction = -7;
			}
		}

		if ((buffer[2] == 0 && KeyInput.isPressed(2))
				|| (buffer[2] == 1 && KeyInput.isPressed(8))) {
			if (buffer[2] == 0) {
				direction = -5;
			}
			if (buffer[2] == 1) {
				direction = -6;
			}
		}

		if (KeyInput.isPressed(20480)) {
			direction = -1;
		} else if (KeyInput.isPressed(40960) || KeyInput.isPressed(32768)) {
			direction = -2;
		}
		return direction;
	}

	public static final int pollInput() {
		return pollSelector(tabSelector);
	}

	/**
	 * Opening a box resets dialogResult to 0 and restarts the auto-close timer. Colours return to
	 * their defaults.
	 */
	public static final void showMessage(final String msg1, final String msg2,
			final String msg3, final int type) {
		dialogMsg1 = msg1;
		dialogMsg2 = msg2;
		dialogMsg3 = msg3;
		dialogResult = 0;
		dialogPending = true;
		dialogType = type;
		dialogTimer = 0;
		dialogColor = 15975757;
		dialogTextColor = 3289650;
	}

	/**
	 * Uses the same setup as the shorter form, then replaces the default colours.
	 */
	public static final void showMessage(final String msg1, final String msg2,
			final String msg3, final int type, final int bgColor,
			final int textColor) {
		showMessage(msg1, msg2, msg3, type);
		dialogColor = bgColor;
		dialogTextColor = textColor;
	}

	/**
	 * Type 0 shows only dialogMsg1 on a panel. Other types draw the full box with dialogMsg2 and
	 * dialogMsg3 as the two options.
	 */
	public static final void paintMessage(final Graphics g) {
		switch (dialogType) {
			case 0:
				TextRenderer.fillPanel(g, UiDraw.getRect(4, 1), 16775321);
				UiDraw.drawElement(g, 4, 1);
				TextRenderer.drawText(g, dialogMsg1, Game.centerX, Game.centerY - 10, 17, dialogColor, dialogTextColor);
				break;
			default:
				paintDialogBox(g, dialogMsg1, dialogMsg2, dialogMsg3);
				break;
		}
	}

	public static final void updateMessage() {
		// 纯提示框自动关闭
		if (dialogType == 0 && dialogTimer++ > 5) {
			dialogResult = 3;
			dialogPending = false;
		}
		// Key 4096 only answers when the box has a second label, and key 8192 only when it has a
		// third; each clears keys and returns.
		if (KeyInput.isPressed(4096) && dialogMsg2 != null && dialogMsg2 != "") {
			dialogResult = 1;
			dialogPending = false;
			KeyInput.clear();
			return;
		}
		if (KeyInput.isPressed(8192) && dialogMsg3 != null && dialogMsg3 != "") {
			dialogResult = 2;
			dialogPending = false;
			KeyInput.clear();
			return;
		}
		// Type 3 boxes ignore keys 128 and 16384, so they close only through 4096 or 8192.
		if ((KeyInput.isPressed(128) || KeyInput.isPressed(16384)) && dialogType != 3) {
			dialogResult = 3;
			dialogPending = false;
			KeyInput.clear();
		}
	}

	/**
	 * player must be set first, which refreshMenu does. Maximum values are appended only when
	 * positive. Example: stats[6] = 12 gives "12" if stats[13] is 0, and "12/20" if it is 20.
	 */
	public static final void refreshInfoTexts() {
		infoTexts[0] = String.valueOf(player.getRange());
		infoTexts[1] = String.valueOf(player.getArmor());
		infoTexts[12] = String.valueOf(player.stats[17]) + "/" + String.valueOf(player.stats[19]);
		infoTexts[13] = String.valueOf(player.stats[18]) + "/" + String.valueOf(player.stats[20]);
		infoTexts[9] = String.valueOf(player.stats[5]) + "/" + String.valueOf(player.getMaxHp());
		infoTexts[10] = String.valueOf(player.stats[7]) + "/" + String.valueOf(player.getMaxMp());
		String str = (player.stats[13] > 0) ? ("/" + String.valueOf(player.stats[13])) : "";
		infoTexts[14] = String.valueOf(player.stats[6]) + str;
		str = (player.stats[14] > 0) ? ("/" + String.valueOf(player.stats[14])) : "";
		infoTexts[15] = String.valueOf(player.stats[8]) + str;
		infoTexts[2] = String.valueOf(player.stats[62]);
		infoTexts[3] = String.valueOf(player.stats[16]);
		infoTexts[4] = String.valueOf(player.stats[84]);
		infoTexts[5] = String.valueOf(player.stats[58]);
		str = (player.stats[85] > 0) ? ("/" + String.valueOf(player.stats[85])) : "";
		infoTexts[16] = infoTexts[5] + str;
		infoTexts[6] = String.valueOf(player.stats[11]);
		infoTexts[7] = String.valueOf(player.stats[9]);
		infoTexts[8] = String.valueOf(player.stats[10]) + "/" + String.valueOf(player.stats[48]);
		infoTexts[11] = String.valueOf(player.stats[66]);
	}

	/**
	 * Draws frame 2 of the hero's sprite set params[6], with spriteFlags as the offset argument.
	 */
	public static final void paintHero(final Graphics g, final short[] rect) {
		paintSprite(g, rect, player.params[6], (short) 2, cursorPos, player.spriteFlags);
	}

	/**
	 * The sprite is centred horizontally in rect, with its reference point 8 px above the rect's
	 * bottom edge.
	 */
	public static final void paintSprite(final Graphics g, final short[] rect,
			final short id, final short frame, final short[] frameSize,
			final short[] offset) {
		final Path sprite = ResourceManager.sprites[id];
		sprite.readFrame(frame, frameSize);
		sprite.drawFrame(g, frame, frameSize[0], rect[0] + (rect[2] >> 1),
				rect[1] + rect[3] - 8, false, offset);
	}

	public static final void drawOutlineRect(final Graphics g, final int x, final int y, final int w, final int h,
			final int color) {
		// The caller's colour is restored after drawing.
		final int tmpColor = g.getColor();
		g.setColor(color);
		g.drawRect(x, y, w, h);
		g.setColor(tmpColor);
	}

	private static final void enterEquipmentTabs() {
		resetSelector(EQUIPMENT_TABS.length, 1);
	}

	private static final void updateListSize() {
		if (itemList.size() < 4) {
			visibleRows = itemList.size();
			return;
		}
		visibleRows = 4;
	}

	/**
	 * Resets paging to the top, and also clears pending keys through setupSelector.
	 */
	public static final void setupList(final int rows, final int total, final int orientation) {
		firstVisibleItem = 0;
		cursorOffset = 0;
		pageSize = rows;
		listSize = total;
		setupSelector(listCursor, total, orientation);
	}

	public static final byte getListCursor() {
		return listCursor[0];
	}

	/**
	 * Keeps the cursor row on the page; only -4 and -5 change paging. Example with 8 slots and a
	 * 4-row page: up at index 0 wraps to 7, so the page starts at 4 with cursorOffset 3. Down from
	 * offset 3 at index 3 reaches 4, and the page shifts to start at 1. Down at 7 wraps to 0 and
	 * resets to the top.
	 */
	public static final int scrollList() {
		int result = pollSelector(listCursor);
		if (result == -4) {
			if (cursorOffset == 0 && firstVisibleItem > 0) {
				--firstVisibleItem;
			} else if (listCursor[0] == listSize - 1) {
				firstVisibleItem = listCursor[0] - pageSize + 1;
				cursorOffset = pageSize - 1;
			} else {
				--cursorOffset;
			}
		} else if (result == -5) {
			if (listCursor[0] >= pageSize
					&& firstVisibleItem < listSize - pageSize) {
				++firstVisibleItem;
			} else if (listCursor[0] == 0) {
				firstVisibleItem = 0;
				cursorOffset = 0;
			} else {
				++cursorOffset;
			}
		}
		return result;
	}

	/**
	 * Starts on slot 0 with both error flags cleared.
	 */
	public static void enterLoad() {
		noSave = false;
		loadError = false;
		saveSlot = 0;
		Game.checkSaveSlots();
	}

	/**
	 * After a failed load or an empty slot, the screen waits for the message box to answer, then
	 * returns to state 2. Key 8 picks slot 1 and key 4 picks slot 0.
	 */
	public static final void updateLoad() {
		if (noSave) {
			if (dialogResult > 0) {
				noSave = false;
				popScreen();
				Game.setState((byte) 2);
				KeyInput.clear();
			}
			return;
		}
		if (loadError) {
			if (dialogResult > 0) {
				loadError = false;
				popScreen();
				Game.setState((byte) 2);
				KeyInput.clear();
			}
			return;
		}
		if (KeyInput.isPressed(20480)) {
			if (Game.slotExists[saveSlot]) {
				if (!Game.loadGame("ST2_RMS_GAME", saveSlot + 1)) {
					loadError = true;
					showMessage("存档读取错误！", "确认", null, 0);
				} else {
					popScreen();
					Game.setState(Game.loadingState);
				}
			} else {
				noSave = true;
				showMessage("无存档！", "确认", null, 0);
			}
			KeyInput.clear();
			return;
		}

		if (KeyInput.isPressed(40960)) {
			popScreen();
			Game.setState((byte) 2);
			KeyInput.clear();
			return;
		}
		if (KeyInput.isPressed(8)) {
			saveSlot = 1;
			KeyInput.clear();
			return;
		}
		if (KeyInput.isPressed(4)) {
			saveSlot = 0;
			KeyInput.clear();
		}
	}

	public static final void paintLoad(final Graphics g) {
		paintConfirm(g, "是否读取存档？");
	}

	public static final void loadRangeImages() {
		if (rangeImage == null) {
			rangeImage = TextRenderer.loadImage("range");
		}
		if (brangeImage == null) {
			brangeImage = TextRenderer.loadImage("brange");
		}
	}

	/**
	 * Frame type 131585 uses element 3. Type 131587 uses element 10 and rect 10, moved 4 px down
	 * and made 6 px shorter. Any other type uses element 2 and rect 1. The fill is 4 px taller
	 * than the rect.
	 */
	public static final void paintFrame(final Graphics g, final int type) {
		int element = 2;
		scratchRect = UiDraw.getRect(1, 1);
		if (type != 131584) {
			if (type == 131585) {
				element = 3;
			} else if (type == 131587) {
				element = 10;
				scratchRect = UiDraw.getRect(1, 10);
				scratchRect[1] = (short) (scratchRect[1] + 4);
				scratchRect[3] = (short) (scratchRect[3] - 6);
			}
		}
		TextRenderer.fillBox(g, scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3] + 4, 15855315);
		UiDraw.drawElement(g, 1, element);
	}

	/**
	 * Starts on slot 0 and tells Game to select store record 1.
	 */
	public static final void enterSave() {
		saveSlot = 0;
		saveSlot(1);
	}

	public static final void saveSlot(final int slot) {
		Game.selectSaveSlot(slot);
	}

	/**
	 * A confirm press saves only while EventFlags.values[60] is 0; otherwise it is just consumed.
	 * On success the message is shown after the screen pops, which works because the dialog fields
	 * are global.
	 */
	public static final void updateSave() {
		if (KeyInput.isPressed(20480)) {
			if (EventFlags.values[60] == 0) {
				if (Game.saveGame("ST2_RMS_GAME", saveSlot + 1)) {
					saveSlot(saveSlot + 1);
					showMessage("保存成功！", "确定", null, 0);
					popScreen();
					Game.setState(Game.runningState);
				} else {
					showMessage("保存时出现错误！", "确认", null, 0);
				}
			}
			KeyInput.clear();
			return;
		}
		if (KeyInput.isPressed(40960) || KeyInput.isPressed(32768)) {
			popScreen();
			Game.setState(Game.runningState);
		}
	}

	/**
	 * Asks to overwrite when the slot already holds a save, and otherwise asks to record a new
	 * one.
	 */
	public static final void paintSave(final Graphics g) {
		Game.paintBackground(g);
		if (Game.slotExists[saveSlot]) {
			paintConfirm(g, "是否覆盖游历？");
			return;
		}
		paintConfirm(g, "是否记录游历？");
	}

	public static final void paintConfirm(final Graphics g, final String str) {
		paintDialogBox(g, str, "是", "否");
	}

	/**
	 * The first option is anchored TOP | LEFT 15 px from the left edge and the second TOP | RIGHT
	 * 20 px from the right edge. Both sit 25 px above the box bottom.
	 */
	public static final void paintDialogBox(final Graphics g,
			final String str, final String option1, final String option2) {
		paintFrame(g, 131587);
		scratchRect = UiDraw.getRect(1, 10);
		UiDraw.drawText(g, str, 1, 12, 0, 0xffffff, 17);

		int btnY = scratchRect[1] + scratchRect[3] - 25;
		TextRenderer.drawText(g, option1, scratchRect[0] + 15, btnY, 20, 0xffffff, 0);
		TextRenderer.drawText(g, option2, scratchRect[0] + scratchRect[2] - 20, btnY, 24, 0xffffff, 0);
	}

	/**
	 * The back image is always drawn. The OK image is left out on screens 1, 10 and 12, while the
	 * intro shows, or while menuCursor is 1.
	 */
	public static final void paintSoftKeys(final Graphics g) {
		if (currentScreen != 10 && currentScreen != 12 && currentScreen != 1 && !introShowing && menuCursor != 1) {
			if (okImage == null) {
				okImage = TextRenderer.loadImage("ok");
			}
			g.drawImage(okImage, 0, Game.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (backImage == null) {
			backImage = TextRenderer.loadImage("back");
		}
		g.drawImage(backImage, Game.screenWidth, Game.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
