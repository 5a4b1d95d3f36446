/*
 * Runs a character-creation screen as a frame-driven state machine. Each update first runs the
 * entry actions of a pending nextState, which then becomes category, and then handles input for
 * that category; draw paints the same category from the shared static fields. The player picks one
 * of two sets (chapterIndex), then a variant for each of four part rows, previewed by paired
 * animated actors. The player then types a character name and a town name, which are checked and
 * confirmed before the choices are written into PartyData and the scene is changed. Touch buttons
 * are built lazily by draw and disposed by update on each transition. loadData must run before the
 * first update, and release frees the sprites and actors afterwards.
 */
package com.valvirio.android_googleplay.field;

import app.game.GameView;
import com.valvirio.android_googleplay.dqmw.Util;
import app.game.InputState;
import app.game.Painter;
import app.game.Sprite;
import app.billing.Widget;
import app.cache.AnimatedSprite;
import com.a.game.Renderer;

final class CharacterMakeScene
{
	/**
	 * Variant numbers passed to Util.loadSpriteSet in state 1, two per actor pair: the even entry
	 * is for part 0 and the odd entry for part 1, for the six pairs in order.
	 */
	private static int[]					slotOffsets =
	{
		2, 0, 0, 0, 4, 0, 3, 0, 6, 0, 7, 0
	};

	/**
	 * (x, y) positions of the six actor pairs shown in state 1. Pairs 0 to 2 belong to
	 * chapterIndex 0 and pairs 3 to 5 to chapterIndex 1, matching how layoutSprites splits them.
	 */
	private static int[]					slotPositions =
	{
		0xFC, 0xEC,
		0xC0, 0x110,
		0x138, 0x110,
		0x21C, 0xEC,
		0x1E0, 0x110,
		0x258, 0x110,
	};

	/**
	 * Number of options per part row, indexed by selectedSlot 0 to 3. It sizes the item grid, its
	 * button array and the wrap-around in state 3.
	 */
	private static int[]					itemCounts =
	{
		3, 8, 3, 5
	};

	/**
	 * Animation sequence for each of the four preview actor pairs in state 2. The odd actor of
	 * each pair uses the same value plus 9.
	 */
	private static int[]					rowOffsets =
	{
		4, 6, 5, 7
	};

	/**
	 * Message ids of the four part-row labels drawn by drawSlotList.
	 */
	private static final int[]				labelIds =
	{
		15, 16, 17, 18
	};

	/**
	 * Message ids of the two dialog buttons. Index 0 is the option that handleSelection reports as
	 * 0.
	 */
	private static final int[]				buttonLabelIds =
	{
		27, 28
	};

	/**
	 * Chosen option per part row, zero-based. The modulo in state 3 keeps it below that row's
	 * itemCounts entry.
	 */
	private static int[]					selections = new int[4];

	/**
	 * Decoded sprite sheets. Slots 0 and 1 hold the preview parts, and from slot 2 up each holds
	 * one grid item in state 3.
	 */
	private static Sprite[]					sprites = new Sprite[12];

	/**
	 * Actors are used in pairs: each even actor is loaded and the next odd one copies it and plays
	 * the same sequence plus 9. Slots 0 to 7 are the preview, and from 8 up the grid items.
	 */
	private static AnimatedSprite[]			actors = new AnimatedSprite[24];

	/**
	 * Raw sprite entries indexed chapterIndex * 6 + option * 2 + part, so chapter 0 uses entries 0
	 * to 5 and chapter 1 uses 6 to 11.
	 */
	private static byte[][]					spriteData = new byte[12][];

	/**
	 * State to enter on the next update, or -1 when none is pending. Draw creates and handles
	 * buttons only while it is -1.
	 */
	private static int						nextState;

	public static String					characterName;

	public static String					townName;

	public static byte[]					pendingData;

	private static int						chapterIndex;

	/**
	 * Current state, copied from nextState once its entry actions have run.
	 */
	private static int						category;

	/**
	 * How many actors, counted from the start of the actors array, update advances and draw
	 * paints.
	 */
	private static int						actorCount;

	/**
	 * 0 hides the nameplate, 1 shows it, and 2 also blinks a cursor on it.
	 */
	private static int						overlayMode;

	/**
	 * Frame counter. The cursor shows while its low four bits are 7 to 15, so setting it to 7 on a
	 * move shows the cursor at once.
	 */
	private static int						blinkTimer;

	/**
	 * Highlighted option, 0 or 1, in the yes/no dialogs.
	 */
	private static int						selectedSide;

	/**
	 * Button-side choice in state 100, seeded from Util.getButtonSideX in loadData.
	 */
	private static int						selectedEntry;

	/**
	 * Row of the part list in state 2, from 0 to 4. Rows 0 to 3 open the grid for that part, and
	 * row 4 goes to the confirmation.
	 */
	private static int						selectedSlot;

	private static boolean					dialogShown;

	/**
	 * Prompt text shown on entering states 5 and 9. It is set before the transition so that a
	 * rejection reason can be shown as the prompt.
	 */
	private static String					message;

	/**
	 * Touch buttons of the current screen. The array is null after each transition, and draw sizes
	 * it for the state it builds.
	 */
	private static TouchSceneHolder[]		menuItems	= null;

	private static String					tempText;

	private static String					tempValue;

	/**
	 * Touched cell index, read and reset to -1 by the confirm handlers. A negative value means no
	 * cell was touched, and the confirm is ignored.
	 */
	public static int						pendingSelection	= -1;

	public static boolean					busy				= false;

	/**
	 * When set along with a touch, the touched cell only becomes the highlight and is not
	 * confirmed.
	 */
	public static boolean					cancelRequested		= false;

