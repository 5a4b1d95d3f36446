/*
 * Runs the quest-order screen: an area map, a quest card that can be turned page by page, and a
 * three-slot party picker whose cost is checked against stamina and extra tickets before a quest
 * scene starts. Every member is static state shared by load, update, draw and the window callbacks
 * that load registers with BattleCommands. load must finish first, since it sets scene state 1
 * only when every pack loaded, and releaseAll undoes it. Each frame, update advances the
 * animations, lets DialogManager and the open/close effects run first, applies any state queued by
 * setMode, hands input to the windows, and then runs the logic of the current state. Window
 * selections arrive in handleEvent and the other window events in handleMessage; both edit
 * PartyData row 0, whose earlier contents load saves and releaseAll restores.
 */
package com.valvirio.android_googleplay.field;

import android.graphics.Canvas;
import com.valvirio.android_googleplay.dqmw.Util;
import com.valvirio.android_googleplay.dqmw.ResourceLoader;
import app.game.InputState;
import app.game.Painter;
import app.game.Sprite;
import app.game.Hud;
import app.cache.AnimatedSprite;
import app.cache.Cursor;
import app.cache.ResultTable;
import com.a.game.Renderer;

final class QuestOrderScreen
{
	/**
	 * Page shown by the window that id 28 advances; it runs from 0 to pageMax, wraps back to 0,
	 * and is reset to 0 whenever a new party pick begins.
	 */
	public static int pageIndex;
	/**
	 * Highest page that id 28 shows; once pageIndex passes it, pageIndex returns to 0, so pageMax
	 * 2 gives the cycle 0, 1, 2, 0.
	 */
	public static int pageMax;
	/**
	 * Current screen state, read each frame by update, draw and refreshWindowState. States 0 to 5
	 * serve battleType 0 (0 map, 1 card, 3 picking, 4 and 5 new-area reveal). States 6, 7 and 8
	 * are entered only when battleType is 1. State 10 is the page turn between cards, and
	 * cancelQuest leaves -1.
	 */
	private static int state;
	/**
	 * State queued by setMode, or -1 when nothing is queued. update applies it only when the open
	 * effect ends or while no effect runs, and resets slotIndex to 0 when it does.
	 */
	private static int pendingState;
	/**
	 * Raw cursor value of area window 10 as handleEvent received it; openMenu splits it into page
	 * areaCursor / 1024 + 1 and row areaCursor % 1024, so 2050 restores page 3, row 2.
	 */
	private static int areaCursor;
	/**
	 * Portrait slot that draw checks for null before it draws any portrait of a card; area picks
	 * and finished page turns set it back to 0.
	 */
	private static int portraitIndex;
	/**
	 * Party index of the member being placed or edited; id 19 writes it into the current slot, and
	 * action 1 of windows 24 and 25 hands it to EquipMenu.
	 */
	private static int selectedMonster;
	/**
	 * Alpha for newly opened areas on the map. State 4 starts it at 510, and state 5 moves it in
	 * steps of 17 down to -255; draw clamps negative values to 0.
	 */
	private static int fadeLevel;
	/**
	 * Number of finished blink half-cycles in state 5; even values fade down, odd values fade up,
	 * and at 4 the final fade-out starts.
	 */
	private static int fadeStep;
	/**
	 * Template animation from anmpack entry 0; each per-area animation is a copy of it, and it
	 * shares the images array, so every copy draws from the same sprites.
	 */
	private static AnimatedSprite areaAnimBase;
	/**
	 * Template for the two area-cursor markers, loaded from anmpack entry 1 and copied the same
	 * way as areaAnimBase.
	 */
	private static AnimatedSprite markerAnimBase;
	/**
	 * Direction of the running page turn: 1 when turning to the previous quest (phase counts up
	 * from 0), -1 for the next one (phase counts down from 5), 0 when idle. draw uses its sign to
	 * decide which quest is the front card.
	 */
	private static int slideDirection;
	/**
	 * Frame of the page turn, 0 to 5 while it runs; leaving that range finishes the turn in
	 * update.
	 */
	private static int slidePhase;
	/**
	 * Frame counter of the card arrows in state 1, kept in 0..23 and reset to 0 when a turn
	 * starts.
	 */
	private static int blinkTimer;
	/**
	 * Swipe or key seen during a page turn: 1 for previous, -1 for next, 0 for none. It cuts the
	 * running turn short and, since it stays set, starts the next turn as soon as state 1 is back.
	 */
	private static int swipeRequest;
	/**
	 * Effect table from QuestResult.bin entry 122, drawn while effectPhase is 3.
	 */
	private static ResultTable closeEffect;
	/**
	 * Effect table from entry 123, drawn while effectPhase is 2, so it plays before closeEffect.
	 */
	private static ResultTable openEffect;
	/**
	 * One Cursor per row of closeEffect, handed to the table as its sprites and released one by
	 * one in releaseAll.
	 */
	private static Cursor[] closeCursors;
	private static Cursor[] openCursors;
	/**
	 * 0 when load got type 0, otherwise 1. It chooses the message numbers, the picking state (3 or
	 * 8), the card background (images 13 or 14) and whether the area map is drawn.
	 */
	public static int battleType;
	/**
	 * Step of the open/close effect: 0 idle, 1 requested, 2 open effect playing, 3 close effect
	 * playing. Only handleEvent sets it to 1, and only when area 21 is picked.
	 */
	private static int effectPhase;
	/**
	 * Number of valid entries at the front of areaList.
	 */
	public static int areaListSize;
	/**
	 * Area whose quests are shown; it indexes areaStatus and questFlags. Areas 21 and 22 get their
	 * own card images and rules, and handleEquipInput always uses 20.
	 */
	public static int selectedArea;
	/**
	 * Index into ActorRegistry.quests and into the per-quest tables for the card currently shown.
	 */
	public static int questIndex;
	/**
	 * Quest the page turn is heading to; it equals questIndex when no turn runs and becomes
	 * questIndex when the turn ends.
	 */
	public static int nextQuestIndex;
	/**
	 * Party slot 0 to 2 being edited. Row 3 of slot window 14 is the confirm entry, which is why 3
	 * is written as the cursor when every slot is full.
	 */
	public static int slotIndex;
	public static int spareValue;
	/**
	 * Gauge sprite sheet from Battle.bin entry 14, read by drawGauge.
	 */
	public static Sprite gaugeImage;
	/**
	 * Number of members to be sent, set when the party is confirmed; teamRows sizes its list with
	 * it.
	 */
	public static int memberCount;
	/**
	 * When above 0, leaving through handleMessage(10) asks with window 18 first instead of exiting
	 * at once; load resets it to 0.
	 */
	public static int pendingChanges;
	/**
	 * Cost of one member, set when picking starts: the quest's foodCost in area 21, else the
	 * quest's gold when it is not 0, else RateTable.lookupRate for the area and the quest's maxHp.
	 */
	public static int costPerMember;
	/**
	 * costPerMember times the number of members. A value above stamina but within stamina +
	 * extraTickets opens window 21; a value above that sum is refused.
	 */
	public static int totalCost;
	/**
	 * Areas listed on the map, in cursor order: 21 and 22 first when their status allows, then
	 * each open regular area by index. It starts null and needs room for areaCount + 2 entries
	 * before load runs.
	 */
	public static int[] areaList = null;
	/**
	 * Four counters per area. An area whose four counters sum to 0 or less only shows message 15
	 * when picked; columns 2 and 3 choose the map icon and marker, and columns 1 and 3 the badge.
	 * It starts null and must be filled before load.
	 */
	public static int[][] areaStatus = null;
	/**
	 * One animation per regular area. Closed areas show the sequence of their own index, and newly
	 * opened areas are drawn again with fadeLevel as alpha.
	 */
	private static AnimatedSprite[] areaAnims = new AnimatedSprite[20];
	/**
	 * Two area-cursor markers: sequence 0 for areas whose columns 2 and 3 are both 0 or less,
	 * sequence 1 otherwise.
	 */
	private static AnimatedSprite[] markerAnims = new AnimatedSprite[2];
	/**
	 * Screen sprites from gifpack; draw picks sets by area, such as 18 to 21 for area 21 and 22 to
	 * 25 for area 22.
	 */
	private static Sprite[] images = new Sprite[26];
	/**
	 * Window frame sheets from winpack entries 0 and 1; area 21 draws with the second one.
	 */
	private static Sprite[] windowImages = new Sprite[3];
	/**
	 * Up to three monster portraits of the shown quest; a slot stays null when the quest has no
	 * monster there or its image did not load.
	 */
	public static Sprite[] portraits = new Sprite[3];
	/**
	 * Portraits of nextQuestIndex, loaded when a page turn starts and moved into portraits when it
	 * ends.
	 */
	public static Sprite[] nextPortraits = new Sprite[3];
	public static Sprite[] portraitIcons = new Sprite[3];
	public static Sprite[] nextPortraitIcons = new Sprite[3];
	public static String[][] questTexts;
	/**
	 * Reward layout per quest: 0 and 1 pick the label image above the reward rows, and 2 hides the
	 * rows.
	 */
	public static int[] rewardKind;
	/**
	 * Defeat count per quest; it is shown as a count capped at 999, and count + 1, capped at 99,
	 * is the level in the area-21 title.
	 */
	public static int[] defeatCount;
	/**
	 * Per-member cost of each quest in area 21.
	 */
	public static int[] foodCost;
	/**
	 * Current and maximum values of the gauge drawn on area-21 rarity-2 cards.
	 */
	public static int[] gaugeValue;
	public static int[] gaugeMax;
	/**
	 * Party row 0 as it was when load reached the gauge image; releaseAll writes it back.
	 */
	public static int[] savedTypes;
	public static int[] savedColors;
	/**
	 * Slot types saved before a slot is edited or a pick starts; handleMessage(15) restores them
	 * for quests with more than one member.
	 */
	private static int[] savedParty;
	/**
	 * Single-element arrays, because ResultTable.bind and AnimatedSprite.images take arrays.
	 */
	private static AnimatedSprite[] closeSprites;
	private static AnimatedSprite[] openSprites;
	private static Sprite[] effectImages;

	/**
	 * Each per-quest table holds 25 quests and is indexed by questIndex.
	 */
	static
	{
		questTexts = new String[25][8];
		rewardKind = new int[25];
		defeatCount = new int[25];
		foodCost = new int[25];
		gaugeValue = new int[25];
		gaugeMax = new int[25];
		savedTypes = new int[3];
		savedColors = new int[3];
		savedParty = new int[3];
		closeSprites = new AnimatedSprite[1];
		openSprites = new AnimatedSprite[1];
		effectImages = new Sprite[1];
	}

	/**
	 * Every member is static, so an instance carries no state.
	 */
	public QuestOrderScreen()
	{
	}

	/**
	 * Frees what load created and hands the scene back: sprites are recycled, effects and cursors
	 * released, animations reset, party row 0 restored, messages released and scene state set to
	 * 0. It reads closeEffect, openEffect and the cursor arrays without null checks, so it expects
	 * a load that got past the effect setup.
	 */
	public static void releaseAll()
	{
		int i;

		// Same mode value that enterPicker and setMode(1) set.
		BattleCommands.setSelectionMode(1);

		for (i = 0; i < 26; i += 1)
		{
			if (images[i] != null)
			{
				images[i].recycle();
				images[i] = null;
			}
		}

		for (i = 0; i < 3; i += 1)
		{
			if (windowImages[i] != null)
			{
				windowImages[i].recycle();
				windowImages[i] = null;
			}
		}

		for (i = 0; i < 3; i += 1)
		{
			if (portraits[i] != null)
			{
				portraits[i].recycle();
				portraits[i] = null;
			}
		}

		for (i = 0; i < 3; i += 1)
		{
			if (nextPortraits[i] != null)
			{
				nextPortraits[i].recycle();
				nextPortraits[i] = null;
			}
		}

		for (i = 0; i < 3; i += 1)
		{
			if (portraitIcons[i] != null)
			{
				portraitIcons[i].recycle();
				portraitIcons[i] = null;
			}
		}

		for (i = 0; i < 3; i += 1)
		{
			if (nextPortraitIcons[i] != null)
			{
				nextPortraitIcons[i].recycle();
				nextPortraitIcons[i] = null;
			}
		}

		// Windows close before the effect tables are released.
		BattleCommands.closeAll();
		closeEffect.release();
		openEffect.release();

		for (i = 0; i < closeCursors.length; i += 1)
		{
			closeCursors[i].release();
			closeCursors[i] = null;
		}

		for (i = 0; i < openCursors.length; i += 1)
		{
			openCursors[i].release();
			openCursors[i] = null;
		}

		// These sprites are reset rather than recycled; their image array is effectImages, which
		// is recycled just below.
		for (i = 0; i < closeSprites.length; i += 1)
		{
			closeSprites[i].reset();
			closeSprites[i] = null;
		}

		for (i = 0; i < openSprites.length; i += 1)
		{
			openSprites[i].reset();
			openSprites[i] = null;
		}

		for (i = 0; i < effectImages.length; i += 1)
		{
			if (effectImages[i] != null)
			{
				effectImages[i].recycle();
				effectImages[i] = null;
			}
		}

		// Nulled only now, after the loops that read their lengths.
		closeEffect = null;
		openEffect = null;
		closeCursors = null;
		openCursors = null;

		if (gaugeImage != null)
		{
			gaugeImage.recycle();
			gaugeImage = null;
		}

		// restore the party that was set before the screen opened
		for (i = 0; i < 3; i += 1)
		{
			PartyData.typeTable[0][i] = savedTypes[i];
			PartyData.colorTable[0][i] = savedColors[i];
		}

		// Null checks are needed here because load can stop before these copies exist.
		for (i = 0; i < 20; i += 1)
		{
			if (areaAnims[i] != null)
			{
				areaAnims[i].reset();
			}
			areaAnims[i] = null;
		}

		for (i = 0; i < 2; i += 1)
		{
			if (markerAnims[i] != null)
			{
				markerAnims[i].reset();
			}
			markerAnims[i] = null;
		}

		if (areaAnimBase != null)
		{
			areaAnimBase.reset();
		}
		areaAnimBase = null;

		if (markerAnimBase != null)
		{
			markerAnimBase.reset();
		}
		markerAnimBase = null;

		// Pairs with loadMessages in load, so the message text does not outlive the screen.
		BattleCommands.releaseMessages();
		ResourceLoader loader = ActorRegistry.resourceLoader;
		// Undoes the scene state 1 that load sets on success.
		ActorRegistry.setSceneState(0);
	}

