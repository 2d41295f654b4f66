/*
 * Runs the game's main canvas: a thread loop in run calls stepState, then updateGame and
 * refreshScreen, and sleeps so each frame takes at least frameDelay milliseconds. The static
 * canvasState picks which branch updateGame and the draw helpers take, and it moves from loading
 * (-1) to menu (1) to stage setup (2) and on into world and battle states. Images, hero, actor and
 * bullet lists, score and tables are mostly static, so they outlive a single stage and are shared
 * across calls. loadResources must run before the menu drawing, and enterStage calls initGame,
 * which either starts the opening script or loads a save.
 */
package unnamed;

import com.dobetter.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws itself as a full-screen canvas and runs its own frame loop; the static fields such as
 * score, hero, actorList and statTable can be reached without an instance.
 */
public class GameScreen extends FullCanvas implements Runnable {
   static byte mode;
   /**
    * Starts at -1 and is set to 1 by loadResources, to 2 by initGame, to 38 after the splash count
    * and to 18 once a state-23 scroll ends.
    */
   public static byte canvasState = -1;
   public static byte flag;
   /**
    * MIDP constants: system face, plain style, small size; fontHeight below is cached once from it
    * for all layout maths.
    */
   public static final Font smallFont = Font.getFont(0, 0, 8);
   static final int fontHeight = smallFont.getHeight();
   Animation dialog;
   ObjectList spriteList = new ObjectList(20);
   byte dialogIndex;
   byte dirState;
   byte level;
   static byte introStep;
   public static int score;
   public static int comboCount;
   final int canvasHeight;
   static int screenHeight;
   static int checksumSeedA;
   static int checksumSeedB;
   static int checksumSeed;
   /**
    * Milliseconds per frame for run; the same value is also subtracted from timed actors' timeLeft
    * and added to atk in state 11.
    */
   static int frameDelay;
   int scrollOffset;
   int selectedRow;
   int cursorIndex;
   int animFrame2;
   int cooldown;
   int atk;
   /**
    * circularIndex steps 0..circularSize-1 and wraps once per world tick.
    */
   byte circularIndex;
   byte circularSize;
   boolean blocked;
   boolean blocked2;
   boolean inBattle;
   boolean dirty;
   boolean canEscape;
   boolean scrollLocked;
   boolean flipped;
   static boolean menuOpen;
   static boolean battleStart;
   static boolean downPressed;
   static boolean hasSave;
   String currentMap;
   String[] menuItems;
   String[] descriptionLines;
   private boolean confirmed;
   byte choice;
   int descScroll;
   String[] descLines;
   static String bgmPath;
   Image logoImage;
   Image coverImage;
   static Image imgBackground;
   static Image delImage;
   static Image faceImage;
   static Image arrowDown;
   static Image backImage;
   Image roleHeadImage;
   static Image tileImage;
   static Image frameBorderImage;
   static Image bgFrame;
   int centerX;
   int centerY;
   int scrollX;
   int scrollY;
   static int animFrame;
   Image imgFlagA;
   Image arrowLeft;
   Backdrop backdrop;
   static int menuLevel;
   static Unit hero;
   static ObjectList actorList;
   static ObjectList bulletList;
   static int cameraX;
   static int cameraY;
   static boolean bossMode;
   boolean shaking;
   boolean flashing;
   int flashTicks;
   static boolean keyLocked;
   Image gameLogoImage;
   Image iconImage;
   Image endImage;
   Image battleBackground;
   Image heroFrame;
   Image headerImage;
   Image[] animFrames;
   public static int frameDuration;
   public static int loopIndex;
   long startTime;
   /**
    * Column 6 of each row is the per-frame sleep used by the state-37 sequence, and loopIndex
    * selects the row.
    */
   int[][] frameTable;
   public static boolean animating2;
   static int[][] statTable;
   static byte[][] byteTable;
   byte[][] slotItems;
   static byte[] itemRarity;
   static int[] mpTable;
   int animTick;
   int animStep;
   int animMax;
   static int elapsedFrames;
   DialogBox messenger;
   BattleScene battle;
   boolean hasEncounterSwitch;
   boolean cutsceneOver;
   static boolean isDebug;
   int releasedKey;
   int descPerLine;
   int cursorX;
   int scrollMax;
   static boolean fastMode;