	// Returns the chosen option, 1 when cancelled (if allowed), or -1 while undecided.
	private static int handleSelection(boolean allowCancel)
	{
		int result = -1;
		// On a touch confirm, the highlight first moves to the touched option and every button's
		// pressed state is reset; unless cancelRequested was set, the option is also confirmed at
		// once. Example: highlight 0, touch option 1 gives selectedSide 1 and result 1.
		if (InputState.isHeld(1048608))
		{
			boolean cancelled = cancelRequested;
			int sel = pendingSelection;
			cancelRequested = false;
			pendingSelection = -1;
			if (sel < 0)
				return -1;
			if (selectedSide != sel)
			{
				selectedSide = sel;
				if (menuItems != null)
				{
					for (int i = 0; i < menuItems.length; i++)
					{
						if (menuItems[i] != null)
							menuItems[i].scene.reset();
					}
				}
			}
			if (cancelled)
				return -1;
			// Reverses the setMode(1) made on entering the dialog states.
			ActorRegistry.setMode(0);
			result = selectedSide;
			if (menuItems != null)
			{
				for (int i = 0; i < menuItems.length; i++)
				{
					if (menuItems[i] != null)
					{
						menuItems[i].dispose();
						menuItems[i] = null;
					}
				}
				menuItems = null;
			}
		}
		else if (InputState.isHeld(2097152))
		{
			// When cancelling is not allowed the input is ignored and the dialog stays open.
			if (allowCancel)
			{
				ActorRegistry.setMode(0);
				// Cancel reports 1, the same value as the second option, so callers treat it as
				// that answer.
				result = 1;
				if (menuItems != null)
				{
					for (int i = 0; i < menuItems.length; i++)
					{
						if (menuItems[i] != null)
						{
							menuItems[i].dispose();
							menuItems[i] = null;
						}
					}
					menuItems = null;
				}
			}
		}
		else if (InputState.isTriggered(655620))
		{
			// Any move input flips between the two options, 0 and 1.
			blinkTimer = 7;
			selectedSide ^= 1;
		}
		// Hides the dialog buttons once an answer exists; the caller picks the next state.
		if (result != -1)
			dialogShown = false;
		return result;
	}

	/**
	 * Builds one touch button over a cell, inset 4 px on the left and top and 8 px narrower, with
	 * bounds and hit area equal. The payload records the cell index and is set as the widget's
	 * owner. Example: index 1 at (12, 288, 128, 60) gives a button at (16, 292) sized 120 x 60.
	 */
	private static TouchSceneHolder createMenuItem(int index, int x, int y, int w, int h)
	{
		TouchPayload payload = new TouchPayload();
		payload.cellIndex = index;
		payload.value = 20;
		TouchSceneHolder holder = new TouchSceneHolder();
		Widget panel = holder.scene;
		panel.setBounds(x + 4, y + 4, w - 8, h);
		panel.setHitRect(x + 4, y + 4, w - 8, h);
		panel.setLayer(Renderer.argb(255, 255, 255, 96));
		panel.setPressedLayer(Renderer.argb(255, 255, 255, 48));
		panel.setDisabledColor(Renderer.rgb(152, 152, 144));
		panel.setLabel(null);
		panel.setColor(Renderer.rgb(240, 240, 232));
		panel.setFlag(1, true);
		panel.setFlag(4, true);
		panel.setFlag(32, false);
		panel.setListener(new TouchSceneListener());
		panel.setOwner(payload);
		return holder;
	}

	/**
	 * Resets the scene for a new character: new animations for all 24 actors, every selection at
	 * 0, empty names, and state 0 as the next state. If the message file fails to load, it sets an
	 * error and returns before the state fields are reset.
	 */
	public static void loadData()
	{
		pendingData = null;
		for (int i = 0; i < 24; i++)
		{
			actors[i] = Util.loadPlayerAnimation();
		}
		selectedEntry = Util.getButtonSideX();
		chapterIndex = 0;
		for (int i = 0; i < 4; i++)
			selections[i] = 0;
		characterName = "";
		townName = "";
		byte[] data = ActorRegistry.loadFile("Message/CharacterMake.txt");
		if (data == null)
		{
			ActorRegistry.setErrorMessage(ActorRegistry.errorMessages[0]);
			return;
		}
		// The messages loaded here are the ones BattleCommands.getMessage reads throughout the
		// scene.
		BattleCommands.loadMessages(data);
		blinkTimer = 7;
		actorCount = 0;
		dialogShown = false;
		nextState = 0;
	}

