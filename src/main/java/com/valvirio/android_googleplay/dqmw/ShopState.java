/*
 * Runs the visit and shop menus: numbered menu ids from BattleCommands are routed to queueEvent,
 * which handles backing out of a menu, and to handleEvent, which handles the row that was picked.
 * Each open method first calls loadVisitMessage, which resets the shared static state and
 * registers the listeners and name lists before the root menu is pushed. When an action needs a
 * free slot and none is left, its id and row are stored in pendingCode and pendingOption. The 1931
 * dialog then resumes that action. updateState is the per-frame driver. It runs the typed-ID
 * prompt and the numbered steps that start a battle, send its server request and finish the visit.
 */
package com.valvirio.android_googleplay.dqmw;

import app.game.ByteUtils;
import com.valvirio.android_googleplay.field.GameHelper;
import com.valvirio.android_googleplay.field.PartyData;
import com.valvirio.android_googleplay.field.ServerUtil;
import app.game.GameView;
import app.game.InputState;
import app.game.MathUtil;
import com.valvirio.android_googleplay.field.DialogManager;
import com.valvirio.android_googleplay.field.ActorRegistry;
import com.valvirio.android_googleplay.field.BattleCommands;
import com.valvirio.android_googleplay.field.BattleController;
import com.valvirio.android_googleplay.field.BitUtil;
import com.valvirio.android_googleplay.field.DuelFlowController;
import com.valvirio.android_googleplay.field.PartyRecord;
import com.valvirio.android_googleplay.field.StateDecoder;

public final class ShopState
{
	/**
	 * An action that was stopped for want of a free slot is stored here, so handleEvent 1931 can
	 * replay it after the slot dialog is answered.
	 */
	public static int pendingCode;
	public static int pendingOption;
	/**
	 * Set when a root menu (1900, 1906 or 1914) is backed out of. While it is set, updateState's
	 * default branch clears the pending commands instead of reporting that the frame was used.
	 */
	public static boolean addPositiveOnly;
	/**
	 * Drives updateState: 0 is idle, 1 waits for the scene opened from 1906, 2 waits after
	 * DuelFlowController.tryStart succeeded, and 3 to 5 wait on the server requests.
	 */
	public static int step;
	public static int menuIndex;
	public static int entityId;
	public static int itemId;
	public static int registerIndex;
	public static int pageIndex;
	public static String menuText;
	public static int selectedSlot;
	public static int registerId;
	public static boolean menuPending;
	public static int addIndex;
	public static String partyPlayerText;
	public static int inputId;
	/**
	 * Set when an entry is confirmed outside battle, and cleared by openVisitMenu.
	 */
	public static boolean statusFlag;
	/**
	 * The typed-ID prompt runs in two phases. pendingPrompt opens the dialog once no commands are
	 * pending, and needRestart handles the answer once the dialog has closed.
	 */
	public static boolean needRestart;
	public static boolean pendingPrompt;

	/**
	 * Five entries per table. clearSlots nulls the arrays and decoders but leaves trophyNumList
	 * and the two count tables as they are.
	 */
	public static byte[][] trophyDataList = new byte[5][];
	public static byte[][][] trophyItemLists = new byte[5][5][];
	public static int[] trophyNumList = new int[5];
	public static int[][] trophyItemNumList = new int[5][5];
	public static StateDecoder[] entityEventDecoders = new StateDecoder[5];
	public static int[] trophyItemCnt = new int[5];
	public static StateDecoder listItemDecoder = new StateDecoder();
	public static int[] optionValues = new int[4];
	// Up to three ids; -1 marks a free entry
	public static int[] registeredIds = new int[3];
	// The visit's own records: the day the visit list was last set, the sprinkle point's key and
	// stamp, the user the last visit lookup found, the user whose save is fetched, and counts.
	public static int tempCount;
	public static int sprinkleKey;
	public static int sprinkleStamp;
	public static int visitedNuid;
	public static String visitedName;
	public static int currentId;
	public static int[] counters = new int[2];
	// Set when the sprinkle points were changed, for the field's flag check.
	public static boolean pendingRefresh;

	public static void enterVisit()
	{
		BattleCommands.clearAll();
		Util.setLabels(0, 0);
	}

