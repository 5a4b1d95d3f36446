package com.valvirio.android_googleplay.field;

import android.content.Intent;
import app.billing.PurchaseFlow;
import app.game.GameHost;
import app.game.GameView;
import app.game.Hud;
import app.game.MediaClip;
import app.game.Painter;
import app.game.SoundManager;
import com.a.game.Renderer;
import com.valvirio.android_googleplay.dqmw.Util;

/**
 * The game's one scene. GameView calls onPause once when it becomes current, onResume every frame
 * (the tick), onDraw every frame and onStart while a dialog is pending. The tick and onDraw run the
 * current top-level mode: the title, the boot flow, character creation, the field or the battle.
 */
public class GameData extends GameHost
{
	/** The game-side drawing API, bound to the engine's Renderer on each frame. */
	public static Painter painter;

	// The top-level modes. The code asks for 2 (ActorRegistry.changeScene(2), the quest order
	// screen's area map leaving to the field) and 5 (changeScene(5), the battle after the arena
	// and visit setups); 0, 1 and 3 are the program's own start. No code asks for 4 or any other
	// value, so they are no modes. -1 runs nothing: setPhase(-1) once flow 130 has handed the save
	// over. The quest order screen is no mode either: its board runs inside the field (chapter 20,
	// QuestOrderScreen.load(1)), and its area map (load(0)), which frees the field before it asks
	// for 2, is entered nowhere in the code.
	static final int TITLE = 0;
	static final int BOOT = 1;
	static final int FIELD = 2;
	static final int NEW_GAME = 3;
	static final int BATTLE = 5;

	/** The current top-level mode, and the step it has reached. */
	static int phase = -1;
	static int step;
	/** FieldMap.loadFieldData has run and the field holds a map. */
	static boolean fieldLoaded;
	/** The Activity has resumed: the next tick restarts the music. */
	static boolean resumed;

	public GameData()
	{
		painter = new Painter();
	}

	/**
	 * Init: the dialog machine's and the field's static state (their constructors set it), the
	 * purchase flow the boot flow's licence and purchase checks run, and the title images, fading
	 * in from black; the title runs from the first tick.
	 */
	@Override
	public void onPause()
	{
		new DialogManager();
		new FieldMap();
		// No code of the game loads the HUD buttons' labels: they ship as a message file, read
		// here as the scenes read theirs.
		ActorRegistry.labelTexts = loadTexts("Message/LabelMessage.txt", 64);
		// The item, skill, monster, experience, play refill and building tables: the code names no file for
		// them and no load, so they ship as assets (tools/mktables.py), read by their own readers.
		// The monsters' skills point into the skill table, so it comes first.
		BitUtil.load(ActorRegistry.loadFile("Item.bin"));
		// The items' info texts, which a list shows for the item under its cursor (after Item.bin: sized by its count).
		TextInfo.load(ActorRegistry.loadFile("ItemInfo.bin"));
		ItemData.load(ActorRegistry.loadFile("Skill.bin"));
		Character.kindCounts = new int[11];
		Character.initCharacters(ActorRegistry.loadFile("Monster.bin"));
		ActorRegistry.expTable = loadRows(ActorRegistry.loadFile("Exp.bin"));
		ActorRegistry.recoveryTable = loadRows(ActorRegistry.loadFile("Recovery.bin"));
		loadBuildings(ActorRegistry.loadFile("Building.bin"));
		// The quest table, which the time check draws its dark quest from and the quest board reads.
		loadQuests(ActorRegistry.loadFile("Quest.bin"));
		// The farm's tile table, which the save's block 144 lays its values on.
		MapData.load(ActorRegistry.loadFile("MapData.bin"));
		// The missions, which the field widget reads from the shared buffer.
		ActorRegistry.sharedBuffer = ActorRegistry.loadFile("Mission.bin");
		// The monster shop's three lists (MonsterShop.mode), which getshoplist fills.
		ActorRegistry.shopLoaders = new DataLoader[] {new DataLoader(), new DataLoader(), new DataLoader()};
		// The 25 quest areas' tables, which nothing else allocates; the boot flow fills 23 and 24.
		QuestOrderScreen.areaStatus = new int[25][4];
		// Nor the board's area list, the open flags its 20 area marks read (all closed) and the
		// areas' names (the area table ships with no file: no names).
		QuestOrderScreen.areaList = new int[25];
		ActorRegistry.areaOpen = new int[25];
		ActorRegistry.areaNames = new String[25];
		java.util.Arrays.fill(ActorRegistry.areaNames, "");
		ActorRegistry.slotEntries = new ActorRegistry.SlotEntry[25];
		for (int i = 0; i < 25; i++) {
			ActorRegistry.slotEntries[i] = new ActorRegistry.SlotEntry();
		}
		ActorRegistry.purchaseFlow = new PurchaseFlow(MtxLauncher.getCurrentActivity(),
				new SignatureCheckTask());
		ActorRegistry.purchaseFlow.setup();
		// Nor does any load the common images (the cursor, icon and digit sheets): one plain
		// sheet serves for all 12 but the field's plays panel (10), whose cells carry their digits
		// (tools/mkfield.py).
		java.util.Arrays.fill(ActorRegistry.images, Util.loadSprite(ActorRegistry.loadFile("system.png")));
		ActorRegistry.images[10] = Util.loadSprite(ActorRegistry.loadFile("panel.png"));
		// The character sprite archive (entry sex * 6 + part * 2 + layer, 12 in group 0), which
		// character creation, the field's player and the wanted poster read under three names and
		// no code loads.
		ActorRegistry.spriteArchive = ActorRegistry.spriteData = ActorRegistry.dataCount =
				ActorRegistry.loadFile("CharacterMake.bin");
		Util.loadTitleImages();
		Util.startFade(2);
		setPhase(TITLE);
	}

