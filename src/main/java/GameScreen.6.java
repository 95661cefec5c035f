import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	public static int activeCount;
	public static int[][] entities;
	public static int spacing;
	public static int[] activeIndices;
	public static int[][] tileMap;
	public static boolean optionEnabled;
	public static boolean useOffset;
	public static boolean extraEnabled;
	public static int modeValue;
	public static int stepValue;
	public static int[][] grid;
	public static int counterValue;
	public static byte cursorBank;
	public static byte fontIndex;
	public static boolean holdFlag;
	public static boolean ready = true;
	public static boolean pending;
	public static int margin2;
	public static final int[] arrowSlots;
	public static int slotCount;
	public static int currentLevel;
	public static int columnCount;
	public static int animLength;
	public static int nodeCount;
	public static int groupCount;
	public static int[] typeTable;
	public static int rowOffset;
	public static int frameCount;
	public static int tileCount;
	public static int carCount;
	public static int menuCount;
	public static int imageCount;
	public static int cardCount;
	public static int keyCount;
	public static int softKeyCount;
	public static String statusText;
	public static int textX;
	public static int textY;
	public static int textWidth;
	public static String[] lines;
	public static int lineTotal;
	public static int[] lineSizes;
	public static String[] menuItems;
	public static String[][] achievementData;
	public static String[][] achievementDesc;
	public static String[] achievementTitles;
	public static int lineCount;
	public static Image[] bgImages;
	public static int cellMaxHeight;
	public static int cellMaxWidth;
	public static int attemptsLeft;
	public static int[] scores;
	public static int[][] slots;
	public static int[] initialIds;
	public static boolean engineState;
	public static boolean imagesPending;
	public static boolean messageShown;
	public static boolean active;
	public static boolean loading;
	public static boolean debugMode;
	public static boolean inputLocked;
	public static boolean frozen;
	public static boolean hardMode;
	public static boolean connecting;
	public static boolean[] pressedButtons;
	public static boolean selectionEnabled;
	public static Image backgroundImage;
	public static int slideX;
	public static int pageCounter;
	public static int slideTarget;
	public static int retryTimer;
	public static int comboTicks;
	public static int comboInterval;
	public static int countdown;
	public static int bottomOffset;
	public static int[] arrowOffsets;
	public static int[] cooldowns;
	public static int barSizeA;
	public static int barSizeC;
	public static int barSizeD;
	public static int selectedIndex2;
	public static int circleRadiusB;
	public static int circleRadiusA;
	public static int[][] effectSlots;
	public static Image[][] circleImages;
	public static int[] blinkState;
	public static Image windowImage;
	public static int scrollSpeed;
	public static int[] cellTable;
	public static int scrollSign;
	public static int originX;
	public static TextFont[] fonts;
	public static int panelHeight;
	public static int textHeight;
	private static int screenHeight;
	private static int centerY;
	public static long elapsedTotal;
	public static int col;
	public static int nextScreen;
	public static int carsDirection;
	public static int[] carSizes;
	public static int entityCount;
	public static int blinkTick;
	public static int directionX;
	public static int directionY;
	public static int bonusCount;
	public static int baseWidth;
	public static int baseHeight;
	public static Image coverImage;
	public static int margin;
	public static byte layoutMode;
	public static boolean clearFlag;
	public static Image[] spriteImages;
	public static int highlightLevel;
	public static int pulseStep;
	public static int pulseMax;
	public static int pulseMin;
	public static int pulseIndex;
	public static int pulseSpeed;
	public static Image overlayImage;
	public static Image backdrop;
	public static int bottomPad;
	public static int fontHeight;
	public static boolean engineActive;
	public static boolean sceneReady;
	public static int[] spriteHeights;
	public static int[] spriteWidths;
	public static String[][] labels;
	public static long lastInputTime;
	public static long idleMs;
	public static long accumTime;
	public static long holdDuration;
	public static long[] cooldownMs;
	public static long cooldownReset;
	public static int[] cursorData;
	public static int selectedDirection;
	public static int selectedType;
	public static long elapsedA;
	public static long elapsedB;
	private static long idleStart;
	public static boolean keyConsumed;
	public static int offsetX2;
	public static int offsetY2;
	public static boolean actionPending;
	private static int screenWidth;
	private static int centerX;
	public static int panelDrawX;
	public static int cursorX0;
	public static int cursorX;
	public static int panelY;
	public static int menuTop;
	public static int cursorY0;
	public static int cursorY;

	private static void decayRecoil() {
		GameScreen.comboTicks++;
		if (GameScreen.comboTicks >= GameScreen.comboInterval) {
			GameScreen.comboTicks = 0;
			// The step scales with width, 1/128 of it but at least 1. For example, 240 gives 1 and
			// 640 gives 5. barSizeA never drops below barSizeD, and barSizeC never drops below 0.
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

	private static void updateEffects() {
		if (GameScreen.effectSlots == null) {
			GameScreen.effectSlots = new int[10][5];
		}
		for (int i = 0; i < GameScreen.effectSlots.length; i++) {
			if (GameScreen.effectSlots[i][0] > 0) {
				GameScreen.effectSlots[i][0]--;
				// fade out over the last 150 ticks
				if (GameScreen.effectSlots[i][0] < 150) {
					// Slot 0 is the remaining life and slot 4 the alpha. For example, 75 ticks
					// left gives 255 * 75 / 150 = 127. Above 150, slot 4 is left as it was.
					GameScreen.effectSlots[i][4] = 255 * GameScreen.effectSlots[i][0] / 150;
				}
			}
		}
	}

	private static void resolveCollisions() {
		// Each live entity lands in exactly one of the two lists, so entityCount is enough room
		// for either.
		int[] openIds = new int[GameScreen.entityCount];
		int[] closedIds = new int[GameScreen.entityCount];
		int openCount = 0;
		int closedCount = 0;
		for (int i = 0; i < GameScreen.entityCount; i++) {
			if (GameScreen.entities[i][0] > 0) {
				if (rect(i)) {
					openIds[openCount++] = i;
				} else {
					closedIds[closedCount++] = i;
				}
			}
		}
		for (int i = 0; i < openCount; i++) {
			for (int j = 0; j < closedCount; j++) {
				if (arrowHit(GameScreen.entities[openIds[i]], GameScreen.entities[closedIds[j]])) {
					resolveCollision(openIds[i], closedIds[j]);
					reportCrash();
					// Only the first hit is resolved, and the scan stops there, so at most one
					// collision per frame.
					tryStartGame();
					return;
				}
			}
		}
	}

	private static void updateEntities() {
		// The subtraction binds before the shift. For example, radii 20 and 8 give (20 - 8) >> 1 =
		// 6. The result is never below 1.
		int speedA = GameScreen.circleRadiusB - GameScreen.circleRadiusA >> 1;
		if (speedA < 1) {
			speedA = 1;
		}
		for (int i = 0; i < GameScreen.entityCount; i++) {
			int[] d = GameScreen.entities[i];
			if (d[21] > 0) {
				d[21]--;
			}
			if (d[10] > 0) {
				d[10]--;
				if (d[10] == 0) {
					d[18] = 0;
				}
			} else {
				int prevX = d[6];
				// d[7] keeps this frame's starting d[6]. It is written only while d[10] is zero.
				d[7] = prevX;
				if (GameScreen.engineState) {
					int limit = (rect(i) ? GameScreen.screenWidth : GameScreen.screenHeight) + columnValue(d);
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
									// The random flag is rolled only for types 12–16, and only
									// when d[12] is clear. It lasts 8 frames (see d[13] below).
									if (GameUtil.rand(0, 4) == 0) {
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
			if (d[12] > 0) {
				d[13]++;
				if (d[13] >= 8) {
					d[13] = 0;
					d[12] = 0;
				}
			}
			if (d[14] > 0) {
				d[15]++;
				if (d[15] >= 4) {
					d[15] = 0;
				}
			}
			if (d[16] > 0) {
				d[16]--;
				d[17]++;
				if (d[17] >= GameScreen.animLength) {
					d[17] = 0;
				}
			}
			if (d[20] > 0) {
				d[20]--;
			}
			placeItem(d);
		}
	}

	private static void propagateChains() {
		for (int g = 0; g < GameScreen.groupCount; g++) {
			int[] group = collectUnitsByType(g);
			if (group != null) {
				int prevX = 0;
				int prev = -1;
				for (int cur : group) {
					// The first entity of each group is the anchor and is never pushed.
					if (prev < 0) {
						prev = cur;
						prevX = GameScreen.entities[cur][6];
					} else {
						int curValue = columnValue(GameScreen.entities[cur]);
						int prevValue = columnValue(GameScreen.entities[prev]);
						boolean chained = GameScreen.entities[cur][19] > 0
								&& GameScreen.entities[prev][10] > 0;
						int offset;
						if (chained) {
							// The gap is the mean of the two column values, plus spacing unless
							// the pair is chained. For example, 10 and 20 give 15, plus spacing.
							offset = (curValue + prevValue) >> 1;
						} else {
							offset = ((curValue + prevValue) >> 1) + GameScreen.spacing;
						}
						// Each entity in a group is pushed forward to stay at least offset ahead
						// of the one before it. prevX is read after the push, so a push ripples
						// down the rest of the group in one pass.
						if (GameScreen.entities[cur][6] < prevX + offset) {
							GameScreen.entities[cur][6] = prevX + offset;
							// d[18] counts consecutive frames of being pushed. spawnEffect fires
							// only on the first such frame.
							if (GameScreen.entities[cur][18] == 0) {
								spawnEffect(GameScreen.entities[cur]);
							}
							GameScreen.entities[cur][18]++;
							// From 15 pushed frames on, activateItem runs every frame, but
							// changeScene(4) fires only on the exact frame the count reaches 15.
							if (GameScreen.entities[cur][18] >= 15) {
								activateItem(GameScreen.entities[cur], false,
										GameScreen.entities[prev][10]);
								GameScreen.entities[cur][21] = GameScreen.blinkTick;
								if (GameScreen.entities[cur][18] == 15
										&& isBase(GameScreen.entities[cur])) {
									changeScene(4);
								}
							}
							placeItem(GameScreen.entities[cur]);
							if (chained) {
								// The touch point sits on the edge the entity faces, half its
								// width (d[3]) or half its height (d[4]) off its centre.
								switch (GameScreen.entities[cur][9]) {
									case 0:
										setTouchPoint(
												GameScreen.entities[cur][1] - (GameScreen.entities[cur][3] >> 1),
												GameScreen.entities[cur][2]);
										break;
									case 1:
										setTouchPoint(GameScreen.entities[cur][1], GameScreen.entities[cur][2]
												- (GameScreen.entities[cur][4] >> 1));
										break;
									case 2:
										setTouchPoint(
												GameScreen.entities[cur][1] + (GameScreen.entities[cur][3] >> 1),
												GameScreen.entities[cur][2]);
										break;
									case 3:
										setTouchPoint(GameScreen.entities[cur][1], GameScreen.entities[cur][2]
												+ (GameScreen.entities[cur][4] >> 1));
										break;
								}
								GameScreen.entities[cur][11] = 1;
								GameScreen.entities[prev][11] = 1;
								reportCrash();
								tryStartGame();
								// At most one chain contact is handled per frame, and handling it
								// ends the whole pass.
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

	private static void refreshIdle() {
		int seed = findBestUnit();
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
		if (GameScreen.entities == null) {
			GameScreen.entities = new int[GameScreen.entityCount][GameScreen.columnCount];
			boolean first = true;
			int seed = findBestUnit();
			for (int i = 0; i < GameScreen.entityCount; i++) {
				// Only entry 0 is created with first set. The seed returned by each createEntry is
				// passed to the next.
				seed = createEntry(GameScreen.entities[i], first, seed);
				first = false;
			}
		}
		// Order matters: refill empty slots, move, push along chains, collide, expire, then
		// rebuild activeIndices last. This keeps updateSelection and tryLaunch in step with this
		// frame's changes.
		refreshIdle();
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
		if (GameScreen.blinkState == null) {
			unset = true;
			GameScreen.blinkState = new int[4];
		}
		// The first call only allocates blinkState and marks it stopped with -1. Later calls cycle
		// index 2 through 0..5 while it is not negative.
		if (unset) {
			GameScreen.blinkState[2] = -1;
			return;
		}
		if (GameScreen.blinkState[2] >= 0) {
			GameScreen.blinkState[2]++;
			if (GameScreen.blinkState[2] >= 6) {
				GameScreen.blinkState[2] = 0;
			}
		}
	}

	public static void scrollBackground() {
		if (GameScreen.windowImage == null) {
			return;
		}
		GameScreen.originX += GameScreen.scrollSign * GameScreen.scrollSpeed;
		// originX wraps by one scaled window width, and col steps cyclically through cellTable,
		// also shifting by that cell's width. The two branches undo each other, so scrolling out
		// and back restores the same originX and col.
		if (GameScreen.originX > GameUtil.scale(GameScreen.windowImage.getWidth())) {
			GameScreen.originX -= GameUtil.scale(GameScreen.windowImage.getWidth());
			GameScreen.col--;
			if (GameScreen.col < 0) {
				GameScreen.col = GameScreen.cellTable.length - 1;
			}
			GameScreen.originX -= GameUtil.scale(GameScreen.cellTable[GameScreen.col]);
		}
		if (GameScreen.originX + GameUtil.scale(GameScreen.windowImage.getWidth()) < 0) {
			GameScreen.originX += GameUtil.scale(GameScreen.windowImage.getWidth());
			GameScreen.originX += GameUtil.scale(GameScreen.cellTable[GameScreen.col]);
			GameScreen.col++;
			if (GameScreen.col >= GameScreen.cellTable.length) {
				GameScreen.col = 0;
			}
		}
	}

	private static void updateMessage() {
		if (GameScreen.currentLevel == 0) {
			return;
		}
		if (GameScreen.slideX != 0) {
			// slideX and pageCounter ease toward zero and snap to 0 once inside ±minStep. Settling
			// pageCounter also ends the message.
			GameScreen.slideX -= GameUtil.damp(GameScreen.slideX, 2);
			if (GameScreen.slideX > -GameUtil.minStep && GameScreen.slideX < GameUtil.minStep) {
				GameScreen.slideX = 0;
			}
		}
		if (GameScreen.pageCounter != 0) {
			GameScreen.pageCounter -= GameUtil.damp(GameScreen.pageCounter, 2);
			if (GameScreen.pageCounter > -GameUtil.minStep && GameScreen.pageCounter < GameUtil.minStep) {
				GameScreen.pageCounter = 0;
				GameScreen.messageShown = false;
			}
		}
		if (GameScreen.messageShown) {
			// When the hold time has run out and the panel is at rest, pageCounter is set to the
			// slide distance, which starts the slide-out.
			if (GameScreen.accumTime <= 0L && GameScreen.pageCounter == 0) {
				GameScreen.accumTime = 0L;
				GameScreen.pageCounter = GameUtil.scale(GameScreen.slideTarget);
			}
			return;
		}
		// show the level message after ten idle seconds
		if (GameScreen.idleMs > 10000L && !GameScreen.active) {
			GameScreen.messageShown = true;
			GameScreen.idleMs = 0L;
			GameScreen.accumTime = GameScreen.holdDuration;
			// For example, cellMaxWidth 40 gives pad 10, slideTarget 60 and panelDrawX 5.
			int pad = GameScreen.cellMaxWidth >> 2;
			if (GameScreen.bgImages != null && GameScreen.bgImages[0] != null) {
				GameScreen.panelDrawX = pad >> 1;
				GameScreen.panelHeight = GameScreen.cellMaxHeight + (pad << 1);
				GameScreen.slideTarget = pad + GameScreen.cellMaxWidth + pad;
				GameScreen.slideX = GameUtil.scale(GameScreen.slideTarget);
			}
			// attemptsLeft drops on every showing, and the text is rebuilt only while it stays at
			// or above zero.
			GameScreen.attemptsLeft--;
			if (GameScreen.attemptsLeft >= 0) {
				int wrapWidth = GameScreen.screenWidth - (GameScreen.margin << 1) - GameScreen.panelDrawX
						- GameScreen.cellMaxWidth;
				GameScreen.lines = GameUtil.textHelper.wrap(
						new StringBuffer().append(GameScreen.labels[15][0]).append(" ").append(GameScreen.currentLevel).toString(),
						GameScreen.fonts[GameScreen.fontIndex], wrapWidth, true);
				GameScreen.lineTotal = GameScreen.lines.length;
				int fontH = GameScreen.fonts[GameScreen.fontIndex].lineHeight();
				// textHeight is n lines times (fontH + gap), minus one gap. For example, 2 lines,
				// fontH 12 and gap 2 give 26.
				GameScreen.textHeight = -GameScreen.fonts[GameScreen.fontIndex].lineGap;
				for (int i = GameScreen.lineTotal - 1; i >= 0; i--) {
					GameScreen.textHeight += fontH + GameScreen.fonts[GameScreen.fontIndex].lineGap;
				}
				if (GameScreen.panelHeight < GameScreen.textHeight + (pad << 1)) {
					GameScreen.panelHeight = GameScreen.textHeight + (pad << 1);
				}
			}
			GameScreen.panelY = GameScreen.screenHeight - (GameScreen.panelHeight >> 1);
		}
	}

	private static void tickRetry() {
		if (GameScreen.retryTimer > 0) {
			GameScreen.retryTimer--;
			if (GameScreen.retryTimer == 0) {
				GameScreen.active = false;
				clearImageCache();
			}
		}
	}

	private static void updateSelection() {
		if (isHoldIn(0, 0, GameScreen.screenWidth, GameScreen.screenHeight)) {
			int bestIdx = -1;
			int bestDist = -1;
			for (int k = 0; k < GameScreen.activeCount; k++) {
				int idx = GameScreen.activeIndices[k];
				int ex = GameScreen.entities[idx][1];
				int ey = GameScreen.entities[idx][2];
				int halfW = GameScreen.entities[idx][3] >> 1;
				int halfH = GameScreen.entities[idx][4] >> 1;
				int dist = GameUtil.abs(ex - GameScreen.cursorX) + GameUtil.abs(ey - GameScreen.cursorY);
				// The pick limit is a Manhattan distance of twice the half-width plus the
				// half-height. The strict comparison below keeps the earliest entity on a tie.
				if (dist <= halfW + halfW + halfH) {
					if (bestDist == -1 || bestDist > dist) {
						bestDist = dist;
						bestIdx = idx;
					}
				}
			}
			if (bestIdx >= 0) {
				activateItem(GameScreen.entities[bestIdx], true, 0);
				GameScreen.actionPending = true;
			}
			GameScreen.selectedIndex2 = bestIdx;
			setLastPoint(GameScreen.cursorX, GameScreen.cursorY, bestIdx >= 0 ? 0 : 1);
		}
		int minSide = GameScreen.screenWidth < GameScreen.screenHeight ? GameScreen.screenWidth
				: GameScreen.screenHeight;
		// The radius is 3/16 of the shorter side. For example, 240 gives 30 + 15 = 45.
		int radius = (minSide >> 3) + (minSide >> 4);
		if (radius < 1) {
			radius = 1;
		}
		if (isTouchDownIn(0, 0, GameScreen.screenWidth, GameScreen.screenHeight)) {
			setLastPoint(GameScreen.cursorX0, GameScreen.cursorY0, -1);
			checkTrigger(GameScreen.selectedIndex2, GameScreen.cursorX - GameScreen.cursorX0,
					GameScreen.cursorY - GameScreen.cursorY0, radius);
		}
		if (GameScreen.clearFlag) {
			// blinkState must already exist here. advanceBlink allocates it on its first call.
			GameScreen.blinkState[2] = -1;
			checkTrigger(GameScreen.selectedIndex2, GameScreen.cursorX - GameScreen.cursorX0,
					GameScreen.cursorY - GameScreen.cursorY0, 1);
		}
		// The scene change waits until 150 ms have passed since lastInputTime.
		if (GameScreen.imagesPending && System.currentTimeMillis() - GameScreen.lastInputTime > 150L) {
			changeScene(0);
			GameScreen.imagesPending = false;
		}
	}

	public static boolean updateShake() {
		// This returns true only when carsDirection is negative and every car and directionY has
		// finished moving out. If carsDirection is positive or zero, it is always false.
		boolean settled = GameScreen.carsDirection < 0;
		for (int i = 0; i < 3; i++) {
			if (GameScreen.carSizes[i] != 0 && GameScreen.carsDirection > 0) {
				GameScreen.carSizes[i] -= GameUtil.damp(GameScreen.carSizes[i], 2);
				if (GameScreen.carSizes[i] < GameUtil.minStep) {
					GameScreen.carSizes[i] = 0;
				}
			}
			if (GameScreen.carSizes[i] > -GameUtil.scale(GameScreen.screenWidth + GameScreen.centerX)
					&& GameScreen.carsDirection < 0) {
				GameScreen.carSizes[i] += GameUtil.damp(GameScreen.carSizes[i], 2);
				if (GameScreen.carSizes[i] > -GameUtil.scale(GameScreen.screenWidth + GameScreen.centerX)) {
					settled = false;
				}
			}
		}
		if (GameScreen.directionX > 0 && GameScreen.directionY != 0) {
			GameScreen.directionY -= GameUtil.damp(GameScreen.directionY, 2);
			if (GameScreen.directionY < GameUtil.minStep) {
				GameScreen.directionY = 0;
			}
		}
		if (GameScreen.directionX < 0 && GameScreen.directionY < GameUtil.scale(GameScreen.screenHeight)) {
			GameScreen.directionY += GameUtil.damp(GameScreen.directionY, 2);
			if (GameScreen.directionY < GameUtil.scale(GameScreen.screenHeight)) {
				settled = false;
			}
		}
		return settled;
	}

	public static void decayFlash() {
		if (GameScreen.bottomOffset != 0) {
			GameScreen.bottomOffset -= GameUtil.damp(GameScreen.bottomOffset, 3);
			if (GameScreen.bottomOffset > -GameUtil.minStep && GameScreen.bottomOffset < GameUtil.minStep) {
				GameScreen.bottomOffset = 0;
			}
		}
	}

	public static void decayHits() {
		boolean any = false;
		for (int i = 0; i < GameScreen.arrowOffsets.length; i++) {
			if (GameScreen.arrowOffsets[i] > 0) {
				any = true;
				GameScreen.arrowOffsets[i] -= GameUtil.damp(GameScreen.arrowOffsets[i], 2);
				if (GameScreen.arrowOffsets[i] < GameUtil.minStep && -GameScreen.arrowOffsets[i] > -GameUtil.minStep) {
					GameScreen.arrowOffsets[i] = 0;
				}
			}
		}
		// connecting is cleared only on a pass that finds no positive offset.
		if (!any) {
			GameScreen.connecting = false;
		}
	}

	private static void updatePulse() {
		GameScreen.pulseIndex++;
		if (GameScreen.pulseIndex > 2) {
			GameScreen.pulseIndex = 0;
		}
		// The step reverses after being added, so highlightLevel can overshoot pulseMax or
		// pulseMin by one step.
		GameScreen.highlightLevel += GameScreen.pulseStep * GameScreen.pulseSpeed;
		if (GameScreen.highlightLevel >= GameScreen.pulseMax) {
			GameScreen.pulseStep = -GameScreen.pulseStep;
		}
		if (GameScreen.highlightLevel <= GameScreen.pulseMin) {
			GameScreen.pulseStep = -GameScreen.pulseStep;
		}
	}

	private static void rebuildActiveList() {
		GameScreen.activeCount = 0;
		GameScreen.activeIndices = new int[GameScreen.entityCount];
		for (int i = 0; i < GameScreen.entityCount; i++) {
			if (isBase(GameScreen.entities[i])) {
				GameScreen.activeIndices[GameScreen.activeCount++] = i;
			}
		}
	}

	public static void updateCooldowns() {
		if (GameScreen.backdrop == null) {
			return;
		}
		for (int i = 0; i < 2; i++) {
			// Slot 0 is skipped in layoutMode 1 unless one of the GameUtil LED, vibration or
			// haptic settings is on.
			if (GameScreen.layoutMode != 1 || GameUtil.ledOn || i != 0 || GameUtil.vibrateLevel != 0 || GameUtil.hapticOn) {
				if (GameScreen.cooldowns[i] > 0) {
					GameScreen.cooldowns[i]--;
					// Reaching zero presses button i and queues screen 21 or 22, except for slot 0
					// in layoutMode 2.
					if (GameScreen.cooldowns[i] == 0 && (i != 0 || GameScreen.layoutMode != 2)) {
						GameScreen.pressedButtons[i] = true;
						GameScreen.nextScreen = (i == 0) ? 21 : 22;
					}
				}
			}
		}
	}

	private static void buildPanelText() {
		if (!GameScreen.inputLocked) {
			return;
		}
		GameScreen.layoutMode = 12;
		int boxH = GameScreen.screenHeight / 3;
		int boxW = GameScreen.screenWidth;
		int x = GameScreen.screenWidth - boxW >> 1;
		int y = GameScreen.screenHeight - boxH;
		int pad = 0;
		int length = GameScreen.labels[14].length;
		String text = "";
		// The labels[14] lines are joined with CRLF. Each labels[16] or labels[17] line is then
		// added after its own CRLF.
		for (int k = 0; k < length; k++) {
			String line = new StringBuffer().append(text).append(k == 0 ? "" : "\r\n").toString();
			text = new StringBuffer().append(line).append(GameScreen.labels[14][k]).toString();
		}
		int k = GameScreen.hardMode ? 16 : 17;
		int length2 = GameScreen.labels[k].length;
		for (int m = 0; m < length2; m++) {
			String line = new StringBuffer().append(text).append("\r\n").toString();
			text = new StringBuffer().append(line).append(GameScreen.labels[k][m]).toString();
		}
		// If both label groups are empty, nothing is drawn and layoutMode stays 12.
		if (text != null && text.length() > 0) {
			GameUtil.drawText(text, x, y, boxW, boxH, true, true, true, 128, false, true);
			GameUtil.flushBuffer();
			GameUtil.clearBuffer();
			GameScreen.coverImage = null;
			GameScreen.layoutMode = 2;
		}
		// These are reset on every path, so the panel is built once each time inputLocked is set.
		GameScreen.sceneReady = true;
		GameScreen.inputLocked = false;
	}

	private static void startTimers() {
		if (GameScreen.debugMode) {
			return;
		}
		// While debugMode is on or countdown > 0, idleStart is not advanced, so the whole paused
		// span is counted on the next call that runs.
		if (GameScreen.countdown > 0) {
			return;
		}
		long elapsed = 0L;
		// The first call only records a start time and counts 0 ms. After that, idleStart moves
		// forward by what was counted, so each call measures only the span since the last one.
		if (GameScreen.idleStart != 0L) {
			long now = System.currentTimeMillis();
			elapsed = now - GameScreen.idleStart;
			GameScreen.idleStart += elapsed;
		} else {
			GameScreen.idleStart = System.currentTimeMillis();
		}
		GameScreen.elapsedTotal += elapsed;
		GameScreen.elapsedA += elapsed;
		GameScreen.elapsedB += elapsed;
		// idleMs grows only once something has set it above zero.
		if (GameScreen.idleMs > 0L) {
			GameScreen.idleMs += elapsed;
		}
		if (GameScreen.accumTime > 0L) {
			GameScreen.accumTime -= elapsed;
		}
		tickCooldowns(elapsed);
	}

	private static void tickCooldowns(long elapsed) {
		if (GameScreen.cooldownMs == null) {
			return;
		}
		for (int i = GameScreen.cooldownMs.length - 1; i >= 0; i--) {
			if (GameScreen.cooldownMs[i] > 0L) {
				GameScreen.cooldownMs[i] -= elapsed;
				// -1 marks expiry, so the tryLaunch call that follows takes its fromCooldown path
				// instead of re-arming the slot.
				if (GameScreen.cooldownMs[i] <= 0L) {
					GameScreen.cooldownMs[i] = -1L;
					tryLaunch(i);
				}
			}
		}
	}

	private static void startLoading() {
		// The old images are released before any new ones are loaded, so both sets are never held
		// at once.
		releaseGraphics();
		GameScreen.backdrop = null;
		GameScreen.overlayImage = null;
		GameScreen.spriteImages = null;
		releaseAssets();
		GameScreen.backgroundImage = null;
		GameScreen.loading = true;
		// layoutMode stays 5 for the whole load and becomes 1 only after the last step.
		GameScreen.layoutMode = 5;
		GameUtil.drawStatus(11, 0, GameScreen.menuTop, GameScreen.screenWidth, 2, GameScreen.labels[0][6]);
		GameUtil.progress(1);
		loadTileSets();
		GameUtil.progress(1);
		loadNlImage();
		GameUtil.progress(1);
		loadBackground();
		GameUtil.progress(1);
		loadKnpImages();
		GameUtil.progress(1);
		loadSoftImages();
		GameUtil.progress(1);
		loadMenuImages();
		GameUtil.progress(1);
		loadCardImages();
		GameScreen.fontHeight = GameUtil.scale(GameScreen.bottomPad);
		GameUtil.progress(1);
		GameScreen.bonusCount = GameUtil.rand(GameScreen.baseHeight, GameScreen.baseWidth);
		startPendingLevel();
		GameUtil.progress(1);
		loadMainCarImages();
		GameUtil.progress(1);
		loadSmokeImage();
		GameUtil.progress(1);
		GameScreen.layoutMode = 1;
		GameUtil.finishLoad();
		GameScreen.loading = false;
	}

	/**
	 * cooldownMs[dir] has three states. 0 means idle: the first press only arms it with
	 * cooldownReset and launches nothing. Negative means it expired, so the launch goes in the
	 * same direction. Positive means this is a second press inside the window.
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
		// Only active entities facing dir, with d[6] between centre minus twice margin2 and the
		// screen extent on that axis, and with d[19] <= 0, can be launched.
		int minPos = GameScreen.centerX - (GameScreen.margin2 << 1);
		int yMin = GameScreen.centerY - (GameScreen.margin2 << 1);
		int minPos2 = (dir == 0 || dir == 2) ? minPos : yMin;
		int maxPos = (dir == 0 || dir == 2) ? GameScreen.screenWidth : GameScreen.screenHeight;
		for (int k = 0; k < GameScreen.activeCount; k++) {
			int idx = GameScreen.activeIndices[k];
			if (GameScreen.entities[idx][9] == dir && GameScreen.entities[idx][6] >= minPos2
					&& GameScreen.entities[idx][6] <= maxPos && GameScreen.entities[idx][19] <= 0) {
				if (fromCooldown) {
					if (GameScreen.entities[idx][10] <= 0 && activateItem(GameScreen.entities[idx], true, 0)) {
						GameScreen.entities[idx][20] = 2;
						// On a launch after expiry, the slot is set to the current time in ms,
						// which tickCooldowns then counts down as a fresh, very long cooldown.
						GameScreen.cooldownMs[dir] = System.currentTimeMillis();
						return true;
					}
				} else if (activateObject(idx)) {
					GameScreen.entities[idx][20] = 2;
					GameScreen.cooldownMs[dir] = 0L;
					return true;
				}
			}
		}
		if (fromCooldown) {
			GameScreen.cooldownMs[dir] = System.currentTimeMillis();
		}
		return false;
	}

	private static void reportAchievement() {
		if (GameScreen.engineActive) {
			Loader.report("ach");
		}
	}

	private static void reportCrash() {
		if (GameScreen.engineActive) {
			Loader.report("crash");
		}
	}

	private static void reportStart() {
		if (GameScreen.engineActive) {
			Loader.report("go");
		}
	}

	private static Image copyImage(Image image) {
		if (image == null) {
			return null;
		}
		Image copy = Image.createImage(image.getWidth(), image.getHeight());
		Graphics g = copy.getGraphics();
		// A mutable image starts white, so it is filled black first; any transparent pixels of the
		// source then show black. Anchor 20 is TOP | LEFT.
		g.setColor(0);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.drawImage(image, 0, 0, 20);
		return copy;
	}

	private void handleKey(int key) {
		if (!GameScreen.useOffset) {
			return;
		}
		if (GameScreen.keyConsumed) {
			return;
		}
		// Only one key is handled until keyConsumed is cleared elsewhere.
		GameScreen.keyConsumed = true;
		switch (key) {
			case 97:
				GameScreen.offsetX2 += viewWidth();
				// Offsets stay between the view size minus the screen size and 0.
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
		return "";
	}

	private static void moveSelection(int delta) {
		if (!GameScreen.selectionEnabled) {
			return;
		}
		GameScreen.selectedDirection += delta;
		if (GameScreen.selectedDirection >= 4) {
			GameScreen.selectedDirection = 0;
			GameScreen.selectedType++;
			// Going forward, the direction wraps from 3 to 0 and the type advances, wrapping to 0.
			// Going backward, it wraps from 0 to 3 and the type goes down, but a type below 1
			// wraps to the last entry, so type 0 is never reached that way.
			if (GameScreen.selectedType >= GameScreen.tileMap.length) {
				GameScreen.selectedType = 0;
			}
		} else if (GameScreen.selectedDirection < 0) {
			GameScreen.selectedDirection = 3;
			GameScreen.selectedType--;
			if (GameScreen.selectedType < 1) {
				GameScreen.selectedType = GameScreen.tileMap.length - 1;
			}
		}
		GameScreen.cursorData[0] = GameScreen.selectedType;
		GameScreen.cursorData[9] = GameScreen.selectedDirection;
		int b1 = unitX(GameScreen.cursorData, 0);
		// The cursor's size is taken from the sprite of its new type and direction.
		GameScreen.cursorData[3] = GameScreen.spriteWidths[b1];
		GameScreen.cursorData[4] = GameScreen.spriteHeights[b1];
	}

	private static void clearImageCache() {
		if (GameScreen.bgImages == null) {
			return;
		}
		// Slot 0 is kept; only the other slots up to slotCount are dropped.
		for (int i = 1; i < GameScreen.slotCount; i++) {
			GameScreen.bgImages[i] = null;
		}
	}

}