   /**
    * Drops the intro and battle images so they can be collected, then loads each menu image only
    * if it is still null, so repeated calls load nothing twice. Music can be started twice here,
    * once for introStep 1 and again when mode is non-zero. The method ends in state 1 with cursor
    * and frame counters at zero.
    */
   void loadResources() {
      this.logoImage = null;
      this.gameLogoImage = null;
      this.battleBackground = null;
      this.animFrames = null;
      this.heroFrame = null;
      this.headerImage = null;
      this.iconImage = null;
      keyLocked = true;
      bgmPath = "/main.mid";
      if (introStep == 1) {
         this.playMusic(1);
      }

      if (this.coverImage == null) {
         this.coverImage = this.loadImage("cover", 0);
      }

      if (this.imgFlagA == null) {
         this.imgFlagA = this.loadImage("option", 0);
      }

      if (this.arrowLeft == null) {
         this.arrowLeft = this.loadImage("arrow_l", 1);
      }

      if (frameBorderImage == null) {
         frameBorderImage = this.loadImage("talkframe", 1);
      }

      if (bgFrame == null) {
         bgFrame = this.loadImage("bgframe", 1);
      }

      if (arrowDown == null) {
         arrowDown = this.loadImage("arrow_d", 1);
      }

      if (tileImage == null) {
         tileImage = this.loadImage("tile", 1);
      }

      if (backImage == null) {
         backImage = this.loadImage("back", 0);
      }

      if (mode != 0) {
         this.playMusic(1);
      }

      animFrame = 0;
      this.scrollLocked = false;
      this.cursorIndex = 0;
      // Set last, after every image the menu draws has been assigned.
      canvasState = 1;
   }

   /**
    * Frees the menu images and resets ImageUtil, holding state -1 during setup. A true var1
    * continues from save slot var2. Otherwise a new 90-entry message queue is made, the messenger
    * is opened in mode 3, text scrolling is reset and a fresh game starts. Both paths end in
    * initGame, which leaves canvasState at 2.
    */
   void enterStage(boolean var1, int var2) {
      this.scrollLocked = false;
      canvasState = -1;
      this.coverImage = null;
      this.imgFlagA = null;
      this.arrowLeft = null;
      ImageUtil.reset();
      if (var1) {
         this.initGame(var1, var2);
      } else {
         DialogBox.messageQueue = new ObjectList(90);
         this.messenger.open(3);
         this.scrollOffset = 0;
         this.canEscape = false;
         this.initGame(false, 0);
         animFrame = 0;
      }

   }

   /**
    * Bonuses fire only when the count lands exactly on 5, 10, 20 or 50, for +1, +2, +10 and +100.
    * A run from 0 to 20 therefore adds 1+2+10=13, and counts past 50 add nothing more until
    * comboCount is reset elsewhere.
    */
   public static void updateCombo() {
      ++comboCount;
      if (comboCount == 50) {
         score += 100;
      } else if (comboCount == 20) {
         score += 10;
      } else if (comboCount == 10) {
         score += 2;
      } else if (comboCount == 5) {
         ++score;
      }

   }