	/**
	 * The caller's index is capped at 4. Outside battle it is first shifted up by one, so n = 2
	 * gives 2 in battle and 3 outside, while n = 4 gives 4 in both cases.
	 */
	public static void openVisitMenu(final int n)
	{
		loadVisitMessage();
		statusFlag = false;
		if (ActorRegistry.inBattle)
		{
			ShopState.menuIndex = MathUtil.min(n, 4);
		}
		else
		{
			ShopState.menuIndex = MathUtil.min(n + 1, 4);
		}
		BattleCommands.pushCommand(1906, 0, 0);
	}

	/**
	 * Like the other open methods, this reloads the message file and re-registers the listeners
	 * before pushing its root menu id.
	 */
	public static void openMainMenu()
	{
		loadVisitMessage();
		BattleCommands.pushCommand(1900, 0, 0);
	}

	public static void openCommandMenu()
	{
		loadVisitMessage();
		BattleCommands.pushCommand(1914, 0, 0);
	}

	public static void openPageMenu()
	{
		loadVisitMessage();
		menuPending = false;
		BattleCommands.pushCommand(1924, 0, 0);
	}

	/**
	 * All five entries receive the same value, PartyData.getSlotValue(3).
	 */
	public static void initTrophyNums()
	{
		for (int i = 0; i < 5; ++i)
		{
			trophyNumList[i] = PartyData.getSlotValue(3);
		}
	}

	/**
	 * -1 marks a free entry. In every mode except 1, scene 39 is requested so the change is picked
	 * up.
	 */
	public static void clearRegisteredIds()
	{
		for (int i = 0; i < 3; ++i)
		{
			registeredIds[i] = -1;
		}
		if (ActorRegistry.getMode() != 1)
		{
			ActorRegistry.requestScene(39);
		}
	}

	/**
	 * Handles backing out of a menu. A sub-menu re-pushes its parent and passes the row that
	 * opened it (for example 1904 was opened from row 1 of 1900, 1903 from row 2 and 1902 from row
	 * 3). The confirmation dialogs are sent to handleEvent as their "no" row.
	 */
	public static void queueEvent(final int n)
	{
		switch (n)
		{
			case 1900:
				addPositiveOnly = true;
				break;
			case 1903:
				BattleCommands.clearPending();
				BattleCommands.pushCommand(1900, 0, 0);
				BattleCommands.scheduleNext(1900, 7, 2);
				BattleCommands.setActive(1900, false);
				break;
			case 1904:
				BattleCommands.clearPending();
				BattleCommands.pushCommand(1900, 0, 0);
				BattleCommands.scheduleNext(1900, 7, 1);
				BattleCommands.setActive(1900, false);
				break;
			case 1902:
				BattleCommands.clearPending();
				BattleCommands.pushCommand(1900, 0, 0);
				BattleCommands.scheduleNext(1900, 7, 3);
				BattleCommands.setActive(1900, false);
				break;
			case 1906:
				addPositiveOnly = true;
				break;
			case 1907:
				BattleCommands.clearPending();
				BattleCommands.pushCommand(1906, 0, 0);
				break;
			case 1910:
				BattleCommands.clearPending();
				BattleCommands.pushCommand(1906, 0, 0);
				BattleCommands.scheduleNext(1906, 7, 1);
				BattleCommands.setActive(1906, false);
				break;
			case 1924:
				BattleCommands.clearPending();
				break;
			case 1931:
				handleEvent(n, 1);
				break;
			case 1905:
			case 1920:
			case 1921:
			case 1925:
			case 1926:
			case 1927:
				// With confirmed cleared, each of these handlers takes its declined branch.
				BattleCommands.confirmed = false;
				handleEvent(n, 0);
				break;
			case 1914:
				addPositiveOnly = true;
				break;
			case 1918:
				BattleCommands.clearPending();
				BattleCommands.pushCommand(1914, 0, 0);
				BattleCommands.scheduleNext(1914, 7, 1);
				BattleCommands.setActive(1914, false);
				break;
			case 1922:
				BattleCommands.clearPending();
				BattleCommands.pushCommand(1914, 0, 0);
				BattleCommands.scheduleNext(1914, 7, 2);
				BattleCommands.setActive(1914, false);
				break;
			case 1915:
				BattleCommands.clearPending();
				BattleCommands.pushCommand(1914, 0, 0);
				break;
			case 2101:
				BattleCommands.flush();
				BattleCommands.reset();
				Util.setLabels(35, 0);
				break;
			case 2104:
				handleEvent(n, 1);
				break;
		}
	}

