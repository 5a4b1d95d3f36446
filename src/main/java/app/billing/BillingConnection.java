/*
 * Binds setup checks, purchase launches, inventory loading and consumption to a remote billing
 * service, and reports each outcome through a listener. The service field is null until
 * onServiceConnected runs, so the other calls need a live connection. purchase starts an external
 * activity, and the host must pass its result to onActivityResult, which parses the purchase into
 * purchaseHistory. initialize pages through two item types and refills purchaseHistory's two
 * lists, which the getters and consumePurchase then read by index.
 */
package app.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONException;

public final class BillingConnection implements ServiceConnection {
	/**
	 * Listeners may be null; every report checks for null first, so with a null listener the
	 * result is dropped.
	 */
	private SetupListener setupListener;
	private PurchaseListener purchaseListener;
	private ConsumeListener consumeListener;
	private CheckListener checkListener;
	
	/**
	 * Null before onServiceConnected and again after onServiceDisconnected; initialize,
	 * consumePurchase and purchase use it directly.
	 */
	private BillingService service;
	private String packageName;
	/**
	 * The encoded type given to the latest purchase; onActivityResult uses it to tag the returned
	 * purchase and pick its list.
	 */
	private String itemType;
	
	private int requestCode;
	public BillingConnection(String packageName, SetupListener callback) {
		this.packageName = packageName;
		setupListener = callback;
		purchaseHistory = new PurchaseHistory();
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		this.service = BillingServiceStub.asInterface(service);
		
		try {
			// Checks two item types in order at API version 3; the first nonzero response is
			// reported as the failure, so setup succeeds only when both return 0.
			int response = this.service.isBillingSupported(3, packageName, StringDecoder.decodeString("9E10066677"));
			if (response == 0) {
				response = this.service.isBillingSupported(3, packageName, StringDecoder.decodeString("35237767"));
				if (response == 0) {
					if (setupListener != null) {
						setupListener.onSetupResult(true, 0);
					}
				} else {
					if (setupListener != null) {
						setupListener.onSetupResult(false, response);
					}
				} 
			} else {
				if (setupListener != null) {
					setupListener.onSetupResult(false, response);
				}
			}
		} catch (RemoteException e) {
			// A failed binder call is reported as -1001, the value of RESULT_ERROR.
			if (setupListener != null) {
				setupListener.onSetupResult(false, -1001);
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// After this, callers must wait for a new onServiceConnected before using the connection
		// again.
		this.service = null;		
	}
	
	/**
	 * A missing entry counts as 0 (success), an Integer or Long is narrowed to int, and any other
	 * type maps to 6; for example a Long of 7 gives 7.
	 */
	private static int getResponseCode(Bundle bundle) {
		Object responseCode = bundle.get(StringDecoder.decodeString("2530FE35F3F455455445454444"));
    	if (responseCode == null) {
    		return 0;
    	} else if (responseCode instanceof Integer) {
        	return ((Integer) responseCode).intValue();
        } else if (responseCode instanceof Long) {
        	return (int) ((Long) responseCode).longValue();
        } else {
        	return 6;
        }
	}
	
	/**
	 * Returns true whenever the request code matches the last purchase, so the host can route
	 * other results elsewhere. No data gives RESULT_JSON_ERROR. OK with code 0 and both strings
	 * present stores the purchase; if a string is missing, the result is RESULT_PURCHASE_ERROR. OK
	 * with a nonzero code passes that code on. Cancelled gives RESULT_CANCELLED, and any other
	 * result code gives RESULT_NOT_PERFORMED.
	 */
	public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == this.requestCode) {
			if (data == null) {
				if (purchaseListener != null) {
					purchaseListener.onResult(false, RESULT_JSON_ERROR);
				}
			} else {
				Bundle bundle = data.getExtras();
            	Object responseCode = bundle.get(StringDecoder.decodeString("2530FE35F3F455455445454444"));
            	int response;
            	if (responseCode == null) {
            		response = 0;
            	} else if (responseCode instanceof Integer) {
	            	response = ((Integer) responseCode).intValue();
	            } else if (responseCode instanceof Long) {
	            	response = (int) ((Long) responseCode).longValue();
	            } else {
	            	response = 6;
	            }
            	String purchaseJson = data.getStringExtra(StringDecoder.decodeString("9E100F05238135F41414445555554445454454"));
            	String signature = data.getStringExtra(StringDecoder.decodeString("9E100F4141F397E1452544455544545544445554"));
            	if (resultCode == Activity.RESULT_OK && response == 0) {
            		if (purchaseJson != null && signature != null) {
						try {
	            			PurchaseData purchase = new PurchaseData(itemType, purchaseJson, signature);
	            			
	            			// itemType is kept in its encoded form
	            			if (itemType.equals("9E10066677")) {
	            				// Items of the first setup type go to purchases and all others to
	            				// history. Both lists drop items whose purchaseState is not 0, yet
	            				// success is still reported.
	            				purchaseHistory.addPurchase(purchase);
							} else {
								purchaseHistory.addHistoryItem(purchase);
							}
            			
            			
            			} catch (JSONException e) {
							// Returns at once, so success is never reported for a purchase that
							// failed to parse.
							if (purchaseListener != null) {
								purchaseListener.onResult(false, RESULT_JSON_ERROR);
							}
							return true;
            			}
	            		if (purchaseListener != null) {
	                		purchaseListener.onResult(true, 0);
	                	}
	            	} else {
	            		if (purchaseListener != null) {
	            			purchaseListener.onResult(false, RESULT_PURCHASE_ERROR);
	            		}
	            	}
					return true;
	            } else if (resultCode == Activity.RESULT_OK) {
            		if (purchaseListener != null) {
            			purchaseListener.onResult(false, response);
            		}
            	} else if (resultCode == Activity.RESULT_CANCELED) {
            		if (purchaseListener != null) {
            			purchaseListener.onResult(false, RESULT_CANCELLED);
            		}
            	} else {
            		if (purchaseListener != null) {
            			purchaseListener.onResult(false, RESULT_NOT_PERFORMED);
            		}
            	}
			}
			return true;
		}
		return false;
	}
	
