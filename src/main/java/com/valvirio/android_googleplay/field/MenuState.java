package com.valvirio.android_googleplay.field;

import app.game.Painter;
import app.game.Sprite;
import com.valvirio.android_googleplay.dqmw.Util;

/**
 * The main menu the menu key opens on the field (chapter 4), and the menu's own records: the
 * three shop lists (their item parameters, names, labels, descriptions and bonus names), the shop
 * stock and cursor, the monster whose picture is shown, and the name typed for the name check.
 * Opening plays the orb messages still pending (MessageLoader2, type 0 is the menu) and then shows
 * the menu window: the party list of menu type 0 (EquipMenu opens each member's screens from it)
 * and the item codes (ItemCommandProcessor).
 */
final class MenuState
{
    // itemParams[list][entry]: 0 id, 1 kind, 2 price, 3 count, 4 flag, 5 value, 6 bonus id, 7-10
    // bonus values
    public static int[][][] itemParams = new int[3][][];
    public static int[] itemCounts = new int[3];
    public static String[][] itemNames = new String[3][];
    public static String[][] itemLabels = new String[3][];
    public static String[][] itemDescriptions = new String[3][];
    public static String[][] bonusNames = new String[3][];
    public static int shopVersion;
    // stock[area][page][4] is the count left, lowered by each purchase of scene 54
    public static int[][][] stock;
    public static int areaIndex;
    public static int pageIndex;
    // -1 or -2 after a bought monster went to the party or to storage
    public static int cursor;
    // The favourite entry removed by the delete request
    public static int pendingIndex;
    public static int selectedMonster;
    public static int selectedStep;
    public static Sprite activeTask;
    public static boolean dialogOpen;
    public static String inputName;

    // The menu's own command window (MenuMessage.txt): 0 the party and its equipment, 1 the item
    // codes, 2 the present box, 3 the settings, 4 close.
    private static final int MENU = 1000;
    // The settings list: vibration, the HUD buttons' side, the pad's side, the buttons' layout.
    private static final int SETTINGS = 1001;
    // The present box's list (PresentBoxMessage.txt, ScriptRunner's windows)
    private static final int PRESENTS = 760;

    // 1 while the orb messages play, 0 on the menu window, 2 in the party list, 3 in the item
    // codes, 4 in the present box, -1 when opening failed
    private static int state;

    public static void open()
    {
        EquipMenu.menuType = 0;
        EquipMenu.partyIndex = 0;
        MessageLoader2.pendingRequest = 0;
        // the field's pad labels give way, so the field does not load its texts over the menu's
        Util.setLabels(0, 0);
        state = MessageLoader2.loadOrbMessage() ? 1 : -1;
    }

    /**
     * Returns false once the menu has closed.
     */
    public static boolean updateState()
    {
        switch (state)
        {
            case 1:
                if (!MessageLoader2.isReady())
                {
                    openMenu();
                }
                return true;
            case 0:
                BattleCommands.update();
                // the item codes close every window before their request starts
                return state != 0 || BattleCommands.isActive();
            case 2:
                if (!EquipMenu.checkReady())
                {
                    openMenu();
                }
                return true;
            case 3:
                if (!ItemCommandProcessor.updateState())
                {
                    openMenu();
                }
                return true;
            case 4:
                if (ScriptRunner.phase == 0)
                {
                    // the box's list takes the keys: the first HUD button backs out of it
                    Util.setLabels(3, 0);
                }
                if (!ScriptRunner.update())
                {
                    MessageLoader2.pendingRequest = 0;
                    MessageLoader2.loadMessageByType();
                    openMenu();
                }
                return true;
            default:
                return false;
        }
    }

    private static void openMenu()
    {
        BattleCommands.setListeners(MenuState::onPick, MenuState::onCancel, null, null, null);
        BattleCommands.closeAll();
        BattleCommands.openWindow(MENU, 0, 0);
        // the first HUD button backs out (label 3), as in the item codes' list
        Util.setLabels(3, 0);
        state = 0;
    }

