package com.valvirio.android_googleplay.dqmw;

import app.game.ByteUtils;
import app.game.HttpRequestTask;

// Request and response steps for the dark quest and wanted-monster screens.
// Each step sends its request first, then handles the reply once it has arrived.
final class DialogManager {
  private static final int STEP_IDLE = 0;

  /**
   * STEP_REQUEST shares the value of STEP_IDLE, so an idle manager sends its request on the next
   * call, and step += 1 then moves it to STEP_WAIT.
   */
  private static final int STEP_REQUEST = 0;

  private static final int STEP_WAIT = 1;

  public static int loadStep = 0;
  public static int cursorIndex = 0;
  private static boolean isBusy;

  private static HttpRequestTask response = null;

  public static short[] shortBuffer = new short[2];

  private static int step = STEP_IDLE;

  private static int retryCount = 0;

  private static int frameCounter = 0;

  private static void requestDarkQuestInfo()
  {
    if (step == STEP_REQUEST)
    {
      GameState.progressTracker.begin();

      int[] list = new int[GameState.questCount];
      int k = 0;
      for (int i = 0; i < GameState.questCount; i++)
      {
        if (GameState.questFlags[i] != 0)
          list[(k++)] = i;
      }
      // pick one of the available quests at random (16.16 fixed point)
      k = GameHelper.random(k << 16) / 65536;

      GameState.selectedQuestId = list[k];

      String ps = "uid=" + ServerUtil.userId() + "&osver=" + ServerUtil.osVersion() + "&modelid=" + ServerUtil.modelId() + "&binid=" + ServerUtil.binaryId() + "&appver=" + ServerUtil.appVersion() + "&gp=" + 1 + ServerUtil.extraParams() + "&seed=-1" + "&hr=" + CharacterTraits.rank;
      // The rank pair is saved at send time so that requestDarkQuestResult reports the same values
      // that went with this request, even if CharacterTraits changes in between.
      GameState.savedRank = CharacterTraits.rank;
      ps = ps + "&battlerank=" + CharacterTraits.battleRank;
      GameState.savedBattleRank = CharacterTraits.battleRank;
      sendRequest("getdarkquestinfo", ServerUtil.encodeParams(ps));

      isBusy = false;
      step += 1;
    }
    else if ((step == STEP_WAIT) && (handleResponse() == 2)) {
      // len comes from the rewritten array, not from response.getLength().
      byte[] decompressed = rewriteStrings(response.getData(), response.getLength());
      int len = decompressed.length;
      // When loadDeckData rejects the reply, the stored dark quest data is left as it was and the
      // progress tracker is not ended.
      if (!loadDeckData(decompressed, false)) {
        runState(0);
      }
      else {
        GameState.darkQuestData = null;
        GameState.darkQuestData = decompressed;
        GameState.darkQuestDataLength = len;
        GameState.progressTracker.end();
        runState(36);
      }
    }
  }

