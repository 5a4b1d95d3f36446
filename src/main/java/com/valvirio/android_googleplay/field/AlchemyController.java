/*
 * Runs an alchemy crafting menu through static state shared by all its methods. initialize
 * allocates recipeGrid, loads recipe.bin, the rank experience table and the message text,
 * registers this class's handlers and row builders with BattleCommands, and opens the first
 * window. Either buildList (one menu category split into tab rows) or sortRecipes (every usable
 * recipe in one sorted row) fills recipeGrid, whose entries pair a recipe number with a disabled
 * flag, and cursor picks the row that the index-based getters read. The registered handlers take
 * window choices and closed messages, stepping through choosing a recipe, an amount, confirming,
 * crafting, rank-up and freeing an equipped ingredient. releaseData drops the loaded tables and
 * windows.
 */
package com.valvirio.android_googleplay.field;

import app.game.MathUtil;
import com.valvirio.android_googleplay.dqmw.Util;
import app.game.Painter;

final class AlchemyController {
   /**
    * Row of recipeGrid read by isEnabled, getItemId, getSkillLevel and recipeRows; reset to 0
    * whenever a list opens and only moved by switchTab inside a category.
    */
   public static int cursor;
   /**
    * Number of valid entries at the front of history.
    */
   public static int historyCount;
   /**
    * In this code it is true only between opening and closing the confirmation window 207.
    */
   public static boolean busy;
   /**
    * Category picked in window 200: 0 to 6 for buildList, -1 for the sorted list of every recipe.
    */
   public static int currentCategory;
   /**
    * Index 0 is the largest amount (up to 9) the held ingredients and gold allow; index 1 is that
    * amount further capped so held plus stored results stay at or below 999.
    */
   public static int[] maxCounts = new int[2];
   /**
    * One array per menu category, one code per tab row; a recipe goes to the first row whose code
    * equals its result code modulo 100, and 255 matches any code in ownedCodes. No category has
    * more than three rows, so each fits the five rows of recipeGrid.
    */
   public static final int[][] categoryCodes = {{0, 5, 8, 255}, {12}, {13, 14}, {15, 16, 17}, {18}, {19}, {30}};
   public static final int[] altCodes = {0, 4, 5, 7, 10, 11, 12};
   public static final int[] ownedCodes = {1, 2, 3, 4, 6, 7, 9, 10, 11};
   /**
    * Ingredient that handleAction 222 picked to free from a party member, or 65535 when none.
    */
   public static int targetItem;
   /**
    * Which matching member to take, as counted by findRecipeSlot.
    */
   public static int targetIndex;
   /**
    * Grid index of the chosen recipe within the cursor row, not an item id or recipe number.
    */
   public static int selectedItem;
   /**
    * Amount crafted at once; gold, each ingredient count, the result and the added slotQ all scale
    * by it.
    */
   public static int multiplier;
   /**
    * Sort mode handed to sortRecipes; switchTab and onSlotSelected flip it between 0 and 1.
    */
   public static int toggle = 0;
   public static boolean notified;
   /**
    * When true, choosing a recipe in window 201 only clears it and redraws the list windows
    * instead of starting a craft.
    */
   public static boolean confirmPending;
   /**
    * Value of slotP before the latest rank-up, used by handleAction 229 to find recipes it
    * unlocked.
    */
   public static int lastRank;
   /**
    * Fifteen columns per recipe: 0 required rank, 1 price, 2 amount added to slotQ per item, 3 and
    * 4 result id parts, 5 to 13 three ingredients as id part, id part, count, and 14 nonzero when
    * history rather than rank unlocks it.
    */
   public static int[][] recipes;
   /**
    * Number of loaded recipes per value of column 0.
    */
   public static byte[] recipeUsage;
   /**
    * Indexed [row][position]; field 0 holds a recipe number and field 1 is 1 when the entry is
    * disabled.
    */
   public static int[][][] recipeGrid = null;
   /**
    * Entries filled per recipeGrid row.
    */
   public static int[] categoryCounts = new int[5];
   /**
    * Entries per row whose result BitUtil reports as discovered.
    */
   public static int[] ownedCounts = new int[5];
   /**
    * Sort key for each position of recipeGrid row 0, moved together with it by sortRecipes.
    */
   public static int[] sortKeys = new int[1024];
   /**
    * Amount of slotQ needed to leave each rank, indexed by slotP.
    */
   public static int[] rankExp = null;
   /**
    * Recipe numbers unlocking column 14 recipes, kept in ascending order by addToHistory; room for
    * 100.
    */
   public static int[] history = new int[100];
   /**
    * Bit c set when category c has at least one recipe to show.
    */
   public static int availableMask;
   public static BitUtil itemData = new BitUtil();

   public static int getMultiplier() {
      return multiplier;
   }

   public static int getSelectedItem() {
      return selectedItem;
   }

   public static boolean allItemsOwned(int category) {
      // Checks the row's entries in list order and returns false at the first result not
      // collected; a row with no entries passes, so the grid must already hold this category.
      boolean result = false;
      int count = categoryCounts[category];

      for(int index = 0; index < count; ++index) {
         int[] recipe = recipes[recipeGrid[category][index][0]];
         if(!BitUtil.isCollected(BitUtil.makeId(recipe[3], recipe[4]))) {
            return result;
         }
      }

      result = true;
      return result;
   }