	/**
	 * n is the menu id and n2 the picked row. Most branches either push the next menu or open a
	 * scene, and any that need a free slot go through the 1931 gate first.
	 */
	public static void handleEvent(final int n, final int n2)
	{
		switch (n)
		{
			case 1900:
				if (n2 == 0)
				{
					// Slot gate. With no slots left and a positive BitUtil count, the action is
					// stored and dialog 1931 is offered; with a zero count, message 3 is shown
					// instead.
					if (PartyData.maxSlots <= 0)
					{
						if (BitUtil.getCount(1) > 0)
						{
							pendingCode = n;
							pendingOption = n2;
							BattleCommands.pushCommand(1931, 1966, 0);
						}
						else
						{
							BattleCommands.showMessage(BattleCommands.messageId(3));
						}
					}
					else
					{
						BattleCommands.pushCommand(1926, 1964, 0);
						BattleCommands.scheduleNext(1926, 7, 1);
					}
				}
				else if (n2 == 1)
				{
					BattleCommands.clearPending();
					BattleCommands.pushCommand(1904, 0, 0);
				}
				else if (n2 == 2)
				{
					BattleCommands.clearPending();
					BattleCommands.pushCommand(1903, 0, 0);
				}
				else if (n2 == 3)
				{
					if (PartyData.maxSlots <= 0)
					{
						if (BitUtil.getCount(1) > 0)
						{
							pendingCode = n;
							pendingOption = n2;
							BattleCommands.pushCommand(1931, 1966, 0);
						}
						else
						{
							BattleCommands.showMessage(BattleCommands.messageId(3));
						}
					}
					else
					{
						BattleCommands.pushCommand(1902, 0, 0);
						BattleCommands.showMessage(BattleCommands.messageId(5));
					}
				}
				else if (n2 == 4)
				{
					// Row 4 behaves like backing out of the root menu.
					queueEvent(n);
				}
				break;
			case 1926:
				if (BattleCommands.confirmed)
				{
					DialogManager.setScene(242);
				}
				else
				{
					BattleCommands.flush();
					BattleCommands.reset();
					BattleCommands.setActive(1903, false);
					BattleCommands.setActive(1900, false);
				}
				break;
			case 1927:
				if (BattleCommands.confirmed)
				{
					if (ActorRegistry.inBattle)
					{
						DialogManager.setScene(233);
					}
					else
					{
						statusFlag = true;
						BattleCommands.clearPending();
					}
				}
				else
				{
					BattleCommands.flush();
					BattleCommands.reset();
					BattleCommands.setActive(1903, false);
					BattleCommands.setActive(1904, false);
					BattleCommands.setActive(1900, false);
					BattleCommands.setActive(1906, false);
				}
				break;
			case 1902:
				entityId = BattleCommands.getSelection(1902);
				inputId = entityId;
				// Picking the same id as PartyData.selectedKind stops with message 7 instead of
				// continuing.
				if (entityId == PartyData.selectedKind)
				{
					Util.setLabels(35, 0);
					BattleCommands.flush();
					BattleCommands.showMessage(BattleCommands.messageId(7));
				}
				else
				{
					BattleCommands.pushCommand(1953, 0, 0);
					DialogManager.setScene(241);
				}
				break;
			case 1903:
				if (PartyData.upperBound > 0)
				{
					if (PartyData.maxSlots <= 0)
					{
						if (BitUtil.getCount(1) > 0)
						{
							pendingCode = n;
							pendingOption = n2;
							BattleCommands.pushCommand(1931, 1966, 0);
						}
						else
						{
							BattleCommands.showMessage(BattleCommands.messageId(3));
						}
					}
					else
					{
						// The picked row becomes menuIndex, and the entry's id is read from the
						// first bytes of that row's colorBytes record.
						menuIndex = n2;
						entityId = ByteUtils.readInt(PartyData.colorBytes[menuIndex], 0);
						BattleCommands.pushCommand(1905, 1955, 0);
					}
				}
				break;
			case 1904:
				if (PartyData.stepLimit > 0)
				{
					if (PartyData.maxSlots <= 0)
					{
						if (BitUtil.getCount(1) > 0)
						{
							pendingCode = n;
							pendingOption = n2;
							BattleCommands.pushCommand(1931, 1966, 0);
						}
						else
						{
							BattleCommands.showMessage(BattleCommands.messageId(3));
						}
					}
					else
					{
						menuIndex = n2;
						entityId = ByteUtils.readInt(PartyData.typeBytes[n2], 0);
						BattleCommands.pushCommand(1905, 1952, 0);
					}
				}
				break;
			case 1905:
				if (BattleCommands.confirmed)
				{
					// An id that is already in registeredIds gets the extra 1927 confirmation
					// first.
					if (isInSlotList(entityId))
					{
						BattleCommands.flush();
						BattleCommands.pushCommand(1927, 1965, 0);
						BattleCommands.scheduleNext(1927, 7, 1);
					}
					else if (ActorRegistry.inBattle)
					{
						DialogManager.setScene(233);
					}
					else
					{
						statusFlag = true;
						BattleCommands.clearPending();
					}
				}
				else
				{
					BattleCommands.flush();
					BattleCommands.reset();
					BattleCommands.setActive(1903, false);
					BattleCommands.setActive(1904, false);
					BattleCommands.setActive(1900, false);
					BattleCommands.setActive(1906, false);
				}
				break;
			case 1906:
				if (n2 == 0)
				{
					// These rows use the menuIndex that openVisitMenu computed.
					entityId = ByteUtils.readInt(PartyData.colorBytes[menuIndex], 0);
					Util.setLabels(3, 0);
					DialogManager.setScene(230);
				}
				else if (n2 == 1)
				{
					entityId = ByteUtils.readInt(PartyData.colorBytes[menuIndex], 0);
					Util.setLabels(3, 0);
					DialogManager.setScene(231);
				}
				else if (n2 == 2)
				{
					if (PartyData.maxSlots <= 0)
					{
						if (BitUtil.getCount(1) > 0)
						{
							pendingCode = n;
							pendingOption = n2;
							BattleCommands.pushCommand(1931, 1966, 0);
						}
						else
						{
							BattleCommands.showMessage(BattleCommands.messageId(3));
						}
					}
					else
					{
						entityId = ByteUtils.readInt(PartyData.colorBytes[menuIndex], 0);
						BattleCommands.pushCommand(1905, 1955, 0);
					}
				}
				else if (n2 == 3)
				{
					if (ActorRegistry.inBattle)
					{
						// A party of one member shows message 40 and a party of two shows message
						// 41. Any other count continues.
						if (ActorRegistry.partyRecord.countMembers() == 1)
						{
							BattleCommands.showMessage(BattleCommands.messageId(40));
						}
						else if (ActorRegistry.partyRecord.countMembers() == 2)
						{
							BattleCommands.showMessage(BattleCommands.messageId(41));
						}
						else
						{
							DuelFlowController.isDuelMode = false;
							DuelFlowController.currentIndex = menuIndex;
							DuelFlowController.playerId = ByteUtils.readInt(PartyData.colorBytes[menuIndex], 0);
							if (PartyData.selectedKind == DuelFlowController.playerId)
							{
								BattleCommands.showMessage(BattleCommands.messageId(7));
							}
							else if (ActorRegistry.slots4.slotIds[DuelFlowController.currentIndex] == DuelFlowController.playerId)
							{
								DuelFlowController.selectedEntry = ActorRegistry.slots4.slotHeaders[DuelFlowController.currentIndex];
								DuelFlowController.selectedDetail = ActorRegistry.slots4.slotBodies[DuelFlowController.currentIndex];
								BattleCommands.pushCommand(2101, 2152, 0);
							}
							else
							{
								BattleCommands.pushCommand(1953, 0, 0);
								Util.setLabels(0, 0);
								DialogManager.setScene(376);
								step = 1;
							}
						}
					}
					else
					{
						BattleCommands.showMessage(BattleCommands.messageId(42));
					}
				}
				else
				{
					BattleCommands.clearPending();
				}
				break;
			case 1914:
				if (n2 == 0)
				{
					BattleCommands.clearPending();
					BattleCommands.pushCommand(1915, 1916, 1917);
					Util.setLabels(3, 0);
				}
				else if (n2 == 1)
				{
					BattleCommands.clearPending();
					BattleCommands.pushCommand(1918, 0, 0);
					Util.setLabels(3, 0);
				}
				else if (n2 == 2)
				{
					// Scans the stepLimit entries in typeBytes for the selected kind. A match
					// shows message 13 with that entry's name, decoded from byte 22 using the
					// length at byte 21, and stops there.
					int n3 = 0;
					while (n3 < PartyData.stepLimit)
					{
						final byte[] array = PartyData.typeBytes[n3];
						if (ByteUtils.readInt(array, 0) == PartyData.selectedKind)
						{
							BattleCommands.messageArgs[0] = "";
							BattleCommands.messageArgs[0] = ServerUtil.decodeSjis(array, 22, ByteUtils.readUnsignedByte(array, 21));
							BattleCommands.showMessage(BattleCommands.messageId(13));
							return;
						}
						++n3;
					}
					// With fewer than five entries, 1920 adds a new one. With five, 1921 leads to
					// 1922, where one entry is picked for replacement.
					if (PartyData.stepLimit < 5)
					{
						BattleCommands.pushCommand(1920, 1956, 0);
					}
					else
					{
						BattleCommands.pushCommand(1921, 1959, 0);
					}
				}
				else
				{
					BattleCommands.clearPending();
				}
				break;
			case 1920:
				if (BattleCommands.confirmed)
				{
					itemId = PartyData.selectedKind;
					// -1 means the entry is added. The 1923 branch stores the replaced entry's id
					// here instead.
					registerIndex = -1;
					BattleCommands.flush();
					BattleCommands.pushCommand(1958, 0, 0);
					DialogManager.setScene(235);
				}
				else
				{
					BattleCommands.flush();
					BattleCommands.reset();
					BattleCommands.setActive(1914, false);
				}
				break;
			case 1921:
				if (BattleCommands.confirmed)
				{
					BattleCommands.clearPending();
					BattleCommands.pushCommand(1922, 0, 0);
				}
				else
				{
					BattleCommands.flush();
					BattleCommands.reset();
					BattleCommands.setActive(1914, false);
				}
				break;
			case 1922:
				pageIndex = n2;
				BattleCommands.pushCommand(1923, 1960, 0);
				BattleCommands.scheduleNext(1923, 7, 1);
				break;
			case 1923:
				if (BattleCommands.confirmed)
				{
					itemId = PartyData.selectedKind;
					registerIndex = ByteUtils.readInt(PartyData.typeBytes[pageIndex], 0);
					BattleCommands.clearPending();
					BattleCommands.pushCommand(1958, 0, 0);
					DialogManager.setScene(236);
				}
				else
				{
					BattleCommands.flush();
					BattleCommands.reset();
					BattleCommands.setActive(1922, false);
				}
				break;
			case 1924:
				selectedSlot = n2;
				BattleCommands.clearPending();
				Util.setLabels(0, 0);
				if (ActorRegistry.inBattle)
				{
					DialogManager.setScene(238);
				}
				else
				{
					DialogManager.setScene(239);
				}
				break;
			case 1925:
				if (BattleCommands.confirmed)
				{
					// Restores the id typed at the prompt, which inputId kept while entityId may
					// have changed.
					entityId = inputId;
					if (isInSlotList(entityId))
					{
						BattleCommands.flush();
						BattleCommands.pushCommand(1927, 1965, 0);
						BattleCommands.scheduleNext(1927, 7, 1);
					}
					else
					{
						DialogManager.setScene(240);
					}
				}
				else
				{
					BattleCommands.flush();
					BattleCommands.pushCommand(1902, 0, 0);
					// Declining reopens the ID list, passing entityId.
					BattleCommands.scheduleNext(1902, 7, entityId);
					BattleCommands.showMessage(BattleCommands.messageId(5));
				}
				break;
			case 1931:
				// Row 0 sets maxSlots to 3 and replays the stored action without the slot gate.
				// Any other row only resets the labels that belong to the stored menu.
				BattleCommands.popCommand(1931, 1966, 0);
				BattleCommands.reset();
				if (n2 == 0)
				{
					PartyData.maxSlots = 3;
					ActorRegistry.requestScene(39);
					GameHelper.update();
					// Resume the action that was waiting for a free slot
					switch (pendingCode)
					{
						case 1900:
							BattleCommands.setActive(1901, false);
							if (pendingOption == 0)
							{
								BattleCommands.pushCommand(1926, 1964, 0);
								BattleCommands.scheduleNext(1926, 7, 1);
							}
							else if (pendingOption == 3)
							{
								BattleCommands.pushCommand(1902, 0, 0);
								BattleCommands.showMessage(BattleCommands.messageId(5));
							}
							break;
						case 1903:
							if (PartyData.upperBound > 0)
							{
								menuIndex = pendingOption;
								entityId = ByteUtils.readInt(PartyData.colorBytes[menuIndex], 0);
								BattleCommands.pushCommand(1905, 1955, 0);
							}
							break;
						case 1904:
							if (PartyData.stepLimit > 0)
							{
								menuIndex = pendingOption;
								entityId = ByteUtils.readInt(PartyData.typeBytes[pendingOption], 0);
								BattleCommands.pushCommand(1905, 1952, 0);
							}
							break;
						case 1906:
							BattleCommands.setActive(1901, false);
							if (pendingOption == 2)
							{
								entityId = ByteUtils.readInt(PartyData.colorBytes[menuIndex], 0);
								BattleCommands.pushCommand(1905, 1955, 0);
							}
							break;
					}
				}
				else
				{
					switch (pendingCode)
					{
						case 1900:
							Util.setLabels(35, 0);
							break;
						case 1903:
							Util.setLabels(3, 0);
							break;
						case 1904:
							Util.setLabels(3, 0);
							break;
						case 1906:
							Util.setLabels(35, 0);
							break;
					}
				}
				break;
			case 2101:
				if (n2 == 0)
				{
					// Row 0 turns the auto flag on and any other row turns it off, before the
					// start confirmation 2104 is pushed.
					DuelFlowController.autoFlag = true;
				}
				else
				{
					DuelFlowController.autoFlag = false;
				}
				BattleCommands.pushCommand(2104, 2102, 2155);
				break;
			case 2104:
				if (n2 == 0)
				{
					// If the start fails, the first error message scene is requested. If it
					// succeeds, step 2 runs on the next frames.
					if (!DuelFlowController.tryStart())
					{
						ActorRegistry.requestScene(ActorRegistry.errorMessages[0]);
					}
					else
					{
						step = 2;
					}
				}
				else
				{
					BattleCommands.flush();
					BattleCommands.reset();
				}
				break;
		}
	}