	/**
	 * Paints the current category from shared state. It changes no state except creating missing
	 * buttons while no transition is pending.
	 */
	public static void draw(Painter p)
	{
		int dx = 0;
		if (dialogShown)
		{
			if (Util.getButtonSideX() == 1)
				dx = BattleCommands.mirrorX(12, 88);
			else
				dx = 12;
			BattleCommands.drawButton(p, dx + 4, 0x180, 0x50, 0x50, false);
			BattleCommands.drawButton(p, dx + 4, 0x11C, 0x50, 0x50, false);
		}
		if (category == 3)
		{
			int baseX;
			if (Util.getButtonSideX() == 1)
				baseX = 0x2B4;
			else
				baseX = 12;
			int maxItems = itemCounts[selectedSlot] - 1;
			for (int i = maxItems; i >= 0; i--)
			{
				int col = i / 4;
				int row = i % 4;
				if (Util.getButtonSideX() == 1)
				{
					BattleCommands.drawButton(p, baseX - col * 96 + 4, row * 80 + 44 + 4, 80 + 8, 80 - 8, false);
				}
				else
				{
					BattleCommands.drawButton(p, col * 96 + baseX + 4, row * 80 + 44 + 4, 80 + 8, 80 - 8, false);
				}
			}
		}

		int bgX = 0;
		if (Util.getButtonSideX() == 1)
			bgX = 0x294;
		else
			bgX = 12;
		// Fills the 800 x 480 screen black; x 400, used for the title below, is its centre.
		int bgColor = Renderer.rgb(0, 0, 0);
		p.setColor(bgColor);
		p.fillRectDirect(0, 0, 0x320, 0x1E0);

		if (category != 0)
		{
			BattleCommands.drawWindow(p, 0x100, 0xC, 0x120, 0x30, Renderer.rgb(0xF0, 0xF0, 0xE8));
			p.setColor(Renderer.rgb(0xF0, 0xF0, 0xE8));
			// Categories 100 and up use title message 29, and the creation states use message 0.
			if (category >= 100)
				p.drawTextAligned(BattleCommands.getMessage(29), 400, 24, 17);
			else
				p.drawTextAligned(BattleCommands.getMessage(0), 400, 24, 17);
		}

		switch (category)
		{
		case 1:
		{
			// Two buttons, one per set, stacked at y 0xE4 and 0x120 in the side column.
			if (nextState == -1 && menuItems == null)
				menuItems = new TouchSceneHolder[2];
			int cellColor = Renderer.rgb(0xF0, 0xF0, 0xE8);
			BattleCommands.drawWindow(p, 0x90, 0x78, 0xD8, 0xA8, cellColor);
			BattleCommands.drawWindow(p, 0x1B0, 0x78, 0xD8, 0xA8, cellColor);
			BattleCommands.drawWindow(p, bgX, 0xE4, 0x80, 0x80, cellColor);
			p.setColor(cellColor);
			p.fillRectDirect(0x93, 0xA6, 0xD2, 4);
			p.fillRectDirect(0x1B3, 0xA6, 0xD2, 4);
			// Buttons are created and handled only while no transition is pending, so a frame that
			// just changed state draws only the static windows.
			if (nextState == -1)
			{
				if (menuItems[0] == null)
				{
					menuItems[0] = createMenuItem(0, bgX, 0xE4, 0x80, 0x3C);
				}
				if (menuItems[1] == null)
				{
					menuItems[1] = createMenuItem(1, bgX, 0x120, 0x80, 0x3C);
				}
				menuItems[0].handleEvent(p, false);
				p.setColor(Renderer.rgb(128, 128, 112));
				p.fillRectDirect(bgX + 6, 0x123, 0x74, 2);
				menuItems[1].handleEvent(p, false);
				p.setColor(Renderer.rgb(240, 240, 232));
				p.drawText(BattleCommands.getMessage(13), bgX + 32, 250);
				p.drawText(BattleCommands.getMessage(14), bgX + 32, 310);
			}
			p.setColor(Renderer.rgb(240, 240, 232));
			p.drawTextAligned(BattleCommands.getMessage(13), 252, 136, 17);
			p.drawTextAligned(BattleCommands.getMessage(14), 540, 136, 17);
			break;
		}
		case 2:
			BattleCommands.drawWindow(p, 0x120, 0xC0, 0xE0, 0x60, Renderer.rgb(0xF0, 0xF0, 0xE8));
			drawSlotList(p, false);
			break;
		case 3:
		{
			// The grid button array is sized by the part's option count, for example 8 for row 1.
			if (nextState == -1 && menuItems == null)
				menuItems = new TouchSceneHolder[itemCounts[selectedSlot]];
			drawSlotList(p, true);
			BattleCommands.drawWindow(p, 0x120, 0xC0, 0xE0, 0x60, Renderer.rgb(0xF0, 0xF0, 0xE8));
			int cellX;
			if (Util.getButtonSideX() == 1)
				cellX = 0x2B4;
			else
				cellX = 12;
			// Cells fill columns of four: i / 4 picks the column and i % 4 the row, each cell 96 x
			// 80 px starting at y 44. When Util.getButtonSideX() is not 1, i = 5 gives column 1,
			// row 1, at (108, 124). When it is 1, columns grow leftwards from 0x2B4.
			for (int i = 0; i < itemCounts[selectedSlot]; i++)
			{
				int col = i / 4;
				int row = i % 4;
				BattleCommands.drawFrame(p);
				if (Util.getButtonSideX() == 1)
					BattleCommands.drawWindow(p, cellX - col * 96, row * 80 + 44, 96, 80, Renderer.rgb(0xF0, 0xF0, 0xE8));
				else
					BattleCommands.drawWindow(p, cellX + col * 96, row * 80 + 44, 96, 80, Renderer.rgb(0xF0, 0xF0, 0xE8));
				if (nextState == -1)
				{
					if (menuItems[i] == null)
					{
						if (Util.getButtonSideX() == 1)
							menuItems[i] = createMenuItem(i, cellX - col * 96, row * 80 + 44, 96, 72);
						else
							menuItems[i] = createMenuItem(i, col * 96 + cellX, row * 80 + 44, 96, 72);
					}
					// Passing true marks the button of the currently chosen option.
					menuItems[i].handleEvent(p, i == selections[selectedSlot]);
				}

			}
			// Blinking cursor to the left of the chosen cell, visible for 9 of every 16 frames.
			if ((blinkTimer & 0xF) >= 7)
			{
				int col = selections[selectedSlot] / 4;
				int row = selections[selectedSlot] % 4;
				if (Util.getButtonSideX() == 1)
					p.drawImageRegion(ActorRegistry.cursorSprites[0], cellX - col * 96 + 32 - 24, row * 80 + 44 + 22 + 6, 0, 0, 24, 24);
				else
					p.drawImageRegion(ActorRegistry.cursorSprites[0], cellX + col * 96 + 32 - 24, row * 80 + 44 + 22 + 6, 0, 0, 24, 24);
			}
			break;
		}
		case 4:
			drawSlotList(p, true);
			BattleCommands.drawWindow(p, 0x120, 0xC0, 0xE0, 0x60, Renderer.rgb(0xF0, 0xF0, 0xE8));
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			BattleCommands.drawWindow(p, 0x120, 0x60, 0xE0, 0x60, Renderer.rgb(0xF0, 0xF0, 0xE8));
			BattleCommands.drawWindow(p, 0xFE, 0xF4, 0x124, 0x58, Renderer.rgb(0xF0, 0xF0, 0xE8));
			p.setColor(Renderer.rgb(0xF0, 0xF0, 0xE8));
			p.drawText(BattleCommands.getMessage(21), 0x10E, 0x104);
			p.drawText(BattleCommands.getMessage(24), 0x10E, 0x122);
			// An empty name shows placeholder message 22 instead.
			if (!characterName.equals(""))
			{
				p.drawText(characterName, 0x156, 0x104);
				// The suffix is placed 12 px per encoded byte after the name, so an 8-byte name
				// puts it at 0x156 + 96 = 438.
				int loc = ServerUtil.encodeSjis(characterName).length * 12 + 0x156;
				p.drawText(BattleCommands.getMessage(23), loc, 0x104);
			}
			else
			{
				p.drawText(BattleCommands.getMessage(22), 0x156, 0x104);
			}
			if (!townName.equals(""))
			{
				p.drawText(townName, 0x156, 0x122);
				int loc = ServerUtil.encodeSjis(townName).length * 12 + 0x156;
				p.drawText(BattleCommands.getMessage(26), loc, 0x122);
			}
			else
			{
				p.drawText(BattleCommands.getMessage(25), 0x156, 0x122);
			}
			break;
		
		case 100:
		{
			// State 100 has three buttons stacked 60 px apart. Once a transition is pending, the
			// list is drawn greyed and without buttons.
			if (nextState == -1 && menuItems == null)
				menuItems = new TouchSceneHolder[3];
			int startX = 12;
			if(Util.getButtonSideX()==1)
				startX = 0x27C;
			int bgCol = Renderer.rgb(96, 96, 92);
			if (nextState == -1)
			{
				BattleCommands.drawWindow(p, startX, 72, 152, 188, Renderer.rgb(240, 240, 232));
				if (menuItems[0] == null)
					menuItems[0] = createMenuItem(0, startX, 72, 152, 60);
				if (menuItems[1] == null)
					menuItems[1] = createMenuItem(1, startX, 132, 152, 60);
				if (menuItems[2] == null)
					menuItems[2] = createMenuItem(2, startX, 192, 152, 60);
				menuItems[0].handleEvent(p, false);
				p.setColor(Renderer.rgb(128, 128, 112));
				p.fillRectDirect(startX + 6, 72 + 63, 140, 2);
				menuItems[1].handleEvent(p, false);
				p.setColor(Renderer.rgb(128, 128, 112));
				p.fillRectDirect(startX + 6, 132 + 63, 140, 2);
				menuItems[2].handleEvent(p, false);
				p.setColor(Renderer.rgb(240, 240, 232));
				p.drawText(BattleCommands.getMessage(31), startX + 32, 94);
				p.drawText(BattleCommands.getMessage(32), startX + 32, 154);
				p.drawText(BattleCommands.getMessage(33), startX + 32, 214);
			}
			else
			{
				BattleCommands.drawWindow(p, startX, 72, 152, 188, Renderer.rgb(96, 96, 92));
				p.setColor(bgCol);
				p.drawText(BattleCommands.getMessage(31), startX + 32, 94);
				p.drawText(BattleCommands.getMessage(32), startX + 32, 154);
				p.drawText(BattleCommands.getMessage(33), startX + 32, 214);
			}
			break;
		}
		case 101:
		{
			int startX = 12;
			if(Util.getButtonSideX()==1)
				startX = 0x27C;
			int bgCol = Renderer.rgb(96, 96, 92);
			BattleCommands.drawWindow(p, startX, 72, 152, 188, Renderer.rgb(96, 96, 92));
			p.setColor(bgCol);
			p.drawText(BattleCommands.getMessage(31), startX + 32, 94);
			p.drawText(BattleCommands.getMessage(32), startX + 32, 154);
			p.drawText(BattleCommands.getMessage(33), startX + 32, 214);
			break;
		}
		}
		// Yes/no buttons for the dialog states. The loop gives y 0x118 and then 0x118 + 100 =
		// 0x17C, matching the two windows drawn above.
		if (dialogShown)
		{
			int btnX = 12;
			if (Util.getButtonSideX() == 1)
				btnX = BattleCommands.mirrorX(12, 88);
			BattleCommands.drawFrame(p);
			BattleCommands.drawWindow(p, btnX, 0x118, 88, 88, Renderer.rgb(0xF0, 0xF0, 0xE8));
			BattleCommands.drawFrame(p);
			BattleCommands.drawWindow(p, btnX, 0x17C, 88, 88, Renderer.rgb(0xF0, 0xF0, 0xE8));
			p.setColor(Renderer.rgb(0xF0, 0xF0, 0xE8));
			if (nextState == -1 && menuItems == null)
				menuItems = new TouchSceneHolder[2];
			for (int i = 0, by = 0x118; i < 2; i++, by += 100)
			{
				if (nextState == -1)
				{
					if (menuItems[i] == null)
						menuItems[i] = createMenuItem(i, btnX, by, 88, 80);
					menuItems[i].handleEvent(p, false);
				}
				p.setColor(Renderer.rgb(0xF0, 0xF0, 0xE8));
				// Text offset inside the 88 px button: 20 px for the first label and 8 px for the
				// second.
				int loc = 44 - (i == 0 ? 24 : 36);
				p.drawText(BattleCommands.getMessage(buttonLabelIds[i]), btnX + loc, by + 44 - 12);
			}
		}
		if (overlayMode > 0)
		{
			FieldMap.drawNameplate(p);
			if (overlayMode == 2 && (blinkTimer & 0xF) >= 7)
				p.drawImageRegion(ActorRegistry.cursorSprites[0], 0x184, 0x1C8, 0x18, 0, 24, 24);
		}
		// Actors are painted after the windows so the sprites sit on top, and the DialogManager
		// layer is painted last.
		for (int i = 0; i < actorCount; i++)
			actors[i].draw(p);
		DialogManager.drawDialog(p);
	}