   public static boolean isCategoryComplete(int category) {
      boolean result = false;
      // The list is rebuilt at the current rank first, so rows hold this category; rows with no
      // recipes count as complete.
      int length = categoryCodes[category].length;
      buildList(category, PartyData.slotP);

      for(int row = 0; row < length; ++row) {
         if(!allItemsOwned(row)) {
            return result;
         }
      }

      result = true;
      return result;
   }

   public static int getCategoryCount(int category) {
      return categoryCounts[category];
   }

   // mode 0 checks the items in hand, mode 1 also counts the stored ones
   private static boolean canCraft(int recipe, int amount, int category, int mode) {
      // The first argument is a grid position in row category, not a recipe number. Slots whose
      // ingredient id is 0xFFFF are empty and skipped; the others must cover count times amount,
      // e.g. 2 per craft with amount 3 needs 6. A failing slot leaves result false but the loop
      // continues.
      boolean result = true;

      for(int slot = 0; slot < 3; ++slot) {
         int item = getIngredient(recipe, slot, category);
         if(item != '\uffff') {
            if(mode != 0 || BitUtil.getCount(item) >= getRequiredCount(recipe, slot, category) * amount) {
               if(mode != 1) {
                  continue;
               }

               int held = BitUtil.getCount(item);
               if(BitUtil.getStoredCount(item) + held >= getRequiredCount(recipe, slot, category) * amount) {
                  continue;
               }
            }

            result = false;
         }
      }

      return result;
   }

   // party slot of the nth usable member that has the item equipped, or -1
   public static int findRecipeSlot(int item, int nth) {
      // Only members with state 0 count, in partyOrder order; nth 0 gives the first holder, and
      // the value returned is the party slot, not the list position.
      int found = 0;

      for(int index = 0; index < ActorRegistry.partyCount; ++index) {
         if(ActorRegistry.party[ActorRegistry.partyOrder[index]].state == 0 && ActorRegistry.party[ActorRegistry.partyOrder[index]].character.hasRecent(item)) {
            if(found == nth) {
               return ActorRegistry.partyOrder[index];
            }

            ++found;
         }
      }

      return -1;
   }

   private static void releaseData() {
      // Walks recipeGrid, so it must be allocated; initialize allocates it before any path that
      // calls this. With recipes and rankExp set to null, the next initialize reloads both.
      BattleCommands.clearWindows();

      for(int category = 0; category < recipeGrid.length; ++category) {
         for(int index = 0; index < recipeGrid[category].length; ++index) {
            for(int field = 0; field < recipeGrid[category][index].length; ++field) {
               recipeGrid[category][index][field] = 0;
            }

            recipeGrid[category][index] = null;
         }

         recipeGrid[category] = null;
      }

      recipeGrid = null;
      recipes = null;
      recipeUsage = null;
      rankExp = null;
      BattleCommands.release();
   }

   public static boolean isEnabled(int index) {
      // Reads the cursor row; field 1 equal to 0 means enabled.
      return recipeGrid[cursor][index][1] == 0;
   }

   // the first list's rows (200): its words, a category with no recipe to show greyed
   private static String[] categoryRows() {
      // Message 200 split on "|" must give at least seven pieces; pieces past index 6, such as
      // entry 7 for the full list, are never greyed.
      String[] rows = BattleCommands.getMessage(200).split("\\|");
      for(int category = 0; category < categoryCodes.length; ++category) {
         rows[category] = ((availableMask & 1 << category) != 0 ? "" : "<CG>") + rows[category];
      }

      return rows;
   }

   // the recipe list's rows (201): each result's name and price, greyed where buildList or
   // sortRecipes marked it disabled
   private static String[] recipeRows() {
      // One row per entry of the cursor row, in grid order.
      String[] rows = new String[categoryCounts[cursor]];
      for(int index = 0; index < rows.length; ++index) {
         rows[index] = (isEnabled(index) ? "" : "<CG>") + BitUtil.itemName(getItemId(index)) + "  " + getPrice(index, cursor);
      }

      return rows;
   }

   public static int getMaxCount(int index) {
      return maxCounts[index];
   }

   public static int getItemId(int index) {
      // The result id comes from columns 3 and 4 combined by makeId.
      int[] recipe = recipes[recipeGrid[cursor][index][0]];
      return BitUtil.makeId(recipe[3], recipe[4]);
   }

   public static int getResultItem(int recipe) {
      // Takes a recipe number rather than a grid position; numbers past the table give -1.
      return recipe >= recipes.length ? -1 : BitUtil.makeId(recipes[recipe][3], recipes[recipe][4]);
   }

   public static int getPrice(int index, int category) {
      return recipes[recipeGrid[category][index][0]][1];
   }

