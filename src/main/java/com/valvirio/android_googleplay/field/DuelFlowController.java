package com.valvirio.android_googleplay.field;

import app.game.Painter;
import com.valvirio.android_googleplay.dqmw.Util;

/**
 * The duel board (chapter 33, field command 44/22) and the duel's records. The board fetches the
 * duel info (request 370: host id and state), then the host's duel data (371), and then shows its
 * command window 2000 from DuelBoardMessage.txt: 0 enters the party as the duel team (372), 1
 * receives the duel reward (373), 2 and cancel leave. A duel against a registered user
 * (ShopState) keeps here the slot and id of the opponent, the opponent's header and body, and the
 * request it sends.
 */
public final class DuelFlowController
{
    public static int currentIndex;
    public static String requestUrl;
    public static int playerId;
    public static boolean autoFlag;
    public static int groupId;
    public static SaveData selectedEntry;
    public static SparseTable selectedDetail;
    public static int hostId;
    public static byte[] packetBuffer;
    public static int slotIndex;
    public static int duelInfo;
    public static boolean isDuelMode;

    private static final int BOARD = 2000;

    // 1 fetching the duel info, 2 fetching the host's data, 3 running a request picked on the
    // board, 0 while the board waits for a pick
    private static int step;

    public static void init()
    {
        byte[] data = ActorRegistry.loadFile("Message/DuelBoardMessage.txt");
        // A missing message file only shows an error; the board then closes on its first update.
        if (data == null)
        {
            ActorRegistry.showError(ActorRegistry.errorMessages[0]);
            step = 0;
            return;
        }
        else
        {
            BattleCommands.loadMessages(data);
        }
        BattleCommands.setListeners(DuelFlowController::onPick, DuelFlowController::onCancel, null, null, null);
        isDuelMode = true;
        slotIndex = 0;
        currentIndex = -1;
        packetBuffer = null;
        Util.setLabels(0, 0);
        DialogManager.setScene(370);
        step = 1;
    }

    /**
     * Returns false once the board has closed.
     */
    public static boolean updateState()
    {
        switch (step)
        {
            case 1:
                if (!DialogManager.processState())
                {
                    DialogManager.releaseButtons();
                    DialogManager.setScene(371);
                    step = 2;
                }
                return true;
            case 2:
                if (!DialogManager.processState())
                {
                    DialogManager.releaseButtons();
                    // The board shown is the host's; the reward and user data requests name it.
                    groupId = hostId;
                    BattleCommands.openWindow(BOARD, 0, 0);
                    step = 0;
                }
                return true;
            case 3:
                if (!DialogManager.processState())
                {
                    DialogManager.releaseButtons();
                    BattleCommands.restoreFocus();
                    step = 0;
                }
                return true;
            default:
                BattleCommands.update();
                return BattleCommands.isActive();
        }
    }

    public static void showError(Painter painter)
    {
        if (step != 0)
        {
            DialogManager.drawDialog(painter);
        }
        else
        {
            BattleCommands.draw(painter);
        }
    }

    private static void onPick(int id, int value)
    {
        if (id != BOARD)
        {
            return;
        }
        if (value == 0 || value == 1)
        {
            BattleCommands.refresh(BOARD, false);
            DialogManager.setScene(value == 0 ? 372 : 373);
            step = 3;
        }
        else
        {
            BattleCommands.closeAll();
        }
    }

    private static void onCancel(int id)
    {
        BattleCommands.closeAll();
    }

    /**
     * Starts the lookup of the chosen opponent (request 375), which puts the opponent's duel data
     * at the front of the party. There is nothing to start without the opponent's header.
     */
    public static boolean tryStart()
    {
        if (selectedEntry == null)
        {
            return false;
        }
        DialogManager.setScene(375);
        return true;
    }
}
