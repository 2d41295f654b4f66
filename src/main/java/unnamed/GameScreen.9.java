/*
 * Draws the game's menu and inventory screens: equipment slot panels, four-cell scrolling item
 * strips, an item/quantity table, a two-button confirm bar, a vertical command menu, bars, framed
 * tiled panels and a message box that types its text out. Every method positions its output from
 * the shared screen origin (originX, originY2) and size, and draws frames cut from shared sprite
 * sheets. The selection fields anchor, dirState, listIndex and autoMove decide which slot, row or
 * cursor is highlighted, and animFrame animates the cursors. drawTiledPanel is the common base:
 * drawStretchedFrame draws a border, then 16x16 tiles fill the inside. drawMessageBox changes its
 * own typing state on every call, so text only advances when it is repainted again and again.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {// 游戏画面
  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  static final int fontHeight = smallFont.getHeight();// 字体高度
  /**
   * drawItemTable stretches the table body below the third row only when this equals 7.
   */
  public static byte canvasState = -1;// 画面状态
  public static byte flag;
  /**
   * In drawButtonBar, 0 gives the left button frame 6 and 1 gives the right button frame 7; any
   * other value shows both buttons in their plain frames.
   */
  byte level;
  static int screenWidth;// 屏幕宽度
  static int screenHeight;// 屏幕高度
  static Image backgroundImage;
  static Image bgFrame;// 边框背景
  static Image tileImage;// 瓷砖图片
  static Image frameBorderImage;
  static Image arrowLeftImage;
  static Image arrowDown;
  /**
   * Cursor frames use animFrame / 3 as the frame column, so each frame lasts three ticks;
   * drawItemTable also uses animFrame % 4 to bob its arrows.
   */
  static int animFrame;// 动画帧
  static String[] helpLines;// 分行显示的文字
  static int originX = 0;// 起点X坐标
  static int originY2 = 0;// 起点Y坐标
  static int colorWhite = 0xffffff;// 白色
  Animation dialog;
  /**
   * Number of characters of the current help line already shown by drawMessageBox; reset to 0 when
   * a line is complete.
   */
  int selectedRow;
  /**
   * Vertical offset added to the page-done arrow in drawMessageBox.
   */
  int animFrame2 = 0;
  boolean pageFlipped;// 显示文字是否已经全部显示
  /**
   * drawMenu draws the pointer beside the selected entry only while this is true.
   */
  boolean flipped;
  Image barImage;// 边缘条
  Image cardFrame;
  Image cardIcons;
  static String[] itemNames2;// 物品名称
  Image imgGloves;
  Image imgArmor;
  Image imgBoots;
  Image dynFrameImage;
  Thread gameThread;
  Image roleHeadImage;
  Image arrowLeft;
  Image closeImage;
  Image imgScroll;
  Image armIconImage;
  Image buttonImage;
  Image iconsImage;
  Image imgScrollIcon;
  Image buttonRowImage;
  /**
   * Typing phase of drawMessageBox: 0 types the first line, 1 types the second, 2 shows both in
   * full.
   */
  byte dialogIndex;
  /**
   * Values 0 to 3 pick a portrait frame in drawMessageBox; any other value shows closeImage
   * instead, if it is loaded.
   */
  int iconCount;
  /**
   * Chooses which slot panel shows the anchor cursor: 1 for drawTradeSlots, 2 for drawItemSlots.
   */
  byte dirState;
  /**
   * Selected position in the four-cell strips; up to 3 the strip is unscrolled, from 4 on it is
   * shown in the last cell.
   */
  byte listIndex;
  /**
   * When true, the strips draw their selection cursor and drawItemTable adds the button bar.
   */
  boolean autoMove;
  /**
   * When false, drawMenu hides entry 2 and moves the entries below it up one row.
   */
  boolean hasMore;
  /**
   * Indexed [slot][position], where slot comes from the hero's xiangweiIndex and is also the
   * imgScroll frame; a value of 0 or more is an armIconImage icon index, and a negative value
   * shows a placeholder.
   */
  static byte[][] byteTable = new byte[3][5];
  /**
   * Indexed [slot][position] like byteTable, but its icons come from iconsImage; negative entries
   * leave the slot empty.
   */
  byte[][] slotItems;
  /**
   * Icon indices shown in the strip drawn by drawItemGrid.
   */
  byte[] dataBuffer;
  /**
   * Icon indices shown in the strip drawn by drawOwnedList.
   */
  byte[] armorList;
  /**
   * Each entry indexes both itemNames2 and cellValues, giving one table row.
   */
  static byte[] equipableItems;
  static int[] cellValues;
  /**
   * Selected index shared by the slot panels, the item table and the menu.
   */
  byte anchor;
  int centerX;
  /**
   * Rebuilt on every drawTradeSlots call as five {x, y} pairs.
   */
  int[][] buttonPositions;
  final int centerOffset;
  int centerY;
  /**
   * Index in helpLines of the first line of the current message page.
   */
  int boxX;
  byte alignment;
  String helpText;
  /**
   * Holds the five {x, y} slot positions that drawItemSlots computes.
   */
  int[][] pageSizes;
  static int comment = -1996496004;

  /**
   * A nonzero param gives an absolute offset from originX; with 0 the panel is shifted by
   * centerOffset - centerX and also gets its header card (frame 10 of 12 in cardIcons). Slots 1
   * and 3 form the left column, and 0, 2 and 4 the right column on the three-quarter line. Slot 0
   * sits 22 pixels above the others.
   */
  void drawItemSlots(Graphics gc, int param, int startY, int param4) {
    int left;
    if (param != 0) {
      left = param + originX;
    } else {
      left = originX - centerX + centerOffset;
    }
    int cardWidth = cardIcons.getWidth() / 12;
    int cardX = left + (screenWidth >> 1) + 2;
    int width = imgBoots.getWidth() >> 1;
    int height = imgBoots.getHeight();
    drawTiledPanel(gc, bgFrame, left + (screenWidth >> 1), startY - 2, (screenWidth >> 1) - 3, originY2 + screenHeight - startY, param4, false);
    if (param == 0) {
      drawImageClipped(gc, cardIcons, cardX, startY, cardWidth * 10, 0, cardWidth, cardIcons.getHeight());
    }
    // Every slot row and cursor below is read for the hero chosen by alignment.
    int slot = getHero(alignment).xiangweiIndex;
    int iconWidth = 16;
    int iconHeight = 16;
    int iconColumns = iconsImage.getWidth() / iconWidth;
    for (int i = 0; i < 5; i++) {
      if (i != 1 && i != 3) {
        pageSizes[i][0] = left + (screenWidth >> 2) * 3;
      } else {
        pageSizes[i][0] = left + (screenWidth >> 1) + 4;
      }
      if (i == 0) {
        pageSizes[i][1] = startY + cardIcons.getHeight() - 9;
      } else {
        if (i < 3) {
          pageSizes[i][1] = startY + cardIcons.getHeight() + 13;
        } else {
          pageSizes[i][1] = startY + cardIcons.getHeight() + 35;
        }
      }
      drawImageClipped(gc, imgBoots, pageSizes[i][0], pageSizes[i][1], 0, 0, width, height);
      drawImageClipped(gc, imgBoots, pageSizes[i][0] + width + 5, pageSizes[i][1], width, 0, width, height);
      if (dirState == 2 && anchor == i) {
        // dynFrameImage holds square frames side by side, so the frame width equals its height.
        drawImageClipped(gc, dynFrameImage, pageSizes[i][0] + width + 2, pageSizes[i][1] - 3, animFrame / 3 * dynFrameImage.getHeight(), 0, dynFrameImage.getHeight(), dynFrameImage.getHeight());
      }
      // Icons sit in a grid of 16-pixel cells: with a 128-pixel-wide sheet there are 8 columns,
      // and icon 10 is read from (32, 16).
      if (slotItems[slot][i] >= 0) {
        drawImageClipped(gc, iconsImage, pageSizes[i][0] + width + 5, pageSizes[i][1], iconWidth * (slotItems[slot][i] % iconColumns), iconHeight * (slotItems[slot][i] / iconColumns), iconWidth, iconHeight);
      }
    }
  }

  /**
   * Left-half strip showing four armorList icons, using the imgBoots height as the cell size, with
   * a description panel below that holds dialog.
   */
  void drawOwnedList(Graphics gc, int startY) {
    int height = imgBoots.getHeight();
    int x = originX + 3;
    int width = (screenWidth >> 1) - 3;
    int height2 = originY2 + screenHeight - startY;
    int iconColumns = iconsImage.getWidth() / height;
    drawTiledPanel(gc, bgFrame, x, startY - 2, width, height2, 2, false);
    for (int i = 0; i < 4; i++) {
      drawImageClipped(gc, imgBoots, x + i * height + 10, startY + 4, height, 0, height, height);
      if (armorList != null) {
        // Up to index 3 the first four items are shown; after that the window ends at listIndex,
        // so listIndex 6 shows items 3 to 6. The scrolled branch needs listIndex to be below
        // armorList.length.
        if (listIndex < 4) {
          if (i < armorList.length) {
            drawImageClipped(gc, iconsImage, x + i * height + 10, startY + 4, armorList[i] % iconColumns * height, armorList[i] / iconColumns * height, height, height);
          }
        } else {
          drawImageClipped(gc, iconsImage, x + i * height + 10, startY + 4, armorList[listIndex - 3 + i] % iconColumns * height, armorList[listIndex - 3 + i] / iconColumns * height, height, height);
        }
        // Each scroll arrow is drawn inside the loop, so it is repainted at the same spot for each
        // of the four cells.
        if (listIndex > 0) {
          ImageUtil.drawRegion(gc, arrowLeft, 0, 0, arrowLeft.getWidth(), arrowLeft.getHeight(), 0, x + 1, startY + 4 + (height - arrowLeft.getHeight() >> 1));
        }
        if (listIndex < armorList.length - 1) {
          ImageUtil.drawRegion(gc, arrowLeft, 0, 0, arrowLeft.getWidth(), arrowLeft.getHeight(), 2, x + 4 * height + 11, startY + 4 + (height - arrowLeft.getHeight() >> 1));
        }
      }
    }
    // Once the strip scrolls, the cursor stays on the last cell.
    if (autoMove) {
      if (listIndex < 4) {
        drawImageClipped(gc, dynFrameImage, x + listIndex * height + 7, startY + 1, animFrame / 3 * dynFrameImage.getHeight(), 0, dynFrameImage.getHeight(), dynFrameImage.getHeight());
      } else {
        drawImageClipped(gc, dynFrameImage, x + 3 * height + 7, startY + 1, animFrame / 3 * dynFrameImage.getHeight(), 0, dynFrameImage.getHeight(), dynFrameImage.getHeight());
      }
    }
    drawTiledPanel(gc, bgFrame, x + 4, startY + 6 + height, width - 8, height2 - 12 - height, 3, false);
    if (dialog != null) {
      dialog.draw(gc, x + 5, startY + 10 + height, -1, 0);
    }
  }

  /**
   * Five-slot panel on the left half, drawn around a scroll image that stands for the hero's
   * current slot. With param 0 the offset uses centerY - centerOffset, and the header card is
   * frame 11 of cardIcons.
   */
  void drawTradeSlots(Graphics gc, int param, int startY, int param4) {
    int left;
    if (param != 0) {
      left = param + originX;
    } else {
      left = param + originX + centerY - centerOffset;
    }
    int cardWidth = cardIcons.getWidth() / 12;
    int cardX = left + (screenWidth >> 1) - cardWidth - 2;
    int width = buttonImage.getWidth() / 10;
    int height = buttonImage.getHeight();
    drawTiledPanel(gc, bgFrame, left + 3, startY - 2, (screenWidth >> 1) - 3, originY2 + screenHeight - startY, param4, false);
    if (param == 0) {
      drawImageClipped(gc, cardIcons, cardX, startY, cardWidth * 11, 0, cardWidth, cardIcons.getHeight());
    }
    int slot = getHero(alignment).xiangweiIndex;
    int w = imgScroll.getWidth() / 3;
    int h2 = imgScroll.getHeight();
    int x = left + (screenWidth >> 2) - (w >> 1);
    int y = startY + cardIcons.getHeight();
    drawImageClipped(gc, imgScroll, x, startY + cardIcons.getHeight(), slot * w, 0, w, h2);
    int width2 = imgBoots.getWidth() >> 1;
    int height3 = imgBoots.getHeight();
    // 五个格子围绕卷轴排列：左两个、右两个、下方一个
    buttonPositions[0][0] = buttonPositions[1][0] = x - width2 - 5;
    buttonPositions[3][0] = buttonPositions[4][0] = x + w + 5;
    buttonPositions[0][1] = buttonPositions[3][1] = y + 2;
    buttonPositions[1][1] = buttonPositions[4][1] = y + 5 + height3;
    buttonPositions[2][0] = x + (w - width2 >> 1);
    buttonPositions[2][1] = y + 6 + (height3 << 1);
    int iconWidth = 16;
    int iconHeight = 16;
    int iconColumns = armIconImage.getWidth() / iconWidth;
    for (int i = 0; i < 5; i++) {
      drawImageClipped(gc, imgBoots, buttonPositions[i][0], buttonPositions[i][1], width2, 0, width2, height3);
      if (byteTable[slot][i] >= 0) {
        drawImageClipped(gc, armIconImage, buttonPositions[i][0], buttonPositions[i][1], iconWidth * (byteTable[slot][i] % iconColumns), iconHeight * (byteTable[slot][i] / iconColumns), iconWidth, iconHeight);
      } else {
        // Empty slots show placeholders from buttonImage frames 6, 7 and 8; slots 3 and 4 both use
        // frame 9.
        int frame;
        if (i == 0) {
          frame = 6;
        } else if (i == 1) {
          frame = 7;
        } else if (i == 2) {
          frame = 8;
        } else {
          frame = 9;
        }
        drawImageClipped(gc, buttonImage, buttonPositions[i][0] + 4, buttonPositions[i][1] + 4, width * frame, 0, width, height);
      }
      if (dirState == 1 && anchor == i) {
        drawImageClipped(gc, dynFrameImage, buttonPositions[i][0] - 3, buttonPositions[i][1] - 3, animFrame / 3 * dynFrameImage.getHeight(), 0, dynFrameImage.getHeight(), dynFrameImage.getHeight());
      }
    }
  }

  /**
   * Works like drawOwnedList, but on the right half, for dataBuffer, with armIconImage icons and
   * half the imgBoots width as the cell size.
   */
  void drawItemGrid(Graphics gc, int startY) {
    int slotSize = imgBoots.getWidth() >> 1;
    int height = imgBoots.getHeight();
    int x = originX + (screenWidth >> 1);
    int width = (screenWidth >> 1) - 3;
    int height2 = originY2 + screenHeight - startY;
    int iconColumns = armIconImage.getWidth() / slotSize;
    drawTiledPanel(gc, bgFrame, x, startY - 2, width, height2, 2, false);
    for (int i = 0; i < 4; i++) {
      drawImageClipped(gc, imgBoots, x + i * slotSize + 10, startY + 4, slotSize, 0, slotSize, slotSize);
      if (dataBuffer != null) {
        if (listIndex < 4) {
          if (i < dataBuffer.length) {
            drawImageClipped(gc, armIconImage, x + i * slotSize + 10, startY + 4, dataBuffer[i] % iconColumns * slotSize, dataBuffer[i] / iconColumns * slotSize, slotSize, slotSize);
          }
        } else {
          drawImageClipped(gc, armIconImage, x + i * slotSize + 10, startY + 4, dataBuffer[listIndex - 3 + i] % iconColumns * slotSize, dataBuffer[listIndex - 3 + i] / iconColumns * slotSize, slotSize, slotSize);
        }
        if (listIndex > 0) {
          ImageUtil.drawRegion(gc, arrowLeft, 0, 0, arrowLeft.getWidth(), arrowLeft.getHeight(), 0, x + 1, startY + 4 + (slotSize - arrowLeft.getHeight() >> 1));
        }
        if (listIndex < dataBuffer.length - 1) {
          ImageUtil.drawRegion(gc, arrowLeft, 0, 0, arrowLeft.getWidth(), arrowLeft.getHeight(), 2, x + 4 * slotSize + 11, startY + 4 + (slotSize - arrowLeft.getHeight() >> 1));
        }
      }
    }
    if (autoMove) {
      if (listIndex < 4) {
        drawImageClipped(gc, dynFrameImage, x + listIndex * slotSize + 7, startY + 1, animFrame / 3 * dynFrameImage.getHeight(), 0, dynFrameImage.getHeight(), dynFrameImage.getHeight());
      } else {
        drawImageClipped(gc, dynFrameImage, x + 3 * slotSize + 7, startY + 1, animFrame / 3 * dynFrameImage.getHeight(), 0, dynFrameImage.getHeight(), dynFrameImage.getHeight());
      }
    }
    drawTiledPanel(gc, bgFrame, x + 4, startY + 6 + height, width - 8, height2 - 12 - height, 3, false);
    if (dialog != null) {
      dialog.draw(gc, x + 5, startY + 10 + height, -1, 0);
    }
  }

  /**
   * Two-column table, item name and count, with a red title row and rows body rows. anchor selects
   * a row, and once it passes the last visible row the list scrolls to keep it at the bottom.
   */
  void drawItemTable(Graphics gc, int startY, int rows) {
    int w = imgScrollIcon.getWidth() >> 1;
    int h = imgScrollIcon.getHeight();
    int titleX = originX + 3 + (w - smallFont.stringWidth("物品") >> 1);
    int countTitleX = originX + (screenWidth + w - smallFont.stringWidth("数量") >> 1);
    int textOffset = 3;
    drawImageClipped(gc, imgScrollIcon, originX + 3, startY, w, 0, w, h);
    drawImageClipped(gc, imgScrollIcon, originX + 3 + w, startY, w, 0, w, h);
    drawOutlinedText(gc, "物品", titleX, startY + textOffset, -1, 16711680, smallFont);
    drawOutlinedText(gc, "数量", countTitleX, startY + textOffset, -1, 16711680, smallFont);
    // Each row is two tiles, so 2 * rows tiles are drawn, alternating left and right columns.
    for (int i = 0; i < rows << 1; i++) {
      drawImageClipped(gc, imgScrollIcon, originX + 3 + i % 2 * w, startY + (i / 2 + 1) * h, 0, 0, w, h);
    }
    // The highlight tile follows anchor until the last row, then stays there.
    if (anchor < rows - 1) {
      drawImageClipped(gc, imgScrollIcon, originX + 3, startY + h * (anchor + 1), w, 0, w, h);
    } else {
      drawImageClipped(gc, imgScrollIcon, originX + 3, startY + h * rows, w, 0, w, h);
    }
    if (canvasState == 7) {
      int fillHeight = screenHeight + originY2 - (startY + 3 * h);
      drawImageClipped(gc, imgScrollIcon, originX + 3, startY + 3 * h, 0, 0, w, fillHeight);
      drawImageClipped(gc, imgScrollIcon, originX + 3 + w, startY + 3 * h, 0, 0, w, fillHeight);
    }
    if (equipableItems != null) {
      for (int i = 0; i < rows; i++) {
        String name;
        String count;
        // With rows 3 and anchor 5, the window starts at 5 - 2 = 3 and shows items 3, 4 and 5.
        if (anchor < rows - 1) {
          name = itemNames2[equipableItems[i]];
          count = cellValues[equipableItems[i]] + "";
        } else {
          name = itemNames2[equipableItems[anchor - (rows - 1) + i]];
          count = cellValues[equipableItems[anchor - (rows - 1) + i]] + "";
        }
        int nameX = (w - smallFont.stringWidth(name) >> 1) + 3;
        int countX = screenWidth + w - smallFont.stringWidth(count) >> 1;
        if (name != null) {
          drawOutlinedText(gc, name, originX + nameX, startY + textOffset + (1 + i) * h, -1, 0, smallFont);
        }
        if (count != null) {
          drawOutlinedText(gc, count, originX + countX, startY + textOffset + (1 + i) * h, -1, 0, smallFont);
        }
        // Stops early when there are fewer items than rows; it compares the loop index, not the
        // scrolled index.
        if (i == equipableItems.length - 1) {
          break;
        }
      }
      // The up arrow appears only when at least one item is hidden above. Both arrows move 3
      // pixels between animFrame phases.
      if (anchor >= rows) {
        ImageUtil.drawRegion(gc, arrowDown, 0, 0, 13, 13, 1, 114, animFrame % 4 < 2 ? startY + textOffset + h + 3 : startY + textOffset + h);
      }
      if (equipableItems.length > rows && anchor < equipableItems.length - 1) {
        ImageUtil.drawRegion(gc, arrowDown, 0, 0, 13, 13, 0, 114, animFrame % 4 < 2 ? startY + textOffset + rows * h : startY + textOffset + rows * h + 3);
      }
      if (autoMove) {
        drawButtonBar(gc, originY2 + 50);
      }
    }
  }

  /**
   * Panel 85 pixels high that shows dialog text, with two buttons 68 pixels below its top, taken
   * from an eight-frame sheet in buttonRowImage.
   */
  void drawButtonBar(Graphics gc, int param) {
    int x = originX + 20;
    int rw = screenWidth - 40;
    drawTiledPanel(gc, bgFrame, x, param, rw, 85, 3, false);
    if (dialog != null) {
      dialog.draw(gc, x + 5, param + 5, -1, 0);
    }
    int buttonWidth = buttonRowImage.getWidth() >> 3;
    int h = buttonRowImage.getHeight();
    param += 68;
    drawImageClipped(gc, buttonRowImage, x + 10, param, level == 0 ? buttonWidth * 6 : buttonWidth << 1, 0, buttonWidth, h);
    x = x + rw - 10 - buttonWidth;
    drawImageClipped(gc, buttonRowImage, x, param, level == 1 ? buttonWidth * 7 : buttonWidth * 3, 0, buttonWidth, h);
  }

  /**
   * Six entries stacked with a 2-pixel gap. Each background is imgGloves drawn twice, the second
   * time with transform 2, so the pair is 2w wide and centred on the screen.
   */
  void drawMenu(Graphics gc) {
    int top = barImage.getHeight() + cardFrame.getHeight() + 4;
    int w = imgGloves.getWidth();
    int h = imgGloves.getHeight();
    int w2 = imgArmor.getWidth() / 6;
    int h2 = imgArmor.getHeight();
    int menuX = originX + (screenWidth >> 1) - w;
    // Starts at half the space left under the bar and card frame, then moves up three entries plus
    // 5 pixels, which centres six rows.
    int menuY = originY2 + top + (screenHeight - top >> 1) - h * 3 - 5;
    int labelX = menuX + w - (w2 >> 1);
    int labelY = menuY + (h - h2 >> 1);
    int w3 = arrowLeftImage.getWidth();
    int h3 = arrowLeftImage.getHeight();
    int arrowX = labelX - w3 - 2;
    int arrowY = menuY + (h - h3 >> 1);
    int skipped = 0;
    for (int j = 0; j < 6; j++) {
      // skipped stays 1 for the rest of the loop, and anchor is still compared with j, so anchor
      // values keep their meaning when entry 2 is hidden.
      if (!hasMore && j == 2) {
        skipped = 1;
      } else {
        ImageUtil.drawRegion(gc, imgGloves, 0, 0, w, h, 0, menuX, menuY + (j - skipped) * (h + 2));
        ImageUtil.drawRegion(gc, imgGloves, 0, 0, w, h, 2, menuX + w, menuY + (j - skipped) * (h + 2));
        ImageUtil.drawRegion(gc, imgArmor, w2 * j, 0, w2, h2, 0, labelX, labelY + (j - skipped) * (h + 2));
        if (anchor == j && flipped) {
          ImageUtil.drawRegion(gc, arrowLeftImage, 0, 0, w3, h3, 0, arrowX, arrowY + (j - skipped) * (h + 2));
        }
      }
    }
  }

  /**
   * Bar built from the three-segment barImage: segment 2 caps both ends and segment 1 repeats
   * between them. Transforms 5 and 6 turn it vertical.
   */
  void drawFrame(Graphics gc, int startX, int startY, int length, boolean vertical) {
    int segment = barImage.getWidth() / 3;
    int barHeight = barImage.getHeight();
    // Rounds up: length 50 with segment 16 gives count 4, middle pieces at 16 and 32, and the end
    // cap at 34, which overlaps the last middle piece.
    int count = length / segment;
    if (count * segment < length) {
      ++count;
    }
    int transform = 0;
    if (vertical) {
      transform = 5;
    }
    ImageUtil.drawRegion(gc, barImage, segment << 1, 0, segment, barHeight, vertical ? 6 : 2, startX, startY);

    for (int j = 1; j < count - 1; j++) {
      ImageUtil.drawRegion(gc, barImage, segment, 0, segment, barHeight, transform, vertical ? startX : startX + j * segment, vertical ? startY + j * segment : startY);
    }

    ImageUtil.drawRegion(gc, barImage, segment << 1, 0, segment, barHeight, transform, vertical ? startX : startX + length - segment, vertical ? startY + length - segment : startY);
  }

  /**
   * hotspotX and hotspotY are the panel's width and height, and length is the column of tileImage
   * used as the fill tile.
   */
  static void drawTiledPanel(Graphics gc, Image bgImage, int startX, int startY, int hotspotX, int hotspotY, int length, boolean vertical) {
    int x = startX + 3;
    int y = startY + 3;
    int w = hotspotX - 6;
    int h = hotspotY - 6;
    if (bgImage != null) {
      // frameBorderImage has a thicker edge, so the inset grows from 3 to 4 pixels on each side.
      if (frameBorderImage != null && bgImage.equals(frameBorderImage)) {
        x = startX + 4;
        y = startY + 4;
        w = hotspotX - 8;
        h = hotspotY - 8;
      }
      drawStretchedFrame(gc, bgImage, startX, startY, hotspotX, hotspotY, vertical);
    } else {
      x = startX;
      y = startY;
      w = hotspotX;
      h = hotspotY;
    }
    int tileWidth = 16;
    int tileHeight = 16;
    // Column and row counts are rounded up; the last ones are cut to fit, so a width of 50 gives 4
    // columns with the last one 2 pixels wide.
    int columns = w / tileWidth;
    int rows = h / tileHeight;
    if (columns * tileWidth < w) {
      ++columns;
    }
    if (rows * tileHeight < h) {
      ++rows;
    }
    // 用16x16的瓷砖铺满内部区域，最后一行/列裁剪
    for (int i = 0; i < columns * rows; i++) {
      int column = i % columns;
      int row = i / columns;
      int cellWidth = tileWidth;
      int cellHeight = tileHeight;
      if (column == columns - 1) {
        cellWidth = w - (columns - 1) * tileWidth;
      }
      if (row == rows - 1) {
        cellHeight = h - (rows - 1) * tileHeight;
      }
      ImageUtil.drawRegion(gc, tileImage, length * tileWidth, 0, cellWidth, cellHeight, 0, x + column * tileWidth, y + row * tileHeight);
    }
  }

  /**
   * The image holds two frames: the left one is a corner and the right one an edge. Nothing is
   * drawn unless the rectangle is larger than one frame in both directions.
   */
  static void drawStretchedFrame(Graphics gc, Image image, int startX, int startY, int widthReduction, int heightReduction, boolean vertical) {
    int w = image.getWidth() / 2;
    int h = image.getHeight();
    if (widthReduction > w && heightReduction > h) {
      int flag = widthReduction / w;
      int i;
      // Edge pieces run from index 1 to width / w - 1; the corners drawn afterwards cover the ends
      // and any gap left by rounding down.
      for (i = 1; i < flag; i++) {
        ImageUtil.drawRegion(gc, image, w, 0, w, h, 0, startX + w * i, startY);
        ImageUtil.drawRegion(gc, image, w, 0, w, h, 3, startX + w * i, startY + heightReduction - h);
      }

      flag = heightReduction / h;
      for (i = 1; i < flag; i++) {
        ImageUtil.drawRegion(gc, image, w, 0, w, h, 6, startX, startY + h * i);
        ImageUtil.drawRegion(gc, image, w, 0, w, h, 5, startX + widthReduction - w, startY + h * i);
      }

      // The same corner frame, drawn with transforms 0, 2, 1 and 3, fills the four corners.
      ImageUtil.drawRegion(gc, image, 0, 0, w, h, 0, startX, startY);
      ImageUtil.drawRegion(gc, image, 0, 0, w, h, 2, startX + widthReduction - w, startY);
      ImageUtil.drawRegion(gc, image, 0, 0, w, h, 1, startX, startY + heightReduction - h);
      ImageUtil.drawRegion(gc, image, 0, 0, w, h, 3, startX + widthReduction - w, startY + heightReduction - h);
      // Also places backgroundImage over both bottom corners.
      if (vertical) {
        ImageUtil.drawRegion(gc, backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 0, startX, startY + heightReduction - backgroundImage.getHeight());
        ImageUtil.drawRegion(gc, backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 2, startX + widthReduction - backgroundImage.getWidth(), startY + heightReduction - backgroundImage.getHeight());
      }
    }
  }

  /**
   * param is the top of the box and width its height; the box fills a 240-pixel-wide screen. Each
   * call shows one more character, so the caller must keep repainting for the text to finish. The
   * method leaves the clip set to the text area.
   */
  void drawMessageBox(Graphics gc, int param, int width) {
    drawOutlinedText(gc, helpText, 10, param - 2 - fontHeight, colorWhite, 0, smallFont);
    // Portrait frames are a quarter of the sheet width. The bottom 14 pixels are dropped, and the
    // frame is moved down to match.
    if (iconCount >= 0 && iconCount < 4) {
      drawImageClipped(gc, roleHeadImage, 240 - roleHeadImage.getWidth() / 4 - 5, param - roleHeadImage.getHeight() + 14, iconCount * roleHeadImage.getWidth() / 4, 0, roleHeadImage.getWidth() / 4, roleHeadImage.getHeight() - 14);
    } else if (closeImage != null) {
      gc.setClip(8, param - closeImage.getHeight(), closeImage.getWidth(), closeImage.getHeight());
      gc.drawImage(closeImage, 240 - closeImage.getWidth(), param - closeImage.getHeight(), 0);
    }

    drawTiledPanel(gc, frameBorderImage, 0, param, 240, width, 4, false);
    if (pageFlipped) {
      gc.setClip(225, 300 + animFrame2, arrowDown.getWidth(), arrowDown.getHeight());
      gc.drawImage(arrowDown, 225, 300 + animFrame2, 20);
    }
    int textX = 10;
    // Centres two lines of fontHeight + 2 inside the box height.
    int textY = param + (width - (fontHeight + 2 << 1) >> 1) + 1;
    gc.setClip(textX, textY, 240, 50);
    gc.setColor(-1);
    // 逐字显示两行文字
    if (dialogIndex == 0) {
      int length = helpLines[boxX].length();
      if (selectedRow <= length - 1) {
        ++selectedRow;
        gc.drawString(helpLines[boxX].substring(0, selectedRow), textX, textY + (boxX - boxX) * fontHeight, 20);
      } else {
        // After a line is complete, the phase moves to 1 in the same call, so the first line is
        // still drawn in full this frame.
        ++dialogIndex;
        selectedRow = 0;
      }
    }

    if (dialogIndex == 1) {
      gc.drawString(helpLines[boxX], textX, textY + (boxX - boxX) * fontHeight, 20);
      // When fewer than two lines remain, the page ends after one line and the second phase is
      // never reached.
      if (helpLines.length - boxX < 2) {
        pageFlipped = true;
        return;
      }
      int length = helpLines[boxX + 1].length();
      if (selectedRow <= length - 1) {
        ++selectedRow;
        gc.drawString(helpLines[boxX + 1].substring(0, selectedRow), textX, textY + (boxX + 1 - boxX) * fontHeight, 20);
      } else {
        ++dialogIndex;
        selectedRow = 0;
      }
    }

    // Both lines are complete; pageFlipped is set so the page-done arrow is shown on the next
    // call.
    if (dialogIndex == 2) {
      pageFlipped = true;

      for (int line = 0; line < 2; ++line) {
        gc.drawString(helpLines[boxX + line], textX, textY + (boxX + line - boxX) * fontHeight, 20);
      }
    }
  }
}