   private static void buildList(int category, int rank) {
      // kindCount is read once and compared with slot value 3 to disable type 30 results not yet
      // held.
      int specialCount = BitUtil.kindCount();

      // All five rows are cleared, including rows this category does not use, so no entry from an
      // earlier list survives.
      for(int row = 0; row < recipeGrid.length; ++row) {
         for(int index = 0; index < recipeGrid[row].length; ++index) {
            recipeGrid[row][index][0] = 0;
            recipeGrid[row][index][1] = 0;
         }

         categoryCounts[row] = 0;
         ownedCounts[row] = 0;
      }

      for(int recipe = 0; recipe < recipes.length; ++recipe) {
         int code = recipes[recipe][3];
         int item = BitUtil.makeId(recipes[recipe][3], recipes[recipe][4]);
         // Example: with category 2 ({13, 14}) a result code of 113 matches 13 and goes to row 0,
         // while 105 gives 5, matches nothing and leaves row at 2 with matched false, so the
         // recipe is skipped.
         int row = 0;
         boolean matched = false;

         for(; row < categoryCodes[category].length; ++row) {
            if(categoryCodes[category][row] != 255) {
               if(code % 100 == categoryCodes[category][row]) {
                  matched = true;
               }
            } else {
               // 255 stands for every code listed in ownedCodes
               for(int other = 0; other < ownedCodes.length; ++other) {
                  if(code % 100 == ownedCodes[other]) {
                     matched = true;
                  }
               }
            }

            if(matched) {
               break;
            }
         }

         // A column 14 value of 0 needs column 0 at or below rank; otherwise the recipe number
         // must be in history.
         if(matched && (recipes[recipe][14] == 0 && recipes[recipe][0] <= rank || recipes[recipe][14] != 0 && isInHistory(recipe))) {
            recipeGrid[row][categoryCounts[row]++][0] = recipe;
            if(BitUtil.isDiscovered(item)) {
               ++ownedCounts[row];
            }
         }
      }

      for(int row = 0; row < 5; ++row) {
         for(int index = 0; index < categoryCounts[row]; ++index) {
            // Column 1 set to 1 marks the entry disabled. That happens when held plus stored
            // ingredients fall short, or the gold is below the price. It also happens when the
            // result is type 30, none is held and kindCount has reached slot value 3.
            int item = getResultItem(recipeGrid[row][index][0]);
            if(!canCraft(index, 1, row, 1) || PartyData.gold < getPrice(index, row) || BitUtil.categoryOf(item) == 30 && BitUtil.getCount(item) == 0 && specialCount >= PartyData.getSlotValue(3)) {
               recipeGrid[row][index][1] = 1;
            }
         }
      }
   }

   public static int getPendingRank() {
      // Example: rankExp[2] of 30 with slotP 2 and slotQ 5 gives 25; at 0 or below the next rank
      // is reached, and past the table the result is 0.
      return PartyData.slotP < rankExp.length ? MathUtil.max(rankExp[PartyData.slotP] - PartyData.slotQ, 0) : 0;
   }

   public static int getRecipeId(int recipe) {
      // Column 0 of the given recipe number, or -1 past the table.
      return recipe >= recipes.length ? -1 : recipes[recipe][0];
   }

   public static int getSkillLevel(int index) {
      // Column 2, which onCommand 207 adds to slotQ per item crafted.
      return recipes[recipeGrid[cursor][index][0]][2];
   }

   public static void setMultiplier(int value) {
      multiplier = value;
   }

   public static boolean adjustMultiplier(int delta) {
      // Clamps below to 1 and above to maxCounts[0], and returns true only when the upper clamp
      // was not needed. Example: multiplier 2, maximum 2, delta +1 gives 3, clamped back to 2, so
      // false.
      boolean changed = false;
      if((multiplier += delta) <= 0) {
         multiplier = 1;
      }

      if(multiplier > maxCounts[0]) {
         multiplier = maxCounts[0];
      } else {
         changed = true;
      }

      return changed;
   }

   public static int getRequiredCount(int index, int slot, int category) {
      // Counts sit in columns 7, 10 and 13; a slot outside 0 to 2 throws
      // ArrayIndexOutOfBoundsException.
      return new int[]{recipes[recipeGrid[category][index][0]][7], recipes[recipeGrid[category][index][0]][10], recipes[recipeGrid[category][index][0]][13]}[slot];
   }

   public static int getIngredient(int index, int slot, int category) {
      // Ids come from columns 5/6, 8/9 and 11/12 via makeId; callers treat 0xFFFF as an empty
      // slot.
      return new int[]{BitUtil.makeId(recipes[recipeGrid[category][index][0]][5], recipes[recipeGrid[category][index][0]][6]), BitUtil.makeId(recipes[recipeGrid[category][index][0]][8], recipes[recipeGrid[category][index][0]][9]), BitUtil.makeId(recipes[recipeGrid[category][index][0]][11], recipes[recipeGrid[category][index][0]][12])}[slot];
   }

   public static void loadRecipeData() {
      // On a missing file recipes stays null after releaseData, which initialize checks.
      byte[] data = ActorRegistry.loadFile("recipe.bin");
      if(data == null) {
         releaseData();
         ActorRegistry.showError(ActorRegistry.errorMessages[0]);
      } else {
         // Usage counts restart at zero on every load.
         recipeUsage = new byte[1000];

         for(int index = 0; index < recipeUsage.length; ++index) {
            recipeUsage[index] = (byte)0;
         }

         ByteStream.setBuffer(data);
         // Layout: a short record count, then per record a short, an int, a short, two signed
         // bytes and ten unsigned bytes.
         int size = ByteStream.readShort();
         short count = (short)size;
         recipes = new int[size][15];

         for(int index = 0; index < count; ++index) {
            recipes[index][0] = ByteStream.readShort();
            recipes[index][1] = ByteStream.readInt();
            recipes[index][2] = ByteStream.readShort();
            // The two result id bytes keep their sign, while columns 5 to 14 are masked with 255
            // to 0 to 255.
            recipes[index][3] = ByteStream.readByte();
            recipes[index][4] = ByteStream.readByte();
            recipes[index][5] = ByteStream.readByte() & 255;
            recipes[index][6] = ByteStream.readByte() & 255;
            recipes[index][7] = ByteStream.readByte() & 255;
            recipes[index][8] = ByteStream.readByte() & 255;
            recipes[index][9] = ByteStream.readByte() & 255;
            recipes[index][10] = ByteStream.readByte() & 255;
            recipes[index][11] = ByteStream.readByte() & 255;
            recipes[index][12] = ByteStream.readByte() & 255;
            recipes[index][13] = ByteStream.readByte() & 255;
            recipes[index][14] = ByteStream.readByte() & 255;
            // Column 0 indexes a 1000-slot array, so it must be between 0 and 999.
            recipeUsage[recipes[index][0]]++;
         }

         ByteStream.release();
      }
   }