   /**
    * Loops until dirty is set, then exits the MIDlet. Only updateGame and refreshScreen are timed,
    * so stepState's cost is not subtracted. With frameDelay 50 and 12 ms of work, the thread
    * sleeps 38 ms; slower frames do not sleep at all.
    */
   public void run() {
      while(!this.dirty) {
         long var3;
         this.stepState();
         // One-shot flag: it is cleared immediately, and all pending key and menu flags are wiped
         // along with it.
         if (isDebug) {
            isDebug = false;
            DeviceCheck.setReleasedKey(this.releasedKey);
            DeviceCheck.clearInput();
            this.blocked = false;
            downPressed = false;
            hasSave = false;
            battleStart = false;
            menuOpen = false;
            this.releasedKey = 0;
         }

         long var1 = System.currentTimeMillis();
         this.updateGame();
         this.refreshScreen();
         var3 = System.currentTimeMillis() - var1;
         // keep a steady frame rate
         if (var3 < (long)frameDelay) {
            try {
               Thread.sleep((long)frameDelay - var3);
            } catch (Exception var5) {
            }
         }
      }

      GameMidlet.exitGame();
   }

   /**
    * Advances one frame. It ticks dialogs first, then the shared world (bullets, actors) when the
    * state allows it, then per-state counters, effects, shake and flash.
    */
   void updateGame() {
      if (this.dialog != null) {
         this.dialog.update();
      }

      // Only these states advance the messenger's own timing.
      switch(canvasState) {
      case 0:
      case 2:
      case 15:
      case 18:
         this.messenger.tick();
         break;
      default:
         break;
      }

      // The world ticks only above state 9, outside battle, and not in states 11, 20, 110, 114 or
      // 115.
      if (canvasState > 9 && !this.inBattle && canvasState != 114 && canvasState != 115 && canvasState != 110 && canvasState != 11 && canvasState != 20) {
         int var4;
         for(var4 = 0; var4 < bulletList.size; ++var4) {
            Unit var6 = (Unit)bulletList.get(var4);
            // Expired bullets are set to type 1 with age 0 before they leave bulletList.
            if (this.elapsedSeconds(var6.spawnTick + var6.age) > 30L) {
               var6.type = 1;
               var6.age = 0L;
               bulletList.removeAt(var4);
               Object var3 = null;
            }
         }

         // animFrame cycles 0,1,2,3 in world states; the per-state switch below may change it
         // further.
         animFrame = animFrame < 3 ? animFrame + 1 : 0;
         byte var2;
         if (this.circularIndex < this.circularSize - 1) {
            var2 = (byte)(this.circularIndex + 1);
            this.circularIndex = var2;
         } else {
            var2 = 0;
            this.circularIndex = var2;
         }

         // Selection is cleared every tick, so only actors marked again this frame use animate
         // instead of render at the end of the loop.
         for(var4 = 0; var4 < actorList.count(); ++var4) {
            ((Unit)actorList.get(var4)).selected = false;
         }

         // Player input is read only in state 18 with dialog phase 5, when the hero is not type 4
         // and no boss is active.
         if (canvasState == 18 && DialogBox.phase == 5 && hero.type != 4 && !bossMode) {
            this.handleKeys();
         }

         for(var4 = 0; var4 < actorList.count(); ++var4) {
            Unit var5 = (Unit)actorList.get(var4);
            if (var5.timed) {
               // Counts down by frameDelay and clamps at 0, clearing timed. For example, timeLeft
               // 120 with frameDelay 50 gives 70, then 20, then 0.
               if (var5.timeLeft >= frameDelay) {
                  var5.timeLeft -= frameDelay;
               } else {
                  var5.timeLeft = 0;
                  var5.timed = false;
               }
            }

            if (var5.active) {
               // Because of the post-increment, a scripted move lasts duration+1 ticks. Type 0
               // drives the hero, and others turn and step only if canMove allows it. When the
               // move ends on the actor whose tag matches currentMap, the messenger reopens.
               if (var5.ticks++ <= var5.duration) {
                  if (var5.type == 0) {
                     this.moveHero(var5.frame);
                  } else {
                     var5.turn(var5.frame);
                     if (this.canMove(var5)) {
                        var5.face(var5.dir);
                     }
                  }
               } else {
                  var5.active = false;
                  if (var5.tag.equals(this.currentMap)) {
                     this.messenger.open(3);
                  }
               }
            } else {
               // Unfrozen type-1 actors move to a preset target when ready. Otherwise they chase a
               // nearby hero during phase 5, or turn randomly when randomInt(0,10) returns 0, or
               // else just update.
               if (var5.type == 1 && !var5.frozen) {
                  if (var5.isReady()) {
                     var5.moveTo(var5.targetX, var5.targetY);
                     this.updateActor(var5);
                  } else if (var5.isNear(hero) && var5.isInRange(hero) && DialogBox.phase == 5 && !this.blocked2 && !this.cutsceneOver) {
                     // chase the hero's centre every waitMax ticks
                     if (var5.waitCounter >= var5.waitMax) {
                        var5.waitCounter = 0;
                        // The target is the hero's sprite centre; with frameWidth 24 the x becomes
                        // posX+12.
                        var5.moveTo(hero.posX + (hero.sprite.frameWidth >> 1), hero.posY + (hero.sprite.frameHeight >> 1));
                     } else {
                        ++var5.waitCounter;
                     }

                     this.updateActor(var5);
                  } else if (ImageUtil.randomInt(0, 10) == 0) {
                     var5.turn(ImageUtil.randomInt(0, 4));
                  } else {
                     this.updateActor(var5);
                  }
               }

               // Type-6 actors update every tick and pick a new direction from 4 each time
               // cycleTick reaches cycleLength; a cycleLength of 0 disables this.
               if (var5.type == 6 && var5.cycleLength > 0) {
                  this.updateActor(var5);
                  ++var5.cycleTick;
                  if (var5.cycleTick >= var5.cycleLength) {
                     var5.cycleTick = 0;
                     randomizeDirection(var5, 4);
                  }
               }
            }

            if (var5.selected && var5.type != 4) {
               var5.animate(var5.dir);
            } else {
               var5.render(var5.dir);
            }

            Object var7 = null;
         }
      }

      switch(canvasState) {
      case 0:
         // The splash counts 30 frames, then loads settings and jumps to state 38.
         if (animFrame < 30) {
            if (animFrame == 30) {
               this.logoImage = this.loadImage("flogo", 4);
            }

            ++animFrame;
         } else {
            this.loadGameSettings();
            canvasState = 38;
         }
         break;
      case 1:
      // States 1 and 8 loop animFrame 0..8; state 2 below loops 0..13.
      case 8:
         if (animFrame < 8) {
            ++animFrame;
         } else {
            animFrame = 0;
         }
         break;
      case 2:
         animFrame = animFrame < 13 ? animFrame + 1 : 0;
         break;
      case 7:
         if (this.flipped) {
            animFrame = animFrame == 5 ? 0 : animFrame + 1;
         }

         // dirState 1 or 3 slides centerX toward 0, and 2 or 3 slides centerY, by 20 a tick and
         // clamped at 0. For example, 45 becomes 25, then 5, then 0.
         if (this.dirState == 1 || this.dirState == 3) {
            if (this.centerX >= 20) {
               this.centerX -= 20;
            } else {
               this.centerX = 0;
            }
         }

         if (this.dirState == 2 || this.dirState == 3) {
            if (this.centerY >= 20) {
               this.centerY -= 20;
            } else {
               this.centerY = 0;
            }
         }
         break;
      case 10:
         if (canvasState == 10 && this.animFrame2++ > 3) {
            this.animFrame2 = 0;
         }
         break;
      case 11:
         // Accumulates milliseconds, using 50 when frameDelay is 1. With cooldown 1000 and
         // frameDelay 100, goBack runs on the 10th tick; a cooldown of 0 never triggers it.
         this.atk += frameDelay == 1 ? 50 : frameDelay;
         if (this.cooldown > 0 && this.atk >= this.cooldown) {
            goBack();
         }
         break;
      case 15:
         this.battle.update();
         break;
      case 23:
         // scroll the view by up to animMax per tick until both offsets reach zero
         if (this.animTick == 0 && this.animStep == 0) {
            // With both offsets consumed, control returns to state 18 and the messenger resumes.
            this.messenger.open(3);
            canvasState = 18;
         } else {
            if (this.animTick > 0) {
               // The view and camera move together so they stay aligned. For example, animTick 25
               // with animMax 10 steps 10, 10, then the last 5, moving scrollX and cameraX by -25
               // in total; negative values move the other way.
               if (this.animTick >= this.animMax) {
                  this.animTick -= this.animMax;
                  this.scrollX -= this.animMax;
                  cameraX -= this.animMax;
               } else {
                  this.scrollX -= this.animTick;
                  cameraX -= this.animTick;
                  this.animTick = 0;
               }
            }

            if (this.animTick < 0) {
               if (this.animTick <= -this.animMax) {
                  this.animTick += this.animMax;
                  this.scrollX += this.animMax;
                  cameraX += this.animMax;
               } else {
                  this.scrollX += this.animTick;
                  cameraX += this.animTick;
                  this.animTick = 0;
               }
            }

            if (this.animStep > 0) {
               if (this.animStep >= this.animMax) {
                  this.animStep -= this.animMax;
                  this.scrollY -= this.animMax;
                  cameraY -= this.animMax;
               } else {
                  this.scrollY -= this.animStep;
                  cameraY -= this.animStep;
                  this.animStep = 0;
               }
            }

            if (this.animStep < 0) {
               if (this.animStep <= -this.animMax) {
                  this.animStep += this.animMax;
                  this.scrollY += this.animMax;
                  cameraY += this.animMax;
               } else {
                  this.scrollY += this.animStep;
                  cameraY += this.animStep;
                  this.animStep = 0;
               }
            }
         }
         break;
      case 37:
         // Plays the logo sequence inside this call, repainting synchronously, so the run loop is
         // blocked until it ends. Each frame sleeps its table delay, then pads to frameDuration
         // since the previous frame. animating2 stays false afterwards, so the sequence plays
         // once.
         this.loadLogoImages();

         while(animating2) {
            this.repaint();
            this.serviceRepaints();

            try {
               Thread.sleep((long)this.frameTable[loopIndex][6]);
            } catch (Exception var9) {
            }

            ++loopIndex;
            // The first pass only records a start time, so no padding happens there.
            if (this.startTime == 0L) {
               this.startTime = System.currentTimeMillis();
            } else {
               long var10 = System.currentTimeMillis() - this.startTime;
               if (var10 < (long)frameDuration) {
                  try {
                     Thread.sleep((long)frameDuration - var10);
                  } catch (Exception var8) {
                  }
               }

               this.startTime = System.currentTimeMillis();
            }

            if (loopIndex >= this.frameTable.length) {
               animating2 = false;
            }
         }
      }

      // Finished effects are dropped and the rest advance one step.
      for(int var12 = 0; var12 < spriteList.count(); ++var12) {
         if (((EffectSprite)spriteList.get(var12)).finished) {
            spriteList.removeAt(var12);
         } else {
            ((EffectSprite)spriteList.get(var12)).update();
         }
      }

      // Shake lasts until the backdrop timer reaches 0, and flash lasts until flashTicks does.
      if (this.shaking) {
         if (this.backdrop.timer > 0) {
            --this.backdrop.timer;
         } else {
            this.shaking = false;
         }
      }

      if (this.flashing) {
         if (this.flashTicks > 0) {
            --this.flashTicks;
         } else {
            this.flashing = false;
         }
      }

   }

