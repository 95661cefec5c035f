import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static int[][] entities;
    public static int comboCount;
    public static int[][] grid;
    public static boolean ready;
    public static int[][] tileSetGrid;
    public static int actionCode;
    public static byte fontIndex;
    public static byte cursorBank;
    public static boolean paintLocked;
    public static boolean finished;
    public static boolean needsInit = true;
    public static final int[] boxSizes;
    public static final int[] lineSizes;
    public static final int[] menuOrder;
    public static final int[] colorPalette;
    public static final int[] achievementKey;
    public static final int[] imageSuffix;
    public static final int[] extraCodes;
    public static String message;
    public static int slotCount;
    public static int currentLevel;
    public static int entryLength;
    public static int barWidth;
    public static int bufferCapacity;
    public static int laneCount;
    private static int spriteSlots;
    public static int[] counters;
    public static Image[] arrowImages;
    public static Image backImage;
    public static int backHeight;
    public static int backSliceWidth;
    public static int rowHeight;
    public static int headerHeight;
    public static boolean[] collected;
    public static int bonusValue;
    public static int attackPower;
    public static int bonusA;
    public static int bonusB;
    public static int[] cursorState;
    public static int healthStat;
    public static int hitCount;
    public static int luckStat;
    public static int groupCount;
    public static int columnCount2;
    public static int rowCount;
    public static int animTick;
    public static int keyParam;
    public static int menuHeight;
    public static Image[] arrowImages2;
    public static int frameTick;
    public static int cellWidth;
    public static int bonus;
    public static Image[] cursorImages;
    public static int fileCounter;
    public static String[] lines;
    public static int lineTotal;
    public static Image[] bgImages;
    public static int cellMaxWidth;
    public static int attemptsLeft;
    public static boolean imagesPending;
    public static boolean messageShown;
    public static boolean animating;
    public static boolean drawingScene;
    public static boolean hasSave;
    public static boolean loading;
    public static boolean hardMode;
    public static boolean sceneReady;
    public static boolean connecting;
    public static boolean newRecord;
    public static boolean cursorVisible;
    public static Image backgroundImage;
    public static int slideX;
    public static int pageCounter;
    public static int slideTarget;
    public static int barSizeA;
    public static int barSizeC;
    public static Image[] faraImages;
    public static int selectedIndex2;
    public static int circleRadiusB;
    public static int circleRadiusA;
    public static Image[][] circleImages;
    public static Image[] digitImages;
    public static int selectedIndex;
    public static Image[] animFrames;
    public static TextFont[] fonts;
    public static int panelHeight;
    public static int textHeight;
    private static int screenHeight;
    public static int playerCount;
    public static long elapsedTotal;
    public static long[] elapsedAt;
    public static Image hiscoreImage;
    public static boolean compactMode;
    public static int nextScreen;
    public static int[] keyHistory;
    public static boolean keyConsumed;
    public static boolean keyReleased;
    public static int columnCount;
    public static Image[] buttonImages;
    public static Image coverImage;
    public static int margin;
    public static byte layoutMode;
    public static Image cornerImage;
    public static Image cursorImage2;
    public static int bonusTarget;
    public static Image[] hudImages;
    private static long frameLimit;
    public static Image cursorImage;
    public static Image backdrop;
    public static boolean engineActive;
    public static int bonusSpeed;
    public static boolean hasSave2;
    public static int[] spriteHeights;
    public static int[] spriteWidths2;
    public static Image[] spriteImages;
    public static String[][] labels;
    private static long frameStart;
    private static long waitStart;
    public static Image backgroundImage2;
    public static boolean pendingSave;
    private static int screenWidth;
    public static int panelDrawX;
    public static int panelY;
    public static int menuTop;

    private static void runGameLoop() {
        resetRenderFlags();
        loadGameAssets();
        int running = 1;
        nextScreen = 0;
        while (running != 0) {
            try {
                updateCooldowns();
                updatePulse();
                Tools.frameCount++;
                NET_Lizard.gameScreen.waitFrame();
                switch (nextScreen) {

                    case 1:
                    case 50:
                        if (shouldRepeatKey()) {
                            if (selectedIndex > 0) {
                                selectedIndex--;
                            }
                            nextScreen = 0;
                        }
                        break;

                    case 2:
                    case 52:
                        if (shouldRepeatKey()) {
                            if (selectedIndex > 0) {
                                selectedIndex--;
                            }
                            nextScreen = 0;
                        }
                        break;

                    case 5:
                    case 54:
                        if (shouldRepeatKey()) {
                            if (selectedIndex < columnCount - 1) {
                                selectedIndex++;
                            }
                            nextScreen = 0;
                        }
                        break;

                    case 6:
                    case 56:
                        if (shouldRepeatKey()) {
                            if (selectedIndex < columnCount - 1) {
                                selectedIndex++;
                            }
                            nextScreen = 0;
                        }
                        break;

                    case 20:
                    case 21:
                    case 42:
                    case 53:
                        // Below bufferCapacity the loop ends with no save; at or above it,
                        // pendingSave is set and the loop keeps running. The break here leaves
                        // only the switch.
                        if (tryAcquireKey(nextScreen)) {
                            if (selectedIndex < bufferCapacity) {
                                hasSave = false;
                                running = 0;
                                nextScreen = 0;
                                break;
                            }
                            pendingSave = true;
                            nextScreen = 0;
                        } else {
                            nextScreen = 0;
                        }
                        break;

                    case 22:
                    case 35:
                        if (tryAcquireKey(nextScreen)) {
                            hasSave = true;
                            running = 0;
                            nextScreen = 0;
                        } else {
                            nextScreen = 0;
                        }
                        break;
                }

                // A released key clears the pending action, so held-key repeat stops on release.
                keyConsumed = true;
                if (keyReleased) {
                    nextScreen = 0;
                    keyReleased = false;
                }

                // Paces the loop. Any exception, including an interrupt, is swallowed and the loop
                // goes on.
                Thread.sleep(frameLimit);
            } catch (Exception ex) {
            }
        }
        // Runs only after a confirm case sets running to 0.
        clearTempImages();
        spriteImages = null;
        layoutMode = 1;
    }

    private final boolean waitForIntro() {
        layoutMode = 4;
        loadHelpImage(true);
        loadSpriteGroup(4, true);
        // Without the cover image, returns at once with no wait.
        if (coverImage == null) {
            return false;
        }
        fadeScreen(10);
        waitStart = System.currentTimeMillis();
        // keep showing the cover for at least a second and while connecting
        do {
            decayHits();
            waitFrame();
            frameStart = System.currentTimeMillis();
            try {
                Thread.sleep(50L);
            } catch (Exception ex) {
            }
        } while (frameStart - waitStart < 1000L || connecting);
        return true;
    }

    private final void syncHardMode() {
        // Rechecked only while already true; hardMode is only ever set to true here, never
        // cleared.
        if (finished) {
            finished = hasPointerEvents2();
        }
        if (!finished) {
            return;
        }
        hardMode = finished;
    }

    private static void loadLevel() {
        // Frees the spare font before loading so the images have more memory.
        releaseFont();
        animating = true;
        layoutMode = 5;
        // Eight steps to match the eight advanceProgress calls below.
        Tools.showProgress(8, 0, menuTop, screenWidth, 2, labels[0][6]);
        Tools.advanceProgress(1);
        loadAllPageImages();
        Tools.advanceProgress(1);
        loadBackground();
        Tools.advanceProgress(1);
        loadTileSets();
        Tools.advanceProgress(1);
        loadBackImage();
        Tools.advanceProgress(1);
        loadPageImages();
        Tools.advanceProgress(1);
        loadOkLockImages();
        Tools.advanceProgress(1);
        loadArrowImages();
        layoutMenu();
        Tools.advanceProgress(1);
        layoutMode = 18;
        Tools.hideProgress();
        animating = false;
    }

    private void setStateFlag(boolean flag) {
        cursorVisible = true;
        newRecord = false;
        waitFrame();

        cursorVisible = false;
        engineActive = flag;
        // Turning on keeps a nonzero speed or falls back to the default; turning off forces 0.
        // setScene always gets the result.
        if (flag) {
            if (bonusSpeed == 0) {
                bonusSpeed = Settings.defaultSpeed;
            }

        } else {
            bonusSpeed = 0;
        }
        setScene(bonusSpeed);
        layoutMode = 0;
    }

    // entries[2] holds the count of ids stored from index 4 on; the new id goes after the last blocker found
    private static int[] insertIndex(int[] entries, int value, int[] blockers) {
        for (int j = 4; j < entries.length; j++) {
            if (entries[j] == value) {
                return entries;
            }
        }
        int pos = 4;
        // A first blocker of -1 means no blockers, and the new id goes first, at index 4;
        // otherwise it goes right after the furthest-placed blocker. Example: ids {7, 9} from
        // index 4 with blockers {7} put the new id at index 5, giving {7, new, 9}.
        if (blockers[0] != -1) {
            for (int j = 0; j < blockers.length; j++) {
                for (int k = 4; k < entries.length; k++) {
                    if (entries[k] == blockers[j] && pos < k + 1) {
                        pos = k + 1;
                    }
                }
            }
        }
        int[] result = new int[entries.length + 1];
        System.arraycopy(entries, 0, result, 0, pos);
        result[2]++;
        // Stored through a byte cast, so only values in -128..127 are kept unchanged; 200 would be
        // stored as -56.
        result[pos] = (byte) value;
        System.arraycopy(entries, pos, result, pos + 1, entries.length - pos);
        return result;
    }

    public static boolean hasMenuImages() {
        return buttonImages != null && buttonImages[0] != null;
    }

    private static void resolveCollision(int first, int second) {
        int target;
        if (!isOnDifferentSides(first, second)) {
            return;
        }
        int halfW1 = entities[first][3] >> 1;
        int halfW2 = entities[second][3] >> 1;
        int halfH1 = entities[first][4] >> 1;
        int halfH2 = entities[second][4] >> 1;
        int sumW = halfW1 + halfW2;
        int sumH = halfH1 + halfH2;
        if (isItemOpen(first)) {
            int xB = entities[second][1];
            int yA = entities[first][2];
            int pushed = 0;
            // The axis with the larger gap decides which entity is pushed; each entity's direction
            // in slot 9 can swap the choice.
            if (Tools.abs(xB - entities[first][1]) > Tools.abs(yA - entities[second][2])) {
                target = first;

                if (entities[first][9] == 0) {
                    if (entities[first][1] < xB) {
                        target = second;

                    }
                } else {
                    if (entities[first][1] > xB) {
                        target = second;

                    }
                }

            } else {
                target = second;
                if (entities[second][9] == 1) {
                    if (entities[second][2] < yA) {
                        target = first;

                    }
                } else {
                    if (entities[second][2] > yA) {
                        target = first;

                    }
                }


            }
            // Only first moves along x, to sit one half-width sum beside second; otherwise only
            // second moves along y. Example: second at x=100, widths 30 and 20, give sumW 25, so
            // first lands at 125 when its direction is 0.
            if (target == first) {
                if (entities[first][9] == 0) {
                    entities[first][1] = entities[second][1] + sumW;
                    setTouchPoint(entities[second][1] + halfW2, yA);
                } else {
                    entities[first][1] = entities[second][1] - sumW;
                    setTouchPoint(entities[second][1] - halfW2, yA);
                }
            } else {
                if (entities[second][9] == 1) {
                    entities[second][2] = entities[first][2] + sumH;
                    setTouchPoint(xB, entities[first][2] + halfH1);
                } else {
                    entities[second][2] = entities[first][2] - sumH;
                    setTouchPoint(xB, entities[first][2] - halfH1);
                }
            }
        }
        // Both are marked as having collided even when no push was made.
        entities[first][11] = 1;
        entities[second][11] = 1;
    }

    private static boolean checkTrigger(int index, int dx, int dy, int limit) {
        if (index < 0) {
            return false;
        }
        // Ids in the unlock list never trigger.
        if (isInUnlockList(entities[index][0])) {
            return false;
        }
        boolean hit = false;
        // Directions 0 to 3 are +x, +y, -x and -y. A hit needs that axis to dominate and the move
        // to reach limit; equal |dx| and |dy| count for either axis.
        switch (entities[index][9]) {
            case 0:
                if (Tools.abs(dx) >= Tools.abs(dy)) {
                    hit = dx >= limit;
                }
                break;
            case 1:
                if (Tools.abs(dy) >= Tools.abs(dx)) {
                    hit = dy >= limit;
                }

                break;
            case 2:
                if (Tools.abs(dx) >= Tools.abs(dy)) {
                    hit = dx <= -limit;
                }
                break;
            case 3:
                if (Tools.abs(dy) >= Tools.abs(dx)) {
                    hit = dy <= -limit;
                }
                break;
        }
        if (hit) {
            activateObject(index);
        }
        return hit;
    }

    private static int createEntry(int[] entry, boolean fromEdge, int base) {
        for (int j = 0; j < entryLength; j++) {
            entry[j] = 0;
        }
        entry[8] = Tools.randomRange(0, laneCount - 1);
        // Lanes pair up: lanes 0 and 1 give direction 0, lanes 2 and 3 give 1, and so on.
        entry[9] = entry[8] >> 1;
        boolean tab = entry[9] != 0 && entry[9] != 2;
        int other = tab == false ? 1 : 0;
        // Re-picks unlock-list ids until the opposite group's counter is above 3. An unlock id
        // resets its own group's counter, and any other id raises it.
        do {
            entry[0] = pickRandomId();
            entry[14] = isInUnlockList(entry[0]) ? 1 : 0;
        } while (entry[14] == 1 && counters[other] <= 3);
        if (entry[14] > 0) {
            counters[(tab ? 1 : 0)] = 0;
        } else {
            counters[(tab ? 1 : 0)]++;
        }
        int tileIndex = unitX(entry, 0);
        entry[3] = spriteWidths2[tileIndex];
        entry[4] = spriteHeights[tileIndex];
        int widthCode = columnValue(entry);
        int baseOffset = base + Tools.randomRange(barSizeC, barSizeA);
        int startX = baseOffset + (widthCode >> 1);
        // Spawning from the edge puts the start past the longer screen side by widthCode, so it
        // begins off screen.
        if (fromEdge) {
            int edge = screenWidth > screenHeight ? screenWidth : screenHeight;
            startX = edge + widthCode;
        }
        entry[6] = startX;
        entry[7] = entry[6];
        entry[5] = Tools.randomRange(circleRadiusA, circleRadiusB);
        // Returns the far end. Example: base 0, random offset 10 and widthCode 40 give a start of
        // 30 and a return of 50.
        int endX = startX + (widthCode >> 1);
        decayRecoil();
        return endX;
    }

    // Keeps the last keys pressed and unlocks a flag when '#', a digit and then '5' are entered
    private static void detectKeyCode(int keyCode) {
        if (!drawingScene) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean shift = false;
        if (hardMode) {
            if (now - Tools.lastKeyTime > 1000) {
                shift = true;
            }
        } else {
            if (now - Tools.lastKeyTime > 1000) {
                shift = true;
            }
        }
        // History shifts only when more than a second has passed since Tools.lastKeyTime, so quick
        // repeats are not added.
        if (shift) {
            for (int j = 0; j < keyHistory.length - 1; j++) {
                keyHistory[j] = keyHistory[j + 1];
            }
            keyHistory[keyHistory.length - 1] = keyCode;
        }
        Tools.cheatState = 0;
        // cheatState is rebuilt from the whole history on every call. Only slot 1 picks the digit
        // ('2', '7', '8' or '9' select cheatFlags 0 to 3); once it is set, slots 2 and 3 leave it
        // alone.
        for (int j = 0; j < keyHistory.length; j++) {
            switch (j) {
                case 0:
                    if (keyHistory[j] == 35) {
                        Tools.cheatState = 1;
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    if (Tools.cheatState == 1) {
                        switch (keyHistory[j]) {
                            case 50:
                                Tools.cheatState = 10;
                                break;
                            case 55:
                                Tools.cheatState = 11;
                                break;
                            case 56:
                                Tools.cheatState = 12;
                                break;
                            case 57:
                                Tools.cheatState = 13;
                                break;
                            default:
                                Tools.cheatState = 0;
                                break;
                        }
                    }
                    break;
                case 4:
                    // Tests the key just passed in, not a stored slot, so the flag is set at the
                    // moment '5' is pressed.
                    if (Tools.cheatState >= 10 && keyCode == 53) {
                        Tools.cheatFlags[Tools.cheatState - 10] = true;
                        Tools.cheatState = 0;
                    }
                    break;
            }
        }

    }

    private static void recordBestTime() {
        // 0 means no time yet; otherwise only a shorter time replaces it.
        if (elapsedAt[selectedIndex] == 0 || elapsedAt[selectedIndex] > elapsedTotal) {
            elapsedAt[selectedIndex] = elapsedTotal;
        }
        // The record is saved only when playerCount strictly beats bonusTarget.
        if (playerCount <= bonusTarget) {
            return;
        }
        bonusTarget = playerCount;
        Tools.saveRecord("NLTRAF_rec");
        compactMode = true;
    }


    private static boolean setClipRect(Graphics graphics, int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH) {
        // Off-screen rectangles are rejected first; the rest is cut to the clip area, and the
        // Graphics clip changes only when true is returned. Example: x=-10, w=30, clipX=0 give
        // x=0, w=20.
        if (x >= screenWidth || y >= screenHeight || x + w < 0 || y + h < 0) {
            return false;
        }
        if (x < clipX) {
            w -= clipX - x;
            x = clipX;
        }
        if (y < clipY) {
            h -= clipY - y;
            y = clipY;
        }
        if (x + w > clipX + clipW) {
            w = clipX + clipW - x;
        }
        if (y + h > clipY + clipH) {
            h = clipY + clipH - y;
        }
        if (w > 0 && h > 0) {
            graphics.setClip(x, y, w, h);
            return true;
        }
        return false;
    }

    private static void adjustCursor() {
        int total = columnCount2 * rowCount * bonus;
        // Steps the cursor back one cell for each position from its current index down to
        // slotCount, so it ends on the last valid slot. Example: 4 columns, header 2, row 3, total
        // 0, slotCount 10 gives index 11, two steps back, and row 1, which is index 9.
        for (int pos = headerHeight * columnCount2 + rowHeight + total; pos >= slotCount; pos--) {
            rowHeight--;
            if (rowHeight < 0) {
                rowHeight = columnCount2 - 1;
                headerHeight--;
                // Keeps the header row at 0 even if more steps are asked for.
                if (headerHeight < 0) {
                    headerHeight = 0;
                }
            }
        }
    }

    private static boolean matchChar(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (ignoreCase) {
            if (first >= 'A' && first <= 'Z' && second >= 'a' && second <= 'z' && (first - 'A') == (second - 'a')) {
                return true;
            }
            if (first >= 'a' && first <= 'z' && second >= 'A' && second <= 'Z' && (first - 'a') == (second - 'A')) {
                return true;
            }
            // Covers only the 32-letter Cyrillic blocks U+0410..U+042F and U+0430..U+044F, so
            // U+0401 and U+0451 match only themselves.
            if (first >= '\u0410' && first <= '\u042f' && second >= '\u0430' && second <= '\u044f' && (first - '\u0410') == (second - '\u0430')) {
                return true;
            }
            if (first >= '\u0430' && first <= '\u044f' && second >= '\u0410' && second <= '\u042f' && (first - '\u0430') == (second - '\u0410')) {
                return true;
            }
        }
        return false;
    }

    private static void printLines(String[] lines) {
        Settings.setLines(lines);
    }

    private static boolean loadSprite(int index) {
        // The array is created lazily with spriteSlots entries; index must be below that.
        if (spriteImages == null) {
            spriteImages = new Image[spriteSlots];
        }
        String prefix = Tools.decodeString(boxSizes);
        try {
            spriteImages[index] = Tools.loadImage(prefix + index + Tools.decodeString(imageSuffix));
            if (ready) {
                System.out.println("spr_f_" + index);
            }
        } catch (OutOfMemoryError ex) {
            return false;
        }
        return spriteImages[index] != null;
    }

    private static void loadSpriteQuietly(int index) {
        if (spriteImages == null) {
            spriteImages = new Image[spriteSlots];
        }
        String prefix = Tools.decodeString(boxSizes);
        try {
            spriteImages[index] = Tools.loadImage(prefix + index + Tools.decodeString(imageSuffix));
            if (ready) {
                System.out.println("spr_n_" + index);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Without a break the last matching index wins. If the value is absent the same array comes
     * back; otherwise a new one, one shorter, with the count in slot 2 lowered.
     */
    private static int[] removeIndex(int[] entries, int value) {
        int found = -1;
        for (int j = 4; j < entries.length; j++) {
            if (entries[j] == value) {
                found = j;
            }
        }
        if (found == -1) {
            return entries;
        }
        int[] result = new int[entries.length - 1];
        System.arraycopy(entries, 0, result, 0, found);
        result[2]--;
        System.arraycopy(entries, found + 1, result, found, result.length - found);
        return result;
    }

    private static void waitRemaining(long target, long now) {
        // Sleeps only when behind target; an interrupt ends the wait early.
        if (now < target) {
            try {
                Thread.sleep(target - now);
            } catch (Exception ex) {
                return;
            }
        }
    }

    private static void resetState() {
        for (int j = 0; j < columnCount; j++) {
            elapsedAt[j] = 0L;
        }
        bonusTarget = 0;
        hasSave2 = false;
        for (int j = 0; j < collected.length; j++) {
            collected[j] = false;
        }
        attackPower = 0;
        healthStat = 0;
        bonusA = 0;
        bonusB = 0;
        hitCount = 0;
        luckStat = 0;
        bonusValue = 0;
        for (int j = columnCount - 1; j >= 0; j--) {
            cursorState[j] = 0;
        }
    }

    private static void clearImages() {
        bgImages = null;
        arrowImages2 = null;
        backgroundImage = null;
        backImage = null;
        cursorImages = null;
        arrowImages = null;
    }

    public static void releaseFont() {
        // The font bank used for drawing is never released.
        if (cursorBank == fontIndex) {
            return;
        }
        fonts[fontIndex] = null;
    }

    private static void releaseGraphics() {
        backdrop = null;
        cursorImage = null;
        hudImages = null;
        backgroundImage2 = null;
        entities = null;
        animFrames = null;
        circleImages = null;
        cornerImage = null;
        cursorImage2 = null;
        faraImages = null;
        digitImages = null;
        hiscoreImage = null;
        spriteImages = null;
        bgImages = null;
    }

    private static void clearTempImages() {
        hudImages = null;
        arrowImages2 = null;
    }

    private static boolean activateObject(int index) {
        if (isInUnlockList(entities[index][0])) {
            return false;
        }
        entities[index][10] = 0;
        entities[index][12] = 1;
        entities[index][13] = 0;
        entities[index][19] = 1;
        spawnEffect(entities[index]);
        // Slot 22 makes attackPower count each entity only once.
        if (entities[index][22] == 0) {
            attackPower++;
        }
        entities[index][22] = 1;
        selectedIndex2 = -1;
        imagesPending = false;
        switch (entities[index][0]) {

            case 1:
            case 2:
            case 3:
            case 4:
            case 34:

                changeScene(3);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:

                changeScene(5);
                break;
            case 26:

                changeScene(2);
                break;

            default:
                changeScene(1);
                break;

        }
        return true;
    }

    private static void drawScore(Graphics graphics) {
        if (!messageShown) {
            return;
        }
        if (bgImages == null) {
            return;
        }
        if (bgImages[0] == null) {
            return;
        }
        int x = panelDrawX - Tools.scaleValue(slideX);
        if (pageCounter > 0) {
            x += Tools.scaleValue(pageCounter) - slideTarget;
        }
        if (attemptsLeft >= 0) {
            fillRect(graphics, 0, screenHeight - panelHeight, screenWidth, panelHeight, 0, 153);
            int fontHeight = fonts[cursorBank].getHeight();
            int lineX = panelDrawX + cellMaxWidth + margin;
            int lineY = panelY - (textHeight >> 1) + (fontHeight >> 1);
            for (int j = 0; j < lineTotal; j++) {
                fonts[cursorBank].drawString(graphics, lines[j], lineX, lineY, 6);
            }
        }
        // Anchor 3 is HCENTER|VCENTER, so the image and number are centred on the same point.
        graphics.drawImage(bgImages[0], x + (cellMaxWidth >> 1), panelY, 3);
        drawNumberText(graphics, 1, currentLevel + "", x + (cellMaxWidth >> 1), panelY, 3);
    }

    private static void drawBar(Graphics graphics, int colorIndex, int x, int y) {
        int offset;
        if (backImage != null) {
            graphics.setClip(x, y, backSliceWidth, backHeight);
            offset = 0;
            // Moves to slice colorIndex in a horizontal strip. Example: index 2 with slices 16
            // wide gives offset 32. Anchor 20 is TOP|LEFT.
            for (int j = colorIndex - 1; j >= 0; j--) {
                offset += backSliceWidth;
            }
            graphics.drawImage(backImage, x - offset, y, 20);
            // Restores the full-screen clip for later drawing.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        offset = 0;
        // Used when there is no strip image; an index outside 0..2 fills black.
        switch (colorIndex) {
            case 0:
                offset = 8835063;
                break;
            case 1:
                offset = 14388007;
                break;
            case 2:
                offset = 7378845;
                break;
        }
        graphics.setColor(offset);
        graphics.fillRect(x, y, cellWidth, menuHeight);
    }
}