	/**
	 * Sets up the screen for type 0 (area map, battleType 0) or for any other type (battleType 1,
	 * state 6). Files load in a chain where each step runs only if the one before returned data,
	 * so a missing file or entry stops the chain, leaves later resources null and skips the final
	 * setSceneState(1). The area list and the party questSlot reset are done before any file is
	 * read.
	 */
	public static void load(int type)
	{
		int idx;

		pendingState = -1;

		// With newAreaFlags set, state 4 reveals the new areas first, and the area window opens
		// only when the reveal ends.
		if (type == 0)
		{
			battleType = 0;

			if (ActorRegistry.newAreaFlags != 0)
			{
				state = 4;
				Util.setLabels(0, 0);
			}
			else
			{
				state = 0;
			}
		}
		else
		{
			battleType = 1;
			state = 6;
		}

		areaListSize = 0;
		selectedArea = 0;
		areaCursor = 0;
		questIndex = 0;
		nextQuestIndex = 0;
		slotIndex = 0;
		pendingChanges = 0;
		portraitIndex = 0;
		slideDirection = 0;
		slidePhase = 0;
		blinkTimer = 0;
		swipeRequest = 0;

		// Builds areaList. Example: areaStatus[21] = {0,0,0,2}, areaStatus[22] = {0,0,0,0} and
		// areaOpen = {1,0,1} give areaList {21, 0, 2} and areaListSize 3. update state 4 repeats
		// the same rule.
		if ((areaStatus[21][1] != 0) || (areaStatus[21][3] != 0))
		{
			areaList[areaListSize] = 21;

			areaListSize += 1;
		}

		if ((areaStatus[22][0] != 0) || (areaStatus[22][2] != 0))
		{
			areaList[areaListSize] = 22;

			areaListSize += 1;
		}

		for (idx = 0; idx < ActorRegistry.areaCount; idx += 1)
		{
			if (ActorRegistry.areaOpen[idx] != 0)
			{
				areaList[areaListSize] = idx;

				areaListSize += 1;
			}
		}

		// Clears the quest slot of each of the 29 party entries that exist.
		for (idx = 0; idx < 29; idx += 1)
		{
			if (ActorRegistry.party[idx] != null)
			{
				ActorRegistry.party[idx].questSlot = -1;
			}
		}

		// Entries 0 to 10 of the first gifpack table go into images 0 to 10, except that type 1
		// takes images 0, 1 and 4 from the second table: idx 0 reads entry 1, idx 1 entry 2 and
		// idx 4 entry 3, counted by dblIdx.
		byte[] data = ActorRegistry.loadFile("QuestOrder/gifpack.bin");
		if (data != null)
		{
			int dblIdx;
			byte[] gifData;

			dblIdx = 0;

			for (idx = 0; idx < 11; idx += 1)
			{
				gifData = Util.extractEntry(data, idx, 0);

				if ((type == 1) && ((idx == 0) || (idx == 1) || (idx == 4)))
				{
					byte[] altData = Util.extractEntry(data, dblIdx + 1, 1);
					images[idx] = Util.loadSprite(altData);
					dblIdx += 1;
				}
				else
				{
					images[idx] = Util.loadSprite(gifData);
				}
			}

			gifData = Util.extractEntry(data, 11, 0);
			images[11] = Util.loadSprite(gifData);

			// Entry 0 of the second table fills images[12].
			gifData = Util.extractEntry(data, 0, 1);
			images[12] = Util.loadSprite(gifData);

			// Only the background for this type is loaded; draw picks 13 or 14 by battleType in
			// the same way.
			if (type == 0)
			{
				gifData = Util.extractEntry(data, 13, 0);
				images[13] = Util.loadSprite(gifData);
			}
			else
			{
				gifData = Util.extractEntry(data, 14, 0);
				images[14] = Util.loadSprite(gifData);
			}

			gifData = Util.extractEntry(data, 17, 0);
			images[17] = Util.loadSprite(gifData);
			gifData = Util.extractEntry(data, 18, 0);
			images[18] = Util.loadSprite(gifData);
			gifData = Util.extractEntry(data, 19, 0);
			images[19] = Util.loadSprite(gifData);
			gifData = Util.extractEntry(data, 20, 0);
			images[20] = Util.loadSprite(gifData);
			gifData = Util.extractEntry(data, 21, 0);
			images[21] = Util.loadSprite(gifData);
			gifData = Util.extractEntry(data, 22, 0);
			images[22] = Util.loadSprite(gifData);
			gifData = Util.extractEntry(data, 23, 0);
			images[23] = Util.loadSprite(gifData);
			gifData = Util.extractEntry(data, 24, 0);
			images[24] = Util.loadSprite(gifData);
			gifData = Util.extractEntry(data, 25, 0);
			images[25] = Util.loadSprite(gifData);

			// Area animations use anmpack entry 0 as a template; sharing images lets every copy
			// draw from the sheet loaded above.
			byte[] anmPack = ActorRegistry.loadFile("QuestOrder/anmpack.bin");
			if (anmPack != null)
			{
				areaAnimBase = new AnimatedSprite();

				byte[] areaAnimData = Util.extractEntry(anmPack, 0, 0);

				if (areaAnimData != null)
				{
					areaAnimBase.load(areaAnimData, 0);

					areaAnimBase.setImage(0, 7);
					areaAnimBase.images = images;

					for (idx = 0; idx < 20; idx += 1)
					{
						areaAnims[idx] = new AnimatedSprite();

						if (areaAnims[idx] == null)
						{
							ActorRegistry.showError(ActorRegistry.errorMessages[0]);

							return;
						}

						// Open areas keep the template's sequence; closed ones switch to the
						// sequence of their own index, which draw shows over the map.
						areaAnims[idx].copyFrom(areaAnimBase);

						if (ActorRegistry.areaOpen[idx] == 0)
						{
							areaAnims[idx].setSequence(idx);
						}
					}

					markerAnimBase = new AnimatedSprite();

					byte[] markerAnimData = Util.extractEntry(anmPack, 1, 0);
					if (markerAnimData != null)
					{
						markerAnimBase.load(markerAnimData, 0);
						markerAnimBase.setImage(0, 6);
						markerAnimBase.images = images;

						// Marker 0 plays sequence 0 and marker 1 sequence 1; draw picks one by the
						// area's status.
						for (idx = 0; idx < 2; idx += 1)
						{
							markerAnims[idx] = new AnimatedSprite();

							if (markerAnims[idx] == null)
							{
								ActorRegistry.showError(ActorRegistry.errorMessages[0]);

								return;
							}
							markerAnims[idx].copyFrom(markerAnimBase);

							markerAnims[idx].setSequence(idx);
						}

						byte[] winPack = ActorRegistry.loadFile("QuestOrder/winpack.bin");
						if (winPack != null)
						{
							byte[] windowData = Util.extractEntry(winPack, 0, 0);
							if (windowData != null)
							{
								windowImages[0] = Util.loadSprite(windowData);
								if (windowImages[0] != null)
								{
									byte[] altWindowData = Util.extractEntry(winPack, 1, 0);
									if (altWindowData != null)
									{
										windowImages[1] = Util.loadSprite(altWindowData);
										if (windowImages[1] != null)
										{
											// QuestResult.bin entries 122 to 125 hold the close
											// table, the open table, the effect animation and its
											// sprite sheet.
											byte[] resultPack = ActorRegistry.loadFile("QuestResult/QuestResult.bin");
											if (resultPack != null)
											{
												byte[] closeData = Util.extractEntry(resultPack, 122, 0);
												if (closeData != null)
												{
													byte[] openData = Util.extractEntry(resultPack, 123, 0);
													if (openData != null)
													{
														byte[] spriteData = Util.extractEntry(resultPack, 124, 0);
														if (spriteData != null)
														{
															byte[] imageData = Util.extractEntry(resultPack, 125, 0);
															if (imageData != null)
															{
																closeEffect = new ResultTable();
																openEffect = new ResultTable();

																closeEffect.load(closeData);
																openEffect.load(openData);

																// Each table gets as many Cursors as it has rows,
																// and the cursors become the table's sprites.
																closeCursors = new Cursor[closeEffect.rowCount];

																for (idx = 0; idx < closeCursors.length; idx += 1)
																{
																	closeCursors[idx] = new Cursor();
																}

																closeEffect.sprites = closeCursors;

																openCursors = new Cursor[openEffect.rowCount];

																for (idx = 0; idx < openCursors.length; idx += 1)
																{
																	openCursors[idx] = new Cursor();
																}

																openEffect.sprites = openCursors;

																// The two effects get separate animations loaded
																// from the same data but drawing from the same
																// effectImages.
																closeSprites[0] = new AnimatedSprite();
																openSprites[0] = new AnimatedSprite();

																closeSprites[0].load(spriteData, 0);
																openSprites[0].load(spriteData, 0);

																effectImages[0] = Util.loadSprite(imageData);

																closeSprites[0].images = effectImages;
																openSprites[0].images = effectImages;

																closeEffect.bind(closeSprites);
																openEffect.bind(openSprites);

																// Both tables start from the beginning and
																// effectPhase stays 0, so neither plays until
																// handleEvent requests phase 1.
																closeEffect.restart();
																openEffect.restart();

																effectPhase = 0;

																byte[] battlePack = ActorRegistry.loadFile("Battle/Battle.bin");
																if (battlePack != null)
																{
																	byte[] gaugeData = Util.extractEntry(battlePack, 14, 0);
																	if ((gaugeData != null) && ((gaugeImage = Util.loadSprite(gaugeData)) != null))
																	{
																		// remember the current party so that it can be restored on release
																		for (idx = 0; idx < 3; idx += 1)
																		{
																			savedTypes[idx] = PartyData.typeTable[0][idx];
																			savedColors[idx] = PartyData.colorTable[0][idx];
																		}

																		byte[] messages = ActorRegistry.loadFile("Message/QuestOrderMessage.txt");
																		if (messages != null)
																		{
																			BattleCommands.loadMessages(messages);
																			BattleCommands.setListeners(QuestOrderScreen::handleEvent, QuestOrderScreen::handleMessage, (id) -> { BattleCommands.closeTop(); QuestOrderScreen.onMessage(id); }, null, null);
																			// the member list (window 15): the monsters of monsterOrder
																			BattleCommands.setList(15, QuestOrderScreen::memberRows, null);
																			// the slot window (14): the three slots, then the confirm entry
																			BattleCommands.setList(14, QuestOrderScreen::slotRows, null);
																			// the team window (17) beside the confirmation: the members to be sent
																			BattleCommands.setList(17, QuestOrderScreen::teamRows, null);
																			// Equip lists, section and item status are refreshed
																			// and items sorted before the first window opens.
																			EquipMenu.setLists();
																			StageData.updateSectionStatus(ActorRegistry.flagRecord);
																			StageData.updateItemStatus(ActorRegistry.flagRecord);

																			StageData.sortItems();

																			// Only the plain map start opens window 10 here;
																			// state 4 opens it when the reveal ends, and state 6
																			// moves on through update.
																			if (state == 0)
																			{
																				BattleCommands.openWindow(10, 0, 0);

																				setMode(0);
																			}

																			// Reached only when every file and entry above
																			// loaded.
																			ActorRegistry.setSceneState(1);
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Receives a row chosen in a window, keyed by window id, with value the row, and moves the
	 * order flow on. It is the first listener load registers; handleMessage also calls it with
	 * confirmed cleared to reuse the declining branches. Each branch reads or writes PartyData row
	 * 0, where 255 marks an empty slot.
	 */
	public static void handleEvent(int id, int value)
	{
		// value is a row of areaList, not an area number. An area whose four counters sum to 0 or
		// less only shows message 15 with its name; area 22 asks through window 38 first; any
		// other area opens scene 6, and area 21 also requests the open/close effect.
		if (id == 10)
		{
			areaCursor = value;

			selectedArea = areaList[value];
			portraitIndex = 0;

			if (areaStatus[selectedArea][0] + areaStatus[selectedArea][1] + areaStatus[selectedArea][2] + areaStatus[selectedArea][3] <= 0)
			{
				BattleCommands.messageArgs[0] = "";
				BattleCommands.messageArgs[0] += ActorRegistry.areaNames[selectedArea];

				BattleCommands.showMessage(BattleCommands.getMessage(15));
			}
			else
			{
				questIndex = 0;
				nextQuestIndex = 0;

				if (selectedArea == 22)
				{
					BattleCommands.openWindow(38, 40, 41);
				}
				else
				{
					DialogManager.setScene(6);

					if (selectedArea == 21)
					{
						effectPhase = 1;
					}
				}
			}
		}
		else if (id == 38)
		{
			// Row 0 of window 38 opens scene 6 like a normal area; row 1 closes it and returns
			// focus to the map.
			if (value == 0)
			{
				questIndex = 0;
				nextQuestIndex = 0;

				DialogManager.setScene(6);
			}
			else if (value == 1)
			{
				BattleCommands.popWindow();
				BattleCommands.restoreFocus();
			}
		}
		else if (id == 15)
		{
			// value is a row of monsterOrder, the member list. A member whose state is not 0 gets
			// message 33 for state 2, else 7 or 23 by battleType; a rarity-2, trait-2 quest
			// refuses a member that canEquip rejects, with message 30.
			MonsterData quest;

			quest = ActorRegistry.quests[questIndex];

			if (ActorRegistry.party[ActorRegistry.monsterOrder[value]].state != 0)
			{
				int i = battleType == 0 ? 7 : 23;

				BattleCommands.showMessage(BattleCommands.getMessage(ActorRegistry.party[ActorRegistry.monsterOrder[value]].state == 2 ? 33 : i));
			}
			else if ((quest.rarity == 2) && (quest.trait != -1) && (quest.trait == 2) && !canEquip(ActorRegistry.party[ActorRegistry.monsterOrder[value]].character))
			{
				BattleCommands.showMessage(BattleCommands.getMessage(30));
			}
			else
			{
				// Quests with a grade other than 1 fill several slots. A member already in another
				// slot is refused with message 8 or 34; the slot being edited is skipped, so the
				// same member can be picked again for it.
				if (quest.grade != 1)
				{
					for (int i = 0; i < quest.grade; i += 1)
					{
						if ((slotIndex != i) && (PartyData.typeTable[0][i] == ActorRegistry.monsterOrder[value]))
						{
							BattleCommands.showMessage(BattleCommands.getMessage(battleType == 0 ? 8 : 34));

							return;
						}
					}

					// Rarity-2 quests first need an option for the slot from window 19. Outside
					// area 21 the mode is 4 for slot 0, and for slots 1 and 2 it is 2 unless slot
					// 0's colour is 5, then 3; area 21 keeps the mode as it is. The same choice is
					// repeated in ids 15, 21 and 25.
					if (quest.rarity == 2)
					{
						selectedMonster = ActorRegistry.monsterOrder[value];

						if (selectedArea != 21)
						{
							if (slotIndex == 0)
							{
								BattleCommands.setSelectionMode(4);
							}
							else if (PartyData.colorTable[0][0] != 5)
							{
								BattleCommands.setSelectionMode(2);
							}
							else
							{
								BattleCommands.setSelectionMode(3);
							}
						}

						BattleCommands.openWindow(14, 0, 0);
						BattleCommands.setWindowValue(14, 7, slotIndex);

						BattleCommands.openWindow(19, 0, 0);

						return;
					}

					PartyData.typeTable[0][slotIndex] = ActorRegistry.monsterOrder[value];

					BattleCommands.closeAll();
					BattleCommands.openWindow(15, 36, 0);
					BattleCommands.openWindow(14, 0, 0);

					// Counts the leading filled slots up to grade and puts the slot cursor on the
					// first empty one, or on confirm row 3 when no free member is left. Example:
					// grade 3, slots {4, 9, 255}: filled is 2; with 5 available members 5 - 2 > 0
					// gives row 2, with 2 available it gives row 3.
					int filled;
					for (filled = 0; (filled < quest.grade) && (PartyData.typeTable[0][filled] != 255); filled += 1)
					{
					}

					if (ActorRegistry.getAvailableCount() - filled > 0)
					{
						BattleCommands.setWindowValue(14, 7, filled);
					}
					else
					{
						BattleCommands.setWindowValue(14, 7, 3);
					}

					equipNextMember();

					BattleCommands.setWindowFlag(15, false);
					BattleCommands.setWindowFlag(14, false);

					return;
				}

				// A single-member quest costs one member's share.
				memberCount = 1;
				totalCost = costPerMember * memberCount;

				// Cost checks are skipped while FieldMap runs.
				if (FieldMap.isRunning() == false)
				{
					// Stamina rule, also applied for id 14. A cost within stamina + extraTickets but
					// above stamina opens window 21; a cost above that sum is refused. With stamina
					// 100 and extraTickets 50, cost 120 opens the window, 160 is refused and 90
					// passes.
					if ((totalCost <= (PartyData.stamina + PartyData.extraTickets)) && (totalCost > PartyData.stamina))
					{
						BattleCommands.openWindow(21, 37, 0);

						return;
					}

					if (totalCost > PartyData.stamina)
					{
						BattleCommands.showMessage(BattleCommands.getMessage(10));

						return;
					}
				}

				if (quest.rarity == 2)
				{
					selectedMonster = ActorRegistry.monsterOrder[value];

					if (selectedArea != 21)
					{
						if (slotIndex == 0)
						{
							BattleCommands.setSelectionMode(4);
						}
						else if (PartyData.colorTable[0][0] != 5)
						{
							BattleCommands.setSelectionMode(2);
						}
						else
						{
							BattleCommands.setSelectionMode(3);
						}
					}

					BattleCommands.openWindow(14, 0, 0);
					BattleCommands.setWindowValue(14, 7, slotIndex);

					BattleCommands.openWindow(19, 0, 0);
				}
				else
				{
					// With no option to choose, the member goes straight into slot 0, and the team
					// and confirmation windows open.
					PartyData.typeTable[0][0] = ActorRegistry.monsterOrder[value];

					BattleCommands.closeWindow(15, 0, 0);
					BattleCommands.openWindow(17, 0, 0);
					BattleCommands.openWindow(13, 34, 0);
				}
			}
		}
		else if (id == 17)
		{
			BattleCommands.closeWindow(battleType == 0 ? 33 : 1711, 0, 0);
			BattleCommands.openWindow(13, 34, 0);
		}
		else if (id == 12)
		{
			// Every slot is cleared (type 255, colour 4) whichever way window 12 was answered.
			for (int idx = 0; idx < 3; idx += 1)
			{
				PartyData.typeTable[0][idx] = 255;
				PartyData.colorTable[0][idx] = 4;
			}
			memberCount = 0;
			pageIndex = 0;

			// On confirm, picking starts: the cost per member is chosen, the state becomes 3 or 8,
			// and either the member and slot windows (grade above 1) or window 16 with prompt 6
			// open. On decline the screen returns to the card through enterPicker or enterSelect.
			if (BattleCommands.confirmed)
			{
				MonsterData quest;

				quest = ActorRegistry.quests[questIndex];

				// Cost rule, also used by update states 1 and 7. Example: in area 21, quest 3
				// costs foodCost[3]; elsewhere, gold 30 gives 30, and gold 0 with maxHp 4 gives
				// RateTable.lookupRate(selectedArea, 4).
				if (selectedArea == 21)
				{
					costPerMember = foodCost[questIndex];
				}
				else if (quest.gold != 0)
				{
					costPerMember = quest.gold;
				}
				else
				{
					costPerMember = RateTable.lookupRate(selectedArea, quest.maxHp);
				}

				if (battleType == 0)
				{
					state = 3;
				}
				else
				{
					state = 8;
				}

				ActorRegistry.refreshMonsterList();

				BattleCommands.setActiveCharacter(null);

				BattleCommands.setActor(ActorRegistry.party[ActorRegistry.monsterOrder[0]].character, 0);
				BattleCommands.closeAll();

				if (quest.grade > 1)
				{
					BattleCommands.openWindow(15, 36, 0);
					BattleCommands.openWindow(14, 0, 0);
					// The same pair of values that equipNextMember writes to window 15 when it
					// resets the list.
					BattleCommands.setWindowValue(15, 7, -1);
					BattleCommands.setWindowValue(15, 26, 0);
				}
				else
				{
					BattleCommands.openWindow(16, 0, 0);
					BattleCommands.setPrompt(BattleCommands.getMessage(6));
					BattleCommands.setWindowValue(16, 7, -1);
					BattleCommands.setWindowValue(16, 26, 0);
				}
			}
			else if (battleType == 0)
			{
				enterPicker();
			}
			else
			{
				enterSelect();
			}
		}
		else if (id == 13)
		{
			// Confirmed: labels clear and the quest scene starts, 8 for rarity 2 or 7 otherwise
			// when battleType is 0, and 17 when it is 1. Declined: back to picking with the
			// windows reopened; a single-member quest also empties slot 0.
			if (BattleCommands.confirmed)
			{
				MonsterData quest;

				quest = ActorRegistry.quests[questIndex];

				Util.setLabels(0, 0);

				if (battleType == 0)
				{
					if (quest.rarity == 2)
					{
						DialogManager.setScene(8);
					}
					else
					{
						DialogManager.setScene(7);
					}
				}
				else
				{
					DialogManager.setScene(17);
				}
			}
			else
			{
				MonsterData quest;

				quest = ActorRegistry.quests[questIndex];

				if (battleType == 0)
				{
					state = 3;
				}
				else
				{
					state = 8;
				}

				BattleCommands.closeAll();
				BattleCommands.setActiveCharacter(null);

				BattleCommands.setActor(ActorRegistry.party[ActorRegistry.monsterOrder[0]].character, 0);

				if (quest.grade == 1)
				{
					PartyData.typeTable[0][0] = 255;

					BattleCommands.openWindow(15, 0, 0);
					BattleCommands.setWindowValue(15, 7, -1);
					BattleCommands.setWindowValue(15, 26, 0);
				}
				else
				{
					BattleCommands.openWindow(15, 36, 0);
					BattleCommands.openWindow(14, 0, 0);
					BattleCommands.setWindowValue(15, 7, -1);
					BattleCommands.setWindowValue(15, 26, 0);
				}
			}
		}
		else if (id == 14)
		{
			// value 3 or more is the confirm row of the slot window; lower values are slots.
			MonsterData quest;

			quest = ActorRegistry.quests[questIndex];
			if (value >= 3)
			{
				int[] types;
				int[] colors;
				int count;

				types = PartyData.typeTable[0];
				colors = PartyData.colorTable[0];

				// Filled slots are counted before compacting, which is fine because the count does
				// not depend on order.
				count = 0;
				for (int idx = 0; idx < 3; idx += 1)
				{
					if (types[idx] != 255)
					{
						count += 1;
					}
				}

				// Members are counted across all three slots, but the trait loops below read only
				// the first count entries, so they rely on filled slots being packed at the front.
				// Packed before window 17, so slots 0..count-1 hold the party.
				compactSlots(types, colors);
				// Example: costPerMember 20 and two members give totalCost 40.
				totalCost = costPerMember * count;

				// Confirming with no member gives message 9 or 24.
				if (count <= 0)
				{
					BattleCommands.showMessage(BattleCommands.getMessage(battleType == 0 ? 9 : 24));
				}
				else
				{
					// Rarity-2 quests with a trait check the team: trait 0 or 1 needs one member
					// that canEquip accepts, trait 2 needs all of them, and any other trait fails.
					// Example: trait 2, three members, two accepted: matches 2 != 3, so message
					// 31.
					if ((quest.rarity == 2) && (quest.trait != -1))
					{
						boolean flag;

						if ((quest.trait == 0) || (quest.trait == 1))
						{
							// at least one member must match the requirement
							flag = false;

							for (int idx = 0; idx < count; idx += 1)
							{
								if (canEquip(ActorRegistry.party[types[idx]].character))
								{
									flag = true;

									break;
								}
							}
						}
						else if (quest.trait == 2)
						{
							// every member must match the requirement
							int matches = 0;

							for (int idx = 0; idx < count; idx += 1)
							{
								if (canEquip(ActorRegistry.party[types[idx]].character))
								{
									matches += 1;
								}
							}

							flag = matches == count;
						}
						else
						{
							flag = false;
						}

						if (flag == false)
						{
							BattleCommands.showMessage(BattleCommands.getMessage(31));

							return;
						}
					}

					// Single-member quests were already checked against stamina when the member
					// was picked in id 15.
					if (quest.grade != 1)
					{
						if ((totalCost <= (PartyData.stamina + PartyData.extraTickets)) && (totalCost > PartyData.stamina))
						{
							BattleCommands.openWindow(21, battleType == 0 ? 37 : 1730, 0);

							return;
						}

						if (totalCost > PartyData.stamina)
						{
							BattleCommands.showMessage(BattleCommands.getMessage(battleType == 0 ? 10 : 25));

							return;
						}
					}

					memberCount = count;
					totalCost = costPerMember * memberCount;

					BattleCommands.closeAll();
					BattleCommands.openWindow(17, 0, 0);
					BattleCommands.openWindow(13, 34, 0);
				}
			}
			else
			{
				// A filled slot opens its action menu, 25 for rarity 2 and 24 otherwise; an empty
				// slot saves the current slots and opens the member list for it.
				slotIndex = value;

				if (PartyData.typeTable[0][slotIndex] != 255)
				{
					selectedMonster = PartyData.typeTable[0][slotIndex];

					BattleCommands.openWindow(quest.rarity == 2 ? 25 : 24, 0, 0);
				}
				else
				{
					slotIndex = value;

					savedParty[0] = PartyData.typeTable[0][0];
					savedParty[1] = PartyData.typeTable[0][1];
					savedParty[2] = PartyData.typeTable[0][2];

					BattleCommands.closeAll();
					BattleCommands.openWindow(15, 0, 0);

					equipNextMember();

					BattleCommands.setWindowFlag(15, false);
					BattleCommands.setWindowFlag(406, false);
					BattleCommands.setWindowFlag(412, false);
				}
			}
		}
		else if (id == 18)
		{
			// Window 18 is opened by handleMessage(10) and by update state 3; confirming returns
			// to the area map, and declining leaves the screen.
			if (BattleCommands.confirmed)
			{
				openMenu();
			}
			else
			{
				BattleCommands.closeAll();
				cancelQuest();
			}
		}
		else if (id == 19)
		{
			int option;

			// getOptionValue maps the row to an option; an option in state 2 is refused, with
			// message 39 for option 5 and 38 for any other.
			option = BattleCommands.getOptionValue(value);

			if (BattleCommands.getOptionState(option) != 2)
			{
				// Slot 0 sets the rule for the others: picking option 5 there gives every filled
				// slot 1 and 2 colour 5, and any other option turns their colour 5 back to 4.
				if (slotIndex == 0)
				{
					if (option != 5)
					{
						for (int slot = 1; slot < 3; slot += 1)
						{
							if ((PartyData.colorTable[0][slot] != 255) && (PartyData.colorTable[0][slot] == 5))
							{
								PartyData.colorTable[0][slot] = 4;
							}
						}
					}
					else
					{
						for (int slot = 1; slot < 3; slot += 1)
						{
							if ((PartyData.colorTable[0][slot] != 255) && (PartyData.colorTable[0][slot] != 5))
							{
								PartyData.colorTable[0][slot] = 5;
							}
						}
					}
				}

				// The colour entry takes the row value itself.
				PartyData.typeTable[0][slotIndex] = selectedMonster;
				PartyData.colorTable[0][slotIndex] = value;

				BattleCommands.closeAll();
				BattleCommands.openWindow(15, 36, 0);

				equipNextMember();

				BattleCommands.openWindow(14, 0, 0);

				int idx;
				// Puts the slot cursor on the first empty slot, or on the confirm row when none is
				// empty. Example: slots {7, 255, 2} give row 1.
				for (idx = 0; idx < 3; idx += 1)
				{
					if (PartyData.typeTable[0][idx] == 255)
					{
						BattleCommands.setWindowValue(14, 7, idx);

						break;
					}
				}

				if (idx == 3)
				{
					BattleCommands.setWindowValue(14, 7, 3);
				}

				BattleCommands.setWindowFlag(14, false);

				return;
			}

			if (option == 5)
			{
				BattleCommands.showMessage(BattleCommands.getMessage(39));
			}
			else
			{
				BattleCommands.showMessage(BattleCommands.getMessage(38));
			}
		}
		else if (id == 21)
		{
			MonsterData quest;

			// Window 21 is opened when totalCost fits stamina + extraTickets but not stamina
			// alone.
			BattleCommands.closeWindow(21, 37, 0);

			quest = ActorRegistry.quests[questIndex];

			if (BattleCommands.confirmed)
			{
				// Confirmed on a single-member quest: the pick that id 15 held back is finished
				// with the member under window 15's cursor, taking the same two paths as there.
				if (quest.grade == 1)
				{
					if (quest.rarity == 2)
					{
						selectedMonster = ActorRegistry.monsterOrder[BattleCommands.getCursor(15)];

						if (selectedArea != 21)
						{
							if (slotIndex == 0)
							{
								BattleCommands.setSelectionMode(4);
							}
							else if (PartyData.colorTable[0][0] != 5)
							{
								BattleCommands.setSelectionMode(2);
							}
							else
							{
								BattleCommands.setSelectionMode(3);
							}
						}

						BattleCommands.openWindow(14, 0, 0);
						BattleCommands.setWindowValue(14, 7, slotIndex);

						BattleCommands.openWindow(19, 0, 0);
					}
					else
					{
						PartyData.typeTable[0][0] = ActorRegistry.monsterOrder[BattleCommands.getCursor(15)];

						BattleCommands.closeWindow(15, 0, 0);
						BattleCommands.openWindow(17, 0, 0);
						BattleCommands.openWindow(13, 34, 0);
					}
				}
				else
				{
					// Confirmed on a multi-member quest: the filled slots are counted and packed,
					// and the team and confirmation windows open.
					int[] types;
					int[] colors;
					int count;

					types = PartyData.typeTable[0];
					colors = PartyData.colorTable[0];

					count = 0;

					for (int idx = 0; idx < 3; idx += 1)
					{
						if (types[idx] != 255)
						{
							count += 1;
						}
					}
					memberCount = count;

					totalCost = costPerMember * memberCount;

					compactSlots(types, colors);

					BattleCommands.closeAll();

					BattleCommands.openWindow(17, 0, 0);
					BattleCommands.openWindow(13, 34, 0);
				}
			}
			else
			{
				// Declined: the member list reopens, and for multi-member quests so does the slot
				// window, with its cursor on the confirm row.
				BattleCommands.openWindow(15, 0, 0);

				if (quest.grade != 1)
				{
					BattleCommands.openWindow(14, 0, 0);
					BattleCommands.setWindowValue(14, 7, 3);
					BattleCommands.setWindowFlag(14, false);
				}
			}
		}
		else if ((id == 24) || (id == 25))
		{
			int[][] table;
			int action;

			// Maps a row to an action. Window 24 has three rows and window 25 four, where row 1 of
			// window 25 gives action 3. Example: window 25 row 2 gives action 1.
			table = new int[][]
			{
				new int[] {0, 1, 2},
				new int[] {0, 3, 1, 2}
			};

			action = table[id == 24 ? 0 : 1][value];

			// Action 0 empties the slot and opens the member list to pick a new member for it,
			// saving the slots first so handleMessage(15) can restore them.
			if (action == 0)
			{
				savedParty[0] = PartyData.typeTable[0][0];
				savedParty[1] = PartyData.typeTable[0][1];
				savedParty[2] = PartyData.typeTable[0][2];

				if (PartyData.typeTable[0][slotIndex] != 255)
				{
					PartyData.typeTable[0][slotIndex] = 255;
				}

				BattleCommands.closeAll();

				BattleCommands.openWindow(15, 0, 0);

				equipNextMember();

				BattleCommands.setWindowFlag(15, false);
				BattleCommands.setWindowFlag(26, false);
				BattleCommands.setWindowFlag(415, false);
				BattleCommands.setWindowFlag(23, false);
				BattleCommands.setWindowFlag(112, false);
			}
			else if (action == 1)
			{
				// Action 1 opens the equipment menu for selectedMonster, and only when
				// PartyData.equipUnlocked is set; the message text and window callbacks are
				// switched to EquipMenu's first.
				if (PartyData.equipUnlocked != 0)
				{
					ActorRegistry.prepareEquip();

					BattleCommands.setActor(ActorRegistry.party[selectedMonster].character);

					BattleCommands.releaseMessages();

					byte[] data = ActorRegistry.loadFile("Message/EquipMessage.txt");
					if (data == null)
					{
						ActorRegistry.showError(ActorRegistry.errorMessages[0]);
					}
					else
					{
						BattleCommands.loadMessages(data);
						BattleCommands.setSubListeners(EquipMenu::handleCommand, EquipMenu::updateMenu, EquipMenu::handleAfterEquip, EquipMenu::handleSlotTap, EquipMenu::scrollSelection);

						EquipMenu.menuType = 6;

						EquipMenu.setPartyIndex(selectedMonster);
						EquipMenu.selectedSlot = 0;

						BattleCommands.closeAll();
						BattleCommands.openWindow(104, 0, 0);
						BattleCommands.setWindowFlag(104, false);
						BattleCommands.setWindowFlag(106, false);
					}
				}
			}
			else if (action == 2)
			{
				// Action 2 removes the member and packs the remaining slots to the front.
				PartyData.typeTable[0][slotIndex] = 255;
				PartyData.colorTable[0][slotIndex] = 4;

				compactSlots(PartyData.typeTable[0], PartyData.colorTable[0]);

				BattleCommands.popWindow();
				BattleCommands.restoreFocus();

				equipNextMember();

				BattleCommands.setWindowFlag(15, false);
				BattleCommands.setWindowFlag(14, false);
				BattleCommands.setWindowFlag(29, false);
			}
			else if (action == 3)
			{
				// Action 3 reopens the option window for the slot with its current colour
				// selected.
				BattleCommands.closeAll();
				BattleCommands.openWindow(15, 36, 0);

				equipNextMember();

				BattleCommands.openWindow(14, 0, 0);
				BattleCommands.setWindowValue(14, 7, slotIndex);

				BattleCommands.setWindowFlag(14, false);

				if (selectedArea != 21)
				{
					if (slotIndex == 0)
					{
						BattleCommands.setSelectionMode(4);
					}
					else if (PartyData.colorTable[0][0] != 5)
					{
						BattleCommands.setSelectionMode(2);
					}
					else
					{
						BattleCommands.setSelectionMode(3);
					}
				}

				BattleCommands.openWindow(19, 0, 0);
				BattleCommands.setWindowValue(19, 7, PartyData.colorTable[0][slotIndex]);

				BattleCommands.setWindowFlag(19, false);
			}
		}
		else if (id == 1700)
		{
			// Confirmed closes every window; otherwise the window is popped and focus restored.
			if (BattleCommands.confirmed)
			{
				BattleCommands.closeAll();
			}
			else
			{
				BattleCommands.popWindow();
				BattleCommands.restoreFocus();

				BattleCommands.setWindowFlag(15, false);
				BattleCommands.setWindowFlag(14, false);
			}
		}
		else if (id == 27)
		{
			int newIdx;

			// Rows map to sort modes shifted by 5 and wrapped at 11: row 0 gives mode 5, row 6
			// gives 0, row 10 gives 4.
			newIdx = (value + 5) % 11;

			// Re-sorting and the cursor reset happen only when the mode changes; the window is
			// popped either way.
			if (ActorRegistry.sortMode != newIdx)
			{
				ActorRegistry.sortMode = newIdx;

				ActorRegistry.refreshMonsterList();

				equipNextMember();

				BattleCommands.setCursor(15, 0);
				BattleCommands.setWindowValue(15, 28, 0);

				BattleCommands.setWindowFlag(15, false);
				BattleCommands.setWindowFlag(26, false);
				BattleCommands.setWindowFlag(415, false);
				BattleCommands.setWindowFlag(23, false);
				BattleCommands.setWindowFlag(112, false);
			}

			BattleCommands.popWindow();
			BattleCommands.restoreFocus();
		}
		else if (id == 28)
		{
			// Example: with pageMax 2, successive presses give pages 1, 2, 0.
			pageIndex += 1;
			if (pageIndex > pageMax)
			{
				pageIndex = 0;
			}
			BattleCommands.setWindowFlag(28, false);
		}
	}

	/**
	 * Draws one frame: for battleType 0 outside state 1, the area map with icons, markers,
	 * closed-area animations and badges; then the quest card for states 1, 7, 9 and 10; then the
	 * windows, the running effect and the dialog on top.
	 */
	public static void draw(Painter g)
	{
		int current;

		current = state;

		if ((battleType == 0) && (current != 1))
		{
			// A button side of 1 moves the whole map 324 pixels left; every map position below
			// gets the same shift.
			if (Util.getButtonSideX() == 1)
			{
				g.drawImage(ActorRegistry.commonImages[2], -324, 0);
			}
			else
			{
				g.drawImage(ActorRegistry.commonImages[2], 0, 0);
			}

			for (int listIdx = 0; listIdx < areaListSize; listIdx += 1)
			{
				int area = areaList[listIdx];
				short[] pos = ActorRegistry.areaPositions[area];

				if ((area != 21) && (area != 22))
				{
					// Icon from images[6]: the 18x18 cell at x 0 when columns 2 and 3 are both 0
					// or less, the cell at x 18 otherwise.
					if ((areaStatus[area][2] <= 0) && (areaStatus[area][3] <= 0))
					{
						if (Util.getButtonSideX() == 1)
						{
							g.drawImageRegion(images[6], pos[0] - 324, pos[1], 0, 0, 18, 18);
						}
						else
						{
							g.drawImageRegion(images[6], pos[0], pos[1], 0, 0, 18, 18);
						}
					}
					else if (Util.getButtonSideX() == 1)
					{
						g.drawImageRegion(images[6], pos[0] - 324, pos[1], 18, 0, 18, 18);
					}
					else
					{
						g.drawImageRegion(images[6], pos[0], pos[1], 18, 0, 18, 18);
					}

					// The marker follows window 10's cursor, which is a row of areaList, so it is
					// compared with listIdx rather than with the area.
					if ((state == 0) && (BattleCommands.getCursor(10) == listIdx))
					{
						int sprIdx;

						sprIdx = 0;
						if ((areaStatus[area][2] > 0) || (areaStatus[area][3] > 0))
						{
							sprIdx = 1;
						}

						if (Util.getButtonSideX() == 1)
						{
							markerAnims[sprIdx].setPosition(pos[0] - 324, pos[1]);
						}
						else
						{
							markerAnims[sprIdx].setPosition(pos[0], pos[1]);
						}
						markerAnims[sprIdx].draw(g);
					}
				}
			}

			// Area animations are placed at the map's origin, x 0 or 324 depending on the button
			// side.
			for (int idx = 0; idx < 20; idx += 1)
			{
				if (Util.getButtonSideX() == 1)
				{
					areaAnims[idx].setPosition(0, 0);
				}
				else
				{
					areaAnims[idx].setPosition(324, 0);
				}

				if (ActorRegistry.areaOpen[idx] == 0)
				{
					areaAnims[idx].draw(g);
				}

				// newly opened areas flash in
				if ((ActorRegistry.newAreaFlags & (1 << idx)) != 0)
				{
					int alpha;

					// fadeLevel goes below 0 during the final fade, so it is clamped before use.
					alpha = fadeLevel;

					if (alpha < 0)
					{
						alpha = 0;
					}

					areaAnims[idx].alpha = alpha;
					areaAnims[idx].draw(g);
				}
			}

			for (int listIdx = 0; listIdx < areaListSize; listIdx += 1)
			{
				int area = areaList[listIdx];
				short[] pos = ActorRegistry.areaPositions[area];

				// Badge: the 28x28 cell at x 116 of images[6], drawn 5 pixels left of and 28 above
				// the icon when column 1 or 3 is above 0.
				if ((area != 21) && (area != 22) && ((areaStatus[area][1] > 0) || (areaStatus[area][3] > 0)))
				{
					if (Util.getButtonSideX() == 1)
					{
						g.drawImageRegion(images[6], pos[0] - 5 - 324, pos[1] - 28, 116, 0, 28, 28);
					}
					else
					{
						g.drawImageRegion(images[6], pos[0] - 5, pos[1] - 28, 116, 0, 28, 28);
					}
				}
			}
		}

		if ((current == 1) || (current == 7) || (current == 9))
		{
			drawCharacterPanel(g, false);
		}

		if (current == 10)
		{
			drawCharacterPanel(g, true);
		}

		BattleCommands.draw(g);

		// Effects are drawn over the windows but under DialogManager.
		switch (effectPhase)
		{
			case 2:
				openEffect.draw(g);
				break;
			case 3:
				closeEffect.draw(g);
				break;
			default:
				break;
		}

		DialogManager.drawDialog(g);
	}

	/**
	 * Draws a horizontal gauge: frame pieces, an inner track, then the fill in chunks of up to 48
	 * pixels from x + 28.
	 */
	private static final void drawGauge(Painter g, int x, int y, int max, int value)
	{
		int width;

		// Fill width 0 to 176: 0 when max or value is 0, 176 when value equals max, otherwise
		// value * 175 / max + 1 in long arithmetic, so any value above 0 shows at least one pixel.
		// Example: max 300, value 100 gives 17500 / 300 = 58, plus 1 is 59, drawn as 48 then 11.
		width = max == 0 ? 0 : value == 0 ? 0 : value == max ? 176 : (int) ((value * 175L) / max) + 1;

		g.drawImageRegionAligned(gaugeImage, x + 0, y + 0, 0, 20, 96, 20, 20, 0);
		g.drawImageRegionAligned(gaugeImage, x + 96, y + 0, 96, 20, 40, 20, 20, 0);

		// The right end reuses the left piece with flag 1.
		g.drawImageRegionAligned(gaugeImage, x + 136, y + 0, 0, 20, 96, 20, 20, 1);

		g.drawImageRegionAligned(gaugeImage, x + 26, y + 4, 86, 0, 48, 12, 20, 0);
		g.drawImageRegionAligned(gaugeImage, x + 74, y + 4, 134, 0, 84, 12, 20, 0);

		g.drawImageRegionAligned(gaugeImage, x + 158, y + 4, 86, 0, 48, 12, 20, 1);

		int drawX = 28;
		while (width > 0)
		{
			if (width >= 48)
			{
				g.drawImageRegionAligned(gaugeImage, x + drawX, y + 6, 88, 12, 48, 8, 20, 0);

				width -= 48;
				drawX += 48;
			}
			else
			{
				g.drawImageRegionAligned(gaugeImage, x + drawX, y + 6, 88, 12, width, 8, 20, 0);

				drawX += width;
				width = 0;
			}
		}
	}

	/**
	 * Draws the quest card and the text column beside it. The card side shows frame, stars or
	 * level, reward, portraits and badges; the text side shows the area name, title, description,
	 * reward rows and, for battleType 0, the page counter and arrows. With sliding set, a back
	 * card is drawn offset, the front card is clipped by a path that sweeps with slidePhase, and
	 * from phase 2 on the turned page is drawn rotated and grey.
	 */
	private static void drawCharacterPanel(Painter g, boolean sliding)
	{
		MonsterData quest = ActorRegistry.quests[questIndex];
		int frameImage = selectedArea == 21 ? 21 : 4;
		Renderer renderer = g.renderState;
		Sprite[] shownPortraits = portraits;
		int shownQuest = questIndex;
		int windowStyle = selectedArea == 21 ? 1 : 0;
		int arrowImage = selectedArea == 21 ? 18 : 17;
		int numberImage = selectedArea == 21 ? 19 : 0;
		int lineImage = selectedArea == 21 ? 20 : 1;

		if (selectedArea == 22)
		{
			lineImage = 24;
			numberImage = 23;
			arrowImage = 22;
			windowStyle = 0;
			frameImage = 25;
		}

		int area;
		int flags;

		// flags holds the quest's bits for the area: bit 0x80 stamps images[5] on the card, and
		// update's state 1 starts picking only when it is clear; the low 7 bits choose badges.
		if (battleType == 0)
		{
			area = selectedArea;
			flags = ActorRegistry.questFlags[area][quest.level];
		}
		else
		{
			// battleType 1 reads the current area and quest flags from ActorRegistry and clears
			// the screen to black first.
			area = ActorRegistry.currentArea;
			flags = ActorRegistry.currentQuestFlags;
			g.setColor(Renderer.rgb(0, 0, 0));
			g.fillRectDirect(0, 0, 800, 480);
		}

		int frameFlip;
		int mirrorFlip;
		int textX;
		int offsetY;
		int offsetX;
		int panelX;

		// Button side 1 mirrors the layout: card at x 466 and text at x 0, with the back-card
		// offset pointing left.
		if (Util.getButtonSideX() == 1)
		{
			panelX = 466;
			frameFlip = 1;
			mirrorFlip = 0;
			textX = 0;
			offsetY = 16;
			offsetX = -16;
		}
		else
		{
			panelX = 0;
			frameFlip = 0;
			mirrorFlip = 1;
			textX = 342;
			offsetY = 16;
			offsetX = 16;
		}

		// During a turn the back card sits 6 pixels off at phase 0, 12 at phase 1 and 16
		// otherwise.
		if (sliding)
		{
			if (Util.getButtonSideX() == 1)
			{
				if (slidePhase == 1)
				{
					offsetX = -12;
					offsetY = 12;
				}

				if (slidePhase == 0)
				{
					offsetY = 6;
					offsetX = -6;
				}
			}
			else
			{
				if (slidePhase == 1)
				{
					offsetX = 12;
					offsetY = 12;
				}

				if (slidePhase == 0)
				{
					offsetY = 6;
					offsetX = 6;
				}
			}
		}

		if (battleType == 0)
		{
			g.drawImage(images[13], 0, 0);
		}
		else
		{
			g.drawImage(images[14], 0, 0);
		}

		// stacked card behind the current one
		if ((battleType == 0) && (ActorRegistry.questCount > 1))
		{
			// With more than one quest, a card frame is drawn 16 pixels out behind the card.
			if (Util.getButtonSideX() == 1)
			{
				g.drawImageAligned(images[frameImage], panelX - 16, 16, 20, frameFlip);
			}
			else
			{
				g.drawImageAligned(images[frameImage], panelX + 16, 16, 20, frameFlip);
			}
		}

		int panelY;

		if (sliding)
		{
			int backX = panelX + offsetX;
			int backY = offsetY + 0;
			int backQuest;
			Sprite[] backPortraits;
			int backFlags;
			MonsterData backEntry;

			// Turning back (direction above 0) puts the current quest behind and the next one in
			// front; turning forward puts the next quest behind and the current one in front.
			if (slideDirection > 0)
			{
				backEntry = ActorRegistry.quests[questIndex];
				backFlags = ActorRegistry.questFlags[area][backEntry.level];
				backPortraits = portraits;
				backQuest = questIndex;
			}
			else
			{
				backEntry = ActorRegistry.quests[nextQuestIndex];
				backFlags = ActorRegistry.questFlags[area][backEntry.level];
				backPortraits = nextPortraits;
				backQuest = nextQuestIndex;
			}

			g.drawImageAligned(images[frameImage], backX, backY, 20, frameFlip);

			if (selectedArea != 22)
			{
				g.drawImageRegion(images[numberImage], backX + 167 - 120, backY + 8, 0, 80, 240, 48);
			}

			// Stars: a category other than 0 draws a fixed three-cell sign; up to 5 stars are
			// drawn as star cells centred on the card; more are written as a number followed by
			// two cells. Example: 3 stars start 60 pixels left of centre, at 107, 147 and 187.
			int stars = backEntry.maxHp;

			g.drawImageRegion(images[lineImage], backX + 35, backY + 308, 0, 36, 264, 8);

			if (backEntry.category != 0)
			{
				int starX = backX + 167 - 60;

				g.drawImageRegion(images[numberImage], starX, backY + 308 - 40 - 2, 200, 0, 40, 40);
				g.drawImageRegion(images[numberImage], starX + 40, backY + 308 - 40 - 2, 240, 0, 40, 40);
				g.drawImageRegion(images[numberImage], starX + 80, backY + 308 - 40 - 2, 240, 40, 40, 40);
			}
			else if (stars <= 5)
			{
				int starX = backX + 167 - stars * 20;

				for (int star = 0; star < stars; star += 1)
				{
					g.drawImageRegion(images[numberImage], starX + star * 40, backY + 308 - 40 - 2, 200, 0, 40, 40);
				}
			}
			else
			{
				// Digits are written right to left from starX, and a single digit moves 20 pixels
				// left. Example: 12 puts 2 at starX - 40 and 1 at starX - 80, then the two sign
				// cells further left.
				int starX = backX + 167 + 80;

				if (stars < 10)
				{
					starX -= 20;
				}

				int digit = 0;
				do
				{
					int number = stars % 10;
					int srcX;
					int srcY;

					// Digit cells are 40 pixels wide: 0 to 4 on the top row, 5 to 9 on the row at
					// y 40. Example: 7 gives srcX 80, srcY 40.
					if (number < 5)
					{
						srcX = number * 40;
						srcY = 0;
					}
					else
					{
						number -= 5;
						srcX = number * 40;
						srcY = 40;
					}

					g.drawImageRegion(images[numberImage], starX - digit * 40 - 40, backY + 308 - 40 - 2, srcX, srcY, 40, 40);

					digit += 1;
					stars /= 10;
				}
				while (stars != 0);

				g.drawImageRegion(images[numberImage], starX - digit * 40 - 40, backY + 308 - 40 - 2, 240, 0, 40, 40);
				digit += 1;
				g.drawImageRegion(images[numberImage], starX - digit * 40 - 40, backY + 308 - 40 - 2, 200, 0, 40, 40);
			}

			if (selectedArea != 22)
			{
				int reward = backEntry.baseAttack;

				g.drawImageRegion(images[lineImage], backX + 35, backY + 360, 0, 36, 264, 8);

				// Reward digits are 32 pixels apart, right to left, with the cell at (200, 40) to
				// their right; rewardX grows by 16 per digit to keep the number centred.
				int rewardX = backX + 167 + Util.digitCount(reward) * 16 + 20;

				g.drawImageRegion(images[numberImage], rewardX - 40, backY + 360 - 40 - 2, 200, 40, 40, 40);

				int digitX = rewardX - 40;
				int digit = 0;
				do
				{
					int number = reward % 10;
					int srcX;
					int srcY;

					if (number < 5)
					{
						srcX = number * 40;
						srcY = 0;
					}
					else
					{
						number -= 5;
						srcX = number * 40;
						srcY = 40;
					}

					g.drawImageRegion(images[numberImage], digitX - digit * 32 - 40, backY + 360 - 40 - 2, srcX, srcY, 40, 40);

					digit += 1;
					reward /= 10;
				}
				while (reward != 0);
			}

			if (backPortraits[portraitIndex] != null)
			{
				// Rarity-2 quests with no low flag bits show images[2] instead of portraits.
				if ((backEntry.rarity == 2) && ((backFlags & 0x7F) == 0))
				{
					g.drawImageCentered(images[2], backX + 167, backY + 192);
				}
				else
				{
					// price gives the portrait count. With three, the outer two sit higher and the
					// group is clipped to the 304x200 picture area; rarity 2 puts portrait 1 in
					// the middle, others portrait 0.
					switch (backEntry.price)
					{
						case 1:
							g.drawImageCentered(backPortraits[0], backX + 167, backY + 168);
							break;
						case 2:
							g.drawImageCentered(backPortraits[1], backX + 167 + 72, backY + 168);
							g.drawImageCentered(backPortraits[0], backX + 167 - 72, backY + 168);
							break;
						case 3:
							BattleCommands.beginClip(g, backX + 15, backY + 64, 304, 200, true);

							if (backEntry.rarity == 2)
							{
								g.drawImageCentered(backPortraits[2], backX + 167 + 72 + 36, backY + 144);
								g.drawImageCentered(backPortraits[0], backX + 167 - 72 - 36, backY + 144);
								g.drawImageCentered(backPortraits[1], backX + 167, backY + 168);
							}
							else
							{
								g.drawImageCentered(backPortraits[2], backX + 167 + 72 + 36, backY + 144);
								g.drawImageCentered(backPortraits[1], backX + 167 - 72 - 36, backY + 144);
								g.drawImageCentered(backPortraits[0], backX + 167, backY + 168);
							}

							BattleCommands.endClip(g);
							break;
						default:
							break;
					}
				}
			}

			// Badge at (200, 16), first match wins: rarity 2 uses 12 or 11 by specialId; otherwise
			// a specialId uses 8; battleType 0 with low bits 1 uses 9; low bits 0 use 10.
			if (backEntry.rarity == 2)
			{
				if (backEntry.specialId != -1)
				{
					g.drawImage(images[12], backX + 200, backY + 16);
				}
				else
				{
					g.drawImage(images[11], backX + 200, backY + 16);
				}
			}
			else if (backEntry.specialId != -1)
			{
				g.drawImage(images[8], backX + 200, backY + 16);
			}
			else if ((battleType == 0) && ((backFlags & 0x7F) == 1))
			{
				g.drawImage(images[9], backX + 200, backY + 16);
			}
			else if ((backFlags & 0x7F) == 0)
			{
				g.drawImage(images[10], backX + 200, backY + 16);
			}

			if ((backFlags & 0x80) != 0)
			{
				g.drawImageCentered(images[5], backX + 167, backY + 167);
			}

			// The stage flag index combines area and level, so area 3, level 7 gives 82. When
			// neither stage flag 2 nor flag 3 is set, rarity 1 shows the banner only with flag 6,
			// and rarity 2 in area 21 shows the gauge and defeat count; when either is set, the
			// banner always shows.
			if (!StageData.isFlagSet(2, selectedArea * 25 + backEntry.level) && !StageData.isFlagSet(3, backEntry.magicPower))
			{
				if ((backEntry.rarity == 1) && StageData.isFlagSet(6, backEntry.magicPower))
				{
					g.drawImageRegion(windowImages[windowStyle], backX + 52, backY + 64, 0, 0, 116, 48);
					g.drawImageRegionAligned(windowImages[windowStyle], backX + 52 + 116, backY + 64, 0, 0, 116, 48, 20, 1);

					g.drawImageRegion(ActorRegistry.commonImages[8], backX + 52 + 6, backY + 64 + 12, 408, 0, 24, 24);

					g.setFont(ActorRegistry.font.selectFont(12));

					g.setColor(Renderer.rgb(255, 255, 0));

					g.drawTextAligned("依頼関連クエスト", backX + 52 + 12 + 116, backY + 64 + 12, 17);
				}
				else if ((backEntry.rarity == 2) && (selectedArea == 21))
				{
					Renderer.rgb(255, 192, 0);

					drawGauge(g, backX + 52, backY + 64 + 184, gaugeMax[backQuest], gaugeValue[backQuest]);

					if (defeatCount[backQuest] > 0)
					{
						g.drawImageRegion(windowImages[windowStyle], backX + 52, backY + 64 + 200, 0, 0, 116, 48);
						g.drawImageRegionAligned(windowImages[windowStyle], backX + 52 + 116, backY + 64 + 200, 0, 0, 116, 48, 20, 1);

						g.setFont(ActorRegistry.font.selectFont(12));

						g.setColor(Renderer.rgb(255, 255, 255));

						// Counts of 999 or more show a fixed text instead of the number.
						g.drawTextAligned(defeatCount[backQuest] >= 999
								? "９９９回以上討伐！"
								: Util.formatWide(defeatCount[backQuest]) + "回討伐！", backX + 52 + 116, backY + 64 + 12 + 200, 17);
					}
				}
			}
			else
			{
				g.drawImageRegion(windowImages[windowStyle], backX + 52, backY + 64, 0, 0, 116, 48);
				g.drawImageRegionAligned(windowImages[windowStyle], backX + 52 + 116, backY + 64, 0, 0, 116, 48, 20, 1);

				g.drawImageRegion(ActorRegistry.commonImages[8], backX + 52 + 6, backY + 64 + 12, 408, 0, 24, 24);

				g.setFont(ActorRegistry.font.selectFont(12));

				g.setColor(Renderer.rgb(255, 255, 0));

				g.drawTextAligned("依頼関連クエスト", backX + 52 + 12 + 116, backY + 64 + 12, 17);
			}

			int frontFlags;

			// The front card shows nextQuestIndex when turning back and questIndex when turning
			// forward.
			if (slideDirection > 0)
			{
				quest = ActorRegistry.quests[nextQuestIndex];
				frontFlags = ActorRegistry.questFlags[area][quest.level];
				shownPortraits = nextPortraits;
				shownQuest = nextQuestIndex;
			}
			else
			{
				quest = ActorRegistry.quests[questIndex];
				frontFlags = ActorRegistry.questFlags[area][quest.level];
				shownPortraits = portraits;
				shownQuest = questIndex;
			}

			// The back card was drawn at panel + offset, so this puts the front card back at the
			// original position, with panelY 0.
			panelX = backX - offsetX;
			panelY = backY - offsetY;
			flags = frontFlags;
		}
		else
		{
			panelY = 0;
		}

		// The clip path is rebuilt each frame, and points are added only while sliding.
		Renderer.resetPath();

		// corners of the clip shape while the card is being turned
		int cornerA = 0;
		int cornerB = 0;

		// The clip edge runs from (panelX, cornerA) to (panelX + 800, cornerB) and closes along
		// the bottom, moving 160 pixels per phase. Example, default side, phase 3: from (panelX,
		// 144) to (panelX + 800, -16). Phases 0 and 1 leave both at 0, and the front card is not
		// drawn then.
		if (sliding)
		{
			if (Util.getButtonSideX() == 1)
			{
				if (slidePhase == 5)
				{
					cornerA = 304;
					cornerB = 464;
				}

				if (slidePhase == 4)
				{
					cornerA = 144;
					cornerB = 304;
				}

				if (slidePhase == 3)
				{
					cornerA = -16;
					cornerB = 144;
				}

				if (slidePhase == 2)
				{
					cornerA = -176;
					cornerB = -16;
				}

				// The mirrored side adds 88 to both corners.
				Renderer.addPathPoint(panelX + 800, panelY + cornerB + 88);

				Renderer.addPathPoint(panelX + 800, panelY + 480);

				Renderer.addPathPoint(panelX - 800, panelY + 480);

				Renderer.addPathPoint(panelX + 0, panelY + cornerA + 88);
			}
			else
			{
				if (slidePhase == 5)
				{
					cornerA = 464;
					cornerB = 304;
				}

				if (slidePhase == 4)
				{
					cornerA = 304;
					cornerB = 144;
				}

				if (slidePhase == 3)
				{
					cornerA = 144;
					cornerB = -16;
				}

				if (slidePhase == 2)
				{
					cornerA = -16;
					cornerB = -176;
				}

				Renderer.addPathPoint(panelX + 800, panelY + cornerB);

				Renderer.addPathPoint(panelX + 800, panelY + 480);

				Renderer.addPathPoint(panelX - 800, panelY + 480);

				Renderer.addPathPoint(panelX + 0, panelY + cornerA);
			}
		}

		// The front card's frame and its 240x48 strip from the digit sheet are drawn inside the
		// clip when not sliding, or from phase 2 on.
		if ((sliding == false) || (slidePhase >= 2))
		{
			renderer.clipPath();

			// While the arrow shows, its 64x32 cell at the card's bottom corner is passed to
			// clipCell.
			if ((battleType == 0) && (ActorRegistry.questCount > 1) && (state != 10))
			{
				if (Util.getButtonSideX() == 1)
				{
					renderer.clipCell(panelX + 0, panelY + 464 - 32);
				}
				else
				{
					renderer.clipCell(panelX + 334 - 64, panelY + 464 - 32);
				}
			}

			g.drawImageAligned(images[frameImage], panelX, panelY, 20, frameFlip);

			if (selectedArea != 22)
			{
				g.drawImageRegion(images[numberImage], panelX + 167 - 120, panelY + 8, 0, 80, 240, 48);
			}

			renderer.restore();
		}

		g.drawImageRegion(windowImages[windowStyle], textX + 16, 4, 0, 0, 116, 48);
		g.drawImageRegionAligned(windowImages[windowStyle], textX + 16 + 116, 4, 0, 0, 116, 48, 20, 1);

		g.setFont(ActorRegistry.font.selectFont(12));

		g.setColor(Renderer.rgb(240, 240, 232));

		// The area name sits in a banner at the top of the text column.
		g.drawTextAligned(ActorRegistry.areaNames[area], textX + 16 + 116, 16, 17);

		// The text column always describes questIndex; quest is switched back here after the card
		// code used nextQuestIndex.
		if (slideDirection > 0)
		{
			quest = ActorRegistry.quests[questIndex];
			flags = ActorRegistry.questFlags[area][quest.level];
			shownPortraits = portraits;
			shownQuest = questIndex;
		}

		// Title: area 22 uses the description; rarity 0 and 1 get a fixed suffix; rarity 2 in area
		// 21 gets "Lv." with defeat count + 1 capped at 99, so 4 defeats show level 5.
		String title = "" + quest.text;
		if (selectedArea == 22)
		{
			title = quest.description;
		}
		else if (quest.rarity == 0)
		{
			title = title + "討伐";
		}
		else if (quest.rarity == 1)
		{
			title = title + "捕獲";
		}
		else if (selectedArea == 21)
		{
			int level = defeatCount[shownQuest] + 1;
			String levelText = Util.formatWide(level > 99 ? 99 : level);
			String prefix = title + "Lv.";
			title = prefix + levelText;
		}

		g.drawImageRegion(windowImages[windowStyle], textX + 16, 72, 0, 48, 97, 23);

		g.setColor(Renderer.rgb(240, 240, 232));

		g.drawText(title, textX + 16 + 120, 72);

		if ((sliding == false) || (slidePhase >= 2))
		{
			// The card art switches to the next quest again for the front card.
			if (slideDirection > 0)
			{
				quest = ActorRegistry.quests[nextQuestIndex];
				flags = ActorRegistry.questFlags[area][quest.level];
				shownPortraits = nextPortraits;
				shownQuest = nextQuestIndex;
			}

			renderer.clipPath();

			int stars = quest.maxHp;

			g.drawImageRegion(images[lineImage], panelX + 35, panelY + 308, 0, 36, 264, 8);

			if (quest.category != 0)
			{
				int starX = panelX + 167 - 60;

				g.drawImageRegion(images[numberImage], starX, panelY + 308 - 40 - 2, 200, 0, 40, 40);
				g.drawImageRegion(images[numberImage], starX + 40, panelY + 308 - 40 - 2, 240, 0, 40, 40);
				g.drawImageRegion(images[numberImage], starX + 80, panelY + 308 - 40 - 2, 240, 40, 40, 40);
			}
			else if (stars <= 5)
			{
				int starX = panelX + 167 - stars * 20;

				for (int star = 0; star < stars; star += 1)
				{
					g.drawImageRegion(images[numberImage], starX + star * 40, panelY + 308 - 40 - 2, 200, 0, 40, 40);
				}
			}
			else
			{
				int starX = panelX + 167 + 80;

				if (stars < 10)
				{
					starX -= 20;
				}
				// Centring shifts: one digit moves 20 pixels left, three or more digits 20 pixels
				// right.
				if (stars >= 100)
				{
					starX += 20;
				}

				int digit = 0;
				do
				{
					int number = stars % 10;
					int srcX;
					int srcY;

					if (number < 5)
					{
						srcX = number * 40;
						srcY = 0;
					}
					else
					{
						number -= 5;
						srcX = number * 40;
						srcY = 40;
					}

					g.drawImageRegion(images[numberImage], starX - digit * 40 - 40, panelY + 308 - 40 - 2, srcX, srcY, 40, 40);

					digit += 1;
					stars /= 10;
				}
				while (stars != 0);

				g.drawImageRegion(images[numberImage], starX - digit * 40 - 40, panelY + 308 - 40 - 2, 240, 0, 40, 40);
				g.drawImageRegion(images[numberImage], starX - (digit + 1) * 40 - 40, panelY + 308 - 40 - 2, 200, 0, 40, 40);
			}

			if (selectedArea != 22)
			{
				int reward = quest.baseAttack;

				g.drawImageRegion(images[lineImage], panelX + 35, panelY + 360, 0, 36, 264, 8);

				int rewardX = panelX + 167 + Util.digitCount(reward) * 16 + 20;

				g.drawImageRegion(images[numberImage], rewardX - 40, panelY + 360 - 40 - 2, 200, 40, 40, 40);

				int digitX = rewardX - 40;
				int digit = 0;
				do
				{
					int number = reward % 10;
					int srcX;
					int srcY;

					if (number < 5)
					{
						srcX = number * 40;
						srcY = 0;
					}
					else
					{
						number -= 5;
						srcX = number * 40;
						srcY = 40;
					}

					g.drawImageRegion(images[numberImage], digitX - digit * 32 - 40, panelY + 360 - 40 - 2, srcX, srcY, 40, 40);

					digit += 1;
					reward /= 10;
				}
				while (reward != 0);
			}

			if (shownPortraits[portraitIndex] != null)
			{
				if ((quest.rarity == 2) && ((flags & 0x7F) == 0))
				{
					g.drawImageCentered(images[2], panelX + 167, panelY + 192);
				}
				else
				{
					switch (quest.price)
					{
						case 1:
							g.drawImageCentered(shownPortraits[0], panelX + 167, panelY + 168);
							break;
						case 2:
							g.drawImageCentered(shownPortraits[1], panelX + 167 + 72, panelY + 168);
							g.drawImageCentered(shownPortraits[0], panelX + 167 - 72, panelY + 168);
							break;
						case 3:
							BattleCommands.beginClip(g, panelX + 15, panelY + 64, 304, 200, true);
							if (quest.rarity == 2)
							{
								g.drawImageCentered(shownPortraits[2], panelX + 167 + 72 + 36, panelY + 144);
								g.drawImageCentered(shownPortraits[0], panelX + 167 - 72 - 36, panelY + 144);
								g.drawImageCentered(shownPortraits[1], panelX + 167, panelY + 168);
							}
							else
							{
								g.drawImageCentered(shownPortraits[2], panelX + 167 + 72 + 36, panelY + 144);
								g.drawImageCentered(shownPortraits[1], panelX + 167 - 72 - 36, panelY + 144);
								g.drawImageCentered(shownPortraits[0], panelX + 167, panelY + 168);
							}

							BattleCommands.endClip(g);
							break;
						default:
							break;
					}
				}
			}

			renderer.restore();
		}

		if (slideDirection > 0)
		{
			quest = ActorRegistry.quests[questIndex];
			flags = ActorRegistry.questFlags[area][quest.level];
			shownQuest = questIndex;
		}

		// Description lines: 4, or 8 for rarity 2, or 1 for area 22; the loop stops at the first
		// empty line.
		int lineCount = quest.rarity != 2 ? 4 : 8;

		if (selectedArea == 22)
		{
			lineCount = 1;
		}

		for (int line = 0; line < lineCount; line += 1)
		{
			int color = Renderer.rgb(240, 240, 232);

			if (questTexts[questIndex][line].length() <= 0)
			{
				break;
			}

			FieldMap.drawText(g, questTexts[questIndex][line], textX + 16, line * 30 + 118, color, 0, 20);
		}

		// Area 22 adds three fixed lines that include the quest text.
		if (selectedArea == 22)
		{
			FieldMap.drawText(g, "この旅先では", textX + 16, 148, Renderer.rgb(240, 240, 232), 0, 20);
			FieldMap.drawText(g, quest.text + "の出現が", textX + 16, 178, Renderer.rgb(240, 240, 232), 0, 20);
			FieldMap.drawText(g, "確認されています。", textX + 16, 208, Renderer.rgb(240, 240, 232), 0, 20);
		}

		int infoY;

		// Reward rows start below the description: rowY is 254, or 314 for rarity 2.
		if (quest.rarity != 2)
		{
			infoY = 194;
		}
		else
		{
			infoY = 254;
		}

		infoY += 56;

		int rowY = infoY + 4;

		if (rewardKind[questIndex] != 2)
		{
			if (rewardKind[questIndex] == 0)
			{
				if (((flags & 0x7F) == 1) && (battleType != 1))
				{
					g.drawImageRegion(windowImages[windowStyle], textX + 16, rowY, 0, 95, 78, 24);
				}
				else
				{
					g.drawImageRegion(windowImages[windowStyle], textX + 16, rowY, 0, 95, 78, 24);
				}
			}
			else if (rewardKind[questIndex] == 1)
			{
				g.drawImageRegion(windowImages[windowStyle], textX + 16, rowY, 0, 72, 79, 24);
			}

			for (int row = 0; row < 3; row += 1)
			{
				int color = Renderer.rgb(240, 240, 232);

				FieldMap.drawText(g, questTexts[questIndex][row + 4], textX + 16, rowY + 24 + 4 + 12 + row * 30, color, 0, 20);
			}
		}
		else if ((quest.rarity == 2) && (selectedArea == 21))
		{
			// Area-21 rarity-2 quests show the food cost per member instead of reward rows.
			String count = Util.formatWide(foodCost[shownQuest]);
			String text = "エサ消費：魔物１体派遣につき<CY>" + count;

			FieldMap.drawText(g, text + "個<CN>", textX + 16, rowY + 24 + 4 + 12, Renderer.rgb(240, 240, 232), 0, 20);
		}
		else if (quest.trait != -1)
		{
			// Other quests with a trait show a label and the quest's name.
			g.drawImageRegion(windowImages[windowStyle], textX + 16, rowY, 0, 95, 78, 24);

			FieldMap.drawText(g, quest.name, textX + 224, rowY + 24 + 4 + 12, Renderer.rgb(240, 240, 232), 0, 17);
		}

		// Badges and banners for the front card, following the same rules as for the back card
		// above, inside the same clip.
		if ((sliding == false) || (slidePhase >= 2))
		{
			if (slideDirection > 0)
			{
				quest = ActorRegistry.quests[nextQuestIndex];
				flags = ActorRegistry.questFlags[area][quest.level];
				shownQuest = nextQuestIndex;
			}

			renderer.clipPath();

			if (quest.rarity == 2)
			{
				if (quest.specialId != -1)
				{
					g.drawImage(images[12], panelX + 200, panelY + 16);
				}
				else
				{
					g.drawImage(images[11], panelX + 200, panelY + 16);
				}
			}
			else if (quest.specialId != -1)
			{
				g.drawImage(images[8], panelX + 200, panelY + 16);
			}
			else if ((battleType == 0) && ((flags & 0x7F) == 1))
			{
				g.drawImage(images[9], panelX + 200, panelY + 16);
			}
			else if ((flags & 0x7F) == 0)
			{
				g.drawImage(images[10], panelX + 200, panelY + 16);
			}

			if ((flags & 0x80) != 0)
			{
				g.drawImageCentered(images[5], panelX + 167, panelY + 167);
			}

			if (!StageData.isFlagSet(2, selectedArea * 25 + quest.level) && !StageData.isFlagSet(3, quest.magicPower))
			{
				if ((quest.rarity == 1) && StageData.isFlagSet(6, quest.magicPower))
				{
					g.drawImageRegion(windowImages[windowStyle], panelX + 52, panelY + 64, 0, 0, 116, 48);
					g.drawImageRegionAligned(windowImages[windowStyle], panelX + 52 + 116, panelY + 64, 0, 0, 116, 48, 20, 1);

					g.drawImageRegion(ActorRegistry.commonImages[8], panelX + 52 + 6, panelY + 64 + 12, 408, 0, 24, 24);

					g.setFont(ActorRegistry.font.selectFont(12));

					g.setColor(Renderer.rgb(255, 255, 0));

					g.drawTextAligned("依頼関連クエスト", panelX + 52 + 12 + 116, panelY + 64 + 12, 17);
				}
				else if ((quest.rarity == 2) && (selectedArea == 21))
				{
					Renderer.rgb(255, 192, 0);

					drawGauge(g, panelX + 52, panelY + 64 + 184, gaugeMax[shownQuest], gaugeValue[shownQuest]);

					if (defeatCount[shownQuest] > 0)
					{
						g.drawImageRegion(windowImages[windowStyle], panelX + 52, panelY + 64 + 200, 0, 0, 116, 48);
						g.drawImageRegionAligned(windowImages[windowStyle], panelX + 52 + 116, panelY + 64 + 200, 0, 0, 116, 48, 20, 1);

						g.setFont(ActorRegistry.font.selectFont(12));

						g.setColor(Renderer.rgb(255, 255, 255));

						g.drawTextAligned(defeatCount[shownQuest] >= 999
								? "９９９回以上討伐！"
								: Util.formatWide(defeatCount[shownQuest]) + "回討伐！", panelX + 52 + 116, panelY + 64 + 12 + 200, 17);
					}
				}
			}
			else
			{
				g.drawImageRegion(windowImages[windowStyle], panelX + 52, panelY + 64, 0, 0, 116, 48);
				g.drawImageRegionAligned(windowImages[windowStyle], panelX + 52 + 116, panelY + 64, 0, 0, 116, 48, 20, 1);

				g.drawImageRegion(ActorRegistry.commonImages[8], panelX + 52 + 6, panelY + 64 + 12, 408, 0, 24, 24);

				g.setFont(ActorRegistry.font.selectFont(12));

				g.setColor(Renderer.rgb(255, 255, 0));

				g.drawTextAligned("依頼関連クエスト", panelX + 52 + 12 + 116, panelY + 64 + 12, 17);
			}

			renderer.restore();
		}

		// the page being turned away is drawn rotated
		if (sliding && (slidePhase >= 2))
		{
			// The turned page moves up as the larger corner drops: cornerA 464 gives shiftY -80,
			// cornerA 144 gives (144 - 464) * 2 - 80 = -720, and shiftX is a quarter of that,
			// signed by the button side.
			int shiftY;

			if (cornerA > cornerB)
			{
				shiftY = (cornerA - 464) * 2 - 80;
			}
			else
			{
				shiftY = (cornerB - 464) * 2 - 80;
			}

			int shiftX;
			int angle;

			if (Util.getButtonSideX() == 1)
			{
				shiftX = -shiftY / 4;
				angle = 25;
			}
			else
			{
				shiftX = shiftY / 4;
				angle = -25;
			}

			g.fillRectDirect(0, 0, 800, 480);

			renderer.clipPath();

			Canvas canvas = renderer.canvas;

			canvas.save();

			canvas.translate(shiftX, shiftY);

			// The rotation is 180 plus or minus 25 degrees about the card's bottom centre, so the
			// page hangs upside down and tilted; the frame uses the opposite flip and grey filter
			// 3, which is set back to 0 after.
			canvas.rotate(angle + 180, panelX + 167, panelY + 464);

			ServerUtil.applyGrayFilter(g, 3);

			g.drawImageAligned(images[frameImage], panelX, panelY, 20, mirrorFlip);

			ServerUtil.applyGrayFilter(g, 0);

			canvas.restore();
		}

		renderer.restore();

		g.fillRectDirect(0, 0, 800, 480);

		// The counter is 1-based: questIndex 0 of 5 quests shows 1/5.
		if (battleType == 0)
		{
			String s;

			s = "";
			s += "＜";
			s += questIndex + 1;

			s += "/";
			s += ActorRegistry.questCount;

			s += "＞";

			if ((ActorRegistry.questCount > 1) && (state != 10))
			{
				// Arrow frames cycle through rows 0, 32, 64, 96, 128, 96, 64, 32 as blinkTimer
				// runs 0..23; values of 160 and above fold back. Example: blinkTimer 16 gives 5 *
				// 32 = 160, folded to 96.
				int arrowY = blinkTimer / 3 % 8 * 32;

				if (arrowY >= 160)
				{
					arrowY = 96 - (arrowY - 160);
				}

				if (Util.getButtonSideX() == 1)
				{
					g.drawImageRegionAligned(images[arrowImage], panelX + 0, panelY + 464 - 32, 0, arrowY, 64, 32, 20, 1);
				}
				else
				{
					g.drawImageRegion(images[arrowImage], panelX + 334 - 64, panelY + 464 - 32, 0, arrowY, 64, 32);
				}
			}

			g.setColor(battleType == 0 ? Renderer.rgb(0, 0, 0) : Renderer.rgb(240, 240, 232));

			if (Util.getButtonSideX() == 1)
			{
				g.drawTextAligned(s, panelX + 72, panelY + 464 - 52, 17);
			}
			else
			{
				g.drawTextAligned(s, panelX + 334 - 72, panelY + 464 - 52, 17);
			}

			// Help box: message 13 with one quest, 14 with more.
			BattleCommands.fillFrame(g, textX, 396, 458, 84, Renderer.rgb(255, 255, 255));

			Util.drawLines(g, ActorRegistry.questCount == 1 ? "" + BattleCommands.getMessage(13) : "" + BattleCommands.getMessage(14), 2, textX + 16, 412);
		}
		else
		{
			// battleType 1 shows message 19 in two lines for state 7, else message 20 in three
			// lines.
			BattleCommands.fillFrame(g, textX, 396, 458, 84, Renderer.rgb(255, 255, 255));

			if (state == 7)
			{
				Util.drawLines(g, "" + BattleCommands.getMessage(19), 2, textX + 16, 412);
			}
			else
			{
				Util.drawLines(g, "" + BattleCommands.getMessage(20), 3, textX + 16, 412);
			}
		}
	}

	// moves empty slots (255) behind the filled ones
	private static void compactSlots(int[] types, int[] colors)
	{
		int idx2;

		// After each swap idx2 is set to -1, so the scan restarts from slot 0. Example: {255, 255,
		// 7} becomes {255, 7, 255}, then {7, 255, 255}; colours move with their types.
		for (idx2 = 0; idx2 < 2; idx2 += 1)
		{
			if ((types[idx2] == 255) && (types[idx2 + 1] != 255))
			{
				int swap;

				swap = types[idx2];
				types[idx2] = types[idx2 + 1];
				types[idx2 + 1] = swap;

				swap = colors[idx2];
				colors[idx2] = colors[idx2 + 1];
				colors[idx2 + 1] = swap;

				idx2 = -1;
			}
		}
	}

	/**
	 * Tests one character against the current quest's trait, with quest.skill as the entry count.
	 * trait 0 compares each itemIds entry with the character's four equipment slots; trait 1 needs
	 * a skillIds and skillLevels pair equal to the character's kind and index; trait 2 needs a
	 * skillFlags entry equal to baseLevel + 1. Any other trait returns false.
	 */
	public static boolean canEquip(Character ch)
	{
		boolean f;

		f = false;

		MonsterData quest;

		quest = ActorRegistry.quests[questIndex];

		if (quest.trait == 0)
		{
			int slot = 0;
			int i = 0;

			// slot is the inner counter: with skill 2 the order is item 0 against slots 0 to 3,
			// then item 1 against slots 0 to 3.
			while (i < quest.skill)
			{
				if (quest.itemIds[i] == ch.equipped[slot].getIndex())
				{
					return true;
				}

				slot += 1;
				if (slot >= 4)
				{
					i += 1;
					slot = 0;
				}
			}

			return f;
		}

		if (quest.trait == 1)
		{
			for (int i = 0; i < quest.skill; i += 1)
			{
				if ((quest.skillIds[i] == ch.kind) && (quest.skillLevels[i] == ch.index))
				{
					return true;
				}
			}

			return f;
		}

		if (quest.trait == 2)
		{
			for (int i = 0; i < quest.skill; i += 1)
			{
				if (quest.skillFlags[i] == ch.baseLevel + 1)
				{
					return true;
				}
			}

			return f;
		}

		return f;
	}

	/**
	 * Replaces the current portraits with those of questIndex. A slot loads only when both its ids
	 * are not -1 and both the image and the icon data arrive; otherwise both stay null.
	 */
	public static void reloadPortraits()
	{
		MonsterData quest;

		quest = ActorRegistry.quests[questIndex];

		for (int i = 0; i < 3; i += 1)
		{
			if (portraits[i] != null)
			{
				portraits[i].recycle();
				portraits[i] = null;
			}

			if (portraitIcons[i] != null)
			{
				portraitIcons[i].recycle();
				portraitIcons[i] = null;
			}

			if ((quest.resistances[i] != -1) && (quest.weaknesses[i] != -1))
			{
				ResourceLoader loader = ActorRegistry.resourceLoader;
				byte[] imgData;
				byte[] iconData;

				imgData = ServerUtil.loadMonsterImage(1, quest.resistances[i], quest.weaknesses[i]);
				iconData = ServerUtil.loadMonsterImage(2, quest.resistances[i], quest.weaknesses[i]);
				if ((imgData != null) && (iconData != null))
				{
					portraits[i] = Util.loadSprite(imgData);
					portraitIcons[i] = Util.loadSprite(iconData);
				}
			}
		}
	}

	/**
	 * Queues a state for update to apply; value 1 also resets the selection mode at once.
	 */
	public static void setMode(int value)
	{
		if (value == 1)
		{
			BattleCommands.setSelectionMode(1);
		}

		pendingState = value;
	}

	/**
	 * Variant of handleEvent for an equipment flow: area picks always use area 20, a member pick
	 * opens EquipMenu with menuType 3, and a slot row below 3 empties that slot and packs the
	 * rest.
	 */
	public static void handleEquipInput(int id, int value)
	{
		if (id == 10)
		{
			areaCursor = value;

			selectedArea = 20;
			portraitIndex = 0;

			if (areaStatus[selectedArea][0] + areaStatus[selectedArea][1] + areaStatus[selectedArea][2] + areaStatus[selectedArea][3] <= 0)
			{
				BattleCommands.messageArgs[0] = "";
				BattleCommands.messageArgs[0] += ActorRegistry.areaNames[selectedArea];

				BattleCommands.showMessage(BattleCommands.getMessage(15));
			}
			else
			{
				BattleCommands.openWindow(38, 11, 39);
			}
		}
		else if (id == 15)
		{
			// Nothing happens unless PartyData.equipUnlocked is set; members whose state is not 0
			// get the same messages as in handleEvent.
			if (PartyData.equipUnlocked != 0)
			{
				if (ActorRegistry.party[ActorRegistry.monsterOrder[value]].state != 0)
				{
					int i = battleType == 0 ? 7 : 23;

					BattleCommands.showMessage(BattleCommands.getMessage(ActorRegistry.party[ActorRegistry.monsterOrder[value]].state == 2 ? 33 : i));
				}
				else
				{
					BattleCommands.releaseMessages();

					byte[] data;

					data = ActorRegistry.loadFile("Message/EquipMessage.txt");
					if (data == null)
					{
						ActorRegistry.showError(ActorRegistry.errorMessages[0]);
					}
					else
					{
						BattleCommands.loadMessages(data);
						BattleCommands.setSubListeners(EquipMenu::handleCommand, EquipMenu::updateMenu, EquipMenu::handleAfterEquip, EquipMenu::handleSlotTap, EquipMenu::scrollSelection);

						EquipMenu.menuType = 3;

						EquipMenu.setPartyIndex(ActorRegistry.monsterOrder[value]);
						EquipMenu.selectedSlot = 0;

						BattleCommands.closeAll();
						BattleCommands.openWindow(104, 0, 0);
					}
				}
			}
		}
		else if (id == 14)
		{
			if (value < 3)
			{
				PartyData.typeTable[0][value] = 255;
				PartyData.colorTable[0][value] = 4;

				compactSlots(PartyData.typeTable[0], PartyData.colorTable[0]);
			}

			// The list is refreshed for any slot-window row, including the confirm row.
			equipNextMember();

			BattleCommands.setWindowFlag(15, false);
			BattleCommands.setWindowFlag(14, false);
		}
	}

	// picks the first quest of the area that is not yet cleared
	public static void selectNextCharacter()
	{
		MonsterData quest;
		int next;

		// Falls back to 0 when every quest has bit 0x80 or there are no quests.
		next = 0;

		for (int i = 0; i < ActorRegistry.questCount; i += 1)
		{
			quest = ActorRegistry.quests[i];

			if ((ActorRegistry.questFlags[selectedArea][quest.level] & 0x80) == 0)
			{
				next = i;

				break;
			}
		}

		questIndex = next;
		nextQuestIndex = next;
	}

	/**
	 * Message 15 leads to sort window 27.
	 */
	public static void onMessage(int msg)
	{
		if (msg == 15)
		{
			BattleCommands.openWindow(27, 0, 0);
		}
	}

	/**
	 * Handles the other window events, as the second listener load registers, keyed by window id.
	 * 10 leaves the screen, asking first when changes are pending; 12, 13, 21 and 1700 clear
	 * confirmed and run handleEvent's declining branch; 18 is ignored; the others return to an
	 * earlier window or to the card.
	 */
	public static void handleMessage(int msgId)
	{
		if (msgId == 10)
		{
			if (FieldMap.isRunning() == false)
			{
				// Leaving is blocked while FieldMap runs.
				if (pendingChanges > 0)
				{
					BattleCommands.openWindow(18, 35, 0);
				}
				else
				{
					BattleCommands.closeAll();
					cancelQuest();
				}
			}
		}
		else if (msgId == 38)
		{
			// Behaves like choosing row 1 of window 38.
			handleEvent(msgId, 1);
		}
		else if (msgId != 18)
		{
			if (msgId == 12)
			{
				BattleCommands.confirmed = false;
				handleEvent(msgId, 0);
			}
			else if (msgId == 13)
			{
				BattleCommands.confirmed = false;
				handleEvent(msgId, 0);
			}
			else if (msgId == 14)
			{
				enterPicker();
			}
			else if (msgId == 15)
			{
				// Multi-member quests restore the slots saved before the edit and reopen the list
				// and slot windows; a single-member quest with slot 0 filled reopens them; with
				// slot 0 empty the screen goes back to the card.
				if (ActorRegistry.quests[questIndex].grade > 1)
				{
					PartyData.typeTable[0][0] = savedParty[0];
					PartyData.typeTable[0][1] = savedParty[1];
					PartyData.typeTable[0][2] = savedParty[2];

					BattleCommands.closeAll();
					BattleCommands.openWindow(15, 36, 0);
					BattleCommands.openWindow(14, 0, 0);
					BattleCommands.setWindowValue(14, 7, slotIndex);

					equipNextMember();

					BattleCommands.setWindowFlag(14, false);
				}
				else if (PartyData.typeTable[0][0] != 255)
				{
					BattleCommands.closeAll();
					BattleCommands.openWindow(15, 36, 0);

					equipNextMember();

					BattleCommands.openWindow(14, 0, 0);
				}
				else
				{
					enterPicker();
				}
			}
			else if (msgId == 19)
			{
				// Closing the option window keeps the slot window's cursor and returns focus to
				// it.
				BattleCommands.closeWindow(19, 0, 0);

				BattleCommands.setWindowFlag(14, false);

				BattleCommands.restoreFocus();
			}
			else if (msgId == 21)
			{
				BattleCommands.confirmed = false;
				handleEvent(msgId, 0);
			}
			else if ((msgId == 24) || (msgId == 25))
			{
				BattleCommands.popWindow();
				BattleCommands.restoreFocus();

				BattleCommands.setWindowFlag(14, false);
			}
			else if (msgId == 1700)
			{
				BattleCommands.confirmed = false;
				handleEvent(msgId, 0);
			}
			else if (msgId == 27)
			{
				BattleCommands.popWindow();
				BattleCommands.restoreFocus();
			}
		}
	}

	/**
	 * Runs one frame and reports whether the screen handled it; it returns false only in state 8
	 * and in state 9 while InputState.isHeld(1048608).
	 */
	public static boolean update()
	{
		int result = 0;

		// Animations advance every frame, even while a dialog runs.
		for (int idx = 0; idx < 20; idx += 1)
		{
			areaAnims[idx].advance();
		}
		for (int idx = 0; idx < 2; idx += 1)
		{
			markerAnims[idx].advance();
		}

		// While DialogManager is busy, nothing else moves this frame.
		if (DialogManager.processState())
		{
			result = 1;
		}
		else
		{
			switch (effectPhase)
			{
				// Effect phases go 1 → 2 (open effect) → 3 (close effect) → 0. They advance only
				// while no scene load runs, so an effect queued next to DialogManager.begin waits
				// for that load to finish.
				case 1:
					openEffect.restart();
					openEffect.update();

					effectPhase = 2;
					break;
				case 2:
					openEffect.update();
					if (openEffect.finished)
					{
						closeEffect.restart();
						closeEffect.update();

						effectPhase = 3;

						// A queued state lands when the open effect ends, so it is already set
						// while the close effect plays; refreshWindowState runs when that effect
						// ends.
						if (pendingState != -1)
						{
							state = pendingState;
							pendingState = -1;

							slotIndex = 0;
						}
					}
					break;
				case 3:
					closeEffect.update();

					if (closeEffect.finished)
					{
						effectPhase = 0;

						refreshWindowState();
					}
					break;
				default:
					break;
			}

			if (effectPhase != 0)
			{
				result = 1;
			}
			else
			{
				// With no effect running, a queued state lands here and the labels follow it.
				if (pendingState != -1)
				{
					state = pendingState;
					pendingState = -1;

					slotIndex = 0;
					refreshWindowState();
				}

				if (BattleCommands.isActive())
				{
					BattleCommands.update();

					// Equivalent to busy or state not 3: the windows keep the frame unless they
					// are idle in state 3, which then runs its exit check below.
					if (BattleCommands.isBusy() || !BattleCommands.isBusy() && (state != 3))
					{
						return true;
					}
				}

				int current = state;
				int swipeAngle = Hud.getStatTwo();
				int swipeDistance = Hud.getStatThree();
				int nextKey;
				int prevKey;
				int nextAngleFrom;
				int nextAngleTo;
				int prevAngleFrom;
				int prevAngleTo;

				// The button side swaps which key and which 180-degree swipe range mean next and
				// previous.
				if (Util.getButtonSideX() == 1)
				{
					nextKey = 262208;
					prevKey = 65552;
					nextAngleFrom = -135;
					nextAngleTo = 45;
					prevAngleFrom = 45;
					prevAngleTo = 225;
				}
				else
				{
					nextKey = 65552;
					prevKey = 262208;
					nextAngleFrom = 135;
					nextAngleTo = 315;
					prevAngleFrom = -45;
					prevAngleTo = 135;
				}

				if (current != 0)
				{
					if (current == 1)
					{
						MonsterData quest;

						quest = ActorRegistry.quests[questIndex];

						// Wraps within 0..23, so the arrow cycle repeats every 24 frames.
						blinkTimer += 1;
						if (blinkTimer >= 24)
						{
							blinkTimer -= 24;
						}

						// Previous quest: a swipe of at least 25 in the previous range, the
						// previous key together with the Integer.MIN_VALUE input, or a request
						// left by the last turn.
						if (((swipeDistance >= 25) && GameHelper.isAngleBetween(swipeAngle, prevAngleFrom, prevAngleTo)) || (InputState.isTriggered(prevKey) && InputState.isTriggered(Integer.MIN_VALUE)) || (swipeRequest == 1))
						{
							// Wraps: questIndex 0 with 5 quests gives 4. With one quest the index
							// does not change and no turn starts.
							nextQuestIndex = (questIndex - 1 + ActorRegistry.questCount) % ActorRegistry.questCount;

							if (nextQuestIndex != questIndex)
							{
								ActorRegistry.playSound(27);

								Util.setLabels(0, 0);

								loadNextPortraits();

								// Turning back starts at phase 0 and counts up through 1, 2, 3 and
								// 5, skipping 4, until 6 ends it.
								slideDirection = 1;
								slidePhase = 0;
								blinkTimer = 0;

								swipeRequest = 0;
								state = 10;
							}
						}
						else if (((swipeDistance >= 25) && GameHelper.isAngleBetween(swipeAngle, nextAngleFrom, nextAngleTo)) || (InputState.isTriggered(nextKey) && InputState.isTriggered(Integer.MIN_VALUE)) || (swipeRequest == -1))
						{
							nextQuestIndex = (questIndex + 1) % ActorRegistry.questCount;

							if (nextQuestIndex != questIndex)
							{
								ActorRegistry.playSound(26);

								Util.setLabels(0, 0);

								loadNextPortraits();

								// Turning forward starts at 5 and counts down through 3, 2, 1 and
								// 0, skipping 4, until -1 ends it.
								slideDirection = -1;
								slidePhase = 5;
								blinkTimer = 0;

								swipeRequest = 0;
								state = 10;
							}
						}
						else if (InputState.isHeld(2097152))
						{
							// This held input returns to the area map.
							openMenu();
						}
						else if ((InputState.isHeld(4194304) || InputState.isHeld(1048608)) && ((ActorRegistry.questFlags[selectedArea][quest.level] & 0x80) == 0))
						{
							// Picking starts only for a quest without bit 0x80; a rarity-2 quest
							// is refused with message 35 while dispatch is locked.
							if (ActorRegistry.isDispatchLocked() && (quest.rarity == 2))
							{
								BattleCommands.showMessage(BattleCommands.getMessage(35));
							}
							else
							{
								// Slots and saved slots are cleared, followed by the same cost
								// rule and windows as handleEvent's window-12 confirm.
								savedParty[0] = 255;
								savedParty[1] = 255;
								savedParty[2] = 255;

								for (int slot = 0; slot < 3; slot += 1)
								{
									PartyData.typeTable[0][slot] = 255;
									PartyData.colorTable[0][slot] = 4;
								}

								memberCount = 0;
								pageIndex = 0;

								MonsterData entry = ActorRegistry.quests[questIndex];

								if (selectedArea == 21)
								{
									costPerMember = foodCost[questIndex];
								}
								else if (entry.gold != 0)
								{
									costPerMember = entry.gold;
								}
								else
								{
									costPerMember = RateTable.lookupRate(selectedArea, entry.maxHp);
								}

								if (battleType == 0)
								{
									state = 3;
								}
								else
								{
									state = 8;
								}

								ActorRegistry.refreshMonsterList();

								BattleCommands.setActiveCharacter(null);

								BattleCommands.setActor(ActorRegistry.party[ActorRegistry.monsterOrder[0]].character, 0);
								BattleCommands.closeAll();

								if (entry.grade > 1)
								{
									BattleCommands.openWindow(15, 36, 0);
									BattleCommands.openWindow(14, 0, 0);
									BattleCommands.setWindowValue(15, 7, -1);
									BattleCommands.setWindowValue(15, 26, 0);
								}
								else
								{
									BattleCommands.openWindow(16, 0, 0);
									BattleCommands.setPrompt(BattleCommands.getMessage(6));
									BattleCommands.setWindowValue(16, 7, -1);
									BattleCommands.setWindowValue(16, 26, 0);
								}
							}

							// Input is reset so the press that started picking does not reach the
							// new windows, which then get this frame.
							InputState.reset();

							if (BattleCommands.isActive())
							{
								BattleCommands.update();

								if (BattleCommands.isBusy() || !BattleCommands.isBusy() && (state != 3))
								{
									return true;
								}
							}
						}
					}
					else if (current == 2)
					{
						// State 2 only passes on to 3.
						state = 3;
					}
					else if (current == 3)
					{
						// Reached when the windows are idle in state 3: with members available,
						// stamina or extra tickets left and FieldMap not running, window 18 asks
						// before leaving; otherwise the screen exits to scene 2.
						if (!FieldMap.isRunning() && (ActorRegistry.getAvailableCount() > 0) && ((PartyData.stamina > 0) || (PartyData.extraTickets > 0)))
						{
							BattleCommands.openWindow(18, 35, 0);

							return true;
						}

						ActorRegistry.exitRequested = true;
						FieldMap.resetScreen();
						ActorRegistry.changeScene(2);
					}
					else if (current == 4)
					{
						// The reveal marks every flagged area open and rebuilds areaList with the
						// same rule as load.
						for (int area = 0; area < ActorRegistry.areaCount; area += 1)
						{
							if ((ActorRegistry.newAreaFlags & (1 << area)) != 0)
							{
								ActorRegistry.areaOpen[area] = 1;
							}
						}

						fadeLevel = 510;
						fadeStep = 0;

						areaListSize = 0;
						if ((areaStatus[21][1] != 0) || (areaStatus[21][3] != 0))
						{
							areaList[areaListSize] = 21;

							areaListSize += 1;
						}
						if ((areaStatus[22][0] != 0) || (areaStatus[22][2] != 0))
						{
							areaList[areaListSize] = 22;

							areaListSize += 1;
						}
						for (int area = 0; area < ActorRegistry.areaCount; area += 1)
						{
							if (ActorRegistry.areaOpen[area] != 0)
							{
								areaList[areaListSize] = area;

								areaListSize += 1;
							}
						}

						state = 5;
					}
					else if (current == 5)
					{
						// new areas blink twice, then fade out
						if (fadeStep >= 4)
						{
							// Trace from 510 in steps of 17: down to 119, up to 255, down to 119,
							// up to 255, then down to -255 over 30 frames, when the flags are
							// cleared and saved and the area window opens; draw shows negative
							// values as 0.
							if (fadeLevel <= -255)
							{
								ActorRegistry.newAreaFlags = 0;
								ActorRegistry.saveData(3);

								fadeLevel = 0;
								state = 0;

								BattleCommands.openWindow(10, 0, 0);
							}
							else
							{
								fadeLevel -= 17;
							}
						}
						else if ((fadeStep & 1) == 0)
						{
							if (fadeLevel <= 128)
							{
								fadeStep += 1;
							}
							else
							{
								fadeLevel -= 17;
							}
						}
						else if (fadeLevel >= 255)
						{
							fadeStep += 1;
						}
						else
						{
							fadeLevel += 17;
						}
					}
					else if (current == 6)
					{
						// Queues state 7 through setMode, so it lands on the next frame.
						setMode(7);
					}
					else if (current == 7)
					{
						MonsterData[] questList = ActorRegistry.quests;

						// battleType 1 card: this held input goes to state 8 through enterSelect,
						// and the confirm inputs start picking like state 1, without the bit 0x80
						// check.
						if (InputState.isHeld(2097152))
						{
							enterSelect();
						}
						else if (InputState.isHeld(4194304) || InputState.isHeld(1048608))
						{
							savedParty[0] = 255;
							savedParty[1] = 255;
							savedParty[2] = 255;

							for (int slot = 0; slot < 3; slot += 1)
							{
								PartyData.typeTable[0][slot] = 255;
								PartyData.colorTable[0][slot] = 4;
							}

							memberCount = 0;
							pageIndex = 0;

							MonsterData entry = ActorRegistry.quests[questIndex];

							if (selectedArea == 21)
							{
								costPerMember = foodCost[questIndex];
							}
							else if (entry.gold != 0)
							{
								costPerMember = entry.gold;
							}
							else
							{
								costPerMember = RateTable.lookupRate(selectedArea, entry.maxHp);
							}

							if (battleType == 0)
							{
								state = 3;
							}
							else
							{
								state = 8;
							}

							ActorRegistry.refreshMonsterList();

							BattleCommands.setActiveCharacter(null);

							BattleCommands.setActor(ActorRegistry.party[ActorRegistry.monsterOrder[0]].character, 0);
							BattleCommands.closeAll();

							if (entry.grade > 1)
							{
								BattleCommands.openWindow(15, 36, 0);
								BattleCommands.openWindow(14, 0, 0);
								BattleCommands.setWindowValue(15, 7, -1);
								BattleCommands.setWindowValue(15, 26, 0);
							}
							else
							{
								BattleCommands.openWindow(16, 0, 0);
								BattleCommands.setPrompt(BattleCommands.getMessage(6));
								BattleCommands.setWindowValue(16, 7, -1);
								BattleCommands.setWindowValue(16, 26, 0);
							}

							InputState.reset();

							if (BattleCommands.isActive())
							{
								BattleCommands.update();

								if (BattleCommands.isBusy() || !BattleCommands.isBusy() && (state != 8))
								{
									return true;
								}
							}
						}
					}
					else
					{
						if (current == 8)
						{
							// State 8 leaves the frame unhandled.
							return result != 0;
						}

						if (current == 9)
						{
							if (InputState.isHeld(1048608))
							{
								return result != 0;
							}
						}
						else if (current == 10)
						{
							// page turn animation, phase 4 is skipped
							slidePhase += slideDirection;
							// Example: turning forward from 5, phase 4 becomes 3 at once; turning
							// back from 3, it becomes 5.
							if (slidePhase == 4)
							{
								slidePhase += slideDirection;
							}

							if (((swipeDistance >= 25) && GameHelper.isAngleBetween(swipeAngle, prevAngleFrom, prevAngleTo)) || (InputState.isTriggered(prevKey) && InputState.isTriggered(Integer.MIN_VALUE)))
							{
								swipeRequest = 1;
							}

							if (((swipeDistance >= 25) && GameHelper.isAngleBetween(swipeAngle, nextAngleFrom, nextAngleTo)) || (InputState.isTriggered(nextKey) && InputState.isTriggered(Integer.MIN_VALUE)))
							{
								swipeRequest = -1;
							}

							// A swipe during the turn pushes the phase out of range, so the turn
							// finishes this frame; the request stays set for state 1.
							if (swipeRequest != 0)
							{
								if (slideDirection < 0)
								{
									slidePhase = -1;
								}
								else
								{
									slidePhase = 6;
								}
							}

							// Finishing: the next quest becomes current, its labels follow bit
							// 0x80, the old portraits are recycled and the next ones moved over,
							// and the state returns to 1.
							if ((slidePhase < 0) || (slidePhase > 5))
							{
								portraitIndex = 0;

								questIndex = nextQuestIndex;
								MonsterData quest = ActorRegistry.quests[questIndex];

								if ((ActorRegistry.questFlags[selectedArea][quest.level] & 0x80) != 0)
								{
									Util.setLabels(3, 0);
								}
								else
								{
									Util.setLabels(3, 4);
								}

								for (int slot = 0; slot < 3; slot += 1)
								{
									if (portraits[slot] != null)
									{
										portraits[slot].recycle();
										portraits[slot] = null;
									}

									if (portraitIcons[slot] != null)
									{
										portraitIcons[slot].recycle();
										portraitIcons[slot] = null;
									}

									portraits[slot] = nextPortraits[slot];
									portraitIcons[slot] = nextPortraitIcons[slot];

									nextPortraits[slot] = null;
									nextPortraitIcons[slot] = null;
								}

								slideDirection = 0;
								state = 1;
							}
						}
					}
				}

				result = 1;
			}
		}

		return result != 0;
	}

	/**
	 * Resets member window 15's values and actor, then moves the actor to the first free member at
	 * or after the start of the list's current page. Page values are 1-based with 1024 rows each,
	 * so page value 3 starts at row 2048, and 0 starts at row 0. A free member has state 0 and
	 * sits in no slot; if none is found, the actor stays on monsterOrder[0].
	 */
	public static void equipNextMember()
	{
		BattleCommands.setWindowValue(15, 7, -1);
		BattleCommands.setWindowValue(15, 26, 0);

		BattleCommands.setActiveCharacter(null);

		BattleCommands.setActor(ActorRegistry.party[ActorRegistry.monsterOrder[0]].character, 0);

		int page;
		int start;
		int idx;

		page = BattleCommands.getWindowValue(15, 10);
		if (page > 0)
		{
			page -= 1;
			start = page * 1024;
		}
		else
		{
			start = 0;
		}

		// first free member from the current page on
		idx = 0;
		for (; start < ActorRegistry.monsterCount; start += 1)
		{
			idx = ActorRegistry.monsterOrder[start];

			if ((ActorRegistry.party[idx].state == 0) && (PartyData.typeTable[0][0] != idx) && (PartyData.typeTable[0][1] != idx) && (PartyData.typeTable[0][2] != idx))
			{
				break;
			}
		}

		if (start < ActorRegistry.monsterCount)
		{
			BattleCommands.setWindowValue(15, 7, -1);
			BattleCommands.setWindowValue(15, 26, 0);

			BattleCommands.setActiveCharacter(null);

			// The row within the page is start % 1024.
			BattleCommands.setActor(ActorRegistry.party[idx].character, start % 1024);
		}
	}

	/**
	 * True when the area's column-1 counter is above 0.
	 */
	public static boolean hasFlag1(int index)
	{
		return areaStatus[index][1] > 0;
	}

	/**
	 * Returns images[3], loaded from gifpack entry 3.
	 */
	public static Sprite getIconTexture()
	{
		return images[3];
	}

	public static boolean hasFlag2(int index)
	{
		return areaStatus[index][2] > 0;
	}

	/**
	 * Sets the labels for the state: states 1 and 7 get (3, 0) when the quest has bit 0x80 and (3,
	 * 4) otherwise; state 3 and states 4 and above get (0, 0); other states keep theirs.
	 */
	private static void refreshWindowState()
	{
		int current = state;

		if (current != 0)
		{
			if ((current != 1) && (current != 7))
			{
				if ((current == 3) || (current >= 4))
				{
					Util.setLabels(0, 0);
				}
			}
			else
			{
				MonsterData quest;

				quest = ActorRegistry.quests[questIndex];
				if ((ActorRegistry.questFlags[selectedArea][quest.level] & 0x80) != 0)
				{
					Util.setLabels(3, 0);
				}
				else
				{
					Util.setLabels(3, 4);
				}
			}
		}
	}

	public static boolean hasFlag3(int index)
	{
		return areaStatus[index][3] > 0;
	}

	/**
	 * Returns to the area map with the cursor restored from areaCursor. Example: 5 restores page
	 * 1, row 5.
	 */
	private static void openMenu()
	{
		BattleCommands.closeAll();

		BattleCommands.openWindow(10, 0, 0);
		BattleCommands.setWindowValue(10, 10, areaCursor / 1024 + 1);
		BattleCommands.setWindowValue(10, 7, areaCursor % 1024);

		BattleCommands.setWindowFlag(10, false);
		BattleCommands.setWindowFlag(22, false);

		state = 0;
	}

	/**
	 * Leaves the screen: state -1, screen reset, scene 2 and an exit request.
	 */
	private static void cancelQuest()
	{
		state = -1;

		FieldMap.resetScreen();
		ActorRegistry.changeScene(2);

		ActorRegistry.exitRequested = true;
	}

	/**
	 * Back to the card: state 1 for battleType 0, 7 for battleType 1.
	 */
	private static void enterPicker()
	{
		BattleCommands.setSelectionMode(1);

		if (battleType == 0)
		{
			state = 1;
		}
		else
		{
			state = 7;
		}

		refreshWindowState();

		BattleCommands.closeAll();
	}

	/**
	 * Goes to state 8 with all windows closed.
	 */
	private static void enterSelect()
	{
		state = 8;

		refreshWindowState();

		BattleCommands.closeAll();
	}

	/** The member list's rows: the names of the monsters in monsterOrder. */
	private static String[] memberRows()
	{
		String[] rows = new String[ActorRegistry.monsterCount];

		for (int i = 0; i < rows.length; i += 1)
		{
			rows[i] = ActorRegistry.party[ActorRegistry.monsterOrder[i]].text;
		}

		return rows;
	}

	/** The slot window's rows (14): each slot's member by name ("-" when empty), then the confirm entry. */
	private static String[] slotRows()
	{
		String[] rows = new String[4];

		for (int i = 0; i < 3; i += 1)
		{
			rows[i] = PartyData.typeTable[0][i] == 255 ? "-" : "" + ActorRegistry.party[PartyData.typeTable[0][i]].text;
		}
		rows[3] = "OK";

		return rows;
	}

	/** The team window's rows (17): the members compactSlots packed in slots 0..memberCount-1. */
	private static String[] teamRows()
	{
		// Reads the first memberCount slots, so slots must be packed and memberCount current
		// before window 17 opens.
		String[] rows = new String[memberCount];

		for (int i = 0; i < memberCount; i += 1)
		{
			rows[i] = "" + ActorRegistry.party[PartyData.typeTable[0][i]].text;
		}

		return rows;
	}

	/**
	 * Same loading as reloadPortraits, for nextQuestIndex into the next arrays; it is called as a
	 * turn starts so that draw has both cards.
	 */
	private static void loadNextPortraits()
	{
		MonsterData quest;

		quest = ActorRegistry.quests[nextQuestIndex];
		for (int i = 0; i < 3; i += 1)
		{
			if (nextPortraits[i] != null)
			{
				nextPortraits[i].recycle();
				nextPortraits[i] = null;
			}

			if (nextPortraitIcons[i] != null)
			{
				nextPortraitIcons[i].recycle();
				nextPortraitIcons[i] = null;
			}

			if ((quest.resistances[i] != -1) && (quest.weaknesses[i] != -1))
			{
				ResourceLoader loader = ActorRegistry.resourceLoader;
				byte[] imgData;
				byte[] iconData;

				imgData = ServerUtil.loadMonsterImage(1, quest.resistances[i], quest.weaknesses[i]);
				iconData = ServerUtil.loadMonsterImage(2, quest.resistances[i], quest.weaknesses[i]);
				if ((imgData != null) && (iconData != null))
				{
					nextPortraits[i] = Util.loadSprite(imgData);
					nextPortraitIcons[i] = Util.loadSprite(iconData);
				}
			}
		}
	}
}