   /**
    * Draws the text four times, offset one pixel left, right, up and down, in the outline colour
    * with the TOP|LEFT anchor (20). It then draws the centre copy in var5 using
    * ImageUtil.textAnchor.
    */
   static void drawOutlinedText(Graphics var0, String var1, int var2, int var3, int var4, int var5, Font var6) {
      var0.setClip(var2 - 1, var3 - 1, var6.stringWidth(var1), var6.getHeight());
      var0.setColor(var4);
      var0.drawString(var1, var2 - 1, var3, 20);
      var0.drawString(var1, var2 + 1, var3, 20);
      var0.drawString(var1, var2, var3 - 1, 20);
      var0.drawString(var1, var2, var3 + 1, 20);
      var0.setColor(var5);
      var0.drawString(var1, var2, var3, ImageUtil.textAnchor);
   }

   /**
    * Lays out a 240x320 screen: the cover, the option row for cursorIndex centred 25 px above the
    * bottom, and two arrows either side. With a 100 px wide strip, var4=70, so the arrows sit near
    * x 36 and 191. They swing 3 px inward or outward every 5 frames.
    */
   void drawOptionMenu(Graphics var1) {
      var1.setClip(0, 0, 240, 320);
      var1.drawImage(this.coverImage, 0, 0, 20);
      int var2 = this.imgFlagA.getWidth();
      // the option image holds 7 rows stacked vertically
      int var3 = this.imgFlagA.getHeight() / 7;
      // Subtraction binds tighter than the shift, so this is (240-width)/2.
      int var4 = 240 - var2 >> 1;
      int var5 = 320 - var3 - 25;
      int var6 = var4 - 34;
      int var7 = var4 + var2 + 21;
      ImageUtil.drawImageClipped(var1, this.imgFlagA, var2 - var2 >> 1, this.cursorIndex * var3, var2, var3, 0, 240 - var2 >> 1, var5);
      if (animFrame % 10 < 5) {
         var6 -= 3;
         var7 += 3;
      } else {
         var6 += 3;
         var7 -= 3;
      }

      ImageUtil.drawImageClipped(var1, this.arrowLeft, 0, 0, this.arrowLeft.getWidth(), this.arrowLeft.getHeight(), 0, var6, var5 + (var3 - this.arrowLeft.getHeight() >> 1));
      ImageUtil.drawImageClipped(var1, this.arrowLeft, 0, 0, this.arrowLeft.getWidth(), this.arrowLeft.getHeight(), 2, var7, var5 + (var3 - this.arrowLeft.getHeight() >> 1));
   }

