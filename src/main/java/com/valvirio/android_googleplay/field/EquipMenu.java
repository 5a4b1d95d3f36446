/*
 * Runs the equipment screen that several scenes open over their own windows. A member is picked
 * (window 100), then a slot (104), a category (113) and an item from a filtered, sorted list
 * (108). The item's id goes into the member's recentIds, stock counts change, and recalcStats
 * rebuilds derived stats. Handlers share state through the static fields, so partyIndex and
 * selectedSlot must be set before category and item choices, and buildSortedList must fill
 * sortedIndices and listCount before the item list is read or tapped. loadEquipMessage registers
 * the handlers; updateMenu steps back and, via loadMessageForMode, restores the scene chosen by
 * menuType.
 */
package com.valvirio.android_googleplay.field;

import app.game.MathUtil;
import com.valvirio.android_googleplay.dqmw.Util;

public final class EquipMenu
{
  /**
   * Chooses which scene's windows updateMenu(104) reopens and which message file
   * loadMessageForMode loads; values 0 to 10 are handled, and any other value loads no file.
   */
  public static int menuType;
  /**
   * Position in ActorRegistry.partyOrder, not an index into party; every handler resolves the
   * member as party[partyOrder[partyIndex]].
   */
  public static int partyIndex;
  /**
   * Index into the member's recentIds of the slot being edited; reset to 0 when a member is opened
   * and moved to the first empty slot after a successful equip.
   */
  public static int selectedSlot;
  /**
   * Category chosen in window 113; it indexes AlchemyController.categoryCodes and is compared with
   * BitUtil.categoryOf results.
   */
  public static int category;
  public static int cursor;
  /**
   * Raised when the category window opens; while it is set, the next item-list event only lowers
   * it and refreshes windows instead of equipping.
   */
  public static boolean awaitingConfirm;
  /**
   * Indices into ActorRegistry.items for the item-list rows; only the first listCount entries are
   * filled, and loadMessageForMode nulls it until buildSortedList runs again.
   */
  public static int[] sortedIndices;
  public static int listCount;
  /**
   * 0 to 5 pick a stat for the extra ordering in buildSortedList through its con table; 6 skips
   * that ordering.
   */
  public static int sortMode = 6;

  /**
   * Steps the sub-type cursor through the current category's code list with wrap-around, e.g.
   * length 4, cursor 0, direction -1 gives (0 - 1 + 4) % 4 = 3; this stays non-negative while
   * direction is no smaller than -length. With one code or none nothing changes; otherwise the
   * list is rebuilt and the item windows are reset and redrawn.
   */
  public static void scrollSelection(int direction)
  {
    int length = AlchemyController.categoryCodes[category].length;

    if (length > 1)
    {
      AlchemyController.cursor = ((AlchemyController.cursor + direction + length) % length);

      buildSortedList(category, AlchemyController.cursor);

      // The rebuilt list can have other rows than before, so the list highlight goes back to the
      // first row.
      BattleCommands.setCursor(108, 0);
      BattleCommands.setValue(108, 28, 0);
      BattleCommands.refresh(108, true);
      BattleCommands.refresh(111, false);
      BattleCommands.refresh(110, false);
      BattleCommands.setValue(109, 7, AlchemyController.cursor);
      BattleCommands.refresh(109, false);

      BattleCommands.commit();
    }
  }

  /**
   * Handles a choice in the window given by key, with arg as the chosen row; each case reads the
   * static fields set by earlier steps and opens the next window or a message window.
   */
  public static void handleCommand(int key, int arg)
  {
    switch(key)
    {
    case 100:
      partyIndex = arg;

      // State 1 and state 2 members get message window 124 or 126 instead of their slots; any
      // other state opens slot window 104 with the first slot selected.
      if (ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].state == 1)
      {
        BattleCommands.openWindow(124, 0, 0);
        Util.setLabels(0, 0);
      }
      else if (ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].state == 2)
      {
        BattleCommands.openWindow(126, 0, 0);
        Util.setLabels(0, 0);
      }
      else
      {
        BattleCommands.closeAll();
        selectedSlot = 0;
        BattleCommands.openWindow(104, 0, 0);
      }
      break;
    case 104:
      // The same table value bounds every slot loop in this class; when it is zero, a slot choice
      // is ignored and the category window never opens.
      if ( ServerUtil.lookupTable(PartyData.battleRank, 0) != 0)
      {
        selectedSlot = arg;
        cursor = 0;
        AlchemyController.cursor = 0;

        BattleCommands.closeAll();
        awaitingConfirm = true;

        BattleCommands.openWindow(113, 0, 0);
      }
      break;
    case 108:
      // With an empty list there is no row that arg could name in sortedIndices, so the tap does
      // nothing.
      if (listCount == 0) {
        return;
      }

