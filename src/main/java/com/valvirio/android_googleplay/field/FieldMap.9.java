package com.valvirio.android_googleplay.field;

import app.game.Sprite;
import app.cache.AnimatedSprite;
import app.cache.Cursor;
import app.cache.ResultTable;

final class FieldMap
{
	private static int			objectCount;
	private static byte[][]		objectData;
	private static int			moveTimer;
	private static int			moveCounter;
	private static int			active;
	private static int			screenId;
	private static int			actionArg;
	private static int			activeSlot;
	private static int			phase;
	public static int			flagBits;
	private static ResultTable[]	chipSets;	
    public static int			activeEntity;
	public static int			activeSubIndex;
	public static int			lastIndex;
	private static int			chapter;
	private static int[]		animFrames2	= { 0, 2, 3 };
	private static int[]		dirDx		= { 0, 0, 1, -1 };
	private static int[]		dirDy		= { 1, -1, 0, 0 };
	private static int	[]stepTable=    {7, 5, 3, 2, 1};
	public static int	[]flagsBuffer=new int [4];	
	private static int[][]		actorStates;		
	private static int[][]		actorFlags;		
	private static int[]		actorIds;
	private static AnimatedSprite[]	slotSprites;	
	private static AnimatedSprite[]	layerImagesB;	
	private static int[]		queuedKinds;	
	private static Cursor[][]	blockChips;	
	private static int[][]		channelSlots;		
	private static Sprite[]		tileImages;
	private static byte[][]		chipBytes;
	private static byte[][]		chipPalettes;
	public static int			messageIndex;
	public static String[]		messageLines;
	public static String[][]	messagePages;

	private static void activateObject(int entity)
	{
		activeEntity = entity;
		activeSubIndex = 0;
		// Keeps running script steps while activeEntity is not -1. Any screenId other than -1 ends
		// the loop and clears the active entity.
		while (activeEntity != -1) {
			runScript();
			if (screenId != -1) {
				activeEntity = -1;
				break;
			}
		}
	}

	private static void stopMode()
	{
		active = 0;
		activeEntity = -1;
	}

	// Indices from 29 up refer to reserve slots, which must hold a member in state 2;
	// lower indices must be empty or in state 0.
	private static boolean isUsable(int index)
	{
		boolean usable = true;
		if (index >= 29) {
			int member = Util.getReserveIndices()[index - 29];
			if (member == 255 || Util.getParty()[member] == null || Util.getParty()[member].state != 2) {
				usable = false;
			}
		} else if (index >= 0 && index < Util.getPartySize()) {
			if (Util.getParty()[index] != null && Util.getParty()[index].state != 0) {
				usable = false;
			}
		} else {
			usable = false;
		}

		return usable;
	}

	private static void refreshSlots()
	{
		for (int slot = 0; slot < 32; ++slot) {
			// Slots with bit 0x2000000 of word 21 set do not animate. placeSlot clears that bit
			// when it assigns a sequence.
			if ((actorStates[slot][0] != -1) && (actorStates[slot][1] != -1) && ((actorStates[slot][21] & 0x2000000) == 0)) {
				// Every slot has a paired sprite at slot + 32, and both advance together.
				slotSprites[slot].advance();
				slotSprites[slot + 32].advance();
			}
		}

	}

	private static void placeSlot(int slot)
	{
		if (actorStates[slot][1] != -1) {
			slotSprites[slot].setSequence(actorStates[slot][6]);
			// The paired sprite plays the sequence 9 above the main one, so sequence 4 pairs with
			// 13.
			slotSprites[slot + 32].setSequence(actorStates[slot][6] + 9);
			actorStates[slot][21] &= 0xfdffffff;
		}

	}

	/**
	 * Searches the 32 slots in order and returns -1 when no slot holds the id.
	 */
	private static int findActorIndex(int actorId)
	{
		int slot = 0;

		while (true) {
			if (slot >= 32) {
				slot = -1;
				break;
			}

			if (actorStates[slot][0] == actorId) {
				break;
			}

			++slot;
		}

		return slot;
	}

	private static void clearMessage()
	{
		int released = 0;

		int slot;
		for (slot = 0; slot < 32; ++slot) {
			actorFlags[slot][0] = -1;
			layerImagesB[slot] = null;
		}

		for (slot = 0; slot < 32; ++slot) {
			actorStates[slot][1] = -1;
			slotSprites[slot].reset();
			slotSprites[slot + 32].reset();
		}

		for (; released < 32; ++released) {
			releaseSlot(released + 0);
			actorIds[released] = -1;
		}

		if (tileImages[38] != null) {
			tileImages[38].recycle();
			tileImages[38] = null;
		}

		// If the read returns null, tile 38 stays null.
		byte[] iconData = ActorRegistry.readAsset("Field/data/emo_icon_00.png");
		if (iconData != null) {
			tileImages[38] = Util.createImage(iconData);
		}

	}

	private static void resetCursor()
	{
		activeSlot = -1;
		phase = 0;
		moveTimer = 0;
		moveCounter = 0;
	}

	private static void releaseSlot(int slot)
	{
		if (tileImages[slot] != null) {
			tileImages[slot].recycle();
			tileImages[slot] = null;
		}

		chipBytes[slot] = null;
		chipPalettes[slot] = null;
	}

	private static void updateChannels()
	{
		for (int channel = 0; channel < 16; ++channel) {
			if (chipSets[channel].enabled) {
				for (int chip = 0; chip < 2; ++chip) {
					int actor = channelSlots[channel][chip + 2];
					if (actor != -1) {
						blockChips[channel][chip].setPosition(actorStates[actor][24] + actorStates[actor][12],
								actorStates[actor][25] + actorStates[actor][13]);
					}
				}

				boolean wasFinished = chipSets[channel].finished;
				chipSets[channel].update();
				// This runs only when finished flips during this update. A nonzero word 4 restarts
				// the channel, and a pending screen 55 tied to this channel is cleared.
				if (wasFinished != chipSets[channel].finished) {
					if (channelSlots[channel][4] != 0) {
						chipSets[channel].restart();
					}

					if (screenId == 55 && channel == actionArg) {
						screenId = -1;
					}
				}
			}
		}

	}

	private static boolean tryStartQueued()
	{
		// The first pass takes kinds with nothing queued and a count above 0. The second takes
		// kinds with one queued and a count above 1. If neither matches, this returns false.
		boolean started = true;

		int kind;
		for (kind = 0; kind < 6; ++kind) {
			if (queuedKinds[kind] == 0 && CharacterTraits.itemFlagsCopy[kind] > 0) {
				setCursorPos(kind);
				return started;
			}
		}

		for (kind = 0; kind < 6; ++kind) {
			if (queuedKinds[kind] == 1 && CharacterTraits.itemFlagsCopy[kind] > 1) {
				setCursorPos(kind);
				return started;
			}
		}

		return false;
	}

	private static void updateSlotFlags()
	{
		for (int index = 0; index < objectCount; ++index) {
			byte[] object = objectData[index];
			if (object[5] == 0) {
				int[] state = actorStates[findActorIndex(object[0])];
				if (isObjectVisible(object)) {
					state[21] |= 0x1000000;
				} else {
					state[21] &= 0xfeffffff;
				}
			}
		}

	}

	private static boolean isIdleState()
	{
		boolean idle = false;
		switch (chapter) {
		// Listed chapters set idle and fall into the shared return; all others return false.
		case 0:
		case 1:
		case 11:
		case 18:
		case 25:
			idle = true;
		default:
			return idle;
		}
	}
}