	/**
	 * Draws the four part rows with their current option numbers and a fifth entry below them.
	 * With disabled true it only draws in grey, as a backdrop to the grid or the confirmation, and
	 * never touches menuItems.
	 */
	private static void drawSlotList(Painter p, boolean disabled)
	{
		int labelX = 12;
		int listCol = 12;
		int regY = 0;
		if (Util.getButtonSideX() == 1)
		{
			labelX = 0x20C;
			listCol = 0x2A4;
		}
		else
		{
			labelX = 12;
		}
		int panelColor = Renderer.rgb(0xF0, 0xF0, 0xE8);
		if (disabled)
		{
			panelColor = Renderer.rgb(96, 96, 92);
		}
		// Five buttons: the four rows plus the entry at index 4.
		if (!disabled && nextState == -1 && menuItems == null)
			menuItems = new TouchSceneHolder[5];
		BattleCommands.drawWindow(p, labelX, 60, 0x108, 248, panelColor);
		BattleCommands.drawWindow(p, listCol, 0x134, 0x70, 60, panelColor);
		for (regY = 0; regY < 4; regY++)
		{
			if (nextState == -1 && !disabled)
			{
				if (menuItems[regY] == null)
					menuItems[regY] = createMenuItem(regY, labelX, regY * 60 + 60, 0x108, 60);
				if (regY != 0)
				{
					p.setColor(Renderer.rgb(128, 128, 112));
					p.fillRectDirect(labelX + 6, regY * 60 + 60 + 3, 0xFC, 2);
				}
				menuItems[regY].handleEvent(p, false);
			}
			p.setColor(panelColor);
			p.drawText(BattleCommands.getMessage(labelIds[regY]), labelX + 32, regY * 60 + 82);
			// Shows the option one-based, so selection 0 displays as 1.
			tempText = BattleCommands.getMessage(20);
			tempValue = Util.formatWide(selections[regY] + 1);
			tempText = tempText + tempValue;
			p.drawText(tempText, labelX + 32 + 120, regY * 60 + 82);
		}
		// After the loop regY is 4, so the fifth button sits at y 4 * 60 + 68 = 308 (0x134),
		// inside the small window drawn above.
		if (nextState == -1 && !disabled)
		{
			if (menuItems[regY] == null)
				menuItems[regY] = createMenuItem(regY, listCol, regY * 60 + 60 + 8, 0x70, 60 - 8);
			menuItems[regY].handleEvent(p, false);
		}
		p.setColor(panelColor);
		p.drawText(BattleCommands.getMessage(19), listCol + 32, regY * 60 + 82 + 4);
	}

