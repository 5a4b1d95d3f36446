package app.billing;

import android.os.IBinder;

/**
 * Turns the binder handed to BillingConnection into the BillingService it calls: a service in this
 * process is used directly, a remote one through the Parcel proxy.
 */
final class BillingServiceStub {

    static BillingService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        if (binder instanceof BillingService) {
            return (BillingService) binder;
        }
        return new BillingServiceProxy(binder);
    }
}