   /**
    * Clears to black and centres the string in white; (240-width)>>1 and (320-fontHeight)>>1 give
    * the top-left corner.
    */
   void drawSendingMessage(Graphics var1) {
      var1.setColor(0);
      var1.fillRect(0, 0, 240, 320);
      var1.setColor(16777215);
      var1.setClip(0, 0, 240, 320);
      var1.drawString("发送中...", 240 - smallFont.stringWidth("发送中...") >> 1, 320 - fontHeight >> 1, 20);
   }

   void drawItemList(Graphics var1) {
      var1.setClip(0, 0, 240, 320);
      var1.setColor(0);
      var1.fillRect(0, 0, 240, 320);
      var1.setColor(16777215);

      for(int var3 = 0; var3 < this.descLines.length; ++var3) {
         int var2 = 20 + var3 * fontHeight - this.descPerLine * fontHeight * this.cursorX;
         if (var2 >= 20 && var2 <= 320 - (fontHeight << 1) - 4) {
            var1.drawString(this.descLines[var3], 20, var2, 20);
         }
      }

      if (this.cursorX < this.scrollMax) {
         ImageUtil.drawImageClipped(var1, arrowDown, 0, 0, 13, 13, 0, 121, 320 - fontHeight);
      }

      if (this.cursorX > 0) {
         ImageUtil.drawImageClipped(var1, arrowDown, 0, 0, 13, 13, 1, 106, 320 - fontHeight);
      }

   }

