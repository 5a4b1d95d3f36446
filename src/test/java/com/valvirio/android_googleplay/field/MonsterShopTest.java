package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.GameView;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.server.PlatformServer;

/** The monster shop (field opcode 44, sub-code 6): a monster for the shop's balance. */
@RunWith(RobolectricTestRunner.class)
public class MonsterShopTest extends FieldFacility {

    static final int MENU = 21, BALANCE = BitUtil.makeId(90, 2);

    /** A key frame, then frames until the shop's request in flight ends. */
    void run(int... keys) {
        tick(keys);
        for (int i = 0; i < 50 && MonsterShop.step != 0; i++) {
            host.idle(20);
            tick();
        }
    }

    /**
     * The shop list the stand-in serves the list request (getshoplist, laid out as DataLoader
     * reads it after the reply's head): a fixed monster per price, on sale without an end date,
     * for that price of balance 0, and no draws: kind 0 index 1 labelled "slime", then kind 0
     * index 0 unlabelled (the start command's -Dserver.shop lists both, the first free).
     */
    static void serveList(PlatformServer server, int... prices) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(prices.length);
        for (int i = 0; i < prices.length; i++) {
            out.writeInt(Integer.MAX_VALUE);
            out.writeInt(0);
            out.write(new byte[] {0, 0, 0, (byte) (1 - i), 0, 0, 0});
            out.writeShort(prices[i]);
            out.writeByte(0);
            out.writeUTF(i == 0 ? "slime" : "");
        }
        out.writeByte(0);
        server.game.records.put("getshoplist", bytes.toByteArray());
    }

    @Test
    public void tooLittleBalanceIsToldThenTheBoughtMonsterIsNamedAndJoinsTheParty() throws Exception {
        PartyData.rankLimit = 1;
        BitUtil.addCount(BALANCE, 300);
        // the stand-in's empty list: ok picks nothing, the list stays
        enterFacility(6);
        run();
        run(OK);
        assertTrue(MonsterShop.step == 0 && BattleCommands.findWindow(1002) >= 0);
        run(MENU);
        serveList(server, 500, 500);
        enterFacility(6);
        run();
        // the first row's label, the second's monster's name (the template of kind 0 index 0)
        assertEquals("slime  500|0-0  500", String.join("|", rows(1002)));
        run(OK);
        assertTrue(BattleCommands.findWindow(1013) >= 0);
        // the list's Back, kept through the pick's request, leaves
        assertEquals(3, com.valvirio.android_googleplay.dqmw.Util.leftLabel);
        run(OK);
        run(MENU);
        assertTrue(!BattleCommands.isActive());
        // again with enough: take it, name it, confirm
        BitUtil.addCount(BALANCE, 500);
        enterFacility(6);
        run();
        run(OK);
        assertTrue(BattleCommands.findWindow(1004) >= 0);
        run(OK);
        tick(OK);
        GameView.dialogMessage = "Sura";
        run();
        run(OK);
        assertEquals(1, ActorRegistry.partyCount);
        assertEquals("Sura", ActorRegistry.party[0].text);
        assertEquals("0-1", ActorRegistry.party[0].character.name);
        assertEquals(300, BitUtil.getCount(BALANCE));
        assertTrue(BattleCommands.findWindow(1024) >= 0);
        // The purchase goes on to the store's sync (flow 76), which the trial ends at its notice
        // (one button, quit) before the store is asked.
        assertEquals(6, MonsterShop.step);
        assertEquals(1, dialog("dialogType"));
        assertEquals("体験版ではご利用になれません。", String.join("", (String[]) dialog("labels")));
        assertEquals(0, ActorRegistry.purchaseFlow.resultCode);
        // drawn over the shop's windows: its button is made as it is drawn
        tick();
        assertTrue(dialog("buttons") != null);
    }

    static Object dialog(String name) throws Exception {
        java.lang.reflect.Field field = DialogManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