  private static void requestDarkQuestResult()
  {
    if (step == STEP_REQUEST) {
      MonsterData monster = GameState.monsters[0];

      String ps = "uid=" + ServerUtil.userId() + "&osver=" + ServerUtil.osVersion() + "&modelid=" + ServerUtil.modelId() + "&binid=" + ServerUtil.binaryId() + "&appver=" + ServerUtil.appVersion() + "&gp=" + 1 + ServerUtil.extraParams() + "&aid=" + GameState.selectedQuestId + "&judgetype=" + (int) monster.magicPower + "&no1=" + (int) GameState.monsters[0].stats[0] + "&no2=" + (int) GameState.monsters[0].stats[1] + "&no3=" + (int) GameState.monsters[0].stats[2] + "&cid=" + (int) GameState.questCharacterIds[GameState.selectedQuestId] + "&hr=" + GameState.savedRank + "&battlerank=" + GameState.savedBattleRank;

      byte[] orbData = new byte[GameState.orbs.size()];
      GameState.orbs.writeTo(orbData, 0);

      // 221 bytes is 5 header bytes (a 4-byte id and a 1-byte pick count) plus 3 members of 72
      // bytes each: 26 stat and resistance shorts (52), the level (2), 4 single bytes, 4 skill
      // bytes and 5 trait pairs (10).
      byte[] partyBuffer = new byte[221];
      GameHelper.putInt(partyBuffer, 0, monster.id);

      GameHelper.putByte(partyBuffer, 4, QuestOrderScreen.pickCount);
      int k = 5;
      for (int m = 0; m < 3; ++m)
      {
        int[] slots = CharacterTraits.partySlots[0];

        // Slots at or past pickCount are skipped without advancing k, so the unused tail of the
        // buffer stays zero.
        if (m >= QuestOrderScreen.pickCount)
          continue;
        PartyMember member = GameState.partyMembers[slots[m]];

        GameHelper.putShort(partyBuffer, k, member.source.speciesId); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.maxHp); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.maxMp); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.attack); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.defense); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.agility); k += 2;

        GameHelper.putShort(partyBuffer, k, member.source.resistance(ItemData.VALUE_1)); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.resistance(ItemData.VALUE_2)); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.resistance(ItemData.VALUE_3)); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.resistance(ItemData.VALUE_4)); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.resistance(ItemData.VALUE_5)); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.resistance(ItemData.VALUE_6)); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.resistance(ItemData.VALUE_7)); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.resistance(ItemData.VALUE_8)); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.resistance(ItemData.VALUE_9)); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.resistance(ItemData.VALUE_10)); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.resistance(ItemData.VALUE_11)); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.resistance(ItemData.VALUE_12)); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.resistance(ItemData.VALUE_13)); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.resistance(ItemData.VALUE_14)); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.resistance(ItemData.VALUE_15)); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.resistance(ItemData.VALUE_16)); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.resistance(ItemData.VALUE_17)); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.resistance(ItemData.VALUE_18)); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.resistance(ItemData.VALUE_19)); k += 2;
        GameHelper.putShort(partyBuffer, k, member.source.resistance(ItemData.VALUE_20)); k += 2;

        GameHelper.putShort(partyBuffer, k, member.source.level); k += 2;
        GameHelper.putByte(partyBuffer, k, member.source.rank); k++;
        GameHelper.putByte(partyBuffer, k, member.source.gender); k++;
        GameHelper.putByte(partyBuffer, k, member.source.plusValue); k++;
        GameHelper.putByte(partyBuffer, k, member.source.growth); k++;
        for (int n = 0; n < 4; ++n) {
          GameHelper.putByte(partyBuffer, k, member.source.skills[n].id()); k++;
        }
        for (int n = 0; n < 5; ++n) {
          int category = -1;
          int index = -1;
          int encoded = member.source.traits[n];

          // An empty trait slot (-1) is sent as category -1 and index -1.
          if (encoded != -1) {
            category = BitUtil.categoryOf(encoded);
            index = BitUtil.indexOf(encoded);
          }

          GameHelper.putByte(partyBuffer, k, category); k++;
          GameHelper.putByte(partyBuffer, k, index); k++;
        }

        ps = ps + "&binary=";
        ps = ps + encodeUrlSafe(partyBuffer);
      }

      ps = ps + "&orb=";

      sendRequest("getdarkquestresult", ServerUtil.encodeParams(ps + encodeUrlSafe(orbData)));

      step += 1;
    }
    else if ((step == STEP_WAIT) && (handleResponse() == 2))
    {
      buildSingleEntryPacket(response.getData(), response.getLength(), GameState.selectedQuestId);

      runState(0);
    }
  }

  private static void requestWantedInfo()
  {
    if (step == STEP_REQUEST)
    {
      String ps = "uid=" + ServerUtil.userId() + "&osver=" + ServerUtil.osVersion() + "&modelid=" + ServerUtil.modelId() + "&binid=" + ServerUtil.binaryId() + "&appver=" + ServerUtil.appVersion() + "&gp=" + 1 + ServerUtil.extraParams();

      sendRequest("getwantedinfo", ServerUtil.encodeParams(ps));

      isBusy = false;
      step += 1;
      return;
    }
    if ((step == STEP_WAIT) && (handleResponse() == 2)) {
      byte[] decompressed = response.getData();
      response.getLength();

      // The wanted cursor is reset before the count is read, whether or not any entries arrive.
      CharacterTraits.wantedIndex = 0;

      GameState.wantedData = null;
      // The record count is a short at byte 3 of the raw reply. When it is 0 or less, wantedData
      // stays null and the mode is not changed.
      GameState.wantedCount = ByteUtils.readShort(decompressed, 3);

      if (GameState.wantedCount > 0) {
        decompressed = rebuildRecords(decompressed, 0);
        // These offsets apply to the buffer returned by rebuildRecords, not to the raw reply:
        // begin time at 12, end time at 16, serial at 20, and record data from 24.
        GameState.wantedBeginTime = ByteUtils.readInt(decompressed, 12);
        GameState.wantedEndTime = ByteUtils.readInt(decompressed, 16);
        GameState.wantedSerial = ByteUtils.readInt(decompressed, 20);
        // findDataEnd returns an end offset, so 24 is subtracted to get a length. For example, an
        // end of 124 copies 100 bytes.
        GameState.wantedDataLength = (findDataEnd(decompressed, 24) - 24);
        GameState.wantedData = new byte[GameState.wantedDataLength];
        ByteUtils.copy(GameState.wantedData, 0, decompressed, 24, GameState.wantedDataLength);
        GameState.setMode(39);
      }
      runState(0);
    }
  }

  private static void requestWantedMyInfo()
  {
    if (step == STEP_REQUEST) {
      String ps = "uid=" + ServerUtil.userId() + "&osver=" + ServerUtil.osVersion() + "&modelid=" + ServerUtil.modelId() + "&binid=" + ServerUtil.binaryId() + "&appver=" + ServerUtil.appVersion() + "&gp=" + 1 + ServerUtil.extraParams() + "&hr=" + CharacterTraits.rank + "&type=" + (int) GameState.wantedType + "&no=" + (int) GameState.wantedNo;

      sendRequest("getwantedmyinfo", ServerUtil.encodeParams(ps));

      isBusy = false;
      step += 1;
    }
    else if ((step == STEP_WAIT) && (handleResponse() == 2)) {
      byte[] decompressed = response.getData();
      response.getLength();

      // After rebuildHeader, the serial is a 4-byte int at offset 3 and the payload starts at 7.
      // For example, a 50-byte buffer leaves 43 bytes of wanted data.
      decompressed = rebuildHeader(decompressed, 0);

      int len = decompressed.length;
      // wantedCount is cleared here even though wantedData is filled below.
      GameState.wantedCount = 0;
      GameState.wantedSerial = ByteUtils.readInt(decompressed, 3);

      GameState.wantedData = new byte[len - 7];
      ByteUtils.copy(GameState.wantedData, 0, decompressed, 7, len - 7);
      GameState.wantedDataLength = (len - 7);

      parseHeader(GameState.wantedData, false);

      runState(0);
    }
  }
}
