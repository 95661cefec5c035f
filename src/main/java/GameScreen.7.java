import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable
{
	public static int fadeLevel;
	public static int[][] entities;
	public static int tickCount;
	public static int[][] mapData;
	public static boolean ready;
	public static boolean isLoading;
	public static boolean translateScreen;
	public static byte fontIndex;
	public static byte smallFontIndex;
	public static boolean screenLocked;
	public static boolean introShown;
	public static boolean visible = true;
	public static boolean isFirstRun = true;
	public static int bonusCounter;
	public static final int[] layoutTable;
	public static final int[] colorTable;
	public static final int[] spriteWidths;
	public static final int[] spriteFrames;
	public static final int[] spriteAnchors;
	public static final int[] spriteFlags;
	public static String message;
	public static int slotCount;
	public static int stageNumber;
	public static int selectedIndex;
	public static boolean overlayVisible;
	public static int[] counters;
	public static Image panelImage;
	public static int scrollOffset;
	public static int animFrame;
	public static boolean[] collected;
	public static int bonusValue;
	public static int attackPower;
	public static int bonusA;
	public static int bonusB;
	public static int[] cursorState;
	public static int healthStat;
	public static int hitCount;
	public static int luckStat;
	public static int comboCount;
	public static int animStep;
	public static int animId;
	public static int objectCount;
	public static int actionState;
	public static boolean inputHeld;
	public static boolean imagesPending;
	public static boolean messageShown;
	public static boolean busy;
	public static boolean exitRequested;
	public static boolean highlightActive;
	public static boolean loadingResources;
	public static boolean hasNetwork;
	public static boolean pointerActive;
	public static boolean repaintNeeded;
	public static boolean paintLocked;
	public static boolean stageCleared;
	public static boolean hardMode;
	public static boolean dataLoaded;
	public static boolean bonusEnabled;
	public static boolean[] pressedButtons;
	public static boolean totalMemoryRead;
	public static Image titleImage;
	public static int slideX;
	public static int pageCounter;
	public static int animIndex;
	public static int countdown;
	public static int[] cooldowns;
	public static int[][] effectSlots;
	public static int[] blinkState;
	public static Image backgroundImage;
	private static int[][] menuData;
	public static boolean endFlag;
	public static int panelWidth;
	public static int stageId;
	public static int difficulty;
	public static int padding;
	public static boolean extraBonus;
	public static TextFont[] textFonts;
	public static long freeMemory;
	public Graphics bufferGraphics;
	public static boolean gameRunning;
	private static int screenHeight;
	private static int centerY;
	public static int savedStage;
	public static int playerCount;
	public static long elapsedTotal;
	public static int barPadding;
	public static boolean actionPending;
	public static int nextScreen;
	public static boolean keyReleased;
	public static int pendingLevel;
	public static int lastStageId;
	public static int currentBonusTarget;
	public Image loadingImage;
	private static Image splashImage;
	private static int splashHeight;
	private static int splashWidth;
	public int progressValue;
	public static Image[] iconImages;
	public static int bufferSize;
	public static int defaultStage;
	public static boolean inMenu;
	public static Image[] arrowImages;
	public static int[] cellHeights;
	public static boolean soundReady;
	public static int stageScore;
	public static int baseWidth;
	public static int baseHeight;
	public static Image[] optionIcons;
	public static boolean redrawAll;
	public static Image coverImage;
	public static Image[] buttonImages2;
	public static byte softkeyLayout;
	public static byte layoutMode;
	public static boolean touchHeld;
	public static boolean touchMoved;
	public static boolean touchReleased;
	public static int headerHeight;
	public static int bonusTarget;
	public static boolean autoHideOverlay;
	public String[] rotateMessageLines;
	public Image backBuffer;
	public int bufferMode;
	public static boolean hasNetAccess;
	private static int savedCode;
	private static int recordSlot;
	private static long frameLimit;
	public static Image backdrop;
	public static int bottomPad;
	public static boolean engineActive;
	public static int volumeLevel;
	public static int idleTicks;
	public static boolean sceneReady;
	public boolean destroyed;
	public static String[][] labels;
	public static long idleMs;
	public static long accumTime;
	public static long elapsedA;
	private static long frameElapsed;
	private static long lastRenderMs;
	private static long lastUpdateMs;
	public static long elapsedB;
	private static long idleStart;
	private static long tickStart;
	private static long tickEnd;
	private static long frameStart;
	public static long totalMemory;
	public static int offsetX;
	public static int offsetY;
	public static int currentScene;
	public static boolean autoAdvance;
	public static boolean soundMuted;
	private static int screenWidth;
	private static int centerX;

	public static final void resetRenderFlags()
	{
		// touchHeld stays set until a release has been painted. Moved and released flags last for
		// one frame only.
		if (touchReleased)
		{
			touchHeld = false;
		}
		touchMoved = false;
		touchReleased = false;
		redrawAll = true;
		if (autoHideOverlay)
		{
			overlayVisible = false;
		}
	}

	private static void reloadResources()
	{
		// References are dropped before reloading so the old images can be freed first.
		titleImage = null;
		clearImages();
		arrowImages = null;
		backgroundImage = null;
		iconImages = null;
		releaseGraphics();
		loadingResources = true;
		// Mode 5 makes drawScreen show the progress bar while loading.
		layoutMode = 5;
		GameUtil.startProgress(4, 0, screenHeight - 2, screenWidth, 2, labels[0][6]);
		GameUtil.advanceProgress(1);
		Saver.load();
		GameUtil.advanceProgress(1);
		loadImages();
		GameUtil.advanceProgress(1);
		loadTables();
		GameUtil.advanceProgress(1);
		loadTexts();
		GameUtil.advanceProgress(1);
		layoutMode = 0;
		GameUtil.finishProgress();
		loadingResources = false;
	}

	public final void paint(Graphics graphics)
	{
		if (destroyed)
		{
			return;
		}
		try
		{
			if (translateScreen)
			{
				graphics.translate(offsetX, offsetY);
			}
			// Decide once whether an own back buffer is needed
			if (bufferMode < 0)
			{
				// Decided only on the first paint. A back buffer is used only when one is needed
				// and the platform does not already double-buffer.
				bufferMode = 0;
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
				// Anchor 20 is TOP | LEFT, so the buffer covers the screen from the origin.
				graphics.drawImage(backBuffer, 0, 0, 20);
				return;
			}
			renderScreen(graphics);
			return;
		}
		catch (Exception e)
		{
			// Exceptions drop the frame silently rather than leaving paint.
			return;
		}
	}

	private void renderScreen(Graphics graphics)
	{
		if (destroyed)
		{
			return;
		}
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
			// System and save screens take precedence over every layout mode.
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
					if (endFlag)
					{
						drawGameScene(graphics);
					}
					GameUtil.drawMenu(graphics);
					break;
				case 2:
					drawGameScene(graphics);
					break;
				case 3:
					// At full fade the screen is left undrawn. Below it, the alpha overlay darkens
					// the picture.
					if (fadeLevel >= 255)
					{
						break;
					}
					drawIntro(graphics);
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
					drawPauseScreen(graphics);
					break;
				case 8:
					fillPanel(graphics, 0, 0, screenWidth, screenHeight, 2864871);
					drawCredits(graphics);
					// A tap anywhere on this screen requests screen 53.
					if (wasTappedIn(0, 0, screenWidth, screenHeight))
					{
						nextScreen = 53;
						autoAdvance = true;
					}
					break;
				case 12:
					GameUtil.drawTextScreen(graphics);
					break;
				case 13:
				{
					graphics.setClip(0, 0, screenWidth, screenHeight);
					fillBackground(graphics);
					byte fontId = fontIndex;
					int lineHeight = textFonts[fontId].getHeight();
					int spacing = textFonts[fontId].spacing;
					int count = GameUtil.infoLines.length;
					// Height of the centred info block: each line plus spacing, one extra spacing,
					// and padding on both sides. With line height 10, spacing 2, three lines and
					// padding 4, the total is 12 * 3 + 2 + 8 = 46, and top = (screenHeight - 46)
					// >> 1.
					int totalHeight = (lineHeight + spacing) * count + spacing + (padding << 1);
					int top = screenHeight - totalHeight >> 1;
					int textTop = top + (padding + spacing);
					int row = textTop + (lineHeight >> 1);
					for (int i = 0; i < count; i++)
					{
						textFonts[fontId].drawString(graphics, GameUtil.infoLines[i], centerX, row, 3);
						row += lineHeight + spacing;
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
					if ((barWidth = GameUtil.progressWidth(progressValue)) > 0 && barWidth < screenWidth)
					{
						if (loadingImage != null)
						{
							graphics.drawImage(loadingImage, (screenWidth >> 1) - (loadingImage.getWidth() >> 1),
									screenHeight - (screenHeight >> 3) - (loadingImage.getHeight() >> 1), 20);
						}
						graphics.setColor(185, 185, 185);
						// The grey strip is one and a half bar widths long and centred: it starts
						// a quarter bar width left of the gap. It is 2 pixels thick on screens
						// taller than 320 and 1 pixel otherwise.
						graphics.fillRect((screenWidth >> 1) - (barWidth >> 1) - (barWidth >> 2), screenHeight - (screenHeight >> 4),
								barWidth + (barWidth >> 1), screenHeight > 320 ? 2 : 1);
						// barWidth is already above zero here, so these divisions are safe. Each
						// colour channel falls from 740 by 640 / barWidth per pixel and is shifted
						// right by 2. For barWidth 64 the step is 10, so shades run from 730 >> 2
						// = 182 down to 100 >> 2 = 25.
						int stepRed = 640 / barWidth;
						int stepGreen = 640 / barWidth;
						int stepBlue = 640 / barWidth;
						int red = 740;
						int green = 740;
						int blue = 740;
						// Each pass paints one pixel on both sides of the centre gap, moving
						// outward, so the bar darkens toward its ends.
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
					if (splashImage != null)
					{
						graphics.drawImage(splashImage, centerX, centerY, 3);
					}
					if (fadeLevel > 0 && fadeLevel < 255)
					{
						BaseCanvas.fillAlphaRect(graphics, centerX - (splashWidth >> 1), centerY - (splashHeight >> 1),
								splashWidth, splashHeight, 0, fadeLevel);
					}
					break;
				}
				case 16:
				{
					fillPanel(graphics, 0, 0, screenWidth, screenHeight, 2864871);
					byte fontId = smallFontIndex;
					int lineHeight = textFonts[fontId].getHeight();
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
					int gap = textFonts[fontId].stringWidth("0");
					int row = centerY;
					fillTranslucent(graphics, 0, row - (rowHeight >> 1), screenWidth, rowHeight, 0, 192);
					textFonts[fontId].drawString(graphics, labels[8][0], centerX, row, 3);
					int index = 0;
					// Rows advance even for skipped entries. Entry 0 is never drawn, and entry 1
					// falls through to the default branch only in hard mode. Otherwise its row
					// stays empty.
					while (index < optionIcons.length)
					{
						switch (index)
						{
							case 0:
								break;
							case 1:
								if (!hardMode)
								{
									break;
								}
							default:
							{
								fillTranslucent(graphics, 0, row - rowHeight, screenWidth, rowHeight << 1, 0, 192);
								// Option texts start at labels[8][1]. labels[8][0] is the title
								// drawn at the centre row.
								int textWidth = textFonts[fontId].stringWidth(labels[8][index + 1]);
								int left = centerX - (iconWidth + gap + textWidth >> 1);
								if (optionIcons != null && optionIcons[index] != null)
								{
									graphics.drawImage(optionIcons[index], left, row, 6);
								}
								textFonts[fontId].drawString(graphics, labels[8][index + 1], left + iconWidth + gap, row, 6);
								break;
							}
						}
						index++;
						row += rowHeight << 1;
					}
					if (wasTappedIn(0, 0, screenWidth, screenHeight))
					{
						nextScreen = 53;
						autoAdvance = true;
					}
					break;
				}
				case 17:
					drawGameScene(graphics);
					drawOverlayPanel(graphics);
					break;
				case 18:
					drawHelpScreen(graphics);
					break;
				default:
					break;
			}
			// Timing and memory read-out
			if (ready)
			{
				graphics.setColor(16711680);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawString(new StringBuffer().append("P: ").append(lastUpdateMs).toString(), 0, 0, 20);
				graphics.drawString(new StringBuffer().append("M: ").append(lastRenderMs).toString(), 0, 20, 20);
				// Forces a collection on every painted frame while the read-out is on. Total
				// memory is sampled only once.
				Runtime.getRuntime().gc();
				freeMemory = Runtime.getRuntime().freeMemory();
				if (!totalMemoryRead)
				{
					totalMemory = Runtime.getRuntime().totalMemory();
					totalMemoryRead = true;
				}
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
	
	
	private static void resetSession()
	{
		pointerActive = false;
		actionPending = false;
		
		savedStage = defaultStage;
		
		idleStart = 0;
		playerCount = 0;
		elapsedTotal = 0;
		
		countdown = 0;

		// paintLocked changes only when the stage id differs from the previous session's.
		if (lastStageId != stageId)
			paintLocked = !sceneReady;
		
		lastStageId = stageId;
		currentBonusTarget = bonusTarget;
         
                stageCleared = false;
                entities = null;
                animIndex = -1;
		blinkState = null;
                elapsedB = 0;
                inputHeld = false;
                busy = false;
                effectSlots = null;
                highlightActive = false;
                imagesPending = false; 
                
		currentScene = -1;

		// Get a barPadding
		barPadding = textFonts[smallFontIndex].stringWidth("0") >> 1;
        // This sets idleMs to 1, whereas resetTimers sets it to 0.
        messageShown = false;
        idleMs = 1;
		accumTime = 0;
        pageCounter = 0; 
		slideX = 0;
		
		for (int i = counters.length - 1; i >= 0; --i)
			counters[i] = 0;
	}
	
	public static boolean tryAcquireKey(int key)
	{
		// Without a backdrop there are no on-screen buttons, so every key passes.
		if (backdrop == null)
			return true;
		
		int b = -1;
		
		switch(key)
		{
			case 20:
			case 53:
				// Keys 20 and 53 map to button 1 only on the text and help screens (modes 12 and
				// 18), and to button 0 everywhere else.
				b = (layoutMode != 12 && layoutMode != 18)? 0: 1;
				break;
			case 52:
			case 21:
			case 42:
				
				b = 0;
				break;
			case 22:
			case 35:
			case 54:
				b = 1;
				break;
			default:
				break;
		}
		
		if (b == -1)
			return true;
		
		// A key of an untouched button is swallowed and starts a 3-count cooldown. A pressed
		// button is cleared and lets the key through, so one press admits one key.
		if (pressedButtons[b] == false)
		{
			cooldowns[b] = 0x03;
			return false;
		}
		else
		{
			pressedButtons[b] = false;
			return true;
		}
	}
	
	private static void resetTimers()
	{
		// Reset our idle stage info
		messageShown = false;
		idleMs = 0;
		accumTime = 0;
        pageCounter = 0; 
		slideX = 0;
	}
	
	
	private static void pollNetwork()
	{
		// Does its work only once idleTicks has reached 2, then starts counting again. Any
		// exception inside is dropped.
		if (idleTicks < 2)
			return;
		
		idleTicks = 0;
		
		try
		{
			if (engineActive == false)
				return;
			
			if (inMenu == false)
			{
				if (inMenu == false && hasNetwork)
					playSfxIfEnabled();

				return;
			}
			
			startPendingLevel();
		}
		catch(java.lang.Exception x) { }
	}
	
		
	private static void finishStage() // finish current stage
	{
		if(hasNetwork == true)
		{
			// The score is computed before resetSession clears the session state.
			stageScore = GameUtil.calcStageScore(baseHeight, baseWidth);
			playSfxIfEnabled();
		}
		
		// Reset the game session
		resetSession();
		
		updateBarHeight();
	}

	
	/**
	 * Returns true only when a record was actually read. The order of reads must mirror saveState
	 * field for field; adding a field means changing both methods.
	 */
	private static boolean loadState(byte param) // read record state
	{
		boolean shoted = false;
		switch(param)
		{
			case 0:
				if(GameUtil.openRecord("NLTRAF_opt", recordSlot) != false)
				{
					hardMode = GameUtil.readBoolean();
					volumeLevel = GameUtil.readInt(1);
					soundMuted = GameUtil.readBoolean();
					hasNetwork = GameUtil.readBoolean();
					difficulty = GameUtil.readInt(1);
					sceneReady = GameUtil.readBoolean();
					selectedIndex = GameUtil.readInt(1);
					elapsedA = GameUtil.readLong(1L);
					collected = GameUtil.readBooleans(slotCount);
					attackPower = GameUtil.readInt(1);
					healthStat = GameUtil.readInt(1);
					bonusA = GameUtil.readInt(1);
					bonusB = GameUtil.readInt(1);
					hitCount = GameUtil.readInt(1);
					luckStat = GameUtil.readInt(1);
					comboCount = GameUtil.readInt(1);
					bonusValue= GameUtil.readInt(1);
					bonusTarget = GameUtil.readInt(1);
					cursorState = GameUtil.readInts(bufferSize);
					GameUtil.closeRecord();
					shoted=true;
					
				}
				else
				{
					// With no options record, sound starts muted only on the first run. The
					// defaults are written back at once so the next start finds a record.
					if (isFirstRun == false)
					{
						soundMuted = false;
					}
					else
					{
						soundMuted = true;
					}
					
					hasNetwork = false;
					volumeLevel  = Loader.defaultVolume;
					hardMode = false;
					
					saveState((byte)0);
				}
				
				break;
			case 3:
				savedCode = recordKey();
				
				if(GameUtil.recordExists("NLTRAF_con") == true)
				{
					// The key comes from recordKey() and must match the one saveState uses for
					// this record. The result of openRecord is not checked here, only
					// recordExists.
					GameUtil.openRecord("NLTRAF_con", savedCode);
					savedStage = GameUtil.readInt(1);
					playerCount = GameUtil.readInt(1);
					GameUtil.closeRecord();
					shoted = true;
				}

				break;
			default:
				break;
		}
		
		return shoted;
	}

	// Fields are written in the reverse order of reading
	private static void saveState(byte param)
	{
		// Each write order is the exact reverse of the read order in loadState. cursorState goes
		// first and hardMode last.
		switch(param)
		{
			case 0:
			{
				GameUtil.beginRecord(recordSlot);
				GameUtil.writeBytes(GameUtil.intsToBytes(cursorState));
				GameUtil.writeBytes(GameUtil.intToBytes(bonusTarget));
				GameUtil.writeBytes(GameUtil.intToBytes(bonusValue));
				GameUtil.writeBytes(GameUtil.intToBytes(comboCount));
				GameUtil.writeBytes(GameUtil.intToBytes(luckStat));
				GameUtil.writeBytes(GameUtil.intToBytes(hitCount));
				GameUtil.writeBytes(GameUtil.intToBytes(bonusB));
				GameUtil.writeBytes(GameUtil.intToBytes(bonusA));
				GameUtil.writeBytes(GameUtil.intToBytes(healthStat));
				GameUtil.writeBytes(GameUtil.intToBytes(attackPower));
				GameUtil.writeBytes(GameUtil.booleansToBytes(collected));
				GameUtil.writeBytes(GameUtil.longToBytes(elapsedA));
				GameUtil.writeBytes(GameUtil.intToBytes(selectedIndex));
				GameUtil.writeBytes(GameUtil.booleanToBytes(sceneReady));
				GameUtil.writeBytes(GameUtil.intToBytes(difficulty));
				GameUtil.writeBytes(GameUtil.booleanToBytes(hasNetwork));
				GameUtil.writeBytes(GameUtil.booleanToBytes(soundMuted));
				GameUtil.writeBytes(GameUtil.intToBytes(volumeLevel));
				GameUtil.writeBytes(GameUtil.booleanToBytes(hardMode));
				GameUtil.saveRecord("NLTRAF_opt");
				GameUtil.closeRecord();
				return;
			}
			case 3:
			{
				savedCode = recordKey();
				GameUtil.beginRecord(savedCode);
				GameUtil.writeBytes(GameUtil.intToBytes(playerCount));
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
		int width = getWidth();
		int height = getHeight();
		// Treated as rotated only when the height is nearer the design width and the width is
		// nearer the design height. A square or near-design screen never counts.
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
				// Wrapped to three quarters of the design width, e.g. 180 pixels for a 240-wide
				// design.
				rotateMessageLines = GameUtil.texts.wrapText(GameUtil.texts.getText("rot_scr_err"), font, areaWidth * 3 >> 2, true);
			}
			catch (Exception e) {}
		}
		// The literal English text is the fallback when the localised "rot_scr_err" text is
		// missing or fails to wrap.
		if (rotateMessageLines == null || rotateMessageLines.length <= 0)
		{
			try
			{
				rotateMessageLines = GameUtil.texts.wrapText("This screen orientation is not supported.  Please adjust your screen position to continue.",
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
			// Vertical start of the centred text block. Lines are two font heights apart, and the
			// last line adds only its glyph height minus spacing. For a 12-pixel font with spacing
			// 2 and three lines, the step is 24 and the block is 72 - (24 - 10) = 58, so row =
			// (areaHeight - 58) >> 1.
			int row = areaHeight - (lineStep * rotateMessageLines.length - (lineStep - (font.getHeight() - font.spacing))) >> 1;
			for (int i = 0; i < rotateMessageLines.length; i++)
			{
				int column = areaWidth - font.stringWidth(rotateMessageLines[i]) >> 1;
				font.drawString(graphics, rotateMessageLines[i], column, row, 20);
				row += lineStep;
			}
			// Once rotated, this always returns true, even without message lines, so renderScreen
			// skips the normal screen and resetRenderFlags.
			return true;
		}
		return true;
	}

    public final void run() {
        destroyed = false;
        exitRequested = false;
        initCanvas();

        TextFont startingFont = null;

        try {
            // If font "3" cannot be loaded, the first text font is used.
            startingFont = TextFont.load("3", "3");
        } catch (Exception e) {
            startingFont = textFonts[0];
        }

        DeviceHelper.init(this, startingFont);

        extraBonus = DeviceHelper.resolvePauseFlag(extraBonus);

        // If no support don't even run
        if (DeviceHelper.isUnsupported()) {
            // An unsupported device exits before any data is loaded.
            NET_Lizard.exit();
            return;
        }

        if (message == null) {
            message = DeviceHelper.readMessage();
        }

        hasNetAccess = DeviceHelper.checkNetAccess();

        Saver.init(this, GameUtil.fonts[fontIndex]);
        releaseGraphics();
        initLogo();

        if (exitRequested) {
            return;
        }
        loadGameData();
        boolean hasSplashScreen = waitForIntro();

        runSplashScreen();
        if (hasSplashScreen) {
            runResultLoop();
        }

        if (visible) {
            runIntroLoop();
        }
        coverImage = null;
        buttonImages2 = null;

        stopGame();
        inMenu = true;

        while (!exitRequested) {
            if (inMenu) {
                layoutMode = 1;
                runMenu();
            } else if (endFlag) {
                layoutMode = 1;
                runMenuLoop();
            }

            layoutMode = 2;

            while (gameRunning) {
                if (extraBonus && DeviceHelper.isInterrupted(inMenu)) {
                    resetRenderFlags();
                    nextScreen = 0;
                    gameRunning = false;
                    inMenu = true;
                    break;
                }

                // While suspended, only repaints run, about every 7 ms, and no game update
                // happens.
                if (DeviceHelper.isSuspended()) {
                    repaint();
                    serviceRepaints();

                    try {
                        Thread.sleep(7);
                    } catch (Exception e) {}

                    continue;
                }

                frameStart = System.currentTimeMillis();

                handleKeyAction();

                if (keyReleased) {
                    nextScreen = 0;
                    keyReleased = false;
                }

                if (gameRunning == false) {
                    break;
                }

                // A skipped frame goes straight to the next pass without update, timing or sleep.
                if (DeviceHelper.skipFrame()) {
                    continue;
                }

                updateTick();

                tickStart = System.currentTimeMillis();
                lastRenderMs = tickStart - frameStart;

                waitFrame();

                tickEnd = System.currentTimeMillis();
                lastUpdateMs = tickEnd - tickStart;
                frameElapsed = tickEnd - frameStart;

                // frameElapsed is measured before this 7 ms sleep. The padding below therefore
                // comes on top of it: with a 50 ms limit and 30 ms of work, the thread sleeps 7 +
                // 20 ms more.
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

    private static void runMenuLoop() {
        boolean menuOpen = true;

        endFlag = true;
        nextScreen = 0;

        resetRenderFlags();
        overlayVisible = false;

        menuData[1][2] = engineActive ? (volumeLevel / 10) : 0;
        menuData[18][2] = hardMode != false ? 0 : 1;
        menuData[20][2] = difficulty;

        if (visible == false) {
            menuData[13] = removeIndex(menuData[13], 1);
        }

        if (isFirstRun == false) {
            menuData[13] = removeIndex(menuData[13], 18);
        }

        menuData[0] = removeIndex(menuData[0], 14);

        int nLineHgt = textFonts[fontIndex].getHeight();

        int itemHeight;
        int nXOffsetJustified;

        // A positive cellHeights[0] fixes the item height with no indent. Otherwise items are two
        // lines high, indented by a quarter of that.
        if (cellHeights[0] > 0) {
            itemHeight = cellHeights[0];
            nXOffsetJustified = 0;
        } else {
            itemHeight = nLineHgt + nLineHgt;
            nXOffsetJustified = itemHeight >> 2;
        }

        // Menu width is clamped to between half and all of the screen. With screen 240, panel 80
        // and padding 8, 96 becomes 120.
        int menuWidth = panelWidth + (padding << 1);

        if (menuWidth > screenWidth) {
            menuWidth = screenWidth;
        } else if (menuWidth < (screenWidth >> 1)) {
            menuWidth = (screenWidth >> 1);
        }

        int menuX = centerX - (menuWidth >> 1);
        int barHeight = GameUtil.barHeight + 2;
        int menuHeight;
        int menuY;

        // Softkey layout 3 leaves out bottomPad when sizing the menu.
        switch (softkeyLayout) {
            case 3:
                menuHeight = screenHeight - (barHeight << 1);
                menuY = centerY - (menuHeight >> 1);
                break;

            default:
                menuHeight = screenHeight - bottomPad - (barHeight << 1);
                menuY = centerY - (menuHeight >> 1);
                break;
        }

        GameUtil.openMenu(menuData, labels[2], menuX, menuY, menuWidth, menuHeight, itemHeight, nXOffsetJustified, true);

        // Handles exactly one menu selection
        while (menuOpen) {
            // The loop handles exactly one choice, because menuOpen is cleared before the switch.
            // Any choice other than 4 and 5 resumes the game.
            int choice = GameUtil.pollMenu();
            menuOpen = false;
            switch (choice) {
                case 3: {
                    gameRunning = true;
                    finishStage();
                    break;
                }

                case 4: {
                    showInfoScreen();
                    break;
                }

                // Both records are saved before leaving the main loop; the options record is saved
                // last.
                case 5: {
                    stopGame();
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

        endFlag = false;
        nextScreen = 0;
    }

    public static void drawFrame()
    {
	repaintNeeded = true;

	byte savedLayoutMode = layoutMode;
	// Mode 12 routes painting to the text page. The caller's mode is restored afterwards.
	layoutMode = (12);
		
	int left = 0;
	int top = headerHeight;
	// The text area starts at least two font lines below the top.
	if( top < (textFonts[fontIndex].getHeight() << 1) )
	{
		top = (textFonts[fontIndex].getHeight() << 1);
	}
	int width = screenWidth - left;
	int height = screenHeight - top - bottomPad;
	
	GameUtil.showTextPage(GameUtil.resolveTexts(spriteWidths), 0, top, width, height, true, false, true, 0x100, true, false);
	GameUtil.runTextPage();
	// Page flag 1 turns on the timing read-out, and flag 2 sets isLoading.
	if( GameUtil.pageFlags[1] )
		ready = true;
	if( GameUtil.pageFlags[2] )
		isLoading = true;

	GameUtil.closeTextPage();
		
	// Restore level state
	layoutMode = savedLayoutMode;

	repaintNeeded = false;
    }
	
	
	private static void sendKey(int keyCode, boolean usePending)
	{
		if (engineActive && !soundReady)
		{
			// The player is created lazily, with the game stopped first.
			if (Loader.player == null)
			{
				
				stopGame();
				
				Loader.init(NET_Lizard.MAIN_MIDLET);
			}
			
			// usePending replaces the given code with pendingLevel.
			if (usePending)
			{
				keyCode = pendingLevel;
			}
			
			Loader.play(keyCode);
		}
	}
    
}
