/*
 * Runs a full-screen game canvas with its own thread. It handles menu events for the shop, save
 * slots, crafting, battle commands and equipping, plus the key input for the party status screens.
 * The code shares static state throughout: canvasState picks the active screen, and handlers
 * switch screens by assigning to it. effectPool holds the party units, cellValues holds item
 * counts by item id, statTable holds each hero job's stats, and byteTable holds each job's
 * equipped items. Sub-menus set mode, and goBack later uses it to restore the screen they came
 * from. loadSaveSlot walks a save record only to recover the saved name for a slot label.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas implements Runnable {

    /**
     * Screen to return to when a sub-menu closes. goBack treats 112, 6 and 9 specially and copies
     * any other value straight into canvasState.
     */
    static byte mode;

    /**
     * Current screen state, starting at -1. Every handler changes screens only by writing this
     * field.
     */
    public static byte canvasState = -1;

    public static final Font defaultFont = Font.getFont(0, 0, 0);

    public static final Font largeFont = Font.getFont(0, 0, 16);

    Animation dialog;

    Thread gameThread;

    public static GameState activeSprite;

    byte dialogIndex;

    byte defaultLevel = 1;

    /**
     * Tab index on the status screen, cycled through 0..4 in handleActionKey. Tab 1 works with
     * dataBuffer and tab 2 with armorList, both in the key handler and in the equip menu branch of
     * onMenuEvent.
     */
    byte dirState;

    /**
     * Toggled between 0 and 1 while tab 3 is in list mode. Only 0 uses the chosen item when the
     * action key is pressed.
     */
    byte level;

    int frame;

    public static int comboCount;

    final int canvasHeight;

    static int originX;

    static int originY2;

    static int screenWidth;

    static int screenHeight;

    static int checksumSeedA = -1996496005;

    static int checksumSeedB = -2013265920;

    static int checksumSeed = -1996496004;

    int scrollOffset;

    int marginY;

    int selectedRow;

    int cursorIndex;

    int animFrame2;

    int atk;

    int boxX;

    int boxY;

    boolean hasTarget;

    boolean inBattle;

    boolean canEscape;

    boolean flipped;

    boolean autoMove;

    String alertText;

    String cardName;

    String[] descriptionLines;

    private boolean confirmed;

    /**
     * One display label per save slot, written by loadSaveSlot.
     */
    static String[] slotLabels = new String[3];

    static String[] archiveLabels = {"存档一：","存档二：","存档三："};

    String[] descLines;

    int savedScore;

    static Image backgroundImage;

    int centerX;

    int centerY;

    static int animFrame;

    /**
     * Party units. getHero and alignment index into it, and its count bounds every hero cursor.
     */
    static ObjectList effectPool = new ObjectList(3);

    /**
     * Each unit's timer is replaced by the current time minus itself on leaving the status screen,
     * which switches the value between a start timestamp and an elapsed duration.
     */
    static ObjectList bulletList = new ObjectList(20);

    long startTime;

    int[] levelValues;

    static String[] itemDescriptions;

    /**
     * Nine stats per hero job. Entries 0 and 1 are current values capped by entries 6 and 7. Entry
     * 8 is compared with an item's requirement before equipping.
     */
    static int[][] statTable = new int[3][9];

    /**
     * Money checked against shop prices before a purchase.
     */
    int baseReward;

    byte alignment;

    byte anchor;

    /**
     * Five equipped item ids per hero job. A negative value marks an empty slot.
     */
    static byte[][] byteTable = new byte[3][5];

    /**
     * Second set of five item ids per hero job, checked by moveEquipCursor on tab 2. A negative
     * value means empty.
     */
    byte[][] slotItems;

    int[] baseStats;

    byte[] dataBuffer;

    byte[] armorList;

    byte listIndex;

    static byte[] equipableItems;

    /**
     * Item counts indexed by item id. Entries from 48 on hold the shard amounts that craftItem
     * spends.
     */
    static int[] cellValues;

    /**
     * Counts of owned items that are not equipped, rebuilt by refreshInventoryCopy.
     */
    static int[] dataB;

    static int[] expTable = new int[18];

    /**
     * Maps a shop row index to the item id that the row sells.
     */
    static byte[] itemRarity;

    /**
     * Price per shop row, indexed like itemRarity. Buying pays this amount and selling refunds the
     * full amount.
     */
    static int[] hpTable;

    Menu leftPanel;

    Menu battleMenu;

    Menu mainMenu;

    Menu confirmMenu2;

    Menu introMenu;

    Menu creditsMenu;

    Menu confirmMenu3;

    Menu buyPanel;

    Menu equipMenu;

    DialogBox messenger;

    BattleScene battle;

    MenuGroup menuGroup;

    /**
     * When false, option 2 on tab 4 is skipped by the cursor in both directions.
     */
    boolean hasMore;

   /**
    * Only event type 0 is handled. The source menu is matched by identity, and each branch either
    * breaks or returns, so at most one branch runs per event.
    */
   void onMenuEvent(Object source, int eventType, int selection) {
      switch(eventType) {
                  case 0:
                     // The tab menu picks between the buy list (index 0) and the sell list, then
                     // rebuilds the rows.
                     if((Menu)source == menuGroup.tabMenu) {
                        menuGroup.selectedIndex = selection;
                        menuGroup.refreshList();
                        break;
                     }

                     if((Menu)source == menuGroup.detailMenu) {
                        menuGroup.itemIndex = menuGroup.detailMenu.getSelected();
                        menuGroup.reset();
                        break;
                     }

                     if((Menu)source == menuGroup.actionMenu) {
                        switch(selection) {
                        case 0:
                           menuGroup.actionMenu = null;
                           canvasState = 112;
                           // selectedIndex 0 is the buy list; any other value sells the chosen
                           // item.
                           if(menuGroup.selectedIndex == 0) {
                              // The purchase is refused when the price exceeds the money held. For
                              // example, 150 against a price of 200 gives -50.
                              if(baseReward - hpTable[menuGroup.itemIndex] < 0) {
                                 messenger.show("真遗憾，钱不够！", 0, true, false);
                                 break;
                              }

                              int itemKind = getCellProperty(itemRarity[menuGroup.itemIndex], 2);
                              // Stack limits depend on buyMode. In buyMode 0, kind-9 items may
                              // reach 3 (refused once more than 2 are held) and other kinds only
                              // 1. In buyMode 1 the limit is 20.
                              if(menuGroup.buyMode == 0 && (itemKind == 9 && cellValues[itemRarity[menuGroup.itemIndex]] > 2 || itemKind != 9 && cellValues[itemRarity[menuGroup.itemIndex]] > 0) || menuGroup.buyMode == 1 && cellValues[itemRarity[menuGroup.itemIndex]] > 19) {
                                 messenger.show("数量已满！", 0, true, false);
                                 break;
                              }

                              messenger.addGold(-hpTable[menuGroup.itemIndex], false);
                              messenger.addItem(itemRarity[menuGroup.itemIndex], 1, false);
                              messenger.show("购买成功！", 0, true, false);
                           } else {
                              // Selling refunds the full listed price and lowers the count
                              // directly, with no check here that any are held.
                              messenger.addGold(hpTable[menuGroup.itemIndex], false);
                              --cellValues[itemRarity[menuGroup.itemIndex]];
                              messenger.show("卖出成功！", 0, true, false);
                           }
                           break;
                        case 1:
                           String description = itemDescriptions[itemRarity[menuGroup.itemIndex]];
                           messenger.show(description, 0, true, false);
                           break;
                        case 2:
                           menuGroup.actionMenu = null;
                           menuGroup.detailMenu.reset();
                           canvasState = 112;
                        }

                        return;
                     }

                     // A slot loads only when hasSave reports a save. The screen is then torn down
                     // before enterStage starts from that slot.
                     if(source == confirmMenu2) {
                        if(hasSave(selection)) {
                           releaseImages();
                           confirmMenu2 = null;
                           releaseAll();
                           enterStage(true, selection);
                        }

                        return;
                     }

                     // Saves into the chosen slot and frees the menu images.
                     if(source == mainMenu) {
                        saveGame(selection);
                        releaseImages();
                        return;
                     }

                     // The chosen option is stored under "optionIndex" before the alert text is
                     // shown, so the dialog can read it afterwards.
                     if(source == leftPanel) {
                        int optionIndex = leftPanel.getSelected();
                        leftPanel = null;
                        canvasState = 18;
                        DialogBox.putValue("optionIndex", optionIndex);
                        messenger.showText(alertText);
                        return;
                     }

                     if(source == creditsMenu) {
                        openSynthMenu();
                        return;
                     }

                     // Actions in this menu apply to the element highlighted in creditsMenu, which
                     // must therefore still exist.
                     if(source == introMenu) {
                        int elementIndex = creditsMenu.getSelected();
                        switch(introMenu.getSelected()) {
                        case 0:
                           craftItem(elementIndex);
                           break;
                        case 1:
                           messenger.show(elementNames[elementIndex] + ":" + elementDescs[elementIndex], 0, true, false);
                           break;
                        case 2:
                           introMenu = null;
                           creditsMenu.reset();
                           canvasState = 103;
                        }

                        return;
                     }

                     if(source == battle.commandMenu) {
                        battle.handleCommand(selection);
                        return;
                     }

                     // The menu is closed and state 7 restored before acting, so every branch
                     // below returns to the status screen.
                     if(source == equipMenu) {
                        int heroJob = getHero(alignment).job;
                        equipMenu = null;
                        canvasState = 7;
                        switch(selection) {
                        case 0:
                           if(dirState == 1) {
                              // Equipping requires the hero's stat 8 to reach the item's property
                              // 6. Otherwise a level message is shown and nothing changes.
                              if(statTable[heroJob][8] >= getCellProperty(dataBuffer[listIndex], 6)) {
                                 // The old item's bonus is removed (-1) before the swap and the
                                 // new item's bonus added (+1), so the stats never count both
                                 // items at once.
                                 applyItemBonus(heroJob, byteTable[heroJob][anchor], -1);
                                 byteTable[heroJob][anchor] = dataBuffer[listIndex];
                                 applyItemBonus(heroJob, byteTable[heroJob][anchor], 1);
                              } else {
                                 messenger.show("等级不足无法装备", 0, true, false);
                              }

                              dataBuffer = null;
                           } else if(dirState == 2) {
                              fillSlot(heroJob);
                              armorList = null;
                           }

                           // Leaves list mode with the cursor back at the first row.
                           listIndex = 0;
                           autoMove = false;
                        default:
                        }
                     }
              default:
      }
   }

   /**
    * Restores the screen a sub-menu was opened from, based on mode, and resets that screen's menu
    * so its cursor state starts over.
    */
   void goBack() {
      if(this.battle.magicMenu != null) {
         this.battle.magicMenu.reset();
         this.battle.magicMenu.confirmable = true;
      }

      this.battleMenu = null;
      this.atk = 0;
      // The messenger is moved to state 3 only outside battle.
      if(!this.inBattle) {
         this.messenger.setState(3);
      }

      ImageUtil.clearCache();
      if(mode == 112) {
         // The buy tab keeps its list. The sell tab drops the detail menu and rebuilds the list,
         // because selling changes counts.
         if(this.menuGroup.selectedIndex == 0) {
            canvasState = 112;
            this.menuGroup.detailMenu.reset();
         } else {
            this.menuGroup.detailMenu = null;
            canvasState = 109;
            this.menuGroup.refreshList();
         }
      } else if(mode == 6) {
         this.mainMenu = null;
         canvasState = 18;
      } else if(mode == 9) {
         this.equipMenu = null;
         canvasState = 7;
      } else {
         // Any other mode becomes the screen state directly. For 115, 125, 111, 102 and 103 the
         // matching menu is reset, so those menus must exist whenever mode holds one of those
         // values.
         canvasState = mode;
         if(mode == 115) {
            this.confirmMenu3.reset();
         }

         if(mode == 125) {
            this.buyPanel.reset();
         }

         if(mode == 111) {
            this.menuGroup.actionMenu.reset();
         }

         if(mode == 102) {
            this.introMenu.reset();
         }

         if(mode == 103) {
            this.creditsMenu.reset();
         }

      }
   }

   // Reads past the stored game data to build the slot label from the saved name.
   private void loadSaveSlot(int slot) {
      // Any failure while reading is swallowed, leaving slotLabels[slot] unchanged for that slot.
      try {
         // The store is created if it does not exist, so a slot never saved to ends up as an empty
         // store and gets the no-save label.
         RecordStore store = RecordStore.openRecordStore("knight" + slot, true);
         if(store.getNumRecords() <= 0) {
            slotLabels[slot] = archiveLabels[slot] + " " + "没有存档";
            store.closeRecordStore();
            return;
         }

         byte[] record = store.getRecord(1);
         ByteArrayInputStream stream = new ByteArrayInputStream(record);
         DataInputStream dataStream = new DataInputStream(stream);
         // The record begins with a count followed by that many ints. Every read below must follow
         // the record layout exactly, or the name is taken from the wrong offset.
         short count = dataStream.readShort();

         int i;
         for(i = 0; i < count; ++i) {
            dataStream.readInt();
         }

         dataStream.readShort();
         dataStream.readShort();
         dataStream.readShort();
         dataStream.readShort();
         dataStream.readByte();
         dataStream.readByte();
         dataStream.readUTF();
         dataStream.readUTF();
         dataStream.readInt();

         // Skips one int per entry of cellValues, so the current array length must match the
         // length at the time the record was written.
         for(i = 0; i < cellValues.length; ++i) {
            dataStream.readInt();
         }

         // Skips one block per hero: five byte pairs, a byte and boolean per skill slot, one byte,
         // the stat ints, two longs and nine shorts.
         for(i = 0; i < 3; ++i) {
            int j;
            for(j = 0; j < 5; ++j) {
               dataStream.readByte();
               dataStream.readByte();
            }

            for(j = 0; j < BattleScene.skillSlotCount; ++j) {
               dataStream.readByte();
               dataStream.readBoolean();
            }

            dataStream.readByte();

            for(j = 0; j < statTable[i].length; ++j) {
               dataStream.readInt();
            }

            dataStream.readLong();
            dataStream.readLong();

            for(j = 0; j < 9; ++j) {
               dataStream.readShort();
            }
         }

         // This count comes before the 18 ints but governs the loop after them. That loop starts
         // at 1, so it skips nameCount - 1 string and int pairs.
         int nameCount = dataStream.readInt();

         for(i = 0; i < 18; ++i) {
            dataStream.readInt();
         }

         for(i = 1; i < nameCount; ++i) {
            dataStream.readUTF();
            dataStream.readInt();
         }

         dataStream.readInt();
         dataStream.readInt();
         // cardName and savedScore stay set on the instance from whichever slot was read last.
         this.cardName = dataStream.readUTF();
         slotLabels[slot] = archiveLabels[slot] + "  " + this.cardName;
         this.savedScore = dataStream.readInt();
         dataStream.readByte();
         dataStream.readBoolean();
         dataStream.readBoolean();
         dataStream.readBoolean();
         dataStream.readInt();
         dataStream.readInt();
         dataStream.readBoolean();
         dataStream.readInt();
         dataStream.readInt();
         dataStream.readInt();
         dataStream.readInt();
         dataStream.readInt();
         dataStream.readInt();
         dataStream.close();
         store.closeRecordStore();
         record = null;
         stream.close();
         stream = null;
         dataStream.close();
         dataStream = null;
         ImageUtil.clearCache();
      } catch (Exception ignored) {
      }

   }

   /**
    * The cast assumes every effectPool entry is a Unit, and index must be below the pool size.
    */
   Unit getHero(int index) {
      return (Unit)effectPool.get(index);
   }

   /**
    * The element index splits into a shard type (index / 3) and a tier (index % 3). The cost
    * depends on the tier and on whether the index is below 12, below 16, or higher. For example,
    * index 13 gives shard type 4 and tier 1, so the cost is 500, taken from cellValues[52].
    */
   void craftItem(int elementIndex) {
      int shardType = elementIndex / 3;
      int tier = elementIndex % 3;
      int cost = 0;
      switch(tier) {
      case 0:
         if(elementIndex < 12) {
            cost = 100;
         } else if(elementIndex < 16) {
            cost = 230;
         } else {
            cost = 300;
         }
         break;
      case 1:
         if(elementIndex < 12) {
            cost = 320;
         } else if(elementIndex < 16) {
            cost = 500;
         } else {
            cost = 700;
         }
         break;
      case 2:
         if(elementIndex < 12) {
            cost = 600;
         } else if(elementIndex < 16) {
            cost = 1000;
         } else {
            cost = 1200;
         }
      }

      // computePoints runs before the checks. The check for a lower-tier element reads expTable,
      // while the element consumed comes from baseStats.
      this.computePoints();
      if(cellValues[48 + shardType] >= cost) {
         // Tier 0 only spends shards. Higher tiers also consume one element of the index just
         // below.
         if(tier == 0) {
            cellValues[48 + shardType] -= cost;
            ++baseStats[elementIndex];
            this.messenger.show("合成了一枚" + elementNames[elementIndex], 0, true, false);
         } else if(expTable[elementIndex - 1] > 0) {
            cellValues[48 + shardType] -= cost;
            --baseStats[elementIndex - 1];
            ++baseStats[elementIndex];
            this.messenger.show("合成了一枚" + elementNames[elementIndex], 0, true, false);
         } else {
            this.messenger.show("合成" + elementNames[elementIndex] + "需要消耗一枚" + elementNames[elementIndex - 1], 0, true, false);
         }
      } else {
         this.messenger.show(shardNames[shardType] + "数量不足！", 0, true, false);
      }

   }

   /**
    * Up and down cycle the hero with wraparound and reopen the magic menu for that hero. With
    * three heroes, pressing up at 0 moves to 2.
    */
   void handleMenuKey() {
      if(isUpPressed()) {
         --this.alignment;
         if(this.alignment < 0) {
            this.alignment = (byte)(effectPool.size() - 1);
         }

         this.battle.openMagicMenu(this.alignment);
      } else if(isDownPressed()) {
         ++this.alignment;
         if(this.alignment >= effectPool.size()) {
            this.alignment = 0;
         }

         this.battle.openMagicMenu(this.alignment);
      }

      if(this.battle.magicMenu != null) {
         this.battle.magicMenu.update();
         // Confirm closes the magic menu, resets the hero cursor and reloads the regular menu
         // images.
         if(isConfirmPressed()) {
            releaseImages();
            this.alignment = 0;
            this.battle.magicMenu = null;
            ImageUtil.clearCache();
            loadMenuImages();
         } else {
            if(this.battle.magicMenu.confirmable && isAnyActionPressed()) {
               // The skill id is looked up from the current hero's job and the selected row.
               // canUseSkill returning 0 means the skill is used; any other result shows its
               // description.
               this.battle.actionType = this.battle.skillLists[((Unit)effectPool.get(this.alignment)).job][this.battle.magicMenu.getSelected()];
               if(BattleScene.canUseSkill(this.battle.actionType, 1) == 0) {
                  this.battle.useSkill(this.battle.actionType);
               } else {
                  String description = Effect.descriptions[this.battle.actionType];
                  this.messenger.show(description, 0, true, false);
               }
            }

         }
      }
   }

   /**
    * Shows details for the slot under the cursor when it holds an item, and otherwise clears any
    * open detail box.
    */
   void moveEquipCursor(int tab) {
      int heroJob = getHero(this.alignment).job;
      if(tab == 1) {
         if(byteTable[heroJob][this.anchor] >= 0) {
            this.showInfo(tab);
         } else if(this.dialog != null) {
            this.dialog = null;
         }
      } else if(tab == 2) {
         if(this.slotItems[heroJob][this.anchor] >= 0) {
            this.showInfo(tab);
         } else if(this.dialog != null) {
            this.dialog = null;
         }
      }

   }

   /**
    * Works on two levels. When flipped is false, keys move along the tab bar, enter a tab, or
    * leave the screen. When flipped is true, keys act inside the chosen tab, and autoMove marks
    * that a pick list is open.
    */
   void handleActionKey() {
      if(!this.flipped) {
         if(isUpPressed()) {
            byte nextTab;
            // Tabs wrap, so pressing up from 0 goes to 4 and pressing down from 4 goes to 0.
            if(this.dirState == 0) {
               nextTab = 4;
            } else {
               nextTab = --this.dirState;
            }

            this.dirState = nextTab;
            this.computeStatsForCursor();
         } else if(isDownPressed()) {
            byte nextTab;
            if(this.dirState == 4) {
               nextTab = 0;
            } else {
               nextTab = ++this.dirState;
            }

            this.dirState = nextTab;
            this.computeStatsForCursor();
         } else if(isAnyActionPressed()) {
            this.flipped = true;
            this.anchor = 0;
            if(this.dirState > 0 && this.dirState < 3) {
               this.showInfo(this.dirState);
            }
         } else if(isConfirmPressed()) {
            // Both coordinates become half of the width less 6. For example, a width of 176 gives
            // 85.
            this.centerX = this.centerY = screenWidth - 6 >> 1;
            releaseImages();
            canvasState = 18;

            // Toggles each unit's timer as described at the field, on the way back to state 18.
            for(int i = 0; i < bulletList.count; ++i) {
               Unit unit = (Unit)bulletList.get(i);
               unit.timer = System.currentTimeMillis() - unit.timer;
            }
         }
      } else {
         // Confirm first closes an open pick list. Only without one does it return to the tab bar.
         if(isConfirmPressed()) {
            if(!this.autoMove) {
               this.flipped = false;
               this.dialog = null;
               animFrame = 0;
               this.anchor = 0;
            } else {
               this.autoMove = false;
               this.dataBuffer = null;
               this.armorList = null;
               this.listIndex = 0;
            }
         }

         // The hero cursor stops at 0 rather than wrapping. Inside a pick list, up moves the list
         // row instead.
         if(isUpPressed()) {
            switch(this.dirState) {
            case 0:
               if(this.alignment > 0) {
                  --this.alignment;
               }
               break;
            case 1:
            case 2:
               if(!this.autoMove) {
                  if(this.alignment > 0) {
                     --this.alignment;
                     this.moveEquipCursor(this.dirState);
                  }
               } else if(this.listIndex > 0) {
                  --this.listIndex;
                  this.showInfo(this.dirState);
               }
               break;
            // On tab 3 with a list open, both up and down flip level between its two values.
            case 3:
               if(this.autoMove) {
                  this.level = (byte)(this.level == 0?1:0);
               }
            }
         } else if(isDownPressed()) {
            switch(this.dirState) {
            case 0:
            case 1:
            case 2:
               if(!this.autoMove) {
                  if(this.alignment < effectPool.count - 1) {
                     ++this.alignment;
                     this.moveEquipCursor(this.dirState);
                  }
               } else {
                  // The last row comes from the open list for the tab: dataBuffer on tab 1 and
                  // armorList on tab 2. Otherwise it stays 0, so the row cannot move.
                  int lastIndex = 0;
                  if(this.dirState == 1) {
                     lastIndex = this.dataBuffer.length - 1;
                  }

                  if(this.dirState == 2) {
                     lastIndex = this.armorList.length - 1;
                  }

                  if(this.listIndex < lastIndex) {
                     ++this.listIndex;
                     this.showInfo(this.dirState);
                  }
               }
               break;
            case 3:
               if(this.autoMove) {
                  this.level = (byte)(this.level == 0?1:0);
               }
            }
         } else if(this.canScrollUp()) {
            // On tabs 1 and 2 the scroll keys cycle the five slots with wraparound. Tab 3 clamps
            // within the item list. Tab 4 cycles six options.
            switch(this.dirState) {
            case 1:
            case 2:
               if(!this.autoMove) {
                  byte nextSlot;
                  if(this.anchor == 0) {
                     nextSlot = 4;
                  } else {
                     nextSlot = --this.anchor;
                  }

                  this.anchor = nextSlot;
                  this.moveEquipCursor(this.dirState);
               }
               break;
            case 3:
               if(!this.autoMove && equipableItems != null) {
                  byte nextItem;
                  if(this.anchor > 0) {
                     nextItem = --this.anchor;
                  } else {
                     nextItem = 0;
                  }

                  this.anchor = nextItem;
               }
               break;
            case 4:
               byte nextOption;
               if(this.anchor == 0) {
                  nextOption = 5;
               } else {
                  nextOption = --this.anchor;
               }

               this.anchor = nextOption;
               // Skips option 2 when hasMore is false. For example, pressing up from 3 lands on 2
               // and is moved on to 1.
               if(!this.hasMore && this.anchor == 2) {
                  this.anchor = 1;
               }
            }
         } else if(this.canScrollDown()) {
            switch(this.dirState) {
            case 1:
            case 2:
               if(!this.autoMove) {
                  byte nextSlot;
                  if(this.anchor == 4) {
                     nextSlot = 0;
                  } else {
                     nextSlot = ++this.anchor;
                  }

                  this.anchor = nextSlot;
                  this.moveEquipCursor(this.dirState);
               }
               break;
            case 3:
               if(!this.autoMove && equipableItems != null) {
                  byte nextItem;
                  // The cursor is clamped at the last usable item rather than wrapping.
                  if(this.anchor < equipableItems.length - 1) {
                     nextItem = ++this.anchor;
                  } else {
                     nextItem = (byte)(equipableItems.length - 1);
                  }

                  this.anchor = nextItem;
               }
               break;
            case 4:
               byte nextOption;
               if(this.anchor == 5) {
                  nextOption = 0;
               } else {
                  nextOption = ++this.anchor;
               }

               this.anchor = nextOption;
               // In the downward direction, moving from 1 to the skipped option 2 continues on to
               // 3.
               if(!this.hasMore && this.anchor == 2) {
                  this.anchor = 3;
               }
            }
         } else if(isAnyActionPressed()) {
            switch(this.dirState) {
            case 1:
               if(!this.autoMove) {
                  // A null result means nothing can be equipped, so list mode is entered only when
                  // a list exists.
                  this.dataBuffer = this.getAvailableSkills();
                  if(this.dataBuffer != null) {
                     this.autoMove = true;
                     this.showInfo(this.dirState);
                  } else {
                     this.messenger.show("没有可以装备的武器或防具", 0, true, false);
                  }
               } else {
                  this.openEquipMenu();
               }
               break;
            case 2:
               if(!this.autoMove) {
                  this.armorList = this.getSelectableSlots();
                  if(this.armorList != null) {
                     this.autoMove = true;
                     this.showInfo(this.dirState);
                  } else {
                     this.messenger.show("没有可以装备的魔石", 0, true, false);
                  }
               } else {
                  this.openEquipMenu();
               }
               break;
            case 3:
               if(!this.autoMove) {
                  if(equipableItems != null) {
                     this.autoMove = true;
                     this.level = 0;
                     this.showInfo(3);
                  }
               } else {
                  this.autoMove = false;
                  byte item;
                  switch(this.level) {
                  case 0:
                     // Ids from 48 up, the range craftItem uses for shards, are refused. Kinds 5
                     // and 7 are applied to every party member at once, while other kinds switch
                     // canvasState to 8 instead of using the item here.
                     item = equipableItems[this.anchor];
                     if(item < 48) {
                        if(getCellProperty(item, 2) != 5 && getCellProperty(item, 2) != 7) {
                           canvasState = 8;
                        } else {
                           // applyItemUse lowers the count once per call, so this loop uses one
                           // item for each party member.
                           for(int i = 0; i < effectPool.count; ++i) {
                              this.applyItemUse(((Unit)effectPool.get(i)).job, item);
                           }
                        }
                     } else {
                        this.messenger.show("无法使用", 0, true, false);
                     }
                  }
               }
               break;
            case 4:
               switch(this.anchor) {
               case 0:
                  releaseImages();
                  this.flipped = false;
                  canvasState = 18;

                  for(int i = 0; i < bulletList.count; ++i) {
                     Unit unit = (Unit)bulletList.get(i);
                     unit.timer = System.currentTimeMillis() - unit.timer;
                  }
                  break;
               case 1:
                  this.flipped = false;
                  this.openPickMenu();
                  this.anchor = 0;
                  break;
               case 2:
                  this.flipped = false;
                  this.openTeamMenu();
                  this.anchor = 0;

                  for(int i = 0; i < bulletList.count; ++i) {
                     Unit unit = (Unit)bulletList.get(i);
                     unit.timer = System.currentTimeMillis() - unit.timer;
                  }
                  break;
               case 3:
                  this.openSoundMenu();
                  break;
               case 4:
                  // Wraps the first info text to 240 minus marginY and opens state 3 scrolled to
                  // the top.
                  this.descriptionLines = wrapText(infoTexts[0], 240 - this.marginY);
                  this.scrollOffset = 0;
                  this.canEscape = false;
                  canvasState = 3;
                  this.confirmed = false;
                  break;
               case 5:
                  this.flipped = false;
                  // Clears the screen state and the image cache before resetGame(0) runs.
                  canvasState = -1;
                  this.anchor = 0;
                  ImageUtil.clearCache();
                  this.resetGame(0);
               }
            }
         }
      }

   }

   /**
    * The hero cursor moves without wrapping. The action key uses the item under anchor on that
    * hero, and confirm returns to state 7.
    */
   void handleBagKey() {
      if(isUpPressed()) {
         if(this.alignment > 0) {
            --this.alignment;
         }
      } else if(isDownPressed()) {
         if(this.alignment < effectPool.count - 1) {
            ++this.alignment;
         }
      } else if(isAnyActionPressed()) {
         byte item = equipableItems[this.anchor];
         this.applyItemUse(getHero(this.alignment).job, item);
      } else if(isConfirmPressed()) {
         canvasState = 7;
      }

   }

   /**
    * Kinds 4 and 5 add flat amounts from properties 7 and 8. Kinds 6 and 7 add a percentage of the
    * maximum in stats 6 and 7; for example, property 7 of 30 with a maximum of 400 restores 120.
    * Both results are then capped at the maximum.
    */
   void applyItemUse(int heroJob, int item) {
      if(getCellProperty(item, 2) == 4 || getCellProperty(item, 2) == 5) {
         statTable[heroJob][0] += getCellProperty(item, 7);
         statTable[heroJob][1] += getCellProperty(item, 8);
      }

      if(getCellProperty(item, 2) == 6 || getCellProperty(item, 2) == 7) {
         statTable[heroJob][0] += getCellProperty(item, 7) * statTable[heroJob][6] / 100;
         statTable[heroJob][1] += getCellProperty(item, 8) * statTable[heroJob][7] / 100;
      }

      if(statTable[heroJob][0] > statTable[heroJob][6]) {
         statTable[heroJob][0] = statTable[heroJob][6];
      }

      if(statTable[heroJob][1] > statTable[heroJob][7]) {
         statTable[heroJob][1] = statTable[heroJob][7];
      }

      // Outside battle the status screen is restored. Inside battle the effect is passed on to the
      // battle scene.
      if(!this.inBattle) {
         canvasState = 7;
      } else {
         this.battle.applyItemEffect(heroJob, item);
      }

      --cellValues[item];
      // When an item runs out, the usable list is rebuilt and the cursor is clamped to its new
      // last row. A null list leaves the cursor unchanged.
      if(cellValues[item] <= 0) {
         equipableItems = this.collectValidCells();
         if(equipableItems != null && this.anchor > equipableItems.length - 1) {
            this.anchor = (byte)(equipableItems.length - 1);
         }
      }

   }

   /**
    * Copies the owned counts, then subtracts one for each item equipped in byteTable. For example,
    * owning 2 of an item with one hero wearing it leaves 1. Items in slotItems are not subtracted.
    */
   void refreshInventoryCopy() {
      for(int i = 0; i < dataB.length; ++i) {
         dataB[i] = cellValues[i];
      }

      for(int hero = 0; hero < 3; ++hero) {
         for(int slot = 0; slot < 5; ++slot) {
            if(byteTable[hero][slot] >= 0) {
               --dataB[byteTable[hero][slot]];
            }
         }
      }

   }
}