	/**
	 * Asks GameView to open a text entry with the given title. dialogMessage is emptied first, so
	 * states 6 and 10, which wait for pendingDialog1 to turn false, do not read an old entry.
	 */
	private static void startTextInput(String title)
	{
		Util.setLabels(0, 0);
		GameView.dialogMessage = "";
		GameView.pendingDialog1 = true;
		GameView.touchCount = 2;
		GameView.pauseCount = 0;
		GameView.soundMuted = true;
		GameView.dialogTitle = title;
	}

	/**
	 * Frees the sprite sheets, drops the actors and buttons, and closes windows. Because the
	 * actors array is left empty, loadData must run again before update or draw.
	 */
	public static void release()
	{
		pendingData = null;
		for (int i = 0; i < 12; i++)
		{
			if (sprites[i] != null && sprites[i] != null)
			{
				sprites[i].recycle();
				sprites[i] = null;
			}
			spriteData[i] = null;
		}
		for (int i = 0; i < 24; i++)
			actors[i] = null;
		ActorRegistry.setBackground(-1);
		BattleCommands.closeAll();
		if (menuItems != null)
		{
			for (int i = 0; i < menuItems.length; i++)
			{
				if (menuItems[i] != null)
				{
					menuItems[i].dispose();
					menuItems[i] = null;
				}
			}
			menuItems = null;
		}
		pendingSelection = -1;
	}

