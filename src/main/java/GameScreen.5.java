import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

	private static final int CMD_SAVE = 0;

	private static final int CMD_LOAD = 1;

	private static final int CMD_SHOW_LOADING = 2;

	private static final int CMD_EMPTY_COMMAND = 3;

	private static final int CMD_MIDI_ON = 4;

	private static final int CMD_MIDI_OFF = 5;

	private static final int CMD_SOUND_ON = 6;

	private static final int CMD_SOUND_OFF = 7;

	private static final int CMD_NEXT_LOADING_SCREEN = 8;

	public static int[][] entities;

	public static int frameCount;

	public static int[][] numsTable;

	public static boolean gotoNext;

	public static boolean nextDown;

	public static boolean active;

	public static int hiLevel;

	public static int[][] grid;

	public static int currentLevel2;

	public static byte fontIndex;

	public static byte cursorBank;

	public static boolean loadFailed;

	public static boolean nextUp;

	public static int itemHeight;

	public static final int[] frameTableKey;

	public static final int[] colorPalette;

	public static final int[] imageKeyPrefix;

	public static final int[] achievementKey;

	public static int selectedIndex;

	public static int animLength;

	public static int delay;

	private static int spriteCount;

	public static int mainMenuIndex;

	public static boolean[] collected;

	public static int bonusValue;

	public static int bonusB;

	public static int bonusA;

	public static int attackPower;

	public static int[] cursorState;

	public static int healthStat;

	public static int hitCount;

	public static int luckStat;

	public static int comboCount;

	public static int loadMS;

	public static int loadS;

	public static int scoreLabelWidth;

	public static int boardScrollH;

	public static int currLevel;

	public static Image[] arrowImages2;

	public static int menuBoardWidth;

	public static int overlayScroll;

	public static int animFrame;

	public static int menuHeight;

	public static int minButtonHeight;

	public static int minButtonWidth;

	public static int buttonWidth;

	public static int hudY2;

	public static int hudMode;

	public static int actionCode;

	public static int bestScore;

	public static int cellWidth;

	public static int gridWidth;

	public static int hudY;

	public static int menuIndex;

	public static int colWidth;

	public static int barX;

	public static Image[] cursorImages;

	public static int barY;

	public static int titleFontIndex;

	public static int[] percentages;

	public static int gapHeight;

	public static int bonus;

	public static int pageCount;

	public static int cursorSlot;

	public static String headerText;

	public static int achievementIndex;

	public static String[] achievementNames;

	public static String[][] achievementData;

	public static String[][] textTable;

	public static String[] achievementTitles;

	public static int hintWidth;

	public static int hintMaxWidth;

	public static int contentBottom;

	public static int[][] cellTable;

	public static boolean inputHeld;

	public static boolean exitRequested;

	public static boolean started;

	public static boolean loading2;

	public static boolean hasNetwork;

	public static boolean debugMode;

	public static boolean hardMode;

	public static boolean alertShown;

	public static boolean connecting;

	public static boolean suspended;

	public static Image backgroundImage;

	public static int blinkTimer;

	public static int bonusY;

	public static int elapsedTicks;

	public static int countdown;

	public static int scaledSoftHeight;

	public static int[] cardHeights;

	public static Image[] faraImages;

	public static int[] faraHeights;

	public static int[] faraWidths;

	public static int offsetX;

	public static int offsetY;

	public static Image hudImage;

	public static boolean endFlag;

	public static int panelWidth;

	public static int focusIndex;

	public static int cellPadding;

	public static int padding;

	public static boolean extraBonus;

	public static TextFont[] fonts;

	public static int removedCount;

	public static Image hiscoreImage;

	public static boolean tallFrames;

	public static boolean wideFrames;

	public static Image[] loadImages;

	public static int footerHeight;

	public static int loadWidth;

	public static int[] carSizes;

	public static Image[] iconImages;

	public static int entityCount;

	public static int bufferSize;

	public static int maxRemaining;

	public static boolean inMenu;

	public static int bestScore2;

	public static Image[] buttonImages;

	public static int[] cellHeights;

	public static int[] cellWidths;

	public static int bottomOffset;

	public static int baseWidth;

	public static int baseHeight;

	public static Image nlImage;

	public static Image helpImage;

	public static Image[] cardImages;

	public static byte difficulty2;

	public static byte layoutMode;

	public static Image pauseImage;

	public static Image zapretImage;

	public static int zapretHeight;

	public static int zapretWidth;

	public static Image[] knpImages;

	public static int knpHeight;

	public static int knpWidth;

	public static int bonusTarget;

	public static Image[] letterImages;

	public static int letterHeight;

	public static int letterWidth;

	private static int frameStride;

	public static Image[] dimImages;

	public static int[] dimHeights;

	public static int[] dimWidths;

	public static Image softImage0;

	public static Image softImage1;

	public static int softHeight;

	public static int softWidth;

	public static int bonusSpeed;

	public static int[] spriteHeights;

	public static int[] spriteWidths2;

	public static int[] frameXs;

	public static int[] frameYs;

	public static Image[] spriteImages;

	public static int[] cellSpriteMap;

	public static int[] frameOffsetX;

	public static int[] frameOffsetY;

	public static String[][] labels;

	public static long lastFrameTime;

	public static Image backgroundImage2;

	private static int screenWidth;

	public static int menuTop;

	private static void loadFaraImages() {
		if (loadFailed)
			return;

		faraImages = new Image[2];
		faraWidths = new int[2];
		faraHeights = new int[2];

		for (int i = 0; i < faraImages.length; i++) {
			try {
				try {
					// An Exception leaves only this slot null. OutOfMemoryError drops the whole
					// array and stops the loop.
					faraImages[i] = GameUtil
							.createSafeImageFromStream("/fara" + i + ".png", "/fara" + i + "_a.png");
				} catch (final Exception e) {

				}
			} catch (final OutOfMemoryError e) {
				faraImages = null;
				return;
			}
			if (faraImages != null && faraImages[i] != null) {
				// The strip holds four frames side by side, so each frame is a quarter of the
				// image width.
				faraWidths[i] = faraImages[i].getWidth() / 4;
				faraHeights[i] = faraImages[i].getHeight();
			}
		}
	}

	private static void loadTileSets() {
		// A font is loaded only into an empty slot that differs from cursorBank.
		if (fonts[fontIndex] == null && cursorBank != fontIndex) {
			try {
				fonts[fontIndex] = TextFont.create(Integer.toString(fontIndex), Integer.toString(fontIndex));
			} catch (final Exception e) {
				return;
			} catch (final OutOfMemoryError e) {
			}
		}
	}

	/**
	 * Dropping these references first lets the old images be collected before the new ones are
	 * allocated. Each showProgress(1) call is one step of the progress bar, so adding or removing
	 * a loader should keep the step count in line.
	 */
	private static void reloadAllAssets() {
		softImage1 = null;
		softImage0 = null;
		knpImages = null;
		backgroundImage = null;
		hudImage = null;
		iconImages = null;
		buttonImages = null;
		if (loading2) {
			layoutMode = 5;
			GameUtil.drawMessage(22, 0, menuTop, screenWidth, 2, labels[0][6]);
		} else
			drawBanner(22);
		GameUtil.showProgress(1);
		shuffleIds();
		initCursorPosition();
		GameUtil.showProgress(1);
		loadTownImage();
		GameUtil.showProgress(1);
		loadPauseImage();
		GameUtil.showProgress(1);
		loadCellImagesA();
		GameUtil.showProgress(1);
		loadFaraImages();
		GameUtil.showProgress(1);
		loadDigitImages();
		GameUtil.showProgress(1);
		loadSoftImages();
		GameUtil.showProgress(1);
		loadCellImagesB();
		GameUtil.showProgress(1);
		loadCellImagesD();
		GameUtil.showProgress(1);
		loadCellImagesC();
		GameUtil.showProgress(1);
		loadUnlockedImages();
		GameUtil.showProgress(1);
		loadExtraImages();
		GameUtil.showProgress(1);
		loadExplosionImages();
		GameUtil.showProgress(1);
		loadDimImages();
		GameUtil.showProgress(1);
		loadCircleImages();
		GameUtil.showProgress(1);
		loadZapretImage();
		GameUtil.showProgress(1);
		if (!loadFailed) {
			// Level preloading is skipped once any earlier load has set loadFailed.
			preloadLevel(0);
		}
		GameUtil.showProgress(1);
		loadKnpImages();
		GameUtil.showProgress(1);
		loadHiscoreImage();
		GameUtil.showProgress(1);
		loadDigitFonts();
		GameUtil.showProgress(1);
		loadTileSets();
		GameUtil.showProgress(1);
		updateBarHeight();
		playIntroSounds();
		GameUtil.flush();
		startAudio();
		if (hasNetwork) {
			bottomOffset = GameUtil.findSlot(baseHeight, baseWidth);
			playSfxIfEnabled();
		}

		// layoutMode is 5 while the loading message is shown and switches to 2 once loading is
		// done.
		layoutMode = 2;
		if (!loading2) {
			final long curTime = System.currentTimeMillis();
			// When loading2 is not set, the deadline passed is 500 ms after the current time.
			waitRemaining(curTime + 500L, curTime);
		}
	}

	private static void loadHiscoreImage() {
		if (loadFailed) {
			return;
		}

		try {
			hiscoreImage = GameUtil.loadImage("hiscore");
		} catch (final Exception e) {
			return;
		} catch (final OutOfMemoryError e) {
			hiscoreImage = null;
		}
	}

	private static void loadLoadImages() {
		loadImages = new Image[2];

		for (int i = 0; i < loadImages.length; i++) {
			final String fileName = "/load" + (i == 0 ? "" : "2");
			try {
				loadImages[i] = GameUtil.createSafeImageFromStream(fileName + ".png", fileName + "_a.png");
			} catch (final OutOfMemoryError e) {

			}

			if (loadImages[i] != null) {
				// Each strip is three frames wide. Sizes come from the last image that loaded.
				loadWidth = loadImages[i].getWidth() / 3;
				footerHeight = loadImages[i].getHeight();
			}
		}
	}

	private static void loadMainCarImages() {
		iconImages = new Image[3];
		carSizes = new int[3];
		resetCarSelection(0);
		for (int i = 0; i < iconImages.length; i++) {
			final String imgName = "/main_car" + (i + 1);
			try {
				iconImages[i] = GameUtil.createSafeImageFromStream(imgName + ".png", imgName + "_a.png");
			} catch (final OutOfMemoryError e) {
				iconImages = null;
				return;
			}
		}
	}

	private static void loadMenuImages() {
		int countX = 1, countY = 1;
		buttonImages = new Image[2];
		cellWidths = new int[buttonImages.length];
		cellHeights = new int[buttonImages.length];

		for (int i = 0; i < buttonImages.length; i++) {
			switch (i) {
				case 0:
					countX = 3;
					countY = 3;
					break;
				case 1:
					countX = 1;
					countY = 2;
					break;
			}
			try {
				// mmenu0 is cut into a 3×3 grid of cells and mmenu1 into two stacked cells.
				buttonImages[i] = GameUtil.createSafeImageFromStream("/mmenu" + i + ".png", "/mmenu" + i + "_a.png");
			} catch (final OutOfMemoryError e) {

			}
			if (i == 1 && buttonImages[i] != null) {
				try {
					// If the copy runs out of memory, the original image is kept.
					final Image reversed = copyImage(buttonImages[i]);
					buttonImages[i] = reversed;
				} catch (final OutOfMemoryError e) {

				}
			}
			if (buttonImages[i] != null) {
				cellWidths[i] = buttonImages[i].getWidth() / countX;
				cellHeights[i] = buttonImages[i].getHeight() / countY;
			}
		}
	}

	private static void loadNlImage() {
		try {
			nlImage = GameUtil.loadImage("nl");
		} catch (final OutOfMemoryError e) {
		}

		if (nlImage != null) {
			// This uses softHeight, so loadSoftImages must have run first.
			scaledSoftHeight = GameUtil.scaleSize(softHeight);
		}
	}

	private static void loadCardImages() {
		int scaledSize;
		cardImages = new Image[3];
		cardHeights = new int[3];
		for (int i = 0; i < cardImages.length; i++) {
			try {
				try {
					cardImages[i] = GameUtil.loadImage(GameUtil.keyName(imageKeyPrefix) + i);
				} catch (final Exception e) {
				}
			} catch (final OutOfMemoryError e) {
				cardImages = null;
			}
			if (cardImages != null && cardImages[i] != null) {
				switch (i) {
					case 0:
					case 1:
						// Cards 0 and 1 are scaled from the screen width, the others from their
						// own height.
						scaledSize = screenWidth;
						break;
					default:
						scaledSize = cardImages[i].getHeight();
						break;
				}
				cardHeights[i] = GameUtil.scaleSize(scaledSize);
				// Set as soon as any card image loads.
				connecting = true;
			}
		}
	}

	private static void applyDifficulty() {
		// The level is inferred from the width of frame 1. For example, a width of 47 gives level
		// 2: padding 30, frame rate 4, offsets 2 and 6 frames. Any unlisted width falls back to
		// level 3. This must run after parseFrameTable has filled spriteWidths2 and spriteHeights.
		switch (spriteWidths2[1]) {
			case 10:
				difficulty2 = 0;
				break;
			case 35:
				difficulty2 = 1;
				break;
			case 47:
				difficulty2 = 2;
				break;
			case 76:
				difficulty2 = 3;
				break;
			case 126:
				difficulty2 = 4;
				break;
			default:
				difficulty2 = 3;
		}

		GameUtil.resetPalette();
		switch (difficulty2) {
			case 0:
				padding = 15;
				GameUtil.frameRate = 4;
				offsetX = offsetY = 1;
				frameCount = 2;
				currentLevel2 = 2;
				itemHeight = spriteHeights[1] + 4;
				break;
			case 1:
				padding = 22;
				GameUtil.frameRate = 4;
				offsetX = offsetY = 1;
				frameCount = 4;
				currentLevel2 = 2;
				itemHeight = spriteHeights[1] + 4;
				break;
			case 2:
				padding = 30;
				GameUtil.frameRate = 4;
				offsetX = offsetY = 2;
				frameCount = 6;
				currentLevel2 = 2;
				itemHeight = spriteHeights[1] + 4;
				break;
			case 3:
				padding = 45;
				GameUtil.frameRate = 8;
				offsetX = offsetY = 4;
				frameCount = 9;
				currentLevel2 = 5;
				itemHeight = spriteHeights[1] + 8;
				break;
			case 4:
				padding = 150;
				GameUtil.frameRate = 20;
				offsetX = offsetY = 10;
				frameCount = 30;
				currentLevel2 = 9;
				itemHeight = spriteHeights[1] + 16;
				break;
		}
	}

	private static void loadPauseImage() {

		try {
			pauseImage = GameUtil.loadImage("pause");
		} catch (final Exception e) {
		} catch (final OutOfMemoryError e) {
		}
	}

	private static void loadZapretImage() {
		if (loadFailed) {
			return;
		}

		try {
			try {
				zapretImage = GameUtil.createSafeImageFromStream("/zapret.png", "/zapret_a.png");
			} catch (final Exception e) {
			}
		} catch (final OutOfMemoryError e) {
			zapretImage = null;
		}

		if (zapretImage != null) {
			// animLength must not be zero, since the strip width is divided by it.
			zapretWidth = zapretImage.getWidth() / animLength;
			zapretHeight = zapretImage.getHeight();
		}
	}

	private static void loadKnpImages() {
		for (int i = 0; i < delay; i++) {
			loadKnpImage(i);
		}
	}

	private static void loadKnpImage(int no) {
		if (knpImages == null) {
			// The array is allocated on first use with one slot per knp image, as counted by
			// delay.
			knpImages = new Image[delay];
		}

		String fileName = "/knp_context" + (no + 1);
		try {
			try {
				knpImages[no] = GameUtil.createSafeImageFromStream(fileName + ".png", fileName + "_a.png");
			} catch (final Exception e) {
			}
		} catch (final OutOfMemoryError e) {
			knpImages[no] = null;
		}

		if (knpImages[no] != null) {
			knpWidth = knpImages[no].getWidth() / 3;
			knpHeight = knpImages[no].getHeight();
		}

		// Without any knp image, the height falls back to two lines of the current font.
		if (knpHeight == 0) {
			knpHeight = fonts[resolveTab(fontIndex)].lineHeight() << 1;
		}
	}

	private static void loadLetterImages() {
		int[] imgs = { 0, 1 };
		letterImages = new Image[4];
		for (int i = 0; i < imgs.length; i++) {
			int no = imgs[i];

			try {
				letterImages[no] = GameUtil.createSafeImageFromStream("/l" + no + ".png", "/l" + no + "_a.png");
			} catch (final Exception e) {
			}

			if (no == 0 && letterImages[no] != null) {
				letterWidth = letterImages[no].getWidth();
				// Letter metrics come from l0 only. Its height holds bufferSize rows.
				letterHeight = letterImages[no].getHeight() / bufferSize;
			}
		}

		// Fills slots 2 and 3 and retries any of 0 and 1 that failed above.
		for (int i = 0; i < 4; i++) {
			if (letterImages[i] == null) {
				try {
					try {
						letterImages[i] = GameUtil.createSafeImageFromStream("/l" + i + ".png", "/l" + i + "_a.png");
					} catch (final Exception e) {
					}
				} catch (final OutOfMemoryError e) {
				}
			}
		}
	}

	private static void loadDimImages() {
		if (loadFailed) {
			return;
		}

		dimImages = new Image[4];
		dimWidths = new int[4];
		dimHeights = new int[4];

		String dirName = "";
		// Slots are ordered left, up, right, down. Each strip holds eight frames.
		for (int i = 0; i < dimImages.length; i++) {
			switch (i) {
				case 0:
					dirName = "left";
					break;
				case 1:
					dirName = "up";
					break;
				case 2:
					dirName = "right";
					break;
				case 3:
					dirName = "down";
					break;
			}

			try {
				try {
					dimImages[i] = GameUtil.createSafeImageFromStream("/dim_" + dirName + ".png", "/dim_" + dirName + "_a.png");
				} catch (final Exception e) {
				}
			} catch (final OutOfMemoryError e) {
				dimImages = null;
				return;
			}
			if (dimImages[i] != null) {
				dimWidths[i] = dimImages[i].getWidth() / 8;
				dimHeights[i] = dimImages[i].getHeight();
			}
		}
	}

	private static void loadSoftImages() {
		try {
			try {
				softImage0 = GameUtil.createSafeImageFromStream("/soft0.png", "/soft0_a.png");
			} catch (final Exception e) {
			}
		} catch (final OutOfMemoryError e) {
		}
		if (softImage0 != null) {
			softWidth = softImage0.getWidth();
			// The soft key image stacks mainMenuIndex rows, which must not be zero. soft1 is only
			// tried when soft0 loaded.
			softHeight = softImage0.getHeight() / mainMenuIndex;

			try {
				try {
					softImage1 = GameUtil.createSafeImageFromStream("/soft1.png", "/soft1_a.png");
				} catch (final Exception e) {
				}
			} catch (final OutOfMemoryError e) {
			}
		} else {
			// No soft key image: size the bar from the font instead
			softHeight = fonts[cursorBank].lineHeight() + (cellPadding << 1);
		}
	}

	private static void loadHelpImage(boolean flg) {
		if (helpImage == null) {
			try {
				try {
					helpImage = GameUtil.loadImageNamed(GameUtil.keyName(colorPalette));
				} catch (final Exception e) {
				}
				try {
					final Image reversed = copyImage(helpImage);
					helpImage = reversed;
				} catch (final OutOfMemoryError e) {
				}
			} catch (final OutOfMemoryError e) {
				helpImage = null;
			}
		}
		if (flg) {
			loadCardImages();
		}
	}

	/**
	 * cellTable[no] lists sprite indices for the left half, a negative separator, then the right
	 * half. flg loads the left half quietly and also replaces spriteImages with a new, empty
	 * array; otherwise the right half is loaded into the existing array.
	 */
	private static void loadSpriteGroup(int no, boolean flg) {
		if (spriteImages == null || flg) {
			spriteImages = new Image[spriteCount];
		}

		final int[] state = cellTable[no];
		final int len = state.length;
		if (len <= 0)
			return;

		int size1 = 0;
		int size2 = 0;
		int[] left = null;
		int[] right = null;
		boolean leftSide = true;

		// A negative entry separates the two halves of the list
		for (int i = 0; i < len; i++) {
			if (state[i] < 0) {
				leftSide = false;
				continue;
			}

			if (leftSide) {
				size1++;
			} else {
				size2++;
			}
		}

		if (size1 > 0) {
			left = new int[size1];
			System.arraycopy(state, 0, left, 0, size1);
		}
		if (size2 > 0) {
			right = new int[size2];
			// The right half is copied from just after the first separator, so exactly one
			// negative entry is expected, directly after the left entries.
			System.arraycopy(state, size1 + 1, right, 0, size2);
		}
		int cnt = flg ? size1 : size2;
		int[] resultArr = flg ? left : right;

		for (int i = 0; i < cnt; i++) {

			switch (no) {
				case 1:
				case 2:
					GameUtil.showProgress(1);
					break;
				default:

					break;
			}

			// Indices beyond spriteCount and sprites already loaded are skipped, so repeated calls
			// do not reload.
			if (resultArr[i] < spriteImages.length && spriteImages[resultArr[i]] == null) {
				if (flg) {
					loadSpriteQuietly(resultArr[i]);
					continue;
				}
				loadSprite(resultArr[i]);
			}
		}
	}

	/**
	 * Each record is seven bytes: x, y, width, height, offset x, offset y and sprite index. The y
	 * field gains a second byte when wideFrames is set, and the x field when tallFrames is set, so
	 * frameStride must equal seven plus one per flag.
	 */
	private static void parseFrameTable() {
		int spr = 0;
		byte[] data = GameUtil.fileStore.readBytes(GameUtil.keyName(frameTableKey), -1);
		int len = data.length / frameStride;
		// Widen the record when the data does not divide evenly into records
		if (data.length != len * frameStride) {
			frameStride++;
			len = data.length / frameStride;
			wideFrames = true;
			if (data.length != len * frameStride) {
				frameStride++;
				len = data.length / frameStride;
				tallFrames = true;
			}
		}

		frameXs = new int[len];
		frameYs = new int[len];
		spriteWidths2 = new int[len];
		spriteHeights = new int[len];
		frameOffsetX = new int[len];
		frameOffsetY = new int[len];
		cellSpriteMap = new int[len];
		for (int i = 0; i < len; i++) {
			frameXs[i] = data[spr++] & 0xFF;
			if (tallFrames) {
				frameXs[i] = (frameXs[i] << 8) + (data[spr++] & 0xFF);
			}

			frameYs[i] = data[spr++] & 0xFF;
			if (wideFrames) {
				frameYs[i] = (frameYs[i] << 8) + (data[spr++] & 0xFF);
			}

			spriteWidths2[i] = data[spr++] & 0xFF;
			spriteHeights[i] = data[spr++] & 0xFF;
			// Offsets and the sprite index are read as signed bytes, so they can be negative,
			// unlike the masked fields above.
			frameOffsetX[i] = data[spr++];
			frameOffsetY[i] = data[spr++];
			cellSpriteMap[i] = data[spr++];
			// spriteCount becomes the highest sprite index seen plus one, and it sizes
			// spriteImages in loadSpriteGroup. It is never lowered here, so a second parse can
			// only grow it.
			if (spriteCount <= cellSpriteMap[i]) {
				spriteCount = cellSpriteMap[i] + 1;
			}
		}
	}

	private static void loadAchievements() {
		achievementData = GameUtil.fileStore.readTable("t_ach");

		achievementNames = new String[achievementData.length];
		// Each row's strings are joined with CRLF into one name. Null rows leave a null name.
		for (int i = achievementData.length - 1; i >= 0; i--) {
			if (achievementData[i] != null) {
				for (int j = 0; j < achievementData[i].length; j++) {
					if (j == 0) {
						achievementNames[i] = achievementData[i][j];
					} else {
						achievementNames[i] = new StringBuffer().append(achievementNames[i]).append("\r\n").append(achievementData[i][j]).toString();
					}
				}
			}
		}

		achievementData = null;

		labels = GameUtil.fileStore.readTable(GameUtil.keyName(achievementKey));

		// A missing label table is fatal, so the remaining setup is skipped.
		if (labels == null) {
			NET_Lizard.fatalError();
			exitRequested = true;
			return;
		}

		// Rows 1 and 2 are measured with fonts[cursorBank], which must already be loaded. Their
		// widest entries set bestScore2 and panelWidth.
		for (int j = 1; j <= 2; j++) {
			int val = 0;
			final String[] list = labels[j];
			for (int k = 0; k < list.length; k++) {
				final int width = fonts[cursorBank].textWidth(list[k]);
				if (width > val) {
					val = width;
				}
			}

			switch (j) {
				case 1:
					bestScore2 = val;
					break;
				case 2:
					panelWidth = val;
			}
		}
	}

	private static void loadTownImage() {
		try {
			// Town images are numbered from 1. A missing town falls back to town_1.
			backgroundImage2 = GameUtil.loadImageNamed("town_" + (focusIndex + 1));
		} catch (final Exception e) {
		}

		if (backgroundImage2 == null && focusIndex > 0) {
			try {
				backgroundImage2 = GameUtil.loadImageNamed("town_1");
			} catch (final Exception e) {
			}
		}

		try {
			final Image tmpBg = copyImage(backgroundImage2);
			backgroundImage2 = tmpBg;
		} catch (final OutOfMemoryError e) {

		}
	}

	private static void handleCommand(final int id) {
		switch (id) {
			case CMD_SAVE:
				backupState();
				break;
			case CMD_LOAD:
				// The loader is started only when the game is not active and no loader instance
				// exists yet.
				if (!active && Loader.instance == null)
					Loader.start(NET_Lizard.midlet);

				// selectedIndex is kept across loadState only when it was above 1.
				final int sc = selectedIndex;
				loadState((byte) 0);
				if (sc > 1)
					selectedIndex = sc;
				break;
			case CMD_SHOW_LOADING:
				computeLayoutSizes();
				break;
			case CMD_EMPTY_COMMAND:
				break;
			case CMD_MIDI_ON:
				loadMidiFlags();
				break;
			case CMD_MIDI_OFF:
				GameUtil.stopSounds();
				break;
			case CMD_SOUND_ON:
				GameUtil.startSounds();
				break;
			case CMD_SOUND_OFF:
				break;
			case CMD_NEXT_LOADING_SCREEN:
				setScene(bonusSpeed);
				break;
		}
	}

	private static void updateTick() {
		if (inMenu || endFlag) return;

		// elapsedTicks advances even in debug or suspended state; everything below it does not.
		elapsedTicks++;

		if (debugMode) return;

		if (suspended) return;

		buildPanelText();
		updateTimers2();

		// removedCount is clamped before the frame update reads it.
		if (removedCount > maxRemaining)
			removedCount = maxRemaining;

		updateFrame();
		updateEffects();
		advanceBlink();
		updateSelection();
		updateTimers();
		tickRetry();
		updateMessage();

		// While the countdown runs, nothing after this block executes. The tick where it reaches
		// zero builds the menu labels and still returns.
		if (countdown > 0) {
			countdown--;
			if (countdown == 0) {
				buildMenuLabels();
				return;
			}
			return;
		}

		// reportStart runs once. The start time it records is used for the 1.3 second delay before
		// inputHeld is set.
		if (!started) {
			started = true;
			reportStart();

			lastFrameTime = System.currentTimeMillis();

		}

		if (!inputHeld && System.currentTimeMillis() - lastFrameTime > 1300L) {
			inputHeld = true;
		}
	}

	private static void updateTimers() {

		// collected is a flat index over all grid cells in row order, and (i_m, j) tracks the same
		// cell as row and column. collected.length must not exceed the total number of cells.
		for (int i = 0, j = 0, i_m = 0; i < collected.length; i++, j++) {
			if (j >= grid[i_m].length) {
				j = 0;
				i_m++;
			}
			if (collected[i]) {
				continue;
			}
			int tick = scoreForStat(i_m);
			int value = grid[i_m][j];
			// The first two groups are given in minutes
			switch (i_m) {
				case 0:
				case 1:
					// For example, a stored 5 becomes 300 before it is compared with the tick
					// value.
					value *= 60;
					break;
			}
			// In row 10, column 0 opens unconditionally. Other columns compare the per-level
			// counter in cursorState[j], select entry j + 1, and are skipped while extraBonus is
			// set.
			if (i_m == 10) {
				if (j == 0) {
					openLevel(i);
				} else {
					if (cursorState[j] >= value && !extraBonus) {
						selectedIndex = j + 1;
						openLevel(i);
					}
				}
			} else
				if (tick >= value) {
					openLevel(i);
				}
		}
	}

	private static void collectExpired() {
		for (int i = 0; i < entityCount; i++) {
			int timer;
			// Only entities whose timer at index 6 has gone below minus their column value count
			// as expired. For example, with a column value of 10, a timer of -11 qualifies and -10
			// does not.
			if ((timer = entities[i][6]) >= 0 || timer >= -columnValue(entities[i]))
				continue;

			switch (entities[i][0]) {
				case 27:
					attackPower++;
					break;
				case 28:
					healthStat++;
					break;
				case 33:
					luckStat++;
					break;
				case 34:
					comboCount++;
					break;
				case 35:
					hitCount++;
					break;
				case 36:
					bonusA++;
					break;
			}

			// Type 0 marks the slot as removed. The stat counters above are chosen by the old
			// type.
			entities[i][0] = 0;
			removedCount++;
			bonusValue++;
			if (focusIndex + 1 < cursorState.length) {
				cursorState[focusIndex + 1]++;
			}

			// The blink starts only on the removal that makes removedCount exactly bonusTarget +
			// 1, and never when bonusTarget is zero or negative.
			if (removedCount != bonusTarget + 1 || bonusTarget <= 0)
				continue;

			blinkTimer = bonusY;
		}
	}

}
