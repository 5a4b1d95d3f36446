/*
 * Declares the billing service's binder calls; each one takes an API version and the caller's
 * package name, returns a response code or a reply bundle, and throws RemoteException if the call
 * fails.
 */
package app.billing;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface BillingService extends IInterface {
  public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
  public Bundle getBuyIntent(int apiVersion, String packageName, String productId, Bundle developerPayload) throws RemoteException;
  public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
  public Bundle getBuyIntentWithExtras(int apiVersion, String packageName, String productId, String type, String developerPayload) throws RemoteException;
  public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