    private static void onPick(int id, int value)
    {
        if (id == SETTINGS)
        {
            changeSetting(value);
            return;
        }
        if (id != MENU)
        {
            return;
        }
        if (value == 0)
        {
            // The party list (window 100, EquipMessage.txt) with EquipMenu's handlers over the
            // menu's; leaving it loads the menu's texts and handlers back (menu type 0).
            EquipMenu.setLists();
            EquipMenu.loadEquipMessage();
            state = 2;
        }
        else if (value == 1)
        {
            // The item list comes from request 350; state 1 then opens its window 1480.
            BattleCommands.setListeners(ItemCommandProcessor::processCommand, null, null, null, null);
            BattleCommands.setList(1480, MenuState::codeRows, null);
            BattleCommands.closeAll();
            Util.setLabels(0, 0);
            DialogManager.setScene(350);
            ItemCommandProcessor.state = 1;
            state = 3;
        }
        else if (value == 2)
        {
            // The presents come from request 321 (getpresent); ScriptRunner then shows them
            // (phase 1), hands one out on a pick and saves it (request 322), until its windows
            // close.
            MessageLoader2.pendingRequest = 4;
            MessageLoader2.loadMessageByType();
            BattleCommands.setListeners(ScriptRunner::onMenuAction, null, ScriptRunner::onMessageClosed, null, null);
            BattleCommands.setList(PRESENTS, MenuState::presentRows, null);
            BattleCommands.closeAll();
            DialogManager.setScene(321);
            ScriptRunner.phase = 1;
            state = 4;
        }
        else if (value == 3)
        {
            BattleCommands.setList(SETTINGS, MenuState::settingRows, null);
            BattleCommands.openWindow(SETTINGS, 0, 0);
        }
        else
        {
            BattleCommands.closeAll();
        }
    }

    /** A pick in the settings list turns its setting over (the setters save it). */
    private static void changeSetting(int row)
    {
        switch (row)
        {
            case 0:
                Util.setVibrationEnabled(!ActorRegistry.vibrationEnabled);
                break;
            case 1:
                Util.setButtonSideX(1 - ActorRegistry.buttonSideX);
                break;
            case 2:
                Util.setButtonSideY(1 - ActorRegistry.buttonSideY);
                break;
            default:
                Util.setButtonsStacked(!Util.isButtonsStacked());
                break;
        }
        BattleCommands.refresh(SETTINGS, false);
    }

    private static String[] settingRows()
    {
        return new String[] {
            "Vibration  " + (ActorRegistry.vibrationEnabled ? "On" : "Off"),
            "Buttons  " + (ActorRegistry.buttonSideX == 0 ? "Left" : "Right"),
            "Pad  " + (ActorRegistry.buttonSideY == 0 ? "Left" : "Right"),
            "Layout  " + (Util.isButtonsStacked() ? "Stacked" : "Side by side"),
        };
    }

    /** The present box's rows: each present's name and amount; one handed out is marked. */
    private static String[] presentRows()
    {
        EventTable presents = ActorRegistry.presentTable;
        String[] rows = new String[presents.count];
        for (int i = 0; i < rows.length; i++)
        {
            rows[i] = presents.names[i] + " x" + presents.sizes[i] + (presents.done[i] ? "  (received)" : "");
        }
        return rows;
    }

    /** The item list of the code window (1480): the platform's items, by their names. */
    private static String[] codeRows()
    {
        String[] rows = new String[ActorRegistry.entryList.size];
        for (int i = 0; i < rows.length; i++)
        {
            rows[i] = ActorRegistry.entryList.entries[i].name;
        }
        return rows;
    }

    private static void onCancel(int id)
    {
        // the settings go back to the menu window; the menu window closes the menu
        if (id == SETTINGS)
        {
            BattleCommands.closeTop();
            return;
        }
        BattleCommands.closeAll();
    }

    public static void queueMessage(Painter painter)
    {
        BattleCommands.draw(painter);
        // A request's dialog goes over the windows: the item codes keep their list open while
        // theirs runs.
        DialogManager.drawDialog(painter);
    }
}