   /**
    * Scrolls inside the draw call, so the speed follows the repaint rate. Until canEscape is set,
    * the text auto-scrolls 3 px per draw while its bottom passes 257, the height of the clip
    * below.
    */
   private void drawTextScroll(Graphics var1) {
      var1.setColor(0);
      var1.fillRect(0, 0, 240, 320);
      int var2 = 28;
      int var4 = 30;
      int var5 = 63;
      drawTiledPanel(var1, bgFrame, 0, 0, 240, 320, 3, false);
      int var7 = 3;
      // auto-scroll until the end is shown, then scroll by keys
      if (!this.canEscape) {
         if (!this.scrollLocked) {
            // For example, 20 lines at fontHeight 16 span 400 px, so the text scrolls until offset
            // -144, where 256 < 257 sets canEscape. scrollLocked pauses this.
            if (this.descriptionLines.length * (fontHeight + 4) + this.scrollOffset >= 257) {
               this.scrollOffset -= var7;
            } else {
               this.canEscape = true;
            }
         }
      } else if (canScrollUp()) {
         if (this.scrollOffset < 0) {
            this.scrollOffset += var7;
         }
      } else if (canScrollDown() && this.descriptionLines.length * (fontHeight + 4) + this.scrollOffset >= 257) {
         this.scrollOffset -= var7;
      }

      var1.setColor(16777215);
      var1.setClip(0, var4, 240, 320 - var5);

      int var3;
      for(var3 = 0; var3 < this.descriptionLines.length; ++var3) {
         int var6 = var3 * (fontHeight + 4) + 30;
         var1.drawString(this.descriptionLines[var3], var2, var6 + this.scrollOffset, 20);
      }

      this.drawBackButton(var1);
      if (this.canEscape) {
         // The upper arrow shows when text is hidden above, and the lower arrow when text is
         // hidden below.
         if (this.scrollOffset < 0) {
            ImageUtil.drawImageClipped(var1, arrowDown, 0, 0, arrowDown.getWidth(), arrowDown.getHeight(), 1, (240 - arrowDown.getWidth()) / 2, 10);
         }

         if (this.descriptionLines.length * (fontHeight + 4) + this.scrollOffset >= 257) {
            var1.drawImage(arrowDown, (240 - arrowDown.getWidth()) / 2, 300, 20);
         }
      }

   }