   // one bit per category that has at least one recipe to show
   private static int computeAvailableMask() {
      // Each call to buildList overwrites recipeGrid, so callers rebuild the shown list
      // afterwards. Example: if only categories 0 and 3 yield entries, the mask is 1 + 8 = 9.
      int mask = 0;

      for(int category = 0; category < categoryCodes.length; ++category) {
         buildList(category, PartyData.slotP);
         int total = 0;

         for(int row = 0; row < 5; ++row) {
            total += categoryCounts[row];
         }

         if(total != 0) {
            mask |= 1 << category;
         }
      }

      return mask;
   }

   private static void sortRecipes(int rank, int mode) {
      // All usable recipes go into row 0 regardless of category; rows 1 to 4 stay empty.
      int specialCount = BitUtil.kindCount();

      for(int row = 0; row < recipeGrid.length; ++row) {
         for(int index = 0; index < recipeGrid[row].length; ++index) {
            recipeGrid[row][index][0] = 0;
            recipeGrid[row][index][1] = 0;
         }

         categoryCounts[row] = 0;
         ownedCounts[row] = 0;
      }

      for(int index = 0; index < sortKeys.length; ++index) {
         sortKeys[index] = 0;
      }

      for(int recipe = 0; recipe < recipes.length; ++recipe) {
         int item = BitUtil.makeId(recipes[recipe][3], recipes[recipe][4]);
         // Same unlock rule as buildList but with no category filter.
         if(recipes[recipe][14] == 0 && recipes[recipe][0] <= rank || recipes[recipe][14] != 0 && isInHistory(recipe)) {
            // mode 0 sorts by recipe rank, the others by the item's sort value
            switch(mode) {
            case 0:
               // Keys are sorted largest first, so higher ranks come first and, for equal ranks,
               // lower recipe numbers; e.g. rank 5, recipe 3 gives 5 × 65536 + 65532.
               sortKeys[categoryCounts[0]] = recipes[recipe][0] * 65536 + (65535 - recipe);
               break;
            case 1:
               // Lower sort values come first; for equal values, higher recipe numbers come first.
               sortKeys[categoryCounts[0]] = (255 - BitUtil.getSortValue(item)) * 65536 + recipe;
               break;
            default:
               sortKeys[categoryCounts[0]] = (255 - BitUtil.getSortValue(item)) * 65536 + recipe;
               break;
            }

            recipeGrid[0][categoryCounts[0]++][0] = recipe;
            if(BitUtil.isDiscovered(item)) {
               ++ownedCounts[0];
            }
         }
      }

      // Unlike buildList, results already at 999 held plus stored are also disabled.
      for(int row = 0; row < 5; ++row) {
         for(int index = 0; index < categoryCounts[row]; ++index) {
            int item = getResultItem(recipeGrid[row][index][0]);
            if(!canCraft(index, 1, row, 1) || PartyData.gold < getPrice(index, row) || BitUtil.categoryOf(item) == 30 && BitUtil.getCount(item) == 0 && specialCount >= PartyData.getSlotValue(3)
                  || BitUtil.getCount(item) + BitUtil.getStoredCount(item) >= 999) {
               recipeGrid[row][index][1] = 1;
            }
         }
      }

      // drop the disabled entries from the list
      for(int index = 0; index < categoryCounts[0]; ++index) {
         // Each disabled entry is shifted out with its key, and index steps back so the entry
         // moved into its place is checked too; slots past the new count keep old values.
         if(recipeGrid[0][index][1] != 0) {
            for(int next = index; next < categoryCounts[0] - 1; ++next) {
               recipeGrid[0][next][0] = recipeGrid[0][next + 1][0];
               recipeGrid[0][next][1] = recipeGrid[0][next + 1][1];
               sortKeys[next] = sortKeys[next + 1];
            }

            --categoryCounts[0];
            --index;
         }
      }

      // Exchange sort, largest key first, moving the recipe, its flag and its key together.
      for(int index = 0; index < categoryCounts[0]; ++index) {
         for(int other = index + 1; other < categoryCounts[0]; ++other) {
            if(sortKeys[index] < sortKeys[other]) {
               int recipe = recipeGrid[0][index][0];
               int disabled = recipeGrid[0][index][1];
               int key = sortKeys[index];
               recipeGrid[0][index][0] = recipeGrid[0][other][0];
               recipeGrid[0][index][1] = recipeGrid[0][other][1];
               sortKeys[index] = sortKeys[other];
               recipeGrid[0][other][0] = recipe;
               recipeGrid[0][other][1] = disabled;
               sortKeys[other] = key;
            }
         }
      }
   }