	/**
	 * Returns false while the ID dialog is still open, when step 3 to 5 finish, and when nothing
	 * is waiting. It returns true while steps 1 to 5 are running, or while commands wait and
	 * addPositiveOnly is unset.
	 */
	public static boolean updateState()
	{
		boolean b = false;
		final PartyRecord party = ActorRegistry.partyRecord;
		if (needRestart)
		{
			// The answer is handled only after the dialog closes. An empty answer cancels the
			// flow, a number is passed to the 1902 list, and any other text passes 0.
			if (GameView.pendingDialog1)
			{
				return b;
			}
			InputState.reset();
			if (GameView.dialogMessage == null || GameView.dialogMessage.equals(""))
			{
				BattleCommands.flush();
				BattleCommands.reset();
				Util.setLabels(35, 0);
			}
			else
			{
				try
				{
					BattleCommands.scheduleNext(1902, 7, Integer.parseInt(GameView.dialogMessage));
				}
				catch (final NumberFormatException ex)
				{
					BattleCommands.scheduleNext(1902, 7, 0);
				}
				handleEvent(1902, 0);
			}
			needRestart = false;
		}
		// Waits until no commands are pending, then opens the text dialog and arms needRestart so
		// the answer is read on a later frame.
		if (pendingPrompt && !BattleCommands.hasPending())
		{
			Util.setLabels(0, 0);
			GameView.dialogMessage = "";
			GameView.pendingDialog1 = true;
			GameView.touchCount = 0;
			GameView.pauseCount = 0;
			GameView.soundMuted = true;
			GameView.dialogTitle = "ID\u5165\u529b";
			needRestart = true;
			pendingPrompt = false;
		}
		switch (step)
		{
			case 1:
				if (!DialogManager.processState())
				{
					DialogManager.releaseButtons();
					BattleCommands.flush();
					BattleCommands.reset();
					// Result 4 ends with message 43. A negative index, or a slot whose id has
					// changed meanwhile, ends with message 6. Otherwise 2101 opens with the slot's
					// cached data.
					if (DialogManager.getResult() == 4)
					{
						Util.setLabels(35, 0);
						BattleCommands.showMessage(BattleCommands.messageId(43));
						step = 0;
						b = true;
						break;
					}
					if (DuelFlowController.currentIndex < 0)
					{
						Util.setLabels(35, 0);
						BattleCommands.showMessage(BattleCommands.messageId(6));
						step = 0;
						b = true;
						break;
					}
					if (ActorRegistry.slots4.slotIds[DuelFlowController.currentIndex] != DuelFlowController.playerId)
					{
						Util.setLabels(35, 0);
						BattleCommands.showMessage(BattleCommands.messageId(6));
						step = 0;
						b = true;
						break;
					}
					DuelFlowController.selectedEntry = ActorRegistry.slots4.slotHeaders[DuelFlowController.currentIndex];
					DuelFlowController.selectedDetail = ActorRegistry.slots4.slotBodies[DuelFlowController.currentIndex];
					BattleCommands.pushCommand(2101, 2152, 0);
					step = 0;
					b = true;
					break;
				}
				b = true;
				break;
			case 2:
				if (!DialogManager.processState())
				{
					DialogManager.releaseButtons();
					DuelFlowController.packetBuffer = null;
					BattleController.selectedCount = 0;
					// Party entries equal to 255 are skipped, so selectedCount ends up between 0
					// and 3.
					for (int i = 0; i < 3; ++i)
					{
						if (party.partyIds[i] != 255)
						{
							BattleController.selectedCardIds[BattleController.selectedCount] = party.partyIds[i];
							BattleController.selectedCardSlots[BattleController.selectedCount] = party.partyLevels[i];
							++BattleController.selectedCount;
						}
					}
					BattleController.randomSeed = Util.randomRange(0, 2147483646);
					BattleController.maxTurnsA = 0;
					ActorRegistry.slots4.setSlotId(DuelFlowController.currentIndex, -1);
					ActorRegistry.updateAll();
					party.applyToGameState();
					if (DuelFlowController.autoFlag)
					{
						BattleController.specialRate = 1;
					}
					else
					{
						BattleController.specialRate = 0;
					}
					BattleController.startBattle(ActorRegistry.battle.buildBattleData(9, 0), 0);
					final int status = Util.readRecordByte(34);
					BattleController.copyIdTable(BattleController.otherCount);
					DuelFlowController.requestUrl = "uid=" + ServerUtil.getDeviceKey() + "&osver=" + ServerUtil.getOsVersion() + "&modelid=" + ServerUtil.getDeviceModel() + "&binid=" + ServerUtil.getSecondaryKey() + "&appver=" + ServerUtil.getSessionId() + "&gp=" + 1 + ServerUtil.buildStatsQuery();
					DuelFlowController.requestUrl = DuelFlowController.requestUrl + "&bgid=";
					// bgid is -1 only when the record byte equals 2. Every other value sends 99.
					if (status == 0)
					{
						DuelFlowController.requestUrl = DuelFlowController.requestUrl + "99";
					}
					else if (status == 2)
					{
						DuelFlowController.requestUrl = DuelFlowController.requestUrl + "-1";
					}
					else
					{
						DuelFlowController.requestUrl = DuelFlowController.requestUrl + "99";
					}
					// Builds id1 to id4, each a comma list of otherCount values. With otherCount
					// 3, for example, it gives "&id1=a,b,c"; with 0 it gives "&id1=".
					for (int j = 0; j < 4; ++j)
					{
						String string = "&id" + (j + 1);
						String str = string + "=";
						for (int k = 0; k < BattleController.otherCount; ++k)
						{
							str += BattleController.idTable[j][k];
							if (k != BattleController.otherCount - 1)
							{
								str += ",";
							}
						}
						DuelFlowController.requestUrl = DuelFlowController.requestUrl + str;
					}
					DuelFlowController.requestUrl = DuelFlowController.requestUrl + "&fid=-1";
					DuelFlowController.requestUrl = DuelFlowController.requestUrl + "&otheruid=";
					DuelFlowController.requestUrl = DuelFlowController.requestUrl + BattleController.opponentUid;
					DialogManager.setScene(62);
					// The request is built and parsed here, and step 3 then waits for the scene
					// set just above to finish.
					BattleController.parseBattleData(ServerUtil.buildBattleRequest(DuelFlowController.requestUrl, DuelFlowController.selectedEntry.toBytes(), 0, 5), 0);
					step = 3;
					b = true;
					break;
				}
				b = true;
				break;
			case 3:
			case 4:
			case 5:
				if (!DialogManager.processState())
				{
					DialogManager.releaseButtons();
					// With no bits left, the visit ends: the result is set to -1 and the flow
					// moves to scene 5. The low 12 bits are requested before bits 12 to 23.
					if (BattleController.fidMask == 0)
					{
						ActorRegistry.setResult(-1);
						BattleCommands.clearPending();
						enterVisit();
						ActorRegistry.changeScene(5);
						break;
					}
					if ((BattleController.fidMask & 0xFFF) != 0x0)
					{
						BattleController.sendFidRequest(0);
						step = 4;
					}
					else if ((BattleController.fidMask & 0xFFF000) != 0x0)
					{
						BattleController.sendFidRequest(1);
						step = 5;
					}
					b = true;
					break;
				}
				b = true;
				break;
			default:
				// The default branch covers step 0, the plain menu state.
				if (BattleCommands.isWaiting())
				{
					if (addPositiveOnly)
					{
						BattleCommands.clearPending();
						break;
					}
					b = true;
					break;
				}
				break;
		}
		return b;
	}