      // The first event after the category window raised the flag is taken up here, redrawing the
      // list instead of equipping whatever row arg points at.
      if (awaitingConfirm)
      {
        awaitingConfirm = false;

        BattleCommands.refresh(108, true);
        BattleCommands.refresh(110, false);
        BattleCommands.setValue(109, 7, AlchemyController.cursor);
        BattleCommands.refresh(109, false);
      }
      else
      {
        // The slot's current id is kept before being overwritten so that one copy of it can be put
        // back into stock afterwards; -1 means the slot was empty.
        int preEquipID = ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character.recentIds[selectedSlot];

        // Three checks run in turn, each with its own message window: the character must be able
        // to use the item (127), the slot limits of canEquipSlot must allow its type (120), and at
        // least one copy must be in stock (125).
        if (
          !BitUtil.canEquip(
            ActorRegistry.items[sortedIndices[arg]].getId(), 
            ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character))
        {
          BattleCommands.openWindow(127, 0, 0);
        }
        else
        {
          if (!canEquipSlot(ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character, selectedSlot, ActorRegistry.items[sortedIndices[arg]].category, ActorRegistry.items[sortedIndices[arg]].typeCode))
          {
            BattleCommands.openWindow(120, 0, 0);
          }
          else
          {
            if (ActorRegistry.items[sortedIndices[arg]].count == 0)
            {
              BattleCommands.openWindow(125, 0, 0);
            }
            else
            {
              // On success the slot takes the item's id, the member is flagged, one copy leaves
              // stock, stats are recomputed from the new slot contents and the items are
              // compacted.
              ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character.recentIds[selectedSlot] = ActorRegistry.items[sortedIndices[arg]].getId();

              ServerUtil.setFlagFromIndexA(ActorRegistry.partyOrder[partyIndex]);

              ActorRegistry.items[sortedIndices[arg]].addCount(-1);

              ActorRegistry.items[sortedIndices[arg]].refresh();

              recalcStats(ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character);

              BitUtil.compact();

              // the previously equipped item goes back to the inventory
              if (preEquipID != -1) {
                // The old item is found by id through indexOf after compact, not through
                // sortedIndices, so the lookup uses the items array as it stands after the change.
                ActorRegistry.items[BitUtil.indexOf(preEquipID)].addCount(1);
              }

              BattleCommands.refresh(110, false);
              BattleCommands.refresh(111, false);
              BattleCommands.openWindow(122, 0, 0);
            }
          }
        }
      }
      break;
    case 113:
      // The list is built for the first sub-type of the chosen category. Passing -1 as the type
      // code to canEquipSlot matches any type, so only the count limit for items of that category
      // in other slots is checked before the list opens.
      category = arg;
      AlchemyController.cursor = 0;