	/** A table of int rows: the row and column counts (u16), then the values (i32) row by row. */
	private static int[][] loadRows(byte[] data)
	{
		ByteStream.setBuffer(data);
		int[][] rows = new int[ByteStream.readShort()][ByteStream.readShort()];
		for (int[] row : rows) {
			for (int i = 0; i < row.length; i++) {
				row[i] = ByteStream.readInt();
			}
		}
		ByteStream.release();
		return rows;
	}

	/**
	 * The building table: the building count, then per building its level count and per level
	 * the value it gives (PartyData.getSlotValue), its gold cost and three materials (category,
	 * number; 0 and -1 none), as BuildingController reads them.
	 */
	private static void loadBuildings(byte[] data)
	{
		ByteStream.setBuffer(data);
		int count = ByteStream.readByte();
		ActorRegistry.itemIds = new int[count][][];
		ActorRegistry.itemCounts = new int[count][][];
		ActorRegistry.stepCosts = new int[count][];
		for (int b = 0; b < count; b++) {
			int levels = PartyData.slotLengths[b] = ByteStream.readByte();
			PartyData.slotValues[b] = new int[levels];
			ActorRegistry.itemIds[b] = new int[levels][3];
			ActorRegistry.itemCounts[b] = new int[levels][3];
			ActorRegistry.stepCosts[b] = new int[levels];
			for (int l = 0; l < levels; l++) {
				PartyData.slotValues[b][l] = ByteStream.readInt();
				ActorRegistry.stepCosts[b][l] = ByteStream.readInt();
				for (int k = 0; k < 3; k++) {
					ActorRegistry.itemIds[b][l][k] = ByteStream.readByte() & 255;
					ActorRegistry.itemCounts[b][l][k] = ByteStream.readByte();
				}
			}
		}
		ByteStream.release();
	}

	/**
	 * The quest table: the quest count (u16), then per quest whether the time check may draw it as
	 * a dark quest (u8), its character id (u16) and its time in minutes (i32); then the area and
	 * level counts (u8) and each area's flag per quest level (u8: low 7 bits the type, 0x80 done).
	 * The entries themselves come from the server (the time check's getdarkquestinfo).
	 */
	static void loadQuests(byte[] data)
	{
		ByteStream.setBuffer(data);
		int count = ActorRegistry.questCount = ByteStream.readShort();
		ActorRegistry.quests = new MonsterData[count];
		ActorRegistry.darkQuestFlags = new int[count];
		ActorRegistry.questCharacterIds = new int[count];
		ActorRegistry.baseExp = new int[count];
		for (int i = 0; i < count; i++) {
			ActorRegistry.darkQuestFlags[i] = ByteStream.readByte();
			ActorRegistry.questCharacterIds[i] = ByteStream.readShort();
			ActorRegistry.baseExp[i] = ByteStream.readInt();
		}
		ActorRegistry.questFlags = new int[ByteStream.readByte()][ByteStream.readByte()];
		for (int[] levels : ActorRegistry.questFlags) {
			for (int l = 0; l < levels.length; l++) {
				levels[l] = ByteStream.readByte() & 255;
			}
		}
		ByteStream.release();
	}