	public final int getPurchaseCount() {
		return purchaseHistory.purchases.size();
	}
	
	public final PurchaseData getPurchase(int index) {
		return this.purchaseHistory.getPurchase(index);
	}
	
	public final int getHistoryCount() {
		return purchaseHistory.history.size();
	}
	
	public final PurchaseData getHistoryItem(int index) {
		return this.purchaseHistory.getHistoryItem(index);
	}
	
	/**
	 * Clears both lists, then for each type requests pages, starting with a null token, until the
	 * reply's token is null or empty. Any nonzero response, missing key, JSON error or binder
	 * failure reports through consumeListener and returns false, which leaves the lists partly
	 * filled. Only full success reports (true, 0).
	 */
	public final boolean initialize(ConsumeListener consumeListener) {
		this.consumeListener = consumeListener;
		try {
			purchaseHistory.purchases.clear();
			purchaseHistory.history.clear();
			String continuationToken = null;
			while (true) {
				Bundle bundle = this.service.getPurchases(3, this.packageName, StringDecoder.decodeString("9E10066677"), continuationToken);
				int i = getResponseCode(bundle);
				if (i != 0) {
					if (consumeListener != null)
						consumeListener.onConsumeResult(false, i);
					return false;
				}
				// A missing list key is reported as -1002, the value of RESULT_JSON_ERROR.
				if ((!bundle.containsKey(StringDecoder.decodeString("9E100F05238135F4141FC934444555555444545445454455")))
						|| (!bundle.containsKey(StringDecoder.decodeString("9E100F4141F397E14525FC9344445554454554444555454455")))) {
					if (consumeListener != null) {
						consumeListener.onConsumeResult(false, -1002);
					}
					return false;
				}
				ArrayList<String> items = bundle.getStringArrayList(StringDecoder.decodeString("9E100F05238135F4141FC934444555555444545445454455"));
				ArrayList<String> purchaseDataList = bundle.getStringArrayList(StringDecoder.decodeString("9E100F4141F397E14525FC9344445554454554444555454455"));
				// Entries are paired by index, and the loop runs over the first list's length.
				for (int j = 0; j < items.size(); j++) {
					String purchaseJson = items.get(j);
					String signature = purchaseDataList.get(j);
					try {
						PurchaseData purchase = new PurchaseData("9E10066677", purchaseJson, signature);
						purchaseHistory.addPurchase(purchase);
					} catch (JSONException e) {
						if (this.consumeListener != null) {
							this.consumeListener.onConsumeResult(false, RESULT_JSON_ERROR);
							}
						return false;
					}
				}
				// A null or empty token ends paging; any other value is sent back to fetch the
				// next page.
				continuationToken = bundle.getString(StringDecoder.decodeString("9E100F3FE49E5149FEF4FB5E444555444544545444554444"));
				if ((continuationToken == null) || (continuationToken.length() == 0)) {
					break;
				}
			}
			continuationToken = null;
			while (true) {
				Bundle bundle = this.service.getPurchases(3, this.packageName, StringDecoder.decodeString("35237767"), continuationToken);
				int i = getResponseCode(bundle);
				if (i != 0) {
					if (consumeListener != null)
						consumeListener.onConsumeResult(false, i);
					return false;
				}
				if ((!bundle.containsKey(StringDecoder.decodeString("9E100F05238135F4141FC934444555555444545445454455")))
						|| (!bundle.containsKey(StringDecoder.decodeString("9E100F4141F397E14525FC9344445554454554444555454455")))) {
					if (consumeListener != null) {
						consumeListener.onConsumeResult(false, -1002);
					}
					return false;
				}
				ArrayList<String> items = bundle.getStringArrayList(StringDecoder.decodeString("9E100F05238135F4141FC934444555555444545445454455"));
				ArrayList<String> purchaseDataList = bundle.getStringArrayList(StringDecoder.decodeString("9E100F4141F397E14525FC9344445554454554444555454455"));
				for (int j = 0; j < items.size(); j++) {
					String purchaseJson = items.get(j);
					String signature = purchaseDataList.get(j);
					try {
						PurchaseData purchase = new PurchaseData("35237767", purchaseJson, signature);
						purchaseHistory.addHistoryItem(purchase);
					} catch (JSONException e) {
						if (this.consumeListener != null) {
							this.consumeListener.onConsumeResult(false, RESULT_JSON_ERROR);
							}
						return false;
					}
				}
				continuationToken = bundle.getString(StringDecoder.decodeString("9E100F3FE49E5149FEF4FB5E444555444544545444554444"));
				if ((continuationToken == null) || (continuationToken.length() == 0)) {
					break;
				}
			}
		} catch (RemoteException e) {
			if (this.consumeListener != null) {
				this.consumeListener.onConsumeResult(false, RESULT_ERROR);
				}
			return false;
		}
		if (this.consumeListener != null) {
			this.consumeListener.onConsumeResult(true, 0);
			}
		return true;
	}
	