   /**
    * Clips a 25 px bottom band and right-aligns the back image 10 px from the edge.
    */
   void drawBackButton(Graphics var1) {
      var1.setClip(0, 320 - (25), 240, backImage.getHeight());
      var1.drawImage(backImage, 240 - backImage.getWidth() - 10, 320 - (25), 20);
   }

   private void handleSelect() {
      // On key 10 the image cache is reset, then a confirmed choice returns to state 1 and an
      // unconfirmed one goes to state 7.
      if (DeviceCheck.isKeyPressed(10, true)) {
         ImageUtil.reset();
         if (this.confirmed) {
            canvasState = 1;
         } else {
            canvasState = 7;
         }
      }

   }

   private void onPause() {
   }

   // splits text into lines no wider than the given width, breaking at '\n' too
   static String[] wrapText(String var0, int var1) {
      // Sums character widths; when the sum reaches var1 or a newline appears, the text since the
      // last cut becomes a line, and the current character starts the next one. With width 30 and
      // 8 px characters, "ABCDE" gives "ABC" and "DE". An empty string returns an empty array.
      int var2 = 0;
      int var3 = 0;
      int var4 = 0;
      int var5 = 0;
      ObjectList var6 = new ObjectList(90);

      int var7;
      for(var7 = 0; var7 < var0.length(); ++var7) {
         var2 += smallFont.charWidth(var0.charAt(var7));
         if (var2 >= var1 || var0.charAt(var7) == '\n') {
            var4 = var7;
            var6.add(new String(var0.substring(var3, var4)));
            var3 = var7;
            ++var5;
            var2 = 0;
         }
      }

      // Appends the tail after the last cut, skipping that cut's newline.
      if (var4 < var0.length()) {
         if (var0.charAt(var4) == '\n') {
            ++var4;
         }

         var6.add(new String(var0.substring(var4, var0.length())));
      }

      String[] var8 = new String[var6.count()];

      for(var7 = 0; var7 < var6.count(); ++var7) {
         var8[var7] = (String)var6.get(var7);
         // Every piece but the last loses a leading newline carried over from its cut.
         if (var7 != var6.count() - 1 && var8[var7].charAt(0) == '\n') {
            var8[var7] = var8[var7].substring(1, var8[var7].length());
         }
      }

      return var8;
   }