	/**
	 * Runs one frame: the entry actions of a pending nextState, then the input handling of
	 * category, which may set a new nextState for the next frame. The early returns also skip the
	 * actor advance, the overlay tick and the blink count for that frame.
	 */
	public static void update()
	{
		if (nextState != -1)
		{
			switch (nextState)
			{
			case 0:
				Util.setLabels(0, 0);
				actorCount = 0;
				overlayMode = 0;
				break;
			case 1:
			{
				Util.setLeftLabel(0);
				FieldMap.setText(BattleCommands.getMessage(1));
				overlayMode = 1;
				int offset = 0;
				int side = 0;
				// Loads all six pairs from all 12 sprite entries: pair n reads entries 2n and
				// 2n+1, with variants from slotOffsets[2n] and slotOffsets[2n+1].
				for (int i = 0; i < 6; i++, side += 2, offset += 2)
				{
					Util.loadSpriteSet(actors[offset + 0], sprites, offset + 0, spriteData[offset + 0], 0, slotOffsets[side + 0]);
					Util.loadSpriteSet(actors[offset + 0], sprites, offset + 1, spriteData[offset + 1], 1, slotOffsets[side + 1]);
					actors[offset + 1].copyFrom(actors[offset + 0]);
				}
				layoutSprites();
				side = 0;
				for (int i = 0; i < 6; i++, side += 2)
				{
					actors[side + 0].setPosition(slotPositions[side + 0], slotPositions[side + 1]);
					actors[side + 1].setPosition(slotPositions[side + 0], slotPositions[side + 1]);
				}
				actorCount = 12;
				break;
			}
			case 2:
			{
				Util.setLabels(3, 0);
				FieldMap.setText(BattleCommands.getMessage(2));
				overlayMode = 1;
				actorCount = 8;
				// Loads the four preview pairs with the current selections before their sequences
				// and positions are set.
				updateCharacterPreview();
				int pos = 0;
				int index = 0;
				// Places the four preview pairs 48 px apart, starting at x 0x148.
				for (int i = 0; i < 4; i++, index += 2, pos += 48)
				{
					actors[index + 0].setSequence(rowOffsets[i]);
					actors[index + 1].setSequence(rowOffsets[i] + 9);
					actors[index + 0].setPosition(pos + 0x148, 0x110);
					actors[index + 1].setPosition(pos + 0x148, 0x110);
				}
				break;
			}
			case 3:
			{
				Util.setLabels(0, 4);
				FieldMap.setText(BattleCommands.getMessage(3));
				overlayMode = 1;
				// Four preview pairs plus one pair per option; for row 1 that is (8 + 4) * 2 = 24,
				// the whole actors array.
				actorCount = (itemCounts[selectedSlot] + 4) * 2;
				int pos = 0;
				int baseX = 0;
				// Repositions the preview pairs; after this loop pos is 8, the first grid actor.
				for (int i = 0; i < 4; i++, pos += 2, baseX += 48)
				{
					actors[pos + 0].setPosition(baseX + 0x148, 0x110);
					actors[pos + 1].setPosition(baseX + 0x148, 0x110);
				}
				if (Util.getButtonSideX() == 1)
					baseX = 0x2EE;
				else
					baseX = 0x46;
				for (int i = 0; i < itemCounts[selectedSlot]; i++)
				{
					int col = i / 4;
					int row = i % 4;
					int index, slotOffset;
					// Each cell varies only the part being chosen. Rows 0 and 2 step through the
					// entries for option i, with the paired row's selection as variant. Rows 1 and
					// 3 keep the paired row's entry and use i as the variant. Example: row 0,
					// chapterIndex 1, i = 2 reads index 1 * 6 + 2 * 2 = 10 with variant
					// selections[1].
					switch (selectedSlot)
					{
					case 0:
						slotOffset = selections[1];
						index = chapterIndex * 6 + i * 2 + 0;
						Util.loadSpriteSet(actors[pos + 0], sprites, i + 2, spriteData[index], 0, slotOffset);
						actors[pos + 0].setImage(1, 1);
						actors[pos + 0].images = sprites;
						break;
					case 1:
						slotOffset = i;
						index = chapterIndex * 6 + selections[0] * 2 + 0;
						Util.loadSpriteSet(actors[pos + 0], sprites, i + 2, spriteData[index], 0, slotOffset);
						actors[pos + 0].setImage(1, 1);
						actors[pos + 0].images = sprites;
						break;
					case 2:
						actors[pos + 0].setImage(0, 0);
						slotOffset = selections[3];
						index = chapterIndex * 6 + i * 2 + 1;
						Util.loadSpriteSet(actors[pos + 0], sprites, i + 2, spriteData[index], 1, slotOffset);
						actors[pos + 0].images = sprites;
						break;
					case 3:
						actors[pos + 0].setImage(0, 0);
						slotOffset = i;
						index = chapterIndex * 6 + selections[2] * 2 + 1;
						Util.loadSpriteSet(actors[pos + 0], sprites, i + 2, spriteData[index], 1, slotOffset);
						actors[pos + 0].images = sprites;
						break;
					}
					actors[pos + 1].copyFrom(actors[pos + 0]);
					if (Util.getButtonSideX() == 1)
					{
						actors[pos + 0].setPosition(baseX - col * 96, row * 80 + 114);
						actors[pos + 1].setPosition(baseX - col * 96, row * 80 + 114);
					}
					else
					{
						actors[pos + 0].setPosition(col * 96 + baseX, row * 80 + 114);
						actors[pos + 1].setPosition(col * 96 + baseX, row * 80 + 114);
					}
					pos += 2;
				}
				updateCursor();
				break;
			}
			// Opens a yes/no dialog. The setMode(1) here is undone by setMode(0) when an answer
			// arrives, and selectedSide 0 highlights the first option.
			case 4:
				Util.setLeftLabel(0);
				ActorRegistry.setMode(1);
				FieldMap.setText(BattleCommands.getMessage(4));
				selectedSide = 0;
				dialogShown = true;
				break;
			case 5:
				Util.setLeftLabel(0);
				FieldMap.setText(message);
				for (int i = 0; i < 4; i++)
				{
					actors[i * 2 + 0].setPosition(i * 48 + 0x148, 0xB0);
					actors[i * 2 + 1].setPosition(i * 48 + 0x148, 0xB0);
				}
				overlayMode = 2;
				// The name is cleared before input so that draw shows the placeholder.
				characterName = "";
				break;
			case 6:
				startTextInput("名前入力");
				break;
			case 7:
				FieldMap.setText(BattleCommands.getMessage(9));
				DialogManager.setScene(0x6F);
				overlayMode = 1;
				break;
			case 8:
				Util.setLeftLabel(0);
				ActorRegistry.setMode(1);
				BattleCommands.messageArgs[0] = characterName;
				FieldMap.setText(BattleCommands.getMessage(7));
				selectedSide = 0;
				dialogShown = true;
				break;
			case 9:
				Util.setLeftLabel(0);
				FieldMap.setText(message);
				overlayMode = 2;
				townName = "";
				break;
			case 10:
				startTextInput("タウン名入力");
				break;
			case 11:
				FieldMap.setText(BattleCommands.getMessage(9));
				DialogManager.setScene(0x70);
				overlayMode = 1;
				break;
			case 12:
				Util.setLeftLabel(0);
				ActorRegistry.setMode(1);
				BattleCommands.messageArgs[0] = townName;
				FieldMap.setText(BattleCommands.getMessage(7));
				selectedSide = 0;
				dialogShown = true;
				break;
			case 13:
				Util.setLeftLabel(0);
				ActorRegistry.setMode(1);
				FieldMap.setText(BattleCommands.getMessage(8));
				// The final confirmation highlights the second option by default.
				selectedSide = 1;
				dialogShown = true;
				overlayMode = 1;
				break;
			case 14:
				// Clears the field and party tables to their empty markers (0, 255, -1) before the
				// new character's values are written.
				Util.setLabels(0, 0);
				for (int i = 0; i < 4; i++)
					FieldMap.flagsBuffer[i] = 0;
				for (int i = 0; i <= 0; i++)
					FieldMap.switchBits[0] = 0;
				for (int i = 0; i < 5; i++)
					FieldMap.partyCounts[i] = 0;
				for (int i = 0; i < 4; i++)
				{
					for (int j = 0; j < 3; j++)
					{
						PartyData.typeTable[i][j] = 255;
						PartyData.colorTable[i][j] = 255;
					}
				}
				for (int i = 0; i < 3; i++)
				{
					PartyData.faceRank[i] = 255;
					PartyData.hairRank[i] = 255;
				}
				for (int i = 0; i < ActorRegistry.actorTotal; i++)
				{
					for (int j = 0; j < 25; j++)
					{
						ActorRegistry.idTable[i][j] = -1;
					}
				}
				// The chosen values are copied into PartyData before computeTypeScores runs,
				// so the scores use this character's choices and not leftovers.
				PartyData.nameKey = characterName;
				PartyData.labelText = townName;
				PartyData.sex = chapterIndex;
				PartyData.faceIndex = selections[0];
				PartyData.hairIndex = selections[1];
				PartyData.bodyIndex = selections[2];
				PartyData.bodyColorIndex = selections[3];
				PartyData.computeTypeScores();
				DialogManager.setScene(0x71);
				break;
			case 15:
				ActorRegistry.finishGame();
				DialogManager.setScene(0x3C);
				break;
			case 100:
				Util.setLeftLabel(0);
				FieldMap.setText(BattleCommands.getMessage(30));
				overlayMode = 1;
				break;
			case 101:
				Util.setLeftLabel(0);
				ActorRegistry.setMode(1);
				FieldMap.setText(BattleCommands.getMessage(4));
				selectedSide = 0;
				dialogShown = true;
				break;
			}
			category = nextState;
			nextState = -1;
		}
		// While DialogManager is processing, it takes the whole frame and none of the input below
		// is handled.
		if (DialogManager.processState())
			return;
		// Outside states 0, 14 and 15, the 4194304 input flushes and clears ActorRegistry's
		// pending work before the state's own handling.
		if (category != 0 && category != 14 && category != 15 && InputState.isHeld(4194304))
		{
			ActorRegistry.flushPending();
			ActorRegistry.clearPending();
		}
		switch (category)
		{
		case 0:
			// Reads all 12 sprite entries up front, then starts state 1.
			for (int i = 0; i < 12; i++)
			{
				spriteData[i] = Util.extractEntry(ActorRegistry.dataCount, i, 0);
			}
			ActorRegistry.setBackground(0);
			nextState = 1;
			break;
		case 1:
		{
			// Same touch pattern as handleSelection: a touch changes the chosen set and, unless
			// cancelRequested is set, confirms it and opens the part list at row 0.
			if (InputState.isHeld(1048608))
			{
				boolean cancelled = cancelRequested;
				int sel = pendingSelection;
				cancelRequested = false;
				pendingSelection = -1;
				if (sel < 0)
					return;
				if (chapterIndex != sel)
				{
					chapterIndex = sel;
					layoutSprites();
					if (menuItems != null)
					{
						for (int i = 0; i < menuItems.length; i++)
						{
							if (menuItems[i] != null)
								menuItems[i].scene.reset();
						}
					}
				}
				if (cancelled)
					return;
				ActorRegistry.setMode(0);
				selectedSlot = 0;
				nextState = 2;
				if (menuItems != null)
				{
					for (int i = 0; i < menuItems.length; i++)
					{
						if (menuItems[i] != null)
						{
							menuItems[i].dispose();
							menuItems[i] = null;
						}
					}
					menuItems = null;
				}
			}
			else if (InputState.isTriggered(655620))
			{
				// Toggles between the two sets and redoes their highlighting.
				blinkTimer = 7;
				chapterIndex ^= 1;
				layoutSprites();
			}
			break;
		}
		case 2:
			if (InputState.isHeld(1048608))
			{
				boolean cancelled = cancelRequested;
				int sel = pendingSelection;
				cancelRequested = false;
				pendingSelection = -1;
				if (sel < 0)
					return;
				if (selectedSlot != sel)
				{
					selectedSlot = sel;
					if (menuItems != null)
					{
						for (int i = 0; i < menuItems.length; i++)
						{
							if (menuItems[i] != null)
								menuItems[i].scene.reset();
						}
					}
				}
				if (cancelled)
					return;
				ActorRegistry.setMode(0);
				if (selectedSlot < 4)
					nextState = 3;
				else
					nextState = 4;
				if (menuItems != null)
				{
					for (int i = 0; i < menuItems.length; i++)
					{
						if (menuItems[i] != null)
						{
							menuItems[i].dispose();
							menuItems[i] = null;
						}
					}
					menuItems = null;
				}
			}
			else if (InputState.isHeld(2097152))
			{
				nextState = 1;
				if (menuItems != null)
				{
					for (int i = 0; i < menuItems.length; i++)
					{
						if (menuItems[i] != null)
						{
							menuItems[i].dispose();
							menuItems[i] = null;
						}
					}
					menuItems = null;
				}
			}
			else if (InputState.isTriggered(655620))
			{
				blinkTimer = 7;
				// Moves through the five rows with wrap-around. Adding 5 keeps the left operand
				// positive, so moving up from row 0 gives (-1 + 0 + 5) % 5 = 4.
				selectedSlot = ((InputState.isTriggered(131076) ? -1 : 1) + selectedSlot + 5) % 5;
			}
			break;
		case 3:
		{
			Util.getButtonSideX();
			// The 4194304 input confirms the current option: sel is forced to the chosen value, so
			// it takes the same-value path back to the list.
			if (InputState.isHeld(1048608) || InputState.isHeld(4194304))
			{
				int sel;
				boolean cancelled = cancelRequested;
				sel = pendingSelection;
				cancelRequested = false;
				pendingSelection = -1;
				if (InputState.isHeld(4194304))
					sel = selections[selectedSlot];
				if (sel < 0)
					return;
				// A touch on a different cell only selects it and updates the preview; touching
				// the cell that is already chosen returns to the part list.
				if (selections[selectedSlot] != sel)
				{
					selections[selectedSlot] = sel;
					updateCharacterPreview();
					updateCursor();
					if (menuItems != null)
					{
						for (int i = 0; i < menuItems.length; i++)
						{
							if (menuItems[i] != null)
								menuItems[i].scene.reset();
						}
					}
					return;
				}
				else
				{
					if (cancelled)
						return;
					ActorRegistry.setMode(0);
					nextState = 2;
					if (menuItems != null)
					{
						for (int i = 0; i < menuItems.length; i++)
						{
							if (menuItems[i] != null)
							{
								menuItems[i].dispose();
								menuItems[i] = null;
							}
						}
						menuItems = null;
					}
				}
			}
			else if (InputState.isHeld(2097152))
			{
				nextState = 2;
				if (menuItems != null)
				{
					for (int i = 0; i < menuItems.length; i++)
					{
						if (menuItems[i] != null)
						{
							menuItems[i].dispose();
							menuItems[i] = null;
						}
					}
					menuItems = null;
				}
			}
			else if (InputState.isTriggered(327760))
			{
				blinkTimer = 7;
				int offset = InputState.isTriggered(65552) ? -1 : 1;
				// Wraps within the row's count. For example, with count 3, current option 0 and
				// step -1: (-1 + 0 + 3) % 3 = 2.
				selections[selectedSlot] = (offset + selections[selectedSlot] + itemCounts[selectedSlot]) % itemCounts[selectedSlot];
				updateCharacterPreview();
				updateCursor();
			}
			break;
		}
		case 4:
		{
			// Confirmation after the part list: yes clears both names and starts the name prompt,
			// and no or cancel returns to the list.
			int sel = handleSelection(true);
			if (sel == 0)
			{
				message = BattleCommands.getMessage(5);
				characterName = "";
				townName = "";
				nextState = 5;
			}
			else if (sel == 1)
			{
				nextState = 2;
			}
			break;
		}
		case 5:
			if (InputState.isHeld(1048608))
			{
				ActorRegistry.setMode(0);
				nextState = 6;
			}
			break;
		case 6:
			if (!GameView.pendingDialog1)
			{
				// Validation runs in order. An empty entry gives message 11, characters rejected
				// by Util.containsInvalidChars give message 10, and more than 10 encoded bytes
				// gives message 12. Each rejection returns to the prompt with that message.
				InputState.reset();
				if (GameView.dialogMessage != null && !GameView.dialogMessage.equals(""))
				{
					if (Util.containsInvalidChars(GameView.dialogMessage))
					{
						message = BattleCommands.getMessage(10);
						nextState = 5;
					}
					else
					{
						if (ServerUtil.encodeSjis(GameView.dialogMessage).length > 10)
						{
							message = BattleCommands.getMessage(12);
							nextState = 5;
						}
						else
						{
							characterName = GameView.dialogMessage;
							nextState = 7;
						}
					}
				}
				else
				{
					message = BattleCommands.getMessage(11);
					nextState = 5;
				}
			}
			break;
		case 7:
			// Runs once DialogManager no longer holds the frame. Status 1 from scene 0x6F rejects
			// the name with message 10.
			if (DialogManager.getStatusCode() == 1)
			{
				message = BattleCommands.getMessage(10);
				nextState = 5;
			}
			else
			{
				nextState = 8;
			}
			break;
		case 8:
		{
			// Cancel is not allowed here, and answering no restarts name entry.
			int sel = handleSelection(false);
			if (sel == 0)
			{
				message = BattleCommands.getMessage(6);
				nextState = 9;
			}
			else if (sel == 1)
			{
				message = BattleCommands.getMessage(5);
				nextState = 5;
			}
			break;
		}
		case 9:
			if (InputState.isHeld(1048608))
			{
				ActorRegistry.setMode(0);
				townName = "";
				nextState = 10;
			}
			break;
		case 10:
			if (!GameView.pendingDialog1)
			{
				InputState.reset();
				if (GameView.dialogMessage != null && !GameView.dialogMessage.equals(""))
				{
					if (Util.containsInvalidChars(GameView.dialogMessage))
					{
						message = BattleCommands.getMessage(10);
						nextState = 9;
					}
					else
					{
						if (ServerUtil.encodeSjis(GameView.dialogMessage).length > 10)
						{
							message = BattleCommands.getMessage(12);
							nextState = 9;
						}
						else
						{
							townName = GameView.dialogMessage;
							nextState = 11;
						}
					}
				}
				else
				{
					message = BattleCommands.getMessage(11);
					nextState = 9;
				}
			}
			break;
		case 11:
			if (DialogManager.getStatusCode() == 1)
			{
				message = BattleCommands.getMessage(10);
				nextState = 9;
			}
			else
			{
				nextState = 12;
			}
			break;
		case 12:
		{
			// Yes accepts the town name; no restarts town entry with message 6.
			int sel = handleSelection(false);
			if (sel == 0)
			{
				nextState = 13;
			}
			else if (sel == 1)
			{
				message = BattleCommands.getMessage(6);
				nextState = 9;
			}
			break;
		}
		case 13:
		{
			// Final check: yes writes the character, while no or cancel goes back to state 1 with
			// the part choices kept.
			int sel = handleSelection(true);
			if (sel == 0)
			{
				nextState = 14;
			}
			else if (sel == 1)
			{
				nextState = 1;
			}
			break;
		}
		case 14:
			nextState = 15;
			break;
		case 15:
			// The first save is on the server: the game goes on in the field.
			ActorRegistry.changeScene(2);
			break;
		case 100:
			if (InputState.isHeld(1048608))
			{
				boolean cancelled = cancelRequested;
				int sel = pendingSelection;
				cancelRequested = false;
				pendingSelection = -1;
				if (sel < 0)
					return;
				if (selectedEntry != sel)
				{
					selectedEntry = sel;
					if (menuItems != null)
					{
						for (int i = 0; i < menuItems.length; i++)
						{
							if (menuItems[i] != null)
								menuItems[i].scene.reset();
						}
					}
				}
				if (cancelled)
					return;
				ActorRegistry.setMode(0);
				selectedSlot = 0;
				nextState = 101;
				Util.setButtonSideX(selectedEntry);
				Util.setButtonSideY(selectedEntry);
				if (menuItems != null)
				{
					for (int i = 0; i < menuItems.length; i++)
					{
						if (menuItems[i] != null)
						{
							menuItems[i].dispose();
							menuItems[i] = null;
						}
					}
					menuItems = null;
				}
			}
			break;
		case 101:
		{
			// Confirming the side choice starts creation at state 0, and no returns to the side
			// list.
			int sel = handleSelection(true);
			if (sel == 0)
			{
				nextState = 0;
			}
			else if (sel == 1)
			{
				nextState = 100;
			}
			break;
		}
		}
		for (int i = 0; i < actorCount; i++)
		{
			actors[i].advance();
		}
		if (overlayMode > 0)
		{
			FieldMap.updateState();
			FieldMap.tick();
		}
		// Wraps to 0 instead of overflowing; the blink test uses only the low four bits.
		if (blinkTimer == Integer.MAX_VALUE)
			blinkTimer = 0;
		else
			blinkTimer++;
	}