	/** Texts 0..count-1 of a message file; an id the file skips is empty. */
	private static String[] loadTexts(String file, int count)
	{
		BattleCommands.loadMessages(ActorRegistry.loadFile(file));
		String[] texts = new String[count];
		for (int i = 0; i < count; i++) {
			texts[i] = BattleCommands.getMessage(i);
		}
		BattleCommands.clearMessages();
		return texts;
	}

	/**
	 * The tick: the swipe figures and HUD scripts latched from this frame's input, then the
	 * current mode. A mode the code asked for (ActorRegistry.changeScene) starts before the draw.
	 * A posted error stops every mode.
	 */
	@Override
	public void onResume()
	{
		Hud.commitScores();
		// Wraps to 0 rather than overflowing; the loading icons animate on it.
		ActorRegistry.frameCount = ActorRegistry.frameCount + 1 & Integer.MAX_VALUE;
		if (resumed) {
			resumed = false;
			ActorRegistry.changeMode(ActorRegistry.currentMode);
		}
		if (ActorRegistry.errorFlag) {
			return;
		}
		switch (phase) {
		case TITLE:
			Util.updateFade();
			// Flow 250 checks the version; a due download (isReady) runs flow 251, which the
			// loading bar follows.
			if (step == 0) {
				DialogManager.setScene(250);
				step = 1;
			} else if (!DialogManager.processState()) {
				if (step == 1 && DialogManager.isReady()) {
					DialogManager.setScene(251);
					step = 2;
				} else {
					setPhase(BOOT);
				}
			}
			break;
		case BOOT:
			Util.updateFade();
			// Flow 0: time sync, login, the licence and purchase checks. Flow 63: the save. A
			// server without a save leaves saveLoaded false, and character creation follows.
			if (step == 0) {
				DialogManager.setScene(0);
				step = 1;
			} else if (step == 3) {
				if (Util.isFadeDone()) {
					Util.releaseTitleImages();
					enter(ActorRegistry.saveLoaded ? FIELD : NEW_GAME);
				}
			} else if (!DialogManager.processState()) {
				if (step == 1) {
					DialogManager.setScene(63);
					step = 2;
				} else {
					Util.startFade(1);
					step = 3;
				}
			}
			break;
		case NEW_GAME:
			CharacterMakeScene.update();
			break;
		case FIELD:
			FieldMap.refreshStatus();
			break;
		case BATTLE:
			// The battle ends back in the field, which kept its map, once the result upload its
			// end opened is done (step 1).
			if (step == 0) {
				if (BattleController.update()) {
					step = 1;
				}
			} else if (!DialogManager.processState()) {
				DialogManager.releaseButtons();
				phase = FIELD;
			}
			break;
		default:
			break;
		}
		// Only 2 and 5 are asked for; any other value is no mode and is dropped. With no mode
		// running (-1) nothing is taken.
		int next = ActorRegistry.requestedMode;
		if (next != -1 && phase != -1) {
			ActorRegistry.requestedMode = -1;
			if (next == FIELD || next == BATTLE) {
				enter(next);
			}
		}
	}

	/** Leaves the current mode for mode and runs its entry. */
	private static void enter(int mode)
	{
		if (phase == NEW_GAME) {
			CharacterMakeScene.release();
		}
		// The quest order screen freed the field (FieldMap.resetScreen) before it asked for it;
		// the field comes back where the player stood.
		if (ActorRegistry.exitRequested) {
			ActorRegistry.exitRequested = false;
			if (ActorRegistry.sceneState == 1) {
				QuestOrderScreen.releaseAll();
			}
			fieldLoaded = false;
			FieldMap.pause();
		}
		setPhase(mode);
		if (mode == NEW_GAME) {
			// a new player's profile: no names yet, three visits a day, ...
			PartyData.resetState();
			CharacterMakeScene.loadData();
		} else if (mode == BATTLE) {
			BattleController.open();
		} else if (!fieldLoaded) {
			FieldMap.loadFieldData();
			fieldLoaded = true;
			if (!FieldMap.isReady()) {
				ActorRegistry.showError(ActorRegistry.errorMessages[0]);
			}
		}
	}