   /**
    * Sets up state 2 with a new type-0 hero and the camera at the origin, loading the shared
    * images only once. A new game fills the three stat rows and clears the skill and slot tables,
    * then loads the opening script. A continue loads save var2, and both paths end with
    * messenger.finish.
    */
   void initGame(boolean var1, int var2) {
      this.endImage = null;
      if (imgBackground == null) {
         imgBackground = this.loadImage("loading", 0);
      }

      if (delImage == null) {
         delImage = this.loadImage("del", 0);
      }

      canvasState = 2;
      animFrame = 0;
      // Tells the messenger whether progress comes from a save.
      this.messenger.keepProgress = var1;
      hero = new Unit(0);
      hero.type = 0;
      if (faceImage == null) {
         faceImage = this.loadImage("face", 1);
      }

      if (this.roleHeadImage == null) {
         this.roleHeadImage = this.loadImage("rolehead", 1);
      }

      cameraY = 0;
      cameraX = 0;
      int var3 = 0;

      byte var5;
      // Collects ids 33..47 whose property 4 is 0, so itemRarity must hold up to 15 entries.
      // mpTable is then sized to the count exactly, and is left unchanged when none match.
      for(int var4 = 33; var4 <= 47; ++var4) {
         if (this.getCellProperty(var4, 4) == 0) {
            var5 = (byte)var4;
            itemRarity[var3] = var5;
            ++var3;
         }
      }

      if (var3 > 0) {
         mpTable = new int[var3];

         for(int var6 = 0; var6 < var3; ++var6) {
            mpTable[var6] = itemRarity[var6];
         }
      }

      this.messenger.reset();
      if (!var1) {
         this.choice = 0;
         this.cutsceneOver = false;
         this.hasEncounterSwitch = false;
         fastMode = false;
         this.descScroll = 0;
         elapsedFrames = 0;

         int var7;
         for(var7 = 0; var7 < 3; ++var7) {
            // Columns 0 and 6 both take attribute 2, columns 1 and 7 take attribute 3, columns
            // 2..4 take attributes 4..6, and column 8 starts at 1.
            statTable[var7][6] = statTable[var7][0] = this.getCellAttribute(var7, 2);
            statTable[var7][7] = statTable[var7][1] = this.getCellAttribute(var7, 3);
            statTable[var7][2] = this.getCellAttribute(var7, 4);
            statTable[var7][3] = this.getCellAttribute(var7, 5);
            statTable[var7][4] = this.getCellAttribute(var7, 6);
            statTable[var7][8] = 1;
         }

         for(var7 = 0; var7 < 3; ++var7) {
            for(int var8 = 0; var8 < BattleScene.skillSlots; ++var8) {
               // Every skill slot and skill count for the three rows is set to -1.
               this.battle.skillLists[var7][var8] = -1;
            }

            this.battle.skillCounts[var7] = -1;
         }

         for(var7 = 0; var7 < 3; ++var7) {
            for(var5 = 0; var5 < 5; ++var5) {
               // byteTable and slotItems get -1 in all 5 slots of each row.
               byteTable[var7][var5] = -1;
               this.slotItems[var7][var5] = -1;
            }
         }

         this.messenger.load("/start.s");
      } else {
         this.loadGame(var2);
      }

      this.messenger.finish();
   }

   static {
      // Static defaults. statTable is 3x9 and byteTable is 3x5 to match the loops in initGame, and
      // animating2 starts true so state 37 plays its sequence once.
      checksumSeedA = -1996496005;
      checksumSeedB = -2013265920;
      checksumSeed = -1996496004;
      menuLevel = 0;
      actorList = new ObjectList(40);
      bulletList = new ObjectList(20);
      keyLocked = false;
      frameDuration = 40;
      loopIndex = 0;
      animating2 = true;
      statTable = new int[3][9];
      byteTable = new byte[3][5];
      elapsedFrames = 0;
      isDebug = false;
   }
}
