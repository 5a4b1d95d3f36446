package com.valvirio.android_googleplay.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import app.billing.PurchaseFlow;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.billing.StandInBillingService;

/**
 * The purchase checks of the boot flow (flow 0: request 510 arms the billing setup and the owned
 * purchase check) and of flow 54 (request 501, the full version's purchase), against the billing
 * stand-in bound as the phone binds the store's service.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private Host host;
    private StandInBillingService store;
    private PurchaseFlow flow;

    @Before
    public void start() throws Exception {
        host = Host.start();
        // The test is the loop's tick here.
        host.engine.paused = true;
        // The phone's store: this stand-in answers the binds from here on.
        Application app = RuntimeEnvironment.getApplication();
        store = Robolectric.setupService(StandInBillingService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StandInBillingService.class),
                store.onBind(null));
        new DialogManager();
        // as the game scene's start sets the purchase flow up
        flow = ActorRegistry.purchaseFlow = new PurchaseFlow(MtxLauncher.getCurrentActivity(), new SignatureCheckTask());
        flow.setup();
    }

    @After
    public void stop() throws Exception {
        DialogManager.setScene(15);
        host.engine.paused = false;
        host.stop();
    }

    private static Field field(String name) throws Exception {
        Field field = DialogManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Flow 0 until its purchase check is done (no request goes out before it). */
    private void boot() throws Exception {
        DialogManager.setScene(0);
        // request 510 arms the billing setup's wait and the purchase check
        assertTrue(DialogManager.processState());
        for (int i = 0; i < 100 && field("arenaState").getInt(null) != -1; i++) {
            assertTrue(DialogManager.processState());
            host.idle(10);
        }
        assertEquals(-1, field("arenaState").getInt(null));
        assertEquals(0, field("dialogType").getInt(null));
        assertTrue(flow.setupSucceeded);
        assertEquals(1, DialogManager.loadStep);
        assertEquals(1, DialogManager.cursorIndex);
    }

    /** Flow 54's purchase of the full version: the trial refuses it before the store is asked. */
    private void fullVersionRefused() throws Exception {
        DialogManager.setScene(54);
        for (int i = 0; i < 10 && field("dialogType").getInt(null) == 0; i++) {
            DialogManager.processState();
        }
        assertEquals(1, field("dialogType").getInt(null));
        assertEquals("体験版ではご利用になれません。", String.join("", (String[]) field("labels").get(null)));
        assertEquals(0, flow.resultCode);
        assertFalse(flow.isBusy());
    }

    @Test
    public void unpaidTheBootFindsNoPurchaseAndTheFullVersionIsRefused() throws Exception {
        boot();
        assertEquals(0, flow.connection.getPurchaseCount());
        assertFalse(DialogManager.bonusFlag);
        fullVersionRefused();
    }

    @Test
    public void aRecordedPurchaseIsCheckedAtBootAndSetsTheBonusYetTheTrialStays() throws Exception {
        store.recordPurchase("9E10066677", "{}", "signature");
        boot();
        assertEquals(1, flow.connection.getPurchaseCount());
        assertTrue(flow.isPurchaseConsumed());
        assertTrue(DialogManager.bonusFlag);
        assertTrue(ActorRegistry.isTrial());
        fullVersionRefused();
    }
}