   public static void updateScreen(int command) {
      switch(command) {
      // Same as choosing entry 8 in window 200.
      case 200:
         onCommand(command, 8);
         return;
      case 201:
         // Item info is shown only when the list has entries, no confirmation is pending and an
         // item is current.
         if(categoryCounts[cursor] != 0 && !confirmPending && BitUtil.currentItem != -1) {
            BitUtil.showInfo(BitUtil.currentItem);
         }

         BattleCommands.closeWindow(201, 203, 204);
         BattleCommands.openWindow(200, 220, 0);
         // Example: category 3 writes 3 and 1; the full list writes 7 and 1, matching entry 7 that
         // onCommand uses for it.
         if(currentCategory < 0) {
            BattleCommands.setWindowValue(200, 7, 7);
            BattleCommands.setWindowValue(200, 10, 1);
         } else {
            BattleCommands.setWindowValue(200, 7, currentCategory % 1024);
            BattleCommands.setWindowValue(200, 10, currentCategory / 1024 + 1);
         }

         BattleCommands.setWindowFlag(200, false);
         return;
      case 205:
         // Closes the amount windows and restores the labels.
         busy = false;
         BattleCommands.closeWindow(206, 0, 0);
         BattleCommands.closeMessage();
         BattleCommands.refreshWindows();
         Util.setLabels(0, 0);
         return;
      case 207:
         // Value 1 reaches onCommand's non-zero branch.
         onCommand(command, 1);
         return;
      case 213:
         onCommand(command, 1);
         return;
      case 214:
         onCommand(command, 1);
         return;
      case 215:
         BattleCommands.closeMessage();
         BattleCommands.refreshWindows();
         return;
      case 216:
         BattleCommands.closeMessage();
         BattleCommands.refreshWindows();
         return;
      default:
         return;
      }
   }

   // toggles the sort order of the full list, or moves between the tabs of a category
   public static void switchTab(int step) {
      // In the full list this re-sorts in the other order; inside a category it moves between tab
      // rows.
      if(currentCategory < 0) {
         // Pre-increment then modulo 2 turns 0 into 1 and 1 into 0.
         toggle = ++toggle % 2;
         sortRecipes(PartyData.slotP, toggle);
         BattleCommands.refreshList();
         BitUtil.showInfo(BitUtil.currentItem);
         BattleCommands.setWindowFlag(201, false);
         BattleCommands.setWindowFlag(204, false);
         BattleCommands.setWindowFlag(203, false);
         BattleCommands.redraw();
      } else {
         int length = categoryCodes[currentCategory].length;
         if(length > 1) {
            // Adding length keeps the sum positive before the modulo: length 3, cursor 0, step -1
            // gives 2.
            cursor = (cursor + step + length) % length;
            BitUtil.showInfo(BitUtil.currentItem);
            BattleCommands.setWindowState(201, 0);
            BattleCommands.setWindowValue(201, 28, 0);
            BattleCommands.setWindowFlag(201, true);
            BattleCommands.setWindowFlag(204, false);
            BattleCommands.setWindowFlag(203, false);
            BattleCommands.setWindowValue(202, 7, cursor);
            BattleCommands.setWindowFlag(202, false);
            BattleCommands.redraw();
         }
      }
   }

