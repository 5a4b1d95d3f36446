package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.billing.StandInBillingService;

/**
 * The billing job against the billing service stand-in, bound through the host and called the way
 * PurchaseFlow and the game's purchase steps call it.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /** The game's purchase check (SignatureCheckTask): here it refuses and counts what it is asked. */
    static final class Checks implements PurchaseStateSource {
        int asked;

        public int checkPurchase(PurchaseData purchase) {
            asked++;
            return -1;
        }

        public int getResultCode() {
            return 0;
        }

        public String getErrorMessage() {
            return null;
        }

        public int getState() {
            return -1;
        }
    }

    private static void inventory(PurchaseFlow flow) {
        flow.loadInventory();
        while (flow.isBusy()) {
            flow.advance();
        }
    }

    @Test
    public void setupThenInventoryWithNoPurchaseThenPurchaseRefused() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBillingService store = Robolectric.setupService(StandInBillingService.class);
        ComponentName name = new ComponentName(app, StandInBillingService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, store.onBind(null));

        Checks checks = new Checks();
        PurchaseFlow flow = new PurchaseFlow(app, checks);
        flow.connection = new BillingConnection(app.getPackageName(), new SetupCallback(flow, (byte) 0));
        app.bindService(new Intent().setComponent(name), flow.connection, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(flow.setupSucceeded);

        inventory(flow);
        assertEquals(0, flow.connection.getPurchaseCount());
        assertEquals(BillingConnection.RESULT_OK, flow.resultCode);
        assertEquals(0, checks.asked);

        Activity activity = Robolectric.setupActivity(Activity.class);
        assertFalse(flow.launchPurchase(activity, "9E10066677", "item01", "payload"));
        assertFalse(flow.isBusy());
        assertEquals(StandInBillingService.ITEM_UNAVAILABLE, flow.resultCode);

        // Only the test's own call records a purchase; the game's check is then asked about it.
        store.recordPurchase("9E10066677", "{}", "signature");
        inventory(flow);
        assertEquals(1, flow.connection.getPurchaseCount());
        assertEquals(1, checks.asked);
        assertFalse(flow.isPurchaseConsumed());

        // The game's purchase sync queries through CheckCallback and is idle again on the reply.
        flow.state = PurchaseFlow.BUSY;
        assertTrue(flow.connection.query(new CheckCallback(flow, (byte) 0)));
        assertFalse(flow.isBusy());
        assertEquals(BillingConnection.RESULT_OK, flow.checkResult);
    }
}
