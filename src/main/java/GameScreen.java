/*
 * Runs the whole game on one MIDP canvas and its own thread: run() shows the logo, cover, splash,
 * press-a-key and sound-question screens, then alternates between the main or in-game menu and the
 * play loop until exitRequested is set. Almost all state is static and shared by the screen loops,
 * the paint path and the key and pointer callbacks; each loop sets layoutMode and calls waitFrame,
 * which repaints synchronously, and drawScreen picks the drawing by layoutMode. Input arrives
 * asynchronously and is left in inputCode and the pointer fields, for the loops and the draw
 * methods to consume. In play, updateTick drives updateFrame, which refills, moves, spaces and
 * collides the car rows of entities, counts cars that leave and checks achievement goals; a crash
 * freezes traffic, saves, and after a countdown opens the game-over options. Settings, counters
 * and achievement flags persist through saveState and loadState in mirrored field order.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas subclass (through BaseCanvas) that is also the Runnable for gameThread; the constructor
 * creates that thread around this instance but does not start it, and run() is the body of the
 * whole game.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    /**
     * How many entries at the front of activeIndices are valid; rebuildActiveList recounts it
     * after every traffic update, and tap selection, key launches and drawing only look at that
     * many entries.
     */
    public static int activeCount;
    /**
     * Highest car type id; carTypeIds gets this many entries, and shuffleIds and moveSelection
     * draw type ids from 1 up to it.
     */
    public static int idCount;
    /**
     * Alpha of the black veil drawn over the logo, cover and sound-question screens: 0 leaves the
     * screen clear and 255 hides it, in which case drawScreen skips drawing those screens. fade()
     * steps it once per frame.
     */
    public static int fadeLevel;
    /**
     * One row of columnCount ints per car slot. Slot 0 is the type id (0 marks an empty slot), 1
     * and 2 the screen centre, 3 and 4 the frame size, 5 the cruising speed, 6 the distance still
     * to travel and 7 its last value, 8 the lane code and 9 its direction (lane code >> 1), 10 the
     * stop timer, 11 the crash mark, 12 and 13 smoke, 14 and 15 lights, 16 and 17 the refusal
     * sign, 18 pushed frames, 19 sent on, 20 a launch mark, 21 blink and 22 counted.
     */
    public static int[][] entities;
    /**
     * Extra pixels kept between consecutive cars in one lane, on top of their half lengths;
     * applySizeClass sets it per size class and propagateChains enforces it.
     */
    public static int carGap;
    /**
     * Indices of entities whose sprites are on or near the screen, as judged by isSpriteOnScreen;
     * refilled every update by rebuildActiveList.
     */
    public static int[] activeIndices;
    /**
     * Per type id, the frame-table index of its horizontal frame (column 0) and vertical frame
     * (column 1). frameIndexOf adds variant offsets to these: 5 gives the skid-mark frame and 10
     * the frame loaded for finalIds types.
     */
    public static int[][] typeSpriteBase;
    /**
     * Set from about-page flag 1; drawScreen then draws timing and memory read-outs, and the
     * sprite loaders print a line per sprite.
     */
    public static boolean showTimings;
    /**
     * Set from about-page flag 2; key 49 in play then also stops the sound before raising the
     * volume.
     */
    public static boolean debugStopKey;
    /**
     * When true, paint translates by offsetX2 and offsetY2, handleKey moves that view with the
     * a/d/s/w key codes, and onPointerEvent subtracts the same offsets from pointer positions.
     */
    public static boolean useOffset;
    /**
     * While true, playGameMusic returns at once and CMD_LOAD skips creating the sound player.
     */
    public static boolean active;
    /**
     * Top-left corner of the crossing, two cells left of and above the screen centre
     * (computeLayoutSizes), so the crossing spans four cells each way; placeItem puts every lane
     * on one of those rows or columns.
     */
    public static int boardLeft;
    public static int boardTop;
    /**
     * Copy of the eleven goal tables made by backupState, one row per goal group in achievement
     * order; updateTimers walks it in step with collected, so the row lengths must add up to
     * achievementCount.
     */
    public static int[][] backup;
    public static int currentLevel2;
    /**
     * Index of the secondary font in fonts; loadFont fills its slot lazily and releaseFont empties
     * it, so readers go through resolveFont, which falls back to mainFontIndex.
     */
    public static byte fontIndex;
    /**
     * Index of the font that is always present; text whose font may be absent falls back to it.
     */
    public static byte mainFontIndex;
    /**
     * Set when loading the first car sprites runs out of memory; every later loader in
     * reloadAllAssets then returns at once, leaving those images null.
     */
    public static boolean loadFailed;
    /**
     * Whether the music folder holds any tracks (loadMidiFlags); without them runMenu turns music
     * off and removes the music row.
     */
    public static boolean hasMusicTracks;
    /**
     * Whether any sound file was found; without it the sound question is skipped and the volume
     * rows are removed from both menus.
     */
    public static boolean soundAvailable = true;
    /**
     * Starts true; syncTouchControls replaces it with the canvas's pointer-event support, and only
     * a true result turns touchControls on.
     */
    public static boolean hasTouchScreen;
    /**
     * When false, the options record's absence leaves vibration off, and the vibration and touch
     * rows are removed from the menus.
     */
    public static boolean isFirstRun = true;
    /**
     * Side of one road cell in pixels: frame 1's height plus a margin that applySizeClass picks by
     * size class.
     */
    public static int cellSize;
    /**
     * Each of these final tables is passed to GameUtil.unpackString and the result used as a name:
     * spritePrefixKey for sprite files, frameTableKey for the frame table, aboutTextKey for the
     * about page, logoPathHead with imageSuffix for the logo, and coverKey, titleImageKey and
     * labelsKey for the cover, the title images and the label table.
     */
    public static final int[] spritePrefixKey;
    public static final int[] frameTableKey;
    public static final int[] aboutTextKey;
    public static final int[] logoPathHead;
    public static final int[] coverKey;
    public static final int[] titleImageKey;
    public static final int[] imageSuffix;
    public static final int[] labelsKey;
    /**
     * Link text from DeviceHelper; when it is not null runMenu inserts row 28 in the main list,
     * and openUrl hands it to platformRequest.
     */
    public static String message;
    /**
     * Number of achievements; collected, achievementIcons and the options record are sized by it,
     * and it must equal the total length of the eleven goal tables backupState copies: 12 + 4 + 4
     * + 6 × 4 + 1 + 3 = 48.
     */
    public static int achievementCount;
    /**
     * Count of true entries in collected, recomputed by countUnlocked; shown in the reminder panel
     * and on the game-over options.
     */
    public static int achievedCount;
    /**
     * Ints per entity row; slots 0 to 22 are in use, so it must stay at least 23.
     */
    public static int columnCount;
    /**
     * Number of digit strips: cifri (index 0, the score) and cifri2 (index 1, the record and
     * reminder count).
     */
    public static int digitImageCount;
    /**
     * Tracks found in the music folder and in the resource root by countSoundFiles, set together
     * in loadMidiFlags.
     */
    private static int musicFolderCount;
    private static int rootMusicCount;
    /**
     * Number of towns open to play; towns from this index on show a lock and cannot be chosen.
     * updateTimers raises it as per-town counters pass their thresholds, and it is saved in the
     * options record.
     */
    public static int bufferCapacity;
    /**
     * Frames in the refusal-sign strip; its width is divided by this and e[17] cycles below it.
     */
    public static int forbiddenFrameCount;
    /**
     * Number of context-button strips, loaded as knp_context1 to knp_context3.
     */
    public static int contextButtonCount;
    /**
     * Game-over option buttons (3, or 4 with a new record), set by buildMenuLabels.
     */
    public static int menuOptions;
    /**
     * Heading lines above the game-over options (2, or 3 with a new record).
     */
    public static int buttonIndex;
    /**
     * Number of lane codes: e[8] is drawn from 0 to gridSize - 1 and its direction is e[8] >> 1,
     * so 8 codes give four directions with two lanes each.
     */
    public static int gridSize;
    /**
     * Size of spriteImages; parseFrameTable raises it to one more than the highest sprite index in
     * the frame table.
     */
    private static int spriteCount;
    /**
     * True from a pointer press until resetRenderFlags sees tapDone after a frame, or until a
     * release finds the press already painted; isTouchDownIn and isHoldIn require it.
     */
    public static boolean touchActive;
    /**
     * Rows stacked in the soft0 image; softKeyHeight is its height divided by this.
     */
    public static int softRowCount;
    /**
     * Two counters, 0 for horizontal and 1 for vertical lanes, of ordinary cars created since the
     * last finalIds car on that axis; createEntry uses them to space special cars.
     */
    public static int[] counters;
    /**
     * Left and right page arrows of the achievements screen; an out-of-memory error drops both.
     */
    public static Image[] arrowImages;
    /**
     * aback strip of three cell backgrounds side by side (unlocked, cursor, locked);
     * backSliceWidth is one slice and backHeight its height.
     */
    public static Image backImage;
    public static int backHeight;
    public static int backSliceWidth;
    /**
     * In runAchievementsLoop achievementColumn is the cursor's column within a page (0 to
     * achievementColumns - 1), achievementRow its row (0 to achievementRows - 1) and achievementPage
     * the page (0 to pageCount - 1).
     */
    public static int achievementColumn;
    public static int achievementRow;
    /**
     * One flag per achievement, true once earned; saved in the options record, and any true entry
     * is never checked again by updateTimers.
     */
    public static boolean[] collected;
    /**
     * Cars of any type that left the screen, counted by collectExpired.
     */
    public static int passedCount;
    /**
     * Cars the player sent on, counted once per car by sendCarOn through e[22].
     */
    public static int sentOnCount;
    /**
     * Cars of type 36 that left the screen; collectExpired counts type 27 in kind3Passed, 28 in
     * kind1Passed, 35 in kind4Passed, 33 in kind5Passed and 34 in kind6Passed.
     */
    public static int kind2Passed;
    public static int kind3Passed;
    /**
     * Per-town counters of cars let through: play in town i adds to entry i + 1, and updateTimers
     * compares entry j with extraState[j] to open town j. With the defaults, 500 cars in town 0
     * open town 1 and 1000 in town 1 open town 2.
     */
    public static int[] cursorState;
    public static int kind1Passed;
    public static int kind4Passed;
    public static int kind5Passed;
    public static int kind6Passed;
    /**
     * Achievement cells per page, 4 × 3 = 12; layoutAchievements derives achievementsPerPage and
     * pageCount from these.
     */
    public static int achievementColumns;
    public static int achievementRows;
    public static int cursorColumn;
    public static int cursorRow;
    public static int selectedLevel;
    public static int unlockedLevel;
    public static int levelScore;
    public static int levelTime;
    public static int cellFillHeight;
    /**
     * Marks drawn on achievement cells: index 0 is aok for earned, index 1 alock for locked; the
     * town lists reuse index 1 for locked towns.
     */
    public static Image[] okLockImages;
    public static int okLockMaxHeight;
    public static int okLockMaxWidth;
    /**
     * Horizontal gap between achievement cells, an equal share of the width left over; iconGapY is
     * half of it.
     */
    public static int iconGapX;
    public static int iconGapY;
    /**
     * Left and top of the achievement grid on screen, computed by layoutAchievements.
     */
    public static int gridLeft;
    public static int gridTop;
    public static int gridWidth;
    public static int gridHeight;
    /**
     * Left edge and top of the page-dot row under the achievement grid.
     */
    public static int pageLeft;
    public static int pageTop;
    /**
     * Left edges of the left and right page arrows, one iconGapX beyond the dot row on each side.
     */
    public static int arrowLeftX;
    public static int arrowRightX;
    public static int cellFillWidth;
    public static int lockWidth;
    public static int lockHeight;
    public static int pageDotWidth;
    public static int pageDotHeight;
    /**
     * Page of the achievements screen on view, 0 to pageCount - 1.
     */
    public static int achievementPage;
    public static Image[] pageDotImages;
    /**
     * Achievement pages: (48 + 12 - 1) / 12 = 4 with the defaults.
     */
    public static int pageCount;
    public static int achievementsPerPage;
    public static int[] levelStars;
    public static int menuItemCount;
    public static int menuSelection;
    public static int keyCount;
    public static int menuLeft;
    public static String titleText;
    public static int titleX;
    public static int titleY;
    public static int titleWidth;
    /**
     * Wrapped lines of the reminder panel and how many there are, built by updateMessage and drawn
     * by drawUnlockedPanel.
     */
    public static String[] lines;
    public static int lineTotal;
    /**
     * Town unlock thresholds, the last goal group: entry 0 is 0 so its achievement is earned at
     * once, entries 1 and 2 are the cars needed in the previous town.
     */
    public static int[] extraState;
    /**
     * Achievement texts from the t_ach table: entry 0 is the screen title and entry i + 1 the text
     * of achievement i, with the table's lines joined by CR LF.
     */
    public static String[] achievementNames;
    /**
     * Raw achievement table, kept only while loadAchievements builds achievementNames.
     */
    public static String[][] achievementData;
    public static String[][] creditPages;
    /**
     * Wrapped text of the achievement pop-up and its line count, built by openLevel.
     */
    public static String[] popupLines;
    public static int lineCount;
    /**
     * Achievement icons a0 to a47 by achievement index; the play screens keep only slot 0, which
     * the reminder panel draws.
     */
    public static Image[] achievementIcons;
    public static int iconMaxHeight;
    public static int iconMaxWidth;
    /**
     * How many more times the reminder panel shows its text; it starts at 3, and once below 0 only
     * the icon slides in.
     */
    public static int attemptsLeft;
    /**
     * Car types in play: finalIds first, then the other ids shuffled; loadCellImagesA drops types
     * whose sprite did not load, and pickRandomId draws from it.
     */
    public static int[] carTypeIds;
    /**
     * Sprite index lists per screen for loadSpriteGroup; all twelve are empty, so those calls only
     * replace spriteImages with a new array.
     */
    public static int[][] spriteGroups;
    /**
     * Special car types that cannot be stopped or sent on; they get lights (e[14]) and a refusal
     * sign when tapped.
     */
    public static int[] finalIds;
    /**
     * Cars stand still until this is set, 1300 ms after the first running tick of a game
     * (updateTick).
     */
    public static boolean inputHeld;
    /**
     * Set when a tap or key stops a moving car; 150 ms later updateSelection plays effect 0,
     * unless sendCarOn cleared it first.
     */
    public static boolean imagesPending;
    /**
     * True while the reminder panel is sliding in, held or sliding out.
     */
    public static boolean messageShown;
    /**
     * True while an achievement pop-up is up; openLevel defers other achievements until tickRetry
     * clears it.
     */
    public static boolean busy;
    /**
     * Ends the main loop in run(); set by exit choices and fatal load failures.
     */
    public static boolean exitRequested;
    /**
     * Whether the current game has had its first running tick, which plays the start sound and
     * starts the 1300 ms wait.
     */
    public static boolean started;
    /**
     * True while a loading routine runs its own progress bar, so nested loaders reuse it instead
     * of opening another.
     */
    public static boolean loading;
    public static boolean musicOn;
    /**
     * Game-over state: set by buildMenuLabels once the crash countdown ends; keys then move
     * through the options instead of steering cars.
     */
    public static boolean gameOver;
    /**
     * True while the about page is open; only then does trackCheatKeys record keys.
     */
    public static boolean aboutPageOpen;
    /**
     * Result of the town choice: true when it was left with a back key.
     */
    public static boolean townSelectCancelled;
    /**
     * Set by resetSession for a town whose how-to-play text has not been shown; buildPanelText
     * shows it on the next tick and clears it.
     */
    public static boolean inputLocked;
    /**
     * Set by a crash; updateFrame then stops moving and checking traffic.
     */
    public static boolean frozen;
    /**
     * Touch controls chosen: picks the touch variants of help, press-a-key and how-to-play texts;
     * saved in the options record.
     */
    public static boolean touchControls;
    /**
     * Whether translucent fills blend here; when false fade() returns at once and skid marks are
     * drawn opaque.
     */
    public static boolean alphaSupported;
    /**
     * True while any title image is still sliding in; waitForIntro keeps the cover up until
     * decayHits clears it.
     */
    public static boolean titlesSliding;
    /**
     * Set by keyPressed so that isKeyRepeatReady answers true once for every fresh press.
     */
    public static boolean keyHeld;
    public static boolean suspended;
    /**
     * Per soft button, set when its press animation finished; tryAcquireKey consumes it to let the
     * re-queued key through.
     */
    public static boolean[] pressedButtons;
    /**
     * Turns on the type and direction cursor kept in cursorData; moveSelection and
     * initCursorPosition do nothing while it is false.
     */
    public static boolean flagG;
    /**
     * Whether totalMemory has been sampled; the read-out samples it once.
     */
    public static boolean totalMemoryRead;
    public static boolean newRecord;
    public static boolean cursorVisible;
    /**
     * Goal for all cars let through, the tenth goal group.
     */
    public static int[] passedGoals;
    public static Image backgroundImage;
    /**
     * Frames left of the score blink that starts when the score passes the record;
     * drawScoreAndRecord counts it down.
     */
    public static int blinkTimer;
    /**
     * Length of the score blink in frames.
     */
    public static int bonusY;
    /**
     * Fixed-point upward offset of the score column; updateBarHeight sets it to the column's full
     * height and drawScoreAndRecord eases it to 0, so the column slides down into view.
     */
    public static int barHeight2;
    /**
     * Key checks since the last press; isKeyRepeatReady repeats once this passes 6.
     */
    public static int keyRepeatCount;
    /**
     * Fixed-point offset by which the reminder icon is still left of its place while sliding in;
     * eased to 0 by updateMessage.
     */
    public static int slideX;
    /**
     * Fixed-point slide-out progress of the reminder panel: set to slideTarget when the hold time
     * ends and eased to 0, which ends the message.
     */
    public static int pageCounter;
    /**
     * Width in pixels the reminder icon slides: the icon plus a pad on each side.
     */
    public static int slideTarget;
    /**
     * Ticks left of the achievement pop-up; reaching 0 clears busy and the icon cache.
     */
    public static int retryTimer;
    /**
     * Frame of the crash animation to draw next, or -1 when none runs.
     */
    public static int explosionFrame;
    /**
     * Cars created since the last gap tightening; decayRecoil tightens every comboInterval cars.
     */
    public static int comboTicks;
    public static int comboInterval;
    /**
     * Blink cycle of the press-a-key text: drawn when above 5, reset after 20, and -1 hides the
     * box.
     */
    public static int tickCounter;
    /**
     * Ticks counted while no menu is open, including after game over.
     */
    public static int elapsedTicks;
    /**
     * Ticks left between a crash and the game-over options; while positive the game clock and
     * movement pause.
     */
    public static int countdown;
    /**
     * Fixed-point offset pushing the bottom bar below the screen; decayFlash eases it to 0.
     */
    public static int bottomOffset;
    /**
     * Fixed-point slide offsets of the three title images, eased to 0 by decayHits.
     */
    public static int[] titleSlideOffsets;
    /**
     * Per soft button (0 left, 1 right), frames left of its press animation; updateCooldowns
     * counts them down and re-queues the key at 0.
     */
    public static int[] cooldowns;
    /**
     * Spacing between newly created cars: createEntry leaves a random gap from barSizeC to
     * barSizeA behind the previous car. computeLayoutSizes sets A to B and C to D, and decayRecoil
     * then shrinks A down to barSizeD and C down to 0, so traffic gets denser during a game.
     */
    public static int barSizeA;
    public static int barSizeB;
    public static int barSizeC;
    public static int barSizeD;
    /**
     * Light strips for finalIds cars: index 0 for horizontal and 1 for vertical cars, four frames
     * each.
     */
    public static Image[] headlightImages;
    public static int[] headlightHeights;
    public static int[] headlightWidths;
    /**
     * Ticks a car stays stopped after being stopped; activateItem adds any extra time on top.
     */
    public static int frameBase;
    /**
     * Entity picked by the last touch, or -1; swipes act on it and sendCarOn resets it.
     */
    public static int touchedCar;
    /**
     * Range of cruising speeds given to new cars (createEntry), computed from the shorter screen
     * side; a sent-on car moves at twice circleRadiusB.
     */
    public static int circleRadiusB;
    public static int circleRadiusA;
    /**
     * Per-size-class values set by applySizeClass.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Goals for cars sent on, the third goal group; the kind goals below are the per-type pass
     * goals in the order of groups 4 to 9.
     */
    public static int[] sentOnGoals;
    public static int[] kind2Goals;
    public static int[] kind3Goals;
    /**
     * Up to ten fading skid marks: [0] ticks left, [1] and [2] position, [3] frame index, [4]
     * alpha; created lazily by updateEffects and filled by spawnEffect.
     */
    public static int[][] effectSlots;
    public static int[] kind1Goals;
    public static int[] kind4Goals;
    public static int[] kind5Goals;
    public static int[] kind6Goals;
    /**
     * Touch-circle frames: set 0 after a tap that hit a car, set 1 after a miss, six frames each.
     */
    public static Image[][] circleImages;
    /**
     * Touch feedback: [0] and [1] position, [2] frame (-1 hidden) and [3] which circle set.
     */
    public static int[] touchCircle;
    /**
     * Smoke strip for the main menu, with the random gaps placed between its repeats.
     */
    public static Image smokeImage;
    /**
     * Scroll sign (±1) and step of the menu smoke, picked by setScrollDirection; originX is its
     * fixed-point position.
     */
    public static int scrollSpeed;
    public static int[] smokeGaps;
    public static int scrollDir;
    public static int originX;
    /**
     * Menu table of the in-game menu, in the same row format as menuItems; runMenuLoop writes
     * current settings into its choice rows and prunes rows.
     */
    private static int[][] gameMenuItems;
    /**
     * True while the in-game menu is open; drawing of the game continues behind it, updates stop.
     */
    public static boolean gameMenuOpen;
    /**
     * Widest in-game menu label, measured by loadAchievements; sizes the in-game menu.
     */
    public static int gameMenuTextWidth;
    public static int menuParent;
    /**
     * Size of one digit in each digit strip: width is the strip width over 10.
     */
    public static int[] digitHeights;
    public static Image[] digitImages;
    public static int[] digitWidths;
    /**
     * Town chosen on the town screen (0 to bufferSize - 1); picks the town image, the per-town
     * counters and best time, and shrinks the car gaps in computeLayoutSizes.
     */
    public static int selectedIndex;
    /**
     * Difficulty setting as written into the menus' choice rows and saved in the options record.
     */
    public static int difficulty;
    /**
     * Highlighted game-over option.
     */
    public static int menuCursor;
    /**
     * Padding inside soft-key and bottom bars when they are sized from the font.
     */
    public static int cellPadding;
    /**
     * General margin; applySizeClass replaces the default by size class.
     */
    public static int padding;
    /**
     * Flag obtained from DeviceHelper.resolvePauseFlag; it adds main-menu row 27, ends games
     * through DeviceHelper.isInterrupted, stops town unlocks and changes the game-over confirm
     * action.
     */
    public static boolean extraBonus;
    /**
     * Crash animation frames; one failed allocation leaves it null.
     */
    public static Image[] explosionFrames;
    public static int explosionX;
    public static int explosionY;
    /**
     * Bitmap fonts from GameUtil.setup; slot mainFontIndex always loaded, slot fontIndex loaded
     * and dropped as screens need.
     */
    public static TextFont[] fonts;
    public static Font defaultFont;
    /**
     * Last sampled free memory for the timing read-out.
     */
    public static long freeMemory;
    /**
     * Graphics of backBuffer, created once when paint first needs it.
     */
    public Graphics bufferGraphics;
    /**
     * Keeps the inner play loop in run() going; menus and crashes clear it.
     */
    public static boolean gameRunning;
    public static int frameSkip;
    /**
     * Whether the screen is wider than high, recomputed every waitFrame; changes list layouts.
     */
    public static boolean landscape;
    /**
     * Height of the reminder panel strip: the icon plus padding, or the text plus padding when
     * taller.
     */
    public static int panelHeight;
    public static int textHeight;
    /**
     * Height of the achievement pop-up: its text or icon, whichever is taller, plus a margin on
     * each side.
     */
    public static int panelHeight2;
    public static int panelTextHeight;
    /**
     * Size of the pop-up's icon, 0 when the icon did not load.
     */
    public static int pictureHeight;
    private static int screenHeight;
    private static int centerY;
    /**
     * Stage written to the continue record; resetSession sets it to defaultStage.
     */
    public static int savedStage;
    /**
     * Score of the current game: one point per car let through, capped at maxScore.
     */
    public static int score;
    /**
     * Play time of the current game in ms, accumulated by advanceTimers.
     */
    public static long gamePlayMs;
    /**
     * Shortest game time per town, 0 meaning none yet.
     */
    public static long[] bestTimes;
    public static Image hiscoreImage;
    /**
     * Margin of the score column, half a digit width of the main font.
     */
    public static int barPadding;
    /**
     * Achievement shown in the pop-up.
     */
    public static int iconIndex;
    /**
     * Which entry of smokeGaps follows the smoke strip currently on view.
     */
    public static int smokeGapIndex;
    public static int menuAnchorX;
    /**
     * New-record state after a crash: adds a heading and an option to the game-over list.
     */
    public static boolean compactMode;
    /**
     * The pending key or action code; keyPressed, soft buttons and taps write it and the loops
     * clear it once handled, often leaving it set when a key is not yet allowed.
     */
    public static int inputCode;
    /**
     * The last five keys pressed on the about page, oldest first.
     */
    public static int[] keyHistory;
    /**
     * keyConsumed marks that the loop has looked at inputCode; keyReleased marks a key released
     * before that, so the loop clears it after one use.
     */
    public static boolean keyConsumed;
    public static boolean keyReleased;
    /**
     * First sound number that is not an effect: the menu track, with in-game tracks numbered after
     * it.
     */
    public static int menuTrack;
    /**
     * Frame table record widths: set by parseFrameTable when y, then also x, need two bytes.
     */
    public static boolean twoByteX;
    public static boolean twoByteY;
    /**
     * Town of the previous game, -1 before the first; a change may start the how-to-play text.
     */
    public static int lastStageId;
    /**
     * Record at game start, shown next to the score all game.
     */
    public static int recordAtStart;
    public static int keyDelay;
    /**
     * Packed name of the image under the splash bar, unpacked by playSplash.
     */
    public int[] splashName = {1818492928};
    /**
     * Loading-bar strips; loadWidth is a third of a strip's width and footerHeight its height.
     */
    public static Image[] loadImages;
    public static int footerHeight;
    public static int loadWidth;
    /**
     * Image under the splash bar, held only while playSplash runs.
     */
    public Image loadingImage;
    /**
     * Logo image and its size clamped to the screen, held only during initLogo.
     */
    private static Image logoImage;
    private static int logoHeight;
    private static int logoWidth;
    /**
     * Splash bar state: splashWidth the width to grow to, splashStep the fixed-point step,
     * splashPos the fixed-point width, splashFrame the step count that picks the command.
     */
    public int splashWidth;
    public int splashStep;
    public int splashPos;
    public int splashFrame;
    /**
     * 1 while the menu cars slide in, -1 while they slide out.
     */
    public static int carsDirection;
    /**
     * Fixed-point horizontal offsets of the three menu cars.
     */
    public static int[] carSlideOffsets;
    /**
     * Menu car images main_car1 to main_car3.
     */
    public static Image[] carImages;
    /**
     * Car slots in play, the rows of entities.
     */
    public static int entityCount;
    /**
     * Blink length in ticks given to a car that was pushed until it stopped.
     */
    public static int blinkTick;
    /**
     * Number of towns: the town list length, the size of bestTimes and cursorState, and the rows
     * in l0.
     */
    public static int bufferSize;
    /**
     * Stage value given to every new session.
     */
    public static int defaultStage;
    /**
     * Score cap applied each tick.
     */
    public static int maxScore;
    /**
     * True while the main menu is up; run() calls runMenu while it is set.
     */
    public static boolean menuActive;
    /**
     * Widest main menu label, measured in loadAchievements; sizes the main menu.
     */
    public static int mainMenuTextWidth;
    /**
     * Menu-car slide state: directionX is the direction and directionY a fixed-point offset eased
     * by updateShake.
     */
    public static int directionX;
    public static int directionY;
    /**
     * Menu button strips: mmenu0 is a 3 × 3 grid of caption-button cells, mmenu1 a column of two
     * cells.
     */
    public static Image[] buttonImages;
    /**
     * Cell size of each buttonImages strip.
     */
    public static int[] cellHeights;
    public static int[] cellWidths;
    /**
     * Main menu table read by GameUtil.openMenu; runMenu writes current settings into index 2 of
     * choice rows and adds or removes child ids with insertIndex and removeIndex.
     */
    private static int[][] menuItems;
    /**
     * True while the canvas is hidden; waitFrame then skips painting and sounds do not start.
     */
    public static boolean hidden;
    /**
     * In-game track, picked at random from firstGameTrack to lastGameTrack.
     */
    public static int gameTrack;
    public static int lastGameTrack;
    public static int firstGameTrack;
    /**
     * Font used by the sound question and the press-a-key text.
     */
    public static int questionFontIndex;
    public static int pressKeyFontIndex;
    /**
     * Bottom bar image nl, slid up by bottomOffset.
     */
    public static Image bottomImage;
    /**
     * Images obn0 and obn1 of the splash screen, held only while it runs.
     */
    public static Image[] optionIcons;
    /**
     * Set after every drawn frame and cleared by a press; a release that finds it set counts as a
     * release of an already painted press.
     */
    public static boolean touchCancelled;
    /**
     * Cover image behind the intro screens, dropped once the main menu starts.
     */
    public static Image coverImage;
    /**
     * Three title images: two halves sliding in from the sides and one sliding down.
     */
    public static Image[] titleImages;
    /**
     * Screen size class 0 to 4, chosen from the frame table by applySizeClass.
     */
    public static byte sizeClass;
    /**
     * Margin inside the pop-ups, a quarter digit width.
     */
    public static int infoMargin;
    /**
     * Which screen is up. drawScreen picks the drawing by it and each modal loop runs while it
     * keeps that loop's value: 1 menu, 2 game, 3 sound question, 4 cover, 5 progress bar, 6 town
     * choice, 8 press-a-key text, 12 text page, 13 info lines, 14 wait message, 15 logo and
     * splash, 16 splash screen, 17 overlay, 18 achievements. Several loops end when it is set to
     * 0.
     */
    public static byte layoutMode;
    /**
     * Pause button image for the bottom-right corner.
     */
    public static Image cornerImage;
    /**
     * Set by the first pointer event after a painted release; an event while it is false is
     * treated as a press.
     */
    public static boolean pointerSeen;
    /**
     * One-frame flags for a pointer press and release; resetRenderFlags clears them after each
     * drawn frame.
     */
    public static boolean pointerPressed;
    public static boolean pointerReleased;
    /**
     * Refusal-sign strip and the size of one frame.
     */
    public static Image forbiddenImage;
    public static int forbiddenHeight;
    public static int forbiddenWidth;
    /**
     * Context-button strips: [0] normal, [1] selected, each a three-column strip.
     */
    public static Image[] contextButtonImages;
    /**
     * Height of a context button; when no strip loaded it falls back to two lines of text.
     */
    public static int contextButtonHeight;
    public static int contextButtonWidth;
    /**
     * Best score, saved in the options record and in its own record.
     */
    public static int recordScore;
    /**
     * Game-over option texts and the widest of them plus padding.
     */
    public static String[] optionLabels;
    public static int optionButtonWidth;
    /**
     * Headings above the game-over options.
     */
    public static String[] menuLabels;
    /**
     * Set by a release of a press that was not painted yet; resetRenderFlags then ends the touch
     * after the frame.
     */
    public static boolean tapDone;
    /**
     * Wrapped text of the orientation notice, built on first need.
     */
    public String[] rotateMessageLines;
    /**
     * Own back buffer used when bufferMode is 1.
     */
    public Image backBuffer;
    /**
     * -1 until paint decides, 0 to draw directly, 1 to draw through backBuffer.
     */
    public int bufferMode;
    /**
     * Town list images l0 to l3; l0 holds one row per town.
     */
    public static Image[] letterImages;
    /**
     * Pulse value that updatePulse swings between effectStartX and effectDuration by effectSpeed
     * per step.
     */
    public static int highlightLevel;
    public static int pulseStep;
    public static int effectDuration;
    public static int effectStartX;
    public static int pulseIndex;
    public static int effectSpeed;
    /**
     * Lock inset from the right of a town row, a sixteenth of its width.
     */
    public static int menuPadding;
    public static int menuSpacing;
    /**
     * Height of one town row (l0 height / bufferSize) and the width of l0.
     */
    public static int itemHeight;
    public static int itemOffset;
    /**
     * Top of the first town row in computeListLayout's layout.
     */
    public static int menuAnchorY;
    /**
     * Title box of the town choice; 0 height when the towns need its space.
     */
    public static int menuBoxHeight;
    public static int menuBoxY;
    /**
     * Adds main-menu row 43 when DeviceHelper reports net access.
     */
    public static boolean extraOption;
    /**
     * Bytes per frame-table record, widened by parseFrameTable when needed.
     */
    private static int frameStride;
    /**
     * Slot passed to the continue record, taken from getLayoutMode.
     */
    private static int savedCode;
    /**
     * Slot passed when the options record is opened or written.
     */
    private static int recordSlot;
    /**
     * Target frame time in ms of the play loop and the town choice.
     */
    private static long frameLimit;
    /**
     * Vertical offset added to pointer positions, shifted so the pointer stays on screen.
     */
    public static int listOffset;
    /**
     * Smoke strips per direction (left, up, right, down), eight frames each.
     */
    public static Image[] dimImages;
    public static int[] dimHeights;
    public static int[] dimWidths;
    /**
     * Soft-key strip soft0 with one row per label; softWidth is its width.
     */
    public static Image softImage0;
    /**
     * Pressed soft-key strip soft1; when it is present, soft buttons animate and key presses are
     * routed through tryAcquireKey.
     */
    public static Image backdrop;
    /**
     * Height of a soft key: one row of soft0, or a text line plus padding.
     */
    public static int softKeyHeight;
    public static int softWidth;
    public static int textBottom;
    public static int fontHeight;
    /**
     * Sound on; any positive volume means on.
     */
    public static boolean soundOn;
    /**
     * Volume 0 to 100 in steps of 10, shown in tens in the menus.
     */
    public static int soundVolume;
    /**
     * Resume state after hiding: hideNotify sets 1, showNotify raises 1 to 2, and resumeMusic
     * restarts music at 2 and sets 0; music only starts at 0.
     */
    public static int idleTicks;
    /**
     * Whether the how-to-play text has been shown; saved in the options record.
     */
    public static boolean sceneReady;
    /**
     * Frame table, one entry per frame: spriteHeights and spriteWidths2 the size, frameXs and
     * frameYs the position in its sprite image, frameOffsetX and frameOffsetY the drawing offset,
     * cellSpriteMap the sprite image index.
     */
    public static int[] spriteHeights;
    public static int[] spriteWidths2;
    public static int[] frameXs;
    public static int[] frameYs;
    public static Image[] spriteImages;
    public static int[] cellSpriteMap;
    public static int[] frameOffsetX;
    public static int[] frameOffsetY;
    public static long bonusInterval;
    public static long lastBonusTime;
    /**
     * True until run starts and before the canvas is ready; paint draws nothing while set.
     */
    public boolean destroyed;
    /**
     * Label table, indexed by row then entry.
     */
    public static String[][] labels;
    /**
     * When the last tap or key stopped a car, for the 150 ms delay of the stop sound.
     */
    public static long lastInputTime;
    /**
     * Idle clock for the reminder panel in ms; advanceTimers adds to it only while it is positive,
     * so 0 stops it and 1 starts it.
     */
    public static long idleMs;
    /**
     * Time left in ms to hold the reminder panel before it slides out.
     */
    public static long accumTime;
    /**
     * How long the reminder panel stays.
     */
    public static long holdDuration;
    /**
     * Per key direction, the double-press window: 0 idle, positive ms left, -1 expired and about
     * to act.
     */
    public static long[] cooldownMs;
    /**
     * Double-press window length in ms.
     */
    public static long cooldownReset;
    /**
     * Text groups of the overlay drawn by drawMainMenu.
     */
    public static String[][] subMenuText;
    /**
     * Heights of the overlay's two text groups, used to space it.
     */
    public static int[] gapHeights;
    /**
     * paintEnabled adds a reload row to the main list; extraMenuAlt picks row 31 instead of 15 for
     * it.
     */
    public boolean paintEnabled;
    public boolean extraMenuAlt;
    /**
     * Entity-shaped record of the type and direction cursor.
     */
    public static int[] cursorData;
    public static int selectedDirection;
    public static int selectedType;
    /**
     * The thread that runs run().
     */
    public static Thread gameThread;
    /**
     * Play time of all games in ms, saved in the options record.
     */
    public static long totalPlayMs;
    /**
     * Frame timings for the play loop and the read-out.
     */
    private static long frameElapsed;
    private static long lastRenderMs;
    private static long lastUpdateMs;
    /**
     * Play time accumulated since the last session reset.
     */
    public static long elapsedB;
    /**
     * Time of the first running tick of the game.
     */
    public static long lastFrameTime;
    /**
     * Goals for total play time in minutes, the first goal group.
     */
    public static int[] totalPlayGoals;
    /**
     * Time of the last press and release, for the tap duration test.
     */
    public static long pressTime;
    public static long releaseTime;
    /**
     * Goals for the play time of a single game, in minutes.
     */
    public static int[] gamePlayGoals;
    /**
     * Last time advanceTimers accounted for; 0 means restart the clock without counting.
     */
    private static long idleStart;
    private static long tickStart;
    private static long loadStart;
    private static long frameStart;
    private static long waitStart;
    private static long tickEnd;
    /**
     * Total memory sampled once for the read-out.
     */
    public static long totalMemory;
    /**
     * Background image of the chosen town.
     */
    public static Image townImage;
    /**
     * -1 until checked, then 1 when checkFlyPlatform matches; at 1 flushPendingActions returns at
     * once.
     */
    public int flyPlatform;
    /**
     * Set by handleKey after one view move and cleared on key release, so holding a key moves the
     * view only once.
     */
    public static boolean keyWaiting;
    /**
     * View offset applied by paint and subtracted from pointer positions.
     */
    public static int offsetX2;
    public static int offsetY2;
    /**
     * Cached result of checkAlphaSupport: -1 unknown, 0 no, 1 yes.
     */
    public int alphaSupport = -1;
    /**
     * Last effect played, which triggerEffect uses to decide whether to resume audio.
     */
    public static int lastEffect;
    /**
     * Pending vibration requests, handled and cleared by flushPendingActions at the next frame;
     * each kind has its own length.
     */
    public static boolean choiceBuzz;
    public static boolean lockedBuzz;
    public static boolean tapBuzz;
    public static boolean crashBuzz;
    /**
     * Vibration setting, saved in the options record.
     */
    public static boolean vibrationEnabled;
    /**
     * Width of the pop-up's icon and of its text.
     */
    public static int pictureWidth;
    public static int textWidth;
    private static int screenWidth;
    private static int centerX;
    /**
     * Left edge of the reminder icon when fully in.
     */
    public static int panelDrawX;
    /**
     * Current pointer position (pointerX, pointerY) and the position of the last press
     * (lastTouchX, lastTouchY).
     */
    public static int pointerX;
    public static int lastTouchX;
    /**
     * Vertical centre of the reminder panel.
     */
    public static int panelY;
    /**
     * Top of the progress bar of the loading screens.
     */
    public static int menuTop;
    /**
     * Fixed-point offset pushing the pop-up below its place, eased to 0 by drawTextLines.
     */
    public static int pageHeight;
    public static int pointerY;
    public static int lastTouchY;


	/**
	 * Commands run by handleCommand during the splash; playSplash passes its step count, so they
	 * run once each in numeric order on the first nine steps.
	 */
	private static final int CMD_SAVE = 0;

	private static final int CMD_LOAD = 1;

	private static final int CMD_SHOW_LOADING = 2;

	private static final int CMD_EMPTY_COMMAND = 3;

	private static final int CMD_MIDI_ON = 4;

	private static final int CMD_MIDI_OFF = 5;

	private static final int CMD_SOUND_ON = 6;

	private static final int CMD_SOUND_OFF = 7;

	private static final int CMD_NEXT_LOADING_SCREEN = 8;
    public static int[][] grid;
    public static int[][] tileSetGrid;
    public static int actionCode;
    public static boolean paintLocked;
    public static boolean needsInit = true;
    public static int entryLength;
    public static int barWidth;
    public static int laneCount;
    private static int spriteSlots;
    public static int groupCount;
    public static int animTick;
    public static int keyParam;
    public static int frameTick;
    public static int fileCounter;
    public static boolean animating;
    public static boolean drawingScene;
    public static int margin;
    public static Image cursorImage2;
    public static Image[] hudImages;
    public static Image cursorImage;
    public static boolean hasSave2;
    public static int[][] intTables;
    public static int stateValue;
    public static boolean enabled = true;
    public static int scrollOffset;
    public static int counterValue;
    public static String[] achievementTitles;
    public static int[] titleOffsets;
    public static int focusIndex;
    public static int iconPad;
    public static int textTotal;
    public static boolean headerHidden;
    public static int savedLevel;
    public static Image[] frameImages;
    public static int labelWidth;
    public static int iconGap;
    public static int[][] gameObjects;
    public static int framecounter;
    public static boolean soundPlaying;
    public static int boardX;
    public static int boardY;
    public static int[][] levelData;
    public static int lTime;
    public static byte titleFontIndex;
    public static int margin2;
    public static int objectDataSize;
    public static boolean flagR;
    public static int buttonWidth;
    public static int leftBtnWidth;
    public static boolean[] unlockedFlags;
    public static int extraCount;
    public static int autoPlayTime;
    public static int effectDelay;
    public static int tickCount;
    public static int stepCount;
    public static int holdTime;
    public static int waitTime;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int layoutOffset;
    public static int bgMaxWidth;
    public static boolean flagS;
    public static boolean flagZ;
    public static Image hudImage;
    public static int[] scrollStrips;
    public static boolean endFlag2;
    public static int furLvl;
    public static boolean quitRequested;
    public static boolean isRightAligned;
    public static int smokeIndex;
    public static int loadingBarHeight;
    public static int scrollSign;
    public static int listItemCount;
    public static boolean soundEnabled;
    public static int[] cellImgHeight;
    public static int[] cellImgWidth;
    public static int finalId;
    public static int bonusRate;

	public static int[][] numsTable;

	public static boolean gotoNext;

	public static boolean nextDown;

	public static int hiLevel;

	public static boolean nextUp;

	public static int loadMS;

	public static int loadS;

	public static int scoreLabelWidth;

	public static int boardScrollH;

	public static int currLevel;

	public static int menuBoardWidth;

	public static int overlayScroll;

	public static int animFrame;

	public static int minButtonHeight;

	public static int minButtonWidth;

	public static int hudY2;

	public static int hudMode;

	public static int bestScore;

	public static int hudY;

	public static int menuIndex;

	public static int colWidth;

	public static int barX;

	public static int barY;

	public static int[] percentages;

	public static int gapHeight;

	public static int cursorSlot;

	public static String headerText;

	public static int achievementIndex;

	public static String[][] textTable;

	public static int hintWidth;

	public static int hintMaxWidth;

	public static int contentBottom;

	public static boolean loading2;

	public static boolean alertShown;

	public static int scaledSoftHeight;

	public static int[] cardHeights;

	public static int removedCount;

	public static boolean inMenu;

	public static Image nlImage;

	public static Image helpImage;

	public static Image[] cardImages;

	public static Image pauseImage;

	public static int zapretHeight;

	public static int zapretWidth;

	public static int letterHeight;

	public static int letterWidth;

	public static Image softImage1;

	public static int softHeight;
	public static int spacing;
	public static boolean optionEnabled;
	public static boolean extraEnabled;
	public static int modeValue;
	public static int stepValue;
	public static boolean holdFlag;
	public static boolean pending;
	public static int nodeCount;
	public static int[] typeTable;
	public static int rowOffset;
	public static int tileCount;
	public static int carCount;
	public static int menuCount;
	public static int imageCount;
	public static int cardCount;
	public static int softKeyCount;
	public static String statusText;
	public static int textX;
	public static int textY;
	public static int[] lineSizes;
	public static String[][] achievementDesc;
	public static int cellMaxHeight;
	public static int[][] slots;
	public static int[] initialIds;
	public static boolean engineState;
	public static boolean selectionEnabled;
	public static boolean clearFlag;
	public static int pulseMax;
	public static int pulseMin;
	public static int pulseSpeed;
	public static Image overlayImage;
	public static int[] spriteWidths;
	public static int cursorX0;
	public static int cursorX;
	public static int cursorY0;
	public static int cursorY;
	public static int[][] mapData;
	public static boolean translateScreen;
	public static byte smallFontIndex;
	public static boolean screenLocked;
	public static boolean introShown;
	public static int bonusCounter;
	public static int stageNumber;
	public static boolean overlayVisible;
	public static Image panelImage;
	public static int animStep;
	public static int animId;
	public static int objectCount;
	public static int actionState;
	public static boolean highlightActive;
	public static boolean loadingResources;
	public static boolean pointerActive;
	public static boolean stageCleared;
	public static boolean dataLoaded;
	public static boolean bonusEnabled;
	public static Image titleImage;
	public static int stageId;
	public static TextFont[] textFonts;
	private static Image splashImage;
	private static int splashHeight;
	public int progressValue;
	public static boolean soundReady;
	public static int stageScore;
	public static boolean redrawAll;
	public static Image[] buttonImages2;
	public static byte softkeyLayout;
	public static boolean touchHeld;
	public static boolean touchMoved;
	public static boolean touchReleased;
	public static boolean autoHideOverlay;
	public static boolean hasNetAccess;
	public static int volumeLevel;
	public static boolean autoAdvance;
    public static int fadeAlpha;
    public static int gameMode;
    public static int[][] levelGrid;
    public static boolean soundLocked;
    public static int gameLevel;
    public static byte fallbackFontIndex;
    public static boolean musicSupported;
    public static boolean volumeSupported = true;
    public static boolean vibrationSupported = true;
    public static String extraLink;
    public static int highScore;
    public static int unlockedCount;
    public static int moveCount;
    public static int lastScore;
    public static int targetScore;
    public static boolean[] unlocked;
    public static int timeLeft;
    public static int timeLimit;
    public static int scrollX;
    public static int scrollY;
    public static int selection;
    public static int animationFrame;
    public static Image[] backgrounds;
    public static int cursorIndex;
    public static String[] descriptions;
    public static Image[] pictures;
    public static int[] shuffledIds;
    public static int[] fixedIds;
    public static boolean timerStarted;
    public static boolean infoShown;
    public static boolean paused;
    public static boolean musicEnabled;
    public static boolean redraw;
    public static boolean levelDone;
    public static boolean returnToMenu;
    public static boolean hintShown;
    public static boolean dragging;
    public static boolean altHelp;
    public static boolean fadeEnabled;
    public static boolean blocked;
    public static boolean[] flags;
    public static boolean shaking;
    public static boolean locked;
    public static boolean waiting;
    public static boolean dirty;
    public static int infoTimer;
    public static int touchTicks;
    public static int[][] effects;
    public static int[] lastPoint;
    public static boolean canContinue;
    public static boolean resumeAfterMenu;
    public static int menuFrame;
    public static Image[] panelImages;
    public static int menuWidth;
    public static Image[] sideImages;
    public static int[] menuItemSize;
    public static int musicId;
    public static Image[] bannerImages;
    public static byte screenMode;
    public static Image[] tileImages;
    public static int textTop;
    public static Image frameImage;
    public static int softkeyHeight;
    public static boolean volumeEnabled;
    public static int volume;
    public static String[][] texts;
    public static long unlockTime;
    public boolean showExtraMenu;
    public static boolean vibrationOn;
    private static int screenCenterX;

    static {
        // Statements here set defaults before any screen runs; loadState later replaces the
        // persisted ones.
        hasTouchScreen = true;
        hasMusicTracks = true;
        // 33 ms per frame as the target.
        frameLimit = 33L;
        // Default margin until applySizeClass picks one by size class.
        padding = 10;
        alphaSupported = true;
        // Statements in this block run in order. achievementCount must be set before collected and
        // recordSlot, which both size from it.
        achievementCount = 48;
        totalPlayMs = 0L;
        elapsedB = 0L;
        achievementColumns = 4;
        achievementRows = 3;
        collected = new boolean[achievementCount];
        selectedIndex = 0;
        // -1 differs from every town index, so the first resetSession always compares unequal.
        lastStageId = -1;
        // bufferSize sizes cursorState and bestTimes, so it must stay above both.
        bufferSize = 3;
        // Only the first town is open until updateTimers or loadState raises this.
        bufferCapacity = 1;
        sentOnCount = 0;
        kind1Passed = 0;
        kind2Passed = 0;
        kind3Passed = 0;
        kind4Passed = 0;
        kind5Passed = 0;
        kind6Passed = 0;
        passedCount = 0;
        cursorState = new int[bufferSize];
        // Minutes; updateTimers multiplies groups 0 and 1 by 60 to compare with seconds, so the
        // first goal is 180 s and the last 14400 s.
        totalPlayGoals = new int[]{3, 7, 10, 15, 20, 30, 45, 60, 90, 120, 180, 240};
        // Minutes of play within one game.
        gamePlayGoals = new int[]{3, 5, 7, 10};
        sentOnGoals = new int[]{100, 250, 500, 1000};
        kind1Goals = new int[]{10, 25, 50, 100};
        kind2Goals = new int[]{10, 25, 50, 100};
        kind3Goals = new int[]{10, 25, 50, 100};
        kind4Goals = new int[]{10, 25, 50, 100};
        kind5Goals = new int[]{10, 25, 50, 100};
        kind6Goals = new int[]{10, 25, 50, 100};
        // Goal for all cars let through.
        passedGoals = new int[]{1000};
        // Town thresholds; entry j is compared with cursorState[j].
        extraState = new int[]{0, 500, 1000};
        // Reminder hold time, 5 s.
        holdDuration = 5000L;
        // The reminder shows text on three occasions.
        attemptsLeft = 3;
        active = false;
        titlesSliding = false;
        cursorVisible = false;
        frameSkip = 1;
        extraOption = false;
        extraBonus = false;
        message = null;
        totalMemoryRead = false;
        compactMode = false;
        inputCode = 0;
        idleTicks = 0;
        hidden = false;
        countdown = 0;
        keyHeld = false;
        keyHistory = new int[5];
        touchActive = false;
        touchCancelled = false;
        tapDone = false;
        pointerPressed = false;
        pointerReleased = false;
        pointerSeen = false;
        // Score cap of five digits.
        maxScore = 99999;
        effectSpeed = 20;
        effectStartX = -200;
        effectDuration = 60;
        pulseStep = 1;
        // Gaps tighten after every second created car.
        comboInterval = 2;
        // 37 rows, so type ids run 1 to 36; row 0 is a placeholder because type 0 marks an empty
        // slot.
        typeSpriteBase = new int[][]{{0, 0}, {1, 41}, {11, 41}, {21, 41}, {31, 41}, {51, 81}, {61, 81}, {71, 81}, {91, 131},
                {101, 131}, {111, 131}, {121, 131}, {141, 191}, {151, 191}, {161, 191}, {171, 191}, {181, 191},
                {201, 221}, {211, 221}, {231, 261}, {241, 261}, {251, 261}, {271, 311}, {281, 311}, {291, 311},
                {301, 311}, {321, 331}, {341, 351}, {378, 388}, {415, 455}, {425, 455}, {435, 455}, {445, 455},
                {465, 475}, {485, 495}, {505, 515}, {525, 535}};
        // Every entry must be a valid typeSpriteBase index; 36 is the last row, the same value
        // idCount gets.
        finalIds = new int[]{27, 28, 36};
        // Derived from the table length (37 - 1 = 36), so adding rows moves it too; it must follow
        // the typeSpriteBase assignment.
        idCount = typeSpriteBase.length - 1;
        loadFailed = false;
        // Eight lane codes: four directions, two lanes each.
        gridSize = 8;
        // Twenty cars in play at once.
        entityCount = 20;
        // Ints per car row; indices up to 22 are used.
        columnCount = 23;
        // A stopped car waits 50 ticks.
        frameBase = 50;
        // A car pushed into a stop blinks for 16 ticks.
        blinkTick = 16;
        counters = new int[]{0, 0};
        // A second press within 200 ms counts as a double press.
        cooldownReset = 200L;
        flagG = false;
        // Three frames in the refusal strip.
        forbiddenFrameCount = 3;
        digitImageCount = 2;
        menuParent = -2;
        bonusY = 30;
        // soft0 stacks four labels.
        softRowCount = 4;
        cooldowns = new int[2];
        pressedButtons = new boolean[2];
        cellPadding = 5;
        started = false;
        sceneReady = false;
        // Stage every session starts on.
        defaultStage = 5;
        menuCursor = 0;
        firstGameTrack = 0;
        // Seven in-game tracks, 0 to 6.
        lastGameTrack = 6;
        lastEffect = -1;
        // Menu rows read by GameUtil.openMenu: row 0 is the main list and row 1 the settings list,
        // whose child ids start at index 4 with their count at index 2; choice rows hold their
        // current value at index 2.
        menuItems = new int[][]{{0, -1, 6, 0, 34, 42, 5, 12, 13, 7}, {0, 6, 4, 0, 8, 33, 9, 4}, {0, 5, 1, 0, 4},
                {0, 16, 2, 0, 14, 4}, {3, 1, 0, 1}, {3, 6, 1, 1}, {3, 5, 2, 1}, {3, 2, 3, 1},
                {2, 11, 1, 1, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30}, {2, 2, 0, 1, 13, 14}, {3, 17, 17, 1},
                {3, 4, 40, 1}, {1, 7, 1}, {1, 8, 1}, {1, 16, 1}, {1, 33, 1}, {3, 18, 17, 1}, {0, 46, 2, 0, 34, 35},
                {3, 3, 19, 1}, {0, 3, 2, 0, 10, 16}, {1, 18, 1}, {2, 2, 0, 1, 17, 18}, {1, 52, 1},
                {0, 16, 2, 0, 22, 24}, {3, 1, 1, 1}, {3, 19, 23, 1}, {1, 35, 1}, {1, 39, 1}, {1, 40, 1}, {3, 15, 30, 1},
                {0, 15, 3, 0, 31, 39, 4}, {1, 15, 1}, {2, 2, 0, 1, 42, 42}, {2, 2, 0, 1, 44, 45}, {1, 3, 1}, {1, 49, 1},
                {1, 48, 1}, {2, 2, 0, 1, 50, 51}, {1, 34, 1}, {1, 32, 1}, {0, 3, 0, 0}, {1, 4, 1}, {1, 35, 1},
                {1, 41, 1}};
        // Same row layout as menuItems. Type 0 extras are valid row indexes here too (21 rows).
        gameMenuItems = new int[][]{{0, -1, 5, 0, 2, 3, 12, 7, 9}, {2, 11, 1, 1, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20},
                {1, 0, 1}, {1, 5, 1}, {1, 8, 1}, {1, 8, 1}, {0, 6, 2, 0, 4, 10}, {3, 6, 6, 1}, {0, 7, 2, 0, 5, 10},
                {3, 7, 8, 1}, {3, 9, 0, 1}, {1, 21, 1}, {3, 22, 13, 1}, {0, 22, 3, 0, 1, 18, 10}, {1, 23, 1},
                {1, 24, 1}, {1, 25, 1}, {2, 2, 0, 1, 26, 27}, {2, 2, 0, 1, 29, 30}, {1, 27, 1}, {2, 2, 0, 1, 28, 28}};
        bonusInterval = 1000L;
        contextButtonCount = 3;
        landscape = false;
        // Seven bytes per frame record unless parseFrameTable widens it.
        frameStride = 7;
        twoByteX = false;
        twoByteY = false;
        // Minimum size of spriteImages; parseFrameTable may raise it.
        spriteCount = 39;
        // Twelve empty records, equal to achievementColumns × achievementRows (4 × 3) as set above.
        spriteGroups = new int[][]{new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], new int[0], new int[0], new int[0]};
        // 38 + 48 = 86; changing achievementCount changes this size.
        recordSlot = 38 + achievementCount;
        // Overwritten by getLayoutMode before the continue record is used.
        savedCode = 42;
        recordScore = 0;
        // One best time per town.
        bestTimes = new long[bufferSize];
        // Sounds 0 to 12 are effects, 13 is the menu track.
        menuTrack = 13;
        mainFontIndex = 0;
        fontIndex = 1;
        (new int[1])[0] = 796160768;
        frameTableKey = new int[]{795042560};
        (new int[1])[0] = 794914304;
        (new int[1])[0] = 1836409088;
        (new int[1])[0] = 2003398144;
        spritePrefixKey = new int[]{1660944384};
        (new int[1])[0] = 1650917376;
        (new int[1])[0] = 795672576;
        aboutTextKey = new int[]{795046446, 1886283520};
        (new int[1])[0] = 795344896;
        (new int[1])[0] = 1751384064;
        int[] spareCode = {795356784, 1852243968};
        labelsKey = new int[]{796161070, 1886283520};
        (new int[1])[0] = 1668638208;
        (new int[1])[0] = 1735327744;
        (new int[1])[0] = 1936486144;
        titleImageKey = new int[]{1869766502};
        (new int[1])[0] = 1795162112;
        coverKey = new int[]{1869742080};
        (new int[1])[0] = 1986134016;
        int[] backupCode = {796143662, 1886283520};
        // initLogo unpacks logoPathHead and imageSuffix and joins them to form the logo's
        // resource path.
        logoPathHead = new int[]{795638272};
        imageSuffix = new int[]{779120231};
        (new int[1])[0] = 1912602624;
        (new int[1])[0] = 778727527;
        (new int[1])[0] = 778922340;
        (new int[1])[0] = 778136946;
        int[] altCode = {794914350, 1886283520};
        int[] extraCode = {796225070, 1886283520};
        (new int[1])[0] = 1936684544;
        (new int[1])[0] = 1818588672;
        int[] leftoverCode = {1852142687, 1818851937, 1919156224};
        (new int[1])[0] = 1852571648;
    }

    /**
     * Sets per-instance defaults only; screen sizes, fonts and images are set later by run().
     */
    public GameScreen() {
        super();
        flyPlatform = -1;
        // paint draws nothing until run() clears this.
        destroyed = true;
        // -1 lets paint decide on its first call whether to use a back buffer.
        bufferMode = -1;
        backBuffer = null;
        bufferGraphics = null;
        paintEnabled = true;
        extraMenuAlt = true;
        gameThread = new Thread(this);
        // System font kept for text drawn without the bitmap fonts.
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    private final void runAchievementsLoop() {
        // This local keeps the outer layoutMode value, so the exit restores that value.
        byte previousLayout = layoutMode;
        // Loads the screen's images with a progress bar and switches to layoutMode 18, which keeps
        // this loop running.
        loadAchievementsScreen();
        // Level grid: columns by rows, spread over pages.
        while (layoutMode == 18) {
            // Runs first so a finished soft-button press can re-queue its key before the switch
            // reads inputCode.
            updateCooldowns();
            waitFrame();
            switch (inputCode) {
                case 1:
                case 50:
                    // Vertical moves wrap within the page. With achievementRows 3, stepping up from row 0
                    // lands on row 2.
                    achievementRow--;
                    if (achievementRow < 0) {
                        achievementRow = achievementRows - 1;
                    }
                    inputCode = 0;
                    break;
                case 2:
                case 52:
                    // Moving left past column 0 turns to the previous page's last column; on page
                    // 0 the cursor stays in column 0. Example: column 0 on page 2 becomes column 3
                    // on page 1.
                    achievementColumn--;
                    if (achievementColumn < 0) {
                        achievementPage--;
                        if (achievementPage < 0) {
                            achievementPage = 0;
                            achievementColumn = 0;
                        } else {
                            achievementColumn = achievementColumns - 1;
                        }
                        // clampAchievementCursor runs only when the page changes, not on every step.
                        clampAchievementCursor();
                    }
                    inputCode = 0;
                    break;
                case 5:
                case 54:
                    // Moving right past the last column turns to the next page's column 0; on the
                    // last page the cursor stays in the last column.
                    achievementColumn++;
                    if (achievementColumn >= achievementColumns) {
                        achievementPage++;
                        if (achievementPage >= pageCount) {
                            achievementPage = pageCount - 1;
                            achievementColumn = achievementColumns - 1;
                        } else {
                            achievementColumn = 0;
                        }
                        clampAchievementCursor();
                    }
                    inputCode = 0;
                    break;
                case 6:
                case 56:
                    achievementRow++;
                    if (achievementRow >= achievementRows) {
                        achievementRow = 0;
                    }
                    inputCode = 0;
                    break;
                case 20:
                case 21:
                case 22:
                case 53:
                    // With soft1 loaded the first press only starts the right button's press
                    // animation; updateCooldowns later re-queues the key and this check then lets
                    // the exit through.
                    if (!tryAcquireKey(inputCode)) {
                        inputCode = 0;
                        break;
                    }
                    layoutMode = 0;
                    inputCode = 0;
                    break;
                default:
                    break;
            }
            try {
                Thread.sleep(50L);
            } catch (Exception e) {}
        }
        // Drops the icons, marks, dots and arrows this screen loaded.
        clearImages();
        layoutMode = previousLayout;
        switch (previousLayout) {
            case 1:
                // The menu graphics were released for this screen, so the menu is loaded again.
                startLoading();
                break;
            default:
                break;
        }
    }

    /**
     * Text screen (layoutMode 3) showing labels[0][12], wrapped to screenWidth - padding with the
     * font at index mainFontIndex.
     */
    private final void runSoundQuestionLoop() {
        // fadeLevel is reset only when coverImage is null.
        if (coverImage == null) {
            fadeLevel = 0;
        }
        layoutMode = 3;
        newRecord = true;
        // Sprite group 3 is empty, so this only gives spriteImages a fresh array.
        loadSpriteGroup(3, true);
        loadSoftImages();
        questionFontIndex = mainFontIndex;
        String text = labels[0][12];
        GameUtil.wrappedLines = GameUtil.textLayout.wrap(text, fonts[questionFontIndex], screenWidth - padding, true);
        // Line step for drawSoundQuestion, derived by GameUtil from the soft-key height.
        fontHeight = GameUtil.getLineHeight(softKeyHeight);
        resetRenderFlags();
        inputCode = 0;
        // setSoundOn ends the loop by setting layoutMode to 0.
        while (layoutMode == 3) {
            // The try spans the whole iteration. An exception from waitFrame or setSoundOn skips
            // that iteration's sleep but leaves the loop running.
            try {
                waitFrame();
                updateCooldowns();
                // Keys in the first group call setSoundOn(true) and those in the second call
                // setSoundOn(false). On success inputCode is left as it is, not cleared.
                switch (inputCode) {
                    // Left-side and confirm keys answer yes, right-side and back keys answer no;
                    // each goes through tryAcquireKey so a soft-button press animates before it
                    // counts.
                    case 2:
                    case 20:
                    case 21:
                    case 52:
                    case 53:
                        if (!tryAcquireKey(inputCode)) {
                            inputCode = 0;
                            break;
                        }
                        setSoundOn(true);
                        break;
                    case 5:
                    case 22:
                    case 35:
                    case 54:
                        if (!tryAcquireKey(inputCode)) {
                            inputCode = 0;
                            break;
                        }
                        setSoundOn(false);
                        break;
                    default:
                        break;
                }
                Thread.sleep(50L);
            } catch (Exception e) {}
        }
    }

    /**
     * Shown only with touchControls. It loads option images obn0 and obn1, stays up for 2.5 s or until a
     * confirm key, then drops the images.
     */
    private final void runSplashScreen() {
        if (!touchControls) {
            return;
        }
        // Sprite group 3 is empty, so this only gives spriteImages a fresh array.
        loadSpriteGroup(3, true);
        layoutMode = 16;
        // An image that runs out of memory stays null; the draw code then shows only the text.
        optionIcons = new Image[2];
        for (int i = 0; i < optionIcons.length; i++) {
            try {
                optionIcons[i] = GameUtil.loadImage(new StringBuffer().append("obn").append(i).toString());
            } catch (OutOfMemoryError e) {}
        }
        resetRenderFlags();
        inputCode = 0;
        long shownAt = System.currentTimeMillis();
        // Closes after 2.5 seconds or on a confirm key.
        while (layoutMode == 16) {
            waitFrame();
            // After 2.5 s the loop ends whether or not a key was pressed.
            if (shownAt + 2500L < System.currentTimeMillis()) {
                layoutMode = 0;
            }
            switch (inputCode) {
                case 20:
                case 21:
                case 53:
                    layoutMode = 0;
                    break;
                default:
                    break;
            }
            try {
                Thread.sleep(50L);
            } catch (Exception e) {}
        }
        // The icons are needed only by this screen.
        optionIcons = null;
    }

    private final void initLogo() {
        // The blending test runs once; any exception counts as no blending.
        if (alphaSupported) {
            try {
                alphaSupported = checkAlphaSupport();
            } catch (Exception e) {
                alphaSupported = false;
            }
        }
        // The frame table must be parsed before applySizeClass, which reads frame 1, and the
        // labels must load before any screen that shows text.
        parseFrameTable();
        applySizeClass();
        loadAchievements();
        // loadAchievements sets exitRequested when the label table is absent; nothing more can be
        // shown then.
        if (exitRequested) {
            return;
        }
        layoutMode = 15;
        try {
            // The logo path is the unpacked head followed by the unpacked image suffix.
            logoImage = GameUtil.loadImage(new StringBuffer().append(GameUtil.unpackString(logoPathHead)).append(GameUtil.unpackString(imageSuffix)).toString());
            logoWidth = logoImage.getWidth();
            logoHeight = logoImage.getHeight();
            // Sizes are clamped so the fade rectangle over the logo never exceeds the screen.
            logoWidth = logoWidth > screenWidth ? screenWidth : logoWidth;
            logoHeight = logoHeight > screenHeight ? screenHeight : logoHeight;
            // Fade in, run the splash bar with its startup commands, fade out.
            fade(10);
            playSplash();
            fade(-10);
            logoImage = null;
            // Writes the options record right after startup, so settings loaded or defaulted
            // during the splash are stored.
            saveState((byte) 0);
            return;
        } catch (Exception e) {
            // Any exception from the logo stage ends the game.
            NET_Lizard.fatalError();
            exitRequested = true;
            return;
        }
    }

    /**
     * Result text screen (layoutMode 8). It shows labels[0][10] with touchControls, otherwise
     * labels[0][9], wrapped with the font at index mainFontIndex, which is kept in pressKeyFontIndex.
     */
    private final void runPressKeyLoop() {
        tickCounter = 0;
        layoutMode = 8;
        // The main font is stored so drawTextMenu measures and draws with it.
        pressKeyFontIndex = mainFontIndex;
        loadSoftImages();
        loadSpriteGroup(8, true);
        // Entry 10 is the touch variant of the text, entry 9 the key variant.
        String text = labels[0][touchControls ? 10 : 9];
        GameUtil.wrappedLines = GameUtil.textLayout.wrap(text, fonts[pressKeyFontIndex], screenWidth - padding, true);
        resetRenderFlags();
        inputCode = 0;
        while (layoutMode == 8) {
            tickCounter++;
            waitFrame();
            switch (inputCode) {
                case 20:
                case 21:
                case 53:
                    // -1 hides the text box, and one more frame is drawn without it before the
                    // loop ends.
                    tickCounter = -1;
                    waitFrame();
                    layoutMode = 0;
                    inputCode = 0;
                    break;
                default:
                    break;
            }
            try {
                Thread.sleep(50L);
            } catch (Exception e) {}
        }
    }

    /**
     * Static loop for the town choice; it draws through the shared canvas instance's waitFrame and
     * returns with layoutMode 1.
     */
    private static void runTownSelectLoop() {
        resetRenderFlags();
        // Frees the menu graphics and loads the town-choice images; sets layoutMode 6.
        loadGameAssets();
        // Nonzero while the choice is open.
        int running = 1;
        inputCode = 0;
        while (running != 0) {
            try {
                updateCooldowns();
                // Advances the highlight pulse once per frame.
                updatePulse();
                GameUtil.frameCount++;
                NET_Lizard.gameScreen.waitFrame();
                switch (inputCode) {

                    case 1:
                    case 50:
                        // Up and left both select the previous town, right and down the next;
                        // isKeyRepeatReady turns a held key into repeats after six frames.
                        if (isKeyRepeatReady()) {
                            if (selectedIndex > 0) {
                                selectedIndex--;
                            }
                            inputCode = 0;
                        }
                        break;

                    case 2:
                    case 52:
                        if (isKeyRepeatReady()) {
                            if (selectedIndex > 0) {
                                selectedIndex--;
                            }
                            inputCode = 0;
                        }
                        break;

                    case 5:
                    case 54:
                        if (isKeyRepeatReady()) {
                            // Bounded to the town count, 0 to bufferSize - 1.
                            if (selectedIndex < bufferSize - 1) {
                                selectedIndex++;
                            }
                            inputCode = 0;
                        }
                        break;

                    case 6:
                    case 56:
                        if (isKeyRepeatReady()) {
                            if (selectedIndex < bufferSize - 1) {
                                selectedIndex++;
                            }
                            inputCode = 0;
                        }
                        break;

                    case 20:
                    case 21:
                    case 42:
                    case 53:
                        // Below bufferCapacity the loop ends with no save; at or above it,
                        // lockedBuzz is set and the loop keeps running. The break here leaves
                        // only the switch.
                        if (tryAcquireKey(inputCode)) {
                            if (selectedIndex < bufferCapacity) {
                                townSelectCancelled = false;
                                running = 0;
                                inputCode = 0;
                                break;
                            }
                            lockedBuzz = true;
                            inputCode = 0;
                        } else {
                            inputCode = 0;
                        }
                        break;

                    case 22:
                    case 35:
                        if (tryAcquireKey(inputCode)) {
                            townSelectCancelled = true;
                            running = 0;
                            inputCode = 0;
                        } else {
                            inputCode = 0;
                        }
                        break;
                }

                // Marks inputCode as seen, so keyReleased clears it instead of deferring.
                keyConsumed = true;
                // A key released before it was seen is still handled once, and cleared here.
                if (keyReleased) {
                    inputCode = 0;
                    keyReleased = false;
                }

                Thread.sleep(frameLimit);
            } catch (Exception ex) {
            }
        }
        clearTempImages();
        // The town screen's sprites are not kept for play.
        spriteImages = null;
        layoutMode = 1;
    }

    private final boolean waitForIntro() {
        layoutMode = 4;
        // The true argument also loads the title images, which start sliding in.
        loadCoverImage(true);
        loadSpriteGroup(4, true);
        if (coverImage == null) {
            // Without a cover the intro is skipped, and run() then skips the press-a-key screen
            // too.
            return false;
        }
        // Fades the cover in from black.
        fade(10);
        waitStart = System.currentTimeMillis();
        // keep showing the cover for at least a second and while titlesSliding
        do {
            // Slides the title images in; titlesSliding clears when they settle.
            decayHits();
            waitFrame();
            frameStart = System.currentTimeMillis();
            try {
                Thread.sleep(50L);
            } catch (Exception ex) {
            }
        } while (frameStart - waitStart < 1000L || titlesSliding);
        return true;
    }

    private final void syncTouchControls() {
        // Rechecked only while already true; touchControls is only ever set to true here, never
        // cleared.
        if (hasTouchScreen) {
            // Any exception while asking the canvas counts as no pointer support.
            hasTouchScreen = pointerEventsSupported();
        }
        if (!hasTouchScreen) {
            return;
        }
        touchControls = hasTouchScreen;
    }

    private static void loadAchievementsScreen() {
        // Drops the secondary font so its memory is free for the icons; loadFont below loads it
        // again.
        releaseFont();
        loading = true;
        layoutMode = 5;
        // Eight steps, one after each image group.
        GameUtil.startProgress(8, 0, menuTop, screenWidth, 2, labels[0][6]);
        GameUtil.advanceProgress(1);
        loadAchievementIcons();
        GameUtil.advanceProgress(1);
        loadBackground();
        GameUtil.advanceProgress(1);
        loadFont();
        GameUtil.advanceProgress(1);
        loadBackImage();
        GameUtil.advanceProgress(1);
        loadPageImages();
        GameUtil.advanceProgress(1);
        loadOkLockImages();
        GameUtil.advanceProgress(1);
        loadArrowImages();
        // Must follow the loaders, since it sizes cells and arrows from the loaded images.
        layoutAchievements();
        GameUtil.advanceProgress(1);
        // Switching to 18 before finishing the bar lets runAchievementsLoop's loop start at once.
        layoutMode = 18;
        GameUtil.finishProgress();
        loading = false;
    }

    private void setSoundOn(boolean on) {
        cursorVisible = true;
        newRecord = false;
        // Draws one frame before the choice is applied.
        waitFrame();

        cursorVisible = false;
        soundOn = on;
        // Turning on keeps a nonzero volume or falls back to the default; turning off forces 0.
        // applyVolume always gets the result.
        if (on) {
            if (soundVolume == 0) {
                soundVolume = Sound.defaultVolume;
            }

        } else {
            soundVolume = 0;
        }
        // Also restarts audio through Sound.start.
        applyVolume(soundVolume);
        // 0 ends runSoundQuestionLoop.
        layoutMode = 0;
    }

    // entries[2] holds the count of ids stored from index 4 on; the new id goes after the last blocker found
    private static int[] insertIndex(int[] entries, int value, int[] blockers) {
        // A value already present leaves the list unchanged.
        for (int j = 4; j < entries.length; j++) {
            if (entries[j] == value) {
                return entries;
            }
        }
        // Without any blocker present the new id goes first, at index 4.
        int pos = 4;
        // A first blocker of -1 means no blockers.
        if (blockers[0] != -1) {
            for (int j = 0; j < blockers.length; j++) {
                for (int k = 4; k < entries.length; k++) {
                    if (entries[k] == blockers[j] && pos < k + 1) {
                        pos = k + 1;
                    }
                }
            }
        }
        // Example: row {0, -1, 6, 0, 34, 42, 5, 12, 13, 7} with value 27 after {34} becomes {0,
        // -1, 7, 0, 34, 27, 42, 5, 12, 13, 7}.
        int[] result = new int[entries.length + 1];
        System.arraycopy(entries, 0, result, 0, pos);
        result[2]++;
        result[pos] = (byte) value;
        System.arraycopy(entries, pos, result, pos + 1, entries.length - pos);
        return result;
    }

    public static boolean hasMenuImages() {
        // True when the caption-button strip mmenu0 loaded.
        return buttonImages != null && buttonImages[0] != null;
    }

    /**
     * Called for an overlapping pair found by resolveCollisions, first a horizontal car and second
     * a vertical one.
     */
    private static void resolveCollision(int first, int second) {
        int target;
        if (!isPerpendicular(first, second)) {
            return;
        }
        // Half sizes; sumW and sumH are the distances at which the two rectangles just touch along
        // x and y.
        int halfW1 = entities[first][3] >> 1;
        int halfW2 = entities[second][3] >> 1;
        int halfH1 = entities[first][4] >> 1;
        int halfH2 = entities[second][4] >> 1;
        int sumW = halfW1 + halfW2;
        int sumH = halfH1 + halfH2;
        // With first horizontal this branch always runs; the pair is separated along the axis of
        // the car judged to have driven into the other.
        if (isHorizontal(first)) {
            int xB = entities[second][1];
            int yA = entities[first][2];
            int pushed = 0;
            // The larger x distance means the cars met at the horizontal car's side; the
            // horizontal car's direction and position then decide which car is pushed back.
            if (GameUtil.abs(xB - entities[first][1]) > GameUtil.abs(yA - entities[second][2])) {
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
            // The pushed car is moved back along its own axis until the rectangles just touch, and
            // the explosion is placed on the contact edge. Example: half widths 10 and 8 give sumW
            // 18, so a direction-0 car is set 18 px right of the other car's centre.
            if (target == first) {
                if (entities[first][9] == 0) {
                    entities[first][1] = entities[second][1] + sumW;
                    startExplosion(entities[second][1] + halfW2, yA);
                } else {
                    entities[first][1] = entities[second][1] - sumW;
                    startExplosion(entities[second][1] - halfW2, yA);
                }
            } else {
                if (entities[second][9] == 1) {
                    entities[second][2] = entities[first][2] + sumH;
                    startExplosion(xB, entities[first][2] + halfH1);
                } else {
                    entities[second][2] = entities[first][2] - sumH;
                    startExplosion(xB, entities[first][2] - halfH1);
                }
            }
        }
        // Both cars are marked as crashed.
        entities[first][11] = 1;
        entities[second][11] = 1;
    }

    /**
     * dx and dy are the press position minus the current one, so positive values mean the finger
     * moved left or up; a car is sent on only by a swipe along its own direction of travel that is
     * at least limit long and mostly on that axis.
     */
    private static boolean checkSwipe(int index, int dx, int dy, int limit) {
        if (index < 0) {
            return false;
        }
        // Special cars cannot be sent on.
        if (isInUnlockList(entities[index][0])) {
            return false;
        }
        boolean hit = false;
        switch (entities[index][9]) {
            // Direction 0 moves left, 1 up, 2 right and 3 down, matching placeItem.
            case 0:
                if (GameUtil.abs(dx) >= GameUtil.abs(dy)) {
                    hit = dx >= limit;
                }
                break;
            case 1:
                if (GameUtil.abs(dy) >= GameUtil.abs(dx)) {
                    hit = dy >= limit;
                }

                break;
            case 2:
                if (GameUtil.abs(dx) >= GameUtil.abs(dy)) {
                    hit = dx <= -limit;
                }
                break;
            case 3:
                if (GameUtil.abs(dy) >= GameUtil.abs(dx)) {
                    hit = dy <= -limit;
                }
                break;
        }
        // The swipe acts on the touched car at once.
        if (hit) {
            sendCarOn(index);
        }
        return hit;
    }

    /**
     * Fills one entity row for a new car placed behind base and returns the position of its far
     * end, which the caller passes as base for the next new car, so new cars of all lanes queue up
     * one behind another along the travel distance.
     */
    private static int createEntry(int[] entry, boolean fromEdge, int base) {
        for (int j = 0; j < columnCount; j++) {
            entry[j] = 0;
        }
        // Lane code 0 to 7, with direction lane code >> 1.
        entry[8] = GameUtil.random(0, gridSize - 1);
        entry[9] = entry[8] >> 1;
        boolean vertical = entry[9] != 0 && entry[9] != 2;
        int otherAxis = vertical == false ? 1 : 0;
        // A special type is redrawn until the other axis has had more than three ordinary cars
        // since its last special one.
        do {
            entry[0] = pickRandomId();
            entry[14] = isInUnlockList(entry[0]) ? 1 : 0;
        } while (entry[14] == 1 && counters[otherAxis] <= 3);
        // A special car restarts its own axis's count; an ordinary one adds to it.
        if (entry[14] > 0) {
            counters[(vertical ? 1 : 0)] = 0;
        } else {
            counters[(vertical ? 1 : 0)]++;
        }
        // The car's size comes from its type's frame for its direction.
        int tileIndex = frameIndexOf(entry, 0);
        entry[3] = spriteWidths2[tileIndex];
        entry[4] = spriteHeights[tileIndex];
        int widthCode = lengthAlongWay(entry);
        // Random gap from barSizeC to barSizeA behind base, then half the car's own length to its
        // centre.
        int baseOffset = base + GameUtil.random(barSizeC, barSizeA);
        int startX = baseOffset + (widthCode >> 1);
        // The very first car of a game is placed at the longer screen side plus its length, just
        // off screen.
        if (fromEdge) {
            int edge = screenWidth > screenHeight ? screenWidth : screenHeight;
            startX = edge + widthCode;
        }
        entry[6] = startX;
        // Previous distance starts equal to the current one.
        entry[7] = entry[6];
        // Cruising speed, random within the speed range.
        entry[5] = GameUtil.random(circleRadiusA, circleRadiusB);
        int endX = startX + (widthCode >> 1);
        // Counts this car towards the next gap tightening.
        decayRecoil();
        return endX;
    }

    // Keeps the last keys pressed and unlocks a flag when '#', a digit and then '5' are entered
    private static void trackCheatKeys(int keyCode) {
        if (!aboutPageOpen) {
            return;
        }
        // The history only changes when more than a second has passed since the last key;
        // GameUtil.lastKeyTime is updated by keyPressed after this call.
        long now = System.currentTimeMillis();
        boolean shift = false;
        if (touchControls) {
            if (now - GameUtil.lastKeyTime > 1000) {
                shift = true;
            }
        } else {
            if (now - GameUtil.lastKeyTime > 1000) {
                shift = true;
            }
        }
        // History shifts only when more than a second has passed since GameUtil.lastKeyTime, so quick
        // repeats are not added.
        if (shift) {
            for (int j = 0; j < keyHistory.length - 1; j++) {
                keyHistory[j] = keyHistory[j + 1];
            }
            keyHistory[keyHistory.length - 1] = keyCode;
        }
        GameUtil.cheatState = 0;
        // cheatState is rebuilt from the whole history on every call. Only slot 1 picks the digit
        // ('2', '7', '8' or '9' select pageFlags 0 to 3); once it is set, slots 2 and 3 leave it
        // alone.
        for (int j = 0; j < keyHistory.length; j++) {
            switch (j) {
                case 0:
                    if (keyHistory[j] == 35) {
                        GameUtil.cheatState = 1;
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    if (GameUtil.cheatState == 1) {
                        switch (keyHistory[j]) {
                            case 50:
                                GameUtil.cheatState = 10;
                                break;
                            case 55:
                                GameUtil.cheatState = 11;
                                break;
                            case 56:
                                GameUtil.cheatState = 12;
                                break;
                            case 57:
                                GameUtil.cheatState = 13;
                                break;
                            default:
                                GameUtil.cheatState = 0;
                                break;
                        }
                    }
                    break;
                case 4:
                    // The last step tests the key just pressed, not the stored slot.
                    if (GameUtil.cheatState >= 10 && keyCode == 53) {
                        GameUtil.pageFlags[GameUtil.cheatState - 10] = true;
                        GameUtil.cheatState = 0;
                    }
                    break;
            }
        }

    }

    private static void recordBestTime() {
        // 0 means no best time yet, so the first finished game always sets one.
        if (bestTimes[selectedIndex] == 0 || bestTimes[selectedIndex] > gamePlayMs) {
            bestTimes[selectedIndex] = gamePlayMs;
        }
        // The record is saved only when score strictly beats recordScore.
        if (score <= recordScore) {
            return;
        }
        recordScore = score;
        // The record is written into the record store named here, and compactMode adds the
        // new-record heading and option.
        GameUtil.saveRecord("NLTRAF_rec");
        compactMode = true;
    }


    /**
     * Intersects the rectangle x, y, w, h with the clip rectangle and applies it; false when
     * nothing remains. Example: x -5, w 20 with clip from 0 gives x 0, w 15.
     */
    private static boolean setClipRect(Graphics graphics, int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH) {
        // Rectangles wholly off screen are rejected before clipping.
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

    private static void clampAchievementCursor() {
        int total = achievementColumns * achievementRows * achievementPage;
        // Steps the cursor back one cell for each position from its current index down to
        // achievementCount, so it ends on the last valid slot. Example: 4 columns, header 2, row 3, total
        // 0, achievementCount 10 gives index 11, two steps back, and row 1, which is index 9.
        for (int pos = achievementRow * achievementColumns + achievementColumn + total; pos >= achievementCount; pos--) {
            achievementColumn--;
            if (achievementColumn < 0) {
                achievementColumn = achievementColumns - 1;
                achievementRow--;
                if (achievementRow < 0) {
                    achievementRow = 0;
                }
            }
        }
    }

    /**
     * Equal characters match; with ignoreCase, basic Latin letters and the 32 basic Cyrillic
     * letters also match their other case.
     */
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
        // Hands the effect names to Sound.
        Sound.setEffectNames(lines);
    }

    /**
     * Loads one sprite by its index and reports whether it is now present; an out-of-memory error
     * leaves the slot as it was and returns false.
     */
    private static boolean loadSprite(int index) {
        // The array is created lazily with spriteCount entries; index must be below that.
        if (spriteImages == null) {
            spriteImages = new Image[spriteCount];
        }
        String prefix = GameUtil.unpackString(spritePrefixKey);
        try {
            // File name: the unpacked sprite prefix, the index, then the unpacked image suffix.
            spriteImages[index] = GameUtil.loadImage(prefix + index + GameUtil.unpackString(imageSuffix));
            if (showTimings) {
                System.out.println("spr_f_" + index);
            }
        } catch (OutOfMemoryError ex) {
            return false;
        }
        return spriteImages[index] != null;
    }

    /**
     * Like loadSprite but without a result; it catches only Exception, so an out-of-memory error
     * reaches the caller.
     */
    private static void loadSpriteQuietly(int index) {
        if (spriteImages == null) {
            spriteImages = new Image[spriteCount];
        }
        String prefix = GameUtil.unpackString(spritePrefixKey);
        try {
            spriteImages[index] = GameUtil.loadImage(prefix + index + GameUtil.unpackString(imageSuffix));
            if (showTimings) {
                System.out.println("spr_n_" + index);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Removes the last occurrence of value from the child list at index 4 on and lowers the count
     * at index 2; an absent value leaves the array unchanged. Example: {0, 6, 4, 0, 8, 33, 9, 4}
     * without 33 becomes {0, 6, 3, 0, 8, 9, 4}.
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

    /**
     * Sleeps until target; an interrupt ends the wait early.
     */
    private static void waitRemaining(long target, long now) {
        if (now < target) {
            try {
                Thread.sleep(target - now);
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Clears all progress for the reset choice in runMenu, which then saves the options record.
     */
    private static void resetProgress() {
        for (int j = 0; j < bufferSize; j++) {
            bestTimes[j] = 0L;
        }
        recordScore = 0;
        sceneReady = false;
        for (int j = 0; j < collected.length; j++) {
            collected[j] = false;
        }
        sentOnCount = 0;
        kind1Passed = 0;
        kind2Passed = 0;
        kind3Passed = 0;
        kind4Passed = 0;
        kind5Passed = 0;
        passedCount = 0;
        for (int j = bufferSize - 1; j >= 0; j--) {
            // Per-town car counters restart with the towns.
            cursorState[j] = 0;
        }
        // The rest of what the achievements count, and the towns they opened, start again too.
        kind6Passed = 0;
        totalPlayMs = 0L;
        bufferCapacity = 1;
    }

    /**
     * Drops the achievement screen's images.
     */
    private static void clearImages() {
        achievementIcons = null;
        okLockImages = null;
        backgroundImage = null;
        backImage = null;
        pageDotImages = null;
        arrowImages = null;
    }

    public static void releaseFont() {
        // The main font is never dropped.
        if (mainFontIndex == fontIndex) {
            return;
        }
        fonts[fontIndex] = null;
    }

    /**
     * Drops the game's images and the car rows, so the next updateFrame builds new traffic.
     */
    private static void releaseGraphics() {
        backdrop = null;
        softImage0 = null;
        letterImages = null;
        townImage = null;
        entities = null;
        explosionFrames = null;
        circleImages = null;
        cornerImage = null;
        forbiddenImage = null;
        headlightImages = null;
        digitImages = null;
        hiscoreImage = null;
        spriteImages = null;
        achievementIcons = null;
    }

    private static void clearTempImages() {
        letterImages = null;
        okLockImages = null;
    }

    /**
     * Sends a car on: it stops waiting, starts its smoke, leaves a skid mark and plays the sound
     * of its type. Returns false only for special types.
     */
    private static boolean sendCarOn(int index) {
        if (isInUnlockList(entities[index][0])) {
            return false;
        }
        // Clears any stop timer, so a stopped car moves off at once.
        entities[index][10] = 0;
        entities[index][12] = 1;
        // Smoke on from frame 0; e[19] makes updateEntities move the car at sent-on speed.
        entities[index][13] = 0;
        entities[index][19] = 1;
        spawnEffect(entities[index]);
        // Slot 22 makes sentOnCount count each entity only once.
        if (entities[index][22] == 0) {
            sentOnCount++;
        }
        entities[index][22] = 1;
        // Ends the touch's hold on the car, so the rest of a swipe or its release does not act
        // again.
        touchedCar = -1;
        // Cancels the stop sound a tap may have queued.
        imagesPending = false;
        // Effect by type: 3 for types 1 to 4 and 34, 5 for 12 to 16, 2 for 26, 1 otherwise.
        switch (entities[index][0]) {

            case 1:
            case 2:
            case 3:
            case 4:
            case 34:

                triggerEffect(3);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:

                triggerEffect(5);
                break;
            case 26:

                triggerEffect(2);
                break;

            default:
                triggerEffect(1);
                break;

        }
        return true;
    }

    /**
     * Draws the reminder panel while messageShown: a dark strip with the text while attemptsLeft
     * is not negative, and the achievement icon with the earned count on it.
     */
    private static void drawUnlockedPanel(Graphics graphics) {
        if (!messageShown) {
            return;
        }
        if (achievementIcons == null) {
            return;
        }
        if (achievementIcons[0] == null) {
            return;
        }
        // The icon starts slideX left of panelDrawX and eases into place; while pageCounter runs
        // it moves left again by up to slideTarget.
        int x = panelDrawX - GameUtil.fromFixed(slideX);
        if (pageCounter > 0) {
            x += GameUtil.fromFixed(pageCounter) - slideTarget;
        }
        // The strip and text are shown only on the first three reminders.
        if (attemptsLeft >= 0) {
            fillAlphaRect(graphics, 0, screenHeight - panelHeight, screenWidth, panelHeight, 0, 153);
            int fontHeight = fonts[mainFontIndex].getHeight();
            int lineX = panelDrawX + iconMaxWidth + infoMargin;
            int lineY = panelY - (textHeight >> 1) + (fontHeight >> 1);
            for (int j = 0; j < lineTotal; j++) {
                fonts[mainFontIndex].drawString(graphics, lines[j], lineX, lineY, Graphics.LEFT | Graphics.VCENTER);
                lineY += fontHeight + fonts[mainFontIndex].spacing;
            }
        }
        // Both are anchored at HCENTER|VCENTER, so the image and number are centred on the same point.
        graphics.drawImage(achievementIcons[0], x + (iconMaxWidth >> 1), panelY, Graphics.HCENTER | Graphics.VCENTER);
        drawNumberText(graphics, 1, achievedCount + "", x + (iconMaxWidth >> 1), panelY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws one achievement cell background: a slice of aback when loaded, otherwise a filled
     * rectangle in one of three colours.
     */
    private static void drawAchievementCell(Graphics graphics, int colorIndex, int x, int y) {
        int offset;
        if (backImage != null) {
            graphics.setClip(x, y, backSliceWidth, backHeight);
            offset = 0;
            // Moves to slice colorIndex in a horizontal strip. Example: index 2 with slices 16
            // wide gives offset 32.
            for (int j = colorIndex - 1; j >= 0; j--) {
                offset += backSliceWidth;
            }
            graphics.drawImage(backImage, x - offset, y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        offset = 0;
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
        graphics.fillRect(x, y, cellFillWidth, cellFillHeight);
    }

    /**
     * Draws the achievement pop-up at the bottom while busy: a dark strip, the icon and the
     * wrapped text.
     */
    private static void drawTextLines(final Graphics g) {

        if (!busy) {
            return;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        // The strip sits panelHeight2 above the bottom, pushed down by pageHeight while it slides
        // up.
        fillAlphaRect(g, 0, (screenHeight - panelHeight2) + GameUtil.fromFixed(pageHeight), screenWidth, panelHeight2, 0, 0x99);
        final int lineH = fonts[mainFontIndex].getHeight();
        final int lineGap = fonts[mainFontIndex].spacing;
        int x = infoMargin;
        final int centerLineY = screenHeight - (panelHeight2 >> 1) + GameUtil.fromFixed(pageHeight);

        // slide the panel back into place
        if (pageHeight > 0) {
            pageHeight -= GameUtil.damp(pageHeight, 2);
            if (pageHeight > -GameUtil.fixedUnit && pageHeight < GameUtil.fixedUnit) {
                pageHeight = 0;
            }
        }

        if ((achievementIcons != null) && (achievementIcons[iconIndex] != null)) {
            g.drawImage(achievementIcons[iconIndex], x + (pictureWidth >> 1), centerLineY, Graphics.HCENTER | Graphics.VCENTER);
            x += pictureWidth + infoMargin;
        }

        // Centres a block of panelTextHeight pixels on the panel. Each line is VCENTER-anchored, so the
        // first centre is half a line below the block top.
        int y = centerLineY - (panelTextHeight >> 1) + (lineH >> 1);
        for (int i = 0; i < lineCount; i++) {
            // popupLines must hold at least lineCount entries.
            fonts[mainFontIndex].drawString(g, popupLines[i], x, y, Graphics.LEFT | Graphics.VCENTER);
            y += lineH + lineGap;
        }
    }

    /**
     * Draws the record (label or hiscore image, then digits) at the top left, sliding down while
     * barHeight2 settles, and the score at the top right.
     */
    private static void drawScoreAndRecord(final Graphics g) {

        final int fontIdx = mainFontIndex;
        final String scoreText = "" + score;
        final String recordText = "" + recordAtStart;
        final int scoreWidth = digitTextWidth(scoreText, 0);
        final int height = fonts[fontIdx].getHeight();
        final int pad = barPadding;
        int x = pad;
        int y = pad - GameUtil.fromFixed(barHeight2);

        if (barHeight2 > 0) {
            barHeight2 -= GameUtil.damp(barHeight2, 3);
            if (barHeight2 > -GameUtil.fixedUnit && barHeight2 < GameUtil.fixedUnit) {
                barHeight2 = 0;
            }
        }

        if (hiscoreImage != null) {
            g.drawImage(hiscoreImage, x, y, Graphics.LEFT | Graphics.TOP);
            y += hiscoreImage.getHeight() + pad;
        } else {
            fonts[fontIdx].drawString(g, labels[5][0], x, y + (height >> 1), Graphics.LEFT | Graphics.VCENTER);
            y += height + pad;
        }

        drawNumberText(g, 1, recordText, x, y, Graphics.LEFT | Graphics.TOP);
        x = screenWidth - scoreWidth - pad;
        y = pad;

        // the score blinks while the timer runs
        boolean draw;
        if (blinkTimer == 0) {
            draw = true;
        } else {
            // Of every eight frames of the blink, those with remainder 5, 6 and 7 show the score.
            draw = (blinkTimer % 8) > 4;
            blinkTimer--;
        }

        if (draw) {
            drawNumberText(g, 0, scoreText, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws the three menu cars near the bottom, at 11/16 of the screen height: 320 high puts
     * their tops at 320 - 80 - 20 = 220.
     */
    public static void drawCars(final Graphics g) {
        if (carImages == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Drawn from index 2 down, so image 0 ends on top.
        for (int i = 2; 0 <= i; i--) {
            if (carImages[i] == null) {
                continue;
            }

            int imgW = carImages[i].getWidth();
            int x = 0;
            int y = screenHeight - (screenHeight >> 2) - (screenHeight >> 4);

            switch (i) {
                case 0:
                    // HCENTER anchors: image 0 is centred on the left edge and images 1 and 2 near
                    // the right edge. Their fixed-point carSlideOffsets push them further off screen.
                    x = 0 - GameUtil.fromFixed(carSlideOffsets[i]);
                    y += 5;
                    break;

                case 1:
                    x = screenWidth + GameUtil.fromFixed(carSlideOffsets[i]);
                    break;

                case 2:
                    x = screenWidth + GameUtil.fromFixed(carSlideOffsets[i]) - (imgW >> 1);
                    break;

                default:
                    break;
            }

            g.drawImage(carImages[i], x, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void drawBackground(final Graphics g) {
        if (townImage == null) {
            return;
        }
        g.drawImage(townImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws a caption button from mmenu0: the left cap, tiled middle cells and the right cap from
     * row frame of the 3 × 3 strip, then the text clipped inside the padding.
     */
    public static void drawCaptionButton(final Graphics g, final String text, final int frame, final int x, final int y, final int w, final int h) {
        if (!hasMenuImages()) {
            return;
        }

        int cl = g.getClipX();
        int ct = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        final int imgW = cellWidths[0];
        final int imgH = cellHeights[0];

        // the strip image holds one row per frame
        int frameY = 0;
        for (int i2 = 0; i2 < frame; i2++) {
            frameY += imgH;
        }

        final int top = y - (imgH >> 1);

        if (setClipRect(g, x, top, imgW, imgH, cl, ct, cw, ch)) {
            // Column 0 is the left cap; middle cells shift by one cell width to show column 1, and
            // the right cap shifts by two to show column 2.
            g.drawImage(buttonImages[0], x, top - frameY, Graphics.LEFT | Graphics.TOP);
        }

        int end = x + w - imgW;
        for (int cx = x + imgW; cx < end; cx += imgW) {
            if (setClipRect(g, cx, top, (imgW < end - cx ? imgW : end - cx), imgH, cl, ct, cw, ch)) {
                g.drawImage(buttonImages[0], cx - imgW, top - frameY, Graphics.LEFT | Graphics.TOP);
            }
        }

        if (setClipRect(g, end, top, imgW, imgH, cl, ct, cw, ch)) {
            g.drawImage(buttonImages[0], end - (imgW << 1), top - frameY, Graphics.LEFT | Graphics.TOP);
        }

        final int half = padding >> 1;
        final int x2 = x + half;
        final int w2 = w - (half << 1);

        setClipRect(g, x2, top, w2, h, cl, ct, cw, ch);
        // A nonzero frame marks the highlighted button, whose text may scroll.
        GameUtil.drawScrollingText(g, fonts[GameUtil.textFontIndex], text, x2, top, w2, h, frame > 0, x2, top + (h >> 1), Graphics.LEFT | Graphics.VCENTER);

        // Restores the clip saved on entry, because the setClipRect calls above may leave a narrower
        // one.
        g.setClip(cl, ct, cw, ch);
    }

    /**
     * Draws mmenu1 down from y to the screen bottom in a column ending at x: the first cell from
     * its top row, the rest from its second row.
     */
    public static void drawCellRow(final Graphics g, final int x, int y) {
        if (buttonImages == null) {
            return;
        }
        if (buttonImages[1] == null) {
            return;
        }

        final int cw = cellWidths[1];
        final int ch = cellHeights[1];
        final int cx = x - cw;
        final int cy = y;

        g.setClip(cx, cy, cw, ch);
        g.drawImage(buttonImages[1], cx, cy, Graphics.LEFT | Graphics.TOP);
        y = y + ch;

        while (y < screenHeight) {
            g.setClip(cx, y, cw, ch);
            g.drawImage(buttonImages[1], cx, y - ch, Graphics.LEFT | Graphics.TOP);
            y = y + ch;
        }
    }

    /**
     * Draws the bottom bar image centred above the bottom, pushed down by bottomOffset while it
     * slides up; hidden while the in-game menu is open.
     */
    public static void drawBottomBar(final Graphics g) {

        if (gameMenuOpen) {
            return;
        }

        if (bottomImage == null) {
            return;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        int barH = 0;

        // Bar height is softKeyHeight when set. Otherwise it is the font height plus cellPadding on both
        // sides, but never less than the image.
        if (softKeyHeight > 0) {
            barH = softKeyHeight;
        } else {
            barH = fonts[mainFontIndex].getHeight() + (cellPadding << 1);
            if (barH < bottomImage.getHeight()) {
                barH = bottomImage.getHeight();
            }
        }

        final int bx = screenWidth >> 1;
        final int by = (screenHeight - (barH >> 1)) + GameUtil.fromFixed(bottomOffset);

        g.drawImage(bottomImage, bx, by, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Fills the area with a colour, then draws the cover and the title images over it.
     */
    private static void fillPanel(final Graphics g, final int x, final int y, final int w, final int h, final int color) {
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);

        if (coverImage != null) {
            g.drawImage(coverImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        drawPanelImages(g, 0, true);

    }

    /**
     * Draws the title images: image 2 centred and sliding down, images 0 and 1 either meeting in
     * the middle or, when too wide together, in the top-left and bottom-right of the band.
     */
    public static void drawPanelImages(final Graphics g, final int y, final boolean alt) {
        if (titleImages == null) {
            return;
        }
        if ((titleImages[0] == null) || (titleImages[1] == null)) {
            return;
        }

        final int letter1W = titleImages[0].getWidth();
        final int letter2W = titleImages[1].getWidth();
        final int letter2H = titleImages[1].getHeight();
        final int listH = titleBandHeight();
        // baseX centres both halves together, and mid is where they meet.
        final int baseX = (screenWidth - (letter1W + letter2W)) >> 1;
        final int mid = baseX + letter1W;

        if (alt) {
            if (titleImages[2] != null) {
                g.drawImage(titleImages[2], centerX, y + (listH >> 1) - GameUtil.fromFixed(titleSlideOffsets[2]), Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        // wide screens show both halves side by side, narrow ones in opposite corners
        if (screenWidth >= titleImagesWidth()) {
            g.drawImage(titleImages[0], mid - GameUtil.fromFixed(titleSlideOffsets[0]), y + (listH >> 1), Graphics.RIGHT | Graphics.VCENTER);
            g.drawImage(titleImages[1], mid + GameUtil.fromFixed(titleSlideOffsets[1]), y + (listH >> 1), Graphics.LEFT | Graphics.VCENTER);
        } else {
            g.drawImage(titleImages[0], 0 - GameUtil.fromFixed(titleSlideOffsets[0]), y, Graphics.LEFT | Graphics.TOP);
            g.drawImage(titleImages[1], screenWidth + GameUtil.fromFixed(titleSlideOffsets[1]), y + listH - letter2H, Graphics.RIGHT | Graphics.TOP);
        }

    }

    /**
     * Draws the pause button in the bottom-right corner during play and handles its taps; the hit
     * area is twice the image size. Example: a 20 × 20 image leaves a 40 × 40 hit area in the
     * corner.
     */
    private static void drawCornerButton(final Graphics g) {
        if (gameMenuOpen) {
            return;
        }
        if (busy || inputLocked || gameOver) {
            return;
        }

        int w = 0;
        int h = 0;

        if (cornerImage != null) {
            w = cornerImage.getWidth();
            h = cornerImage.getHeight();
            g.drawImage(cornerImage, screenWidth - (w >> 1), screenHeight - (h >> 1), Graphics.RIGHT | Graphics.BOTTOM);
            w = w << 1;
            h = h << 1;
        } else {
            // Without an image the hit area is an eighth of the shorter side.
            final int side = screenWidth < screenHeight ? screenWidth : screenHeight;
            w = side >> 3;
            h = side >> 3;
        }

        int x = screenWidth - w;
        int y = screenHeight - h;

        if (isHoldIn(x, y, w, h)) {
            // A hold only marks touchCircle[2]. A click sets inputCode to 22.
            touchCircle[2] = -1;
        }

        if (isClickIn(x, y, w, h)) {
            inputCode = 22;
            tapBuzz = true;
        }
    }

    /**
     * Draws the press-a-key box: numLines lines with half-line gaps above, between and below.
     * Example: 2 lines of height 12 give 3 × 6 + 24 = 42 px.
     */
    private static void drawTextMenu(final Graphics g) {

        if (tickCounter < 0) {
            return;
        }

        int fontIdx = pressKeyFontIndex;
        int fh = fonts[fontIdx].getHeight();
        final int numLines = GameUtil.wrappedLines.length;
        int boxHeight = numLines + 1;
        int half = fh >> 1;
        boxHeight *= half;
        boxHeight += fh * numLines;
        int lineY = 0;

        if (softKeyHeight > 0) {
            // The box bottom sits softKeyHeight * 2 above the screen bottom, or a quarter screen when
            // softKeyHeight is unset.
            lineY = softKeyHeight << 1;
        } else {
            lineY = screenHeight >> 2;
        }

        lineY = screenHeight - lineY - boxHeight;
        fillAlphaRect(g, 0, lineY, screenWidth, boxHeight, 0x000000, 0xC0);
        lineY += half + (fh >> 1);

        // The text shows for ticks 6 to 20 of each 21-tick cycle.
        if (tickCounter > 5) {
            for (int i = 0; i < numLines; i++) {
                fonts[fontIdx].drawString(g, GameUtil.wrappedLines[i], screenWidth >> 1, lineY, Graphics.HCENTER | Graphics.VCENTER);
                lineY += fh + half;
            }
        }

        if (tickCounter > 20) {
            tickCounter = 0;
        }

    }

    private static void drawForbiddenSign(final Graphics g, final int frame, final int centreX, final int centreY) {

        if (forbiddenImage == null) {
            return;
        }

        // The forbidden sign is a horizontal strip of frames forbiddenWidth apart, and the given frame is
        // shifted into the clip. Afterwards the clip is the full screen, not the caller's.
        int frameX = 0;
        for (int i2 = 0; i2 < frame; i2++) {
            frameX += forbiddenWidth;
        }

        int x = centreX - (forbiddenWidth >> 1);
        int y = centreY - (forbiddenHeight >> 1);
        g.setClip(x, y, forbiddenWidth, forbiddenHeight);
        g.drawImage(forbiddenImage, x - frameX, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Context button in its normal or selected strip, stretched by drawImageButton.
     */
    public static int drawOptionButton(final Graphics g, int x, final int y, final int w, final int h, final boolean sel) {
        return drawImageButton(g, (contextButtonImages == null ? null : contextButtonImages[(sel ? 1 : 0)]), contextButtonWidth, contextButtonHeight, x, y, w, h, sel);
    }

    /**
     * Draws a button of width w centred on x, y from a three-column strip (left cap, middle, right
     * cap), or plain rectangles without the image; returns the width used.
     */
    public static int drawImageButton(final Graphics g, final Image image, final int imgClipW, final int imgClipH, final int x, final int y, int w, int h, final boolean sel) {
        final int cl = g.getClipX();
        final int ct = g.getClipY();
        final int cw = g.getClipWidth();
        final int ch = g.getClipHeight();

        // The width is at least both caps.
        if (w < (imgClipW << 1)) {
            w = (imgClipW << 1);
        }

        if (image != null) {
            // With an image the height is the image's.
            if (imgClipH > 0) {
                h = imgClipH;
            }
        }

        final int x1 = x - (w >> 1);
        final int x2 = x + (w >> 1);
        final int y1 = y - (h >> 1);
        final int y2 = y + (h >> 1);

        setClipRect(g, x1, y1, w, h, cl, ct, cw, ch);

        if (image != null) {

            // The caps are drawn first, then the middle column tiled between them, each piece
            // clipped to the caller's clip.
            if (setClipRect(g, x1, y1, imgClipW, imgClipH, cl, ct, cw, ch)) {
                g.drawImage(image, x1, y1, Graphics.LEFT | Graphics.TOP);
            }

            int start = x1 + imgClipW;
            int end = x2 - imgClipW;

            if (setClipRect(g, end, y1, imgClipW, imgClipH, cl, ct, cw, ch)) {
                g.drawImage(image, end - (imgClipW << 1), y1, Graphics.LEFT | Graphics.TOP);
            }

            int a;
            int cx = start;
            while (cx < end) {
                a = (end - cx < imgClipW ? end - cx : imgClipW);
                if (setClipRect(g, cx, y1, a, imgClipH, cl, ct, cw, ch)) {
                    g.drawImage(image, cx - imgClipW, y1, Graphics.LEFT | Graphics.TOP);
                }
                cx = cx + imgClipW;
            }

        } else {
            // Without an image: a black border right and bottom, white top-left, and an orange or
            // blue fill for selected or not.
            if (setClipRect(g, x1, y1, w, h, cl, ct, cw, ch)) {
                g.setColor(0x000000);
                g.fillRect(x1, y1, x2 - x1, y2 - y1);
                g.setColor(0xFFFFFF);
                g.fillRect(x1, y1, x2 - x1 - 1, y2 - y1 - 1);

                int c;
                if (sel) {
                    c = 0xCB8F00;
                } else {
                    c = 0x007CD5;
                }

                g.setColor(c);
                g.fillRect(x1 + 1, y1 + 1, x2 - x1 - 2 - 1, y2 - y1 - 2 - 1);
            }

        }

        // Restores the caller's clip.
        g.setClip(cl, ct, cw, ch);
        return w;
    }

    /**
     * Vertical counterpart of drawImageButton: a three-row strip with the top and bottom caps and
     * the middle tiled between; returns the width used.
     */
    public static int drawFrameButton(final Graphics g, final Image image, final int imgClipW, final int imgClipH, final int x, final int y, int w, int h, final boolean sel) {
        final int cl = g.getClipX();
        final int ct = g.getClipY();
        final int cw = g.getClipWidth();
        final int ch = g.getClipHeight();

        setClipRect(g, 0, 0, screenWidth, screenHeight, cl, ct, cw, ch);

        if (h < (imgClipH << 1)) {
            h = (imgClipH << 1);
        }

        if (image != null) {
            if (imgClipW > 0) {
                w = imgClipW;
            }
        }

        final int x1 = x - (w >> 1);
        final int x2 = x + (w >> 1);
        final int y1 = y - (h >> 1);
        final int y2 = y + (h >> 1);

        if (image != null) {
            g.setClip(x1, y1, imgClipW, imgClipH);
            g.drawImage(image, x1, y1, Graphics.LEFT | Graphics.TOP);

            int start = y1 + imgClipH;
            int end = y2 - imgClipH;

            g.setClip(x1, end, imgClipW, imgClipH);
            g.drawImage(image, x1, end - (imgClipH << 1), Graphics.LEFT | Graphics.TOP);

            int a;
            int cy = start;
            while (cy < end) {
                a = (end - cy < imgClipH ? end - cy : imgClipH);
                g.setClip(x1, cy, imgClipW, a);
                g.drawImage(image, x1, cy - imgClipH, Graphics.LEFT | Graphics.TOP);
                cy = cy + imgClipH;
            }

        } else {
            if (sel) {
                g.setColor(0x0000FF);
                g.fillRect(x1, y1, x2 - x1, y2 - y1);
            } else {
                g.setColor(0xFFFFFF);
                g.fillRect(x1, y1, x2 - x1, y2 - y1);
                g.setColor(0x0000FF);
                g.drawRect(x1, y1, x2 - x1 - 1, y2 - y1 - 1);
                g.drawRect(x1 - 1, y1 - 1, x2 - x1 + 1, y2 - y1 + 1);
            }
        }

        g.setClip(cl, ct, cw, ch);
        return w;
    }

    /**
     * Draws the overlay (layoutMode 17) over the game: a veil, a button with the town number, then
     * the two text groups, and soft buttons; a tap on the left half answers 21 and on the right
     * half 22.
     */
    private static void drawMainMenu(final Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        fillAlphaRect(g, 0, 0, screenWidth, screenHeight, 0x000000, 0x80);

        // gapY is a quarter of the height left after the button and both text groups.
        int gapY = (screenHeight - contextButtonHeight - gapHeights[0] - gapHeights[1]) >> 2;
        int y = gapY;
        y += contextButtonHeight >> 1;
        // fall back to the other font when this one has no glyphs
        final byte lineFont = fonts[fontIndex].glyphs != null ? fontIndex : mainFontIndex;

        String phaseText = "" + getPhase();
        // The button is at least half the screen wide.
        int w = fonts[mainFontIndex].stringWidth(phaseText) + (padding << 1);

        if (w < centerX) {
            w = centerX;
        }

        int h = fonts[mainFontIndex].getHeight();
        drawOptionButton(g, centerX, y, w, h, false);
        fonts[mainFontIndex].drawString(g, phaseText, centerX, y, Graphics.HCENTER | Graphics.VCENTER);

        int lineY = y + ((contextButtonHeight + h) >> 1);

        if (subMenuText == null) {
            return;
        }

        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                // The second group is set off by two extra gaps. Lines advance by the mainFontIndex
                // font height even when drawn in font lineFont.
                lineY += (gapY << 1);
            }
            if (subMenuText[i] == null) {
                continue;
            }
            for (int j = 0; j < subMenuText[i].length; j++) {
                fonts[lineFont].drawString(g, subMenuText[i][j], centerX, lineY, Graphics.HCENTER | Graphics.VCENTER);
                lineY = lineY + h;
            }
        }

        // The left half of the screen picks inputCode 21 and the right half inputCode 22.
        if (isClickIn(0, 0, centerX, screenHeight)) {
            inputCode = 21;
            choiceBuzz = true;
        }

        if (isClickIn(centerX, 0, centerX, screenHeight)) {
            inputCode = 22;
            choiceBuzz = true;
        }

        drawSideButtons(g, 0, 1);
    }

    /**
     * Draws the game-over options once the crash countdown ends: a blue veil, the headings, then
     * one button per option, centred as a block.
     */
    private static void drawOptions(final Graphics g) {
        // Options show only in gameOver, after the countdown has run out.
        if (!gameOver) {
            return;
        }

        if (countdown > 0) {
            return;
        }

        fillAlphaRect(g, 0, 0, screenWidth, screenHeight, 0x007CD5, 0x80);

        int fontIdx = resolveFont(fontIndex);
        final int h = fonts[fontIdx].getHeight();
        int menuH = 0;
        // In compact mode the headings sit directly on the buttons; without button images the
        // buttons also get a quarter-height gap between them.
        int headerGap = (compactMode ? 0 : contextButtonHeight);
        int listGap = 0;

        if ((contextButtonImages == null) || (contextButtonImages[0] == null)) {
            headerGap = contextButtonHeight;
            listGap = contextButtonHeight >> 2;
        }

        for (int i = 0; i < buttonIndex; i++) {
            menuH += h;
        }

        menuH += headerGap;

        for (int i = 0; i < menuOptions; i++) {
            menuH += contextButtonHeight + listGap;
        }

        int y = (screenHeight - menuH) >> 1;
        int y2 = y;

        int x = centerX;
        y2 += h >> 1;
        for (int i = 0; i < buttonIndex; i++) {
            fonts[fontIdx].drawString(g, menuLabels[i], x, y2, Graphics.HCENTER | Graphics.VCENTER);
            y2 = y2 + h;
        }

        // y2 moves from the last heading's centre to the first button's centre.
        y = y2 - (h >> 1);
        y2 = y + headerGap + (contextButtonHeight >> 1);

        int buttonW = 0;
        int digitWidth = fonts[fontIdx].stringWidth("0");
        // Width is the shorter screen side less two digit widths. It widens to optionButtonWidth only
        // when that still leaves the margins on screen.
        buttonW = (screenWidth < screenHeight ? screenWidth : screenHeight) - (digitWidth << 1);

        if (buttonW < optionButtonWidth) {
            if (optionButtonWidth + (digitWidth << 1) <= screenWidth) {
                buttonW = optionButtonWidth;
            }
        }

        int textW = buttonW - (padding << 1);
        int textLeft = screenWidth - textW >> 1;

        for (int i = 0; i < menuOptions; i++) {
            // Touching a button selects it and confirms it at once.
            if (isTouchDownIn(centerX - (buttonW >> 1), y2 - (contextButtonHeight >> 1), buttonW, contextButtonHeight)) {
                tapBuzz = true;
                menuCursor = i;
                inputCode = 53;
            }
            drawOptionButton(g, centerX, y2, buttonW, contextButtonHeight, menuCursor == i);
            GameUtil.drawScrollingText(g, fonts[fontIdx], optionLabels[i], textLeft, y2 - (contextButtonHeight >> 1), textW, contextButtonHeight, menuCursor == i, centerX, y2, Graphics.HCENTER | Graphics.VCENTER);
            y2 = y2 + contextButtonHeight + listGap;
        }

        drawSideButtons(g, 0, -1);
    }

    /**
     * Fallback town list when l0 did not load: plain buttons two text lines high, all as wide as
     * the widest name plus two digits.
     */
    private static void drawTownButtons(final Graphics g) {

        int fontIdx = resolveFont(fontIndex);
        int h = fonts[fontIdx].getHeight() << 1;
        int gap = (h >> 2);

        // Total list height: each button and gap, less the last gap.
        int menuH = -gap;
        for (int i = bufferSize - 1; i >= 0; i--) {
            menuH += h + gap;
        }

        int y = centerY - (menuH >> 1);
        int y2 = y + (h >> 1);
        int maxLabelWidth = 0;
        int width = 0;

        for (int i = 0; i < bufferSize; i++) {
            width = fonts[fontIdx].stringWidth(labels[12][i]);
            if (maxLabelWidth < width) {
                maxLabelWidth = width;
            }
        }

        final int digitWidth = fonts[fontIdx].stringWidth("0");
        width = maxLabelWidth + (digitWidth << 1);

        final int buttonLeft = centerX - (width >> 1);

        for (int i = 0; i < bufferSize; i++) {
            drawOptionButton(g, centerX, y2, width, h, selectedIndex == i);
            fonts[fontIdx].drawString(g, labels[12][i], centerX, y2, Graphics.HCENTER | Graphics.VCENTER);

            // Towns from bufferCapacity on get the lock image left of the button.
            if (i >= bufferCapacity) {
                if (okLockImages != null) {
                    if (okLockImages[1] != null) {
                        g.drawImage(okLockImages[1], buttonLeft - digitWidth, y2, Graphics.RIGHT | Graphics.VCENTER);
                    }
                }
            }

            // A tap picks the town and confirms it.
            if (isClickIn(buttonLeft, y2 - (h >> 1), width, h)) {
                selectedIndex = i;
                inputCode = 53;
                tapBuzz = true;
            }

            y2 = y2 + h + gap;
        }

    }

    /**
     * Must run first: screen size, centre and the GameUtil setup that provides the fonts.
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
     * Sets the start offset of the score column slide to its full height: the hiscore image or a
     * text line, the padding on both sides, and one digit of strip 1.
     */
    private static void updateBarHeight() {
        if (hiscoreImage != null) {
            barHeight2 = GameUtil.toFixed(hiscoreImage.getHeight() + (barPadding << 1) + digitFontHeight(1));
        } else {
            barHeight2 = GameUtil.toFixed(fonts[mainFontIndex].getHeight() + (barPadding << 1) + digitFontHeight(1));
        }
    }

    /**
     * The bottom gap is the larger of screenHeight/8 and contextButtonHeight. The bar is 7/8 of the screen
     * wide and centred, because the shift binds after the minus. For example, width 240 gives bar
     * 210 at x = 15.
     */
    private static void showLoadingScreen(int progress) {
        // Loads the loading screen's images before starting the bar; callers advance it once per
        // step.
        loadSpriteGroup(5, true);
        loadBackground();
        loadLoadImages();
        layoutMode = 5;
        int bottomGap = screenHeight >> 3;
        if (bottomGap < contextButtonHeight) {
            bottomGap = contextButtonHeight;
        }
        int barHeight = footerHeight;
        int barWidth = screenWidth - (screenWidth >> 3);
        GameUtil.startProgress(progress, screenWidth - barWidth >> 1, screenHeight - barHeight - bottomGap, barWidth, barHeight, labels[0][6]);
    }

    /**
     * Direction 0 picks a random scrollDir between half and twice the shorter side, and a random
     * scrollSpeed sign. The first carSlideOffsets lane starts two screen widths out and the others one
     * width out. Any other direction parks them at -(unit<<4). When gameMenuOpen is set, only
     * directionX and directionY are zeroed.
     */
    public static void setScrollDirection(int direction) {
        if (gameMenuOpen) {
            directionX = 0;
            directionY = 0;
            return;
        }
        if (direction == 0) {
            // Only the slide-in direction picks a new smoke speed and direction.
            int screenSize = screenWidth < screenHeight ? screenWidth : screenHeight;
            scrollDir = GameUtil.random(screenSize >> 1, screenSize << 1);
            scrollSpeed = GameUtil.random(0, 1) == 0 ? -1 : 1;
        }
        carsDirection = direction == 0 ? 1 : -1;
        for (int i = 0; i < 3; i++) {
            carSlideOffsets[i] = direction == 0 ? GameUtil.toFixed(i == 0 ? screenWidth << 1 : screenWidth) : -(GameUtil.fixedUnit << 4);
        }
        directionX = direction == 0 ? 1 : -1;
        directionY = direction == 0 ? GameUtil.toFixed(screenHeight) : GameUtil.fixedUnit << 4;
    }

    /**
     * soundAvailable becomes false only when there is no "/mm.mid" (size ≤ 0) and no sound files in
     * either location. hasMusicTracks reflects only the "/mm" folder.
     */
    private static void loadMidiFlags() {
        // Counts both folders, then decides from them and the single-file check.
        musicFolderCount = countSoundFiles("/mm");
        rootMusicCount = countSoundFiles("/");
        hasMusicTracks = musicFolderCount != 0;
        if (GameUtil.storage.fileSize("/mm.mid") <= 0 && rootMusicCount == 0 && musicFolderCount == 0) {
            soundAvailable = false;
        } else {
            soundAvailable = true;
        }
    }

    /**
     * With compactMode the options are labels[7][3], [4], the level line and [6]; without it the
     * first of these is absent. menuLabels[1] is score as text.
     */
    private static void buildMenuLabels() {
        // Builds the game-over lists and enters game over.
        gameOver = true;
        countUnlocked();
        buttonIndex = compactMode ? 3 : 2;
        menuOptions = compactMode ? 4 : 3;
        menuLabels = new String[buttonIndex];
        optionLabels = new String[menuOptions];
        int j = 0;
        menuLabels[0] = labels[7][compactMode ? 1 : 0];
        menuLabels[1] = new StringBuffer().append("").append(score).toString();
        if (compactMode) {
            menuLabels[2] = labels[7][2];
            j = 1;
        }
        int j2 = j + 1;
        optionLabels[j] = labels[7][4];
        // Shows progress as the label followed by achievedCount/achievementCount, for example "3/10".
        optionLabels[j2] = new StringBuffer().append(labels[7][5]).append(" ").append(achievedCount).append("/").append(achievementCount).toString();
        optionLabels[j2 + 1] = labels[7][6];
        if (compactMode) {
            optionLabels[0] = labels[7][3];
        }
        optionButtonWidth = 0;
        // Option buttons are measured in the secondary font to find the widest.
        byte k = fontIndex;
        for (int i = optionLabels.length - 1; i >= 0; i--) {
            int labelW = fonts[k].stringWidth(optionLabels[i]);
            if (optionButtonWidth < labelW) {
                optionButtonWidth = labelW;
            }
        }
        optionButtonWidth += padding << 1;
        if (optionButtonWidth > screenWidth) {
            optionButtonWidth = screenWidth;
        }
    }

    /**
     * s is the shorter screen side. Each selectedIndex step removes a quarter of the base size. For s =
     * 240 and selectedIndex = 1: barSizeB = 60 - 15 = 45 and barSizeD = 15 - 3 = 12. At selectedIndex 4 both
     * reach 0. Both radii are clamped to at least 1.
     */
    private static void computeLayoutSizes() {
        // The crossing's corner sits two cells up and left of centre.
        boardLeft = centerX - (cellSize << 1);
        boardTop = centerY - (cellSize << 1);
        int s = screenWidth < screenHeight ? screenWidth : screenHeight;
        barSizeB = s >> 2;
        barSizeD = s >> 4;
        barSizeB -= (barSizeB >> 2) * selectedIndex;
        barSizeD -= (barSizeD >> 2) * selectedIndex;
        barSizeA = barSizeB;
        barSizeC = barSizeD;
        circleRadiusA = GameUtil.fromFixed(s + (s << 1));
        if (circleRadiusA < 1) {
            circleRadiusA = 1;
        }
        circleRadiusB = GameUtil.fromFixed(s + (s << 2));
        if (circleRadiusB < 1) {
            circleRadiusB = 1;
        }
    }

    /**
     * The menu box uses contextButtonHeight when positive, otherwise twice the font height. If the items do
     * not fit, the box height is given back and the box is dropped to 0. The spare space is split
     * into bufferSize + 1 gaps. For example, with screen 320, box 40, softKeyHeight 20, itemHeight
     * 30 and 5 items: fixed = 260, spare = 110, menuSpacing = 110/6 = 18.
     */
    private static void computeListLayout() {
        int fontH = fonts[fontIndex].getHeight();
        // The box sits at the top of the screen.
        menuBoxY = 0;
        menuBoxHeight = contextButtonHeight > 0 ? contextButtonHeight : fontH << 1;
        int avail = (screenHeight - menuBoxY) - menuBoxHeight;
        int fixed = avail - softKeyHeight;
        // Wide-screen layout places a single item, centred in what remains.
        if (landscape) {
            fixed -= itemHeight;
            menuPadding = itemOffset >> 4;
            menuSpacing = fixed >> 1;
        } else {
            int spareSpace = fixed - (itemHeight * bufferSize);
            if (spareSpace < 0) {
                spareSpace += menuBoxHeight;
                menuBoxHeight = 0;
            }
            menuPadding = itemOffset >> 4;
            menuSpacing = spareSpace / (bufferSize + 1);
        }
        // The first row starts one gap below the box.
        menuAnchorY = menuBoxY + menuBoxHeight + menuSpacing;
        layoutPages();
        // Rows are centred, at least 10 px from the left edge.
        menuAnchorX = townRowsLeft(10);
    }

    public static void playIntroSounds() {
        if (!soundOn) {
            return;
        }
        // Effect sounds are named by their numbers.
        String[] sfxNames = {"0", "1", "2", "3", "4", "5"};
        printLines(sfxNames);
    }

    /**
     * Runs only when flagG is set. It places the cursor object at screen centre and sizes it from
     * the cell image chosen by frameIndexOf.
     */
    private static void initCursorPosition() {
        if (!flagG) {
            return;
        }
        // Uses the same slots as an entity row, so frameIndexOf and the drawing code can treat it
        // as a car.
        cursorData = new int[columnCount];
        selectedDirection = 0;
        selectedType = 1;
        cursorData[1] = centerX;
        cursorData[2] = centerY;
        cursorData[0] = selectedType;
        cursorData[9] = selectedDirection;
        int i = frameIndexOf(cursorData, 0);
        cursorData[3] = spriteWidths2[i];
        cursorData[4] = spriteHeights[i];
    }

    /**
     * True when exactly one of the two items is horizontal: an exclusive or of isHorizontal.
     */
    private static boolean isPerpendicular(int i, int j) {
        if (isHorizontal(i) && !isHorizontal(j)) {
            return true;
        }
        if (!isHorizontal(i) && isHorizontal(j)) {
            return true;
        }
        return false;
    }

    /**
     * Axis-aligned overlap of two centred rectangles; touching edges count as overlap.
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
     * Directions 0 and 2 move along x.
     */
    private static boolean isHorizontal(int index) {
        if (entities[index][9] == 0 || entities[index][9] == 2) {
            return true;
        }
        return false;
    }

    /**
     * An empty slot is never on screen.
     */
    private static boolean isSpriteOnScreen(int[] data) {
        if (data[0] > 0) {
            int x = data[1];
            int y = data[2];
            // The margin is twice the car's size on every side. Example: a 20 px wide car counts
            // from x = -40 to the width plus 40.
            int w2 = data[3] << 2;
            int h2 = data[4] << 2;
            if (x + (w2 >> 1) >= 0 && x - (w2 >> 1) <= screenWidth && y + (h2 >> 1) >= 0 && y - (h2 >> 1) <= screenHeight) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * True for the special types in finalIds.
     */
    private static boolean isInUnlockList(int cellType) {
        for (int i = finalIds.length - 1; i >= 0; i--) {
            if (finalIds[i] == cellType) {
                return true;
            }
        }
        return false;
    }

    /**
     * inputCode holds the pending key code. 50, 52, 53, 54 and 56 are the MIDP KEY_NUM2, 4, 5, 6
     * and 8 codes, paired here with other codes that trigger the same action. When gameOver is
     * set (buildMenuLabels sets it), up and down wrap menuCursor within menuOptions, left and
     * right are ignored, and select acts on the highlighted option. Unlisted codes return without
     * clearing inputCode.
     */
    private final void handleKeyInput() {
        // Marks inputCode as seen, so a key released now is simply cleared.
        keyConsumed = true;
        switch (inputCode) {
            case 1:
            case 50: {
                if (gameOver) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = menuOptions - 1;
                    }
                    inputCode = 0;
                    return;
                }
                // Each arrow key acts on cars from one side: up on direction 3, which enter at the
                // top, left on direction 2, right on 0, down on 1; see tryLaunch for single and
                // double presses.
                tryLaunch(3);
                break;
            }
            case 2:
            case 52: {
                if (gameOver) {
                    break;
                }
                tryLaunch(2);
                break;
            }
            case 5:
            case 54: {
                if (gameOver) {
                    break;
                }
                tryLaunch(0);
                break;
            }
            case 6:
            case 56: {
                if (gameOver) {
                    menuCursor++;
                    if (menuCursor >= menuOptions) {
                        menuCursor = 0;
                    }
                    inputCode = 0;
                    return;
                }
                tryLaunch(1);
                break;
            }
            case 20:
            case 21:
            case 42:
            case 53:
                if (gameOver) {
                    inputCode = 0;
                    // With extraBonus the confirm starts DeviceHelper's screen instead of the
                    // options.
                    if (extraBonus) {
                        DeviceHelper.start();
                        DeviceHelper.delay = 3L;
                    } else if (compactMode) {
                        // The compact list has a leading option that clears the new-record state
                        // and goes back to the main menu.
                        switch (menuCursor) {
                            case 0:
                                resetLevel();
                                quitToMainMenu();
                                break;
                            case 1:
                                finishStage();
                                break;
                            case 2:
                                runAchievementsLoop();
                                break;
                            case 3:
                                quitToMainMenu();
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Order of the normal list: play again, achievements, main menu.
                        switch (menuCursor) {
                            case 0:
                                finishStage();
                                break;
                            case 1:
                                runAchievementsLoop();
                                break;
                            case 2:
                                quitToMainMenu();
                                break;
                            default:
                                break;
                        }
                    }
                    inputCode = 0;
                    return;
                }
                break;
            case 22:
            case 35:
                if (gameOver) {
                    break;
                }
                // Outside the options these keys open the menu by setting gameMenuOpen and clearing
                // gameRunning.
                idleStart = 0L;
                gameMenuOpen = true;
                gameRunning = false;
                break;
            case 48:
                inputCode = 0;
                return;
            case 49:
                // Key 49 raises the volume, and with debugStopKey also stops the current sound.
                if (debugStopKey) {
                    stopSound();
                }
                changeVolume(1);
                break;
            case 51:
                changeVolume(-1);
                break;
            case 55:
                inputCode = 0;
                return;
            case 57:
                inputCode = 0;
                return;
            // Keys not listed stay in inputCode.
            default:
                return;
        }
        inputCode = 0;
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
     * in inputCode for handleKeyInput. If translateKey throws, the raw code is used.
     */
    public final void keyPressed(int keyCode) {
        // View keys are handled before translation.
        handleKey(keyCode);
        keyRepeatCount = 0;
        keyHeld = true;
        try {
            keyCode = BaseCanvas.translateKey(keyCode);
        } catch (Exception e) {
        }
        // A key after the canvas was hidden restarts the music.
        resumeMusic();
        if (DeviceHelper.onKeyPressed(keyCode)) {
            return;
        }
        if (!Saver.onKeyPressed(keyCode)) {
            // Cheat keys are tracked only while the about page is open, and before lastKeyTime is
            // updated, since trackCheatKeys compares against it.
            trackCheatKeys(keyCode);
            GameUtil.lastKeyTime = System.currentTimeMillis();
            inputCode = keyCode;
            keyConsumed = false;
        }
    }

    public final void keyReleased(int keyCode) {
        // Allows the next view-move key.
        keyWaiting = false;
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
        // A key seen by the loop is cleared now; otherwise keyReleased lets the loop handle it
        // once and clear it.
        if (keyConsumed) {
            inputCode = 0;
        } else {
            keyReleased = true;
        }
    }

    public static final int getLayoutMode() {
        // Returns 1, used as the continue record's slot.
        return 1;
    }

    private static void loadArrowImages() {
        arrowImages = new Image[2];
        String name = null;
        // If either arrow runs out of memory both are dropped.
        for (int i = 0; i < arrowImages.length; i++) {
            switch (i) {
                case 0:
                    name = "arr_left";
                    break;
                case 1:
                    name = "arr_right";
                    break;
            }
            try {
                arrowImages[i] = GameUtil.loadImage(name);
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
            // backSliceWidth is one third of the image width.
            backSliceWidth = backImage.getWidth() / 3;
            backHeight = backImage.getHeight();
        }
    }

    /**
     * okLockMaxWidth and okLockMaxHeight become the largest size of the two images; a missing
     * image leaves its slot null.
     */
    private static void loadOkLockImages() {
        // The maxima are only raised here, so sizes from earlier loads are kept.
        okLockImages = new Image[2];
        String name = "";
        for (int i = 0; i < okLockImages.length; i++) {
            switch (i) {
                case 0:
                    name = "aok";
                    break;
                case 1:
                    name = "alock";
                    break;
            }
            try {
                okLockImages[i] = GameUtil.loadImage(name);
            } catch (OutOfMemoryError e) {
            }
            if (okLockImages[i] != null) {
                int width = okLockImages[i].getWidth();
                int height = okLockImages[i].getHeight();
                if (okLockMaxWidth < width) {
                    okLockMaxWidth = width;
                }
                if (okLockMaxHeight < height) {
                    okLockMaxHeight = height;
                }
            }
        }
    }

    private static void loadPageImages() {
        pageDotImages = new Image[2];
        // If either dot image runs out of memory both are dropped.
        for (int i = 0; i < pageDotImages.length; i++) {
            try {
                pageDotImages[i] = GameUtil.loadImage(new StringBuffer().append("page").append(i).toString());
            } catch (OutOfMemoryError e) {
                pageDotImages = null;
                return;
            }
        }
    }

    private static void loadAchievementIcons() {
        for (int i = 0; i < achievementCount; i++) {
            // Any icon that does not load drops all of them; the achievements screen then draws
            // cells without icons.
            if (!loadAchievementIcon(i)) {
                achievementIcons = null;
                return;
            }
        }
    }

    /**
     * achievementIcons is allocated on first use with achievementCount entries. The largest width and height seen
     * are kept even if a later page fails.
     */
    private static boolean loadAchievementIcon(int index) {
        if (achievementIcons == null) {
            achievementIcons = new Image[achievementCount];
        }
        try {
            // A load exception leaves the slot null; an out-of-memory error sets it null
            // explicitly.
            try {
                achievementIcons[index] = GameUtil.loadImage(new StringBuffer().append("a").append(index).toString());
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
            achievementIcons[index] = null;
        }
        if (achievementIcons[index] != null) {
            int width = achievementIcons[index].getWidth();
            int height = achievementIcons[index].getHeight();
            if (iconMaxWidth < width) {
                iconMaxWidth = width;
            }
            if (iconMaxHeight < height) {
                iconMaxHeight = height;
            }
        }
        if (achievementIcons[index] != null) {
            return true;
        }
        return false;
    }

    /**
     * Loads the fon image and replaces it with an opaque copy; any failure leaves it null or as
     * loaded.
     */
    private static void loadBackground() {
        try {
            try {
                backgroundImage = GameUtil.loadImage("fon");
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
     * Loads the first sprite variant for every entry in carTypeIds and then shrinks carTypeIds to the
     * entries whose sprite loaded, keeping their order. The loaders B, C, D and the unlocked
     * loader walk this shortened list. For example, with 5 entries where only entries 0, 2 and 3
     * load, carTypeIds becomes those 3 ids. On OutOfMemoryError it sets loadFailed and stops, so
     * entries not yet reached are dropped and every later loader returns at once.
     */
    private static void loadCellImagesA() {
        int length = carTypeIds.length;
        int[] cells = new int[length];
        boolean oom = false;
        int count = 0;
        int i = 0;
        while (true) {
            if (i >= length) break;
            // Column 0 of the type's row is its horizontal frame; the masked image pair is
            // /c<index>.png and /c<index>_a.png.
            int index = typeSpriteBase[carTypeIds[i]][0];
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
                cells[count++] = carTypeIds[i];
            }
            i++;
        }
        // The array is replaced only when something was dropped; if every image loaded, the same
        // carTypeIds array is kept.
        if (count < length) {
            carTypeIds = new int[count];
            System.arraycopy(cells, 0, carTypeIds, 0, count);
        }
    }

    /**
     * Loads the vertical frames of the kept types; on an out-of-memory error every vertical frame
     * of them is dropped, so the set is all or nothing.
     */
    private static void loadCellImagesB() {
        if (loadFailed) return;
        int length = carTypeIds.length;
        boolean oom = false;
        int i = 0;
        while (i < length) {
            int index = typeSpriteBase[carTypeIds[i]][1];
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
                int index2 = typeSpriteBase[carTypeIds[i2]][1];
                int e2 = cellSpriteMap[index2];
                spriteImages[e2] = null;
            }
        }
    }

    /**
     * Loads sprite slots 107 to 109 as masked pairs; one out-of-memory error drops all three.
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
     * GameUtil.unpackString(spritePrefixKey) followed by the slot number, loaded without a mask.
     */
    private static void loadCellImagesC() {
        if (loadFailed) return;
        int length = carTypeIds.length;
        boolean oom = false;
        int i = 0;
        while (i < length) {
            int index = typeSpriteBase[carTypeIds[i]][0] + 5;
            int e = cellSpriteMap[index];
            try {
                try {
                    spriteImages[e] = GameUtil.loadImage(new StringBuffer().append(GameUtil.unpackString(spritePrefixKey)).append(e).toString());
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
                int index2 = typeSpriteBase[carTypeIds[i2]][0] + 5;
                int e2 = cellSpriteMap[index2];
                spriteImages[e2] = null;
            }
        }
    }

    /**
     * Loads the vertical skid-mark frames (column 1 plus 5); all or nothing on an out-of-memory
     * error.
     */
    private static void loadCellImagesD() {
        if (loadFailed) return;
        int length = carTypeIds.length;
        boolean oom = false;
        int i = 0;
        while (i < length) {
            int index = typeSpriteBase[carTypeIds[i]][1] + 5;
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
                int index2 = typeSpriteBase[carTypeIds[i2]][1] + 5;
                int e2 = cellSpriteMap[index2];
                spriteImages[e2] = null;
            }
        }
    }

    /**
     * For each id in finalIds, searched from the last, loads the column 1 + 10 sprite of the
     * matching type. Ids not present in carTypeIds are skipped. On OutOfMemoryError the slots of
     * every finalIds entry are cleared, whether they matched or not.
     */
    private static void loadUnlockedImages() {
        if (loadFailed) return;
        int length = carTypeIds.length;
        boolean oom = false;
        // Goes through finalIds from the last and looks each up in carTypeIds; the search stops
        // after a match.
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
                if (finalIds[i] != carTypeIds[j]) {
                    j++;
                } else {
                    int index = typeSpriteBase[carTypeIds[j]][1] + 10;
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
                int index2 = typeSpriteBase[finalIds[i2]][1] + 10;
                int e2 = cellSpriteMap[index2];
                spriteImages[e2] = null;
            }
        }
    }

    /**
     * Loads sprite slots 105 and 106 from the packed prefix without masks; one out-of-memory error
     * drops both.
     */
    private static void loadDigitImages() {
        if (loadFailed) return;
        for (int s = 0; s < 2; s++) {
            try {
                try {
                    spriteImages[s + 105] = GameUtil.loadImage(new StringBuffer().append(GameUtil.unpackString(spritePrefixKey)).append(s + 105).toString());
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e2) {
                for (int i = 0; i < 2; i++) {
                    spriteImages[i + 105] = null;
                }
                return;
            }
        }
    }

    /**
     * Loads two sets of six touch-circle frames; an out-of-memory error drops them all, and the
     * outer loop then stops at the null check.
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
            smokeImage = GameUtil.loadMaskedImage("/smoke.png", "/smoke_a.png");
        } catch (OutOfMemoryError e) {
        }
        // smokeGaps is always allocated; without the smoke image every offset stays 0.
        smokeGaps = new int[10];
        smokeGapIndex = 0;
        if (smokeImage != null) {
            int smokeWidth = smokeImage.getWidth();
            for (int i = 0; i < smokeGaps.length; i++) {
                smokeGaps[i] = GameUtil.random(0, smokeWidth);
            }
        }
    }

    /**
     * Loads the digit strips cifri and cifri2; a strip that does not load is left null and the
     * text font is used in its place.
     */
    private static void loadNumberImages() {
        if (loadFailed) return;
        digitImages = new Image[digitImageCount];
        digitWidths = new int[digitImageCount];
        digitHeights = new int[digitImageCount];
        for (int i = 0; i < digitImageCount; i++) {
            try {
                try {
                    digitImages[i] = GameUtil.loadImage(new StringBuffer().append("cifri").append(i == 0 ? "" : "2").toString());
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
                digitImages[i] = null;
            }
            if (digitImages[i] != null) {
                // each image holds ten digits side by side
                digitWidths[i] = digitImages[i].getWidth() / 10;
                digitHeights[i] = digitImages[i].getHeight();
            }
        }
    }

    /**
     * One failed allocation discards all 11 frames and leaves explosionFrames null.
     */
    private static void loadExplosionImages() {
        if (loadFailed) return;
        explosionFrames = new Image[11];
        for (int i = 0; i < 11; i++) {
            try {
                try {
                    explosionFrames[i] = GameUtil.loadMaskedImage(new StringBuffer().append("/exp").append(i).append(".png").toString(), new StringBuffer().append("/exp").append(i).append("_a.png").toString());
                } catch (Exception ex) {
                }
            } catch (OutOfMemoryError e) {
                explosionFrames = null;
                return;
            }
        }
    }

	/**
	 * Loads the two light strips for special cars; one out-of-memory error drops both.
	 */
	private static void loadHeadlightImages() {
		if (loadFailed)
			return;

		headlightImages = new Image[2];
		headlightWidths = new int[2];
		headlightHeights = new int[2];

		for (int i = 0; i < headlightImages.length; i++) {
			try {
				try {
					headlightImages[i] = GameUtil
							.loadMaskedImage("/fara" + i + ".png", "/fara" + i + "_a.png");
				} catch (final Exception e) {

				}
			} catch (final OutOfMemoryError e) {
				headlightImages = null;
				return;
			}
			if (headlightImages != null && headlightImages[i] != null) {
				// Four frames side by side, cycled by e[15].
				headlightWidths[i] = headlightImages[i].getWidth() / 4;
				headlightHeights[i] = headlightImages[i].getHeight();
			}
		}
	}

	private static void loadFont() {
		// A font is loaded only into an empty slot that differs from mainFontIndex.
		if (fonts[fontIndex] == null && mainFontIndex != fontIndex) {
			try {
				// Resource names are the slot index as text.
				fonts[fontIndex] = TextFont.load(Integer.toString(fontIndex), Integer.toString(fontIndex));
			} catch (final Exception e) {
				return;
			} catch (final OutOfMemoryError e) {
			}
		}
	}

	/**
	 * Loads everything a game needs, freeing the menu graphics first. The order matters:
	 * shuffleIds fills carTypeIds before loadCellImagesA trims it, the first car sprites decide
	 * loadFailed before the later loaders, and updateBarHeight must follow the hiscore and digit
	 * loaders.
	 */
	private static void reloadAllAssets() {
		backdrop = null;
		softImage0 = null;
		contextButtonImages = null;
		backgroundImage = null;
		smokeImage = null;
		carImages = null;
		buttonImages = null;
		// When a loading screen is already up its bar is reused, otherwise showLoadingScreen opens
		// one.
		if (loading) {
			layoutMode = 5;
			// 22 steps, matching the 22 advanceProgress calls below.
			GameUtil.startProgress(22, 0, menuTop, screenWidth, 2, labels[0][6]);
		} else
			showLoadingScreen(22);
		GameUtil.advanceProgress(1);
		shuffleIds();
		initCursorPosition();
		GameUtil.advanceProgress(1);
		loadTownImage();
		GameUtil.advanceProgress(1);
		loadPauseImage();
		GameUtil.advanceProgress(1);
		loadCellImagesA();
		GameUtil.advanceProgress(1);
		loadHeadlightImages();
		GameUtil.advanceProgress(1);
		loadDigitImages();
		GameUtil.advanceProgress(1);
		loadSoftImages();
		GameUtil.advanceProgress(1);
		loadCellImagesB();
		GameUtil.advanceProgress(1);
		loadCellImagesD();
		GameUtil.advanceProgress(1);
		loadCellImagesC();
		GameUtil.advanceProgress(1);
		loadUnlockedImages();
		GameUtil.advanceProgress(1);
		loadExtraImages();
		GameUtil.advanceProgress(1);
		loadExplosionImages();
		GameUtil.advanceProgress(1);
		loadDimImages();
		GameUtil.advanceProgress(1);
		loadCircleImages();
		GameUtil.advanceProgress(1);
		loadForbiddenImage();
		GameUtil.advanceProgress(1);
		if (!loadFailed) {
			// Only icon 0 is loaded for play, for the reminder panel.
			loadAchievementIcon(0);
		}
		GameUtil.advanceProgress(1);
		loadContextButtonImages();
		GameUtil.advanceProgress(1);
		loadHiscoreImage();
		GameUtil.advanceProgress(1);
		loadNumberImages();
		GameUtil.advanceProgress(1);
		loadFont();
		GameUtil.advanceProgress(1);
		updateBarHeight();
		playIntroSounds();
		GameUtil.finishProgress();
		startAudio();
		if (musicOn) {
			// Starts a random in-game track.
			gameTrack = GameUtil.random(firstGameTrack, lastGameTrack);
			playGameMusic();
		}

		// Switching to layoutMode 2 shows the game.
		layoutMode = 2;
		if (!loading) {
			final long curTime = System.currentTimeMillis();
			// When loading is not set, the deadline passed is 500 ms after the current time.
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

	/**
	 * Loads the two loading-bar strips; the last one that loads sets loadWidth and footerHeight.
	 */
	private static void loadLoadImages() {
		loadImages = new Image[2];

		for (int i = 0; i < loadImages.length; i++) {
			final String fileName = "/load" + (i == 0 ? "" : "2");
			try {
				loadImages[i] = GameUtil.loadMaskedImage(fileName + ".png", fileName + "_a.png");
			} catch (final OutOfMemoryError e) {

			}

			if (loadImages[i] != null) {
				loadWidth = loadImages[i].getWidth() / 3;
				footerHeight = loadImages[i].getHeight();
			}
		}
	}

	/**
	 * Loads the menu cars and starts their slide in; an out-of-memory error drops all three.
	 */
	private static void loadMainCarImages() {
		carImages = new Image[3];
		carSlideOffsets = new int[3];
		setScrollDirection(0);
		for (int i = 0; i < carImages.length; i++) {
			final String imgName = "/main_car" + (i + 1);
			try {
				carImages[i] = GameUtil.loadMaskedImage(imgName + ".png", imgName + "_a.png");
			} catch (final OutOfMemoryError e) {
				carImages = null;
				return;
			}
		}
	}

	/**
	 * Loads the two menu strips and cell sizes: mmenu0 as a 3 × 3 grid, mmenu1 as one column of
	 * two cells.
	 */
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
				buttonImages[i] = GameUtil.loadMaskedImage("/mmenu" + i + ".png", "/mmenu" + i + "_a.png");
			} catch (final OutOfMemoryError e) {

			}
			if (i == 1 && buttonImages[i] != null) {
				try {
					// The mmenu1 strip is replaced by an opaque copy.
					buttonImages[i] = copyImage(buttonImages[i]);
				} catch (final OutOfMemoryError e) {

				}
			}
			if (buttonImages[i] != null) {
				cellWidths[i] = buttonImages[i].getWidth() / countX;
				cellHeights[i] = buttonImages[i].getHeight() / countY;
			}
		}
	}

	/**
	 * Loads the bottom bar and starts it one soft-key height below its place.
	 */
	private static void loadNlImage() {
		try {
			bottomImage = GameUtil.loadImage("nl");
		} catch (final OutOfMemoryError e) {
		}

		if (bottomImage != null) {
			// This uses softKeyHeight, so loadSoftImages must have run first.
			bottomOffset = GameUtil.toFixed(softKeyHeight);
		}
	}

	/**
	 * Loads the three title images and gives each a starting offset: the screen width for the side
	 * halves, its own height for the third; one out-of-memory error drops all.
	 */
	private static void loadTitleImages() {
		int startOffset;
		titleImages = new Image[3];
		titleSlideOffsets = new int[3];
		for (int i = 0; i < titleImages.length; i++) {
			try {
				try {
					titleImages[i] = GameUtil.loadImage(GameUtil.unpackString(titleImageKey) + i);
				} catch (final Exception e) {
				}
			} catch (final OutOfMemoryError e) {
				titleImages = null;
				return;
			}
			if (titleImages != null && titleImages[i] != null) {
				switch (i) {
					case 0:
					case 1:
						startOffset = screenWidth;
						break;
					default:
						startOffset = titleImages[i].getHeight();
						break;
				}
				titleSlideOffsets[i] = GameUtil.toFixed(startOffset);
				titlesSliding = true;
			}
		}
	}

	private static void applySizeClass() {
		// The class is inferred from the width of frame 1. For example, a width of 47 gives class
		// 2: padding 30, frame rate 4, offsets 2 and 6 frames. Any unlisted width falls back to
		// class 3. This must run after parseFrameTable has filled spriteWidths2 and spriteHeights.
		switch (spriteWidths2[1]) {
			case 10:
				sizeClass = 0;
				break;
			case 35:
				sizeClass = 1;
				break;
			case 47:
				sizeClass = 2;
				break;
			case 76:
				sizeClass = 3;
				break;
			case 126:
				sizeClass = 4;
				break;
			default:
				sizeClass = 3;
		}

		// frameRate set below overrides the reset value by size class.
		GameUtil.resetFrameRate();
		switch (sizeClass) {
			case 0:
				padding = 15;
				GameUtil.frameRate = 4;
				offsetX = offsetY = 1;
				carGap = 2;
				currentLevel2 = 2;
				cellSize = spriteHeights[1] + 4;
				break;
			case 1:
				padding = 22;
				GameUtil.frameRate = 4;
				offsetX = offsetY = 1;
				carGap = 4;
				currentLevel2 = 2;
				cellSize = spriteHeights[1] + 4;
				break;
			case 2:
				padding = 30;
				GameUtil.frameRate = 4;
				offsetX = offsetY = 2;
				carGap = 6;
				currentLevel2 = 2;
				cellSize = spriteHeights[1] + 4;
				break;
			case 3:
				padding = 45;
				GameUtil.frameRate = 8;
				offsetX = offsetY = 4;
				carGap = 9;
				currentLevel2 = 5;
				cellSize = spriteHeights[1] + 8;
				break;
			case 4:
				padding = 150;
				GameUtil.frameRate = 20;
				offsetX = offsetY = 10;
				carGap = 30;
				currentLevel2 = 9;
				cellSize = spriteHeights[1] + 16;
				break;
		}
	}

	/**
	 * Loads the pause button; any failure leaves the previous value.
	 */
	private static void loadPauseImage() {

		try {
			cornerImage = GameUtil.loadImage("pause");
		} catch (final Exception e) {
		} catch (final OutOfMemoryError e) {
		}
	}

	private static void loadForbiddenImage() {
		if (loadFailed) {
			return;
		}

		try {
			try {
				forbiddenImage = GameUtil.loadMaskedImage("/zapret.png", "/zapret_a.png");
			} catch (final Exception e) {
			}
		} catch (final OutOfMemoryError e) {
			forbiddenImage = null;
		}

		if (forbiddenImage != null) {
			// forbiddenFrameCount must not be zero, since the strip width is divided by it.
			forbiddenWidth = forbiddenImage.getWidth() / forbiddenFrameCount;
			forbiddenHeight = forbiddenImage.getHeight();
		}
	}

	/**
	 * Loads each context-button strip; the last one that loads sets the shared size.
	 */
	private static void loadContextButtonImages() {
		for (int i = 0; i < contextButtonCount; i++) {
			loadContextButtonImage(i);
		}
	}

	private static void loadContextButtonImage(int no) {
		if (contextButtonImages == null) {
			// The array is allocated on first use with one slot per button image, as counted by
			// contextButtonCount.
			contextButtonImages = new Image[contextButtonCount];
		}

		String fileName = "/knp_context" + (no + 1);
		try {
			try {
				contextButtonImages[no] = GameUtil.loadMaskedImage(fileName + ".png", fileName + "_a.png");
			} catch (final Exception e) {
			}
		} catch (final OutOfMemoryError e) {
			contextButtonImages[no] = null;
		}

		if (contextButtonImages[no] != null) {
			// Three columns, as drawImageButton draws them.
			contextButtonWidth = contextButtonImages[no].getWidth() / 3;
			contextButtonHeight = contextButtonImages[no].getHeight();
		}

		// Without any button image, the height falls back to two lines of the current font.
		if (contextButtonHeight == 0) {
			contextButtonHeight = fonts[resolveFont(fontIndex)].getHeight() << 1;
		}
	}

	/**
	 * Loads l0 and l1 first, reading the town row size from l0, then tries again for every slot of
	 * l0 to l3 still null.
	 */
	private static void loadLetterImages() {
		int[] imgs = { 0, 1 };
		letterImages = new Image[4];
		for (int i = 0; i < imgs.length; i++) {
			int no = imgs[i];

			try {
				letterImages[no] = GameUtil.loadMaskedImage("/l" + no + ".png", "/l" + no + "_a.png");
			} catch (final Exception e) {
			}

			if (no == 0 && letterImages[no] != null) {
				itemOffset = letterImages[no].getWidth();
				// l0 holds one row per town. Example: 90 px high with 3 towns gives 30 px rows.
				itemHeight = letterImages[no].getHeight() / bufferSize;
			}
		}

		for (int i = 0; i < 4; i++) {
			if (letterImages[i] == null) {
				try {
					try {
						letterImages[i] = GameUtil.loadMaskedImage("/l" + i + ".png", "/l" + i + "_a.png");
					} catch (final Exception e) {
					}
				} catch (final OutOfMemoryError e) {
				}
			}
		}
	}

	/**
	 * Loads the four smoke strips; one out-of-memory error drops all.
	 */
	private static void loadDimImages() {
		if (loadFailed) {
			return;
		}

		dimImages = new Image[4];
		dimWidths = new int[4];
		dimHeights = new int[4];

		String dirName = "";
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
					dimImages[i] = GameUtil.loadMaskedImage("/dim_" + dirName + ".png", "/dim_" + dirName + "_a.png");
				} catch (final Exception e) {
				}
			} catch (final OutOfMemoryError e) {
				dimImages = null;
				return;
			}
			if (dimImages[i] != null) {
				// Eight frames side by side, cycled by e[13].
				dimWidths[i] = dimImages[i].getWidth() / 8;
				dimHeights[i] = dimImages[i].getHeight();
			}
		}
	}

	private static void loadSoftImages() {
		try {
			try {
				softImage0 = GameUtil.loadMaskedImage("/soft0.png", "/soft0_a.png");
			} catch (final Exception e) {
			}
		} catch (final OutOfMemoryError e) {
		}
		if (softImage0 != null) {
			softWidth = softImage0.getWidth();
			// The soft key image stacks softRowCount rows, which must not be zero. soft1 is only
			// tried when soft0 loaded.
			softKeyHeight = softImage0.getHeight() / softRowCount;

			try {
				try {
					backdrop = GameUtil.loadMaskedImage("/soft1.png", "/soft1_a.png");
				} catch (final Exception e) {
				}
			} catch (final OutOfMemoryError e) {
			}
		} else {
			// No soft key image: size the bar from the font instead
			softKeyHeight = fonts[mainFontIndex].getHeight() + (cellPadding << 1);
		}
	}

	/**
	 * Loads the cover once as an opaque copy, then the title images when withCards is set.
	 */
	private static void loadCoverImage(boolean withCards) {
		if (coverImage == null) {
			try {
				try {
					coverImage = GameUtil.loadImage(GameUtil.unpackString(coverKey));
				} catch (final Exception e) {
				}
				try {
					coverImage = copyImage(coverImage);
				} catch (final OutOfMemoryError e) {
				}
			} catch (final OutOfMemoryError e) {
				coverImage = null;
			}
		}
		if (withCards) {
			loadTitleImages();
		}
	}

	/**
	 * spriteGroups[no] lists sprite indices for the left half, a negative separator, then the right
	 * half. leftHalf loads the left half quietly and also replaces spriteImages with a new, empty
	 * array; otherwise the right half is loaded into the existing array.
	 */
	private static void loadSpriteGroup(int no, boolean leftHalf) {
		// A left-half load always starts with an empty sprite array.
		if (spriteImages == null || leftHalf) {
			spriteImages = new Image[spriteCount];
		}

		final int[] ids = spriteGroups[no];
		final int len = ids.length;
		if (len <= 0)
			return;

		int leftCount = 0;
		int rightCount = 0;
		int[] left = null;
		int[] right = null;
		boolean leftSide = true;

		// A negative entry separates the two halves of the list
		for (int i = 0; i < len; i++) {
			if (ids[i] < 0) {
				leftSide = false;
				continue;
			}

			if (leftSide) {
				leftCount++;
			} else {
				rightCount++;
			}
		}

		if (leftCount > 0) {
			left = new int[leftCount];
			System.arraycopy(ids, 0, left, 0, leftCount);
		}
		if (rightCount > 0) {
			right = new int[rightCount];
			System.arraycopy(ids, leftCount + 1, right, 0, rightCount);
		}
		int count = leftHalf ? leftCount : rightCount;
		int[] half = leftHalf ? left : right;

		for (int i = 0; i < count; i++) {

			// Groups 1 and 2 advance the progress bar once per sprite.
			switch (no) {
				case 1:
				case 2:
					GameUtil.advanceProgress(1);
					break;
				default:

					break;
			}

			// Indices beyond the array are skipped, and loaded slots are not loaded again.
			if (half[i] < spriteImages.length && spriteImages[half[i]] == null) {
				if (leftHalf) {
					loadSpriteQuietly(half[i]);
					continue;
				}
				loadSprite(half[i]);
			}
		}
	}

	/**
	 * Each record is seven bytes: x, y, width, height, offset x, offset y and sprite index. The y
	 * field gains a second byte when twoByteY is set, and the x field when twoByteX is set, so
	 * frameStride must equal seven plus one per flag.
	 */
	private static void parseFrameTable() {
		// Reads the whole frame table.
		int pos = 0;
		byte[] data = GameUtil.storage.readBytes(GameUtil.unpackString(frameTableKey), -1);
		// Example: 700 bytes divide into 100 seven-byte records; 800 bytes do not divide by 7, so
		// the stride becomes 8 with two-byte y, and 100 records.
		int len = data.length / frameStride;
		// Widen the record when the data does not divide evenly into records
		if (data.length != len * frameStride) {
			frameStride++;
			len = data.length / frameStride;
			twoByteY = true;
			if (data.length != len * frameStride) {
				frameStride++;
				len = data.length / frameStride;
				twoByteX = true;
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
			// Positions are unsigned bytes, big-endian when two bytes.
			frameXs[i] = data[pos++] & 0xFF;
			if (twoByteX) {
				frameXs[i] = (frameXs[i] << 8) + (data[pos++] & 0xFF);
			}

			frameYs[i] = data[pos++] & 0xFF;
			if (twoByteY) {
				frameYs[i] = (frameYs[i] << 8) + (data[pos++] & 0xFF);
			}

			spriteWidths2[i] = data[pos++] & 0xFF;
			spriteHeights[i] = data[pos++] & 0xFF;
			// Offsets and the sprite index are signed; drawSpriteFrame skips a negative sprite
			// index.
			frameOffsetX[i] = data[pos++];
			frameOffsetY[i] = data[pos++];
			cellSpriteMap[i] = data[pos++];
			// Keeps spriteImages large enough for every sprite index in the table.
			if (spriteCount <= cellSpriteMap[i]) {
				spriteCount = cellSpriteMap[i] + 1;
			}
		}
	}

	private static void loadAchievements() {
		achievementData = GameUtil.storage.readTable("t_ach");

		achievementNames = new String[achievementData.length];
		// Multi-line rows are joined with CR LF.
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

		// The raw table is not kept.
		achievementData = null;

		// Labels table from its packed name; every text screen depends on it.
		labels = GameUtil.storage.readTable(GameUtil.unpackString(labelsKey));

		if (labels == null) {
			NET_Lizard.fatalError();
			exitRequested = true;
			return;
		}

		// Rows 1 and 2 are measured with fonts[mainFontIndex], which must already be loaded. Their
		// widest entries set mainMenuTextWidth and gameMenuTextWidth.
		for (int j = 1; j <= 2; j++) {
			int maxWidth = 0;
			final String[] list = labels[j];
			for (int k = 0; k < list.length; k++) {
				final int width = fonts[mainFontIndex].stringWidth(list[k]);
				if (width > maxWidth) {
					maxWidth = width;
				}
			}

			switch (j) {
				case 1:
					mainMenuTextWidth = maxWidth;
					break;
				case 2:
					gameMenuTextWidth = maxWidth;
			}
		}
	}

	private static void loadTownImage() {
		// Tries town_<n> for the chosen town; a missing image for later towns falls back to
		// town_1.
		try {
			townImage = GameUtil.loadImage("town_" + (selectedIndex + 1));
		} catch (final Exception e) {
		}

		if (townImage == null && selectedIndex > 0) {
			try {
				townImage = GameUtil.loadImage("town_1");
			} catch (final Exception e) {
			}
		}

		try {
			// Replaces it with an opaque copy.
			townImage = copyImage(townImage);
		} catch (final OutOfMemoryError e) {

		}
	}

	/**
	 * Startup commands run by playSplash on its first nine steps. Their order matters: goals are
	 * copied before any achievement check, settings are loaded before layout and volume use them.
	 */
	private static void handleCommand(final int id) {
		switch (id) {
			case CMD_SAVE:
				backupState();
				break;
			case CMD_LOAD:
				// The sound player is created first when none exists.
				if (!active && Sound.player == null)
					Sound.load(NET_Lizard.instance);

				// bufferCapacity is kept across loadState only when it was above 1.
				final int sc = bufferCapacity;
				loadState((byte) 0);
				if (sc > 1)
					bufferCapacity = sc;
				break;
			case CMD_SHOW_LOADING:
				// Layout sizes for town 0; resetGameState computes them again for the chosen town.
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
				// Applies the loaded volume.
				applyVolume(soundVolume);
				break;
		}
	}

	/**
	 * One game tick: no work while a menu is open; after game over only elapsedTicks moves.
	 */
	private static void updateTick() {
		if (menuActive || gameMenuOpen) return;

		elapsedTicks++;

		if (gameOver) return;

		// Ticks are skipped while suspended.
		if (suspended) return;

		// Shows the how-to-play text first when pending, as a modal page.
		buildPanelText();
		advanceTimers();

		// score is clamped before the frame update reads it.
		if (score > maxScore)
			score = maxScore;

		// Order: traffic, skid fades, touch circle, touch selection, goals, pop-up lifetime,
		// reminder panel.
		updateFrame();
		updateEffects();
		advanceBlink();
		updateSelection();
		updateTimers();
		tickRetry();
		updateMessage();

		// The crash countdown runs after the updates; the options open on the tick it reaches 0.
		if (countdown > 0) {
			countdown--;
			if (countdown == 0) {
				buildMenuLabels();
				return;
			}
			return;
		}

		if (!started) {
			started = true;
			reportStart();

			lastFrameTime = System.currentTimeMillis();

		}

		// Cars start moving 1.3 s after the first running tick.
		if (!inputHeld && System.currentTimeMillis() - lastFrameTime > 1300L) {
			inputHeld = true;
		}
	}

	/**
	 * Goes through every achievement in order: i is the achievement, i_m its goal group and j its
	 * place in the group, stepping to the next group when j passes the group's length.
	 */
	private static void updateTimers() {

		for (int i = 0, j = 0, i_m = 0; i < collected.length; i++, j++) {
			if (j >= backup[i_m].length) {
				j = 0;
				i_m++;
			}
			if (collected[i]) {
				continue;
			}
			// The value this group is measured against.
			int tick = scoreForStat(i_m);
			int value = backup[i_m][j];
			// The first two groups are given in minutes
			switch (i_m) {
				case 0:
				case 1:
					value *= 60;
					break;
			}
			// The last group opens towns: its first entry is earned at once, later ones when the
			// previous town's counter reaches the threshold, which also raises bufferCapacity.
			if (i_m == 10) {
				if (j == 0) {
					openLevel(i);
				} else {
					if (cursorState[j] >= value && !extraBonus) {
						bufferCapacity = j + 1;
						openLevel(i);
					}
				}
			} else
				if (tick >= value) {
					// openLevel returns without marking while a pop-up is up, so a reached goal is
					// tried again on later ticks.
					openLevel(i);
				}
		}
	}

	private static void collectExpired() {
		for (int i = 0; i < entityCount; i++) {
			int pos;
			// Only entities whose position at index 6 has gone below minus their column value count
			// as expired. For example, with a column value of 10, a position of -11 qualifies and -10
			// does not.
			if ((pos = entities[i][6]) >= 0 || pos >= -lengthAlongWay(entities[i]))
				continue;

			switch (entities[i][0]) {
				case 27:
					kind3Passed++;
					break;
				case 28:
					kind1Passed++;
					break;
				case 33:
					kind5Passed++;
					break;
				case 34:
					kind6Passed++;
					break;
				case 35:
					kind4Passed++;
					break;
				case 36:
					kind2Passed++;
					break;
			}

			// Empties the slot; refillEmptySlots fills it on the next tick.
			entities[i][0] = 0;
			score++;
			passedCount++;
			// The counter for the next town grows only while there is one.
			if (selectedIndex + 1 < cursorState.length) {
				cursorState[selectedIndex + 1]++;
			}

			// The blink starts only on the removal that makes score exactly recordScore +
			// 1, and never when recordScore is zero or negative.
			if (score != recordScore + 1 || recordScore <= 0)
				continue;

			blinkTimer = bonusY;
		}
	}

	/**
	 * Every comboInterval new cars, shrinks the gap range by screenWidth / 128, at least 1.
	 * Example: width 240 gives 1, width 640 gives 5.
	 */
	private static void decayRecoil() {
		GameScreen.comboTicks++;
		if (GameScreen.comboTicks >= GameScreen.comboInterval) {
			GameScreen.comboTicks = 0;
			int decrement = GameScreen.screenWidth >> 7;
			if (decrement < 1) {
				decrement = 1;
			}
			GameScreen.barSizeA -= decrement;
			GameScreen.barSizeC -= decrement;
			if (GameScreen.barSizeA < GameScreen.barSizeD) {
				GameScreen.barSizeA = GameScreen.barSizeD;
			}
			if (GameScreen.barSizeC < 0) {
				GameScreen.barSizeC = 0;
			}
		}
	}

	/**
	 * Counts every active skid mark down; its alpha falls from 255 over its last 150 ticks.
	 * Example: 75 ticks left gives alpha 127.
	 */
	private static void updateEffects() {
		if (GameScreen.effectSlots == null) {
			GameScreen.effectSlots = new int[10][5];
		}
		for (int i = 0; i < GameScreen.effectSlots.length; i++) {
			if (GameScreen.effectSlots[i][0] > 0) {
				GameScreen.effectSlots[i][0]--;
				// fade out over the last 150 ticks
				if (GameScreen.effectSlots[i][0] < 150) {
					GameScreen.effectSlots[i][4] = 255 * GameScreen.effectSlots[i][0] / 150;
				}
			}
		}
	}

	/**
	 * Tests each horizontal car against each vertical one; same-axis cars are kept apart by
	 * propagateChains. The first overlap found crashes and ends the run.
	 */
	private static void resolveCollisions() {
		int[] openIds = new int[GameScreen.entityCount];
		int[] closedIds = new int[GameScreen.entityCount];
		int openCount = 0;
		int closedCount = 0;
		for (int i = 0; i < GameScreen.entityCount; i++) {
			if (GameScreen.entities[i][0] > 0) {
				if (isHorizontal(i)) {
					openIds[openCount++] = i;
				} else {
					closedIds[closedCount++] = i;
				}
			}
		}
		for (int i = 0; i < openCount; i++) {
			for (int j = 0; j < closedCount; j++) {
				if (rectsOverlap(GameScreen.entities[openIds[i]], GameScreen.entities[closedIds[j]])) {
					resolveCollision(openIds[i], closedIds[j]);
					reportCrash();
					endRunOnCrash();
					return;
				}
			}
		}
	}

	/**
	 * Moves every car along its way and advances its timers and animations.
	 */
	private static void updateEntities() {
		// Speed of cars still queued beyond the screen: half the speed range, at least 1.
		int speedA = GameScreen.circleRadiusB - GameScreen.circleRadiusA >> 1;
		if (speedA < 1) {
			speedA = 1;
		}
		for (int i = 0; i < GameScreen.entityCount; i++) {
			int[] d = GameScreen.entities[i];
			if (d[21] > 0) {
				d[21]--;
			}
			// A stopped car counts down and does not move; when the stop ends its push count
			// starts again.
			if (d[10] > 0) {
				d[10]--;
				if (d[10] == 0) {
					d[18] = 0;
				}
			} else {
				d[7] = d[6];
				// Before the start delay ends no car moves.
				if (GameScreen.inputHeld) {
					// Cars farther than the screen extent plus their length move at the queue
					// speed.
					int limit = (isHorizontal(i) ? GameScreen.screenWidth : GameScreen.screenHeight) + lengthAlongWay(d);
					if (d[6] > limit) {
						d[6] -= speedA;
					} else if (d[19] > 0) {
						d[6] -= GameScreen.circleRadiusB << 1;
						if (d[12] == 0) {
							switch (d[0]) {
								case 12:
								case 13:
								case 14:
								case 15:
								case 16:
									if (GameUtil.random(0, 4) == 0) {
										d[12] = 1;
									}
									break;
								default:
									break;
							}
						}
					} else {
						d[6] -= d[5];
					}
				}
			}
			// Smoke runs frames 0 to 7 once.
			if (d[12] > 0) {
				d[13]++;
				if (d[13] >= 8) {
					d[13] = 0;
					d[12] = 0;
				}
			}
			// Special cars cycle their lights through four frames.
			if (d[14] > 0) {
				d[15]++;
				if (d[15] >= 4) {
					d[15] = 0;
				}
			}
			// The refusal sign cycles its frames while its timer runs.
			if (d[16] > 0) {
				d[16]--;
				d[17]++;
				if (d[17] >= GameScreen.forbiddenFrameCount) {
					d[17] = 0;
				}
			}
			if (d[20] > 0) {
				d[20]--;
			}
			// Screen position follows from the new distance.
			placeItem(d);
		}
	}

	/**
	 * Keeps cars within each lane apart, front car first: a follower closer than the two half
	 * lengths plus carGap is pushed back to that distance. Example: lengths 20 and 30 with carGap
	 * 4 give 29, so a follower at 120 behind a car at 100 is moved to 129.
	 */
	private static void propagateChains() {
		for (int lane = 0; lane < GameScreen.gridSize; lane++) {
			int[] group = collectLaneEntities(lane);
			if (group != null) {
				int prevX = 0;
				int prev = -1;
				for (int cur : group) {
					if (prev < 0) {
						prev = cur;
						prevX = GameScreen.entities[cur][6];
					} else {
						int curValue = lengthAlongWay(GameScreen.entities[cur]);
						int prevValue = lengthAlongWay(GameScreen.entities[prev]);
						// A sent-on car running into a stopped one is a rear-end crash, tested at
						// a spacing without carGap.
						boolean chained = GameScreen.entities[cur][19] > 0
								&& GameScreen.entities[prev][10] > 0;
						int offset;
						if (chained) {
							offset = (curValue + prevValue) >> 1;
						} else {
							offset = ((curValue + prevValue) >> 1) + GameScreen.carGap;
						}
						if (GameScreen.entities[cur][6] < prevX + offset) {
							GameScreen.entities[cur][6] = prevX + offset;
							// The first pushed frame leaves a skid mark.
							if (GameScreen.entities[cur][18] == 0) {
								spawnEffect(GameScreen.entities[cur]);
							}
							GameScreen.entities[cur][18]++;
							// From 15 pushed frames on, activateItem runs every frame, but
							// triggerEffect(4) fires only on the exact frame the count reaches 15.
							if (GameScreen.entities[cur][18] >= 15) {
								// A car pushed for 15 frames stops in turn, for the leader's
								// remaining stop time plus frameBase.
								activateItem(GameScreen.entities[cur], false,
										GameScreen.entities[prev][10]);
								GameScreen.entities[cur][21] = GameScreen.blinkTick;
								if (GameScreen.entities[cur][18] == 15
										&& isSpriteOnScreen(GameScreen.entities[cur])) {
									triggerEffect(4);
								}
							}
							placeItem(GameScreen.entities[cur]);
							// A crash: the explosion goes on the follower's front edge, both cars
							// are marked and the run ends.
							if (chained) {
								switch (GameScreen.entities[cur][9]) {
									case 0:
										startExplosion(
												GameScreen.entities[cur][1] - (GameScreen.entities[cur][3] >> 1),
												GameScreen.entities[cur][2]);
										break;
									case 1:
										startExplosion(GameScreen.entities[cur][1], GameScreen.entities[cur][2]
												- (GameScreen.entities[cur][4] >> 1));
										break;
									case 2:
										startExplosion(
												GameScreen.entities[cur][1] + (GameScreen.entities[cur][3] >> 1),
												GameScreen.entities[cur][2]);
										break;
									case 3:
										startExplosion(GameScreen.entities[cur][1], GameScreen.entities[cur][2]
												+ (GameScreen.entities[cur][4] >> 1));
										break;
								}
								GameScreen.entities[cur][11] = 1;
								GameScreen.entities[prev][11] = 1;
								reportCrash();
								endRunOnCrash();
								return;
							}
						}
						prevX = GameScreen.entities[cur][6];
						prev = cur;
					}
				}
			}
		}
	}

	/**
	 * Every empty slot gets a new car queued behind all others.
	 */
	private static void refillEmptySlots() {
		int seed = refillStart();
		for (int i = 0; i < GameScreen.entityCount; i++) {
			if (GameScreen.entities[i][0] == 0) {
				seed = createEntry(GameScreen.entities[i], false, seed);
			}
		}
	}

	private static void updateFrame() {
		if (GameScreen.frozen) {
			return;
		}
		// A new game has no rows yet: all slots are created, the first car just off screen.
		if (GameScreen.entities == null) {
			GameScreen.entities = new int[GameScreen.entityCount][GameScreen.columnCount];
			boolean first = true;
			int seed = refillStart();
			for (int i = 0; i < GameScreen.entityCount; i++) {
				seed = createEntry(GameScreen.entities[i], first, seed);
				first = false;
			}
		}
		// Order: refill, move, space in lanes, cross collisions, remove cars that left, then the
		// on-screen list.
		refillEmptySlots();
		updateEntities();
		propagateChains();
		resolveCollisions();
		collectExpired();
		rebuildActiveList();
	}

	private static void advanceBlink() {
		if (GameScreen.circleImages == null) {
			return;
		}
		boolean unset = false;
		if (GameScreen.touchCircle == null) {
			unset = true;
			GameScreen.touchCircle = new int[4];
		}
		// The first call only allocates touchCircle and marks it stopped with -1. Later calls cycle
		// index 2 through 0..5 while it is not negative.
		if (unset) {
			GameScreen.touchCircle[2] = -1;
			return;
		}
		if (GameScreen.touchCircle[2] >= 0) {
			GameScreen.touchCircle[2]++;
			if (GameScreen.touchCircle[2] >= 6) {
				GameScreen.touchCircle[2] = 0;
			}
		}
	}

	public static void scrollBackground() {
		if (GameScreen.smokeImage == null) {
			return;
		}
		GameScreen.originX += GameScreen.scrollDir * GameScreen.scrollSpeed;
		// originX wraps by one scaled window width, and smokeGapIndex steps cyclically through smokeGaps,
		// also shifting by that cell's width. The two branches undo each other, so scrolling out
		// and back restores the same originX and smokeGapIndex.
		if (GameScreen.originX > GameUtil.toFixed(GameScreen.smokeImage.getWidth())) {
			GameScreen.originX -= GameUtil.toFixed(GameScreen.smokeImage.getWidth());
			GameScreen.smokeGapIndex--;
			if (GameScreen.smokeGapIndex < 0) {
				GameScreen.smokeGapIndex = GameScreen.smokeGaps.length - 1;
			}
			GameScreen.originX -= GameUtil.toFixed(GameScreen.smokeGaps[GameScreen.smokeGapIndex]);
		}
		if (GameScreen.originX + GameUtil.toFixed(GameScreen.smokeImage.getWidth()) < 0) {
			GameScreen.originX += GameUtil.toFixed(GameScreen.smokeImage.getWidth());
			GameScreen.originX += GameUtil.toFixed(GameScreen.smokeGaps[GameScreen.smokeGapIndex]);
			GameScreen.smokeGapIndex++;
			if (GameScreen.smokeGapIndex >= GameScreen.smokeGaps.length) {
				GameScreen.smokeGapIndex = 0;
			}
		}
	}

	/**
	 * Runs the reminder panel, which needs at least one achievement: slide in, hold for
	 * holdDuration, slide out. After it shows, idleMs is 0 and stays there until resetSession or
	 * openLevel sets it positive again.
	 */
	private static void updateMessage() {
		if (GameScreen.achievedCount == 0) {
			return;
		}
		if (GameScreen.slideX != 0) {
			// slideX and pageCounter ease toward zero and snap to 0 once inside ±fixedUnit. Settling
			// pageCounter also ends the message.
			GameScreen.slideX -= GameUtil.damp(GameScreen.slideX, 2);
			if (GameScreen.slideX > -GameUtil.fixedUnit && GameScreen.slideX < GameUtil.fixedUnit) {
				GameScreen.slideX = 0;
			}
		}
		if (GameScreen.pageCounter != 0) {
			GameScreen.pageCounter -= GameUtil.damp(GameScreen.pageCounter, 2);
			if (GameScreen.pageCounter > -GameUtil.fixedUnit && GameScreen.pageCounter < GameUtil.fixedUnit) {
				GameScreen.pageCounter = 0;
				GameScreen.messageShown = false;
			}
		}
		if (GameScreen.messageShown) {
			if (GameScreen.accumTime <= 0L && GameScreen.pageCounter == 0) {
				GameScreen.accumTime = 0L;
				// Starts the slide out when the hold time has run down.
				GameScreen.pageCounter = GameUtil.toFixed(GameScreen.slideTarget);
			}
			return;
		}
		// show the level message after ten idle seconds
		if (GameScreen.idleMs > 10000L && !GameScreen.busy) {
			GameScreen.messageShown = true;
			GameScreen.idleMs = 0L;
			GameScreen.accumTime = GameScreen.holdDuration;
			// For example, iconMaxWidth 40 gives pad 10, slideTarget 60 and panelDrawX 5.
			int pad = GameScreen.iconMaxWidth >> 2;
			if (GameScreen.achievementIcons != null && GameScreen.achievementIcons[0] != null) {
				GameScreen.panelDrawX = pad >> 1;
				GameScreen.panelHeight = GameScreen.iconMaxHeight + (pad << 1);
				GameScreen.slideTarget = pad + GameScreen.iconMaxWidth + pad;
				GameScreen.slideX = GameUtil.toFixed(GameScreen.slideTarget);
			}
			GameScreen.attemptsLeft--;
			if (GameScreen.attemptsLeft >= 0) {
				// Text wraps in the width left of the icon and the margins.
				int wrapWidth = GameScreen.screenWidth - (GameScreen.infoMargin << 1) - GameScreen.panelDrawX
						- GameScreen.iconMaxWidth;
				GameScreen.lines = GameUtil.textLayout.wrap(
						new StringBuffer().append(GameScreen.labels[15][0]).append(" ").append(GameScreen.achievedCount).toString(),
						GameScreen.fonts[GameScreen.mainFontIndex], wrapWidth, true);
				GameScreen.lineTotal = GameScreen.lines.length;
				int fontH = GameScreen.fonts[GameScreen.mainFontIndex].getHeight();
				// Text height: each line and spacing, less one spacing.
				GameScreen.textHeight = -GameScreen.fonts[GameScreen.mainFontIndex].spacing;
				for (int i = GameScreen.lineTotal - 1; i >= 0; i--) {
					GameScreen.textHeight += fontH + GameScreen.fonts[GameScreen.mainFontIndex].spacing;
				}
				if (GameScreen.panelHeight < GameScreen.textHeight + (pad << 1)) {
					GameScreen.panelHeight = GameScreen.textHeight + (pad << 1);
				}
			}
			GameScreen.panelY = GameScreen.screenHeight - (GameScreen.panelHeight >> 1);
		}
	}

	/**
	 * Ends the pop-up after its ticks and drops the icons loaded for it.
	 */
	private static void tickRetry() {
		if (GameScreen.retryTimer > 0) {
			GameScreen.retryTimer--;
			if (GameScreen.retryTimer == 0) {
				GameScreen.busy = false;
				clearImageCache();
			}
		}
	}

	private static void updateSelection() {
		// A new press picks the nearest on-screen car by the sum of x and y distances, within the
		// car's width plus half its height.
		if (isHoldIn(0, 0, GameScreen.screenWidth, GameScreen.screenHeight)) {
			int bestIdx = -1;
			int bestDist = -1;
			for (int k = 0; k < GameScreen.activeCount; k++) {
				int idx = GameScreen.activeIndices[k];
				int ex = GameScreen.entities[idx][1];
				int ey = GameScreen.entities[idx][2];
				int halfW = GameScreen.entities[idx][3] >> 1;
				int halfH = GameScreen.entities[idx][4] >> 1;
				int dist = GameUtil.abs(ex - GameScreen.lastTouchX) + GameUtil.abs(ey - GameScreen.lastTouchY);
				if (dist <= halfW + halfW + halfH) {
					if (bestDist == -1 || bestDist > dist) {
						bestDist = dist;
						bestIdx = idx;
					}
				}
			}
			if (bestIdx >= 0) {
				// Stops the picked car, or shows the refusal sign for a special one.
				activateItem(GameScreen.entities[bestIdx], true, 0);
				GameScreen.tapBuzz = true;
			}
			GameScreen.touchedCar = bestIdx;
			// Circle set 0 for a hit, 1 for a miss.
			setTouchCircle(GameScreen.lastTouchX, GameScreen.lastTouchY, bestIdx >= 0 ? 0 : 1);
		}
		int minSide = GameScreen.screenWidth < GameScreen.screenHeight ? GameScreen.screenWidth
				: GameScreen.screenHeight;
		// Swipe length while dragging: 3/16 of the shorter side, 45 px on a 240 px side.
		int radius = (minSide >> 3) + (minSide >> 4);
		if (radius < 1) {
			radius = 1;
		}
		// While dragging the circle follows the finger and a long enough swipe sends the touched
		// car on.
		if (isTouchDownIn(0, 0, GameScreen.screenWidth, GameScreen.screenHeight)) {
			setTouchCircle(GameScreen.pointerX, GameScreen.pointerY, -1);
			checkSwipe(GameScreen.touchedCar, GameScreen.lastTouchX - GameScreen.pointerX,
					GameScreen.lastTouchY - GameScreen.pointerY, radius);
		}
		if (GameScreen.pointerReleased) {
			// touchCircle must already exist here. advanceBlink allocates it on its first call.
			GameScreen.touchCircle[2] = -1;
			// On release any swipe of at least 1 px along the car's way counts.
			checkSwipe(GameScreen.touchedCar, GameScreen.lastTouchX - GameScreen.pointerX,
					GameScreen.lastTouchY - GameScreen.pointerY, 1);
		}
		// The stop sound plays 150 ms after a stop unless the car was sent on meanwhile.
		if (GameScreen.imagesPending && System.currentTimeMillis() - GameScreen.lastInputTime > 150L) {
			triggerEffect(0);
			GameScreen.imagesPending = false;
		}
	}

	/**
	 * Slides the menu cars and offset one step; returns true only when sliding out has finished
	 * for all three cars and the vertical offset.
	 */
	public static boolean updateShake() {
		boolean settled = GameScreen.carsDirection < 0;
		for (int i = 0; i < 3; i++) {
			// Sliding in, each offset eases to 0.
			if (GameScreen.carSlideOffsets[i] != 0 && GameScreen.carsDirection > 0) {
				GameScreen.carSlideOffsets[i] -= GameUtil.damp(GameScreen.carSlideOffsets[i], 2);
				if (GameScreen.carSlideOffsets[i] < GameUtil.fixedUnit) {
					GameScreen.carSlideOffsets[i] = 0;
				}
			}
			// Sliding out, each offset grows away from the screen until it passes the screen width
			// plus half.
			if (GameScreen.carSlideOffsets[i] > -GameUtil.toFixed(GameScreen.screenWidth + GameScreen.centerX)
					&& GameScreen.carsDirection < 0) {
				GameScreen.carSlideOffsets[i] += GameUtil.damp(GameScreen.carSlideOffsets[i], 2);
				if (GameScreen.carSlideOffsets[i] > -GameUtil.toFixed(GameScreen.screenWidth + GameScreen.centerX)) {
					settled = false;
				}
			}
		}
		if (GameScreen.directionX > 0 && GameScreen.directionY != 0) {
			GameScreen.directionY -= GameUtil.damp(GameScreen.directionY, 2);
			if (GameScreen.directionY < GameUtil.fixedUnit) {
				GameScreen.directionY = 0;
			}
		}
		if (GameScreen.directionX < 0 && GameScreen.directionY < GameUtil.toFixed(GameScreen.screenHeight)) {
			GameScreen.directionY += GameUtil.damp(GameScreen.directionY, 2);
			if (GameScreen.directionY < GameUtil.toFixed(GameScreen.screenHeight)) {
				settled = false;
			}
		}
		return settled;
	}

	/**
	 * Eases the bottom bar into place.
	 */
	public static void decayFlash() {
		if (GameScreen.bottomOffset != 0) {
			GameScreen.bottomOffset -= GameUtil.damp(GameScreen.bottomOffset, 3);
			if (GameScreen.bottomOffset > -GameUtil.fixedUnit && GameScreen.bottomOffset < GameUtil.fixedUnit) {
				GameScreen.bottomOffset = 0;
			}
		}
	}

	public static void decayHits() {
		boolean any = false;
		for (int i = 0; i < GameScreen.titleSlideOffsets.length; i++) {
			if (GameScreen.titleSlideOffsets[i] > 0) {
				any = true;
				GameScreen.titleSlideOffsets[i] -= GameUtil.damp(GameScreen.titleSlideOffsets[i], 2);
				if (GameScreen.titleSlideOffsets[i] < GameUtil.fixedUnit && -GameScreen.titleSlideOffsets[i] > -GameUtil.fixedUnit) {
					GameScreen.titleSlideOffsets[i] = 0;
				}
			}
		}
		// titlesSliding is cleared only on a pass that finds no positive offset.
		if (!any) {
			GameScreen.titlesSliding = false;
		}
	}

	private static void updatePulse() {
		GameScreen.pulseIndex++;
		if (GameScreen.pulseIndex > 2) {
			GameScreen.pulseIndex = 0;
		}
		// The step reverses after being added, so highlightLevel can overshoot effectDuration or
		// effectStartX by one step.
		GameScreen.highlightLevel += GameScreen.pulseStep * GameScreen.effectSpeed;
		if (GameScreen.highlightLevel >= GameScreen.effectDuration) {
			GameScreen.pulseStep = -GameScreen.pulseStep;
		}
		if (GameScreen.highlightLevel <= GameScreen.effectStartX) {
			GameScreen.pulseStep = -GameScreen.pulseStep;
		}
	}

	/**
	 * Rebuilt after every update; only cars on or near the screen are listed.
	 */
	private static void rebuildActiveList() {
		GameScreen.activeCount = 0;
		GameScreen.activeIndices = new int[GameScreen.entityCount];
		for (int i = 0; i < GameScreen.entityCount; i++) {
			if (isSpriteOnScreen(GameScreen.entities[i])) {
				GameScreen.activeIndices[GameScreen.activeCount++] = i;
			}
		}
	}

	/**
	 * Animates soft-button presses when the pressed strip soft1 exists; a finished press sets
	 * pressedButtons and re-queues 21 (left) or 22 (right).
	 */
	public static void updateCooldowns() {
		if (GameScreen.backdrop == null) {
			return;
		}
		for (int i = 0; i < 2; i++) {
			// In layoutMode 1 the left button's countdown runs only when one of the GameUtil flags
			// named here is set.
			if (GameScreen.layoutMode != 1 || GameUtil.ledOn || i != 0 || GameUtil.vibrateLevel != 0 || GameUtil.hapticOn) {
				if (GameScreen.cooldowns[i] > 0) {
					GameScreen.cooldowns[i]--;
					// In the game (layoutMode 2) a finished left press queues nothing.
					if (GameScreen.cooldowns[i] == 0 && (i != 0 || GameScreen.layoutMode != 2)) {
						GameScreen.pressedButtons[i] = true;
						GameScreen.inputCode = (i == 0) ? 21 : 22;
					}
				}
			}
		}
	}

	/**
	 * Shows the how-to-play text once per town change while inputLocked: labels[14] and the
	 * control lines, in a page over the bottom third.
	 */
	private static void buildPanelText() {
		if (!GameScreen.inputLocked) {
			return;
		}
		GameScreen.layoutMode = 12;
		int boxH = GameScreen.screenHeight / 3;
		int boxW = GameScreen.screenWidth;
		int x = GameScreen.screenWidth - boxW >> 1;
		int y = GameScreen.screenHeight - boxH;
		int length = GameScreen.labels[14].length;
		String text = "";
		for (int k = 0; k < length; k++) {
			String line = new StringBuffer().append(text).append(k == 0 ? "" : "\r\n").toString();
			text = new StringBuffer().append(line).append(GameScreen.labels[14][k]).toString();
		}
		int k = GameScreen.touchControls ? 16 : 17;
		int length2 = GameScreen.labels[k].length;
		for (int m = 0; m < length2; m++) {
			String line = new StringBuffer().append(text).append("\r\n").toString();
			text = new StringBuffer().append(line).append(GameScreen.labels[k][m]).toString();
		}
		if (text != null && text.length() > 0) {
			GameUtil.showTextPage(text, x, y, boxW, boxH, true, true, true, 128, false, true);
			GameUtil.runTextPage();
			GameUtil.closeTextPage();
			GameScreen.coverImage = null;
			GameScreen.layoutMode = 2;
		}
		// Marks the text as shown; it is saved with the options.
		GameScreen.sceneReady = true;
		GameScreen.inputLocked = false;
	}

	/**
	 * Advances every play clock by the time since the last call; nothing runs during game over.
	 */
	private static void advanceTimers() {
		if (GameScreen.gameOver) {
			return;
		}
		// While gameOver is on or countdown > 0, idleStart is not advanced, so the whole paused
		// span is counted on the next call that runs.
		if (GameScreen.countdown > 0) {
			return;
		}
		long elapsed = 0L;
		// The first call after a reset only starts the clock.
		if (GameScreen.idleStart != 0L) {
			elapsed = System.currentTimeMillis() - GameScreen.idleStart;
			GameScreen.idleStart += elapsed;
		} else {
			GameScreen.idleStart = System.currentTimeMillis();
		}
		GameScreen.gamePlayMs += elapsed;
		GameScreen.totalPlayMs += elapsed;
		GameScreen.elapsedB += elapsed;
		// The idle clock runs only while positive.
		if (GameScreen.idleMs > 0L) {
			GameScreen.idleMs += elapsed;
		}
		if (GameScreen.accumTime > 0L) {
			GameScreen.accumTime -= elapsed;
		}
		// Runs out the double-press windows.
		tickCooldowns(elapsed);
	}

	/**
	 * A window that runs out acts as a single press: it is marked -1 and tryLaunch then stops a
	 * car.
	 */
	private static void tickCooldowns(long elapsed) {
		if (GameScreen.cooldownMs == null) {
			return;
		}
		for (int i = GameScreen.cooldownMs.length - 1; i >= 0; i--) {
			if (GameScreen.cooldownMs[i] > 0L) {
				GameScreen.cooldownMs[i] -= elapsed;
				if (GameScreen.cooldownMs[i] <= 0L) {
					GameScreen.cooldownMs[i] = -1L;
					tryLaunch(i);
				}
			}
		}
	}

	/**
	 * Loads the menu graphics in 11 steps, freeing the game's and the achievement screen's images
	 * first.
	 */
	private static void startLoading() {
		releaseGraphics();
		GameScreen.backdrop = null;
		GameScreen.softImage0 = null;
		GameScreen.contextButtonImages = null;
		clearImages();
		GameScreen.backgroundImage = null;
		GameScreen.loading = true;
		GameScreen.layoutMode = 5;
		GameUtil.startProgress(11, 0, GameScreen.menuTop, GameScreen.screenWidth, 2, GameScreen.labels[0][6]);
		GameUtil.advanceProgress(1);
		loadFont();
		GameUtil.advanceProgress(1);
		loadNlImage();
		GameUtil.advanceProgress(1);
		loadBackground();
		GameUtil.advanceProgress(1);
		loadContextButtonImages();
		GameUtil.advanceProgress(1);
		loadSoftImages();
		GameUtil.advanceProgress(1);
		loadMenuImages();
		GameUtil.advanceProgress(1);
		loadTitleImages();
		// The same value as a fixed-point number.
		GameScreen.fontHeight = GameUtil.toFixed(GameScreen.softKeyHeight);
		GameUtil.advanceProgress(1);
		GameScreen.gameTrack = GameUtil.random(GameScreen.firstGameTrack, GameScreen.lastGameTrack);
		// Starts the menu track.
		startMenuMusic();
		GameUtil.advanceProgress(1);
		loadMainCarImages();
		GameUtil.advanceProgress(1);
		loadSmokeImage();
		GameUtil.advanceProgress(1);
		GameScreen.layoutMode = 1;
		GameUtil.finishProgress();
		GameScreen.loading = false;
	}

	/**
	 * Key press for direction dir. The first press opens a double-press window and does nothing;
	 * if it runs out, tickCooldowns calls again and the first eligible car facing dir is stopped;
	 * a second press within the window instead sends on an eligible car facing the opposite
	 * direction. Returns true when a car was affected.
	 */
	private static boolean tryLaunch(int dir) {
		if (GameScreen.cooldownMs == null) {
			GameScreen.cooldownMs = new long[4];
		}
		boolean fromCooldown = false;
		if (GameScreen.cooldownMs[dir] == 0L) {
			GameScreen.cooldownMs[dir] = GameScreen.cooldownReset;
			return false;
		}
		if (GameScreen.cooldownMs[dir] < 0L) {
			GameScreen.cooldownMs[dir] = 0L;
			fromCooldown = true;
		} else {
			GameScreen.cooldownMs[dir] = 0L;
			// a second press within the cooldown targets the opposite direction
			switch (dir) {
				case 0:
					dir = 2;
					break;
				case 1:
					dir = 3;
					break;
				case 2:
					dir = 0;
					break;
				case 3:
					dir = 1;
					break;
			}
		}
		// Only active entities facing dir, with d[6] between centre minus twice cellSize and the
		// screen extent on that axis, and with d[19] <= 0, can be launched.
		int minX = GameScreen.centerX - (GameScreen.cellSize << 1);
		int minY = GameScreen.centerY - (GameScreen.cellSize << 1);
		int minPos = (dir == 0 || dir == 2) ? minX : minY;
		int maxPos = (dir == 0 || dir == 2) ? GameScreen.screenWidth : GameScreen.screenHeight;
		for (int k = 0; k < GameScreen.activeCount; k++) {
			int idx = GameScreen.activeIndices[k];
			if (GameScreen.entities[idx][9] == dir && GameScreen.entities[idx][6] >= minPos
					&& GameScreen.entities[idx][6] <= maxPos && GameScreen.entities[idx][19] <= 0) {
				if (fromCooldown) {
					// A car already stopped is not stopped again.
					if (GameScreen.entities[idx][10] <= 0 && activateItem(GameScreen.entities[idx], true, 0)) {
						GameScreen.entities[idx][20] = 2;
						// After a single press the slot is idle again, so the next press of the
						// key starts a new window.
						GameScreen.cooldownMs[dir] = 0L;
						return true;
					}
				} else if (sendCarOn(idx)) {
					// e[20] marks the car a key acted on.
					GameScreen.entities[idx][20] = 2;
					GameScreen.cooldownMs[dir] = 0L;
					return true;
				}
			}
		}
		if (fromCooldown) {
			GameScreen.cooldownMs[dir] = 0L;
		}
		return false;
	}

	private static void reportAchievement() {
		if (GameScreen.soundOn) {
			Sound.playNamedEffect("ach");
		}
	}

	private static void reportCrash() {
		if (GameScreen.soundOn) {
			Sound.playNamedEffect("crash");
		}
	}

	private static void reportStart() {
		if (GameScreen.soundOn) {
			Sound.playNamedEffect("go");
		}
	}

	/**
	 * Returns a mutable copy of an image, or null for null.
	 */
	private static Image copyImage(Image image) {
		if (image == null) {
			return null;
		}
		Image copy = Image.createImage(image.getWidth(), image.getHeight());
		Graphics g = copy.getGraphics();
		// A mutable image starts white, so it is filled black first; any transparent pixels of the
		// source then show black.
		g.setColor(0);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		return copy;
	}

	private void handleKey(int key) {
		if (!GameScreen.useOffset) {
			return;
		}
		if (GameScreen.keyWaiting) {
			return;
		}
		// Only one key is handled until keyWaiting is cleared elsewhere.
		GameScreen.keyWaiting = true;
		// a and d move the view by one canvas width, w and s by one height, clamped so the view
		// stays within the screen.
		switch (key) {
			case 97:
				GameScreen.offsetX2 += viewWidth();
				if (GameScreen.offsetX2 > 0) {
					GameScreen.offsetX2 = 0;
				}
				return;
			case 100:
				GameScreen.offsetX2 -= viewWidth();
				if (GameScreen.offsetX2 < viewWidth() - GameScreen.screenWidth) {
					GameScreen.offsetX2 = viewWidth() - GameScreen.screenWidth;
				}
				return;
			case 115:
				GameScreen.offsetY2 -= viewHeight();
				if (GameScreen.offsetY2 < viewHeight() - GameScreen.screenHeight) {
					GameScreen.offsetY2 = viewHeight() - GameScreen.screenHeight;
				}
				return;
			case 119:
				GameScreen.offsetY2 += viewHeight();
				if (GameScreen.offsetY2 > 0) {
					GameScreen.offsetY2 = 0;
				}
				return;
		}
	}

	public static String getLabel() {
		// Always empty.
		return "";
	}

	private static void moveSelection(int delta) {
		if (!GameScreen.flagG) {
			return;
		}
		// Steps through four directions, then to the next or previous type.
		GameScreen.selectedDirection += delta;
		if (GameScreen.selectedDirection >= 4) {
			GameScreen.selectedDirection = 0;
			GameScreen.selectedType++;
			if (GameScreen.selectedType >= GameScreen.typeSpriteBase.length) {
				GameScreen.selectedType = 0;
			}
		} else if (GameScreen.selectedDirection < 0) {
			GameScreen.selectedDirection = 3;
			GameScreen.selectedType--;
			if (GameScreen.selectedType < 1) {
				GameScreen.selectedType = GameScreen.typeSpriteBase.length - 1;
			}
		}
		GameScreen.cursorData[0] = GameScreen.selectedType;
		GameScreen.cursorData[9] = GameScreen.selectedDirection;
		int sprite = frameIndexOf(GameScreen.cursorData, 0);
		GameScreen.cursorData[3] = GameScreen.spriteWidths2[sprite];
		GameScreen.cursorData[4] = GameScreen.spriteHeights[sprite];
	}

	private static void clearImageCache() {
		if (GameScreen.achievementIcons == null) {
			return;
		}
		// Slot 0 is kept; only the other slots up to achievementCount are dropped.
		for (int i = 1; i < GameScreen.achievementCount; i++) {
			GameScreen.achievementIcons[i] = null;
		}
	}

	/**
	 * Called after every drawn frame so the one-frame pointer flags are seen by exactly one paint.
	 */
	public static final void resetRenderFlags()
	{
		// pointerSeen stays set until a release has been painted. Moved and released flags last for
		// one frame only.
		if (pointerReleased)
		{
			pointerSeen = false;
		}
		pointerPressed = false;
		pointerReleased = false;
		// A release arriving after this frame counts as a release of a painted press.
		touchCancelled = true;
		// A tap released before it was painted stays active for this one frame.
		if (tapDone)
		{
			touchActive = false;
		}
	}

	/**
	 * Reloads the saved data, the frame table and the texts behind a progress bar; the caller
	 * reloads the menu graphics right after.
	 */
	private static void reloadResources()
	{
		backgroundImage = null;
		clearImages();
		buttonImages = null;
		smokeImage = null;
		carImages = null;
		releaseGraphics();
		loading = true;
		layoutMode = 5;
		GameUtil.startProgress(4, 0, screenHeight - 2, screenWidth, 2, labels[0][6]);
		GameUtil.advanceProgress(1);
		Saver.load();
		GameUtil.advanceProgress(1);
		loadImages();
		GameUtil.advanceProgress(1);
		parseFrameTable();
		GameUtil.advanceProgress(1);
		loadAchievements();
		GameUtil.advanceProgress(1);
		layoutMode = 0;
		GameUtil.finishProgress();
		loading = false;
	}

	public final void paint(Graphics graphics)
	{
		if (destroyed)
		{
			return;
		}
		try
		{
			// The view offset applies to everything drawn.
			if (useOffset)
			{
				graphics.translate(offsetX2, offsetY2);
			}
			// Decide once whether an own back buffer is needed
			if (bufferMode < 0)
			{
				bufferMode = 0;
				// An own buffer is used only with a view offset on a canvas without double
				// buffering.
				if (needsBackBuffer() && !isDoubleBuffered())
				{
					bufferMode = 1;
				}
			}
			if (bufferMode > 0)
			{
				if (backBuffer == null)
				{
					backBuffer = Image.createImage(screenWidth, screenHeight);
				}
				if (bufferGraphics == null)
				{
					bufferGraphics = backBuffer.getGraphics();
				}
				renderScreen(bufferGraphics);
				// Anchored at TOP | LEFT, the buffer covers the screen from the origin.
				graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				return;
			}
			renderScreen(graphics);
			return;
		}
		catch (Exception e)
		{
			// A paint failure skips the frame.
			return;
		}
	}

	private void renderScreen(Graphics graphics)
	{
		if (destroyed)
		{
			return;
		}
		// The orientation notice replaces the whole frame while the screen is turned.
		if (drawRotateWarning(graphics, 16777215, GameUtil.fonts[0]))
		{
			return;
		}
		drawScreen(graphics);
		resetRenderFlags();
	}

	private void drawScreen(Graphics graphics)
	{
		try
		{
			// DeviceHelper and Saver screens are drawn instead of the game's while active.
			if (DeviceHelper.paintSystemScreen(graphics))
			{
				return;
			}
			if (Saver.drawIfActive(graphics))
			{
				return;
			}
			switch (layoutMode)
			{
				case 1:
					// Behind the in-game menu the game scene is drawn first.
					if (gameMenuOpen)
					{
						drawGameScene(graphics);
					}
					GameUtil.drawMenu(graphics);
					break;
				case 2:
					drawGameScene(graphics);
					break;
				case 3:
					// At full veil nothing of the screen is drawn.
					if (fadeLevel >= 255)
					{
						break;
					}
					drawSoundQuestion(graphics);
					if (fadeLevel > 0 && fadeLevel < 255)
					{
						BaseCanvas.fillAlphaRect(graphics, 0, 0, screenWidth, screenHeight, 0, fadeLevel);
					}
					break;
				case 4:
					if (fadeLevel >= 255)
					{
						break;
					}
					fillPanel(graphics, 0, 0, screenWidth, screenHeight, 2864871);
					if (fadeLevel > 0 && fadeLevel < 255)
					{
						BaseCanvas.fillAlphaRect(graphics, 0, 0, screenWidth, screenHeight, 0, fadeLevel);
					}
					break;
				case 5:
					graphics.setClip(0, 0, screenWidth, screenHeight);
					GameUtil.drawProgress(graphics);
					break;
				case 6:
					drawTownChoice(graphics);
					break;
				case 8:
					fillPanel(graphics, 0, 0, screenWidth, screenHeight, 2864871);
					drawTextMenu(graphics);
					if (isClickIn(0, 0, screenWidth, screenHeight))
					{
						inputCode = 53;
						tapBuzz = true;
					}
					break;
				case 12:
					GameUtil.drawTextScreen(graphics);
					break;
				case 13:
				{
					graphics.setClip(0, 0, screenWidth, screenHeight);
					drawBackground(graphics);
					byte fontId = fontIndex;
					int lineHeight = fonts[fontId].getHeight();
					int spacing = fonts[fontId].spacing;
					int count = GameUtil.infoLines.length;
					int totalHeight = (lineHeight + spacing) * count + spacing + (padding << 1);
					// Centres the block of lines with padding above and below.
					int top = screenHeight - totalHeight >> 1;
					int textTop = top + (padding + spacing);
					int row = textTop + (lineHeight >> 1);
					for (int i = 0; i < count; i++)
					{
						fonts[fontId].drawString(graphics, GameUtil.infoLines[i], centerX, row, Graphics.HCENTER | Graphics.VCENTER);
						row += lineHeight + spacing;
					}
					// A tap anywhere closes the info lines, as a key does.
					if (isClickIn(0, 0, screenWidth, screenHeight))
					{
						inputCode = 53;
						tapBuzz = true;
					}
					break;
				}
				case 14:
					if (labels != null)
					{
						drawMessage(graphics, labels[0][8]);
					}
					break;
				case 15:
				{
					// Loading screen with a shaded progress bar
					graphics.setColor(0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					int barWidth;
					// The splash bar is drawn only while its width is between 0 and the screen
					// width; playSplash ends by setting it to the full width, which hides it.
					if ((barWidth = GameUtil.fromFixed(splashPos)) > 0 && barWidth < screenWidth)
					{
						if (loadingImage != null)
						{
							graphics.drawImage(loadingImage, (screenWidth >> 1) - (loadingImage.getWidth() >> 1),
									screenHeight - (screenHeight >> 3) - (loadingImage.getHeight() >> 1), 20);
						}
						graphics.setColor(185, 185, 185);
						graphics.fillRect((screenWidth >> 1) - (barWidth >> 1) - (barWidth >> 2), screenHeight - (screenHeight >> 4),
								barWidth + (barWidth >> 1), screenHeight > 320 ? 2 : 1);
						// A fading line grows from the bar's ends: per pixel each component drops
						// by 640 / width from 740, shifted to 0..255. Example: width 60 steps by
						// 10, so the last pixel is (740 - 600) >> 2 = 35.
						int stepRed = 640 / barWidth;
						int stepGreen = 640 / barWidth;
						int stepBlue = 640 / barWidth;
						int red = 740;
						int green = 740;
						int blue = 740;
						for (short s = 0; s < barWidth; s++)
						{
							red -= stepRed;
							green -= stepGreen;
							blue -= stepBlue;
							graphics.setColor(red >> 2, green >> 2, blue >> 2);
							graphics.fillRect((screenWidth >> 1) - (barWidth >> 1) - s - 1, screenHeight - (screenHeight >> 4), 1,
									screenHeight > 320 ? 2 : 1);
							graphics.fillRect((screenWidth >> 1) + (barWidth >> 1) + s, screenHeight - (screenHeight >> 4), 1,
									screenHeight > 320 ? 2 : 1);
						}
					}
					if (fadeLevel >= 255)
					{
						break;
					}
					// The logo is drawn and veiled by fadeLevel.
					if (logoImage != null)
					{
						graphics.drawImage(logoImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
					}
					if (fadeLevel > 0 && fadeLevel < 255)
					{
						BaseCanvas.fillAlphaRect(graphics, centerX - (logoWidth >> 1), centerY - (logoHeight >> 1),
								logoWidth, logoHeight, 0, fadeLevel);
					}
					break;
				}
				case 16:
				{
					fillPanel(graphics, 0, 0, screenWidth, screenHeight, 2864871);
					byte fontId = mainFontIndex;
					int lineHeight = fonts[fontId].getHeight();
					int rowHeight = 0;
					int iconWidth = 0;
					if (optionIcons != null && optionIcons[1] != null)
					{
						iconWidth = optionIcons[1].getWidth();
						rowHeight = optionIcons[1].getHeight();
					}
					if (rowHeight < lineHeight)
					{
						rowHeight = lineHeight;
					}
					int gap = fonts[fontId].stringWidth("0");
					int row = centerY;
					fillAlphaRect(graphics, 0, row - (rowHeight >> 1), screenWidth, rowHeight, 0, 192);
					fonts[fontId].drawString(graphics, labels[8][0], centerX, row, Graphics.HCENTER | Graphics.VCENTER);
					int index = 0;
					// Rows advance even for skipped entries. Entry 0 is never drawn, and entry 1
					// falls through to the default branch only with touchControls. Otherwise its row
					// stays empty.
					while (index < optionIcons.length)
					{
						switch (index)
						{
							case 0:
								break;
							case 1:
								if (!touchControls)
								{
									break;
								}
							default:
							{
								fillAlphaRect(graphics, 0, row - rowHeight, screenWidth, rowHeight << 1, 0, 192);
								int textWidth = fonts[fontId].stringWidth(labels[8][index + 1]);
								int left = centerX - (iconWidth + gap + textWidth >> 1);
								if (optionIcons != null && optionIcons[index] != null)
								{
									graphics.drawImage(optionIcons[index], left, row, Graphics.LEFT | Graphics.VCENTER);
								}
								fonts[fontId].drawString(graphics, labels[8][index + 1], left + iconWidth + gap, row, Graphics.LEFT | Graphics.VCENTER);
								break;
							}
						}
						index++;
						row += rowHeight << 1;
					}
					if (isClickIn(0, 0, screenWidth, screenHeight))
					{
						inputCode = 53;
						tapBuzz = true;
					}
					break;
				}
				case 17:
					drawGameScene(graphics);
					drawMainMenu(graphics);
					break;
				case 18:
					drawAchievementsScreen(graphics);
					break;
				default:
					break;
			}
			// Timing and memory read-out
			if (showTimings)
			{
				graphics.setColor(16711680);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawString(new StringBuffer().append("P: ").append(lastUpdateMs).toString(), 0, 0, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(new StringBuffer().append("M: ").append(lastRenderMs).toString(), 0, 20, Graphics.TOP | Graphics.LEFT);
				// Runs a garbage collection every frame while the read-out is on.
				Runtime.getRuntime().gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				if (!totalMemoryRead)
				{
					totalMemory = Runtime.getRuntime().totalMemory();
					totalMemoryRead = true;
				}
				// Used memory: total minus free.
				long used = totalMemory - freeMemory;
				System.out.println(new StringBuffer().append("U: ").append(used).append(" = T: ").append(totalMemory).toString());
			}
			return;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
	}

	public final void pointerDragged(int px, int py)
	{
		handleDrag(px, py);
	}
	
	private static void handleDrag(int px, int py)
	{
		// Each canvas callback becomes one call of onPointerEvent with a flag for its kind.
		onPointerEvent(px, py, false, false, true);
	}
	
	public final void pointerPressed(int px, int py)
	{
		handlePress(px, py);
	}

	private static void handlePress(int px, int py)
	{
		onPointerEvent(px, py, true, false, false);
	}
	
	public final void pointerReleased(int px, int py)
	{
		handleRelease(px, py);
	}
	
	public static void handleRelease(int px, int py)
	{
		onPointerEvent(px, py, false, true, false);
	}
	
	
	/**
	 * Starts a new game on the chosen town: clears score, clocks, crash state, cars, effects and
	 * the reminder panel.
	 */
	private static void resetSession()
	{
		gameOver = false;
		compactMode = false;
		
		savedStage = defaultStage;
		
		idleStart = 0;
		score = 0;
		gamePlayMs = 0;
		
		countdown = 0;

		// inputLocked changes only when the stage id differs from the previous session's.
		if (lastStageId != selectedIndex)
			inputLocked = !sceneReady;
		
		lastStageId = selectedIndex;
		recordAtStart = recordScore;
         
                frozen = false;
                // Null rows make updateFrame create new traffic.
                entities = null;
                explosionFrame = -1;
		touchCircle = null;
                elapsedB = 0;
                inputHeld = false;
                busy = false;
                effectSlots = null;
                started = false;
                imagesPending = false; 
                
		lastEffect = -1;

		// Half digit width
		barPadding = fonts[mainFontIndex].stringWidth("0") >> 1;
        messageShown = false;
        // 1 starts the reminder idle clock.
        idleMs = 1;
		accumTime = 0;
        pageCounter = 0; 
		slideX = 0;
		
		// Both special-car spacing counters restart.
		for (int i = counters.length - 1; i >= 0; --i)
			counters[i] = 0;
	}
	
	/**
	 * Decides whether a key that a soft button stands for may act now. With soft1 the first press
	 * starts the button's animation and returns false; when updateCooldowns re-queues the key
	 * after the animation, pressedButtons is set and the call returns true. Without soft1, or for
	 * other keys, it returns true.
	 */
	public static boolean tryAcquireKey(int key)
	{
		if (backdrop == null)
			return true;
		
		int button = -1;
		
		switch(key)
		{
			case 20:
			case 53:
				// Keys 20 and 53 stand for the left button except on text pages and the
				// achievements screen, where they stand for the right one.
				button = (layoutMode != 12 && layoutMode != 18)? 0: 1;
				break;
			case 52:
			case 21:
			case 42:
				
				button = 0;
				break;
			case 22:
			case 35:
			case 54:
				button = 1;
				break;
			default:
				break;
		}
		
		if (button == -1)
			return true;
		
		if (pressedButtons[button] == false)
		{
			cooldowns[button] = 0x03;
			return false;
		}
		else
		{
			pressedButtons[button] = false;
			return true;
		}
	}
	
	/**
	 * Clears the reminder panel state and stops its idle clock.
	 */
	private static void resetTimers()
	{
		// Reset our idle stage info
		messageShown = false;
		idleMs = 0;
		accumTime = 0;
        pageCounter = 0; 
		slideX = 0;
	}
	
	
	/**
	 * Restarts music after the canvas was hidden and shown again; the in-game track in a game, the
	 * menu track in the menu.
	 */
	private static void resumeMusic()
	{
		if (idleTicks < 2)
			return;
		
		idleTicks = 0;
		
		try
		{
			if (soundOn == false)
				return;
			
			if (menuActive == false)
			{
				if (menuActive == false && musicOn)
					playGameMusic();

				return;
			}
			
			startMenuMusic();
		}
		catch(java.lang.Exception x) { }
	}
	
		
	/**
	 * Starts a new game: a new random in-game track when music is on, a session reset and the
	 * score column slide.
	 */
	private static void finishStage() // finish current stage
	{
		if(musicOn == true)
		{
			gameTrack = GameUtil.random(firstGameTrack, lastGameTrack);
			playGameMusic();
		}
		
		// Reset the game session
		resetSession();
		
		updateBarHeight();
	}

	
	/**
	 * Reads record 0 (options and progress) or 3 (the continue record) and reports whether it was
	 * there.
	 */
	private static boolean loadState(byte record) // read record state
	{
		boolean loaded = false;
		switch(record)
		{
			case 0:
				// Fields are read in the order saveState writes them in reverse, so the two lists
				// must change together.
				if(GameUtil.openRecord("NLTRAF_opt", recordSlot) != false)
				{
					touchControls = GameUtil.readBoolean();
					soundVolume = GameUtil.readInt(1);
					vibrationEnabled = GameUtil.readBoolean();
					musicOn = GameUtil.readBoolean();
					difficulty = GameUtil.readInt(1);
					sceneReady = GameUtil.readBoolean();
					bufferCapacity = GameUtil.readInt(1);
					totalPlayMs = GameUtil.readLong(1L);
					// The flags count is achievementCount, so changing it changes the record
					// layout.
					collected = GameUtil.readBooleans(achievementCount);
					sentOnCount = GameUtil.readInt(1);
					kind1Passed = GameUtil.readInt(1);
					kind2Passed = GameUtil.readInt(1);
					kind3Passed = GameUtil.readInt(1);
					kind4Passed = GameUtil.readInt(1);
					kind5Passed = GameUtil.readInt(1);
					kind6Passed = GameUtil.readInt(1);
					passedCount= GameUtil.readInt(1);
					recordScore = GameUtil.readInt(1);
					cursorState = GameUtil.readInts(bufferSize);
					GameUtil.closeRecord();
					loaded=true;
					
				}
				else
				{
					// With no options record, vibration starts off only when isFirstRun is false. The
					// defaults are written back at once so the next start finds a record.
					if (isFirstRun == false)
					{
						vibrationEnabled = false;
					}
					else
					{
						vibrationEnabled = true;
					}
					
					musicOn = false;
					soundVolume  = Sound.defaultVolume;
					touchControls = false;
					
					saveState((byte)0);
				}
				
				break;
			case 3:
				// The continue record uses the slot from getLayoutMode.
				savedCode = getLayoutMode();
				
				if(GameUtil.recordExists("NLTRAF_con") == true)
				{
					GameUtil.openRecord("NLTRAF_con", savedCode);
					savedStage = GameUtil.readInt(1);
					score = GameUtil.readInt(1);
					GameUtil.closeRecord();
					loaded = true;
				}

				break;
			default:
				break;
		}
		
		return loaded;
	}

	// Fields are written in the reverse order of reading
	private static void saveState(byte record)
	{
		// Each write order is the exact reverse of the read order in loadState. cursorState goes
		// first and touchControls last.
		switch(record)
		{
			case 0:
			{
				// cursorState, written first, is read last with bufferSize entries, so bufferSize
				// must match the saved towns.
				GameUtil.beginRecord(recordSlot);
				GameUtil.writeBytes(GameUtil.intsToBytes(cursorState));
				GameUtil.writeBytes(GameUtil.intToBytes(recordScore));
				GameUtil.writeBytes(GameUtil.intToBytes(passedCount));
				GameUtil.writeBytes(GameUtil.intToBytes(kind6Passed));
				GameUtil.writeBytes(GameUtil.intToBytes(kind5Passed));
				GameUtil.writeBytes(GameUtil.intToBytes(kind4Passed));
				GameUtil.writeBytes(GameUtil.intToBytes(kind3Passed));
				GameUtil.writeBytes(GameUtil.intToBytes(kind2Passed));
				GameUtil.writeBytes(GameUtil.intToBytes(kind1Passed));
				GameUtil.writeBytes(GameUtil.intToBytes(sentOnCount));
				GameUtil.writeBytes(GameUtil.booleansToBytes(collected));
				GameUtil.writeBytes(GameUtil.longToBytes(totalPlayMs));
				GameUtil.writeBytes(GameUtil.intToBytes(bufferCapacity));
				GameUtil.writeBytes(GameUtil.booleanToBytes(sceneReady));
				GameUtil.writeBytes(GameUtil.intToBytes(difficulty));
				GameUtil.writeBytes(GameUtil.booleanToBytes(musicOn));
				GameUtil.writeBytes(GameUtil.booleanToBytes(vibrationEnabled));
				GameUtil.writeBytes(GameUtil.intToBytes(soundVolume));
				GameUtil.writeBytes(GameUtil.booleanToBytes(touchControls));
				GameUtil.saveRecord("NLTRAF_opt");
				GameUtil.closeRecord();
				return;
			}
			case 3:
			{
				// Record 3 holds the score and the stage.
				savedCode = getLayoutMode();
				GameUtil.beginRecord(savedCode);
				GameUtil.writeBytes(GameUtil.intToBytes(score));
				GameUtil.writeBytes(GameUtil.intToBytes(savedStage));
				GameUtil.saveRecord("NLTRAF_con");
				GameUtil.closeRecord();
				break;
			}
			default:
				break;
		}
	}

	// Shows a notice while the screen is turned away from the supported orientation
	private final boolean drawRotateWarning(Graphics graphics, int color, TextFont font)
	{
		// Compares the canvas size with the size at startup.
		int width = getWidth();
		int height = getHeight();
		// Turned when each current side is closer to the other startup side. Example: started 240
		// × 320, now 320 × 240.
		boolean rotated = Math.abs(designWidth() - height) < Math.abs(designWidth() - width)
				&& Math.abs(designHeight() - width) < Math.abs(designHeight() - height);
		if (!rotated)
		{
			return false;
		}
		int areaWidth = designWidth();
		int areaHeight = designHeight();
		if (rotateMessageLines == null || rotateMessageLines.length <= 0)
		{
			try
			{
				// Texts wrap to three quarters of the startup width; a built-in English text is
				// used when the text lookup gives nothing.
				rotateMessageLines = GameUtil.textLayout.wrap(GameUtil.textLayout.getText("rot_scr_err"), font, areaWidth * 3 >> 2, true);
			}
			catch (Exception e) {}
		}
		if (rotateMessageLines == null || rotateMessageLines.length <= 0)
		{
			try
			{
				rotateMessageLines = GameUtil.textLayout.wrap("This screen orientation is not supported.  Please adjust your screen position to continue.",
						font, areaWidth * 3 >> 2, true);
			}
			catch (Exception e) {}
		}
		graphics.setClip(0, 0, areaWidth, areaHeight);
		graphics.setColor(color);
		graphics.fillRect(0, 0, areaWidth, areaHeight);
		if (rotateMessageLines != null)
		{
			int lineStep = font.getHeight() * 2;
			// Centres the block: lines are two font heights apart, and the last counts only its
			// glyph height less spacing. Example: height 10, spacing 2, 3 lines give 60 - 12 = 48,
			// so 320 high starts at 136.
			int row = areaHeight - (lineStep * rotateMessageLines.length - (lineStep - (font.getHeight() - font.spacing))) >> 1;
			for (int i = 0; i < rotateMessageLines.length; i++)
			{
				int column = areaWidth - font.stringWidth(rotateMessageLines[i]) >> 1;
				font.drawString(graphics, rotateMessageLines[i], column, row, Graphics.TOP | Graphics.LEFT);
				row += lineStep;
			}
			// Both exits return true, so the caller skips the normal frame.
			return true;
		}
		return true;
	}

    public final void run() {
        destroyed = false;
        exitRequested = false;
        // Screen size and fonts must be known before any screen.
        initScreen();

        TextFont startingFont = null;

        try {
            // Font 3 is tried for the device screens, falling back to font 0.
            startingFont = TextFont.load("3", "3");
        } catch (Exception e) {
            startingFont = fonts[0];
        }

        DeviceHelper.init(this, startingFont);

        extraBonus = DeviceHelper.resolvePauseFlag(extraBonus);

        // If no support don't even run
        if (DeviceHelper.isUnsupported()) {
            NET_Lizard.exit();
            return;
        }

        if (message == null) {
            message = DeviceHelper.readMessage();
        }

        extraOption = DeviceHelper.checkNetAccess();

        Saver.init(this, GameUtil.fonts[fontIndex]);
        releaseGraphics();
        // Logo, splash commands and loaded settings; may set exitRequested.
        initLogo();

        if (exitRequested) {
            return;
        }
        syncTouchControls();
        // True only when the cover loaded.
        boolean hasSplashScreen = waitForIntro();

        runSplashScreen();
        if (hasSplashScreen) {
            runPressKeyLoop();
        }

        if (soundAvailable) {
            runSoundQuestionLoop();
        }
        coverImage = null;
        // The intro images are not needed by the menus.
        titleImages = null;

        stopSound();
        menuActive = true;

        // Each pass runs one menu, then plays until gameRunning is cleared.
        while (!exitRequested) {
            if (menuActive) {
                layoutMode = 1;
                runMenu();
            } else if (gameMenuOpen) {
                layoutMode = 1;
                runMenuLoop();
            }

            layoutMode = 2;

            while (gameRunning) {
                // With extraBonus, DeviceHelper may end the game and return to the main menu.
                if (extraBonus && DeviceHelper.isInterrupted(menuActive)) {
                    resetRenderFlags();
                    inputCode = 0;
                    gameRunning = false;
                    menuActive = true;
                    break;
                }

                // While DeviceHelper suspends the game, frames are only painted.
                if (DeviceHelper.isSuspended()) {
                    repaint();
                    serviceRepaints();

                    try {
                        Thread.sleep(7);
                    } catch (Exception e) {}

                    continue;
                }

                frameStart = System.currentTimeMillis();

                // Keys are handled before the update, so a menu key ends the game before the tick.
                handleKeyInput();

                if (keyReleased) {
                    inputCode = 0;
                    keyReleased = false;
                }

                if (gameRunning == false) {
                    break;
                }

                if (DeviceHelper.skipFrame()) {
                    continue;
                }

                updateTick();

                tickStart = System.currentTimeMillis();
                // lastRenderMs holds the time of the key handling and update, lastUpdateMs below
                // the time of painting.
                lastRenderMs = tickStart - frameStart;

                waitFrame();

                loadStart = System.currentTimeMillis();
                lastUpdateMs = loadStart - tickStart;
                frameElapsed = loadStart - frameStart;

                try {
                    Thread.sleep(7);
                } catch (Exception e) {}

                // Pad the frame out to the frame limit
                if (frameElapsed < frameLimit) {
                    try {
                        Thread.sleep(frameLimit - frameElapsed);
                    } catch (Exception e) {}

                    frameElapsed = frameLimit;
                }
            } // while (gameRunning)

        } // while (exitRequested == false)

        pauseSound();
        NET_Lizard.exit();
    }

    /**
     * The in-game menu: writes current settings into its choice rows, prunes rows, opens it and
     * handles one choice.
     */
    private static void runMenuLoop() {
        boolean menuOpen = true;

        gameMenuOpen = true;
        inputCode = 0;

        resetRenderFlags();
        touchActive = false;

        // Volume is shown in tens; sound off shows 0.
        gameMenuItems[1][2] = soundOn ? (soundVolume / 10) : 0;
        gameMenuItems[18][2] = touchControls != false ? 0 : 1;
        gameMenuItems[20][2] = difficulty;

        if (soundAvailable == false) {
            // Without sound the volume row is removed from row 13's list.
            gameMenuItems[13] = removeIndex(gameMenuItems[13], 1);
        }

        if (isFirstRun == false) {
            gameMenuItems[13] = removeIndex(gameMenuItems[13], 18);
        }

        gameMenuItems[0] = removeIndex(gameMenuItems[0], 14);

        int lineHeight = fonts[fontIndex].getHeight();

        int itemHeight;
        int itemGap;

        // Items use the caption-button height, or two text lines plus a gap without it.
        if (cellHeights[0] > 0) {
            itemHeight = cellHeights[0];
            itemGap = 0;
        } else {
            itemHeight = lineHeight + lineHeight;
            itemGap = itemHeight >> 2;
        }

        // Width fits the widest label plus padding, between half and all of the screen.
        int menuWidth = gameMenuTextWidth + (padding << 1);

        if (menuWidth > screenWidth) {
            menuWidth = screenWidth;
        } else if (menuWidth < (screenWidth >> 1)) {
            menuWidth = (screenWidth >> 1);
        }

        int menuX = centerX - (menuWidth >> 1);
        int barHeight = GameUtil.margin + 2;
        int menuHeight;
        int menuY;

        // Size class 3 leaves out softKeyHeight when sizing the menu.
        switch (sizeClass) {
            case 3:
                menuHeight = screenHeight - (barHeight << 1);
                menuY = centerY - (menuHeight >> 1);
                break;

            default:
                menuHeight = screenHeight - softKeyHeight - (barHeight << 1);
                menuY = centerY - (menuHeight >> 1);
                break;
        }

        GameUtil.openMenu(gameMenuItems, labels[2], menuX, menuY, menuWidth, menuHeight, itemHeight, itemGap, true);

        // Handles exactly one menu selection
        while (menuOpen) {
            int choice = GameUtil.pollMenu();
            menuOpen = false;
            switch (choice) {
                // 3 restarts the game, 4 shows how to play, 5 saves and quits, anything else
                // resumes.
                case 3: {
                    gameRunning = true;
                    finishStage();
                    break;
                }

                case 4: {
                    showInfoScreen();
                    break;
                }

                case 5: {
                    stopSound();
                    gameRunning = false;
                    exitRequested = true;
                    saveState((byte) 3);
                    saveState((byte) 0);
                    clearImages();
                    break;
                }

                case 15:
                    gameRunning = true;
                    break;

                default:
                    gameRunning = true;
                    break;
            }
        }

        GameUtil.closeMenu();

        gameMenuOpen = false;
        inputCode = 0;
    }

    public static void showAboutPage()
    {
	aboutPageOpen = true;

	byte savedLayoutMode = layoutMode;
	layoutMode = 12;
		
	// The page starts below a context-button height, at least two text lines, and ends above the
	// soft keys.
	int top = contextButtonHeight;
	if( top < (fonts[fontIndex].getHeight() << 1) )
	{
		top = (fonts[fontIndex].getHeight() << 1);
	}
	int width = screenWidth;
	int height = screenHeight - top - softKeyHeight;
	
	GameUtil.showTextPage(GameUtil.unpackString(aboutTextKey), 0, top, width, height, true, false, true, 0x100, true, false);
	GameUtil.runTextPage();
	// Page flag 1 turns on the timing read-out, and flag 2 sets debugStopKey.
	if( GameUtil.pageFlags[1] )
		showTimings = true;
	if( GameUtil.pageFlags[2] )
		debugStopKey = true;

	GameUtil.closeTextPage();
		
	// Restore the layoutMode
	layoutMode = savedLayoutMode;

	aboutPageOpen = false;
    }
	
	
	private static void playSound(int sound, boolean useMenuTrack)
	{
		// Nothing plays while sound is off or the canvas is hidden.
		if (soundOn && !hidden)
		{
			// The player is created lazily, with the sound stopped first.
			if (Sound.player == null)
			{
				
				stopSound();
				
				Sound.load(NET_Lizard.instance);
			}
			
			// useMenuTrack replaces the given code with menuTrack.
			if (useMenuTrack)
			{
				sound = menuTrack;
			}
			
			Sound.play(sound);
		}
	}

    /**
     * Starts play from the town choice: game images, layout for the chosen town, a new session.
     */
    private static void resetGameState() {
        menuActive = false;
        gameRunning = true;
        reloadAllAssets();
        computeLayoutSizes();
        finishStage();
    }

    /** Fades the screen in or out by the given alpha step per frame. */
    private final void fade(int step) {
        // Without blending there is no fade.
        if (!alphaSupported) return;
        if (step > 0) {
            fadeLevel = 0xFF;
        } else {
            fadeLevel = 0x00;
        }
        // Each frame lasts at least 50 ms; with step 10 the veil goes from 255 below 0 in 26
        // frames, about 1.3 s.
        while (fadeLevel >= 0 && fadeLevel <= 0xFF) {
            frameStart = System.currentTimeMillis();
            fadeLevel -= step;
            waitFrame();
            long now;
            if ((now = System.currentTimeMillis()) - frameStart < 50) try {Thread.sleep(50 - (now - frameStart));} catch(Exception e) {}
        }
    }

    /**
     * The main menu: loads its graphics, adjusts the menu rows to the settings and features, then
     * handles choices until a game starts or the game quits.
     */
    private void runMenu() {
        menuActive = true;
        // The menu is up: a finished device-layer screen has no game left to send back here.
        DeviceHelper.isInterrupted(menuActive);
        inputCode = 0;
        stopSound();
        touchActive = false;
        startLoading();
        // Choice rows get the current values: volume in tens, vibration 0 on, music 1 on,
        // difficulty, touch 0 on.
        menuItems[8][2] = soundOn ? soundVolume / 10 : 0;
        menuItems[9][2] = vibrationEnabled ? 0 : 1;
        menuItems[33][2] = musicOn ? 1 : 0;
        menuItems[32][2] = difficulty;
        menuItems[37][2] = touchControls ? 0 : 1;
        if (!soundAvailable) menuItems[1] = removeIndex(menuItems[1], 8);
        if (!isFirstRun) menuItems[1] = removeIndex(menuItems[1], 9);
        if (!hasMusicTracks) {
            musicOn = false;
            menuItems[1] = removeIndex(menuItems[1], 33);
        }
        // Main-list rows are placed after given rows so their order stays fixed.
        if (extraBonus) menuItems[0] = insertIndex(menuItems[0], 27, new int[] {34}); else menuItems[0] = removeIndex(menuItems[0], 27);
        if (message != null) menuItems[0] = insertIndex(menuItems[0], 28, new int[] {34, 27});
        if (extraOption) menuItems[0] = insertIndex(menuItems[0], 43, new int[] {34, 27, 28});
        // Row 25 goes into the settings list only while the continue record exists.
        if (GameUtil.recordExists("NLTRAF_con")) menuItems[1] = insertIndex(menuItems[1], 25, new int[] {8, 33, 9, 32});
        if (paintEnabled) {
            int[] after = {11, 34, 27, 28, 6};
            if (extraMenuAlt) menuItems[0] = insertIndex(menuItems[0], 31, after);
            else menuItems[0] = insertIndex(menuItems[0], 15, after);
        }
        int lineHeight = fonts[fontIndex].getHeight();
        int itemHeight;
        int itemGap;
        // Items use the caption-button height, or two text lines plus a gap without it.
        if (cellHeights[0] > 0) {
            itemHeight = cellHeights[0];
            itemGap = 0;
        } else {
            itemHeight = lineHeight + lineHeight;
            itemGap = itemHeight >> 2;
        }
        int width;
        if ((width = mainMenuTextWidth + (padding << 1)) > screenWidth) width = screenWidth;
        else if (width < screenWidth >> 1) width = screenWidth >> 1;
        int left = centerX - (width >> 1);
        int border = GameUtil.margin;
        int height = screenHeight - (border << 1);
        int top = border;
        // The title band at the top is kept free.
        if (titleImages != null) {
            int bannerHeight = titleBandHeight();
            height -= bannerHeight;
            top = bannerHeight + border;
        }
        // Landscape keeps the soft-key height free; otherwise a sixth of the screen is kept for
        // the cars.
        if (landscape) height -= softKeyHeight;
        else if (carImages != null) height -= screenHeight / 6;
        GameUtil.openMenu(menuItems, labels[1], left, top, width, height, itemHeight, itemGap, false);
        while (menuActive) {
            switch (GameUtil.pollMenu()) {
                case 12:
                {
                    layoutMode = 12;
                    int helpWidth = screenWidth;
                    int helpTop = contextButtonHeight;
                    if (helpTop < fonts[fontIndex].getHeight() << 1) helpTop = fonts[fontIndex].getHeight() << 1;
                    int helpHeight = screenHeight - helpTop - softKeyHeight;
                    String helpPage = "h";
                    if (touchControls) helpPage += "1";
                    GameUtil.showTextPage(helpPage, 0, helpTop, helpWidth, helpHeight, true, false, true, 256, true, false);
                    GameUtil.runTextPage();
                    GameUtil.closeTextPage();
                    layoutMode = 1;
                    break;
                }
                case 13: showAboutPage(); break;
                // Saves and quits.
                case 14:
                    gameRunning = false;
                    menuActive = false;
                    exitRequested = true;
                    saveState((byte) 0);
                    break;
                case 15:
                case 38: resetToMenu(); break;
                case 22:
                    // Resets all progress: deletes the saved records, clears the counters and
                    // flags, and takes the reset rows out of the menus.
                    showWaitMessage();
                    menuItems[1] = removeIndex(menuItems[1], 25);
                    GameUtil.saveMode = 1;
                    GameUtil.saveSettings();
                    GameUtil.deleteRecord("NLTRAF_con0");
                    GameUtil.deleteRecord("NLTRAF_con1");
                    GameUtil.deleteRecord("NLTRAF_rec");
                    resetProgress();
                    // The cleared flags and counters live in the options record.
                    saveState((byte) 0);
                    Saver.load();
                    menuItems[0] = removeIndex(menuItems[0], 11);
                    menuItems[0] = removeIndex(menuItems[0], 41);
                    break;
                case 27: continueGame(); break;
                case 28: openUrl(); break;
                case 31:
                // Reloads saved data and texts, then the menu graphics.
                case 39: reloadResources(); startLoading(); break;
                // Town choice, then a game.
                case 34: onStartPressed(); break;
                case 42: runAchievementsLoop(); break;
                case 43: break;
                // Any other choice leaves the menu loop without starting anything.
                default:
                    gameRunning = false;
                    menuActive = false;
                    break;
            }
            // After each choice the menu is redrawn without leftover input.
            if (menuActive) {GameUtil.menuRedraw = false; resetKeys(0);}
        }
        GameUtil.closeMenu();
    }

    /**
     * Grows the splash bar to a quarter of the screen width, one step at a time, running one
     * startup command per step; each step lasts at least 100 ms.
     */
    private void playSplash() {
        splashPos = 0;
        splashFrame = 0;
        splashWidth = screenWidth >> 2;
        // A fortieth of the target width in fixed point, so the bar takes about 40 steps.
        splashStep = GameUtil.toFixed(splashWidth) / 40;
        try {loadingImage = GameUtil.loadImage(GameUtil.unpackString(splashName));} catch(Exception e) {}
        long last = System.currentTimeMillis();
        while (GameUtil.fromFixed(splashPos) < splashWidth) {
            handleCommand(splashFrame);
            waitFrame();
            try {Thread.sleep(7);} catch(Exception e) {}
            splashPos += splashStep;
            splashFrame++;
            long now;
            if ((now = System.currentTimeMillis()) - last < 100) try {Thread.sleep(100 - (now - last));} catch(Exception e) {}
            last = System.currentTimeMillis();
        }
        // The full width hides the bar in drawScreen.
        splashPos = GameUtil.toFixed(screenWidth);
        loadingImage = null;
    }

    public final void waitFrame() {
        // A hidden canvas is not painted; the call only waits a frame.
        if (hidden) {
            try { Thread.sleep(33);}catch(Exception e){}
            return;
        }
        // Vibrations requested since the last frame.
        flushPendingActions();
        landscape = screenWidth > screenHeight;
        repaint();
        // Paints synchronously before returning.
        serviceRepaints();
        try {Thread.sleep(1);} catch(Exception e){}
    }

    /** Returns true when vari occurs in o, comparing characters with matchChar. */
    private static boolean containsMatch(String text, String pattern, boolean ignoreCase) {
        int i;
        int j;
        if (text==null || pattern==null) return false;
        if (text.length() < pattern.length()) return false;
        // On a mismatch the scan restarts one character after the start of the partial match.
        for (i=j=0; i<text.length() && j<pattern.length(); ++i) {
            if (matchChar(text.charAt(i), pattern.charAt(j), ignoreCase)) {
                if (++j >= pattern.length()) return true;
            }
            else { i-=j; j=0; }
        }
        return false;
    }

    /**
     * Frees the menu graphics and loads the town choice in six steps.
     */
    private static void loadGameAssets() {
        titleImages = null;
        contextButtonImages = null;
        backdrop = null;
        softImage0 = null;
        backgroundImage = null;
        smokeImage = null;
        carImages = null;
        buttonImages = null;
        clearImages();
        loading = true;
        layoutMode = 5;
        GameUtil.startProgress(6, 0, screenHeight - 2, screenWidth, 2, labels[0][6]);
        GameUtil.advanceProgress(1);
        loadBackground();
        // Town images are loaded only when l0 is not already there.
        if (letterImages == null || letterImages[0] == null) loadLetterImages();
        GameUtil.advanceProgress(1);
        loadSprites();
        GameUtil.advanceProgress(1);
        loadSoftImages();
        GameUtil.advanceProgress(1);
        loadOkLockImages();
        GameUtil.advanceProgress(1);
        loadContextButtonImages();
        // Lays out the rows from the loaded images.
        computeListLayout();
        GameUtil.advanceProgress(1);
        layoutMode = 6;
        GameUtil.finishProgress();
        loading = false;
    }

    private static void countUnlocked() {
        achievedCount = 0;
        for (int j=0; j<collected.length; ++j) {
            if (collected[j]) ++achievedCount;
        }
    }

    /** Fills carTypeIds with the fixed ids followed by the remaining ids 1..idCount in random order. */
    private static void shuffleIds() {
        carTypeIds = new int[idCount];
        int k;
        // Special types come first, so pickRandomId can split by position.
        for (k = 0; k < finalIds.length; ++k) carTypeIds[k] = finalIds[k];
        while (k < idCount) {
            // A taken id is replaced by the next free one, wrapping from idCount to 1; since every
            // id from 1 to idCount appears once, the list ends as a permutation.
            int id = GameUtil.random(1, idCount);
            while (true) {
                boolean taken = false;
                for (int j = 0; j < k; ++j) {
                    if (carTypeIds[j] == id) {
                        taken = true;
                        id++;
                        if (id > idCount) id = 1;
                        break;
                    }
                }
                if (!taken) {
                    carTypeIds[k] = id;
                    k++;
                    break;
                }
            }
        }
    }

    /**
     * Sets a car's screen centre from its distance, direction and lane (lane code % 2). Direction
     * 0 runs along the top two rows, 2 the bottom two, 1 the right two columns and 3 the left two.
     * Example: cell 20 with boardTop 120 puts direction 0 at y 130 or 150 and direction 2 at y 170
     * or 190.
     */
    private static void placeItem(int[] item) {
        int lane = item[8] % 2;
        switch (item[9]) {
            case 0:
                item[1] = item[6];
                item[2] = boardTop + (cellSize >> 1) + lane * cellSize;
                return;
            case 1:
                item[1] = boardLeft + (cellSize << 1) + (cellSize >> 1) + lane * cellSize;
                item[2] = item[6];
                return;
            case 2:
                item[1] = screenWidth - item[6];
                item[2] = boardTop + (cellSize << 1) + (cellSize >> 1) + lane * cellSize;
                return;
            case 3:
                item[1] = boardLeft + (cellSize >> 1) + lane * cellSize;
                item[2] = screenHeight - item[6];
                break;
            default:
                break;
        }
    }

    /**
     * Leaves a skid mark at the car's position in the first free of ten slots, for 600 ticks; cars
     * off screen or a full set leave none.
     */
    private static void spawnEffect(int[] item) {
        if (effectSlots == null) return;
        int x = item[1];
        int y = item[2];
        int sprite = spriteIndexOf(item);
        int width = spriteWidths2[sprite];
        int height = spriteHeights[sprite];
        int left = x - (width >> 1);
        int top = y - (height >> 1);
        if (left > screenWidth || left + width < 0 || top > screenHeight || top + height < 0) return;
        for (int i = 0; i < effectSlots.length; i++) {
            if (effectSlots[i][0] <= 0) {
                effectSlots[i][0] = 600;
                effectSlots[i][1] = x;
                effectSlots[i][2] = y;
                effectSlots[i][3] = sprite;
                effectSlots[i][4] = 255;
                return;
            }
        }
    }

    /**
     * Stops a car for activeExtraTime plus frameBase ticks and ends any sent-on state. A tap or
     * key on a special car shows the refusal sign for 20 ticks and returns false.
     */
    private static boolean activateItem(int[] item, boolean dropClick, int activeExtraTime) {
        if (dropClick) {
            if (isInUnlockList(item[0])) {
                item[16]=20;
                return false;
            }
            // Only stopping a moving car queues the stop sound.
            if (item[10]==0) {
                lastInputTime=System.currentTimeMillis();
                imagesPending=true;
            }
        }
        item[10] = activeExtraTime+frameBase;
        item[19]=0;
        return true;
    }

    private static int pickRandomId() {
        // With ordinary types available, five draws in six take one of them and one in six a
        // special type. Example: 36 types with 3 special pick indices 3 to 35 or 0 to 2.
        int r = (carTypeIds.length!=finalIds.length)&&(GameUtil.random(0,5)!=0)?GameUtil.random(finalIds.length,carTypeIds.length-1):GameUtil.random(0, finalIds.length-1);
        return carTypeIds[r];
    }

    /**
     * Places the circle at data, type and, when length is not negative, restarts its animation
     * with that set.
     */
    private static void setTouchCircle(int data, int type, int length) {
        touchCircle[0]=data; touchCircle[1]=type;
        // A negative length keeps the previous touchCircle[2] and touchCircle[3].
        if (length >= 0) {
            touchCircle[2]=0; touchCircle[3]=length;
        }
    }

    /**
     * Copies the eleven goal tables in achievement order into backup.
     */
    private static void backupState() {
        backup=new int[11][];
        for (int i=0; i<11; ++i) {
            switch(i){
                case 0:backup[i]=new int[totalPlayGoals.length];System.arraycopy(totalPlayGoals,0,backup[i],0,backup[i].length);break;
                case 1:backup[i]=new int[gamePlayGoals.length];System.arraycopy(gamePlayGoals,0,backup[i],0,backup[i].length);break;
                case 2:backup[i]=new int[sentOnGoals.length];System.arraycopy(sentOnGoals,0,backup[i],0,backup[i].length);break;
                case 3:backup[i]=new int[kind1Goals.length];System.arraycopy(kind1Goals,0,backup[i],0,backup[i].length);break;
                case 4:backup[i]=new int[kind2Goals.length];System.arraycopy(kind2Goals,0,backup[i],0,backup[i].length);break;
                case 5:backup[i]=new int[kind3Goals.length];System.arraycopy(kind3Goals,0,backup[i],0,backup[i].length);break;
                case 6:backup[i]=new int[kind4Goals.length];System.arraycopy(kind4Goals,0,backup[i],0,backup[i].length);break;
                case 7:backup[i]=new int[kind5Goals.length];System.arraycopy(kind5Goals,0,backup[i],0,backup[i].length);break;
                case 8:backup[i]=new int[kind6Goals.length];System.arraycopy(kind6Goals,0,backup[i],0,backup[i].length);break;
                case 9:backup[i]=new int[passedGoals.length];System.arraycopy(passedGoals,0,backup[i],0,backup[i].length);break;
                case 10:backup[i]=new int[extraState.length];System.arraycopy(extraState,0,backup[i],0,backup[i].length);break;
                default:break;
            }
        }
    }

    /**
     * Earns achievement count: saves the flag, plays the sound and lays out the pop-up with its
     * icon and text. Does nothing while another pop-up is up.
     */
    private static void openLevel(int count) {
        if (collected[count]) return;
        if (busy) return;
        collected[count]=true;
        countUnlocked();
        busy=true;
        loadAchievementIcon(count);
        saveUnlocks();
        // From the second achievement on, the reminder idle clock starts again.
        if (achievedCount>1) idleMs=1L;
        iconIndex = count;
        retryTimer=100;
        prepareInfoPanel();
        int lineHeight = fonts[mainFontIndex].getHeight();
        int spacing = fonts[mainFontIndex].spacing;
        infoMargin=fonts[mainFontIndex].stringWidth("0")>>2;
        if (achievementIcons != null && achievementIcons[iconIndex] != null) {
            pictureWidth=achievementIcons[iconIndex].getWidth();
            pictureHeight=achievementIcons[iconIndex].getHeight();
        } else {
            pictureHeight=0;
            pictureWidth=0;
        }
        textWidth=screenWidth-(infoMargin<<1);
        if (pictureWidth > 0) textWidth -= pictureWidth+infoMargin;
        // The text entry is index + 1, since entry 0 is the title.
        popupLines = GameUtil.textLayout.wrap(achievementNames[iconIndex+1], fonts[mainFontIndex], textWidth, true);
        lineCount=popupLines.length;
        // Text height: each line and spacing, less one spacing.
        panelTextHeight = lineCount*(lineHeight+spacing)-spacing;
        panelHeight2 = panelTextHeight;
        if (panelHeight2 < pictureHeight) panelHeight2=pictureHeight;
        panelHeight2 += infoMargin<<1;
        // The pop-up starts its full height below its place.
        pageHeight=GameUtil.toFixed(panelHeight2);
    }

    public static int resolveFont(int index) {
        // The secondary font falls back to the main one when not loaded.
        if (index == fontIndex && fonts[index] == null) index = mainFontIndex;
        return index;
    }

	public static void applyVolume(int level) {
		// Sets the volume and restarts audio.
		Sound.volume = level;
		Sound.start();
	}

    public final void showNotify() {
        hidden=false;
        // A show after a hide raises idleTicks to 2, arming resumeMusic.
        if(idleTicks==1)++idleTicks;
        super.showNotify();
    }

    /**
     * The game leaves the screen (a call, another application): the sound stops. idleTicks 1 lets
     * showNotify raise it to 2, so that the next key brings the music back (resumeMusic); until
     * then startMenuMusic and playGameMusic start nothing.
     */
    public final void hideNotify() {
        hidden = true;
        idleTicks = 1;
        stopSound();
        super.hideNotify();
    }

    private static void playEffect(int effect) {
        // Plays only effects, the numbers below menuTrack.
        if(effect>=menuTrack) return;
        playSound(effect,false);
    }

    private static void pauseSound() {
        Sound.pause();
    }

    public static final void startMenuMusic() {
        // Starts only while shown and not waiting for a resume.
        if (!hidden&&idleTicks==0) playSound(menuTrack,true);
    }

    public static void startAudio() {
        Sound.resume();
    }

	private static void startExplosion(int kx, int ky) {
	    // Starts the crash animation at the given point.
	    explosionX = kx;
	    explosionY = ky;
	    explosionFrame = 0;
	}

    private static void playGameMusic() {
        // Nothing starts while hidden, awaiting a resume or while active is set.
        if (hidden||idleTicks!=0||active) return;
        if (musicOn) {
            if (Sound.player==null) {
                Sound.load(NET_Lizard.instance);
                if (Sound.controller==null) Sound.init();
            }
            // Sound numbers below menuTrack are the effects (playEffect) and menuTrack is
            // the menu track, so the in-game tracks (gameTrack 0..6) are numbered after it.
            if (!hidden) Sound.play(menuTrack + 1 + gameTrack);
        }
    }

    private static void triggerEffect(int effect) {
        switch(effect) {
            case 1: case 2: case 3: case 5:
                switch(lastEffect) {
                    case 1: case 2: case 3: case 5:
                        // Paused audio resumes only when moving between effects 1, 2, 3 and 5.
                        if (Sound.isPaused()) startAudio();
                        playEffect(effect);
                        lastEffect=effect;
                        return;
                    default:
                        playEffect(effect);
                        lastEffect=effect;
                        return;
                }
            case 4:
                // Effect 4 is ignored while audio is paused, and lastEffect stays as it was.
                if (Sound.isPaused()) return;
                break;
            default:
                break;
        }
        playEffect(effect);
        lastEffect=effect;
    }

    /**
     * Town choice; backing out returns to the main menu, otherwise a game starts.
     */
    private static void onStartPressed() {
        runTownSelectLoop();
        if (townSelectCancelled){
            menuActive=true;
            gameRunning=false;
            startLoading();
            return;
        }
        resetGameState();
    }

    /** Detects whether translucent drawing really blends by drawing into a 1x1 image. */
    private boolean checkAlphaSupport() {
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
                if ((blue = rgb[0] & 0xFF)>96 && blue<160) alphaSupport=1;
                if (alphaSupport>0 && Display.getDisplay(NET_Lizard.instance).numAlphaLevels()>2) alphaSupport=1; else alphaSupport=0;
            } catch(Exception e){alphaSupport=0;}
        }
        if (alphaSupport>0) return true;
        return false;
    }

    private boolean checkFlyPlatform() {
        // Checked once and cached in flyPlatform.
        if (flyPlatform<0) {
            flyPlatform=0;
            if (containsMatch("Motorola_240x320_2", "Fly", false)) flyPlatform=1;
        }
        if (flyPlatform>0) return true;
        return false;
    }

    public static final boolean isTouchDownIn(int x, int y, int w, int h) {
        // w and h are width and height. The box is half-open, so the right and bottom edges are
        // excluded.
        if (touchActive && pointerX>=x && pointerX<x+w && pointerY >= y && pointerY < y+h) return true;
        return false;
    }

    public static final boolean isClickIn(int x, int y, int w, int h) {
        // A tap: press and release both inside the box, less than 11 px apart, and at most 410 ms
        // long.
        if (pointerReleased && lastTouchX>=x && lastTouchX<x+w && lastTouchY>=y && lastTouchY<y+h &&
                pointerX>=x && pointerX<x+w && pointerY >= y && pointerY < y+h &&
                Math.abs(pointerX-lastTouchX)<=10 && Math.abs(pointerY-lastTouchY) <= 10
                && releaseTime-pressTime<=410L) return true;
        return false;
    }

    public static final  boolean isHoldIn(int x, int y, int w, int h) {
        // A press made this frame inside the box.
        if (touchActive && pointerPressed && lastTouchX>=x && lastTouchX<x+w && lastTouchY>=y && lastTouchY<y+h) return true;
        return false;
    }

    private boolean pointerEventsSupported() {
        try {return hasPointerEvents();} catch(Exception ex) {return false;} catch(Throwable ex) {return false;}
    }

    /**
     * Turns canvas pointer events into the shared pointer fields read by the draw and update code.
     */
    private static final void onPointerEvent(int touchX, int touchY, boolean pressed, boolean released, boolean dragged) {
        if (pressed || dragged) {
            // A drag without a seen press counts as a press.
            if (!pointerSeen) pressed=true;
            pointerSeen=true;
            pointerX = touchX;
            pointerY = touchY + listOffset;
            if (useOffset) { pointerX -= offsetX2; pointerY -= offsetY2; }
            // keep the pointer inside the screen by shifting the vertical offset
            if (pointerY < 0) { listOffset += -pointerY; pointerY = 0; }
            try {
                int maxY;
                if ((maxY = screenHeight-1) > 0 && pointerY > maxY) { listOffset -= pointerY - maxY; pointerY = maxY; }
            } catch(Exception e){}
            if (pressed) {
                touchActive=true;
                touchCancelled=false;
                tapDone=false;
                pointerPressed=true;
            }
            if (pressed) {
                lastTouchX = pointerX;
                lastTouchY = pointerY;
                pressTime=System.currentTimeMillis();
            }
            // Any press or drag can also restart music.
            onPointerMoved();
        }
        if (released) {
            pointerReleased=true;
            releaseTime=System.currentTimeMillis();
            // A release after the press was painted ends the touch at once; otherwise tapDone
            // keeps it for one frame.
            if (touchCancelled) {
                touchActive=false;
                return;
            }
            tapDone=true;
        }
    }

    private void flushPendingActions() {
            if (checkFlyPlatform()) return;
            // One vibration per frame: 36 ms for a tap or lock, 77 ms for a choice, 130 ms for a
            // crash.
            if (tapBuzz || lockedBuzz || choiceBuzz || crashBuzz) {
                int buzzMs = 36;
                if (choiceBuzz) buzzMs = 77;
                if (crashBuzz) buzzMs = 130;
                if (vibrationEnabled) {
                    try {Sound.vibrate(buzzMs); } catch(Exception e){}
                }
                crashBuzz = false;
                choiceBuzz = false;
                lockedBuzz = false;
                tapBuzz = false;
            }
    }

    /** Extent of an entity along its way: its width (e[3]) when it moves along x (direction 0 or 2), else its height. */
    private static int lengthAlongWay(int[] e) {
        // Direction 0 and 2 cars move along x.
        return e[9] == 0 || e[9] == 2 ? e[3] : e[4];
    }

    /** The frame-table index of an entity's sprite: typeSpriteBase row of its type, column by its direction, plus variant. */
    private static int frameIndexOf(int[] e, int variant) {
        // Column 0 for horizontal cars, column 1 for vertical ones.
        return typeSpriteBase[e[0]][e[9] == 0 || e[9] == 2 ? 0 : 1] + variant;
    }

    /** The frame index of an item's effect sprite. */
    private static int spriteIndexOf(int[] item) {
        return frameIndexOf(item, 5);
    }

    /**
     * Indices of the live entities in lane g (e[8]), front first: e[6] is the distance still to
     * go, so the smallest comes first. Null when the lane is empty.
     */
    private static int[] collectLaneEntities(int g) {
        int[] found = new int[entityCount];
        int count = 0;
        // Insertion into found keeps it sorted by e[6] as cars are added.
        for (int i = 0; i < entityCount; i++) {
            if (entities[i][0] > 0 && entities[i][8] == g) {
                int j = count++;
                while (j > 0 && entities[found[j - 1]][6] > entities[i][6]) {
                    found[j] = found[j - 1];
                    j--;
                }
                found[j] = i;
            }
        }
        if (count == 0) {
            return null;
        }
        int[] lane = new int[count];
        System.arraycopy(found, 0, lane, 0, count);
        return lane;
    }

    /**
     * Where refills queue up: behind the far end of every live entity, and never nearer than the
     * longer screen side, so a new car starts off screen.
     */
    private static int refillStart() {
        // Starts at the longer screen side and moves back past every live car's far end.
        int base = screenWidth > screenHeight ? screenWidth : screenHeight;
        for (int i = 0; i < entityCount; i++) {
            if (entities[i][0] > 0 && entities[i][6] + (lengthAlongWay(entities[i]) >> 1) > base) {
                base = entities[i][6] + (lengthAlongWay(entities[i]) >> 1);
            }
        }
        return base;
    }

    /**
     * The value achievement-goal row group is measured against: rows 0 and 1 the play time in
     * seconds, in all games and in this one; rows 2 to 9 the counters in the options record's
     * order (cars sent on, the special types 28, 36, 27, 35, 33 and 34 let through, all cars let
     * through). Row 10 compares the per-town counters itself.
     */
    private static int scoreForStat(int group) {
        // Groups 0 and 1 are in seconds, the others in cars.
        switch (group) {
            case 0:
                return (int) (totalPlayMs / 1000L);
            case 1:
                return (int) (gamePlayMs / 1000L);
            case 2:
                return sentOnCount;
            case 3:
                return kind1Passed;
            case 4:
                return kind2Passed;
            case 5:
                return kind3Passed;
            case 6:
                return kind4Passed;
            case 7:
                return kind5Passed;
            case 8:
                return kind6Passed;
            case 9:
                return passedCount;
            default:
                return 0;
        }
    }

    /**
     * A crash ends the run: the traffic stops, a new best score goes into NLTRAF_rec (the score is
     * what recordBestTime saves there) and with the options, the phone buzzes, and once the
     * countdown has run out updateTick opens the game-over options.
     */
    private static void endRunOnCrash() {
        // Traffic stops; the crash sound already played.
        frozen = true;
        // The score is written into record slot 0 before the best time and record are updated.
        GameUtil.beginRecord(0);
        GameUtil.writeBytes(GameUtil.intToBytes(score));
        recordBestTime();
        GameUtil.closeRecord();
        saveState((byte) 0);
        crashBuzz = true;
        // 40 ticks before the options open.
        countdown = 40;
    }

    /**
     * Keys '1' (+1) and '3' (-1) in the game: steps the volume by delta tens, within 0..100, and
     * applies it. As in the volume setting, 0 is sound off and any other volume is sound on.
     */
    private static void changeVolume(int delta) {
        // Example: 30 with +1 gives 40; 100 stays 100, and 0 turns the sound off.
        soundVolume += delta * 10;
        if (soundVolume < 0) {
            soundVolume = 0;
        }
        if (soundVolume > 100) {
            soundVolume = 100;
        }
        soundOn = soundVolume > 0;
        applyVolume(soundVolume);
    }

    /** Stops the sound: the music stays paused, to be resumed or replaced. */
    private static void stopSound() {
        // Pauses; resuming continues where it stopped.
        Sound.pause();
    }

    /** Game-over option: back to the main menu. */
    private static void quitToMainMenu() {
        // Leaves the game and saves the options.
        gameOver = false;
        gameRunning = false;
        menuActive = true;
        saveState((byte) 0);
    }

    /** Game-over option offered with a new record (labels[7][3], OK): the record is taken note of. */
    private static void resetLevel() {
        compactMode = false;
    }

    /** Height of the digit font f: its strip's height, else the text font's. */
    private static int digitFontHeight(int f) {
        // Falls back to the main font's height.
        return digitImages != null && digitImages[f] != null ? digitHeights[f] : fonts[mainFontIndex].getHeight();
    }

    /** Width of a digit string in digit font f. */
    private static int digitTextWidth(String digits, int f) {
        if (digitImages == null || digitImages[f] == null) {
            return fonts[mainFontIndex].stringWidth(digits);
        }
        // Every character takes one digit width.
        return digits.length() * digitWidths[f];
    }

    /** Draws digits with digit font f (the cifri strips: ten glyphs side by side), else with the text font. */
    private static void drawNumberText(Graphics g, int f, String digits, int x, int y, int anchor) {
        if (digitImages == null || digitImages[f] == null) {
            fonts[mainFontIndex].drawString(g, digits, x, y, anchor);
            return;
        }
        int w = digitTextWidth(digits, f);
        int h = digitHeights[f];
        // Anchors are applied by hand, since the strip is drawn digit by digit.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        for (int i = 0; i < digits.length(); i++) {
            // Characters other than 0 to 9 leave a gap.
            int d = digits.charAt(i) - '0';
            if (d >= 0 && d <= 9) {
                // Each digit is clipped to its cell within the caller's clip.
                g.setClip(x, y, digitWidths[f], h);
                g.clipRect(cx, cy, cw, ch);
                g.drawImage(digitImages[f], x - d * digitWidths[f], y, Graphics.TOP | Graphics.LEFT);
            }
            x += digitWidths[f];
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Soft-key buttons in the bottom corners: left label id and right label id (-1: none), the row
     * of that id in soft0, or in soft1 while the button is pressed (cooldowns[i] > 0); without the
     * images the text labels[0][id] (ids 0..3: yes, no, back, select). A tap on a button presses it,
     * and updateCooldowns then queues 21 or 22; without soft1 the tap queues it at once.
     */
    static void drawSideButtons(Graphics g, int leftId, int rightId) {
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < 2; i++) {
            int id = i == 0 ? leftId : rightId;
            if (id < 0) {
                continue;
            }
            // The button width is soft0's width, or the label plus padding.
            int w = softImage0 != null ? softWidth : fonts[mainFontIndex].stringWidth(labels[0][id]) + (cellPadding << 1);
            int h = softKeyHeight;
            int x = i == 0 ? 0 : screenWidth - w;
            int y = screenHeight - h;
            if (softImage0 != null) {
                g.setClip(x, y, w, h);
                // Row id of the strip, or of soft1 while pressed.
                g.drawImage(cooldowns[i] > 0 && backdrop != null ? backdrop : softImage0, x, y - id * h, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
            } else {
                fillAlphaRect(g, x, y, w, h, 0, cooldowns[i] > 0 ? 0xE0 : 0x80);
                g.setColor(0xFFFFFF);
                fonts[mainFontIndex].drawString(g, labels[0][id], x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            if (isClickIn(x, y, w, h)) {
                // With soft1 a tap starts the press animation; without it the key is queued at
                // once.
                if (backdrop != null) {
                    cooldowns[i] = 3;
                } else {
                    inputCode = i == 0 ? 21 : 22;
                }
            }
        }
    }

    /** Number shown on the overlay's top button. */
    private static int getPhase() {
        // Towns are shown counted from 1.
        return selectedIndex + 1;
    }

    /** Width the two title images need side by side. */
    private static int titleImagesWidth() {
        return titleImages[0].getWidth() + titleImages[1].getWidth();
    }

    /** Height of the title-card band at the top of the main menu. */
    private static int titleBandHeight() {
        int h = 0;
        // The tallest title image sets the band.
        for (int i = 0; titleImages != null && i < titleImages.length; i++) {
            if (titleImages[i] != null && titleImages[i].getHeight() > h) {
                h = titleImages[i].getHeight();
            }
        }
        return h;
    }

    /** The town list has no more to lay out: all towns fit one page. */
    private static void layoutPages() {
    }

    /** Left edge of the town rows (l0, itemOffset wide): centred, at least margin from the screen's left edge. */
    private static int townRowsLeft(int margin) {
        // Centred on the screen, but never closer than margin to the left edge.
        int x = centerX - (itemOffset >> 1);
        return x < margin ? margin : x;
    }

    /**
     * The achievements screen's geometry: pages of achievementColumns × achievementRows cells of gridWidth ×
     * gridHeight (an aback slice, or an icon with a border), iconGapX and iconGapY apart, from
     * gridLeft, gridTop below the title line; under them the page dots (pageDotWidth × pageDotHeight)
     * from pageLeft, pageTop between the arrows at arrowLeftX and arrowRightX; then the selected
     * achievement's text from textTop.
     */
    private static void layoutAchievements() {
        achievementsPerPage = achievementColumns * achievementRows;
        // Pages round up, so a partial last page is kept.
        pageCount = (achievementCount + achievementsPerPage - 1) / achievementsPerPage;
        // Cells take the larger of an aback slice or an icon with a 2 px border.
        gridWidth = backImage != null && backSliceWidth > iconMaxWidth ? backSliceWidth : iconMaxWidth + 4;
        gridHeight = backImage != null && backHeight > iconMaxHeight ? backHeight : iconMaxHeight + 4;
        // drawAchievementCell fills this size when there is no aback image.
        cellFillWidth = gridWidth;
        cellFillHeight = gridHeight;
        lockWidth = okLockMaxWidth;
        lockHeight = okLockMaxHeight;
        // Equal gaps between and around the columns. Example: width 240 with 4 cells of 44 gives
        // (240 - 176) / 5 = 12.
        iconGapX = (screenWidth - achievementColumns * gridWidth) / (achievementColumns + 1);
        iconGapY = iconGapX >> 1;
        gridLeft = screenWidth - achievementColumns * gridWidth - (achievementColumns - 1) * iconGapX >> 1;
        gridTop = fonts[fontIndex].getHeight() + (GameUtil.margin << 1);
        pageDotWidth = pageDotImages != null && pageDotImages[0] != null ? pageDotImages[0].getWidth() : padding;
        pageDotHeight = pageDotImages != null && pageDotImages[0] != null ? pageDotImages[0].getHeight() : padding;
        int arrowWidth = arrowImages != null && arrowImages[0] != null ? arrowImages[0].getWidth() : pageDotWidth;
        int arrowHeight = arrowImages != null && arrowImages[0] != null ? arrowImages[0].getHeight() : pageDotHeight;
        // Dots are spaced one dot apart.
        int dotsWidth = (pageCount << 1) * pageDotWidth - pageDotWidth;
        pageLeft = screenWidth - dotsWidth >> 1;
        pageTop = gridTop + achievementRows * (gridHeight + iconGapY);
        arrowLeftX = pageLeft - iconGapX - arrowWidth;
        arrowRightX = pageLeft + dotsWidth + iconGapX;
        // Text starts below the taller of the arrows and dots.
        textTop = pageTop + (arrowHeight > pageDotHeight ? arrowHeight : pageDotHeight) + iconGapY;
    }

    /**
     * The number of sound files in a folder of the resources, numbered from 0 with the extensions
     * that Sound plays: "/mm" holds the in-game tracks (/mm/0.mid...), "/" the effects (/0.mid...).
     */
    private static int countSoundFiles(String dir) {
        // A folder name gets a trailing slash.
        String folder = dir.endsWith("/") ? dir : dir + "/";
        int n = 0;
        // Counts consecutive files 0, 1, 2… with a .mid or .wav name; the first gap ends the
        // count.
        while (GameUtil.storage.fileSize(folder + n + ".mid") > 0 || GameUtil.storage.fileSize(folder + n + ".wav") > 0) {
            n++;
        }
        return n;
    }

    /** The sprite group of the town choice (layoutMode 6), as each screen loads its own. */
    private static void loadSprites() {
        // Left half of group 6.
        loadSpriteGroup(6, true);
    }

    /**
     * reloadResources' image step: the only callers reload the menu graphics (startLoading) right
     * after it, and the game's own images load when a game starts, so none is left to load here.
     */
    private static void loadImages() {
    }

    /** Orientation reference size: the screen the game started on. */
    private static int designWidth() {
        // The startup size, captured by initScreen.
        return screenWidth;
    }

    private static int designHeight() {
        return screenHeight;
    }

    /** The canvas's current size, by which the a/d/s/w keys move the view. */
    private static int viewWidth() {
        // Read from the shared canvas instance.
        return NET_Lizard.gameScreen.getWidth();
    }

    private static int viewHeight() {
        return NET_Lizard.gameScreen.getHeight();
    }

    /** Paint renders into its own buffer when the view is offset. */
    private static boolean needsBackBuffer() {
        // A view offset needs its own buffer.
        return useOffset;
    }

    /** Clears pending input after a menu action. */
    private static void resetKeys(int v) {
        // Clears input and pointer state.
        inputCode = v;
        keyWaiting = false;
        keyReleased = false;
        touchActive = false;
        pointerPressed = false;
        pointerReleased = false;
    }

    /**
     * A choice row of the open menu changed: its value becomes the setting, in force at once, and
     * the options are saved. In-game menu (gameMenuOpen): volume 1, touch 18, difficulty 20; main menu:
     * volume 8, vibration 9, music 33, difficulty 32, help variant 37. Volume is shown in tens and
     * 0 turns the sound off; in the main menu a volume above 0 brings the menu track back.
     */
    static void readMenuSetting(int row) {
        // Reads the new value from the open menu's table.
        int value = (gameMenuOpen ? gameMenuItems : menuItems)[row][2];
        // Volume row: tens of volume; 0 is off.
        if (row == (gameMenuOpen ? 1 : 8)) {
            soundVolume = value * 10;
            soundOn = soundVolume > 0;
            applyVolume(soundVolume);
            if (!gameMenuOpen) {
                startMenuMusic();
            }
        } else if (row == (gameMenuOpen ? 18 : 37)) {
            touchControls = value == 0;
        } else if (row == (gameMenuOpen ? 20 : 32)) {
            difficulty = value;
        } else if (!gameMenuOpen && row == 9) {
            vibrationEnabled = value == 0;
        } else if (!gameMenuOpen && row == 33) {
            musicOn = value == 1;
        } else {
            return;
        }
        // Every recognised change is saved at once.
        saveState((byte) 0);
    }

    /**
     * After each press or drag, what keyPressed does for a key: once the canvas is back from being
     * hidden, resumeMusic starts the music again.
     */
    private static void onPointerMoved() {
        // Same restart as a key press.
        resumeMusic();
    }

    /** The "please wait" message (layoutMode 14) while the progress is being reset; pollMenu brings the menu back. */
    private static void showWaitMessage() {
        layoutMode = 14;
        // Draws one frame of the message.
        NET_Lizard.gameScreen.waitFrame();
    }

    /**
     * In-game menu row 4: how to play (labels[14], then [16] for touch or [17] for keys) as info
     * lines over the town (layoutMode 13) until a key or a tap; then the game goes on.
     */
    private static void showInfoScreen() {
        String text = "";
        for (int k = 0; k < labels[14].length; k++) {
            // The how-to-play text, then the control lines for touch or keys.
            text = text + (k == 0 ? "" : "\n") + labels[14][k];
        }
        int controlsRow = touchControls ? 16 : 17;
        for (int k = 0; k < labels[controlsRow].length; k++) {
            text = text + "\n" + labels[controlsRow][k];
        }
        GameUtil.infoLines = GameUtil.textLayout.wrap(text, fonts[fontIndex], screenWidth - (padding << 1), true);
        layoutMode = 13;
        resetKeys(0);
        // Waits for any key or tap.
        while (inputCode == 0 && !exitRequested) {
            NET_Lizard.gameScreen.waitFrame();
            try {
                Thread.sleep(50L);
            } catch (Exception e) {}
        }
        resetKeys(0);
        layoutMode = 2;
        gameRunning = true;
    }

    /** Row 27 (trial only): the device layer's screen for three seconds; the game stays unpaid. */
    private static void continueGame() {
        DeviceHelper.start();
        DeviceHelper.delay = 3L;
        // Waits while DeviceHelper shows its screen.
        while (DeviceHelper.isSuspended()) {
            NET_Lizard.gameScreen.waitFrame();
            try {Thread.sleep(7);} catch (Exception e) {}
        }
        // Back in the menu, which is already up: the screen's request to leave a game is dropped.
        DeviceHelper.isInterrupted(true);
    }

    /**
     * Row 28: the link goes to the device. Where the device opens it only after the MIDlet has ended
     * (platformRequest true), it does so when the player leaves the game.
     */
    private static void openUrl() {
        try {
            // Exceptions from the request are ignored.
            NET_Lizard.instance.platformRequest(message);
        } catch (Exception e) {
        }
    }

    /** Rows 15/38, the variant of 31/39 without the data reload: the menu graphics and music again. */
    private static void resetToMenu() {
        // Reloads the menu graphics and music.
        startLoading();
    }

    /** A new achievement flag is kept at once, in the options record. */
    private static void saveUnlocks() {
        // Saves all options and progress.
        saveState((byte) 0);
    }

    /** The achievement pop-up comes with its sound. */
    private static void prepareInfoPanel() {
        // Plays the achievement sound when sound is on.
        reportAchievement();
    }

    /**
     * The game (layoutModes 2 and 17, and behind the in-game menu): the town, the fading skid
     * marks, the cars on screen with their smoke, flashing lights and refusal sign, the crash, the
     * touch circle, then the scores, the reminder panel, the achievement pop-up, the pause corner
     * and the game-over options.
     */
    private static void drawGameScene(Graphics g) {
        // Draws the town, skid marks, cars, crash, touch circle, then the panels and controls on
        // top.
        g.setClip(0, 0, screenWidth, screenHeight);
        if (townImage != null) {
            drawBackground(g);
        } else {
            g.setColor(0x404040);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        // Skid marks are drawn under the cars, faded by their alpha.
        for (int i = 0; effectSlots != null && i < effectSlots.length; i++) {
            if (effectSlots[i][0] > 0) {
                drawSpriteFrame(g, effectSlots[i][3], effectSlots[i][1], effectSlots[i][2], effectSlots[i][4]);
            }
        }
        for (int k = 0; entities != null && activeIndices != null && k < activeCount; k++) {
            int[] e = entities[activeIndices[k]];
            // A car pushed until it had to stop blinks for a while.
            if (e[21] > 0 && (e[21] & 2) != 0) {
                continue;
            }
            // The smoke comes out behind the car, whose direction is also its dim_ strip (left, up, right, down).
            if (e[12] > 0 && dimImages != null && dimImages[e[9]] != null) {
                // The smoke origin is the car's rear edge.
                int x = e[1] + (e[9] == 0 ? e[3] >> 1 : e[9] == 2 ? -(e[3] >> 1) : 0);
                int y = e[2] + (e[9] == 1 ? e[4] >> 1 : e[9] == 3 ? -(e[4] >> 1) : 0);
                drawStripFrame(g, dimImages[e[9]], dimWidths[e[9]], dimHeights[e[9]], e[13], x, y);
            }
            // The car itself, opaque.
            drawSpriteFrame(g, frameIndexOf(e, 0), e[1], e[2], 255);
            if (e[14] > 0 && headlightImages != null) {
                int f = isHorizontal(activeIndices[k]) ? 0 : 1;
                if (headlightImages[f] != null) {
                    drawStripFrame(g, headlightImages[f], headlightWidths[f], headlightHeights[f], e[15], e[1], e[2]);
                }
            }
            if (e[16] > 0) {
                drawForbiddenSign(g, e[17], e[1], e[2]);
            }
        }
        // The crash plays its frames once, one a frame.
        if (explosionFrame >= 0 && explosionFrames != null) {
            if (explosionFrame < explosionFrames.length) {
                if (explosionFrames[explosionFrame] != null) {
                    g.drawImage(explosionFrames[explosionFrame], explosionX, explosionY, Graphics.HCENTER | Graphics.VCENTER);
                }
                explosionFrame++;
            } else {
                explosionFrame = -1;
            }
        }
        // The circle shows while its frame is not negative.
        if (touchCircle != null && touchCircle[2] >= 0 && circleImages != null && circleImages[touchCircle[3]][touchCircle[2]] != null) {
            g.drawImage(circleImages[touchCircle[3]][touchCircle[2]], touchCircle[0], touchCircle[1], Graphics.HCENTER | Graphics.VCENTER);
        }
        drawScoreAndRecord(g);
        drawUnlockedPanel(g);
        drawTextLines(g);
        drawCornerButton(g);
        drawOptions(g);
    }

    /**
     * Draws frame-table frame i centred on x, y (moved by its offsets): the frame's rectangle of its
     * sprite image, at alpha 0..255 where translucency works.
     */
    private static void drawSpriteFrame(Graphics g, int i, int x, int y, int alpha) {
        // Frames with a negative or too large sprite index are skipped.
        if (spriteImages == null || cellSpriteMap[i] < 0 || cellSpriteMap[i] >= spriteImages.length) {
            return;
        }
        Image image = spriteImages[cellSpriteMap[i]];
        int w = spriteWidths2[i];
        int h = spriteHeights[i];
        if (image == null || w <= 0 || h <= 0) {
            return;
        }
        x += frameOffsetX[i] - (w >> 1);
        y += frameOffsetY[i] - (h >> 1);
        // Faded frames are blended pixel by pixel through getRGB when translucency works.
        if (alpha < 255 && alphaSupported) {
            // drawRGB is given only the part on the screen.
            int fx = frameXs[i] - (x < 0 ? x : 0);
            int fy = frameYs[i] - (y < 0 ? y : 0);
            w = (x + w > screenWidth ? screenWidth - x : w) + (x < 0 ? x : 0);
            h = (y + h > screenHeight ? screenHeight - y : h) + (y < 0 ? y : 0);
            x = x < 0 ? 0 : x;
            y = y < 0 ? 0 : y;
            if (w <= 0 || h <= 0) {
                return;
            }
            int[] rgb = new int[w * h];
            image.getRGB(rgb, 0, w, fx, fy, w, h);
            for (int j = 0; j < rgb.length; j++) {
                // Scales each pixel's alpha by the given alpha.
                rgb[j] = ((rgb[j] >>> 24) * alpha / 255) << 24 | rgb[j] & 0xFFFFFF;
            }
            g.drawRGB(rgb, 0, w, x, y, w, h, true);
            return;
        }
        // Opaque frames are clipped to the frame's rectangle of the sprite image.
        if (setClipRect(g, x, y, w, h, 0, 0, screenWidth, screenHeight)) {
            g.drawImage(image, x - frameXs[i], y - frameYs[i], Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Draws frame n of a strip of w × h frames side by side, centred on x, y. */
    private static void drawStripFrame(Graphics g, Image strip, int w, int h, int n, int x, int y) {
        // Frame n is shifted into the clip.
        if (setClipRect(g, x - (w >> 1), y - (h >> 1), w, h, 0, 0, screenWidth, screenHeight)) {
            g.drawImage(strip, x - (w >> 1) - n * w, y - (h >> 1), Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The achievements screen (layoutMode 18), laid out by layoutAchievements: the title with the unlocked
     * count, the page achievementPage of icons a0..a47 on aback slices (0 unlocked, 1 the cursor, 2 locked),
     * each marked aok or alock by its flag in collected, the page dots and arrows, and the text of
     * the achievement under the cursor (achievementNames[i + 1]; row 0 is the title). A tap on a
     * cell moves the cursor there and a tap on an arrow turns the page.
     */
    private static void drawAchievementsScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        // Counts the earned achievements for the title.
        int unlocked = 0;
        for (int i = 0; i < achievementCount; i++) {
            if (collected[i]) {
                unlocked++;
            }
        }
        g.setColor(0xFFFFFF);
        fonts[fontIndex].drawString(g, achievementNames[0] + " " + unlocked + "/" + achievementCount, centerX, GameUtil.margin, Graphics.TOP | Graphics.HCENTER);
        // Index of the first achievement on the page.
        int first = achievementPage * achievementsPerPage;
        for (int row = 0; row < achievementRows; row++) {
            for (int column = 0; column < achievementColumns; column++) {
                int i = first + row * achievementColumns + column;
                if (i >= achievementCount) {
                    continue;
                }
                int x = gridLeft + column * (gridWidth + iconGapX);
                int y = gridTop + row * (gridHeight + iconGapY);
                boolean selected = column == achievementColumn && row == achievementRow;
                // The cursor cell gets slice 1, earned cells slice 0, locked cells slice 2.
                drawAchievementCell(g, selected ? 1 : collected[i] ? 0 : 2, x, y);
                if (achievementIcons != null && achievementIcons[i] != null) {
                    g.drawImage(achievementIcons[i], x + (gridWidth >> 1), y + (gridHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
                }
                if (okLockImages != null && okLockImages[collected[i] ? 0 : 1] != null) {
                    g.drawImage(okLockImages[collected[i] ? 0 : 1], x + gridWidth, y + gridHeight, Graphics.RIGHT | Graphics.BOTTOM);
                }
                if (selected) {
                    g.setColor(0xFFFFFF);
                    g.drawRect(x, y, gridWidth - 1, gridHeight - 1);
                }
                // A tap on a cell moves the cursor there.
                if (isClickIn(x, y, gridWidth, gridHeight)) {
                    achievementColumn = column;
                    achievementRow = row;
                }
            }
        }
        // Dots and arrows share a row between the grid and the text.
        int dotsRowHeight = textTop - iconGapY - pageTop;
        int middle = pageTop + (dotsRowHeight >> 1);
        for (int p = 0; p < pageCount; p++) {
            int x = pageLeft + (p << 1) * pageDotWidth;
            if (pageDotImages != null && pageDotImages[p == achievementPage ? 1 : 0] != null) {
                g.drawImage(pageDotImages[p == achievementPage ? 1 : 0], x, middle, Graphics.LEFT | Graphics.VCENTER);
            } else {
                g.setColor(p == achievementPage ? 0xFFFFFF : 0x808080);
                g.fillRect(x, middle - (pageDotHeight >> 1), pageDotWidth, pageDotHeight);
            }
        }
        int arrowWidth = pageLeft - iconGapX - arrowLeftX;
        if (arrowImages != null && arrowImages[0] != null && achievementPage > 0) {
            g.drawImage(arrowImages[0], arrowLeftX, middle, Graphics.LEFT | Graphics.VCENTER);
        }
        if (arrowImages != null && arrowImages[1] != null && achievementPage < pageCount - 1) {
            g.drawImage(arrowImages[1], arrowRightX, middle, Graphics.LEFT | Graphics.VCENTER);
        }
        // A tap near an arrow turns the page, but only while there is a page that way.
        if (isClickIn(arrowLeftX - iconGapX, pageTop, arrowWidth + (iconGapX << 1), dotsRowHeight) && achievementPage > 0) {
            achievementPage--;
            clampAchievementCursor();
        }
        if (isClickIn(arrowRightX - iconGapX, pageTop, arrowWidth + (iconGapX << 1), dotsRowHeight) && achievementPage < pageCount - 1) {
            achievementPage++;
            clampAchievementCursor();
        }
        // Text of the achievement under the cursor.
        String text = achievementNames[first + achievementRow * achievementColumns + achievementColumn + 1];
        String[] textLines = GameUtil.textLayout.wrap(text, fonts[mainFontIndex], screenWidth - (padding << 1), true);
        int y = textTop;
        g.setColor(0xFFFFFF);
        for (int i = 0; i < textLines.length; i++) {
            fonts[mainFontIndex].drawString(g, textLines[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += fonts[mainFontIndex].getHeight() + fonts[mainFontIndex].spacing;
        }
        // Only a right soft button, labelled back.
        drawSideButtons(g, -1, 2);
    }

    /**
     * The town choice (layoutMode 6), in computeListLayout's geometry: the menu background, the
     * title (the labels[12] line after the towns) in the box at the top, then the towns, each on
     * its row of l0 with its name (on a landscape screen only the chosen one), or drawTownButtons's
     * buttons when l0 is missing. A locked town shows the lock; a tap on a town chooses it.
     */
    private static void drawTownChoice(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setColor(2864871);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        int fontIdx = resolveFont(fontIndex);
        // The title is the labels[12] entry after the towns.
        if (menuBoxHeight > 0 && labels[12].length > bufferSize) {
            drawOptionButton(g, centerX, menuBoxY + (menuBoxHeight >> 1), screenWidth - (padding << 1), menuBoxHeight, false);
            fonts[fontIdx].drawString(g, labels[12][bufferSize], centerX, menuBoxY + (menuBoxHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        if (letterImages == null || letterImages[0] == null) {
            drawTownButtons(g);
        } else {
            int y = menuAnchorY;
            for (int i = 0; i < bufferSize; i++) {
                // On a landscape screen only the chosen town is drawn.
                if (landscape && i != selectedIndex) {
                    continue;
                }
                if (setClipRect(g, menuAnchorX, y, itemOffset, itemHeight, 0, 0, screenWidth, screenHeight)) {
                    // Row i of l0 is shifted into the clip.
                    g.drawImage(letterImages[0], menuAnchorX, y - i * itemHeight, Graphics.LEFT | Graphics.TOP);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                if (selectedIndex == i) {
                    g.setColor(0xFFFFFF);
                    g.drawRect(menuAnchorX - 2, y - 2, itemOffset + 3, itemHeight + 3);
                }
                fonts[fontIdx].drawString(g, labels[12][i], centerX, y + (itemHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
                // Towns beyond bufferCapacity show the lock.
                if (i >= bufferCapacity && okLockImages != null && okLockImages[1] != null) {
                    g.drawImage(okLockImages[1], menuAnchorX + itemOffset - menuPadding, y + (itemHeight >> 1), Graphics.RIGHT | Graphics.VCENTER);
                }
                if (isClickIn(menuAnchorX, y, itemOffset, itemHeight)) {
                    selectedIndex = i;
                    inputCode = 53;
                    tapBuzz = true;
                }
                if (!landscape) {
                    y += itemHeight + menuSpacing;
                }
            }
        }
        drawSideButtons(g, 3, 2);
    }

    /** The sound question (layoutMode 3): the wrapped question with yes and no below it. */
    private static void drawSoundQuestion(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        fillPanel(g, 0, 0, screenWidth, screenHeight, 2864871);
        // Centres the wrapped lines vertically.
        int y = centerY - (GameUtil.wrappedLines.length * fontHeight >> 1);
        for (int i = 0; i < GameUtil.wrappedLines.length; i++) {
            fonts[questionFontIndex].drawString(g, GameUtil.wrappedLines[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += fontHeight;
        }
        // Yes on the left, no on the right.
        drawSideButtons(g, 0, 1);
    }

    /** A centred message box. */
    private static void drawMessage(Graphics g, String text) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Box fits the text plus padding on each side.
        int w = fonts[fontIndex].stringWidth(text) + (padding << 1);
        int h = fonts[fontIndex].getHeight() + (padding << 1);
        fillAlphaRect(g, centerX - (w >> 1), centerY - (h >> 1), w, h, 0, 0xC0);
        fonts[fontIndex].drawString(g, text, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
    }
}
