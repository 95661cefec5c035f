import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static int[][] intTables;
    public static int stateValue;
    public static byte fontIndex;
    public static byte cursorBank;
    public static boolean fullscreenOk;
    public static boolean loadFailed;
    public static boolean visible = true;
    public static boolean finished;
    public static boolean enabled = true;
    public static int selectedIndex;
    public static int scrollOffset;
    public static int buttonIndex;
    public static int counterValue;
    public static Image[] arrowImages;
    public static Image[] arrowImages2;
    public static String[] achievementTitles;
    public static int lineCount;
    public static Image[] bgImages;
    public static boolean busy;
    public static boolean debugMode;
    public static boolean paintLocked;
    public static int blinkTimer;
    public static int barHeight2;
    public static int tickCounter;
    public static int countdown;
    public static int bottomOffset;
    public static int[] titleOffsets;
    public static int[] blinkState;
    public static boolean compactMode;
    public static int focusIndex;
    public static int menuCursor;
    public static int iconPad;
    public static int padding;
    public static TextFont[] fonts;
    public static int panelHeight2;
    public static int textTotal;
    private static int screenHeight;
    private static int centerY;
    public static int playerCount;
    public static Image hiscoreImage;
    public static int barPadding;
    public static int iconIndex;
    public static boolean headerHidden;
    public static int nextScreen;
    public static int savedLevel;
    public static int[] carSizes;
    public static Image[] iconImages;
    public static int bufferSize;
    public static Image[] buttonImages;
    public static int[] cellHeights;
    public static int[] cellWidths;
    public static int titleFontIndex2;
    public static Image bottomImage;
    public static Image coverImage;
    public static Image[] titleImages;
    public static int margin;
    public static Image cornerImage;
    public static Image cursorImage2;
    public static int cursorHeight;
    public static int cursorWidth;
    public static Image[] frameImages;
    public static int knpHeight;
    public static int knpWidth;
    public static String[] optionLabels;
    public static int labelWidth;
    public static String[] menuLabels;
    public static int bottomPad;
    public static String[][] labels;
    public static String[][] subMenuText;
    public static int[] gapHeights;
    public static Image backgroundImage2;
    public static boolean choiceMade;
    public static boolean actionPending;
    public static int iconGap;
    private static int screenWidth;
    private static int centerX;
    public static int pageHeight;

    private static void drawTextLines(final Graphics g) {

        if (!busy) {
            return;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        fillRect(g, 0, (screenHeight - panelHeight2) + UiUtil.fixedToInt(pageHeight), screenWidth, panelHeight2, 0, 0x99);
        final int iconH = fonts[cursorBank].getHeight();
        final int lineGap = fonts[cursorBank].lineSpacing;
        int x = margin;
        final int centerLineY = screenHeight - (panelHeight2 >> 1) + UiUtil.fixedToInt(pageHeight);

        // slide the panel back into place
        if (pageHeight > 0) {
            pageHeight -= UiUtil.easeStep(pageHeight, 2);
            if (pageHeight > -UiUtil.fixedUnit && pageHeight < UiUtil.fixedUnit) {
                pageHeight = 0;
            }
        }

        if ((bgImages != null) && (bgImages[iconIndex] != null)) {
            g.drawImage(bgImages[iconIndex], x + (iconGap >> 1), centerLineY, Graphics.HCENTER | Graphics.VCENTER);
            x += iconGap + margin;
        }

        // Centres a block of textTotal pixels on the panel. Each line is VCENTER-anchored, so the
        // first centre is half a line below the block top.
        int y = centerLineY - (textTotal >> 1) + (iconH >> 1);
        for (int i = 0; i < lineCount; i++) {
            // achievementTitles must hold at least lineCount entries.
            fonts[cursorBank].drawString(g, achievementTitles[i], x, y, Graphics.LEFT | Graphics.VCENTER);
            y += iconH + lineGap;
        }
    }

    private static void drawScore2(final Graphics g) {

        final int ipsoIndex = cursorBank;
        final String pisteet = "" + playerCount;
        final String high = "" + savedLevel;
        final int a = textWidthFor(pisteet, 0);
        final int height = fonts[ipsoIndex].getHeight();
        final int b = barPadding;
        int x = b;
        int y = b - UiUtil.fixedToInt(barHeight2);

        // The label slides in from above while barHeight2 eases to zero. This frame's y was taken
        // before the step.
        if (barHeight2 > 0) {
            barHeight2 -= UiUtil.easeStep(barHeight2, 3);
            if (barHeight2 > -UiUtil.fixedUnit && barHeight2 < UiUtil.fixedUnit) {
                barHeight2 = 0;
            }
        }

        if (hiscoreImage != null) {
            g.drawImage(hiscoreImage, x, y, Graphics.LEFT | Graphics.TOP);
            y += hiscoreImage.getHeight() + b;
        } else {
            fonts[ipsoIndex].drawString(g, labels[5][0], x, y + (height >> 1), Graphics.LEFT | Graphics.VCENTER);
            y += height + b;
        }

        drawNumberText(g, 1, high, x, y, Graphics.LEFT | Graphics.TOP);
        // Right-aligned using the width in number font 0, the font the score is drawn with.
        x = screenWidth - a - b;
        y = b;

        // the score blinks while the timer runs
        boolean draw;
        if (blinkTimer == 0) {
            draw = true;
        } else {
            draw = (blinkTimer % 8) > 4;
            blinkTimer--;
        }

        if (draw) {
            drawNumberText(g, 0, pisteet, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    public static void drawSides(final Graphics arg) {
        if (iconImages == null) {
            return;
        }
        arg.setClip(0, 0, screenWidth, screenHeight);
        // Drawn from index 2 down, so image 0 ends up on top.
        for (int i = 2; 0 <= i; i--) {
            if (iconImages[i] == null) {
                continue;
            }

            int imgW = iconImages[i].getWidth();
            int imgH = iconImages[i].getHeight();
            int x = 0;
            // About 69% of the height: with 320, 320 - 80 - 20 = 220.
            int y = screenHeight - (screenHeight >> 2) - (screenHeight >> 4);

            switch (i) {
                case 0:
                    // HCENTER anchors: image 0 is centred on the left edge and images 1 and 2 near
                    // the right edge. Their fixed-point carSizes push them further off screen.
                    x = 0 - UiUtil.fixedToInt(carSizes[i]);
                    y += 5;
                    break;

                case 1:
                    x = screenWidth + UiUtil.fixedToInt(carSizes[i]);
                    break;

                case 2:
                    x = screenWidth + UiUtil.fixedToInt(carSizes[i]) - (imgW >> 1);
                    break;

                default:
                    break;
            }

            arg.drawImage(iconImages[i], x, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void drawBackground(final Graphics arg) {
        if (backgroundImage2 == null) {
            return;
        }
        arg.drawImage(backgroundImage2, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    public static void drawCaptionButton(final Graphics arg, final String v, final int i, final int x, final int y, final int w, final int h) {
        if (!hasMenuImages()) {
            return;
        }

        int cl = arg.getClipX();
        int ct = arg.getClipY();
        int cw = arg.getClipWidth();
        int ch = arg.getClipHeight();

        final int X = x;
        final int W = w;
        final int imgW = cellWidths[0];
        final int imgH = cellHeights[0];

        // the strip image holds one row per frame
        int H = 0;
        for (int i2 = 0; i2 < i; i2++) {
            H += imgH;
        }

        final int top = y - (imgH >> 1);

        if (isInClip(arg, X, top, imgW, imgH, cl, ct, cw, ch)) {
            // The strip is three tiles wide: left cap, middle fill and right cap. Drawing at x
            // shows the left cap in the first tile slot.
            arg.drawImage(buttonImages[0], x, top - H, Graphics.LEFT | Graphics.TOP);
        }

        // Middle tiles fill from after the left cap up to the right cap. The last one is trimmed
        // to end - cx so it does not overlap the cap.
        int end = X + W - imgW;
        for (int cx = X + imgW; cx < end; cx += imgW) {
            if (isInClip(arg, cx, top, (imgW < end - cx ? imgW : end - cx), imgH, cl, ct, cw, ch)) {
                // Drawing at cx - imgW puts the middle tile under the slot. With imgW 8 and cx 20,
                // the image starts at 12, so image columns 8 to 15 land in 20 to 27.
                arg.drawImage(buttonImages[0], cx - imgW, top - H, Graphics.LEFT | Graphics.TOP);
            }
        }

        if (isInClip(arg, end, top, imgW, imgH, cl, ct, cw, ch)) {
            // Drawing at end - 2 * imgW puts the right cap, image columns 2*imgW to 3*imgW, in the
            // last slot.
            arg.drawImage(buttonImages[0], end - (imgW << 1), top - H, Graphics.LEFT | Graphics.TOP);
        }

        final int half = padding >> 1;
        final int x2 = x + half;
        final int w2 = w - (half << 1);
        final int r = UiUtil.textFontIndex;

        isInClip(arg, x2, top, w2, h, cl, ct, cw, ch);
        UiUtil.drawScrollingText(arg, fonts[r], v, x2, top, w2, h, i > 0, x2, top + (h >> 1), Graphics.LEFT | Graphics.VCENTER);

        // Restores the clip saved on entry, because the isInClip calls above may leave a narrower
        // one.
        arg.setClip(cl, ct, cw, ch);
    }

    public static void drawCellRow(final Graphics arg, final int x, int y) {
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

        arg.setClip(cx, cy, cw, ch);
        arg.drawImage(buttonImages[1], cx, cy, Graphics.LEFT | Graphics.TOP);
        y = y + ch;

        while (y < screenHeight) {
            arg.setClip(cx, y, cw, ch);
            // Later cells draw the image one cell higher, so its second row repeats down to the
            // screen bottom under a first-row head. The column ends at x. The clip is left at the
            // last cell.
            arg.drawImage(buttonImages[1], cx, y - ch, Graphics.LEFT | Graphics.TOP);
            y = y + ch;
        }
    }

    public static void drawBottomBar(final Graphics arg) {

        if (compactMode) {
            return;
        }

        if (bottomImage == null) {
            return;
        }

        arg.setClip(0, 0, screenWidth, screenHeight);
        int barH = 0;

        // Bar height is bottomPad when set. Otherwise it is the font height plus iconPad on both
        // sides, but never less than the image.
        if (bottomPad > 0) {
            barH = bottomPad;
        } else {
            barH = fonts[cursorBank].getHeight() + (iconPad << 1);
            if (barH < bottomImage.getHeight()) {
                barH = bottomImage.getHeight();
            }
        }

        final int bx = screenWidth >> 1;
        // bottomOffset is fixed point and slides the bar down from its resting place.
        final int by = (screenHeight - (barH >> 1)) + UiUtil.fixedToInt(bottomOffset);

        arg.drawImage(bottomImage, bx, by, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void fillPanel(final Graphics arg, final int x, final int y, final int w, final int h, final int color) {
        // The panel clip stays set after return, and the cover and title images are cut to it.
        arg.setClip(x, y, w, h);
        arg.setColor(color);
        arg.fillRect(x, y, w, h);

        if (coverImage != null) {
            arg.drawImage(coverImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        drawPanelImages(arg, 0, true);

    }

    public static void drawPanelImages(final Graphics arg, final int y, final boolean alt) {
        if (titleImages == null) {
            return;
        }
        if ((titleImages[0] == null) || (titleImages[1] == null)) {
            return;
        }

        final int letter1W = titleImages[0].getWidth();
        final int letter2W = titleImages[1].getWidth();
        final int letter1H = titleImages[0].getHeight();
        final int letter2H = titleImages[1].getHeight();
        final int listH = listHeight();
        // Centres the pair. With width 240 and halves 100 and 80, baseX is 30 and they meet at mid
        // 130.
        final int baseX = (screenWidth - (letter1W + letter2W)) >> 1;
        final int mid = baseX + letter1W;

        if (alt) {
            if (titleImages[2] != null) {
                arg.drawImage(titleImages[2], centerX, y + (listH >> 1) - UiUtil.fixedToInt(titleOffsets[2]), Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        // wide screens show both halves side by side, narrow ones in opposite corners
        if (screenWidth >= iconsWidth()) {
            arg.drawImage(titleImages[0], mid - UiUtil.fixedToInt(titleOffsets[0]), y + (listH >> 1), Graphics.RIGHT | Graphics.VCENTER);
            arg.drawImage(titleImages[1], mid + UiUtil.fixedToInt(titleOffsets[1]), y + (listH >> 1), Graphics.LEFT | Graphics.VCENTER);
        } else {
            // Narrow layout puts image 0 at the top left and image 1 at the bottom right of the
            // list area. Offsets push each outwards.
            arg.drawImage(titleImages[0], 0 - UiUtil.fixedToInt(titleOffsets[0]), y, Graphics.LEFT | Graphics.TOP);
            arg.drawImage(titleImages[1], screenWidth + UiUtil.fixedToInt(titleOffsets[1]), y + listH - letter2H, Graphics.RIGHT | Graphics.TOP);
        }

    }

    private static void drawCornerButton(final Graphics arg) {
        if (compactMode) {
            return;
        }
        if (busy || paintLocked || debugMode) {
            return;
        }

        int w = 0;
        int h = 0;

        if (cornerImage != null) {
            w = cornerImage.getWidth();
            h = cornerImage.getHeight();
            // The bottom-right anchor sits half the image size in from the corner. The hit area
            // below is doubled so it reaches the screen edges. A 20x20 image on a 240 wide screen
            // spans 210 to 230, with hits taken from 200 to 240.
            arg.drawImage(cornerImage, screenWidth - (w >> 1), screenHeight - (h >> 1), Graphics.RIGHT | Graphics.BOTTOM);
            w = w << 1;
            h = h << 1;
        } else {
            final int side = screenWidth < screenHeight ? screenWidth : screenHeight;
            // Without an image, the hit area is an eighth of the shorter side.
            w = side >> 3;
            h = side >> 3;
        }

        int x = screenWidth - w;
        int y = screenHeight - h;

        if (isHoldIn(x, y, w, h)) {
            // A hold only marks blinkState[2]. A click moves to screen 22.
            blinkState[2] = -1;
        }

        if (isClickIn(x, y, w, h)) {
            nextScreen = 22;
            actionPending = true;
        }
    }

    private static void drawTextMenu(final Graphics arg) {

        // Negative tickCounter hides the box. From 0 to 5 the box shows without text.
        if (tickCounter < 0) {
            return;
        }

        int sfi = titleFontIndex2;
        int fh = fonts[sfi].getHeight();
        final int fillH = UiUtil.messageLines.length;
        // Half-line gaps above, between and below the lines. With fh 16 and 3 lines: 4 * 8 + 48 =
        // 80.
        int listH = fillH + 1;
        int half = fh >> 1;
        listH *= half;
        listH += fh * fillH;
        int bY = 0;

        if (bottomPad > 0) {
            // The box bottom sits bottomPad * 2 above the screen bottom, or a quarter screen when
            // bottomPad is unset.
            bY = bottomPad << 1;
        } else {
            bY = screenHeight >> 2;
        }

        bY = screenHeight - bY - listH;
        fillRect(arg, 0, bY, screenWidth, listH, 0x000000, 0xC0);
        bY += half + (fh >> 1);

        if (tickCounter > 5) {
            for (int i = 0; i < fillH; i++) {
                fonts[sfi].drawString(arg, UiUtil.messageLines[i], screenWidth >> 1, bY, Graphics.HCENTER | Graphics.VCENTER);
                bY += fh + half;
            }
        }

        if (tickCounter > 20) {
            tickCounter = 0;
        }

    }

    private static void drawCursor(final Graphics arg2, final int i, final int X, final int Y) {

        if (cursorImage2 == null) {
            return;
        }

        // The cursor image is a horizontal strip of frames cursorWidth apart, and frame i is
        // shifted into the clip. Afterwards the clip is the full screen, not the caller's.
        int H = 0;
        for (int i2 = 0; i2 < i; i2++) {
            H += cursorWidth;
        }

        int x = X - (cursorWidth >> 1);
        int y = Y - (cursorHeight >> 1);
        arg2.setClip(x, y, cursorWidth, cursorHeight);
        arg2.drawImage(cursorImage2, x - H, y, Graphics.LEFT | Graphics.TOP);
        arg2.setClip(0, 0, screenWidth, screenHeight);
    }

    public static int drawOptionButton(final Graphics arg, int x, final int y, final int w, final int h, final boolean sel) {
        return drawImageButton(arg, (frameImages == null ? null : frameImages[(sel ? 1 : 0)]), knpWidth, knpHeight, x, y, w, h, sel);
    }

    public static int drawImageButton(final Graphics arg, final Image b1, final int imgClipW, final int imgClipH, final int x, final int y, int w, int h, final boolean sel) {
        final int cl = arg.getClipX();
        final int ct = arg.getClipY();
        final int cw = arg.getClipWidth();
        final int ch = arg.getClipHeight();

        // The button is never narrower than its two caps. With imgClipW 10 and w 15, w becomes 20,
        // and that widened width is returned.
        if (w < (imgClipW << 1)) {
            w = (imgClipW << 1);
        }

        if (b1 != null) {
            if (imgClipH > 0) {
                // With an image the height is the image row height, whatever h was passed.
                h = imgClipH;
            }
        }

        final int x1 = x - (w >> 1);
        final int x2 = x + (w >> 1);
        final int y1 = y - (h >> 1);
        final int y2 = y + (h >> 1);

        isInClip(arg, x1, y1, w, h, cl, ct, cw, ch);

        if (b1 != null) {

            if (isInClip(arg, x1, y1, imgClipW, imgClipH, cl, ct, cw, ch)) {
                arg.drawImage(b1, x1, y1, Graphics.LEFT | Graphics.TOP);
            }

            int start = x1 + imgClipW;
            int end = x2 - imgClipW;

            if (isInClip(arg, end, y1, imgClipW, imgClipH, cl, ct, cw, ch)) {
                // Right cap is drawn before the middle tiles. The middle loop stops at end, so the
                // two never overlap.
                arg.drawImage(b1, end - (imgClipW << 1), y1, Graphics.LEFT | Graphics.TOP);
            }

            int a;
            int cx = start;
            while (cx < end) {
                a = (end - cx < imgClipW ? end - cx : imgClipW);
                if (isInClip(arg, cx, y1, a, imgClipH, cl, ct, cw, ch)) {
                    arg.drawImage(b1, cx - imgClipW, y1, Graphics.LEFT | Graphics.TOP);
                }
                cx = cx + imgClipW;
            }

        } else {
            if (isInClip(arg, x1, y1, w, h, cl, ct, cw, ch)) {
                // Fallback look: black under a white rect one pixel smaller, then the fill inset
                // again. This leaves a white top and left edge and a black right and bottom edge.
                arg.setColor(0x000000);
                arg.fillRect(x1, y1, x2 - x1, y2 - y1);
                arg.setColor(0xFFFFFF);
                arg.fillRect(x1, y1, x2 - x1 - 1, y2 - y1 - 1);

                int c;
                if (sel) {
                    c = 0xCB8F00;
                } else {
                    c = 0x007CD5;
                }

                arg.setColor(c);
                arg.fillRect(x1 + 1, y1 + 1, x2 - x1 - 2 - 1, y2 - y1 - 2 - 1);
            }

        }

        arg.setClip(cl, ct, cw, ch);
        return w;
    }

    /**
     * Vertical twin of drawImageButton. Height is at least two caps, width is the image width, and
     * tiles stack downwards. The clip is replaced outright, not intersected with the caller's, and
     * restored at the end.
     */
    public static int drawFrameButton(final Graphics arg, final Image b1, final int imgClipW, final int imgClipH, final int x, final int y, int w, int h, final boolean sel) {
        final int cl = arg.getClipX();
        final int ct = arg.getClipY();
        final int cw = arg.getClipWidth();
        final int ch = arg.getClipHeight();

        isInClip(arg, 0, 0, screenWidth, screenHeight, cl, ct, cw, ch);

        if (h < (imgClipH << 1)) {
            h = (imgClipH << 1);
        }

        if (b1 != null) {
            if (imgClipW > 0) {
                w = imgClipW;
            }
        }

        final int x1 = x - (w >> 1);
        final int x2 = x + (w >> 1);
        final int y1 = y - (h >> 1);
        final int y2 = y + (h >> 1);

        if (b1 != null) {
            arg.setClip(x1, y1, imgClipW, imgClipH);
            arg.drawImage(b1, x1, y1, Graphics.LEFT | Graphics.TOP);

            int start = y1 + imgClipH;
            int end = y2 - imgClipH;

            arg.setClip(x1, end, imgClipW, imgClipH);
            arg.drawImage(b1, x1, end - (imgClipH << 1), Graphics.LEFT | Graphics.TOP);

            int a;
            int cy = start;
            while (cy < end) {
                a = (end - cy < imgClipH ? end - cy : imgClipH);
                arg.setClip(x1, cy, imgClipW, a);
                arg.drawImage(b1, x1, cy - imgClipH, Graphics.LEFT | Graphics.TOP);
                cy = cy + imgClipH;
            }

        } else {
            if (sel) {
                arg.setColor(0x0000FF);
                arg.fillRect(x1, y1, x2 - x1, y2 - y1);
            } else {
                arg.setColor(0xFFFFFF);
                arg.fillRect(x1, y1, x2 - x1, y2 - y1);
                arg.setColor(0x0000FF);
                arg.drawRect(x1, y1, x2 - x1 - 1, y2 - y1 - 1);
                // Two outlines give a two-pixel border, the outer one lying one pixel outside the
                // button rect.
                arg.drawRect(x1 - 1, y1 - 1, x2 - x1 + 1, y2 - y1 + 1);
            }
        }

        arg.setClip(cl, ct, cw, ch);
        return w;
    }

    private static void drawMainMenu(final Graphics arg) {
        arg.setClip(0, 0, screenWidth, screenHeight);
        fillRect(arg, 0, 0, screenWidth, screenHeight, 0x000000, 0x80);

        // gap_y is a quarter of the height left after the button and both text groups.
        int gap_y = (screenHeight - knpHeight - gapHeights[0] - gapHeights[1]) >> 2;
        int y = gap_y;
        y += knpHeight >> 1;
        // fall back to the other font when this one has no glyphs
        final byte s = fonts[fontIndex].glyphs != null ? fontIndex : cursorBank;

        String msgPainettu = "" + getPhase();
        int w = fonts[cursorBank].stringWidth(msgPainettu) + (padding << 1);

        // The phase button is at least half the screen wide.
        if (w < centerX) {
            w = centerX;
        }

        int h = fonts[cursorBank].getHeight();
        drawOptionButton(arg, centerX, y, w, h, false);
        fonts[cursorBank].drawString(arg, msgPainettu, centerX, y, Graphics.HCENTER | Graphics.VCENTER);

        int zy = y + ((knpHeight + h) >> 1);

        if (subMenuText == null) {
            return;
        }

        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                // The second group is set off by two extra gaps. Lines advance by the cursorBank
                // font height even when drawn in font s.
                zy += (gap_y << 1);
            }
            if (subMenuText[i] == null) {
                continue;
            }
            for (int j = 0; j < subMenuText[i].length; j++) {
                fonts[s].drawString(arg, subMenuText[i][j], centerX, zy, Graphics.HCENTER | Graphics.VCENTER);
                zy = zy + h;
            }
        }

        // The left half of the screen picks screen 21 and the right half screen 22.
        if (isClickIn(0, 0, centerX, screenHeight)) {
            nextScreen = 21;
            choiceMade = true;
        }

        if (isClickIn(centerX, 0, centerX, screenHeight)) {
            nextScreen = 22;
            choiceMade = true;
        }

        drawSideButtons(arg, 0, 1);
    }

    private static void drawOptions(final Graphics arg) {
        // Options show only in debugMode, after the countdown has run out.
        if (!debugMode) {
            return;
        }

        if (countdown > 0) {
            return;
        }

        fillRect(arg, 0, 0, screenWidth, screenHeight, 0x007CD5, 0x80);

        int fontIdx = resolveTab(fontIndex);
        final int h = fonts[fontIdx].getHeight();
        int menuh = 0;
        int fh = (headerHidden ? 0 : knpHeight);
        int listGap = 0;

        // Without frame images, header space is always kept and buttons are spaced a quarter of
        // their height apart.
        if ((frameImages == null) || (frameImages[0] == null)) {
            fh = knpHeight;
            listGap = knpHeight >> 2;
        }

        for (int i = 0; i < buttonIndex; i++) {
            menuh += h;
        }

        menuh += fh;

        for (int i = 0; i < scrollOffset; i++) {
            menuh += knpHeight + listGap;
        }

        int y = (screenHeight - menuh) >> 1;
        int y2 = y;

        int x = centerX;
        y2 += h >> 1;
        for (int i = 0; i < buttonIndex; i++) {
            fonts[fontIdx].drawString(arg, menuLabels[i], x, y2, Graphics.HCENTER | Graphics.VCENTER);
            y2 = y2 + h;
        }

        y = y2 - (h >> 1);
        y2 = y + fh + (knpHeight >> 1);

        int ejixx2 = 0;
        int sd = fonts[fontIdx].stringWidth("0");
        // Width is the shorter screen side less two digit widths. It widens to labelWidth only
        // when that still leaves the margins on screen.
        ejixx2 = (screenWidth < screenHeight ? screenWidth : screenHeight) - (sd << 1);

        if (ejixx2 < labelWidth) {
            if (labelWidth + (sd << 1) <= screenWidth) {
                ejixx2 = labelWidth;
            }
        }

        int leveys = ejixx2 - (padding << 1);
        // Shift binds more loosely than minus, so this is (screenWidth - leveys) >> 1, the left
        // edge that centres the text area.
        int ejixx1 = screenWidth - leveys >> 1;

        for (int i = 0; i < scrollOffset; i++) {
            if (isTouchDownIn(sd, y2 - (knpHeight >> 1), ejixx2, knpHeight)) {
                actionPending = true;
                menuCursor = i;
                nextScreen = 53;
            }
            drawOptionButton(arg, centerX, y2, ejixx2, knpHeight, menuCursor == i);
            UiUtil.drawScrollingText(arg, fonts[fontIdx], optionLabels[i], ejixx1, y2 - (knpHeight >> 1), leveys, knpHeight, menuCursor == i, centerX, y2, Graphics.HCENTER | Graphics.VCENTER);
            y2 = y2 + knpHeight + listGap;
        }

        drawSideButtons(arg, 0, -1);
    }

    private static void drawSubMenu(final Graphics arg) {

        int fontIdx = resolveTab(fontIndex);
        // Rows are twice the font height, spaced a quarter row apart. With a 12 pixel font and 3
        // items: 3 * (24 + 6) - 6 = 84.
        int h = fonts[fontIdx].getHeight() << 1;
        int gap = (h >> 2);

        int menuh = -gap;
        for (int i = bufferSize - 1; i >= 0; i--) {
            menuh += h + gap;
        }

        int y = centerY - (menuh >> 1);
        int y2 = y + (h >> 1);
        int mc = 0;
        int ejixx2 = 0;

        for (int i = 0; i < bufferSize; i++) {
            ejixx2 = fonts[fontIdx].stringWidth(labels[12][i]);
            if (mc < ejixx2) {
                mc = ejixx2;
            }
        }

        final int sd = fonts[fontIdx].stringWidth("0");
        // Width is the widest label plus one digit width on each side.
        ejixx2 = mc + (sd << 1);

        final int interx = centerX - (ejixx2 >> 1);

        for (int i = 0; i < bufferSize; i++) {
            drawOptionButton(arg, centerX, y2, ejixx2, h, focusIndex == i);
            fonts[fontIdx].drawString(arg, labels[12][i], centerX, y2, Graphics.HCENTER | Graphics.VCENTER);

            // Items from selectedIndex on get an arrow left of the button.
            if (i >= selectedIndex) {
                if (arrowImages2 != null) {
                    if (arrowImages2[1] != null) {
                        arg.drawImage(arrowImages2[1], interx - sd, y2, Graphics.RIGHT | Graphics.VCENTER);
                    }
                }
            }

            if (isClickIn(interx, y2 - (h >> 1), ejixx2, h)) {
                focusIndex = i;
                nextScreen = 53;
                actionPending = true;
            }

            y2 = y2 + h + gap;
        }

    }
}