	/**
	 * Loads the two preview parts into sprite slots 0 and 1. Part 0 comes from the row-0 option
	 * with row 1 as variant, and part 1 from the row-2 option with row 3 as variant. Example:
	 * chapterIndex 0 with selections {1, 0, 2, 3} reads entries 2 and 5 with variants 0 and 3. All
	 * eight preview actors then share the sprites array.
	 */
	private static void updateCharacterPreview()
	{
		int index = chapterIndex * 6 + selections[0] * 2 + 0;
		int index2 = chapterIndex * 6 + selections[2] * 2 + 1;
		Util.loadSpriteSet(actors[0], sprites, 0, spriteData[index], 0, selections[1]);
		Util.loadSpriteSet(actors[0], sprites, 1, spriteData[index2], 1, selections[3]);
		int pos = 0;
		int i = 0;
		for (; i < 4; i++, pos += 2)
		{
			actors[pos + 0].setImage(0, 0);
			actors[pos + 0].setImage(1, 1);
			actors[pos + 0].images = sprites;
			actors[pos + 1].copyFrom(actors[pos + 0]);
		}
	}

	/**
	 * Gives sequence 4 to the three pairs of the chosen set and 0 to the others. The choice is
	 * made at i = 0 and i = 6, the first pair of each set. Example: with chapterIndex 1, pairs at
	 * 0, 2 and 4 get 0, and pairs at 6, 8 and 10 get 4.
	 */
	private static void layoutSprites()
	{
		int row = 0;
		for (int i = 0; i < 12; i += 2)
		{
			if (i % 6 == 0)
				row = (i / 6 == chapterIndex) ? 4 : 0;
			actors[i + 0].setSequence(row);
			actors[i + 1].setSequence(row + 9);
		}
	}

	/**
	 * Grid item pairs start at actor 8. The chosen option's pair plays sequence 4 and every other
	 * pair plays 0, with each odd twin 9 higher.
	 */
	private static void updateCursor()
	{
		int pos = 8;
		int seq = 0;
		for (int i = 0; i < itemCounts[selectedSlot]; i += 1, pos += 2)
		{
			if (selections[selectedSlot] == i)
				seq = 4;
			else
				seq = 0;
			actors[pos + 0].setSequence(seq);
			actors[pos + 1].setSequence(seq + 9);
		}
	}
}
