/*
 * Keeps two raw lists that BillingConnection fills and clears directly; the add methods keep only
 * items whose purchaseState is 0, and the getters throw on an out-of-range index.
 */
package app.billing;

import java.util.ArrayList;

public final class PurchaseHistory {
	ArrayList purchases = new ArrayList();
	ArrayList history = new ArrayList();

	public final PurchaseData getPurchase(int index) {
		return (PurchaseData) purchases.get(index);
	}

	public final void addPurchase(PurchaseData purchase) {
		if (purchase.purchaseState == 0) {
			purchases.add(purchase);
		}
	}

	public final PurchaseData getHistoryItem(int index) {
		return (PurchaseData) history.get(index);
	}

	public final void addHistoryItem(PurchaseData item) {
		if (item.purchaseState == 0) {
    		history.add(item);
    	}
	}

}
