import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static int[][] gameObjects;
    public static int framecounter;
    public static int[][] tileMap;
    public static boolean soundPlaying;
    public static boolean endFlag;
    public static boolean isLoading;
    public static int boardX;
    public static int boardY;
    public static int[][] levelData;
    public static int lTime;
    public static byte fontIndex;
    public static byte titleFontIndex;
    public static boolean loadFailed;
    public static boolean fullscreenOk;
    public static boolean visible = true;
    public static boolean active;
    public static boolean isFirstRun = true;
    public static int margin2;
    public static final int[] boxSizes;
    public static int slotCount;
    public static int currentLevel;
    public static int objectDataSize;
    public static int digitImageCount;
    private static int musicFolderCount;
    private static int rootMusicCount;
    public static int bufferSize;
    public static int menuOptions;
    public static int menuItems;
    public static boolean flagR;
    public static Image[] arrowImages;
    public static Image backImage;
    public static int buttonWidth;
    public static int leftBtnWidth;
    public static int columnCount;
    public static int rowCount;
    public static boolean[] unlockedFlags;
    public static int bonusA;
    public static int bonusB;
    public static int bonusValue;
    public static int attackPower;
    public static int[] cursorState;
    public static int luckStat;
    public static int healthStat;
    public static int columnCount2;
    public static int extraCount;
    public static int delay;
    public static int autoPlayTime;
    public static int effectDelay;
    public static int cellSize;
    public static int tickCount;
    public static int stepCount;
    public static int holdTime;
    public static int waitTime;
    public static int scrollOffset;
    public static Image[] arrowImages2;
    public static int midRightBtnHeight;
    public static int midRightBtnWidth;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int layoutOffset;
    public static int menuTop;
    public static Image[] cursorImages;
    public static Image[] bgImages;
    public static int bgMaxHeight;
    public static int bgMaxWidth;
    public static int[] scores;
    public static int[] finalIds;
    public static boolean flagS;
    public static boolean extraBonus;
    public static boolean debugMode;
    public static boolean flagZ;
    public static boolean keyHeld;
    public static boolean flagG;
    public static Image backgroundImage;
    public static int barHeight2;
    public static int keyRepeatCount;
    public static int barSizeA;
    public static int barSizeB;
    public static int barSizeC;
    public static int barSizeD;
    public static int circleRadiusB;
    public static int circleRadiusA;
    public static Image[][] circleImages;
    public static Image hudImage;
    public static int scrollSpeed;
    public static int[] scrollStrips;
    public static int scrollDir;
    public static boolean endFlag2;
    public static int[] digitHeights;
    public static Image[] digitImages;
    public static int[] charWidths;
    public static int furLvl;
    public static int menuCursor;
    public static int padding;
    public static boolean quitRequested;
    public static Image[] animFrames;
    public static TextFont[] fonts;
    public static boolean gameRunning;
    public static boolean isRightAligned;
    private static int screenHeight;
    private static int centerY;
    public static int playerCount;
    public static Image hiscoreImage;
    public static int barPadding;
    public static int smokeIndex;
    public static int menuAnchorX;
    public static boolean compactMode;
    public static int nextScreen;
    public static boolean keyConsumed;
    public static boolean keyReleased;
    public static int loadingBarHeight;
    public static int scrollSign;
    public static int[] carSizes;
    public static int listItemCount;
    public static int directionX;
    public static int directionY;
    public static byte gameState;
    public static int knpHeight;
    public static String[] optionLabels;
    public static int menuStartX;
    public static String[] menuLabels;
    public static int menuPadding;
    public static int menuSpacing;
    public static int itemHeight;
    public static int itemOffset;
    public static int menuAnchorY;
    public static int menuBoxHeight;
    public static int menuBoxY;
    public static int bottomPad;
    public static boolean soundEnabled;
    public static int[] cellImgHeight;
    public static int[] cellImgWidth;
    public static Image[] spriteImages;
    public static int[] cellSpriteMap;
    public static String[][] labels;
    public static int[] cursorData;
    public static int finalId;
    public static int bonusRate;
    private static long idleStart;
    public static boolean inputLocked;
    private static int screenWidth;
    private static int centerX;

    /**
     * Centre values use >>1; the layout methods here read these fields, so this has to run first.
     */
    private void initScreen() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        GameUtil.setup(this, screenWidth, screenHeight);
        fonts = GameUtil.fonts;
    }

    /**
     * Title row height is the image height, or the title font height without the image, plus
     * padding on both sides plus one page line, scaled up.
     */
    private static void updateBarHeight() {
        if (hiscoreImage != null) {
            barHeight2 = GameUtil.scaleUp(hiscoreImage.getHeight() + (barPadding << 1) + pageLineHeight(1));
        } else {
            barHeight2 = GameUtil.scaleUp(fonts[titleFontIndex].getHeight() + (barPadding << 1) + pageLineHeight(1));
        }
    }

    /**
     * The bottom gap is the larger of screenHeight/8 and knpHeight. The bar is 7/8 of the screen
     * wide and centred, because the shift binds after the minus. For example, width 240 gives bar
     * 210 at x = 15.
     */
    private static void showLoadingScreen(int progress) {
        loadSpriteGroup(5, true);
        loadBackground();
        prepareScreen();
        gameState = 5;
        int bottomGap = screenHeight >> 3;
        if (bottomGap < knpHeight) {
            bottomGap = knpHeight;
        }
        int barHeight = loadingBarHeight;
        int barWidth = screenWidth - (screenWidth >> 3);
        GameUtil.showProgress(progress, screenWidth - barWidth >> 1, screenHeight - barHeight - bottomGap, barWidth, barHeight, labels[0][6]);
    }

    /**
     * Direction 0 picks a random scrollDir between half and twice the shorter side, and a random
     * scrollSpeed sign. The first carSizes lane starts two screen widths out and the others one
     * width out. Any other direction parks them at -(unit<<4). When endFlag2 is set, only
     * directionX and directionY are zeroed.
     */
    public static void setScrollDirection(int direction) {
        if (endFlag2) {
            directionX = 0;
            directionY = 0;
            return;
        }
        if (direction == 0) {
            int screenSize = screenWidth < screenHeight ? screenWidth : screenHeight;
            scrollDir = GameUtil.random(screenSize >> 1, screenSize << 1);
            scrollSpeed = GameUtil.random(0, 1) == 0 ? -1 : 1;
        }
        scrollSign = direction == 0 ? 1 : -1;
        for (int i = 0; i < 3; i++) {
            carSizes[i] = direction == 0 ? GameUtil.scaleUp(i == 0 ? screenWidth << 1 : screenWidth) : -(GameUtil.unit << 4);
        }
        directionX = direction == 0 ? 1 : -1;
        directionY = direction == 0 ? GameUtil.scaleUp(screenHeight) : GameUtil.unit << 4;
    }

    /**
     * visible becomes false only when there is no "/mm.mid" (size ≤ 0) and no sound files in
     * either location. fullscreenOk reflects only the "/mm" folder.
     */
    private static void loadMidiFlags() {
        musicFolderCount = countSoundFiles("/mm");
        rootMusicCount = countSoundFiles("/");
        fullscreenOk = musicFolderCount != 0;
        if (GameUtil.storage.fileSize("/mm.mid") <= 0 && rootMusicCount == 0 && musicFolderCount == 0) {
            visible = false;
        } else {
            visible = true;
        }
    }

    /**
     * With compactMode the options are labels[7][3], [4], the level line and [6]; without it the
     * first of these is absent. menuLabels[1] is playerCount as text.
     */
    private static void buildMenuLabels() {
        debugMode = true;
        countUnlocked();
        menuItems = compactMode ? 3 : 2;
        menuOptions = compactMode ? 4 : 3;
        menuLabels = new String[menuItems];
        optionLabels = new String[menuOptions];
        int j = 0;
        menuLabels[0] = labels[7][compactMode ? 1 : 0];
        menuLabels[1] = new StringBuffer().append("").append(playerCount).toString();
        if (compactMode) {
            menuLabels[2] = labels[7][2];
            j = 1;
        }
        int j2 = j + 1;
        optionLabels[j] = labels[7][4];
        int j3 = j2 + 1;
        // Shows progress as the label followed by currentLevel/slotCount, for example "3/10".
        optionLabels[j2] = new StringBuffer().append(labels[7][5]).append(" ").append(currentLevel).append("/").append(slotCount).toString();
        optionLabels[j3] = labels[7][6];
        if (compactMode) {
            optionLabels[0] = labels[7][3];
        }
        menuStartX = 0;
        byte k = fontIndex;
        for (int i = optionLabels.length - 1; i >= 0; i--) {
            int i2 = fonts[k].stringWidth(optionLabels[i]);
            if (menuStartX < i2) {
                menuStartX = i2;
            }
        }
        // Width is the widest option plus padding on both sides, capped at the screen width.
        menuStartX += padding << 1;
        if (menuStartX > screenWidth) {
            menuStartX = screenWidth;
        }
    }

    /**
     * s is the shorter screen side. Each furLvl step removes a quarter of the base size. For s =
     * 240 and furLvl = 1: barSizeB = 60 - 15 = 45 and barSizeD = 15 - 3 = 12. At furLvl 4 both
     * reach 0. Both radii are clamped to at least 1.
     */
    private static void computeLayoutSizes() {
        boardX = centerX - (margin2 << 1);
        boardY = centerY - (margin2 << 1);
        int s = screenWidth < screenHeight ? screenWidth : screenHeight;
        barSizeB = s >> 2;
        barSizeD = s >> 4;
        barSizeB -= (barSizeB >> 2) * furLvl;
        barSizeD -= (barSizeD >> 2) * furLvl;
        barSizeA = barSizeB;
        barSizeC = barSizeD;
        circleRadiusA = GameUtil.scaleDown(s + (s << 1));
        if (circleRadiusA < 1) {
            circleRadiusA = 1;
        }
        circleRadiusB = GameUtil.scaleDown(s + (s << 2));
        if (circleRadiusB < 1) {
            circleRadiusB = 1;
        }
    }

    /**
     * The menu box uses knpHeight when positive, otherwise twice the font height. If the items do
     * not fit, the box height is given back and the box is dropped to 0. The spare space is split
     * into listItemCount + 1 gaps. For example, with screen 320, box 40, bottomPad 20, itemHeight
     * 30 and 5 items: fixed = 260, spare = 110, menuSpacing = 110/6 = 18.
     */
    private static void computeListLayout() {
        byte k = fontIndex;
        int p = fonts[k].getHeight();
        menuBoxY = 0;
        menuBoxHeight = knpHeight > 0 ? knpHeight : p << 1;
        int avail = (screenHeight - menuBoxY) - menuBoxHeight;
        int fixed = avail - bottomPad;
        // Right-aligned layout places a single item, centred in what remains.
        if (isRightAligned) {
            fixed -= itemHeight;
            menuPadding = itemOffset >> 4;
            menuSpacing = fixed >> 1;
        } else {
            int spareSpace = fixed - (itemHeight * listItemCount);
            if (spareSpace < 0) {
                spareSpace += menuBoxHeight;
                menuBoxHeight = 0;
            }
            menuPadding = itemOffset >> 4;
            menuSpacing = spareSpace / (listItemCount + 1);
        }
        menuAnchorY = menuBoxY + menuBoxHeight + menuSpacing;
        layoutPages();
        menuAnchorX = sumStageSizes(10);
    }

    public static void playIntroSounds() {
        if (!soundEnabled) {
            return;
        }
        String[] sfxNames = {"0", "1", "2", "3", "4", "5"};
        printLines(sfxNames);
    }

    /**
     * Runs only when flagG is set. It places the cursor object at screen centre and sizes it from
     * the cell image chosen by unitX.
     */
    private static void initCursorPosition() {
        if (!flagG) {
            return;
        }
        cursorData = new int[objectDataSize];
        finalId = 0;
        bonusRate = 1;
        cursorData[1] = centerX;
        cursorData[2] = centerY;
        cursorData[0] = bonusRate;
        cursorData[9] = finalId;
        int i = unitX(cursorData, 0);
        cursorData[3] = cellImgWidth[i];
        cursorData[4] = cellImgHeight[i];
    }

    /**
     * True when exactly one of the two items is open, which is an exclusive or of isItemOpen.
     */
    private static boolean isOnDifferentSides(int i, int j) {
        if (isItemOpen(i) && !isItemOpen(j)) {
            return true;
        }
        if (!isItemOpen(i) && isItemOpen(j)) {
            return true;
        }
        return false;
    }

    /**
     * Objects store centre x in [1], centre y in [2], width in [3] and height in [4]. Edges are
     * inclusive, so rectangles that only touch count as overlapping. An odd size loses one pixel
     * to >>1.
     */
    private static boolean rectsOverlap(int[] a, int[] b) {
        int x1 = a[1] - (a[3] >> 1);
        int x1e = a[1] + (a[3] >> 1);
        int y1 = a[2] - (a[4] >> 1);
        int y1e = a[2] + (a[4] >> 1);
        int x2 = b[1] - (b[3] >> 1);
        int x2e = b[1] + (b[3] >> 1);
        int y2 = b[2] - (b[4] >> 1);
        int y2e = b[2] + (b[4] >> 1);
        if (x1 <= x2e && x1e >= x2 && y1 <= y2e && y1e >= y2) {
            return true;
        }
        return false;
    }

    /**
     * State [9] equal to 0 or 2 counts as open; every other value counts as closed.
     */
    private static boolean isItemOpen(int index) {
        if (gameObjects[index][9] == 0 || gameObjects[index][9] == 2) {
            return true;
        }
        return false;
    }

    /**
     * Requires data[0] > 0. The test uses four times the width and height, so a sprite counts as
     * on screen while within 2·w of an edge. For example, w = 10 means x may range from -20 to
     * screenWidth + 20.
     */
    private static boolean isSpriteOnScreen(int[] data) {
        if (data[0] > 0) {
            int x = data[1];
            int y = data[2];
            int w2 = data[3] << 2;
            int h2 = data[4] << 2;
            if (x + (w2 >> 1) >= 0 && x - (w2 >> 1) <= screenWidth && y + (h2 >> 1) >= 0 && y - (h2 >> 1) <= screenHeight) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean isInUnlockList(int cellType) {
        for (int i = finalIds.length - 1; i >= 0; i--) {
            if (finalIds[i] == cellType) {
                return true;
            }
        }
        return false;
    }

    /**
     * nextScreen holds the pending key code. 50, 52, 53, 54 and 56 are the MIDP KEY_NUM2, 4, 5, 6
     * and 8 codes, paired here with other codes that trigger the same action. When debugMode is
     * set (buildMenuLabels sets it), up and down wrap menuCursor within menuOptions, left and
     * right are ignored, and select acts on the highlighted option. Unlisted codes return without
     * clearing nextScreen.
     */
    private final void handleKeyInput() {
        keyConsumed = true;
        switch (nextScreen) {
            case 1:
            case 50: {
                if (debugMode) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = menuOptions - 1;
                    }
                    nextScreen = 0;
                    return;
                }
                moveSelection(3);
                break;
            }
            case 2:
            case 52: {
                if (debugMode) {
                    break;
                }
                moveSelection(2);
                break;
            }
            case 5:
            case 54: {
                if (debugMode) {
                    break;
                }
                moveSelection(0);
                break;
            }
            case 6:
            case 56: {
                if (debugMode) {
                    menuCursor++;
                    if (menuCursor >= menuOptions) {
                        menuCursor = 0;
                    }
                    nextScreen = 0;
                    return;
                }
                moveSelection(1);
                break;
            }
            case 20:
            case 21:
            case 42:
            case 53:
                if (debugMode) {
                    nextScreen = 0;
                    if (quitRequested) {
                        DeviceHelper.start();
                        DeviceHelper.delay = 3L;
                    } else if (compactMode) {
                        // The compact menu has an extra first option that resets the level, so
                        // every other index is shifted by one compared with the non-compact menu.
                        switch (menuCursor) {
                            case 0:
                                resetLevel();
                                closeMenu();
                                break;
                            case 1:
                                openOptions();
                                break;
                            case 2:
                                exitToMainMenu();
                                break;
                            case 3:
                                closeMenu();
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (menuCursor) {
                            case 0:
                                openOptions();
                                break;
                            case 1:
                                exitToMainMenu();
                                break;
                            case 2:
                                closeMenu();
                                break;
                            default:
                                break;
                        }
                    }
                    nextScreen = 0;
                    return;
                }
                break;
            case 22:
            case 35:
                if (debugMode) {
                    break;
                }
                // Outside the menu these keys end the run by setting endFlag2 and clearing
                // gameRunning.
                idleStart = 0L;
                endFlag2 = true;
                gameRunning = false;
                break;
            case 48:
                nextScreen = 0;
                return;
            case 49:
                if (soundPlaying) {
                    stopSound();
                }
                changeVolume(1);
                break;
            case 51:
                changeVolume(-1);
                break;
            case 55:
                nextScreen = 0;
                return;
            case 57:
                nextScreen = 0;
                return;
            default:
                return;
        }
        nextScreen = 0;
    }

    // True on the first check after a key press, then again once the key has been held for more than 6 checks.
    private static boolean isKeyRepeatReady() {
        keyRepeatCount++;
        if (keyHeld) {
            keyHeld = false;
            return true;
        }
        if (keyRepeatCount > 6) {
            return true;
        }
        return false;
    }

    /**
     * DeviceHelper and then Saver get the key first. Only if neither takes it is the code stored
     * in nextScreen for handleKeyInput. If translateKey throws, the raw code is used.
     */
    public final void keyPressed(int keyCode) {
        trackKeyPress(keyCode);
        keyRepeatCount = 0;
        keyHeld = true;
        try {
            keyCode = BaseCanvas.translateKey(keyCode);
        } catch (Exception e) {
        }
        pollNetwork();
        if (DeviceHelper.onKeyPressed(keyCode)) {
            return;
        }
        if (!Saver.onKeyPressed(keyCode)) {
            detectKeyCode(keyCode);
            nextScreen = keyCode;
            keyConsumed = false;
        }
    }

    /**
     * If handleKeyInput already consumed the press, the pending code is cleared. Otherwise
     * keyReleased is set, so a short tap that has not been processed yet is not lost.
     */
    public final void keyReleased(int keyCode) {
        inputLocked = false;
        try {
            BaseCanvas.translateKey(keyCode);
        } catch (Exception e) {
        }
        if (DeviceHelper.onKeyReleased()) {
            return;
        }
        if (Saver.onKeyReleased()) {
            return;
        }
        if (keyConsumed) {
            nextScreen = 0;
        } else {
            keyReleased = true;
        }
    }

    public static final int getLayoutMode() {
        return 1;
    }

    /**
     * On OutOfMemoryError the whole array becomes null, so users must check arrowImages before
     * indexing.
     */
    private static void loadArrowImages() {
        arrowImages = new Image[2];
        String bName = null;
        for (int i = 0; i < arrowImages.length; i++) {
            switch (i) {
                case 0:
                    bName = "arr_left";
                    break;
                case 1:
                    bName = "arr_right";
                    break;
            }
            try {
                arrowImages[i] = GameUtil.loadImage(bName);
            } catch (OutOfMemoryError e) {
                arrowImages = null;
                return;
            }
        }
    }

    private static void loadBackImage() {
        try {
            backImage = GameUtil.loadImage("aback");
        } catch (OutOfMemoryError e) {
        }
        if (backImage != null) {
            // leftBtnWidth is one third of the image width.
            leftBtnWidth = backImage.getWidth() / 3;
            buttonWidth = backImage.getHeight();
        }
    }

    /**
     * midRightBtnWidth and midRightBtnHeight become the largest size of the two images; a missing
     * image leaves its slot null.
     */
    private static void loadOkLockImages() {
        arrowImages2 = new Image[2];
        String bName = "";
        for (int i = 0; i < arrowImages2.length; i++) {
            switch (i) {
                case 0:
                    bName = "aok";
                    break;
                case 1:
                    bName = "alock";
                    break;
            }
            try {
                arrowImages2[i] = GameUtil.loadImage(bName);
            } catch (OutOfMemoryError e) {
            }
            if (arrowImages2[i] != null) {
                int i2 = arrowImages2[i].getWidth();
                int a = arrowImages2[i].getHeight();
                if (midRightBtnWidth < i2) {
                    midRightBtnWidth = i2;
                }
                if (midRightBtnHeight < a) {
                    midRightBtnHeight = a;
                }
            }
        }
    }

    private static void loadPageImages() {
        cursorImages = new Image[2];
        for (int i = 0; i < cursorImages.length; i++) {
            try {
                cursorImages[i] = GameUtil.loadImage(new StringBuffer().append("page").append(i).toString());
            } catch (OutOfMemoryError e) {
                cursorImages = null;
                return;
            }
        }
    }

    /**
     * All or nothing: one missing page drops the whole array to null.
     */
    private static void loadAllPageImages() {
        for (int i = 0; i < slotCount; i++) {
            if (!loadPageImage(i)) {
                bgImages = null;
                return;
            }
        }
    }

    /**
     * bgImages is allocated on first use with slotCount entries. The largest width and height seen
     * are kept even if a later page fails.
     */
    private static boolean loadPageImage(int index) {
        if (bgImages == null) {
            bgImages = new Image[slotCount];
        }
        try {
            try {
                bgImages[index] = GameUtil.loadImage(new StringBuffer().append("a").append(index).toString());
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
            bgImages[index] = null;
        }
        if (bgImages[index] != null) {
            int width = bgImages[index].getWidth();
            int height = bgImages[index].getHeight();
            if (bgMaxWidth < width) {
                bgMaxWidth = width;
            }
            if (bgMaxHeight < height) {
                bgMaxHeight = height;
            }
        }
        if (bgImages[index] != null) {
            return true;
        }
        return false;
    }

    /**
     * If copyImage runs out of memory, the assignment does not happen and the uncopied image stays
     * in place.
     */
    private static void loadBackground() {
        try {
            try {
                backgroundImage = GameUtil.loadImageFile("fon");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }
        try {
            backgroundImage = copyImage(backgroundImage);
        } catch (OutOfMemoryError e) {
        }
    }

    /**
     * Loads the first sprite variant for every entry in scores and then shrinks scores to the
     * entries whose sprite loaded, keeping their order. The loaders B, C, D and the unlocked
     * loader walk this shortened list. For example, with 5 entries where only entries 0, 2 and 3
     * load, scores becomes those 3 ids. On OutOfMemoryError it sets loadFailed and stops, so
     * entries not yet reached are dropped and every later loader returns at once.
     */
    private static void loadCellImagesA() {
        int length = scores.length;
        int[] cells = new int[length];
        boolean oom = false;
        int count = 0;
        int i = 0;
        while (true) {
            if (i >= length) break;
            int index = tileMap[scores[i]][0];
            int e = cellSpriteMap[index];
            try {
                try {
                    spriteImages[e] = GameUtil.loadMaskedImage(new StringBuffer().append("/c").append(e).append(".png").toString(), new StringBuffer().append("/c").append(e).append("_a.png").toString());
                } catch (Exception ex) {
                }
            } catch (OutOfMemoryError ex) {
                oom = true;
            }
            if (oom) {
                loadFailed = true;
                break;
            }
            if (spriteImages[e] != null) {
                int a = count;
                count = a + 1;
                cells[a] = scores[i];
            }
            i++;
        }
        // The array is replaced only when something was dropped; if every image loaded, the same
        // scores array is kept.
        if (count < length) {
            scores = new int[count];
            System.arraycopy(cells, 0, scores, 0, count);
        }
    }

    /**
     * Loads the column 1 variant for each remaining score. On OutOfMemoryError every column 1 slot
     * is cleared, including ones already loaded, so the set is all or nothing. This does not set
     * loadFailed, so later loaders still run.
     */
    private static void loadCellImagesB() {
        if (loadFailed) return;
        int length = scores.length;
        boolean oom = false;
        int i = 0;
        while (i < length) {
            int index = tileMap[scores[i]][1];
            int e = cellSpriteMap[index];
            try {
                try {
                    spriteImages[e] = GameUtil.loadMaskedImage(new StringBuffer().append("/c").append(e).append(".png").toString(), new StringBuffer().append("/c").append(e).append("_a.png").toString());
                } catch (Exception ex) {
                }
            } catch (OutOfMemoryError ex) {
                oom = true;
            }
            if (oom) {
                break;
            }
            i++;
        }
        if (oom) {
            for (int i2 = 0; i2 < length; i2++) {
                int index2 = tileMap[scores[i2]][1];
                int e2 = cellSpriteMap[index2];
                spriteImages[e2] = null;
            }
        }
    }

    /**
     * Loads fixed sprite slots 107 to 109; on OutOfMemoryError all three are cleared together.
     */
    private static void loadExtraImages() {
        if (loadFailed) return;
        for (int s = 0; s < 3; s++) {
            int e = s + 107;
            try {
                try {
                    spriteImages[e] = GameUtil.loadMaskedImage(new StringBuffer().append("/c").append(e).append(".png").toString(), new StringBuffer().append("/c").append(e).append("_a.png").toString());
                } catch (Exception e2) {
                }
            } catch (OutOfMemoryError e3) {
                for (int i = 0; i < 3; i++) {
                    spriteImages[i + 107] = null;
                }
                return;
            }
        }
    }

    /**
     * Same all-or-nothing pattern using the column 0 + 5 entry of cellSpriteMap. The file name is
     * GameUtil.decode(boxSizes) followed by the slot number, loaded without a mask.
     */
    private static void loadCellImagesC() {
        if (loadFailed) return;
        int length = scores.length;
        boolean oom = false;
        int i = 0;
        while (i < length) {
            int index = tileMap[scores[i]][0] + 5;
            int e = cellSpriteMap[index];
            try {
                try {
                    spriteImages[e] = GameUtil.loadImage(new StringBuffer().append(GameUtil.decode(boxSizes)).append(e).toString());
                } catch (Exception ex) {
                }
            } catch (OutOfMemoryError ex) {
                oom = true;
            }
            if (oom) {
                break;
            }
            i++;
        }
        if (oom) {
            for (int i2 = 0; i2 < length; i2++) {
                int index2 = tileMap[scores[i2]][0] + 5;
                int e2 = cellSpriteMap[index2];
                spriteImages[e2] = null;
            }
        }
    }

    /**
     * Same all-or-nothing pattern using the column 1 + 5 entry of cellSpriteMap.
     */
    private static void loadCellImagesD() {
        if (loadFailed) return;
        int length = scores.length;
        boolean oom = false;
        int i = 0;
        while (i < length) {
            int index = tileMap[scores[i]][1] + 5;
            int e = cellSpriteMap[index];
            try {
                try {
                    spriteImages[e] = GameUtil.loadMaskedImage(new StringBuffer().append("/c").append(e).append(".png").toString(), new StringBuffer().append("/c").append(e).append("_a.png").toString());
                } catch (Exception ex) {
                }
            } catch (OutOfMemoryError ex) {
                oom = true;
            }
            if (oom) {
                break;
            }
            i++;
        }
        if (oom) {
            for (int i2 = 0; i2 < length; i2++) {
                int index2 = tileMap[scores[i2]][1] + 5;
                int e2 = cellSpriteMap[index2];
                spriteImages[e2] = null;
            }
        }
    }

    /**
     * For each id in finalIds, searched from the last, loads the column 1 + 10 sprite of the
     * matching score. Ids not present in scores are skipped. On OutOfMemoryError the slots of
     * every finalIds entry are cleared, whether they matched or not.
     */
    private static void loadUnlockedImages() {
        if (loadFailed) return;
        int length = scores.length;
        boolean oom = false;
        int i = finalIds.length - 1;
        while (true) {
            if (i < 0 || oom) {
                break;
            }
            int j = 0;
            while (true) {
                if (j >= length) {
                    break;
                }
                if (finalIds[i] != scores[j]) {
                    j++;
                } else {
                    int index = tileMap[scores[j]][1] + 10;
                    int e = cellSpriteMap[index];
                    try {
                        try {
                            spriteImages[e] = GameUtil.loadMaskedImage(new StringBuffer().append("/c").append(e).append(".png").toString(), new StringBuffer().append("/c").append(e).append("_a.png").toString());
                        } catch (Exception ex) {
                        }
                    } catch (OutOfMemoryError ex) {
                        oom = true;
                    }
                    break;
                }
            }
            i--;
        }
        if (oom) {
            for (int i2 = finalIds.length - 1; i2 >= 0; i2--) {
                int index2 = tileMap[finalIds[i2]][1] + 10;
                int e2 = cellSpriteMap[index2];
                spriteImages[e2] = null;
            }
        }
    }

    /**
     * Loads fixed sprite slots 105 and 106 with the decoded name prefix.
     */
    private static void loadDigitImages() {
        if (loadFailed) return;
        for (int s = 0; s < 2; s++) {
            try {
                try {
                    spriteImages[s + 105] = GameUtil.loadImage(new StringBuffer().append(GameUtil.decode(boxSizes)).append(s + 105).toString());
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e2) {
                for (int i = 0; i < 2; i++) {
                    spriteImages[s + 105] = null;
                }
                return;
            }
        }
    }

    /**
     * On OutOfMemoryError the inner break leaves the loop and the null check stops the outer one,
     * so circleImages ends up null.
     */
    private static void loadCircleImages() {
        if (loadFailed) return;
        circleImages = new Image[2][6];
        for (int i = 0; i < 2; i++) {
            if (circleImages == null) break;
            for (int i2 = 0; i2 < 6; i2++) {
                try {
                    try {
                        circleImages[i][i2] = GameUtil.loadMaskedImage(new StringBuffer().append("/circle").append(i).append("_").append(i2).append(".png").toString(), new StringBuffer().append("/circle").append(i).append("_").append(i2).append("_a.png").toString());
                    } catch (Exception e) {
                    }
                } catch (OutOfMemoryError e2) {
                    circleImages = null;
                    break;
                }
            }
        }
    }

    private static void loadSmokeImage() {
        try {
            hudImage = GameUtil.loadMaskedImage("/smoke.png", "/smoke_a.png");
        } catch (OutOfMemoryError e) {
        }
        // scrollStrips is always allocated; without the smoke image every offset stays 0.
        scrollStrips = new int[10];
        smokeIndex = 0;
        if (hudImage != null) {
            int smokeWidth = hudImage.getWidth();
            for (int i = 0; i < scrollStrips.length; i++) {
                scrollStrips[i] = GameUtil.random(0, smokeWidth);
            }
        }
    }

    private static void loadNumberImages() {
        if (loadFailed) return;
        digitImages = new Image[digitImageCount];
        charWidths = new int[digitImageCount];
        digitHeights = new int[digitImageCount];
        for (int i = 0; i < digitImageCount; i++) {
            try {
                try {
                    // Index 0 loads "cifri"; every other index loads "cifri2".
                    digitImages[i] = GameUtil.loadImage(new StringBuffer().append("cifri").append(i == 0 ? "" : "2").toString());
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
                digitImages[i] = null;
            }
            if (digitImages[i] != null) {
                // each image holds ten digits side by side
                charWidths[i] = digitImages[i].getWidth() / 10;
                digitHeights[i] = digitImages[i].getHeight();
            }
        }
    }

    /**
     * One failed allocation discards all 11 frames and leaves animFrames null.
     */
    private static void loadExplosionImages() {
        if (loadFailed) return;
        animFrames = new Image[11];
        for (int z = 0; z < 11; z++) {
            try {
                try {
                    animFrames[z] = GameUtil.loadMaskedImage(new StringBuffer().append("/exp").append(z).append(".png").toString(), new StringBuffer().append("/exp").append(z).append("_a.png").toString());
                } catch (Exception ex) {
                }
            } catch (OutOfMemoryError e) {
                animFrames = null;
                return;
            }
        }
    }

}