	public static void tick()
	{
	}

	/**
	 * The scan stops at the first entry equal to n or at the first free one, whichever comes
	 * first. So a full list leaves n out, and scene 39 is requested only when n is stored.
	 */
	public static void addRegisteredId(final int n)
	{
		for (int i = 0; i < 3 && registeredIds[i] != n; ++i)
		{
			if (registeredIds[i] == -1)
			{
				registeredIds[i] = n;
				ActorRegistry.requestScene(39);
				break;
			}
		}
	}

	/**
	 * Only the references are cleared. trophyNumList, trophyItemNumList and trophyItemCnt keep
	 * their values.
	 */
	public static void clearSlots()
	{
		for (int i = 0; i < 5; ++i)
		{
			entityEventDecoders[i] = null;
			trophyDataList[i] = null;
		}
		for (int j = 0; j < 5; ++j)
		{
			for (int k = 0; k < 5; ++k)
			{
				trophyItemLists[j][k] = null;
			}
		}
	}

	public static void clearItems()
	{
		listItemDecoder.releaseEntries();
	}

	/**
	 * Linear scan of the three entries. Because free entries hold -1, passing -1 matches whenever
	 * any entry is free.
	 */
	private static boolean isInSlotList(final int n)
	{
		int n2 = 0;
		for (int i = 0; i < 3; ++i)
		{
			if (registeredIds[i] == n)
			{
				n2 = 1;
				break;
			}
		}
		return n2 != 0;
	}

