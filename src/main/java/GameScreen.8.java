import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static, so there is one game per application, and methods read and write these
 * fields directly.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    public static int idCount;
    public static int fadeAlpha;
    public static int gameMode;
    public static int[][] levelGrid;
    public static boolean useOffset;
    public static boolean soundLocked;
    public static int boardLeft;
    public static int boardTop;
    public static int[][] backup;
    public static int gameLevel;
    public static byte fontIndex;
    public static byte fallbackFontIndex;
    public static boolean finished;
    public static boolean musicSupported;
    public static boolean volumeSupported = true;
    public static boolean started;
    public static boolean vibrationSupported = true;
    public static int cellSize;
    public static final int[] constants;
    public static final int[] offsets;
    public static final int[] limits;
    public static String extraLink;
    public static int highScore;
    public static int unlockedCount;
    public static int moveCount;
    public static int comboCount;
    public static int bonusCount;
    public static int lastScore;
    public static int targetScore;
    public static boolean touchActive;
    public static boolean[] unlocked;
    public static int timeLeft;
    public static int timeLimit;
    public static int scrollX;
    public static int scrollY;
    public static int selection;
    public static int animationFrame;
    public static Image[] backgrounds;
    public static int cursorIndex;
    public static int[] extraState;
    public static String[] descriptions;
    public static String[] picturelines;
    public static int lineCount;
    public static Image[] pictures;
    public static int[] shuffledIds;
    public static int[][] grid;
    public static int[] fixedIds;
    public static boolean timerStarted;
    public static boolean infoShown;
    public static boolean exitRequested;
    public static boolean paused;
    public static boolean loading;
    public static boolean musicEnabled;
    public static boolean redraw;
    public static boolean levelDone;
    public static boolean returnToMenu;
    public static boolean hintShown;
    public static boolean dragging;
    public static boolean altHelp;
    public static boolean fadeEnabled;
    public static boolean animating;
    public static boolean blocked;
    public static boolean ready;
    public static boolean[] flags;
    public static boolean shaking;
    public static boolean locked;
    public static boolean waiting;
    public static boolean dirty;
    public static int[] orderState;
    public static Image backgroundImage;
    public static int infoTimer;
    public static int touchTicks;
    public static int frameBase;
    public static int[] cellState;
    public static int[] rowState;
    public static int[] columnState;
    public static int[][] effects;
    public static int[] timerState;
    public static int[] moveState;
    public static int[] bonusState;
    public static int[] comboState;
    public static int[] lastPoint;
    public static Image overlayImage;
    public static int difficulty;
    public static int menuPadding;
    public static boolean canContinue;
    public static int touchTargetX;
    public static int touchTargetY;
    public static BitmapFont[] fonts;
    public static boolean resumeAfterMenu;
    public static boolean landscape;
    public static int panelHeight;
    public static int panelTextHeight;
    public static int pictureHeight;
    private static int screenHeight;
    public static int iconIndex;
    public static int menuFrame;
    public static int pendingLevel;
    public int[] splashName = {1818492928};
    public Image splashImage;
    public int splashWidth;
    public int splashStep;
    public int splashPos;
    public int splashFrame;
    public static Image[] panelImages;
    public static boolean menuActive;
    public static int menuWidth;
    public static Image[] sideImages;
    public static int[] menuItemSize;
    private static int[][] menuItems;
    public static boolean hidden;
    public static int musicId;
    public static boolean touchCancelled;
    public static Image[] bannerImages;
    public static int infoMargin;
    public static byte screenMode;
    public static boolean pointerSeen;
    public static boolean pointerPressed;
    public static boolean pointerReleased;
    public static Image[] tileImages;
    public static int textTop;
    public static boolean tapDone;
    public static Image[] hudImages;
    public static boolean extraOption;
    public static int listOffset;
    public static Image cursorImage;
    public static Image frameImage;
    public static int softkeyHeight;
    public static boolean volumeEnabled;
    public static int volume;
    public static int idleTicks;
    public static int[] spriteHeights;
    public static int[] spriteWidths;
    public static String[][] texts;
    public static long lastInputTime;
    public static long unlockTime;
    public boolean showExtraMenu;
    public boolean extraMenuAlt;
    public static int[] gameState;
    public static long pressTime;
    public static long releaseTime;
    public static int[] scoreState;
    private static long frameStart;
    public int flyPlatform;
    public static int offsetX;
    public static int offsetY;
    /**
     * -1 until tested, then 0 or 1.
     */
    public int alphaSupport = -1;
    public static int currentScene;
    public static boolean choiceMade;
    public static boolean pendingSave;
    public static boolean actionPending;
    public static boolean pendingQuit;
    public static boolean vibrationOn;
    public static int pictureWidth;
    public static int textWidth;
    private static int screenWidth;
    private static int screenCenterX;
    public static int pointerX;
    public static int lastTouchX;
    public static int pageHeight;
    public static int pointerY;
    public static int lastTouchY;

    private static void resetGameState() {
        menuActive = false;
        resumeAfterMenu = true;
        prepareGame();
        resetEffects();
        startGame();
    }

    /** Fades the screen in or out by the given alpha step per frame. */
    private final void fade(int step) {
        if (!fadeEnabled) return;
        if (step > 0) {
            fadeAlpha = 0xFF;
        } else {
            fadeAlpha = 0x00;
        }
        // The step must be nonzero, or the loop never ends. With a step of 51 from 255 the values
        // are 204, 153, 102, 51, 0 and -51: six frames, about 300 ms. The last frame is drawn with
        // a value just outside 0..255.
        while (fadeAlpha >= 0 && fadeAlpha <= 0xFF) {
            frameStart = System.currentTimeMillis();
            fadeAlpha -= step;
            waitFrame();
            long now;
            // Pads each frame to 50 ms (about 20 per second). A frame that already took longer is
            // not shortened.
            if ((now = System.currentTimeMillis()) - frameStart < 50) try {Thread.sleep(50 - (now - frameStart));} catch(Exception e) {}
        }
    }

    private void runMenu() {
        menuActive = true;
        MenuState.setActive(menuActive);
        menuFrame = 0;
        pauseGame();
        touchActive = false;
        refreshState();
        // Copies the current settings into the menu items' value slot. Volume is shown in tens.
        menuItems[8][2] = volumeEnabled ? volume / 10 : 0;
        menuItems[9][2] = vibrationOn ? 0 : 1;
        menuItems[33][2] = musicEnabled ? 1 : 0;
        menuItems[32][2] = difficulty;
        menuItems[37][2] = altHelp ? 0 : 1;
        if (!volumeSupported) menuItems[1] = removeIndex(menuItems[1], 8);
        if (!vibrationSupported) menuItems[1] = removeIndex(menuItems[1], 9);
        // Without music support the setting is also forced off, not just hidden.
        if (!musicSupported) {
            musicEnabled = false;
            menuItems[1] = removeIndex(menuItems[1], 33);
        }
        // Each insertion names the entries placed before it, and the list grows with each call.
        // The order of these calls therefore matters.
        if (canContinue) menuItems[0] = insertIndex(menuItems[0], 27, new int[] {34}); else menuItems[0] = removeIndex(menuItems[0], 27);
        if (extraLink != null) menuItems[0] = insertIndex(menuItems[0], 28, new int[] {34, 27});
        if (extraOption) menuItems[0] = insertIndex(menuItems[0], 43, new int[] {34, 27, 28});
        if (Core.recordExists("NLTRAF_con")) menuItems[1] = insertIndex(menuItems[1], 25, new int[] {8, 33, 9, 32});
        if (showExtraMenu) {
            int[] after = {11, 34, 27, 28, 6};
            if (extraMenuAlt) menuItems[0] = insertIndex(menuItems[0], 31, after);
            else menuItems[0] = insertIndex(menuItems[0], 15, after);
        }
        int lineHeight = fonts[fontIndex].getHeight();
        int itemHeight;
        int itemGap;
        if (menuItemSize[0] > 0) {
            itemHeight = menuItemSize[0];
            itemGap = 0;
        } else {
            // Default item height is two text lines with a quarter of that as gap. A 12 px font
            // gives 24 and 6.
            itemHeight = lineHeight + lineHeight;
            itemGap = itemHeight >> 2;
        }
        int width;
        // Menu width is kept between half and all of the screen. On a 240 px screen a 100 px total
        // becomes 120.
        if ((width = menuWidth + (menuPadding << 1)) > screenWidth) width = screenWidth;
        else if (width < screenWidth >> 1) width = screenWidth >> 1;
        int left = screenCenterX - (width >> 1);
        int border = Core.margin;
        int height = screenHeight - (border << 1);
        int top = border;
        if (bannerImages != null) {
            int bannerHeight = getBannerHeight();
            height -= bannerHeight;
            top = bannerHeight + border;
        }
        if (landscape) height -= softkeyHeight;
        else if (panelImages != null) height -= screenHeight / 6;
        Core.openMenu(menuItems, texts[1], left, top, width, height, itemHeight, itemGap, false);
        while (menuActive) {
            switch (Core.waitMenuSelection()) {
                case 12:
                {
                    screenMode = 12;
                    int helpWidth = screenWidth;
                    int helpTop = textTop;
                    // Help text starts at least two font lines down.
                    if (helpTop < fonts[fontIndex].getHeight() << 1) helpTop = fonts[fontIndex].getHeight() << 1;
                    int helpHeight = screenHeight - helpTop - softkeyHeight;
                    String autoText = "h";
                    if (altHelp) autoText += "1";
                    Core.showText(autoText, 0, helpTop, helpWidth, helpHeight, true, false, true, 256, true, false);
                    Core.runTextScreen();
                    Core.closeTextScreen();
                    screenMode = 1;
                    break;
                }
                case 13: showAbout(); break;
                case 14:
                    resumeAfterMenu = false;
                    menuActive = false;
                    exitRequested = true;
                    switchState((byte) 0);
                    break;
                case 15:
                case 38: resetToMenu(); break;
                case 22:
                    showSplash();
                    // Progress reset: the entry added only when the saved record exists is
                    // removed, because the records are deleted below.
                    menuItems[1] = removeIndex(menuItems[1], 25);
                    Core.saveMode = 1;
                    Core.saveSettings();
                    Core.deleteRecord("NLTRAF_con0");
                    Core.deleteRecord("NLTRAF_con1");
                    Core.deleteRecord("NLTRAF_rec");
                    resetState();
                    Scores.reset();
                    menuItems[0] = removeIndex(menuItems[0], 11);
                    menuItems[0] = removeIndex(menuItems[0], 41);
                    break;
                case 27: continueGame(); break;
                case 28: openUrl(); break;
                case 31:
                case 39: prepareNewRun(); refreshState(); break;
                case 34: onStartPressed(); break;
                case 42: runPauseLoop(); break;
                case 43: break;
                default:
                    resumeAfterMenu = false;
                    menuActive = false;
                    break;
            }
            // Clears key state so the press that chose an item does not act again in the reopened
            // menu.
            if (menuActive) {Core.menuRedraw = false; resetKeys(0);}
        }
        Core.closeMenu();
    }

    private void playSplash() {
        splashPos = 0;
        splashFrame = 0;
        splashWidth = screenWidth >> 2;
        // About 40 steps cross a quarter of the screen whatever its width. Each step is padded to
        // 100 ms, so this takes roughly four seconds.
        splashStep = Core.toFixed(splashWidth) / 40;
        // If the image fails to load, the splash still runs without it.
        try {splashImage = Core.loadImage(Core.decodeString(splashName));} catch(Exception e) {}
        long last = System.currentTimeMillis();
        while (Core.fromFixed(splashPos) < splashWidth) {
            updateSplash(splashFrame);
            waitFrame();
            try {Thread.sleep(7);} catch(Exception e) {}
            splashPos += splashStep;
            splashFrame++;
            long now;
            if ((now = System.currentTimeMillis()) - last < 100) try {Thread.sleep(100 - (now - last));} catch(Exception e) {}
            last = now;
        }
        // Parks the position past the end so later drawing sees the splash as finished.
        splashPos = Core.toFixed(screenWidth);
        splashImage = null;
    }

    public final void waitFrame() {
        if (hidden) {
            // While hidden, nothing is painted; the loop just sleeps about one frame.
            try { Thread.sleep(33);}catch(Exception e){}
            return;
        }
        flushPendingActions();
        landscape = screenWidth > screenHeight;
        repaint();
        // Blocks until the paint finishes, so state changed after return cannot race the frame
        // being drawn.
        serviceRepaints();
        try {Thread.sleep(1);} catch(Exception e){}
    }

    /** Returns true when vari occurs in o, comparing characters with matchChar. */
    private static boolean containsMatch(String o, String vari, boolean quote) {
        int i;
        int j;
        // Either string null, or a pattern longer than the text, gives false.
        if (o==null || vari==null) return false;
        if (o.length() < vari.length()) return false;
        for (i=j=0; i<o.length() && j<vari.length(); ++i) {
            if (matchChar(o.charAt(i), vari.charAt(j), quote)) {
                if (++j >= vari.length()) return true;
            }
            else j=0;
        }
        return false;
    }

    private static void loadGameAssets() {
        bannerImages = null;
        tileImages = null;
        frameImage = null;
        cursorImage = null;
        backgroundImage = null;
        overlayImage = null;
        panelImages = null;
        sideImages = null;
        // References are cleared first so the old images can be released before the reloads
        // allocate new ones.
        freeResources();
        loading = true;
        screenMode = 5;
        // Six progress steps match the six advanceProgress calls below.
        Core.startProgress(6, 0, screenHeight - 2, screenWidth, 2, texts[0][6]);
        Core.advanceProgress(1);
        loadBackgrounds();
        if (hudImages == null || hudImages[0] == null) loadHudImages();
        Core.advanceProgress(1);
        loadSprites();
        Core.advanceProgress(1);
        loadEffects();
        Core.advanceProgress(1);
        loadIcons();
        Core.advanceProgress(1);
        loadButtons();
        loadTexts();
        Core.advanceProgress(1);
        screenMode = 6;
        Core.finishProgress();
        loading = false;
    }

    private static void countUnlocked() {
        unlockedCount = 0;
        for (int j=0; j<unlocked.length; ++j) {
            if (unlocked[j]) ++unlockedCount;
        }
    }

    /** Fills shuffledIds with the fixed ids followed by the remaining ids 1..idCount in random order. */
    private static void shuffleIds() {
        shuffledIds = new int[idCount];
        int k;
        for (k = 0; k < fixedIds.length; ++k) shuffledIds[k] = fixedIds[k];
        // Fixed ids must be distinct values in 1..idCount and no more than idCount of them.
        // Otherwise the probing below runs out of free ids and never ends.
        while (k < idCount) {
            int id = Core.random(1, idCount);
            while (true) {
                boolean taken = false;
                for (int j = 0; j < k; ++j) {
                    if (shuffledIds[j] == id) {
                        taken = true;
                        // On a collision the candidate steps upward and wraps from idCount back to
                        // 1, so every free id is eventually reached.
                        id++;
                        if (id > idCount) id = 1;
                        break;
                    }
                }
                if (!taken) {
                    shuffledIds[k] = id;
                    k++;
                    break;
                }
            }
        }
    }

    private static void placeItem(int[] item) {
        // item[8] picks one of two lanes one cell apart. item[9] picks which screen edge item[6]
        // is measured from: left for 0, top for 1, right for 2, bottom for 3.
        int column = item[8] % 2;
        switch (item[9]) {
            case 0:
                item[1] = item[6];
                // Example with cellSize 20: lane 1 gives boardTop+10+20 = boardTop+30. Side values
                // other than 0..3 leave the position unchanged.
                item[2] = boardTop + (cellSize >> 1) + column * cellSize;
                return;
            case 1:
                item[1] = boardLeft + (cellSize << 1) + (cellSize >> 1) + column * cellSize;
                item[2] = item[6];
                return;
            case 2:
                item[1] = screenWidth - item[6];
                item[2] = boardTop + (cellSize << 1) + (cellSize >> 1) + column * cellSize;
                return;
            case 3:
                item[1] = boardLeft + (cellSize >> 1) + column * cellSize;
                item[2] = screenHeight - item[6];
                break;
            default:
                break;
        }
    }

    private static void spawnEffect(int[] item) {
        if (effects == null) return;
        int x = item[1];
        int y = item[2];
        int sprite = spriteIndexOf(item);
        int width = spriteWidths[sprite];
        int height = spriteHeights[sprite];
        int left = x - (width >> 1);
        int top = y - (height >> 1);
        // Sprites lying wholly off screen get no effect.
        if (left > screenWidth || left + width < 0 || top > screenHeight || top + height < 0) return;
        for (int i = 0; i < effects.length; i++) {
            // Takes the first free slot, where the countdown is at or below zero. With all slots
            // busy the effect is silently dropped.
            if (effects[i][0] <= 0) {
                effects[i][0] = 600;
                effects[i][1] = x;
                effects[i][2] = y;
                effects[i][3] = sprite;
                effects[i][4] = 255;
                return;
            }
        }
    }

    private static boolean activateItem(int[] item, boolean dropClick, int activeExtraTime) {
        if (dropClick) {
            // Items in the unlock list refuse a drop click; item[16] is set to 20 instead.
            if (isInUnlockList(item[0])) {
                item[16]=20;
                return false;
            }
            // The first activation of an item starts the level timer.
            if (item[10]==0) {
                lastInputTime=System.currentTimeMillis();
                timerStarted=true;
            }
        }
        item[10] = activeExtraTime+frameBase;
        item[19]=0;
        return true;
    }

    private static int pickRandomId() {
        // When some ids are not fixed, five picks in six come from the shuffled tail and one in
        // six from the fixed head. With every id fixed, only the head is used.
        int r = (shuffledIds.length!=fixedIds.length)&&(Core.random(0,5)!=0)?Core.random(fixedIds.length,shuffledIds.length-1):Core.random(0, fixedIds.length-1);
        return shuffledIds[r];
    }

    private static void setLastPoint(int data, int type, int length) {
        lastPoint[0]=data; lastPoint[1]=type;
        // A negative length keeps the previous lastPoint[2] and lastPoint[3].
        if (length >= 0) {
            lastPoint[2]=0; lastPoint[3]=length;
        }
    }

    private static void backupState() {
        // The backup holds copies, so later changes to the live arrays do not alter it. Indices
        // 0..10 follow the fixed order below.
        backup=new int[11][];
        for (int i=0; i<11; ++i) {
            switch(i){
                case 0:backup[i]=new int[gameState.length];System.arraycopy(gameState,0,backup[i],0,backup[i].length);break;
                case 1:backup[i]=new int[scoreState.length];System.arraycopy(scoreState,0,backup[i],0,backup[i].length);break;
                case 2:backup[i]=new int[cellState.length];System.arraycopy(cellState,0,backup[i],0,backup[i].length);break;
                case 3:backup[i]=new int[timerState.length];System.arraycopy(timerState,0,backup[i],0,backup[i].length);break;
                case 4:backup[i]=new int[rowState.length];System.arraycopy(rowState,0,backup[i],0,backup[i].length);break;
                case 5:backup[i]=new int[columnState.length];System.arraycopy(columnState,0,backup[i],0,backup[i].length);break;
                case 6:backup[i]=new int[moveState.length];System.arraycopy(moveState,0,backup[i],0,backup[i].length);break;
                case 7:backup[i]=new int[bonusState.length];System.arraycopy(bonusState,0,backup[i],0,backup[i].length);break;
                case 8:backup[i]=new int[comboState.length];System.arraycopy(comboState,0,backup[i],0,backup[i].length);break;
                case 9:backup[i]=new int[orderState.length];System.arraycopy(orderState,0,backup[i],0,backup[i].length);break;
                case 10:backup[i]=new int[extraState.length];System.arraycopy(extraState,0,backup[i],0,backup[i].length);break;
                default:break;
            }
        }
    }

    /**
     * Unlocks only once and only while no info panel is showing. A second unlock during a panel is
     * dropped, not queued.
     */
    private static void openLevel(int count) {
        if (unlocked[count]) return;
        if (infoShown) return;
        unlocked[count]=true;
        countUnlocked();
        infoShown=true;
        loadPageImage(count);
        saveUnlocks();
        if (unlockedCount>1) unlockTime=1L;
        iconIndex = count;
        infoTimer=100;
        prepareInfoPanel();
        int height1 = fonts[fallbackFontIndex].getHeight();
        int spacing = fonts[fallbackFontIndex].spacing;
        // The margin is a quarter of the width of a digit in the fallback font.
        infoMargin=fonts[fallbackFontIndex].stringWidth("0")>>2;
        if (pictures != null && pictures[iconIndex] != null) {
            pictureWidth=pictures[iconIndex].getWidth();
            pictureHeight=pictures[iconIndex].getHeight();
        } else {
            pictureHeight=0;
            pictureWidth=0;
        }
        textWidth=screenWidth-(infoMargin<<1);
        if (pictureWidth > 0) textWidth -= pictureWidth+infoMargin;
        // Descriptions are indexed one past the level, so entry 0 is not a level text.
        picturelines = Core.textWrapper.wrap(descriptions[iconIndex+1], fonts[fallbackFontIndex], textWidth, true);
        lineCount=picturelines.length;
        // Example: 3 lines, font height 10, spacing 2 gives 3*12-2 = 34. A 40 px picture raises
        // this to 40, and a margin of 3 adds 6 for a total of 46.
        panelTextHeight = lineCount*(height1+spacing)-spacing;
        panelHeight = panelTextHeight;
        if (panelHeight < pictureHeight) panelHeight=pictureHeight;
        panelHeight += infoMargin<<1;
        pageHeight=Core.toFixed(panelHeight);
    }

    public static int resolveTab(int tidx) {
        // Only the primary font falls back; other indices are returned even when null.
        if (tidx == fontIndex && fonts[tidx] == null) tidx = fallbackFontIndex;
        return tidx;
    }

	public static void setScene(int scene) {
		Sound.track = scene;
		Sound.start();
	}

    public final void showNotify() {
        hidden=false;
        if(idleTicks==1)++idleTicks;
        super.showNotify();
    }

    private static void requestLevel(int l) {
        // Plays only levels below pendingLevel.
        if(l>=pendingLevel) return;
        playSound(l,false);
    }

    private static void pauseSound() {
        Sound.pause();
    }

    public static final void startPendingLevel() {
        // Starts only when visible and not idle.
        if (!hidden&&idleTicks==0) playSound(pendingLevel,true);
    }

    public static void startAudio() {
        Sound.resume();
    }

	private static void setTouchPoint(int kx, int ky) {
	    touchTargetX = kx;
	    touchTargetY = ky;
	    touchTicks = 0;
	}

    private static void playSfxIfEnabled() {
        if (hidden||idleTicks!=0||soundLocked) return;
        if (musicEnabled) {
            if (Sound.player==null) {
                Sound.load(NET_Lizard.musicFile);
                // The controller is created only when absent, after the player is loaded lazily.
                if (Sound.controller==null) Sound.init();
            }
            if (!hidden) Sound.play(musicId);
        }
    }

    private static void changeScene(int newScene) {
        switch(newScene) {
            case 1: case 2: case 3: case 5:
                switch(currentScene) {
                    case 1: case 2: case 3: case 5:
                        // Paused audio resumes only when moving between scenes 1, 2, 3 and 5.
                        if (Sound.isPaused()) startAudio();
                        requestLevel(newScene);
                        currentScene=newScene;
                        return;
                    default:
                        requestLevel(newScene);
                        currentScene=newScene;
                        return;
                }
            case 4:
                // Scene 4 is ignored while audio is paused, and currentScene stays as it was.
                if (Sound.isPaused()) return;
                break;
            default:
                break;
        }
        requestLevel(newScene);
        currentScene=newScene;
    }

    private static void onStartPressed() {
        gameLoop();
        // Returning to the menu keeps it open instead of restarting the game.
        if (returnToMenu){
            menuActive=true;
            resumeAfterMenu=false;
            refreshState();
            return;
        }
        resetGameState();
    }

    /** Detects whether translucent drawing really blends by drawing into a 1x1 image. */
    private boolean checkAlphaSupport() {
        // Cached tri-state: negative means not yet tested, 0 unsupported, 1 supported. The pixel
        // test runs at most once.
        if (alphaSupport<0) {
            alphaSupport=0;
            try {
                Image test;
                Graphics g;
                (g=(test=Image.createImage(1,1)).getGraphics()).setColor(16777215);
                g.fillRect(0,0,1,1);
                BaseCanvas.fillAlphaRect(g,0,0,1,1,0,127);
                int rgb[]=new int[1];
                test.getRGB(rgb,0,1,0,0,1,1);
                int blue;
                // White filled and then covered with colour 0 at level 127 should give a blue
                // channel near the middle of 0..255 when blending really happens. A pixel left
                // white or turned fully black falls outside 96..160.
                if ((blue = rgb[0] & 0xFF)>96 && blue<160) alphaSupport=1;
                // Both tests must pass: the blended pixel has to look blended and the display has
                // to report more than two alpha levels. Any exception leaves translucency marked
                // unsupported.
                if (alphaSupport>0 && Display.getDisplay(NET_Lizard.instance).numAlphaLevels()>2) alphaSupport=1; else alphaSupport=0;
            } catch(Exception e){alphaSupport=0;}
        }
        if (alphaSupport>0) return true;
        return false;
    }

    private boolean checkFlyPlatform() {
        if (flyPlatform<0) {
            flyPlatform=0;
            if (containsMatch("Motorola_240x320_2", "Fly", false)) flyPlatform=1;
        }
        if (flyPlatform>0) return true;
        return false;
    }

    public static final boolean isTouchDownIn(int x1, int y1, int x2, int y2) {
        // x2 and y2 are width and height. The box is half-open, so the right and bottom edges are
        // excluded.
        if (touchActive && pointerX>=x1 && pointerX<x1+x2 && pointerY >= y1 && pointerY < y1+y2) return true;
        return false;
    }

    public static final boolean isClickIn(int x1, int y1, int x2, int y2) {
        // A click needs the press and the release both inside the box, movement of at most 10 px
        // on each axis, and at most 410 ms between press and release.
        if (pointerReleased && lastTouchX>=x1 && lastTouchX<x1+x2 && lastTouchY>=y1 && lastTouchY<y1+y2 &&
                pointerX>=x1 && pointerX<x1+x2 && pointerY >= y1 && pointerY < y1+y2 &&
                Math.abs(pointerX-lastTouchX)<=10 && Math.abs(pointerY-lastTouchY) <= 10
                && releaseTime-pressTime<=410L) return true;
        return false;
    }

    public static final  boolean isHoldIn(int x1, int y1, int x2, int y2) {
        // Tests the press point, not the current pointer, so dragging out of the box still counts
        // as holding it.
        if (touchActive && pointerPressed && lastTouchX>=x1 && lastTouchX<x1+x2 && lastTouchY>=y1 && lastTouchY<y1+y2) return true;
        return false;
    }

    private boolean hasPointerEvents2() {
        // Any failure, including errors, counts as no pointer support.
        try {return hasPointerEvents();} catch(Exception ex) {return false;} catch(Throwable ex) {return false;}
    }

    private static final void onPointerEvent(int touchX, int touchY, boolean touchState, boolean touchRelease, boolean touchDrag) {
        if (touchState || touchDrag) {
            // The very first pointer event counts as a press even when it arrives as a drag. This
            // gives the press state a starting point.
            if (!pointerSeen) touchState=true;
            pointerSeen=true;
            pointerX = touchX;
            pointerY = touchY + listOffset;
            if (useOffset) { pointerX -= offsetX; pointerY -= offsetY; }
            // keep the pointer inside the screen by shifting the vertical offset
            if (pointerY < 0) { listOffset += -pointerY; pointerY = touchY + listOffset; }
            try {
                int maxY;
                // Same on the bottom edge: with screenHeight 320, a pointer at 330 lowers
                // listOffset by 11 and ends at 319.
                if ((maxY = screenHeight-1) > 0 && pointerY > maxY) { listOffset -= pointerY - maxY; pointerY = touchY + listOffset; }
            } catch(Exception e){}
            if (touchState) {
                touchActive=true;
                touchCancelled=false;
                tapDone=false;
                pointerPressed=true;
            }
            // Only a press records the start point and time that isClickIn and isHoldIn compare
            // against.
            if (touchState) {
                lastTouchX = pointerX;
                lastTouchY = pointerY;
                pressTime=System.currentTimeMillis();
            }
            onPointerMoved();
        }
        if (touchRelease) {
            pointerReleased=true;
            releaseTime=System.currentTimeMillis();
            // A cancelled touch ends without marking a tap. An uncancelled release keeps
            // touchActive set.
            if (touchCancelled) {
                touchActive=false;
                return;
            }
            tapDone=true;
        }
    }

    private void flushPendingActions() {
            // When this check holds, pending flags are left untouched and no vibration runs.
            if (checkFlyPlatform()) return;
            // Quit outranks a choice, which outranks the default buzz: 130, then 77, then 36. All
            // flags are cleared even with vibration off, so requests never pile up.
            if (actionPending || pendingSave || choiceMade || pendingQuit) {
                int penaltyCycle = 36;
                if (choiceMade) penaltyCycle = 77;
                if (pendingQuit) penaltyCycle = 130;
                if (vibrationOn) {
                    try {Sound.vibrate(penaltyCycle); } catch(Exception e){}
                }
                pendingQuit = false;
                choiceMade = false;
                pendingSave = false;
                actionPending = false;
            }
    }
}