      buildSortedList(category, AlchemyController.cursor);
      if (canEquipSlot(ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character, selectedSlot, arg, -1))
      {
        BattleCommands.closeAll();

        awaitingConfirm = false;

        BattleCommands.openWindow(108, 0, 0);

        BattleCommands.setValue(109, 7, AlchemyController.cursor);
        BattleCommands.refresh(109, false);
      }
      else
      {
        BattleCommands.openWindow(120, 0, 0);
      }
      break;
    case 114:
      // Choosing the mode already in use only closes the popup; a new mode rebuilds the list and
      // resets the item windows like scrollSelection does.
      if (sortMode != arg)
      {
        sortMode = arg;

        buildSortedList(category, AlchemyController.cursor);

        BattleCommands.setCursor(108, 0);
        BattleCommands.setValue(108, 28, 0);
        BattleCommands.refresh(108, true);
        BattleCommands.refresh(111, false);
        BattleCommands.refresh(110, false);
        BattleCommands.setValue(109, 7, AlchemyController.cursor);
        BattleCommands.refresh(109, false);
      }
      BattleCommands.closeTop();
      BattleCommands.restoreFocus();
      break;
    case 115:
      // Any arg other than 0, including the 1 passed by updateMenu on back, skips the automatic
      // equip and only closes the popup.
      if (arg == 0)
      {
        Character chara = ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character;

        int equipListCount = 6;
        int equipListSize = 5;

        int itemCount = BitUtil.count();

        int[][] list = new int[6][5];  //装備可能：カテゴリ,順位(降順)
        int[][] listPts = new int[6][5];  //得点

        int[] counts = new int[6]; //カテゴリごと装備可能数

        int[] equipMax = new int[equipListCount];

        // Each stat's weight is its share of the six base stats. For example, base values 30, 10,
        // 10, 20, 20 and 10 sum to 100, so wk_pts[0] is 30 * 10000 / 100 = 3000.
        int strPoint = chara.strength;
        int dexPoint = chara.stamina;
        int vitPoint = chara.agility;
        int magPoint = chara.intelligence;
        int spdPoint = chara.vitality;
        int allPoint = chara.spirit;

        int pointSum = strPoint + dexPoint + vitPoint + magPoint + spdPoint + allPoint;

        // share of each base stat, in units of 1/10000
        int[] wk_pts = new int[equipListCount];
        wk_pts[0] = (strPoint * 10000 / pointSum);
        wk_pts[1] = (dexPoint * 10000 / pointSum);
        wk_pts[2] = (vitPoint * 10000 / pointSum);
        wk_pts[3] = (magPoint * 10000 / pointSum);
        wk_pts[4] = (spdPoint * 10000 / pointSum);
        wk_pts[5] = (allPoint * 10000 / pointSum);

        BitUtil.compact();
        for (int lvCnt = 0; lvCnt < itemCount; 
          lvCnt++)
        {
          int stock = ActorRegistry.items[lvCnt].count;
          if (stock != 0)
          {
            int targetId = ActorRegistry.items[lvCnt].getId();
            // Only stocked equipment the character can use, and whose name is not the fixed block
            // string, is scored.
            if ((BitUtil.isEquipment(targetId)) && 
              (BitUtil.canEquip(targetId, chara)) && 
              (!ActorRegistry.items[lvCnt].name.equals("■■■■■■■■")))
            {
              int catPtr = BitUtil.categoryOf(targetId);
              int ptCount;
              BitUtil item = ActorRegistry.items[lvCnt];
              // An item with any negative stat gets score -1 and is never listed; otherwise its
              // score is the weighted sum, e.g. strength 5 with the weights above gives 5 * 3000 =
              // 15000.
              if ((item.strength >= 0) && 
                (item.stamina >= 0) && 
                (item.agility >= 0) && 
                (item.intelligence >= 0) && 
                (item.vitality >= 0) && 
                (item.spirit >= 0))
              {
                ptCount = item.strength * wk_pts[0] + item.stamina * wk_pts[1] + item.agility * wk_pts[2]
                  + item.intelligence * wk_pts[3] + item.vitality * wk_pts[4] + item.spirit * wk_pts[5];
              }
              else
              {
                ptCount = -1;
              }
              if (ptCount >= 0)
              {
                int subCount;
                // Up to five copies of one item are offered to its category, since a category list
                // never holds more than five entries.
                if (stock <= equipListSize) {
                  subCount = stock;
                }
                else {
                  subCount = equipListSize;
                }

                for (int i = 0; 
                  i < subCount; i++)
                {
                  int pts = ptCount;

                  // When the category list is full, the scan keeps lowering pts to the smallest
                  // entry seen below the new score. The entry it ends on is the lowest one, and it
                  // is replaced; if no entry scores lower, the copy is dropped.
                  if (counts[catPtr] >= equipListSize)
                  {
                    // replace the lowest-scored entry that scores below this one
                    int minPtr = -1;
                    for (int j = 0; j < equipListSize; j++)
                    {
                      if (pts > listPts[catPtr][j])
                      {
                        pts = listPts[catPtr][j];
                        minPtr = j;
                      }
                    }

                    if (minPtr >= 0) {
                      list[catPtr][minPtr] = targetId;
                      listPts[catPtr][minPtr] = ptCount;
                    }
                  }
                  else {
                    list[catPtr][counts[catPtr]] = targetId;
                    listPts[catPtr][counts[catPtr]] = ptCount;
                    counts[catPtr] += 1;
                  }
                }
              }
            }
          }
        }

        // Each category list is sorted by descending score with pairwise swaps that move ids
        // together with their scores, then cut to that category's limit for this kind and rank;
        // the limit is also kept in equipMax for the final pass.
        for (int i = 0; i < equipListCount; i++)
        {
          for (int j = 0; j < counts[i]; j++)
          {
            for (int t = j + 1; t < counts[i]; t++)
            {
              if (listPts[i][j] < listPts[i][t])
              {
                int pts = listPts[i][j];
                listPts[i][j] = listPts[i][t];
                listPts[i][t] = pts;

                int eqID = list[i][j];
                list[i][j] = list[i][t];
                list[i][t] = eqID;
              }
            }
          }

          int max = ServerUtil.lookupTable(chara.kind, PartyData.battleRank, i, -1);
          equipMax[i] = max;
          if (counts[i] > max)
          {
            counts[i] = max;
          }
        }

        // The categories' best entries are merged into one list with room for as many as the slot
        // count, using the same replace-the-lowest rule. lastList holds five entries, so this
        // relies on the slot count being at most five.
        int movPtr = 0;
        int[] lastList = new int[equipListSize];
        int[] lastPts = new int[equipListSize];
        int movMax = ServerUtil.lookupTable(PartyData.battleRank, 0);
        for (int row = 0; row < equipListCount; row++)
        {
          for (int col = 0; col < counts[row]; col++) {
            if (movPtr < movMax)
            {
              lastList[movPtr] = list[row][col];
              lastPts[movPtr] = listPts[row][col];
              movPtr++;
            }
            else
            {
              int minPointPtr = -1;
              int minPoint = listPts[row][col];
              for (int i = 0; i < movMax; i++)
              {
                if (minPoint > lastPts[i])
                {
                  minPoint = lastPts[i];
                  minPointPtr = i;
                }
              }

              if (minPointPtr >= 0)
              {
                lastList[minPointPtr] = list[row][col];
                lastPts[minPointPtr] = listPts[row][col];
              }
            }

          }

        }

        // The merged candidates are sorted by descending score so the best are placed first.
        for (int row = 0; row < movPtr; row++) {
          for (int col = row + 1; col < movPtr; col++)
          {
            if (lastPts[row] < lastPts[col])
            {
              int pts = lastPts[row];
              lastPts[row] = lastPts[col];
              lastPts[col] = pts;

              int eqID = lastList[row];
              lastList[row] = lastList[col];
              lastList[col] = eqID;
            }
          }

        }

        // Counts the items already equipped in each of the six categories; items already in slots
        // stay where they are and only empty slots are filled below.
        int[] charaCount = { 0, 0, 0, 0, 0, 0 };
        for (int i = 0; i < movMax; i++) {
          int eqId = chara.recentIds[i];
          if (eqId != -1)
          {
            if (BitUtil.categoryOf(eqId) == 0) {
              charaCount[0] += 1;
            }

            if (BitUtil.categoryOf(eqId) == 1) {
              charaCount[1] += 1;
            }

            if (BitUtil.categoryOf(eqId) == 2) {
              charaCount[2] += 1;
            }

            if (BitUtil.categoryOf(eqId) == 3) {
              charaCount[3] += 1;
            }

            if (BitUtil.categoryOf(eqId) == 4) {
              charaCount[4] += 1;
            }

            if (BitUtil.categoryOf(eqId) == 5) {
              charaCount[5] += 1;
            }

          }

        }

        // A candidate is placed only while its category is under its limit, into the first empty
        // slot, taking one copy from stock. If no slot is empty it is skipped and the next
        // candidate is tried.
        for (int i = 0; i < movPtr; i++) {
          if (lastList[i] != -1)
          {
            int equipCat = BitUtil.categoryOf(lastList[i]);
            if (charaCount[equipCat] < equipMax[equipCat])
            {
              for (int cIdx = 0; cIdx < movMax; cIdx++)
              {
                if (chara.recentIds[cIdx] == -1)
                {
                  chara.recentIds[cIdx] = lastList[i];

                  ActorRegistry.items[BitUtil.indexOf(lastList[i])].addCount(-1);
                  ActorRegistry.items[BitUtil.indexOf(lastList[i])].refresh();

                  equipCat = BitUtil.categoryOf(lastList[i]);
                  charaCount[equipCat] += 1;

                  break;
                }
              }
            }
          }

        }

        BitUtil.compact();
        ServerUtil.setFlagFromIndexA(ActorRegistry.partyOrder[partyIndex]);
        recalcStats(ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character);

        BitUtil.compact();
        BattleCommands.refresh(102, false);
        BattleCommands.refresh(112, false);
      }
      BattleCommands.closeTop();
      BattleCommands.restoreFocus();
      break;
    case 116:
      if (arg == 0)
      {
        // Empties all five slots: each held item leaves the equipped count, returns one copy to
        // stock and the slot becomes -1, with stats recomputed after each removal.
        for (int i = 0; i < 5; i++)
        {
          int eqID = ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character.recentIds[i];

          if (eqID != -1)
          {
            BitUtil.addEquipped(eqID, -1);

            ActorRegistry.items[BitUtil.indexOf(eqID)].addCount(1);

            ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character.recentIds[i] = -1;

            ServerUtil.setFlagFromIndexA(ActorRegistry.partyOrder[partyIndex]);
            recalcStats(ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character);
          }
        }
        BitUtil.compact();
        BattleCommands.refresh(102, false);
        BattleCommands.refresh(112, false);
      }
      BattleCommands.closeTop();
      BattleCommands.restoreFocus();
      break;
    // Message windows need no action besides closing and giving focus back to the window beneath.
    case 120:
    case 121:
    case 122:
    case 123:
    case 124:
    case 125:
    case 126:
    case 127:
      BattleCommands.closeTop();
      BattleCommands.restoreFocus();
      break;
    default:
      break;
    }
  }

  /**
   * Rebuilds a character's derived values from scratch. The six base fields are copied into the
   * six derived ones, and twenty 2-bit flags plus level are started from saved values. Bonuses
   * from the character's kind, from each of the first five equipped items and from active records
   * are then added. Flags and level are capped at 3, and each stat is kept within 1 to 9999.
   */
  public static void recalcStats(Character chara)
  {
    int[] slotPt = new int[20];
    int[] wPt = new int[28];
    int[] pt = new int[6];

    int flagCount = 4;
    int slotMax = flagCount * 5;

    // The chained assignment also refills current HP and MP; both are set to the final maximum
    // again at the end.
    chara.maxHp = (chara.currentHp = chara.strength);
    chara.maxMp = (chara.currentMp = chara.stamina);
    chara.attack = chara.agility;
    chara.guard = chara.intelligence;
    chara.speed = chara.vitality;
    chara.fame = chara.spirit;

    // unpack the 2-bit values, four per int
    for (int i = 0; i < slotMax; i++) {
      // Flag i lives in int i / 4 at bit offset (i % 4) * 2, e.g. flag 5 is (savedFlags[1] >> 2) &
      // 3. packedFlags is zeroed along the way so the repacking below can OR into it.
      slotPt[i] = (chara.savedFlags[(i / flagCount)] >> i % flagCount * 2 & 0x3);
      chara.packedFlags[(i / flagCount)] = 0;
    }

    chara.level = chara.lastSeenLevel;

    for (int i = 0; i < 6; i++)
      pt[i] = 0;
    int i;
    for (i = 0; i < 6; i++) {
      pt[i] += MapData.getLayerA(chara.kind, i);
    }

    for (i = 0; i < slotMax; i++) {
      // The cap of 3 is the largest value two bits hold; anything larger would spill into the
      // neighbouring flag when packed.
      slotPt[i] = MathUtil.min(slotPt[i] + MapData.getLayerB(chara.kind, i), 3);
    }

    chara.level = MathUtil.min(chara.level + MapData.getLayerValueD(chara.kind), 3);

    for (i = 0; i < 5; i++) {
      int nowID = chara.recentIds[i];

      if (nowID != -1)
      {
        for (int j = 0; j < 6; j++) {
          pt[j] += BitUtil.statOf(nowID, j);
        }
        for (int j = 0; j < slotMax; j++)
        {
          slotPt[j] = MathUtil.min(slotPt[j] + BitUtil.flagBonus(nowID, j), 3);
        }

        chara.level = MathUtil.min(chara.level + BitUtil.levelBonus(nowID), 3);
      }
    }

    // Record bonuses are added only when both RecordTable calls return non-zero.
    int wasEquip = RecordTable.filterSorted(chara.recentIds, -1);

    if ((wasEquip != 0))
    {
      if (RecordTable.collectActiveRecords() != 0)
      {
        // layout: [1..6] stats, [7..26] flags, [27] level
        RecordTable.accumulateActive(wPt);

        for (i = 0; i < 6; i++) {
          // Stats start at wPt[1], so flag i is read from wPt[i + 7] and level from wPt[27], which
          // is why wPt has 28 entries.
          pt[i] += wPt[(i + 1)];
        }
        for (i = 0; i < slotMax; i++) {
          slotPt[i] = MathUtil.min(wPt[(i + 6 + 1)] + slotPt[i], 3);
        }
        chara.level = MathUtil.min(chara.level + wPt[(6 + slotMax + 1)], 3);
      }
    }

    for (i = 0; i < slotMax; i++) {
      // Example: slotPt[5] = 2 is shifted by (5 % 4) * 2 = 2 and ORs 8 into packedFlags[1].
      chara.packedFlags[(i / flagCount)] |= slotPt[i] << i % flagCount * 2;
    }

    // Each total is clamped, e.g. a maxHp of 9990 plus a bonus of 20 becomes 9999, and a total of
    // 0 or below becomes 1. Current HP and MP are refilled to their new maxima.
    for (i = 0; i < 6; i++)
      switch (i)
      {
      case 0:
        chara.maxHp += pt[i];
        if (chara.maxHp > 9999) chara.maxHp = 9999;
        if (chara.maxHp <= 0) chara.maxHp = 1;
        chara.currentHp = chara.maxHp;break;
      case 1:
        chara.maxMp += pt[i];
        if (chara.maxMp > 9999) chara.maxMp = 9999;
        if (chara.maxMp <= 0) chara.maxMp = 1;
        chara.currentMp = chara.maxMp;break;
      case 2:
        chara.attack += pt[i];
        if (chara.attack > 9999) chara.attack = 9999;
        if (chara.attack <= 0) chara.attack = 1; break;
      case 3:
        chara.guard += pt[i];
        if (chara.guard > 9999) chara.guard = 9999;
        if (chara.guard <= 0) chara.guard = 1; break;
      case 4:
        chara.speed += pt[i];
        if (chara.speed > 9999) chara.speed = 9999;
        if (chara.speed <= 0) chara.speed = 1; break;
      case 5:
        chara.fame += pt[i];
        if (chara.fame > 9999) chara.fame = 9999;
        if (chara.fame <= 0) chara.fame = 1; break;
      default:
        break;
      }
  }

  /**
   * Loads the equip messages and opens the party window for the first member in party order,
   * registering this class's five handlers with BattleCommands. Returns false after reporting a
   * fatal error when the file cannot be read.
   */
  public static boolean loadEquipMessage()
  {
    boolean success = false;

    byte[] data = ActorRegistry.loadFile("Message/EquipMessage.txt");

    if (data == null)
    {
      ActorRegistry.fatalError(ActorRegistry.errorMessages[0]);
    }
    else
    {
      BattleCommands.loadMessages(data);
      BattleCommands.setSubListeners(EquipMenu::handleCommand, EquipMenu::updateMenu, EquipMenu::handleAfterEquip, EquipMenu::handleSlotTap, EquipMenu::scrollSelection);
      ActorRegistry.prepareMenu();
      BattleCommands.setActor((Character) null);
      BattleCommands.setActor(ActorRegistry.party[ActorRegistry.partyOrder[0]].character, 0);
      BattleCommands.openWindow(100, 0, 0);
      BattleCommands.setValue(100, 7, -1);
      BattleCommands.setValue(100, 26, 0);

      success = true;
    }

    return success;
  }

  /**
   * Decides whether a slot may take an item of the given category and type code by looking at the
   * other filled slots. The slot itself is skipped, so replacing its own item is not counted. With
   * no other item of that category the answer is true. Otherwise the type must match the last such
   * item's code % 100 (any type when value is negative), and their count must stay under the limit
   * for this kind, rank, category and type. Example: two others of type 15 with limit 2 gives 2 <
   * 2, so false.
   */
  public static boolean canEquipSlot(Character c, int slot, int category, int value)
  {
    boolean can_equip = false;

    int same_count = 0;
    int same_type = -1;

    int slotMax = ServerUtil.lookupTable(PartyData.battleRank, 0);
    for (int i = 0; i < slotMax; i++) {
      if ((i != slot) && (c.recentIds[i] != -1))
      {
        if (BitUtil.categoryOf(c.recentIds[i]) == category)
        {
          same_type = BitUtil.codeOf(c.recentIds[i]) % 100;
          same_count++;
        }
      }
    }

    if (same_type < 0)
    {
      can_equip = true;
    }
    else if (((value < 0) || (same_type == value % 100))) {
      can_equip = same_count < ServerUtil.lookupTable(c.kind, PartyData.battleRank, category, same_type);
    }

    return can_equip;
  }

  /**
   * Handles the back action of the window given by key by reopening the window before it.
   */
  public static void updateMenu(int key) {
    switch (key)
    {
    case 100:
      loadMessageForMode();
      break;
    case 104:
      // Leaving the slot window returns to the window of the scene given by menuType. Values 7 and
      // 10 take the member position split as % 1024 and / 1024 + 1, e.g. 1030 gives 6 and 2.
      BattleCommands.closeAll();
      if (menuType == 0)
      {
        BattleCommands.openWindow(100, 0, 0);
        BattleCommands.setValue(100, 7, partyIndex % 1024);
        if (partyIndex >= 1024)
          BattleCommands.setValue(100, 10, partyIndex / 1024 + 1);
        BattleCommands.refresh(100, false);
      }
      else if (menuType == 1)
      {
        loadMessageForMode();

        if (BattleFlow.mode == 0)
        {
          BattleCommands.openWindow(600, 624, 0);
          BattleCommands.setValue(600, 7, BattleFlow.stage % 1024);
          BattleCommands.setValue(600, 10, BattleFlow.stage / 1024 + 1);
          BattleCommands.refresh(600, false);
        }
        else
        {
          BattleCommands.openWindow(612, 646, 0);
        }
        BattleCommands.openWindow(602, 625, 0);
        BattleCommands.setValue(602, 7, BattleFlow.slot);
        BattleCommands.refresh(602, false);

        BattleCommands.setActor(ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character);

        BattleCommands.openWindow(603, 0, 0);
        BattleCommands.setValue(603, 7, partyIndex % 1024);
        BattleCommands.setValue(603, 10, partyIndex / 1024 + 1);
        BattleCommands.refresh(603, false);
      }
      else if (menuType == 2)
      {
        loadMessageForMode();

        if (BattleFlow.mode == 0)
        {
          BattleCommands.openWindow(600, 624, 0);
          BattleCommands.setValue(600, 7, BattleFlow.stage % 1024);
          BattleCommands.setValue(600, 10, BattleFlow.stage / 1024 + 1);
          BattleCommands.refresh(600, false);
        }
        else
        {
          BattleCommands.openWindow(612, 646, 0);
        }
        BattleCommands.openWindow(602, 625, 0);
        BattleCommands.setValue(602, 7, BattleFlow.slot);

        BattleCommands.refresh(602, false);
      }
      else if (menuType == 3)
      {
        loadMessageForMode();

        BattleCommands.setActor(ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character);

        BattleCommands.openWindow(15, 0, 0);
        BattleCommands.setValue(15, 7, partyIndex % 1024);
        BattleCommands.setValue(15, 10, partyIndex / 1024 + 1);
        BattleCommands.refresh(15, false);
      }
      else if (menuType == 6)
      {
        loadMessageForMode();

        ActorRegistry.prepareMenu();

        BattleCommands.openWindow(15, 36, 0);

        QuestOrderScreen.equipNextMember();

        BattleCommands.openWindow(14, 0, 0);
        BattleCommands.setValue(14, 7, QuestOrderScreen.slotIndex);
      }
      else if (menuType == 4)
      {
        loadMessageForMode();

        BattleCommands.openWindow(1103, 1127, 0);
        BattleCommands.setValue(1103, 7, ArenaBattle.selectedSlot);
        BattleCommands.refresh(1103, false);

        BattleCommands.setActor(ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character);
        BattleCommands.openWindow(1104, 0, 0);
        BattleCommands.setValue(1104, 7, partyIndex % 1024);
        BattleCommands.setValue(1104, 10, partyIndex / 1024 + 1);
        BattleCommands.refresh(1104, false);
        BattleCommands.refresh(439, false);
      }
      else if (menuType == 5)
      {
        loadMessageForMode();

        BattleCommands.openWindow(1103, 1127, 0);
        BattleCommands.setValue(1103, 7, ArenaBattle.selectedSlot);

        BattleCommands.refresh(1103, false);
      }
      else if (menuType == 7)
      {
        loadMessageForMode();

        BattleCommands.setActor(ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character);
        BattleCommands.openWindow(1803, 0, 0);
        BattleCommands.setValue(1803, 7, partyIndex % 1024);
        BattleCommands.setValue(1803, 10, partyIndex / 1024 + 1);
        BattleCommands.refresh(1803, false);
      }
      else if (menuType == 8)
      {
        loadMessageForMode();

        ActorRegistry.prepareMenu();

        BattleCommands.openWindow(1802, 1821, 0);
        BattleCommands.setValue(1802, 7, BattleSetup.slotIndex);

        BattleCommands.refresh(1802, false);
      }
      else if (menuType == 9)
      {
        loadMessageForMode();

        BattleCommands.openWindow(2002, 2059, 0);
        BattleCommands.setValue(2002, 7, DuelFlowController.slotIndex);
        BattleCommands.refresh(2002, false);

        BattleCommands.setActor(ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character);

        BattleCommands.openWindow(2003, 0, 0);
        BattleCommands.setValue(2003, 7, partyIndex % 1024);
        BattleCommands.setValue(2003, 10, partyIndex / 1024 + 1);
        BattleCommands.refresh(2003, false);
        BattleCommands.refresh(439, false);
      }
      else if (menuType == 10)
      {
        loadMessageForMode();

        BattleCommands.openWindow(2002, 2059, 0);
        BattleCommands.setValue(2002, 7, DuelFlowController.slotIndex);
        BattleCommands.refresh(2002, false);
      }
      break;
    case 108:
      // Back from the item list reopens the category window on the current category and raises
      // awaitingConfirm again.
      BattleCommands.closeAll();
      awaitingConfirm = true;
      BattleCommands.openWindow(113, 0, 0);
      BattleCommands.setValue(113, 7, category % 1024);
      BattleCommands.setValue(113, 10, category / 1024 + 1);
      BattleCommands.refresh(113, false);
      BattleCommands.refresh(106, false);
      BattleCommands.refresh(107, false);
      break;
    case 113:
      // Back from the category window reopens the slot window with the slot that was being edited.
      BattleCommands.closeAll();

      BattleCommands.openWindow(104, 0, 0);
      BattleCommands.setValue(104, 7, selectedSlot);
      BattleCommands.refresh(104, false);
      BattleCommands.refresh(106, false);
      BattleCommands.refresh(107, false);
      break;
    case 114:
      BattleCommands.closeTop();
      BattleCommands.restoreFocus();
      break;
    case 115:
    case 116:
      // Going back counts as answering with 1, which leaves the equipment as it was.
      handleCommand(key, 1);
      break;
    default:
      break;
    }
  }

  /**
   * Same member-state checks as handleCommand's case 100, but a usable member opens window 116
   * instead of the slot window.
   */
  public static void onSelectMember(int caller, int arg)
  {
    if (caller == 100)
    {
      partyIndex = arg;

      if (ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].state == 1)
      {
        BattleCommands.openWindow(124, 0, 0);
        Util.setLabels(0, 0);
      }
      else if (ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].state == 2)
      {
        BattleCommands.openWindow(126, 0, 0);
        Util.setLabels(0, 0);
      }
      else
      {
        BattleCommands.openWindow(116, 132, 0);
      }
    }
  }

  /**
   * Advances BattleCommands by one update, then reports whether it is still active.
   */
  public static boolean checkReady() {
    BattleCommands.update();
    return BattleCommands.isActive();
  }

  /**
   * Converts the menu position into the index used for ActorRegistry.party.
   */
  public static int getCharacterId() {
    return ActorRegistry.partyOrder[partyIndex];
  }

  /**
   * After the equip success message (122) closes, the slot window is reopened, and the selection
   * moves to the first empty slot if any remains; otherwise it stays on the slot just filled.
   */
  public static void handleAfterEquip(int key) {
    BattleCommands.closeTop();
    BattleCommands.restoreFocus();
    switch (key) {
    case 122:
      updateMenu(113);
      // move the cursor to the first empty slot
      for (int i = 0; i < ServerUtil.lookupTable(PartyData.battleRank, 0); i++) {
        if (ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character.recentIds[i] == -1)
        {
          selectedSlot = i;
          BattleCommands.setValue(104, 7, selectedSlot);

          BattleCommands.refresh(104, false);
          BattleCommands.refresh(106, false);
          BattleCommands.refresh(107, false);
          break;
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * Handles the secondary tap action per window. On the party list it opens window 115, whose
   * choice handleCommand treats as automatic equip. On a filled slot it takes the item off. On the
   * item list it opens sort window 114. On window 116 it goes back to the party list.
   */
  public static void handleSlotTap(int key, int arg)
  {
    switch (key)
    {
    case 100:
      partyIndex = arg;
      if (ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].state == 1)
      {
        BattleCommands.openWindow(124, 0, 0);
        Util.setLabels(0, 0);
      }
      else if (ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].state == 2)
      {
        BattleCommands.openWindow(126, 0, 0);
        Util.setLabels(0, 0);
      }
      else
      {
        BattleCommands.openWindow(115, 131, 0);
      }
      break;
    case 104:
      // Tapping an empty slot only selects it. A filled slot loses its item, which leaves the
      // equipped count and returns one copy to stock, and stats are recomputed.
      selectedSlot = arg;
      int equipID = ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character.recentIds[selectedSlot];
      if (equipID != -1)
      {
        BattleCommands.closeAll();
        BattleCommands.openWindow(104, 123, 0);

        BitUtil.addEquipped(equipID, -1);

        ActorRegistry.items[BitUtil.indexOf(equipID)].addCount(1);
        ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character.recentIds[selectedSlot] = -1;

        ServerUtil.setFlagFromIndexA(ActorRegistry.partyOrder[partyIndex]);
        recalcStats(ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character);

        BattleCommands.setValue(104, 7, selectedSlot);

        BattleCommands.refresh(104, false);
        BattleCommands.refresh(106, false);
        BattleCommands.refresh(107, false);
      }
      break;
    case 108:
      BattleCommands.openWindow(114, 0, 0);
      break;
    case 116:
      BattleCommands.closeWindow(116, 0, 0);
      BattleCommands.openWindow(100, 0, 0);
      break;
    default:
      break;
    }
  }

  public static int getSelectedSlot() {
    return selectedSlot;
  }

  public static int getSortedIndex(int n) {
    // Returns -1 for a null array or an index outside it; positions past listCount but inside the
    // 1024 entries hold 0.
    return ((sortedIndices != null) && (n >= 0) && (n < sortedIndices.length)) ? sortedIndices[n] : -1;
  }

  public static void buildSortedList(int category, int lineNo) {
    // The code lookup reads the category field while the category filter below uses the parameter;
    // the shown callers pass the field, so both agree.
    int targetCategory = AlchemyController.categoryCodes[EquipMenu.category][lineNo];

    // A fresh 1024-entry array is zeroed and listCount reset, so rows from an earlier category
    // never remain.
    sortedIndices = null;
    sortedIndices = new int[1024];
    for (int i = 0; i < sortedIndices.length; i++) {
      sortedIndices[i] = 0;
    }
    listCount = 0;

    BitUtil.compact();

    // Items are scanned from last to first. An item is kept if it has stock or equipped copies, is
    // equipment of the requested category, has a sub-type (kindOf % 100) matching the target, and
    // is not named the fixed block string.
    for (int proPtr = BitUtil.count() - 1; proPtr >= 0; proPtr--) {
      if (((ActorRegistry.items[proPtr].count != 0) || (ActorRegistry.items[proPtr].equippedCount != 0))
        && BitUtil.isEquipment(ActorRegistry.items[proPtr].getId())
        && BitUtil.categoryOf(ActorRegistry.items[proPtr].getId()) == category)
      {
        int data = BitUtil.kindOf(ActorRegistry.items[proPtr].getId()) % 100;
        boolean match = false;
        // 255 accepts any of the owned codes
        if (targetCategory == 255) {
          for (int j = 0; j < AlchemyController.ownedCodes.length; j++)
          {
            if (data == AlchemyController.ownedCodes[j]) {
              match = true;
              break;
            }
          }
        }
        else {
          match = data == targetCategory;
        }

        if (match && (!ActorRegistry.items[proPtr].name.equals("■■■■■■■■")))
        {
          sortedIndices[listCount] = proPtr;
          listCount += 1;
        }
      }
    }

    // Maps sortMode 0 to 5 to the stat index passed to statOf, e.g. mode 0 reads stat 2; the
    // trailing -1 for mode 6 is never read because mode 6 skips that pass.
    int[] con = { 2, 3, 4, 5, 0, 1, -1 };

    // order by type code, then by grade and rank, descending
    for (int i = 0; i < listCount - 1; i++) {
      int id0 = ActorRegistry.items[sortedIndices[(i + 0)]].typeCode;
      int id1 = ActorRegistry.items[sortedIndices[(i + 1)]].typeCode;

      if (id0 % 100 < id1 % 100) {
        int swap = sortedIndices[(i + 1)];
        sortedIndices[(i + 1)] = sortedIndices[(i + 0)];
        sortedIndices[(i + 0)] = swap;

        if (i != 0) {
          i -= 2;
        }
      }
      else if (id0 % 100 == id1 % 100) {
        int start = id0 / 100;
        int dest = id1 / 100;

        if (start * 256 + ActorRegistry.items[sortedIndices[(i + 0)]].rank < dest * 256 + ActorRegistry.items[sortedIndices[(i + 1)]].rank) {
          int swap = sortedIndices[(i + 1)];
          sortedIndices[(i + 1)] = sortedIndices[(i + 0)];
          sortedIndices[(i + 0)] = swap;

          if (i != 0) {
            i -= 2;
          }
        }
      }
    }

    // optional extra ordering by the chosen stat
    if (sortMode != 6) {
      // Only adjacent entries with a strictly smaller stat are swapped, so entries with equal
      // stats keep the type and grade order from the first pass.
      for (int i = 0; i < listCount - 1; i++) {
        if (BitUtil.statOf(ActorRegistry.items[sortedIndices[(i + 0)]].getId(), con[sortMode]) < BitUtil.statOf(ActorRegistry.items[sortedIndices[(i + 1)]].getId(), con[sortMode])) {
          int swap = sortedIndices[(i + 1)];
          sortedIndices[(i + 1)] = sortedIndices[(i + 0)];
          sortedIndices[(i + 0)] = swap;

          if (i != 0) {
            i -= 2;
          }
        }
      }
    }
  }

  public static int getListCount() {
    return listCount;
  }

  // The rows of the party list (100), the chosen member's slots (104) and the item list (108).

  /**
   * Gives the equip menu's lists their rows, as the main menu and each scene that opens the menu
   * over its own windows (the arenas, the quest board, the wanted screen) need them after their
   * setListeners, which empties every list.
   */
  public static void setLists() {
    BattleCommands.setList(100, EquipMenu::partyRows, null);
    BattleCommands.setList(104, EquipMenu::slotRows, null);
    BattleCommands.setList(108, EquipMenu::itemRows, null);
  }

  public static String[] partyRows() {
    return monsterRows(ActorRegistry.party, ActorRegistry.partyOrder, ActorRegistry.partyCount);
  }

  /** The storage's rows, as partyRows (the hibernation house's Storage list, 503). */
  public static String[] storageRows() {
    return monsterRows(ActorRegistry.storage, ActorRegistry.storageOrder, ActorRegistry.storageCount);
  }

  /**
   * Rows follow the order array for the first count entries; an entry's own text is shown unless
   * it is null or empty, in which case the character's name is used.
   */
  private static String[] monsterRows(MonsterEntry[] monsters, int[] order, int count) {
    String[] rows = new String[count];
    for (int i = 0; i < rows.length; i++) {
      MonsterEntry m = monsters[order[i]];
      rows[i] = m.text == null || m.text.isEmpty() ? m.character.name : m.text;
    }
    return rows;
  }

  public static String[] slotRows() {
    Character c = ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character;
    // One row per slot, the count coming from the same table as the other slot loops; empty slots
    // show "-".
    String[] rows = new String[ServerUtil.lookupTable(PartyData.battleRank, 0)];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = c.recentIds[i] == -1 ? "-" : BitUtil.itemName(c.recentIds[i]);
    }
    return rows;
  }

  public static String[] itemRows() {
    String[] rows = new String[listCount];
    for (int i = 0; i < listCount; i++) {
      // Each row is the item's name, two spaces and its stock count, in sortedIndices order.
      rows[i] = ActorRegistry.items[sortedIndices[i]].name + "  " + ActorRegistry.items[sortedIndices[i]].count;
    }
    return rows;
  }

  public static void setCursor(int value) {
    // Negative values are ignored and the previous cursor kept.
    if (value >= 0)
      cursor = value;
  }

  public static int getCategory() {
    return category;
  }

  public static void setPartyIndex(int value) {
    partyIndex = value;
  }

  public static int getCursor() {
    return cursor;
  }

  /**
   * Counts the member's slots that hold a category 5 item whose code % 100 is 19.
   */
  public static int countMatchingItems()
  {
    int count = 0;

    for (int i = 0; i < ServerUtil.lookupTable(PartyData.battleRank, 0); i++) {
      if (ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character.recentIds[i] != -1)
      {
        if (BitUtil.categoryOf(ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character.recentIds[i]) == 5)
        {
          if (19 == BitUtil.codeOf(ActorRegistry.party[ActorRegistry.partyOrder[partyIndex]].character.recentIds[i]) % 100)
            count++;
        }
      }
    }
    return count;
  }

  private static void loadMessageForMode() {
    byte[] data = null;
    // sortedIndices is cleared so getSortedIndex returns -1 until a list is built again.
    sortedIndices = null;

    BattleCommands.closeAll();
    BattleCommands.clearMessages();

    // Two menuType values share each message file; any other value leaves data null and ends in
    // the fatal error below.
    switch (menuType)
    {
    case 0:
      data = ActorRegistry.loadFile("Message/MenuMessage.txt");
      break;
    case 1:
    case 2:
      data = ActorRegistry.loadFile("Message/LowArenaMessage.txt");
      break;
    case 3:
    case 6:
      data = ActorRegistry.loadFile("Message/QuestOrderMessage.txt");
      break;
    case 4:
    case 5:
      data = ActorRegistry.loadFile("Message/HighArenaMessage.txt");
      break;
    case 7:
    case 8:
      data = ActorRegistry.loadFile("Message/WantedQuestMessage.txt");
      break;
    case 9:
    case 10:
      data = ActorRegistry.loadFile("Message/DuelBoardMessage.txt");
      break;
    default:
      break;
    }

    if (data == null)
    {
      ActorRegistry.fatalError(ActorRegistry.errorMessages[0]);
    }
    else
    {
      BattleCommands.loadMessages(data);
      // Listeners are restored only after the scene's messages are loaded, handing control back
      // from the equip handlers.
      BattleCommands.restoreListeners();
    }
  }
}
