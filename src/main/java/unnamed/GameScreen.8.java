/*
 * Draws every screen of the game on a fixed 240 by 320 canvas. What it paints depends on the
 * shared static canvasState and, in some states, on mode, dirState and inBattle. paint2 makes two
 * passes over canvasState: the first paints full-screen backgrounds (the backdrop with actors and
 * particle bursts, the exit and ending pages, the lineup animation, the sound prompt), and the
 * second lays menus and panels over them. Effect sprites and the battle scene are drawn between
 * the two passes, and soft keys and a white flash come last. The party-status helpers all place
 * the tab bar, portrait and stat column inside one panel rectangle given by originX, originY2,
 * screenWidth and screenHeight.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
    /**
     * Sub-state read alongside canvasState; paint2 checks the values 1, 7 and 9 to decide which
     * overlays to draw in states 33, 11 and 12.
     */
    static byte mode;
    /**
     * Chooses the current screen in both switches of paint2; -1 matches no case, so only effect
     * sprites, soft keys and any battle or flash are drawn.
     */
    public static byte canvasState = -1;
    public static byte flag;
    public static final Font smallFont = Font.getFont(0, 0, 8);
    /**
     * Static field read through a null cast; Java resolves it by the declared type, so nothing is
     * dereferenced. Used to place text one or two lines above the bottom edge.
     */
    static final int fontHeight = ((GameScreen) null).smallFont.getHeight();
    Thread gameThread;
    /**
     * Holds the EffectSprite bursts added in paint2; every entry is painted after the first
     * switch, over the backdrop layers.
     */
    ObjectList spriteList = new ObjectList(20);
    byte dialogIndex;
    byte defaultLevel = 1;
    /**
     * Index of the selected tab in the party panel: 0 to 3 show the status page with tab-specific
     * content, and 4 shows the menu instead.
     */
    byte dirState;
    byte level;
    static byte introStep;
    /**
     * originX, originY2, screenWidth and screenHeight form the panel rectangle that every
     * party-status helper draws inside.
     */
    static int originX;
    static int originY2;
    static int screenWidth;
    static int screenHeight;
    static int checksumSeedA = -1996496005;
    static int checksumSeedB = -2013265920;
    static int checksumSeed = -1996496004;
    int scrollOffset;
    int selectedRow;
    boolean inBattle;
    boolean flipped;
    boolean clearBackground;
    String infoText;
    static String[] labels;
    String inputText;
    Image logoImage;
    static Image imgBackground;
    static Image delImage;
    static Image digitImage;
    Image cardIcons;
    Image cardFrame;
    Image barImage;
    Image roleHeadImage;
    Image arrowStrip;
    Image attrBgImage;
    Image attrWordImage;
    Image imgShield;
    static Image bgFrame;
    int centerX;
    int centerY;
    /**
     * Frame counter read by the particle spawner, the stage-select highlight and the blinking
     * frame in drawCharacterSelect.
     */
    static int animFrame;
    Image arrowLeft;
    Backdrop backdrop;
    /**
     * Its count bounds alignment in drawCharacterSelect, so it sets how many party members can be
     * browsed with the arrows.
     */
    static ObjectList effectPool2 = new ObjectList(3);
    static int cameraX;
    static int cameraY;
    boolean flashing;
    /**
     * While flashing is set, even values of this counter whiten the whole screen and odd values
     * leave it alone, which gives a blink.
     */
    int flashTimer;
    Image gameLogoImage;
    Image endImage;
    Image battleBackground;
    Image heroFrame;
    Image headerImage;
    Image[] animFrames;
    int[] indexList;
    /**
     * Row of frameTable drawn by drawBattleLineup; rows past 33 are never drawn.
     */
    public static int loopIndex = 0;
    int[] actionIds;
    /**
     * Each row holds three pairs, one per lineup slot: a frame code (-1 for an empty slot) and
     * then either a y offset or an action id.
     */
    int[][] frameTable;
    /**
     * When false, drawBattleLineup calls loadResources on every paint.
     */
    public static boolean animating2 = true;
    static Random random = new Random();
    static int backgroundColor = 0;
    static int colorYellow = 16776960;
    /**
     * Stat values for each of three classes: columns 0 to 5 fill the first six stat rows, 6 and 7
     * are the second numbers paired with rows 0 and 1, and 8 is the number beside the portrait
     * shield.
     */
    static int[][] statTable = new int[3][9];
    /**
     * For each class, a pair of values drawn as a ratio in the seventh stat row.
     */
    static long[][] characterExp = new long[3][2];
    /**
     * Gold amount shown in the shop overlay and in the box under the stat column.
     */
    int baseReward;
    /**
     * Index of the party member being shown; getHero maps it to a member whose classIndex picks
     * the stat rows and portrait cells.
     */
    byte alignment;
    /**
     * Values of 0 or less spawn no particles; 1 and 2 select the two burst shapes built in paint2.
     */
    int particleMode;
    /**
     * Number of particles in each burst; it is passed to EffectSprite and bounds the setup loops.
     */
    int frameCount;
    Image[] cardImages;
    Menu leftPanel;
    Menu confirmMenu;
    Menu battleMenu;
    Menu mainMenu;
    Menu confirmMenu2;
    Menu introMenu;
    Menu creditsMenu;
    Menu itemMenu;
    Menu confirmMenu3;
    Menu endMenu;
    Menu buyPanel;
    Menu equipMenu;
    BattleScene battle;
    MenuGroup menuGroup;
    static boolean altPortrait;

    /**
     * Paints one frame, and the order matters because later layers cover earlier ones: state
     * backgrounds, then effect sprites, then the battle (which first blacks out the screen), then
     * state overlays, then soft keys and the flash.
     */
    public void paint2(Graphics paramGraphics) {
        paramGraphics.setFont(smallFont);

        // Moves the backdrop opposite to the camera before either of its layers is drawn, so both
        // layers use the same offset this frame.
        if (backdrop != null) {
            backdrop.scroll(-cameraX, -cameraY);
        }

        switch (canvasState) {
            case 1:
                drawSplash(paramGraphics);
                break;
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 18:
            case 23:
            case 33:
            case 101:
            case 102:
            case 103:
            case 109:
            case 111:
            case 112:
            case 114:
            case 115:
            case 116:
            case 125:
                // The backdrop scene is skipped during battle, whose own paint covers the screen,
                // and in state 33 while mode is 1.
                if (!inBattle && (canvasState != 33 || mode != 1)) {
                    // every 8th frame spawn a new burst of particles
                    if (particleMode > 0 && animFrame % 8 == 0) {
                        byte b;
                        int i, j, k, m;
                        EffectSprite effectSprite = new EffectSprite(cardImages, frameCount, 0);
                        i = 0;
                        j = 0;
                        if (particleMode == 1)
                            for (k = 0; k < frameCount; k++) {
                                // m is 0 to 239 and b is 0 to 3, so a quarter of the particles get
                                // x -63 to 0, a quarter get 240 to 303, and half get m itself.
                                m = Math.abs(random.nextInt() % 240);
                                b = (byte) Math.abs(random.nextInt() % 4);

                                if (b == 0) {
                                    i = m = -1 * Math.abs(random.nextInt() % 64);
                                } else if (b == 3) {
                                    i = m = Math.abs(random.nextInt() % 64) + 240;
                                } else {
                                    i = m;
                                }

                                // The third argument is -59 to -1 (nextInt() % 30 spans -29 to 29)
                                // and the fourth is -1 to -3. For example, k = 2 with m = 100 and
                                // b = 1 passes 100 as the second argument for slot 2.
                                effectSprite.setup(k, i, random.nextInt() % 30 - 30, -(Math.abs(random.nextInt() % 3) + 1), 8, 160);
                            }
                        else if (particleMode == 2) {
                            // Every particle gets 240 as its second argument, a third value from
                            // -320 to 319, a fourth of -6 or -7, and a fifth that alternates 4 and
                            // 3 with k.
                            for (k = 0; k < frameCount; k++)
                                effectSprite.setup(k, 240, -320 + Math.abs(random.nextInt() % 640), -(Math.abs(random.nextInt() % 2) + 6), 4 - k % 2, 160);
                        }

                        spriteList.add(effectSprite);
                    }

                    // Clears to black every frame, so the backdrop layers need not cover the whole
                    // screen.
                    paramGraphics.setColor(0);
                    paramGraphics.fillRect(0, 0, 240, 320);

                    if (backdrop != null) {
                        backdrop.paintBack(paramGraphics, 0, 0);
                    }

                    drawActors(paramGraphics);

                    if (backdrop != null) {
                        backdrop.paintFront(paramGraphics, 0, 0);
                    }

                    if (infoText != null) {
                        // Right-aligned 3 pixels from the right edge at y 2; a text 60 pixels wide
                        // starts at x 177.
                        drawOutlinedText(paramGraphics, infoText, 240 - smallFont.stringWidth(infoText) - 3, 2, 0, 16776960, smallFont);
                    }
                }
                break;
            case 34:
                paramGraphics.setClip(0, 0, 240, 320);
                paramGraphics.setColor(0);
                paramGraphics.fillRect(0, 0, 240, 320);
                paramGraphics.setColor(16777215);
                // 240 - w >> 1 means (240 - w) / 2, since subtraction binds tighter than shift, so
                // the text is centred; a 64-pixel string starts at x 88.
                paramGraphics.drawString("确认退出", 240 - smallFont.stringWidth("确认退出") >> 1, 160, 0);
                drawSoftKeys(paramGraphics);
                break;
            case 35:
                if (endImage == null) {
                    // Loaded on first show and kept. Cases 35 and 36 share this field, so
                    // whichever screen appears first decides which loadImage argument is used for
                    // both.
                    endImage = loadImage("last", 4);
                }

                paramGraphics.setClip(0, 0, 240, 320);
                paramGraphics.setColor(0);
                paramGraphics.fillRect(0, 0, 240, 320);
                paramGraphics.drawImage(endImage, 240 - endImage.getWidth() >> 1, 320 - endImage.getHeight() >> 1, 0);
                paramGraphics.setColor(16777215);
                paramGraphics.drawString("更多精彩游戏", 240 - smallFont.stringWidth("更多精彩游戏") >> 1, 130, 0);
                paramGraphics.drawString("尽在游戏频道", 240 - smallFont.stringWidth("更多精彩游戏") >> 1, 160, 0);
                paramGraphics.drawString("wap.gamechannel.example", 240 - smallFont.stringWidth("wap.gamechannel.example") >> 1, 190, 0);

                drawSoftKeys(paramGraphics);
                break;
            case 36:
                if (endImage == null) {
                    endImage = loadImage("last", 1);
                }
                paramGraphics.setClip(0, 0, 240, 320);
                paramGraphics.setColor(0);
                paramGraphics.fillRect(0, 0, 240, 320);
                paramGraphics.drawImage(endImage, 240 - endImage.getWidth() >> 1, 320 - endImage.getHeight() >> 1, 0);
                paramGraphics.setColor(16777215);
                paramGraphics.drawString("你确定访问游戏频道", 240 - smallFont.stringWidth("你确定访问游戏频道") >> 1, 130, 0);
                paramGraphics.drawString("并退出游戏吗？", 240 - smallFont.stringWidth("并退出游戏吗？") >> 1, 160, 0);

                drawSoftKeys(paramGraphics);
                break;
            case 37:
                drawBattleLineup(paramGraphics);
                break;
            case 38:
                drawSoundPrompt(paramGraphics);
                break;
            default:
                break;
        }

        // Painted after the background pass so the sprites sit over the backdrop, but before the
        // battle and the overlays.
        for (int b = 0; b < spriteList.size(); b++)
            ((EffectSprite) spriteList.get(b)).paint(paramGraphics);

        // The battle fills the screen black first, so the backdrop, the effect sprites and the
        // first-pass drawing are hidden while inBattle is set.
        if (inBattle) {
            paramGraphics.setColor(0);
            paramGraphics.fillRect(0, 0, 240, 320);

            battle.paint(paramGraphics);
        }

        switch (canvasState) {
            case 0:
                drawTitle(paramGraphics);
                break;

            case 2:
                drawStageSelect(paramGraphics);
                break;

            case 3:
                drawTextScroll(paramGraphics);
                break;

            case 5:
                confirmMenu2.paint(paramGraphics);
                drawBackButton(paramGraphics);
                break;

            case 6:
                mainMenu.paint(paramGraphics);
                drawBackButton(paramGraphics);
                break;

            case 7:
            case 8:
            case 9:
                drawInfoPanel(paramGraphics);
                if (equipMenu != null) {
                    equipMenu.paint(paramGraphics);
                }
                break;

            case 10:
                drawMessageBox(paramGraphics, 270, 50);
                break;

            case 11:
            case 12:
                // The idle layer is drawn only outside battle and only once the battle scene has a
                // magic menu.
                if (this.battle.magicMenu != null && !this.inBattle) {
                    drawIdle(paramGraphics);
                }

                if (mode == 7) {
                    drawInfoPanel(paramGraphics);
                }

                if (mode == 9) {
                    drawInfoPanel(paramGraphics);
                    this.equipMenu.paint(paramGraphics);
                }

                if (this.battleMenu != null) {
                    // clearBackground blanks the screen under the battle menu; the menu itself is
                    // drawn only when labels holds entries.
                    if (this.clearBackground) {
                        paramGraphics.setColor(0);
                        paramGraphics.setClip(0, 0, 240, 320);
                        paramGraphics.fillRect(0, 0, 240, 320);
                    }

                    if (labels.length > 0) {
                        this.battleMenu.paint(paramGraphics);
                    }
                }
                break;

            case 20:
                drawInfoPanel2(paramGraphics);
                drawBackButton(paramGraphics);
                break;

            case 33:
                this.confirmMenu.paint(paramGraphics);
                drawBackButton(paramGraphics);
                break;

            case 101:
                if (this.leftPanel != null) {
                    this.leftPanel.paint(paramGraphics);
                }
                break;

            case 102:
                this.introMenu.paint(paramGraphics);
                break;

            case 103:
                this.creditsMenu.paint(paramGraphics);
                break;

            case 109:
                this.menuGroup.primary.paint(paramGraphics);
                break;

            case 110:
                drawItemList(paramGraphics);
                break;

            case 111:
            case 112: {
                this.menuGroup.secondary.paint(paramGraphics);

                if (this.menuGroup.overlay != null) {
                    this.menuGroup.overlay.paint(paramGraphics);
                }
                paramGraphics.setColor(colorYellow);

                String str = "当前持有" + this.baseReward + "G";
                // Anchor 20 is TOP|LEFT; the text ends 6 pixels from the right edge, and its top
                // is fontHeight + 3 above the bottom.
                paramGraphics.drawString(str, 240 - smallFont.stringWidth(str) - 6, 320 - fontHeight - 3, 20);
                break;
            }

            case 114:
                if (this.itemMenu != null) {
                    this.itemMenu.paint(paramGraphics);
                }
                break;

            case 115:
                // The input line is hidden when the first confirm item equals either of these two
                // literal labels, leaving only the menu.
                if (!this.confirmMenu3.items[0].equals("关闭遇敌开关") && !this.confirmMenu3.items[0].equals("开启遇敌开关")) {
                    drawOutlinedText(paramGraphics, this.inputText, 240 - smallFont.stringWidth(this.inputText) >> 1, 320 - (fontHeight << 1) - 5, 0, 16776960, smallFont);
                }

                if (this.confirmMenu3 != null) {
                    this.confirmMenu3.paint(paramGraphics);
                }
                break;

            case 116:
                // Centred horizontally, with its top two font heights plus 5 pixels above the
                // bottom edge.
                drawOutlinedText(paramGraphics, this.inputText, 240 - smallFont.stringWidth(this.inputText) >> 1, 320 - (fontHeight << 1) - 5, 0, 16776960, smallFont);

                if (this.endMenu != null) {
                    this.endMenu.paint(paramGraphics);
                }
                break;

            case 124:
                drawSendingMessage(paramGraphics);
                break;

            case 125:
                if (this.buyPanel != null) {
                    this.buyPanel.paint(paramGraphics);
                }
                break;

            case 127:
                paramGraphics.setColor(0);
                paramGraphics.setClip(0, 0, 240, 320);
                paramGraphics.fillRect(0, 0, 240, 320);
                paramGraphics.setColor(16777215);

                paramGraphics.drawString("暂停", 110, 160, 0);
                drawSoftKeys(paramGraphics);
                break;

            default:
                break;
        }

        // Always drawn after the state overlays, so the soft keys stay above them; only the flash
        // can cover them.
        drawSoftKeys(paramGraphics);
        if (this.flashing && this.flashTimer % 2 == 0) {
            paramGraphics.setColor(16777215);
            paramGraphics.setClip(0, 0, 240, 320);
            paramGraphics.fillRect(0, 0, 240, 320);
        }
    }

    /**
     * Draws one step of the lineup animation: row loopIndex of frameTable supplies up to three
     * slots, each placed at x indexList[slot] + 32 and around y 155, over the centred battle
     * background.
     */
    private void drawBattleLineup(Graphics paramGraphics) {
        paramGraphics.setClip(0, 0, 240, 320);
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, paramGraphics.getClipWidth(), paramGraphics.getClipHeight());
        paramGraphics.drawImage(this.battleBackground, 240 - this.battleBackground.getWidth() >> 1, 320 - this.battleBackground.getHeight() >> 1, 0);

        if (!animating2) {
            loadResources();
        }

        int b1 = 32;
        int b2 = 55;
        // Stops after three slots and draws nothing once loopIndex is past 33, which keeps the row
        // index inside frameTable.
        for (int b3 = 0; b3 < 3 && loopIndex <= 33; b3++) {
            if (this.frameTable[loopIndex][b3 * 2] != -1) {
                int b4 = this.indexList[b3];

                // Codes 3 and 4 borrow the x of slot 0 and slot 2 in place of the slot's own x.
                if (this.frameTable[loopIndex][b3 * 2] == 3) {
                    b4 = this.indexList[0];
                } else if (this.frameTable[loopIndex][b3 * 2] == 4) {
                    b4 = this.indexList[2];
                }

                // Code 5 treats the second value as an action id: the first id draws heroFrame,
                // the second draws animFrames[5], the third draws headerImage, and an id matching
                // none draws nothing.
                if (this.frameTable[loopIndex][b3 * 2] == 5) {
                    // Shifts slots 1 and 2 one pixel left for the hero and header images, which
                    // are anchored horizontally centred at the top (1|0x10).
                    int[] anArr = {0, -1, -1};

                    if (this.frameTable[loopIndex][b3 * 2 + 1] == this.actionIds[0]) {
                        paramGraphics.drawImage(this.heroFrame, b4 + anArr[b3] + b1, 73 + b2, 1 | 0x10);
                    } else if (this.frameTable[loopIndex][b3 * 2 + 1] == this.actionIds[1]) {
                        paramGraphics.drawImage(this.animFrames[this.frameTable[loopIndex][b3 * 2]], b4 + b1, 100 + b2, 3);
                    } else if (this.frameTable[loopIndex][b3 * 2 + 1] == this.actionIds[2]) {
                        paramGraphics.drawImage(this.headerImage, b4 + anArr[b3] + b1, 72 + b2, 1 | 0x10);
                    }
                } else {
                    // Other codes index animFrames and use the second value as a y offset. For
                    // example, slot 1 with code 0 and value 10 draws animFrames[0] centred at x
                    // indexList[1] + 32, y 165.
                    paramGraphics.drawImage(this.animFrames[this.frameTable[loopIndex][b3 * 2]], b4 + b1, this.frameTable[loopIndex][b3 * 2 + 1] + 100 + b2, 3);
                }
            }
        }
    }


    /**
     * Fills the screen with backgroundColor. Only once logoImage is loaded, it draws that image
     * near the top, 5 pixels right of centre, and gameLogoImage centred horizontally. The second
     * image's y comes from logoImage's height, (320 - h) / 2 + 30, so a 100-pixel logo puts it at
     * y 140.
     */
    void drawTitle(Graphics paramGraphics) {
        paramGraphics.setColor(backgroundColor);
        paramGraphics.fillRect(0, 0, 240, 320);

        if (this.logoImage != null) {
            paramGraphics.drawImage(this.logoImage, (240 - this.logoImage.getWidth()) / 2 + 5, 5, 20);

            paramGraphics.drawImage(this.gameLogoImage, (240 - this.gameLogoImage.getWidth()) / 2, (320 - this.logoImage.getHeight()) / 2 + 30, 20);
        }
    }


    /**
     * Treats imgBackground as a strip of seven equal cells drawn side by side and centred. The
     * cell whose index is animFrame / 2 sits 5 pixels higher than the rest; for example, animFrame
     * 6 raises cell 3.
     */
    void drawStageSelect(Graphics paramGraphics) {
        int i = imgBackground.getWidth() / 7;
        int j = imgBackground.getHeight();
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, 240, 320);
        int k;
        for (k = 0; k < 7; k++)
            drawImageClipped(paramGraphics, imgBackground, (240 - imgBackground.getWidth() >> 1) + k * i, (320 - j >> 1) + ((k == animFrame >> 1) ? 0 : 5), k * i, 0, i, j);
        // Only on frames 3, 8 and 12 do one, two or three delImage copies appear after the seventh
        // cell, just below the strip; on every other frame there are none.
        if (animFrame == 3) {
            k = 1;
        } else if (animFrame == 8) {
            k = 2;
        } else if (animFrame == 12) {
            k = 3;
        } else {
            k = 0;
        }

        // The copies are spaced by the image width plus 2 pixels, starting 2 pixels past the
        // strip.
        for (byte b = 0; b < k; b++)
            drawImageClipped(paramGraphics, delImage, (240 - imgBackground.getWidth() >> 1) + 7 * i + 2 + b * (delImage.getWidth() + 2), (320 + j >> 1) + 3, 0, 0, delImage
                    .getWidth(), delImage.getHeight());
    }


    /**
     * Content top for the active tab: the panel top plus the icon row, two bar heights, the frame,
     * seven stat rows and 18 pixels of padding.
     */
    void drawInfoPanel(Graphics paramGraphics) {
        int i = originY2 + this.cardIcons.getHeight() + this.barImage.getHeight() * 2 + bgFrame.getHeight() + this.attrBgImage.getHeight() * 7 + 13 + 5;

        // Tabs 0 to 3 share the portrait, the stat column and a frame beneath them; the tab then
        // picks the grid, the owned list or the table, and tab 0 adds no extra content.
        if (dirState < 4) {
            drawCharacterSelect(paramGraphics);
            drawItemList2(paramGraphics);

            drawFrame(paramGraphics, originX + 3, originY2 + this.cardFrame.getHeight() + this.barImage.getHeight() + bgFrame.getHeight() + this.attrBgImage.getHeight() * 7 + 13 + 2, screenWidth - 6, false);


            switch (dirState) {
                case 1:
                    drawItemGrid(paramGraphics, i);
                    break;
                case 2:
                    drawOwnedList(paramGraphics, i);
                    break;
                case 3:
                    drawItemTable(paramGraphics, i + 2, 2);
                    break;
            }

            // A nonzero centerX or centerY each adds a row of slots at the content top.
            if (centerX != 0)
                drawItemSlots(paramGraphics, 0, i, 4);
            if (centerY != 0) {
                drawTradeSlots(paramGraphics, 0, i, 4);
            }
        }
        // Tab 4 draws only the tab bar and the menu.
        drawCardGrid(paramGraphics);
        if (dirState == 4) {
            drawMenu(paramGraphics);
        }
    }


    /**
     * Draws five tabs centred across the panel. cardFrame holds two halves (left for the selected
     * tab, right for the others), cardIcons holds twelve cells (cell b when selected, b + 5
     * otherwise), and barImage holds three cells for the strip under the tabs. With screenWidth
     * 240 and 40-pixel halves, the tabs start at originX + 20.
     */
    void drawCardGrid(Graphics paramGraphics) {
        int i = this.cardIcons.getWidth() / 12;
        int j = this.cardIcons.getHeight();
        int k = this.cardFrame.getWidth() >> 1;
        int m = this.cardFrame.getHeight();
        int n = originX + (screenWidth - k * 5 >> 1);
        int i1 = originY2 + 1;
        // Icons are centred inside each tab cell.
        int i2 = n + (k - i >> 1);
        int i3 = i1 + (m - j >> 1);
        int i4 = this.barImage.getWidth() / 3;
        int i5 = this.barImage.getHeight();
        // Bar cell 2 caps both ends of the strip, once at the panel's left edge with transform 2
        // and once flush with its right edge.
        ImageUtil.drawRegion(paramGraphics, this.barImage, i4 << 1, 0, i4, i5, 2, originX, i1 + m);
        ImageUtil.drawRegion(paramGraphics, this.barImage, i4 << 1, 0, i4, i5, 0, originX + screenWidth - i4, i1 + m);
        // Top of the page area, just below the tab frames and the bar.
        int i6 = originY2 + i5 + m;
        // The page background fills from there to the panel bottom; it is stretched for the status
        // tabs and tiled for the menu tab.
        if (dirState < 4) {
            drawStretchedFrame(paramGraphics, bgFrame, originX, i6, screenWidth, originY2 + screenHeight - i6, true);
        } else {
            drawTiledPanel(paramGraphics, bgFrame, originX, i6, screenWidth, originY2 + screenHeight - i6, 3, true);
        }

        for (byte b = 0; b < 5; b++) {
            if (dirState == b) {
                ImageUtil.drawRegion(paramGraphics, this.cardFrame, 0, 0, k, m, 0, n + b * k, i1);
                ImageUtil.drawRegion(paramGraphics, this.cardIcons, b * i, 0, i, j, 0, i2 + b * k, i3);
                // Under the selected tab, the bar uses cell 0 (transform 2 on its left copy) when
                // flipped is set, and otherwise the plain cell 1 that every other tab uses.
                if (this.flipped) {
                    ImageUtil.drawRegion(paramGraphics, this.barImage, 0, 0, i4, i5, 2, n + b * k, i1 + m);
                    ImageUtil.drawRegion(paramGraphics, this.barImage, 0, 0, i4, i5, 0, n + b * k + i4, i1 + m);
                } else {

                    ImageUtil.drawRegion(paramGraphics, this.barImage, i4, 0, i4, i5, 0, n + b * k, i1 + m);
                    ImageUtil.drawRegion(paramGraphics, this.barImage, i4, 0, i4, i5, 0, n + b * k + i4, i1 + m);
                }
            } else {

                ImageUtil.drawRegion(paramGraphics, this.cardFrame, k, 0, k, m, 0, n + b * k, i1);
                ImageUtil.drawRegion(paramGraphics, this.cardIcons, (b + 5) * i, 0, i, j, 0, i2 + b * k, i3);

                ImageUtil.drawRegion(paramGraphics, this.barImage, i4, 0, i4, i5, 0, n + b * k, i1 + m);
                ImageUtil.drawRegion(paramGraphics, this.barImage, i4, 0, i4, i5, 0, n + b * k + i4, i1 + m);
            }
        }
    }

    /**
     * Builds the right-hand column: seven rows of attrBgImage, each labelled with one of seven
     * attrWordImage cells and with its value starting at i2, plus a gold box underneath showing
     * baseReward.
     */
    void drawItemList2(Graphics paramGraphics) {
        int i = this.attrBgImage.getWidth();
        int j = this.attrBgImage.getHeight();
        int k = originX + screenWidth - i - 5;
        int m = originY2 + this.cardFrame.getHeight() + this.barImage.getHeight() + 5;
        int n = this.attrWordImage.getWidth() / 7;
        int i1 = this.attrWordImage.getHeight();
        int i2 = k + n + 3;
        // Backing panel sized for the seven rows, the gold box and margins.
        drawTiledPanel(paramGraphics, null, k - 4, m - 2, i + 6, j * 7 + 20, 1, false);

        drawTiledPanel(paramGraphics, null, k, m + j * 7 + 1, i, 14, 3, false);

        paramGraphics.setColor(0);
        // Clip and rounded outline for the 14-pixel gold box below the last row.
        paramGraphics.setClip(k, m + j * 7 + 1, i, 15);

        paramGraphics.drawRoundRect(k, m + j * 7 + 1, i - 1, 14, 2, 2);

        // Draws imgShield from 2 pixels left of its middle to its right edge; drawCharacterSelect
        // draws the remaining left part.
        drawImageClipped(paramGraphics, this.imgShield, k + 1, m + j * 7 + 2, (this.imgShield.getWidth() >> 1) - 2, 0, (this.imgShield.getWidth() >> 1) + 2, this.imgShield.getHeight());

        drawNumber(paramGraphics, this.baseReward, i2, m + j * 7 + 4, 8, 1);
        int i3;
        for (i3 = 0; i3 < 7; i3++) {
            drawImageClipped(paramGraphics, this.attrBgImage, k, m + j * i3, 0, 0, i, j);
            ImageUtil.drawRegion(paramGraphics, this.attrWordImage, i3 * n, 0, n, i1, 0, k + 1, m + j * i3 + 1);
            int i4 = m + j * i3 + 3;
            // Rows 0 and 1 pair their value with column i3 + 6, so row 1 shows columns 1 and 7.
            // Rows 2 to 5 show a single number, and row 6 shows the characterExp pair as a ratio.
            if (i3 < 2) {
                drawNumberPair(paramGraphics, statTable[(getHero(this.alignment)).classIndex][i3], statTable[(getHero(this.alignment)).classIndex][i3 + 6], i2, i4, 4, 0);
            } else if (i3 < 6) {
                drawNumber(paramGraphics, statTable[(getHero(this.alignment)).classIndex][i3], i2, i4, 5, 0);
            } else {

                drawRatio(paramGraphics, characterExp[(getHero(this.alignment)).classIndex][0], characterExp[(getHero(this.alignment)).classIndex][1], i2, i4, 2, 0);
            }
        }
    }

    /**
     * Draws the portrait block in the left half of the panel: the portrait cell, the shield with
     * statTable column 8, an arrowStrip cell chosen by class, and the browse arrows.
     */
    void drawCharacterSelect(Graphics paramGraphics) {
        int i = (getHero(this.alignment)).classIndex;
        // roleHeadImage has four cells and the class picks one, except that class 0 uses cell 3
        // when altPortrait is set.
        int j = this.roleHeadImage.getWidth() / 4;
        int k = this.roleHeadImage.getHeight();
        // The portrait is centred in the left half of the panel.
        int m = originX + ((screenWidth >> 1) - j >> 1);
        int n = originY2 + this.barImage.getHeight() + this.cardFrame.getHeight() + bgFrame.getHeight();
        drawTiledPanel(paramGraphics, null, originX + 3, n - 5, (screenWidth >> 1) - 3, 100, 3, false);

        drawTiledPanel(paramGraphics, bgFrame, m - 3, n - 3, j + 6, k + 6, 0, false);

        drawImageClipped(paramGraphics, this.roleHeadImage, m, n, altPortrait && i == 0 ? (3 * j) : (i * j), 0, j, k);
        // The shield sits at the portrait's lower-right corner, 2 pixels above its bottom.
        int i1 = m + j - this.imgShield.getWidth();
        int i2 = n + k - 2 - this.imgShield.getHeight();
        drawImageClipped(paramGraphics, this.imgShield, i1, i2, 0, 0, (this.imgShield.getWidth() >> 1) - 2, this.imgShield.getHeight());
        drawNumber(paramGraphics, statTable[(getHero(this.alignment)).classIndex][8], i1 + (this.imgShield.getWidth() >> 1) + 2, i2 + this.imgShield.getHeight() - digitImage.getHeight(), 2, 1);
        // arrowStrip holds three cells, one per class, centred under the portrait 5 pixels below
        // it; the arrows sit 2 pixels outside it and are vertically centred on it.
        int i3 = m + (j - this.arrowStrip.getWidth() / 3 >> 1);
        int i4 = n + k + 5;
        int i5 = i3 - 2 - this.arrowLeft.getWidth();
        int i6 = i3 + this.arrowStrip.getWidth() / 3 + 2;
        int i7 = i4 + (this.arrowStrip.getHeight() - this.arrowLeft.getHeight() >> 1);
        drawImageClipped(paramGraphics, this.arrowStrip, i3, i4, (getHero(this.alignment)).classIndex * this.arrowStrip.getWidth() / 3, 0, this.arrowStrip.getWidth() / 3, this.arrowStrip
                .getHeight());

        // arrows show that more party members lie to the left or right
        if (this.alignment > 0) {
            ImageUtil.drawRegion(paramGraphics, this.arrowLeft, 0, 0, this.arrowLeft.getWidth(), this.arrowLeft.getHeight(), 0, i5, i7);
        }
        // The right arrow shows only while alignment is below effectPool2.count - 1; with three
        // members it shows for 0 and 1.
        if (this.alignment < effectPool2.count - 1) {
            ImageUtil.drawRegion(paramGraphics, this.arrowLeft, 0, 0, this.arrowLeft.getWidth(), this.arrowLeft.getHeight(), 2, i6, i7);
        }
        // In state 8 a highlight frame is drawn over the block while animFrame is 0 to 2.
        if (canvasState == 8 && animFrame / 3 == 0) {
            drawStretchedFrame(paramGraphics, bgFrame, originX + 2, n - 6, (screenWidth >> 1) - 2, 98, false);
        }
    }
}