	/** Reloads the purchases as initialize does and hands the response to the check listener. */
	public final boolean query(CheckListener callback) {
		// The adapter drops the success flag, so the check listener sees only the code, which is 0
		// on success.
		return initialize((succeeded, response) -> callback.onCheckResult(response));
	}
	
	/**
	 * Takes the first held purchase's payload as the token and removes that purchase before the
	 * remote call, so it is gone even when the service rejects it. It reports 0, the service's
	 * code or RESULT_ERROR, and an empty list throws IndexOutOfBoundsException.
	 */
	public final boolean consumePurchase(CheckListener callback) {
		checkListener = callback;
		try {
			String token = purchaseHistory.getPurchase(0).payload;
			purchaseHistory.purchases.remove(0);			
			
			int response = this.service.consumePurchase(3, this.packageName, token);
			
			if (response != 0) {
				if (checkListener != null) {
					checkListener.onCheckResult(response);
				}
				return false;
			}
		} catch (RemoteException e) {
			if (checkListener != null) {
				checkListener.onCheckResult(RESULT_ERROR);
			}
			return false;
		}
		
		if (checkListener != null) {
			checkListener.onCheckResult(0);
		}
		return true;
	}
	
	public final boolean purchase(Activity activity, String type, String productId, String message, PurchaseListener listener) {
		itemType = type;
		// The clock value is cut to int and made non-negative; for example, a cast giving -5
		// yields 5.
		requestCode = Math.abs((int) System.currentTimeMillis());
		purchaseListener = listener; 
		try {
			// The type stays encoded in itemType and is decoded only for this call, which is why
			// onActivityResult compares against the encoded form.
			Bundle b = this.service.getBuyIntentWithExtras(3, this.packageName, productId, StringDecoder.decodeString(itemType), message);
			int response = getResponseCode(b);
			if (response != 0) {
				if (purchaseListener != null) {
					purchaseListener.onResult(false, response);
				}
			} else {
				activity.startIntentSenderForResult(((PendingIntent) b.getParcelable(StringDecoder.decodeString("259F9E45E44555445445"))).getIntentSender(), this.requestCode, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
				// True means only that the intent was started; the outcome arrives later through
				// onActivityResult.
				return true;
			}
		} catch (IntentSender.SendIntentException e1) {
			if (purchaseListener != null) {
				purchaseListener.onResult(false, RESULT_JAVA_ERROR);
			}
		} catch (RemoteException e1) {
			if (purchaseListener != null) {
				purchaseListener.onResult(false, RESULT_ERROR);
			}
		}
		return false;
	}

	/**
	 * Local failure codes, all negative; 0 means success, as it does for the service responses
	 * checked above.
	 */
	public static final int RESULT_ERROR = -1001;
	public static final int RESULT_CANCELLED = -1005;
	public static final int RESULT_NOT_PERFORMED = -1006;
	public static final int RESULT_PURCHASE_ERROR = -1008;
	public static final int RESULT_JSON_ERROR = -1002;
	public static final int RESULT_JAVA_ERROR = -1004;
	public static final int RESULT_OK = 0;

	/**
	 * PurchaseFlow reads it directly. It is created once in the constructor and only cleared or
	 * refilled later, so references to it stay valid.
	 */
	public PurchaseHistory purchaseHistory;
	
}
