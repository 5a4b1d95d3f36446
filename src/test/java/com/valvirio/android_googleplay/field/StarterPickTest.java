package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.GameView;
import com.valvirio.android_googleplay.dqmw.ResourceLoader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The starter pick (field opcode 44, sub-code 12): a pair, named, joins the party. */
@RunWith(RobolectricTestRunner.class)
public class StarterPickTest extends FieldFacility {

    /** Types a name into the text dialog the name command opens, and lets its check finish. */
    void enterName(String name) {
        tick(OK);
        GameView.dialogMessage = name;
        for (int i = 0; i < 100 && BattleCommands.findWindow(1502) < 0 && BattleCommands.findWindow(1515) < 0; i++) {
            host.idle(20);
            tick();
        }
    }

    /** The six portraits the start-up sync downloads: a pack of count 6. */
    static void portraits() throws Exception {
        byte[] png = ActorRegistry.loadFile("Field/data/rank.png");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(6);
        for (int i = 0; i <= 6; i++) {
            out.writeInt(4 + 7 * 4 + i * png.length);
        }
        for (int i = 0; i < 6; i++) {
            out.write(png);
        }
        ResourceLoader.setThirdBuffer(bytes.toByteArray(), bytes.size());
    }

    @Test
    public void aTouchedPanelPicksItsPair() throws Exception {
        portraits();
        enterFacility(12);
        // the second pair's panel (x 108-272, y 140-220)
        host.tap(190, 180);
        tick();
        assertEquals(1, MonsterSelectScene.selectedIndex);
        assertTrue(BattleCommands.findWindow(1501) >= 0);
    }

    @Test
    public void thePickedPairIsNamedAndJoinsTheParty() throws Exception {
        portraits();
        enterFacility(12);
        assertTrue(BattleCommands.findWindow(1500) >= 0);
        // the first pair, yes, then its first name: too long first, which asks again
        tick(OK);
        tick(OK);
        enterName("ABCDEFGHIJK");
        assertTrue(BattleCommands.findWindow(1515) >= 0);
        tick(OK);
        enterName("Sura");
        tick(OK);
        enterName("Dora");
        tick(OK);
        tick(OK);
        tick();
        assertEquals(2, ActorRegistry.partyCount);
        assertEquals("Sura", ActorRegistry.party[0].text);
        assertEquals("Dora", ActorRegistry.party[1].text);
        // the first pair: monsters (kind 0, index 1) and (1, 12)
        assertEquals("0-1", ActorRegistry.party[0].character.name);
        assertEquals("1-12", ActorRegistry.party[1].character.name);
        assertTrue(!BattleCommands.isActive());
        // in the party's order, with the records a save's reader leaves (partyMembers)
        assertEquals(1, ActorRegistry.partyOrder[1]);
        assertEquals(ActorRegistry.party[1].character, ActorRegistry.partyMembers[1].source);
    }
}