   public static void onCommand(int command, int value) {
      switch(command) {
      case 200:
         currentCategory = value;
         // Entry 8: at slotP 0 window 233 opens first, otherwise the data is released at once.
         if(value == 8) {
            if(PartyData.slotP == 0) {
               BattleCommands.openWindow(233, 0, 0);
            } else {
               releaseData();
            }
         } else if(currentCategory == 7) {
            // 7 shows every recipe in one sorted list
            if(FieldMap.isRunning()) {
               BattleCommands.openWindow(239, 0, 0);
            } else {
               // -1 tells the other handlers to use sortRecipes rather than buildList.
               currentCategory = -1;
               BattleCommands.clearWindows();
               sortRecipes(PartyData.slotP, toggle);
               BattleCommands.refreshList();
               confirmPending = false;
               cursor = 0;
               BattleCommands.openWindow(2, 0, 0);
               BattleCommands.openWindow(201, 203, 204);
            }
         } else if((availableMask & 1 << value) != 0) {
            BattleCommands.clearWindows();
            buildList(currentCategory, PartyData.slotP);
            confirmPending = false;
            cursor = 0;
            BattleCommands.openWindow(2, 0, 0);
            BattleCommands.openWindow(201, 203, 204);
            BattleCommands.setWindowValue(202, 7, cursor);
            BattleCommands.setWindowFlag(202, false);
         } else {
            // Window 237's close in handleAction reads notified to pick the labels.
            notified = true;
            BattleCommands.openWindow(237, 0, 0);
         }
         break;
      case 201:
         selectedItem = value;
         if(confirmPending && categoryCounts[cursor] != 0) {
            confirmPending = false;
            BattleCommands.setWindowFlag(201, true);
            BattleCommands.setWindowFlag(203, false);
            BattleCommands.setWindowFlag(204, false);
            BattleCommands.setWindowValue(202, 7, cursor);
            BattleCommands.setWindowFlag(202, false);
            break;
         }

         // Checks run in order: held plus stored (221), gold (223), held alone (222), the 999 cap
         // (228) and the type 30 limit (224). Window 222 is reached only when stored copies would
         // cover the shortfall, which handleAction 222 relies on.
         if(categoryCounts[cursor] != 0) {
            if(!canCraft(selectedItem, 1, cursor, 1)) {
               BattleCommands.openWindow(221, 0, 0);
               break;
            }

            if(PartyData.gold < getPrice(selectedItem, cursor)) {
               BattleCommands.openWindow(223, 0, 0);
               break;
            }

            if(!canCraft(selectedItem, 1, cursor, 0)) {
               BattleCommands.openWindow(222, 0, 0);
               break;
            }

            if(BitUtil.getCount(getItemId(selectedItem)) + BitUtil.getStoredCount(getItemId(selectedItem)) >= 999) {
               BattleCommands.openWindow(228, 0, 0);
               break;
            }

            if(BitUtil.categoryOf(getItemId(selectedItem)) == 30 && BitUtil.getCount(getItemId(selectedItem)) == 0 && BitUtil.kindCount() >= PartyData.getSlotValue(3)) {
               BattleCommands.openWindow(224, 0, 0);
               break;
            }

            // Since canCraft and gold both fail once exceeded, the last passing amount is the
            // largest. Example: price 100, gold 350, an ingredient needing 2 with 5 held: amount 2
            // passes, amount 3 needs 6 and fails, so maxCounts[0] is 2.
            multiplier = 1;
            maxCounts[1] = 0;
            maxCounts[0] = 0;

            // largest amount that both the ingredients and the gold allow
            for(int amount = 1; amount < 10; ++amount) {
               if(canCraft(selectedItem, amount, cursor, 0) && PartyData.gold >= getPrice(selectedItem, cursor) * amount) {
                  maxCounts[0] = amount;
               }
            }

            int item = getItemId(selectedItem);
            int held = BitUtil.getCount(item);
            int stored = BitUtil.getStoredCount(item);
            // Example: held plus stored 995 with maxCounts[0] 9 gives 999 - 995 = 4; the 999 check
            // above keeps this at least 1.
            if(held + stored + 9 <= 999) {
               maxCounts[1] = maxCounts[0];
            } else if(999 - (held + stored) >= maxCounts[0]) {
               maxCounts[1] = maxCounts[0];
            } else {
               maxCounts[1] = 999 - (stored + held);
            }

            busy = false;
            BattleCommands.openWindow(206, 0, 0);
            BattleCommands.openWindow(205, 225, 6);
            Util.setLabels(3, 0);
         }
         break;
      case 205:
         // An amount has been chosen, so the amount windows give way to the confirmation window
         // 207.
         busy = false;
         BattleCommands.closeWindow(206, 0, 0);
         BattleCommands.closeWindow(205, 225, 6);
         busy = true;
         BattleCommands.openWindow(207, 206, 226);
         break;
      case 207:
         // Value 0 confirms. Example: price 100 with multiplier 3 takes 300 gold and three times
         // each required count.
         if(value == 0) {
            Util.addGold(getPrice(selectedItem, cursor) * multiplier * -1);

            for(int slot = 0; slot < 3; ++slot) {
               if(getIngredient(selectedItem, slot, cursor) != '\uffff') {
                  BitUtil.addCount(getIngredient(selectedItem, slot, cursor), getRequiredCount(selectedItem, slot, cursor) * multiplier * -1);
               }
            }

            BitUtil.addCount(getItemId(selectedItem), multiplier);
            PartyData.slotQ += getSkillLevel(selectedItem) * multiplier;
            if(!BitUtil.isDiscovered(getItemId(selectedItem))) {
               BitUtil.register(getItemId(selectedItem));
               BitUtil.showInfo(getItemId(selectedItem));
            }

            busy = false;
            BattleCommands.closeWindow(207, 206, 226);
            // At slotP 0, window 234 zeroes slotQ and releases the data; otherwise window 227
            // leads to the rank-up check in handleAction.
            if(PartyData.slotP == 0) {
               BattleCommands.openWindow(234, 0, 0);
            } else {
               BattleCommands.openWindow(227, 0, 0);
               // The list is rebuilt so disabled flags reflect the new counts and gold.
               if(currentCategory < 0) {
                  sortRecipes(PartyData.slotP, toggle);
               } else {
                  buildList(currentCategory, PartyData.slotP);
               }

               BattleCommands.setWindowFlag(2, false);
               BattleCommands.setWindowFlag(201, false);
               BattleCommands.setWindowFlag(203, false);
               BattleCommands.setWindowFlag(204, false);
               BattleCommands.setWindowValue(202, 7, cursor);
               BattleCommands.setWindowFlag(202, false);
            }
         } else {
            // Any other value returns to the amount windows, keeping multiplier.
            busy = false;
            BattleCommands.closeWindow(207, 206, 226);
            busy = false;
            BattleCommands.openWindow(206, 0, 0);
            BattleCommands.openWindow(205, 225, 6);
            Util.setLabels(3, 0);
         }
         break;
      case 213:
         BattleCommands.closeMessage();
         BattleCommands.refreshWindows();
         if(value == 0) {
            // targetIndex is read here as the nth matching member.
            int slot = findRecipeSlot(targetItem, targetIndex);
            if(slot >= 0) {
               BitUtil.addEquipped(targetItem, -1);
               ActorRegistry.items[BitUtil.indexOf(targetItem)].addCount(1);
               Character member = ActorRegistry.party[slot].character;
               int item = targetItem;

               // Clears only the highest-index recentIds entry equal to the item, scanning from 4
               // down to 0.
               for(int index = 4; index >= 0; --index) {
                  if(member.recentIds[index] == item) {
                     member.recentIds[index] = -1;
                     break;
                  }
               }

               ServerUtil.setFlagFromIndexA(slot);
               EquipMenu.recalcStats(ActorRegistry.party[slot].character);
               BattleCommands.openWindow(242, 0, 0);
            }
         }
         break;
      case 214:
         BattleCommands.closeMessage();
         BattleCommands.refreshWindows();
         if(value == 0) {
            // Two or more holders: window 215 lets the player pick a member.
            ActorRegistry.listHolders(targetItem);
            BattleCommands.setSelectedMember((Character)null);
            BattleCommands.setActor(ActorRegistry.party[ActorRegistry.partyOrder[0]].character, 0);
            BattleCommands.openWindow(215, 0, 0);
            BattleCommands.setWindowValue(215, 7, -1);
            BattleCommands.setWindowValue(215, 26, 0);
         }
         break;
      case 215:
         // value is a position in partyOrder; members in state 1 or 2 get windows 124 or 126
         // instead of the confirmation 213.
         int slot = ActorRegistry.partyOrder[value];
         if(ActorRegistry.party[slot].state == 1) {
            BattleCommands.openWindow(124, 0, 0);
            Util.setLabels(0, 0);
         } else if(ActorRegistry.party[slot].state == 2) {
            BattleCommands.openWindow(126, 0, 0);
            Util.setLabels(0, 0);
         } else {
            targetIndex = value;
            BattleCommands.openWindow(213, 240, 0);
         }
         break;
      default:
         break;
      }

   }

