/*
 * Runs a menu screen stacked as a title band, a scene image area, a bar of text tabs or six icons,
 * a scrollable wrapped text area and a footer with two labels. In state 0 handleKey moves along
 * the bar and scrolls the text, and key 0 opens the selected class's drop-down list (state 1)
 * where drawBar last recorded the cursor. Inside the list, keys move between items and key 0
 * returns the class and the item's value. paint redraws only the sections flagged dirty unless a
 * full redraw is requested. Row 6 is a scratch list that filterItems, showPending and showInfo
 * fill and open.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// OptionMenu: a row of class tabs (or icons) with drop-down item lists,
// a scene image area and a scrollable text area.
public final class OptionMenu {

    /**
     * Captions drawn at the two ends of the footer band; emptyMessage goes to the text area when
     * filterItems finds nothing.
     */
    public static String leftLabel;
    public static String rightLabel;
    public static String emptyMessage;

    private int classCount;
    /**
     * Running sums of tab widths: entry i is the left offset of class i and entry classCount is
     * the total, so a tab's width is the difference of neighbouring entries.
     */
    private int[] classOffsets;
    private int[] itemCounts;
    /**
     * Widest label per class plus one pixel, kept by addItem and removeItem and merged into row 6
     * by filterItems.
     */
    private int[] columnWidths;
    private int[][] itemValues;
    private static String[][] itemLabels;
    private static String[] classNames;

    public static StringBuffer[] textLines;
    private boolean iconMode = false;

    /**
     * Height of the tab or icon bar, set on each paint from the font or from the first icon's
     * height.
     */
    private int barHeight;
    public static GameCanvas renderer;

    private boolean overlayVisible;
    private int overlayX;
    private int overlayY;
    private Image overlayImage;

    private int width;
    private int height;
    private int slotWidth;
    private int slotHeight;
    String title;
    private Image sceneImage;
    private int imageCount = 0;
    private Image[] iconImages;
    private int contentWidth;

    /**
     * Used for the bar's scroll margins and the text scroll bar, and as the height of the
     * drop-down list's top and bottom strips.
     */
    private int scrollBarWidth = 8;

    private int firstVisibleClass;
    /**
     * Static, so shared by every instance. In text mode it indexes a class tab; in icon mode it
     * indexes one of six icons, 0 to 5.
     */
    static int selectedIndex;
    private int textScrollOffset;
    private int visibleLines;
    /**
     * 0 while the bar has focus, 1 while a drop-down list is open; paint and handleKey branch on
     * it.
     */
    int state;
    private int itemIndex;
    private int currentClass;
    /**
     * Top-left corner of the drop-down, recorded by drawBar under the selected tab or icon and
     * adjusted by drawItemList, filterItems, showPending and showInfo.
     */
    private int cursorX;
    private int cursorY;
    private int scrollOffset;
    boolean dirtyBar;
    boolean dirtyTitle;
    boolean dirtyText;
    boolean dirtyFooter;
    boolean dirtyImage;
    /**
     * One flag per screen section. Each draw method clears its own flag, and paint in state 0
     * draws only the flagged sections.
     */
    boolean dirtyItems;
    private int lineHeight;
    public boolean clearBar;
    boolean fullRedraw;

    /**
     * Static queue filled by queueEntry before showPending copies it into list 6. It holds 32
     * entries, and its count is reset only in the constructor.
     */
    private static String[] pendingLabels;
    private static String pendingTitle;
    private static int[] pendingValues;
    private static int pendingCount;
    private static int pendingTitleWidth;

    public boolean pendingShown;

    String firstLabel;
    String secondLabel;
    public int firstValue;
    public int secondValue;
    public boolean infoShown = false;

    public OptionMenu(int screenWidth, int screenHeight, int slotWidthIn, int slotHeightIn, boolean iconModeIn) {
        width = screenWidth;
        height = screenHeight;
        slotWidth = slotWidthIn;
        slotHeight = slotHeightIn;
        itemCounts = new int[7];
        columnWidths = new int[7];
        pendingLabels = new String[32];
        pendingValues = new int[32];
        iconImages = new Image[8];
        pendingCount = 0;
        iconMode = iconModeIn;
        imageCount = 0;
        reset();
    }

    public final void reset() {
        classNames = null;
        classOffsets = null;
        itemLabels = null;
        itemValues = null;
        GameCanvas.collectGarbage();
        classNames = new String[7];
        // Room for seven class names and their eight running offsets. An eighth addClass fails
        // inside its try block and is reported as a RuntimeException.
        classOffsets = new int[10];
        // There are 16 rows, but only rows 0 to 6 get arrays below; the rest stay null. Each class
        // holds at most 32 items, and scratch list 6 twice that, for filterItems' two classes.
        itemLabels = new String[16][];
        itemValues = new int[16][];
        classOffsets[0] = 0;
        classCount = 0;
        firstVisibleClass = 0;
        contentWidth = 0;
        // selectedIndex is static and is not cleared here, so the bar selection carries over a
        // reset.
        state = 0;
        for (int i = 0; i < 7; i++) {
            itemCounts[i] = 0;
            itemLabels[i] = new String[i == 6 ? 64 : 32];
            itemValues[i] = new int[i == 6 ? 64 : 32];
        }
        dirtyFooter = true;
        dirtyTitle = true;
        dirtyBar = true;
        dirtyImage = true;
        dirtyText = true;
    }

    public final int addClass(String className) {
        try {
            // Each tab is its label width plus 3 pixels. Example: labels 30 and 40 wide give
            // offsets 0, 33 and 76 and contentWidth 76. renderer must be assigned before this
            // call, and any failure is rethrown with the class name.
            int textWidth = renderer.stringWidth(className, 1) + 3;
            classNames[classCount] = className;
            contentWidth += textWidth;
            classOffsets[classCount + 1] = contentWidth;
            columnWidths[classCount] = 0;
            classCount++;
            return classCount - 1;
        } catch (Exception ex) {
            throw new RuntimeException("AddClass failed: " + className);
        }
    }

    public final int addItem(int classIndex, String label, int value) {
        try {
            // Items fill a class in order, up to 32 (64 for row 6). An overflow or a bad class
            // index is rethrown with the arguments. The returned index is the item's position
            // within its class.
            itemLabels[classIndex][itemCounts[classIndex]] = label;
            itemValues[classIndex][itemCounts[classIndex]] = value;
            itemCounts[classIndex]++;
            int textWidth = renderer.stringWidth(label, 1) + 1;
            if (columnWidths[classIndex] < textWidth) {
                columnWidths[classIndex] = textWidth;
            }
            return itemCounts[classIndex] - 1;
        } catch (Exception ex) {
            throw new RuntimeException("AddItem failed: " + classIndex + " " + label + " " + value);
        }
    }

    public final void addImage(Image image) {
        // Room for eight images. Icon mode draws the first six and sizes the bar from the first,
        // so that one must be added before painting.
        iconImages[imageCount] = image;
        imageCount++;
    }

    private void navigate(int key) {
        if (!iconMode) {
            if (key == 4 && selectedIndex < classCount - 1) {
                selectedIndex++;
                // Scrolls the tabs when the newly selected tab's right edge, measured from the
                // first visible tab, passes width minus both margins. Example: width 128 with
                // offsets 0, 40, 80, 120 and 160 over four classes. Moving from 1 to 2 finds 120 -
                // 0 > 112, so firstVisibleClass becomes 1 and the selection goes back to 1. The
                // next press selects 2, since 120 - 40 = 80 fits. When firstVisibleClass reaches
                // the last class, the selection is kept.
                if (contentWidth > width && classOffsets[selectedIndex + 1] - classOffsets[firstVisibleClass] > width - scrollBarWidth * 2) {
                    firstVisibleClass++;
                    if (firstVisibleClass + 1 < classCount) {
                        selectedIndex--;
                    }
                }
            }
            if (key == 3 && selectedIndex > 0) {
                selectedIndex--;
                if (selectedIndex < firstVisibleClass) {
                    firstVisibleClass--;
                }
            }
        } else {
            // Icon mode fixes classCount at 5 and wraps selectedIndex over 0 to 5, one index for
            // each icon drawBar draws.
            classCount = 5;
            if (key == 4) {
                selectedIndex = selectedIndex < classCount ? selectedIndex + 1 : 0;
            }
            if (key == 3) {
                selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : classCount;
            }
        }
        dirtyBar = true;
        if (textLines != null) {
            // The offset can reach textLines.length - visibleLines + 1. drawText shows
            // visibleLines - 1 lines, so the last window ends on the final line. All keys pass
            // through here, so keys 1 and 2 scroll the text while 3 and 4 move the bar.
            if (key == 2 && textScrollOffset <= textLines.length - visibleLines) {
                textScrollOffset++;
            }
            if (key == 1 && textScrollOffset > 0) {
                textScrollOffset--;
            }
            dirtyText = true;
        }
        if (key == 0) {
            // Key 0 opens the class's list at its first item only when the class has items;
            // otherwise the state stays 0.
            if (itemCounts[selectedIndex] != 0) {
                state = 1;
                currentClass = selectedIndex;
                itemIndex = 0;
                scrollOffset = 0;
            }
            dirtyItems = true;
        }
    }

    private void moveCursor(int key) {
        // The rows that fit number (height - 4 * lineHeight) / (lineHeight + 4), and scrolling
        // applies only when all rows together exceed height - 3 * lineHeight. Example: height 160
        // and lineHeight 12 fit 7 rows against a limit of 124. So 10 items (160 pixels) scroll,
        // and moving down to item 7 raises scrollOffset while it is below 10 - 7 = 3.
        int lastItem = itemCounts[currentClass] - 1;
        if (key == 2) {
            if (itemIndex < lastItem) {
                itemIndex++;
                if ((lastItem + 1) * (lineHeight + 4) > height - lineHeight * 3 && itemIndex > (height - lineHeight * 4) / (lineHeight + 4) - 1 & scrollOffset < lastItem + 1 - (height - lineHeight * 4) / (lineHeight + 4)) {
                    scrollOffset++;
                }
            } else {
                // Down from the last item wraps to the first and shows the list from the top.
                itemIndex = 0;
                if (scrollOffset >= 1) {
                    scrollOffset = 0;
                }
                if ((lastItem + 1) * (lineHeight + 4) > height - lineHeight * 3 && itemIndex < scrollOffset) {
                    scrollOffset--;
                }
            }
        }
        if (key == 1) {
            if (itemIndex > 0) {
                itemIndex--;
                if ((lastItem + 1) * (lineHeight + 4) > height - lineHeight * 3 && itemIndex < scrollOffset) {
                    scrollOffset--;
                }
            } else {
                // Up from the first item wraps to the last. In the example above, scrollOffset
                // becomes 9 - 7 = 2, then the check below raises it to 3, showing items 3 to 9.
                scrollOffset = lastItem - (height - lineHeight * 4) / (lineHeight + 4);
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                itemIndex = lastItem;
                if ((lastItem + 1) * (lineHeight + 4) > height - lineHeight * 3 && itemIndex > (height - lineHeight * 4) / (lineHeight + 4) - 1 & scrollOffset < lastItem + 1 - (height - lineHeight * 4) / (lineHeight + 4)) {
                    scrollOffset++;
                }
            }
        }
        // Keys 3, 4 and 0 close the list and mark every section dirty, so the whole bar screen is
        // redrawn. Keys 3 and 4 then also move the bar selection.
        if (key == 4 || key == 3 || key == 0) {
            state = 0;
            dirtyImage = true;
            dirtyText = true;
            dirtyBar = true;
            dirtyFooter = true;
            dirtyTitle = true;
            dirtyItems = true;
            if (key != 0) {
                navigate(key);
            }
        }
    }

    public final int[] handleKey(int key) {
        int[] result = null;
        // Set for every key so that an open list is repainted on the next paint.
        dirtyItems = true;
        switch (state) {
            case 0:
                navigate(key);
                break;

            case 1:
                moveCursor(key);
                // For key 0, moveCursor has already set state 0 but left currentClass and
                // itemIndex unchanged, so this pair is the chosen class and item value. Every
                // other key yields null.
                if (key == 0) {
                    result = new int[2];
                    result[0] = currentClass;
                    result[1] = itemValues[currentClass][itemIndex];
                } else {
                    result = null;
                }
                break;
        }
        return result;
    }

    public final void setTitle(String title) {
        this.title = title;
        dirtyTitle = true;
    }

    public final void setSceneImage(Image image) {
        sceneImage = image;
    }

    public final void setText(String text) {
        try {
            textScrollOffset = 0;
            if (text != null) {
                StringBuffer buffer = new StringBuffer(text);
                // Wrapped with font 1 to the width less the scroll bar, plus one pixel.
                // visibleLines takes from the height the title and footer bands, the image slot,
                // the bar and 2 pixels, and is at least 1. It uses the barHeight from the last
                // paint, which is 0 before any paint. A null text keeps the previous lines but
                // still resets the scroll.
                textLines = renderer.wrapText(buffer, 1, width - scrollBarWidth + 1);
                int fontHeight = GameCanvas.fontHeight(1);
                visibleLines = (height - ((fontHeight + 4) * 2 + slotHeight + barHeight + 2)) / fontHeight + 1;
                if (visibleLines <= 0) {
                    visibleLines = 1;
                }
            }
            dirtyText = true;
        } catch (Exception ex) {
        }
    }

    private void drawHeader(Graphics graphics) {
        graphics.setColor(4733489);
        graphics.fillRect(0, 0, width, lineHeight + 4);
        if (title != null) {
            renderer.drawString(1, graphics, title, width / 2, 2, 1);
        }
        dirtyTitle = false;
    }

    private void drawFooter(Graphics graphics) {
        graphics.setColor(4733489);
        // The band's y reduces to height - lineHeight - 1 and it is lineHeight + 2 high, ending
        // one pixel past the bottom edge; the labels are drawn just inside it.
        graphics.fillRect(0, lineHeight * 2 + 2 + slotHeight + 4 + (height - (lineHeight * 2 + 2 + slotHeight + 3) - lineHeight - 2), width, lineHeight + 2);
        renderer.drawString(1, graphics, leftLabel, 2, height - lineHeight - 1, 0);
        renderer.drawString(1, graphics, rightLabel, width - 1, height - lineHeight - 1, 3);
        dirtyFooter = false;
    }

    public final void setOverlayImage(Image image) {
        overlayImage = image;
        overlayVisible = false;
    }

    public final void setOverlayOffset(int offsetX, int offsetY) {
        // Offsets are in 1/256ths of the slot size: slotWidth 100 with offsetX 128 gives (25600 *
        // 128) >> 16 = 50 pixels. Setting an offset shows the overlay, which setOverlayImage keeps
        // hidden until then.
        overlayX = (slotWidth << 8) * offsetX >> 16;
        overlayY = (slotHeight << 8) * offsetY >> 16;
        dirtyImage = true;
        overlayVisible = true;
    }

    public final void hideOverlay() {
        overlayVisible = false;
        dirtyImage = true;
    }

    private void drawImage(Graphics graphics) {
        graphics.setColor(3417629);
        // The slot under the title band is filled first, then the scene image is centred in it.
        graphics.fillRect(0, lineHeight + 3 + 1, width, slotHeight - 1);
        if (sceneImage != null) {
            graphics.drawImage(sceneImage, (width - sceneImage.getWidth()) / 2, lineHeight + 2 + 2 + (slotHeight - sceneImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        if (overlayImage != null && overlayVisible) {
            // The overlay is placed from sceneImage's size, so a scene image must be set
            // whenever the overlay is visible.
            graphics.drawImage(overlayImage, (width - sceneImage.getWidth()) / 2 + overlayX, lineHeight + 2 + 2 + (slotHeight - sceneImage.getHeight()) / 2 + overlayY, Graphics.TOP | Graphics.LEFT);
        }
        dirtyImage = false;
    }

    private void drawBar(Graphics graphics) {
        if (clearBar) {
            // With clearBar set, the bar area is blacked out and both the bar and text flags are
            // cleared, so drawText draws nothing on this pass.
            graphics.setColor(0);
            graphics.fillRect(0, lineHeight + 2 + slotHeight, width, barHeight + 2);
            dirtyText = false;
            clearBar = false;
            dirtyBar = false;
            return;
        }
        int x;
        int idx;
        if (!iconMode) {
            graphics.setColor(7864320);
            graphics.drawLine(0, lineHeight + 2 + slotHeight, width, lineHeight + 2 + slotHeight);
            graphics.setColor(11141120);
            graphics.fillRect(0, lineHeight + 2 + slotHeight + 1, width, lineHeight + 2);
            graphics.setColor(7864320);
            graphics.drawLine(0, lineHeight * 2 + 2 + slotHeight + 3, width, lineHeight * 2 + 2 + slotHeight + 3);
            // When the tabs are wider than the screen, a left margin of scrollBarWidth with a
            // divider is kept, and a block is painted over the right margin after the tabs.
            if (contentWidth > width) {
                x = scrollBarWidth;
                graphics.drawLine(x, lineHeight + 2 + slotHeight, x, lineHeight * 2 + 2 + slotHeight + 3);
                x += 2;
            } else {
                x = 1;
            }
            for (idx = firstVisibleClass; idx < classCount; idx++) {
                int labelWidth = renderer.stringWidth(classNames[idx], 1);
                if (selectedIndex == idx) {
                    graphics.setColor(16660022);
                    graphics.fillRect(x - 1, lineHeight + 2 + 1 + slotHeight, labelWidth + 2, lineHeight + 2);
                    graphics.setColor(7864320);
                    // The selected tab's left edge and the y just below the bar are recorded as
                    // the place where the drop-down opens.
                    cursorX = x;
                    cursorY = lineHeight + 2 + 1 + slotHeight + lineHeight + 3;
                }
                renderer.drawString(1, graphics, classNames[idx], x, lineHeight + 2 + 1 + slotHeight, 0);
                x += labelWidth + 1;
                graphics.drawLine(x, lineHeight + 2 + slotHeight, x, lineHeight * 2 + 2 + slotHeight + 3);
                x += 2;
                if (x > height) {
                    break;
                }
            }
            if (contentWidth > width) {
                graphics.setColor(11141120);
                graphics.fillRect(width - scrollBarWidth, lineHeight + 2 + slotHeight + 1, scrollBarWidth, lineHeight + 2);
                graphics.setColor(7864320);
                graphics.drawLine(width - scrollBarWidth - 1, lineHeight + 2 + slotHeight, width - scrollBarWidth - 1, lineHeight * 2 + 2 + slotHeight + 3);
            }
        } else {
            graphics.setColor(4733489);
            graphics.fillRect(0, lineHeight + 2 + slotHeight, width, barHeight + 2);
            // Six icons are centred using the first icon's width for all of them. Icons 16 wide on
            // a 128-wide screen span 18 * 6 - 2 = 106 pixels, starting at x 11. A missing icon is
            // skipped and takes no space.
            x = (width - ((iconImages[0].getWidth() + 2) * 6 - 2)) / 2;
            for (idx = 0; idx < 6; idx++) {
                if (selectedIndex == idx && iconImages[idx] != null) {
                    graphics.setColor(15317264);
                    graphics.fillRect(x - 1, lineHeight + 2 + 2 + slotHeight - 1, iconImages[idx].getWidth() + 2, iconImages[idx].getHeight() + 2);
                    graphics.setColor(10053888);
                    cursorX = x;
                    cursorY = lineHeight + 2 + 1 + slotHeight + lineHeight + 3;
                }
                if (iconImages[idx] != null) {
                    graphics.drawImage(iconImages[idx], x, lineHeight + 2 + 2 + slotHeight, Graphics.TOP | Graphics.LEFT);
                    x += iconImages[idx].getWidth() + 2;
                }
            }
        }
        dirtyBar = false;
    }

    private void drawText(Graphics graphics) {
        if (clearBar) {
            return;
        }
        if (dirtyText) {
            // The text area runs from under the bar to the bottom. It is cleared to black even
            // when there is no text.
            int textAreaHeight = height - (lineHeight * 2 + 2 + slotHeight + 3) - barHeight;
            graphics.setColor(0);
            graphics.fillRect(0, lineHeight + barHeight + slotHeight + 4, width, textAreaHeight);
            if (textLines == null) {
                return;
            }
            int fontHeight = GameCanvas.fontHeight(1);
            // One line fewer than visibleLines is drawn, unless the text has fewer lines than
            // visibleLines, in which case every line is drawn.
            int lastLine = visibleLines - 1;
            if (textLines != null && visibleLines > textLines.length) {
                lastLine = textLines.length;
            }
            if (textLines != null) {
                int lineY = lineHeight + barHeight + slotHeight + 5;
                for (int line = textScrollOffset; line < lastLine + textScrollOffset; line++) {
                    if (textLines[line] != null) {
                        renderer.drawString(1, graphics, textLines[line].toString(), scrollBarWidth / 2, lineY, 0);
                        lineY += fontHeight;
                    }
                }
            }
            graphics.setColor(4733489);
            graphics.fillRect(width - scrollBarWidth, lineHeight + barHeight + slotHeight + 4, scrollBarWidth, textAreaHeight);
            if (textLines != null && visibleLines <= textLines.length) {
                graphics.setColor(7690052);
                // Thumb size and position use 1/16-pixel fixed point. Example: area 80,
                // visibleLines 5 and 20 lines give thumbHeight 320, drawn (320 >> 4) - 4 = 16
                // high. Each step moves it (1280 - 320) / 16 = 60 sixteenths, 3.75 pixels, so
                // offset 16 puts its top 62 pixels below the area top.
                int thumbHeight = (textAreaHeight * visibleLines << 4) / textLines.length;
                graphics.fillRect(width - scrollBarWidth + 2, lineHeight + barHeight + slotHeight + 4 + 2 + (((textAreaHeight << 4) - thumbHeight) / (textLines.length - visibleLines + 1) * textScrollOffset >> 4), scrollBarWidth - 4, (thumbHeight >> 4) - 4);
            }
            dirtyText = false;
        }
    }

    public final void fillBand(Graphics graphics, int bandX, int bandWidth, int bandHeight) {
        graphics.setColor(4733489);
        // The y reduces to height - lineHeight, one pixel below where drawFooter's band starts;
        // the strip uses the given x, width and height.
        graphics.fillRect(bandX, lineHeight * 2 + 2 + slotHeight + 4 + (height - (lineHeight * 2 + 2 + slotHeight + 3) - lineHeight - 2) + 1, bandWidth, bandHeight);
    }

    private void drawItemList(Graphics graphics) {
        if (dirtyItems) {
            dirtyItems = false;
            // Keeps the list above the footer band. A scrolling list is pinned at y 3 * lineHeight
            // - scrollBarWidth - 6, which is 22 for lineHeight 12; a shorter list is lifted by its
            // overflow plus 2 pixels.
            if (cursorY + itemCounts[currentClass] * (lineHeight + 4) > height - (lineHeight + 4)) {
                if (itemCounts[currentClass] * (lineHeight + 4) > height - lineHeight * 3) {
                    cursorY = height - (lineHeight + 4) - (height - lineHeight * 4) - scrollBarWidth - 2;
                } else {
                    cursorY = cursorY - (cursorY + itemCounts[currentClass] * (lineHeight + 4) - (height - (lineHeight + 4))) - 2;
                }
            }
            int maxLabelWidth = 0;
            int visibleCount = itemCounts[currentClass];
            try {
                for (int idx = 0; idx < itemCounts[currentClass]; idx++) {
                    int labelWidth = renderer.stringWidth(itemLabels[currentClass][idx], 1);
                    if (maxLabelWidth < labelWidth) {
                        maxLabelWidth = labelWidth;
                    }
                }
            } catch (Exception ex) {
            }
            // The list is as wide as its widest label plus 4. When it would overflow, it is moved
            // left so that it ends 4 pixels inside the right edge.
            if (cursorX + maxLabelWidth + 4 > width) {
                cursorX = cursorX - (cursorX + maxLabelWidth + 4 - width) - 4;
            }
            int rowOffset = 0;
            // A scrolling list gets a strip scrollBarWidth high above and below its rows and shows
            // only the rows that fit, starting at scrollOffset.
            if (itemCounts[currentClass] * (lineHeight + 4) > height - lineHeight * 3) {
                graphics.setColor(10974291);
                graphics.fillRect(cursorX, cursorY, maxLabelWidth + 4, scrollBarWidth);
                graphics.setColor(5325368);
                graphics.drawLine(cursorX, cursorY, cursorX + maxLabelWidth + 4, cursorY);
                graphics.drawLine(cursorX, cursorY, cursorX, cursorY + scrollBarWidth);
                graphics.drawLine(cursorX, cursorY + scrollBarWidth, cursorX + maxLabelWidth + 4, cursorY + scrollBarWidth);
                graphics.drawLine(cursorX + maxLabelWidth + 4, cursorY, cursorX + maxLabelWidth + 4, cursorY + scrollBarWidth);
                rowOffset = scrollBarWidth;
                visibleCount = (height - lineHeight * 4) / (lineHeight + 4);
            }
            for (int row = scrollOffset; row < visibleCount + scrollOffset; row++) {
                if (itemIndex == row) {
                    graphics.setColor(10974291);
                } else {
                    graphics.setColor(7690052);
                }
                graphics.fillRect(cursorX, cursorY + rowOffset, maxLabelWidth + 4, lineHeight + 4);
                graphics.setColor(5325368);
                graphics.drawLine(cursorX, cursorY + rowOffset, cursorX + maxLabelWidth + 4, cursorY + rowOffset);
                graphics.drawLine(cursorX, cursorY + rowOffset, cursorX, cursorY + lineHeight + 4 + rowOffset);
                graphics.drawLine(cursorX, cursorY + lineHeight + 4 + rowOffset, cursorX + maxLabelWidth + 4, cursorY + lineHeight + 4 + rowOffset);
                graphics.drawLine(cursorX + maxLabelWidth + 4, cursorY + rowOffset, cursorX + maxLabelWidth + 4, cursorY + lineHeight + 4 + rowOffset);
                renderer.drawString(1, graphics, itemLabels[currentClass][row], cursorX + 2, cursorY + 2 + rowOffset, 0);
                rowOffset += lineHeight + 4;
            }
            if (itemCounts[currentClass] * (lineHeight + 4) > height - lineHeight * 3) {
                graphics.setColor(10974291);
                graphics.fillRect(cursorX, cursorY + rowOffset, maxLabelWidth + 4, scrollBarWidth);
                graphics.setColor(5325368);
                graphics.drawLine(cursorX, cursorY + rowOffset, cursorX + maxLabelWidth + 4, cursorY + rowOffset);
                graphics.drawLine(cursorX, cursorY + rowOffset, cursorX, cursorY + scrollBarWidth + rowOffset);
                graphics.drawLine(cursorX, cursorY + scrollBarWidth + rowOffset, cursorX + maxLabelWidth + 4, cursorY + scrollBarWidth + rowOffset);
                graphics.drawLine(cursorX + maxLabelWidth + 4, cursorY + rowOffset, cursorX + maxLabelWidth + 4, cursorY + scrollBarWidth + rowOffset);
                // The image with id 13 is drawn once under a clip near the top strip and again,
                // moved down by rowOffset, for the bottom strip. The clip is reset to the full
                // screen at the end.
                int iconX = (maxLabelWidth + 4) / 2 - GameCanvas.getImageWidth(13) + 1;
                int iconY = cursorY + scrollBarWidth / 2 - 1;
                int clipX = cursorX + iconX + 2;
                int halfIcon = GameCanvas.getImageHeight(13) / 2;
                graphics.setClip(cursorX + iconX, 0, clipX, iconY + halfIcon);
                GameCanvas.drawImageAt(graphics, 13, clipX, iconY);
                iconY -= 3;
                int clipY = iconY + rowOffset;
                graphics.setClip(cursorX + iconX, clipY + halfIcon, clipX, clipY + halfIcon);
                GameCanvas.drawImageAt(graphics, 13, clipX, clipY);
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    public final void requestFullRedraw() {
        fullRedraw = true;
    }

    public final void paint(Graphics graphics) {
        // lineHeight and barHeight are recomputed on every paint. setText and the draw methods
        // read them, so the layout follows whatever the last paint found.
        lineHeight = GameCanvas.fontHeight(1);
        if (iconMode) {
            barHeight = iconImages[0].getHeight() + 2;
        } else {
            barHeight = lineHeight + 2;
        }
        // A full redraw draws each section in order, and in state 1 it draws the list last so it
        // overlaps them. drawText still draws only when its flag is set.
        if (fullRedraw) {
            switch (state) {
                case 0:
                    drawHeader(graphics);
                    drawImage(graphics);
                    drawBar(graphics);
                    drawText(graphics);
                    drawFooter(graphics);
                    break;
                case 1:
                    drawHeader(graphics);
                    drawImage(graphics);
                    drawBar(graphics);
                    drawText(graphics);
                    drawFooter(graphics);
                    drawItemList(graphics);
                    break;
            }
            fullRedraw = false;
            return;
        }
        switch (state) {
            case 0:
                if (dirtyTitle) {
                    drawHeader(graphics);
                }
                if (dirtyImage) {
                    drawImage(graphics);
                }
                if (dirtyBar) {
                    drawBar(graphics);
                }
                if (dirtyText) {
                    drawText(graphics);
                }
                if (dirtyFooter) {
                    drawFooter(graphics);
                    return;
                }
                break;
            case 1:
                // While a list is open, only the list is repainted; the sections under it keep
                // what was last drawn.
                drawItemList(graphics);
                break;
        }
    }

    public final void invalidate() {
        requestFullRedraw();
        dirtyItems = true;
        dirtyTitle = true;
        dirtyFooter = true;
        dirtyImage = true;
        dirtyText = true;
        dirtyBar = true;
    }

    public final void removeItem(int classIndex, int value) {
        // Only the first item with the value is removed, and later items shift down one place. The
        // column width is then remeasured from the remaining labels, even when nothing matched.
        int index = 0;
        while (index < itemCounts[classIndex]) {
            if (itemValues[classIndex][index] != value) {
                index++;
                continue;
            }
            for (int shift = index; shift < itemCounts[classIndex] - 1; shift++) {
                itemLabels[classIndex][shift] = itemLabels[classIndex][index + 1];
                itemValues[classIndex][shift] = itemValues[classIndex][index + 1];
                index++;
            }
            itemCounts[classIndex]--;
            break;
        }
        columnWidths[classIndex] = 0;
        for (int labelIndex = 0; labelIndex < itemCounts[classIndex]; labelIndex++) {
            int labelWidth = renderer.stringWidth(itemLabels[classIndex][labelIndex], 1);
            if (columnWidths[classIndex] < labelWidth) {
                columnWidths[classIndex] = labelWidth;
            }
        }
    }

    public final void filterItems(int classIndex, int value) {
        int count = 0;
        // Copies the items of this class and of class 5 that do not carry the value into list 6,
        // which holds 64. If none are left, the text area shows emptyMessage and the bar keeps
        // focus. Otherwise list 6 opens 10 pixels up and left of the last cursor.
        for (int idx = 0; idx < itemCounts[classIndex]; idx++) {
            if (itemValues[classIndex][idx] != value) {
                itemLabels[6][count] = itemLabels[classIndex][idx];
                itemValues[6][count] = itemValues[classIndex][idx];
                count++;
            }
        }
        for (int idx = 0; idx < itemCounts[5]; idx++) {
            if (itemValues[5][idx] != value) {
                itemLabels[6][count] = itemLabels[5][idx];
                itemValues[6][count] = itemValues[5][idx];
                count++;
            }
        }
        itemCounts[6] = count;
        if (count == 0) {
            setText(emptyMessage);
            return;
        }
        if (columnWidths[classIndex] > columnWidths[5]) {
            columnWidths[6] = columnWidths[classIndex];
        } else {
            columnWidths[6] = columnWidths[5];
        }
        cursorX -= 10;
        cursorY -= 10;
        state = 1;
        currentClass = 6;
        scrollOffset = 0;
        itemIndex = 0;
    }

    public static void queueEntry(String label, int value) {
        // The queue holds 32 entries; entries must be queued before showPending is called.
        pendingLabels[pendingCount] = label;
        pendingValues[pendingCount] = value;
        pendingCount++;
    }

    public static void setPendingTitle(String titleText) {
        pendingTitle = titleText;
        // Measured with " 99" appended so that labels numbered up to two digits fit the list
        // width.
        pendingTitleWidth = renderer.stringWidth(titleText + " 99", 1);
    }

    public final void showPending() {
        if (pendingTitle == null) {
            return;
        }
        // Each label is the pending title followed by its queue index, not the queued label, while
        // the queued values are kept. The method does nothing unless setPendingTitle has been
        // called.
        for (int i = 0; i < pendingCount; i++) {
            itemLabels[6][i] = pendingTitle + " " + i;
            itemValues[6][i] = pendingValues[i];
        }
        itemCounts[6] = pendingCount;
        columnWidths[6] = pendingTitleWidth;
        cursorX -= 10;
        cursorY -= 20;
        state = 1;
        currentClass = 6;
        itemIndex = 0;
        scrollOffset = 0;
        pendingShown = true;
    }

    public final void setInfo(int which, String label, int value) {
        // Any value of which other than 0 sets the second entry.
        if (which == 0) {
            firstLabel = label;
            firstValue = value;
        } else {
            secondLabel = label;
            secondValue = value;
        }
    }

    public final void showInfo() {
        // Opens list 6 with exactly the two setInfo entries and a fixed width of 40, placed 10
        // pixels left of and below the last cursor.
        infoShown = true;
        itemLabels[6][0] = firstLabel;
        itemLabels[6][1] = secondLabel;
        itemValues[6][0] = firstValue;
        itemValues[6][1] = secondValue;
        itemCounts[6] = 2;
        columnWidths[6] = 40;
        cursorX -= 10;
        cursorY += 10;
        state = 1;
        currentClass = 6;
        itemIndex = 0;
        scrollOffset = 0;
    }
}
