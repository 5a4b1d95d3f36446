/*
 * Sends BillingService calls across a binder. Each method writes an interface token and its
 * arguments into a parcel in a fixed order, then runs transact with its own transaction code. It
 * rethrows any exception the remote side wrote, then reads back an int or an optional Bundle. The
 * argument order and codes must match what the remote service expects, or the reply is misread.
 */
package app.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class BillingServiceProxy implements BillingService {
  /**
   * The binder given at construction; every call goes through it, and asBinder returns it.
   */
  private IBinder remote;
	  	
  BillingServiceProxy(IBinder remote) {
    this.remote = remote;
  }

  public IBinder asBinder() {
    return remote;
  }

  public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      // The token lets the remote side check that the parcel is meant for its interface before it
      // reads the arguments.
      data.writeInterfaceToken(StringDecoder.decodeString("3FDE1E42F94E65E49E7E29CC9E7E99E10029CC9E73526935666266676662766666626666666244647746666665677666"));
      data.writeInt(apiVersion);
      data.writeString(packageName);
      data.writeString(type);
      // Flags 0 make this a blocking call that returns once the reply parcel is filled.
      remote.transact(1, data, reply, 0);
      // Throws here if the remote side reported an exception, before any result is read.
      reply.readException();
      return reply.readInt();
    } finally {
      // Recycling in finally returns both parcels to the pool even when an exception is thrown;
      // they must not be touched afterwards.
      reply.recycle();
      data.recycle();
    }
  }
  
  public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(StringDecoder.decodeString("3FDE1E42F94E65E49E7E29CC9E7E99E10029CC9E73526935666266676662766666626666666244647746666665677666"));
      data.writeInt(apiVersion);
      data.writeString(packageName);
      data.writeString(purchaseToken);
      remote.transact(5, data, reply, 0);
      reply.readException();
      return reply.readInt();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  public Bundle getBuyIntent(int apiVersion, String packageName, String productId, Bundle developerPayload) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();

    Bundle result;
    try {
      data.writeInterfaceToken(StringDecoder.decodeString("3FDE1E42F94E65E49E7E29CC9E7E99E10029CC9E73526935666266676662766666626666666244647746666665677666"));
      data.writeInt(apiVersion);
      data.writeString(packageName);
      data.writeString(productId);
      // A nullable Bundle is sent as a marker int: 1 followed by the bundle, or just 0.
      if (developerPayload != null) {
        data.writeInt(1);
        developerPayload.writeToParcel(data, 0);
      } else {
        data.writeInt(0);
      }
      remote.transact(2, data, reply, 0);
      reply.readException();
      // The reply uses the same marker: nonzero means a Bundle follows, and 0 gives null to the
      // caller.
      if (0 != reply.readInt()) {
        result = (Bundle)Bundle.CREATOR.createFromParcel(reply);
      } else {
        result = null;
      }
      return result;
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  public Bundle getBuyIntentWithExtras(int apiVersion, String packageName, String productId, String type, String developerPayload) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    Bundle result;
    try {
      data.writeInterfaceToken(StringDecoder.decodeString("3FDE1E42F94E65E49E7E29CC9E7E99E10029CC9E73526935666266676662766666626666666244647746666665677666"));
      data.writeInt(apiVersion);
      data.writeString(packageName);
      data.writeString(productId);
      data.writeString(type);
      // Unlike getBuyIntent, the item type and payload go as plain strings.
      data.writeString(developerPayload);
      remote.transact(3, data, reply, 0);
      reply.readException();
      if (0 != reply.readInt())
      {
        result = (Bundle)Bundle.CREATOR.createFromParcel(reply);
      } else {
        result = null;
      }
      return result;
    } finally {
      reply.recycle();
      data.recycle();
    }
  }
  
  public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    Bundle result;
    try {
      data.writeInterfaceToken(StringDecoder.decodeString("3FDE1E42F94E65E49E7E29CC9E7E99E10029CC9E73526935666266676662766666626666666244647746666665677666"));
      data.writeInt(apiVersion);
      data.writeString(packageName);
      data.writeString(type);
      // Null is passed for the first page; writeString accepts null.
      data.writeString(continuationToken);
      remote.transact(4, data, reply, 0);
      reply.readException();
      if (0 != reply.readInt()) {
        result = (Bundle)Bundle.CREATOR.createFromParcel(reply);
      } else {
    	result = null;
      }

      return result;
    } finally {
      reply.recycle();
      data.recycle();
    }
  }
}