   public static boolean isReady() {
      // BattleCommands advances one update before its finished state is read.
      BattleCommands.update();
      return BattleCommands.isFinished();
   }

   public static boolean initialize() {
      boolean loaded = false;
      // Allocated before loading because every failure path calls releaseData, which walks this
      // grid.
      recipeGrid = new int[5][1024][2];
      loadRecipeData();
      if(recipes == null) {
         return loaded;
      }
      // The table is read only when absent, so it persists between calls unless releaseData
      // cleared it.
      if(rankExp == null) {
         byte[] data = ActorRegistry.loadFile("AlchemyRankExp.bin");
         if(data == null) {
            releaseData();
            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
            return loaded;
         }

         ByteStream.setBuffer(data);
         // Layout: a short entry count, then one int per entry.
         rankExp = new int[ByteStream.readShort()];

         for(int index = 0; index < rankExp.length; ++index) {
            rankExp[index] = ByteStream.readInt();
         }

         ByteStream.release();
      }

      byte[] messages = ActorRegistry.loadFile("Message/AlchemyMessage.txt");
      if(messages == null) {
         releaseData();
         ActorRegistry.showError(ActorRegistry.errorMessages[0]);
      } else {
         BattleCommands.loadMessages(messages);
         BattleCommands.setListeners(AlchemyController::onCommand, AlchemyController::updateScreen, AlchemyController::handleAction, AlchemyController::onSlotSelected, AlchemyController::switchTab);
         BattleCommands.setList(200, AlchemyController::categoryRows, null);
         BattleCommands.setList(201, AlchemyController::recipeRows, null);
         BattleCommands.setList(215, EquipMenu::partyRows, null);
         // Prepared before the mask, since buildList reads BitUtil counts and flags.
         BitUtil.prepare();
         availableMask = computeAvailableMask();
         // At slotP 0 with item (9, 0) stored but not held, members are updated and window 235
         // opens; handleAction then chains 235 to 236 to the category window 200.
         if(PartyData.slotP == 0 && BitUtil.getCount(BitUtil.makeId(9, 0)) == 0 && BitUtil.getStoredCount(BitUtil.makeId(9, 0)) != 0) {
            for(int index = 0; index < ActorRegistry.partyCount; ++index) {
               GameHelper.updateMember(index);
            }

            BattleCommands.openWindow(235, 0, 0);
         } else {
            BattleCommands.openWindow(200, 2, 220);
         }

         busy = false;
         notified = true;
         loaded = true;
      }

      return loaded;
   }

   public static void onSlotSelected(int command, int index) {
      // Only window 201 reacts. In the full list this re-sorts like switchTab without redraw;
      // inside a category it builds info for each filled ingredient slot of the row, then opens
      // 216.
      if(command == 201) {
         if(currentCategory < 0) {
            toggle = ++toggle % 2;
            sortRecipes(PartyData.slotP, toggle);
            BattleCommands.refreshList();
            BitUtil.showInfo(BitUtil.currentItem);
            BattleCommands.setWindowFlag(201, false);
            BattleCommands.setWindowFlag(204, false);
            BattleCommands.setWindowFlag(203, false);
         } else {
            for(int slot = 0; slot < 3; ++slot) {
               int item = getIngredient(index, slot, cursor);
               if(item != '\uffff') {
                  TextInfo.buildInfo(slot, item);
               }
            }

            BattleCommands.openWindow(216, 0, 0);
         }
      }

   }

   public static void postEvent(Painter painter) {
      BattleCommands.draw(painter);
   }