	/** Sets the top-level mode at once, from its first step. */
	public static void setPhase(int mode)
	{
		phase = mode;
		step = 0;
	}

	/**
	 * Nothing runs while a dialog is pending: the modes read its answer (GameView.dialogMessage)
	 * when their tick runs again.
	 */
	@Override
	public void onStart()
	{
	}

	/** GameData is the only scene, so it is never replaced; exitApp frees it. */
	@Override
	public void onDestroy()
	{
	}

	/**
	 * The 800x480 layout is scaled by the screen ratio and centred, the offset being the letterbox
	 * margin that GameView.toScreenX/Y take off touches.
	 */
	@Override
	public void onDraw(Renderer renderState)
	{
		painter.renderState = renderState;
		renderState.canvas.drawColor(0xFF000000);
		float ratio = GameView.getScreenRatio();
		painter.setPosition((GameView.getScreenWidth() - (int)(800f * ratio)) / 2,
				(GameView.getScreenHeight() - (int)(480f * ratio)) / 2);
		if (ActorRegistry.errorFlag) {
			drawError(painter);
		} else {
			switch (phase) {
			case TITLE:
			case BOOT:
				Util.drawTitle(painter);
				if (phase == TITLE && step == 2) {
					Util.drawLoadingBar(painter, DialogManager.getLastMode());
				}
				Util.drawFade(painter);
				DialogManager.drawDialog(painter);
				break;
			case NEW_GAME:
				CharacterMakeScene.draw(painter);
				break;
			case FIELD:
				FieldMap.drawScreen(painter);
				break;
			case BATTLE:
				BattleController.draw(painter);
				DialogManager.drawDialog(painter);
				break;
			default:
				break;
			}
		}
		Hud.render(painter);
		painter.present();
	}

	/** The posted error's text, or the first error message with the error code; Back quits. */
	private static void drawError(Painter p)
	{
		p.setColor(Renderer.rgb(240, 240, 232));
		if (ActorRegistry.errorText != null) {
			p.drawTextAligned(ActorRegistry.errorText, 400, 200, 17);
		} else {
			p.drawTextAligned(ActorRegistry.errorMessages[0], 400, 200, 17);
			p.drawTextAligned("(" + ActorRegistry.errorCode + ")", 400, 240, 17);
		}
	}

	/** The billing result goes to the purchase flow's connection, once billing is set up. */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return ActorRegistry.purchaseFlow != null && ActorRegistry.purchaseFlow.connection != null
				&& ActorRegistry.purchaseFlow.connection.onActivityResult(requestCode, resultCode, data);
	}

	/** The Activity pauses: a later reload of the field puts the player back where they stood. */
	public static void pause()
	{
		if (fieldLoaded) {
			FieldMap.pause();
		}
	}

	/**
	 * The Activity is back: the map mode's music, which the pause stopped, plays again from the
	 * next tick (until the loop runs again, it stops every channel).
	 */
	public static void resume()
	{
		resumed = true;
	}

	/** exitApp: no mode runs any more and the four sound channels stop. */
	public static void shutdown()
	{
		phase = -1;
		for (int c = 0; c < 4; c++) {
			SoundManager.stop(c);
		}
	}

	/** exitApp: the images the modes loaded are freed. */
	public static void release()
	{
		Util.releaseTitleImages();
		CharacterMakeScene.release();
		if (ActorRegistry.sceneState == 1) {
			QuestOrderScreen.releaseAll();
		}
		if (fieldLoaded) {
			FieldMap.resetScreen();
			fieldLoaded = false;
		}
	}

	/** exitApp: the sound clips' players are released. */
	public static void dispose()
	{
		disposeClips(ActorRegistry.sounds);
		disposeClips(ActorRegistry.musics);
	}

	private static void disposeClips(MediaClip[] clips)
	{
		for (int i = 0; i < clips.length; i++) {
			if (clips[i] != null) {
				clips[i].player.release2();
				clips[i] = null;
			}
		}
	}
}