	/** The names in the first count records (a user's: the name's length at byte 21, the name at 22). */
	private static String[] names(byte[][] records, int count)
	{
		// One row per record, so count must not exceed records.length.
		String[] rows = new String[count];
		for (int i = 0; i < count; ++i)
		{
			rows[i] = ServerUtil.decodeSjis(records[i], 22, ByteUtils.readUnsignedByte(records[i], 21));
		}
		return rows;
	}

	private static String[] heartRows()
	{
		// One row for each chosenTypes value; for example {2, 5} gives "Heart type 2" and "Heart
		// type 5".
		String[] rows = new String[PartyData.chosenTypes.length];
		for (int i = 0; i < rows.length; ++i)
		{
			rows[i] = "Heart type " + PartyData.chosenTypes[i];
		}
		return rows;
	}

	/**
	 * Returns true only when the message file was read. Otherwise the error scene is requested and
	 * no state, listener or list is changed.
	 */
	private static boolean loadVisitMessage()
	{
		boolean b = false;
		final byte[] file = ActorRegistry.readFile("Message/VisitMessage.txt");
		if (file == null)
		{
			ActorRegistry.requestScene(ActorRegistry.errorMessages[0]);
		}
		else
		{
			// The reset runs on every open, so a flow that was left half-done (a step, a prompt or
			// a stored pick) does not carry into the next menu.
			menuIndex = 0;
			entityId = -1;
			itemId = -1;
			registerIndex = -1;
			addPositiveOnly = false;
			step = 0;
			needRestart = false;
			pendingPrompt = false;
			BattleCommands.loadMessage(file);
			// a pick on the ID window (1902) asks for the ID (updateState's prompt), whose answer picks it
			BattleCommands.setListeners((id, value) -> { if (id == 1902) pendingPrompt = true; else handleEvent(id, value); },
					ShopState::queueEvent, null, null, null);
			// the lists by name: the recent visitors (1903), the favourites (1904, and 1922 to
			// replace one), and the sprinkle's slots, the heart types chosenTypes holds (1924)
			BattleCommands.setList(1903, () -> names(PartyData.colorBytes, PartyData.upperBound), null);
			BattleCommands.setList(1904, () -> names(PartyData.typeBytes, PartyData.stepLimit), null);
			BattleCommands.setList(1922, () -> names(PartyData.typeBytes, PartyData.stepLimit), null);
			BattleCommands.setList(1924, ShopState::heartRows, null);
			// Reached only when the file was read and every listener and list was registered.
			b = true;
		}
		return b;
	}
}