   public static void handleAction(int message) {
      // Every closed message is dismissed and the windows refreshed before its case runs.
      BattleCommands.closeMessage();
      BattleCommands.refreshWindows();
      switch(message) {
      case 222: {
         int recipe = selectedItem;
         int category = cursor;
         int item = 65535;

         // first ingredient that is short in hand but covered by the stored count
         for(int slot = 0; slot < 3; ++slot) {
            int candidate = getIngredient(recipe, slot, category);
            if(candidate != '\uffff') {
               int required = getRequiredCount(recipe, slot, category);
               // Example: 3 needed, 1 held and 4 stored qualifies, since 1 < 3 and 1 + 4 >= 3.
               if(BitUtil.getCount(candidate) < required && BitUtil.getCount(candidate) + BitUtil.getStoredCount(candidate) >= required) {
                  item = candidate;
                  break;
               }
            }
         }

         targetItem = item;
         ActorRegistry.refreshParty();
         // 65535 means no such ingredient, and nothing further opens.
         if(targetItem != 65535) {
            int equipped = targetItem;
            int holders = 0;

            // Holders are counted with the same test findRecipeSlot uses.
            for(int index = 0; index < ActorRegistry.partyCount; ++index) {
               if(ActorRegistry.party[ActorRegistry.partyOrder[index]].state == 0 && ActorRegistry.party[ActorRegistry.partyOrder[index]].character.hasRecent(equipped)) {
                  ++holders;
               }
            }

            // With a single holder, targetIndex 0 makes findRecipeSlot return that member
            // directly.
            targetIndex = 0;
            if(holders >= 2) {
               BattleCommands.openWindow(214, 241, 0);
            } else if(holders == 1) {
               BattleCommands.openWindow(213, 240, 0);
            }
         }
         break;
      }
      case 227:
         // Example: rankExp [10, 20, 30], slotP 0, slotQ 35: 10 is paid (slotQ 25, slotP 1), then
         // 20 (slotQ 5, slotP 2), and the loop stops as 30 - 5 is still pending.
         if(PartyData.slotP < 999 && PartyData.slotP < rankExp.length && getPendingRank() <= 0) {
            lastRank = PartyData.slotP;

            do {
               PartyData.slotQ -= rankExp[PartyData.slotP];
            } while(++PartyData.slotP < 999 && PartyData.slotP < rankExp.length && getPendingRank() <= 0);

            // The new rank can unlock categories and recipes, so the mask and the shown list are
            // rebuilt.
            availableMask = computeAvailableMask();
            if(currentCategory < 0) {
               sortRecipes(PartyData.slotP, toggle);
            } else {
               buildList(currentCategory, PartyData.slotP);
            }

            // The list window's values 7 and 10 are saved and written back after window 2 is
            // refreshed.
            int row = BattleCommands.getWindowValue(201, 7);
            int page = BattleCommands.getWindowValue(201, 10);
            BattleCommands.setWindowFlag(2, false);
            // A saved value of 0 is replaced by whatever the window reports after the refresh; any
            // other saved value is kept.
            int newPage = page == 0 && page != BattleCommands.getWindowValue(201, 10) ? BattleCommands.getWindowValue(201, 10) : page;
            BattleCommands.setWindowFlag(201, true);
            BattleCommands.setWindowValue(201, 7, row);
            BattleCommands.setWindowValue(201, 10, newPage);
            BattleCommands.setWindowFlag(201, false);
            BattleCommands.setWindowFlag(203, false);
            BattleCommands.setWindowFlag(204, false);
            BattleCommands.setWindowValue(202, 7, cursor);
            BattleCommands.setWindowFlag(202, false);
            BattleCommands.openWindow(229, 0, 0);
         }
         break;
      case 229: {
         // Example: lastRank 0 and slotP 2 look for normal recipes whose column 0 is 1 or 2.
         int from = lastRank + 1;
         int to = PartyData.slotP;
         boolean unlocked = false;

         // a normal recipe became available with the new rank
         for(int recipe = 0; recipe < recipes.length; ++recipe) {
            if(recipes[recipe][14] == 0 && recipes[recipe][0] >= from && recipes[recipe][0] <= to) {
               unlocked = true;
               break;
            }
         }

         if(unlocked) {
            BattleCommands.openWindow(230, 0, 0);
         }
         break;
      }
      case 233:
      case 239:
         Util.setLabels(35, 0);
         break;
      case 234:
         // Window 234 zeroes slotQ before releasing the data.
         PartyData.slotQ = 0;
         releaseData();
         break;
      case 235:
         BattleCommands.openWindow(236, 0, 0);
         break;
      case 236:
         BattleCommands.openWindow(200, 2, 220);
         break;
      case 237:
         // notified set picks labels 35, otherwise 3.
         if(notified) {
            Util.setLabels(35, 0);
         } else {
            Util.setLabels(3, 0);
         }
         break;
      case 242:
         // After an ingredient was freed, the member list 215 closes.
         BattleCommands.closeWindow(215, 0, 0);
         BattleCommands.refreshWindows();
         break;
      default:
         break;
      }

   }

   private static boolean isInHistory(int recipe) {
      boolean found = false;

      // Linear scan of the first historyCount entries.
      for(int index = 0; index < historyCount; ++index) {
         if(history[index] == recipe) {
            found = true;
            break;
         }
      }

      return found;
   }

   // appends the recipe and swaps it back into ascending order
   public static void addToHistory(int recipe) {
      // Duplicates are not checked, and the 101st entry exceeds the array.
      history[historyCount++] = recipe;

      for(int index = 0; index < historyCount; ++index) {
         // A pair out of order is swapped and index steps back two, floored at -1, so the next
         // pass rechecks the pair before. Example: [2, 5, 9] plus 4 swaps 9 and 4, then 5 and 4,
         // giving [2, 4, 5, 9].
         if(index + 1 != historyCount && history[index] > history[index + 1]) {
            int swap = history[index];
            history[index] = history[index + 1];
            history[index + 1] = swap;
            index -= 2;
            index = MathUtil.max(index, -1);
         }
      }

      // Marks group 12 as changed after the history update.
      ActorRegistry.markDirty(12);
   }
}
