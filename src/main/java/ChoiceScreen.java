/*
 * Draws one of two screens over a background image or a black fill: a vertically centred list of
 * labelled items with an optional wrapped message above it, or a wrapped text page shown a window
 * of lines at a time. Setters fill the list, message or page and recompute the layout. paint draws
 * the page whenever pageLines is set and the list otherwise. handleKey turns key codes into the
 * value bound to an item, the header or the footer, or returns -1 when it only moves the selection
 * or the page. The renderer, background and page metrics are static, so every instance shares
 * them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ChoiceScreen: a centred choice list with an optional message,
// or a scrollable text page, drawn over a background image.
public final class ChoiceScreen {

    private int width;
    private int height;
    /**
     * Parallel arrays with room for 32 entries. An item's label, return value, gap below it and
     * row height share one index, and a 33rd addItem fails with an array index exception.
     */
    private String[] labels;
    private int[] values;
    private int[] spacings;
    private int[] itemHeights;
    private int itemCount;
    private int startY;
    int selectedIndex;
    private static Image background;

    private String headerText;
    private String footerText;
    private StringBuffer[] messageLines;
    private int lineSpacing;
    private StringBuffer[] pageLines;
    private static int textLineHeight;
    private static int topMargin;
    private static int textFontId;
    /**
     * First page line drawn; handleKey keeps it between 0 and the page length minus the number of
     * lines that fit.
     */
    public int pageOffset;
    private static int textLeading;
    private static int headerValue;
    private static int footerValue;
    private static int headerHeight;
    private static int footerHeight;
    public static GameCanvas textRenderer;

    public ChoiceScreen(GameCanvas renderer, int screenWidth, int screenHeight) {
        width = screenWidth;
        height = screenHeight;
        textRenderer = renderer;
        labels = new String[32];
        values = new int[32];
        spacings = new int[32];
        itemHeights = new int[32];
        itemCount = 0;
        // Added both to the centring offset in updateLayout and to the page's first line, so
        // content is pushed down by 65 pixels.
        topMargin = 65;
    }

    public final void resetSelection() {
        // Only the count is cleared. Old entries stay in the arrays until later addItem calls
        // overwrite them, and selectedIndex is left as it was.
        itemCount = 0;
    }

    public final void addItem(String label, int value, int spacing, int fontId) {
        labels[itemCount] = label;
        values[itemCount] = value;
        spacings[itemCount] = spacing;
        itemHeights[itemCount] = GameCanvas.fontHeight(fontId);
        itemCount++;
        updateLayout();
    }

    public final void setItemLabel(String label, int value) {
        // Items are matched by value, not by position, so every item bound to the value is
        // relabelled.
        for (int idx = 0; idx < itemCount; idx++) {
            if (values[idx] == value) {
                labels[idx] = label;
            }
        }
    }

    private void updateLayout() {
        // Example: height 320 and two items 12 high with spacing 8 give total 40 and startY (320 -
        // 40) / 2 + 65 = 205. A three-line message at spacing 12 adds (3 + 1) * 12 = 48, the extra
        // line being the gap paint leaves under the message.
        int total = 0;
        for (int idx = 0; idx < itemCount; idx++) {
            total = total + itemHeights[idx] + spacings[idx];
        }
        if (messageLines != null) {
            total += (messageLines.length + 1) * lineSpacing;
        }
        startY = (height - total) / 2;
        startY += topMargin;
    }

    public static void setBackground(Image image) {
        background = image;
    }

    public final void paint(Graphics graphics) {
        int rowY = startY;

        if (background != null) {
            graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
        }
        graphics.setColor(0);
        // Any exception while drawing the body is dropped, so the header and footer below are
        // still drawn.
        try {
            if (pageLines == null) {
                if (messageLines != null) {
                    for (int i = 0; i < messageLines.length; i++) {
                        textRenderer.drawString(0, graphics, messageLines[i].toString(), width / 2, rowY, 1);
                        rowY += lineSpacing;
                    }
                    rowY += lineSpacing;
                }
                for (int i = 0; i < itemCount; i++) {
                    if (selectedIndex == i) {
                        graphics.setColor(48);
                        // The selected row gets a band from x 16 to width - 16, reaching one pixel
                        // above and below the text, then a four-line border along those edges.
                        graphics.fillRect(16, rowY - 1, width - 32, 2 + itemHeights[i]);
                        graphics.setColor(4590);
                        graphics.drawLine(16, rowY - 1, width - 16, rowY - 1);
                        graphics.drawLine(16, rowY + 1 + itemHeights[i], width - 16, rowY + 1 + itemHeights[i]);
                        graphics.drawLine(16, rowY - 1, 16, rowY + 1 + itemHeights[i]);
                        graphics.drawLine(width - 16, rowY - 1, width - 16, rowY + 1 + itemHeights[i]);
                    }
                    textRenderer.drawString(0, graphics, labels[i], width / 2, rowY, 1);
                    rowY = rowY + itemHeights[i] + spacings[i];
                }
            } else {
                // Example: font height 12, leading 2 and topMargin 65 start the page at y 89. With
                // height 320 and footerHeight 12, (320 - 89 - 12) / 12 - 1 = 17 lines fit, so at
                // most 17 lines from pageOffset are drawn.
                int lineY = (textLineHeight * textLeading) + topMargin;
                int maxLines = (height - lineY - footerHeight) / textLineHeight - 1;
                int length;
                if ((length = pageLines.length) > maxLines) {
                    length = maxLines;
                }
                for (int line = pageOffset; line < length + pageOffset; line++) {
                    textRenderer.drawString(textFontId, graphics, pageLines[line].toString(), width / 2, lineY, 1);
                    lineY += textLineHeight;
                }
            }
        } catch (Exception ex) {
        }
        if (headerText != null) {
            // The header text sits in the bottom-left corner and the footer text right-aligned in
            // the bottom-right, each one font-0 line above the bottom edge.
            textRenderer.drawString(0, graphics, headerText, 1, height - headerHeight, 0);
        }
        if (footerText != null) {
            textRenderer.drawString(0, graphics, footerText, width, height - footerHeight, 3);
        }
    }

    public final void setHeader(String text, int value) {
        headerText = text;
        headerValue = value;
        headerHeight = GameCanvas.fontHeight(0);
    }

    public final void setFooter(String text, int value) {
        footerText = text;
        footerValue = value;
        footerHeight = GameCanvas.fontHeight(0);
    }

    public final void setMessage(String text) {
        // A leading space is added before wrapping to the full width. The font-0 line height
        // becomes the message spacing, and the layout is recomputed because the message pushes the
        // list down.
        messageLines = textRenderer.wrapText(new StringBuffer(" " + text), 0, width);
        lineSpacing = GameCanvas.fontHeight(0);
        updateLayout();
    }

    public final void setTextPage(String text, int fontId, int leading) {
        // Wrapped 22 pixels narrower than the screen. The line height, font and leading are kept
        // for paint and handleKey; pageOffset is not reset here.
        pageLines = textRenderer.wrapText(new StringBuffer(text), fontId, width - 22);
        textLineHeight = GameCanvas.fontHeight(fontId);
        textFontId = fontId;
        textLeading = leading;
    }

    public final int handleKey(int key) {
        // Keys 6 and 5 return the footer and header values in either mode, before any other key is
        // looked at.
        if (key == 6) {
            return footerValue;
        }
        if (key == 5) {
            return headerValue;
        }
        if (pageLines != null) {
            switch (key) {
                case 0:
                    return headerValue;

                case 1:
                    if (pageOffset > 0) {
                        pageOffset--;
                    }
                    break;

                case 2:
                    if (pageOffset < pageLines.length - (height - (textLineHeight * textLeading + topMargin) - footerHeight) / textLineHeight + 1) {
                        pageOffset++;
                    }
                    break;
            }
        } else {
            switch (key) {
                case 0:
                    return values[selectedIndex];

                case 1:
                    // Up and down wrap: up from the first item goes to the last, and down from the
                    // last goes to the first.
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                    break;

                case 2:
                    selectedIndex++;
                    if (selectedIndex > itemCount - 1) {
                        selectedIndex = 0;
                    }
                    break;

                case 5:
                    return headerValue;
            }
        }
        return -1;
    }
}
