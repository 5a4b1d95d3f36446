package standin.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import app.billing.BillingService;
import app.billing.StringDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the store's in-app billing service (billing API 3) that app.billing.BillingConnection
 * binds; the store is not available here. It answers unpaid: billing is supported, there are no
 * purchases, and every purchase request is refused, as nothing can be paid on this host. Only a
 * test's own call to recordPurchase puts a purchase in. Item types arrive as BillingConnection
 * hands them over; the bundle keys are had at run time from StringDecoder with the app's own
 * literals and are never shown.
 */
public class StandInBillingService extends Service {

    /** Response code of a refused purchase request: the item can't be bought here. */
    public static final int ITEM_UNAVAILABLE = 4;
    /** Response code of every consume: nothing paid here is owned, so nothing is consumed. */
    public static final int ITEM_NOT_OWNED = 8;

    /** Item type as BillingConnection passes it → { purchase JSON list, signature list }. */
    private final Map<String, ArrayList<String>[]> purchases = new HashMap<String, ArrayList<String>[]>();

    private final IBinder binder = new Store();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** For tests only: records a purchase of the type given in its encoded form, as the app's literals hold it. */
    @SuppressWarnings("unchecked")
    public synchronized void recordPurchase(String encodedType, String purchaseJson, String signature) {
        String type = StringDecoder.decodeString(encodedType);
        if (!purchases.containsKey(type)) {
            purchases.put(type, new ArrayList[] {new ArrayList<String>(), new ArrayList<String>()});
        }
        purchases.get(type)[0].add(purchaseJson);
        purchases.get(type)[1].add(signature);
    }

    /** The service's binder; BillingConnection uses it directly, as it is a BillingService. */
    private final class Store extends Binder implements BillingService {

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        /** Item details (the call BillingService names getBuyIntent): none are known here. */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String productId, Bundle skus) {
            return null;
        }

        /** Response 0 and the recorded purchases of the type, with no continuation. */
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (StandInBillingService.this) {
                if (purchases.containsKey(type)) {
                    items.addAll(purchases.get(type)[0]);
                    signatures.addAll(purchases.get(type)[1]);
                }
            }
            Bundle bundle = new Bundle();
            bundle.putStringArrayList(StringDecoder.decodeString("9E100F05238135F4141FC934444555555444545445454455"), items);
            bundle.putStringArrayList(StringDecoder.decodeString("9E100F4141F397E14525FC9344445554454554444555454455"), signatures);
            return bundle;
        }

        /** The buy request (the call BillingService names getBuyIntentWithExtras): refused. */
        @Override
        public Bundle getBuyIntentWithExtras(int apiVersion, String packageName, String productId, String type,
                String developerPayload) {
            Bundle bundle = new Bundle();
            bundle.putInt(StringDecoder.decodeString("2530FE35F3F455455445454444"), ITEM_UNAVAILABLE);
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return ITEM_NOT_OWNED;
        }
    }
}
