/*
 * Sends a DataParcelable to a bound service over its raw IBinder as one-way transactions. A
 * payload stored in data before binding is sent as soon as the connection comes up. Later sendData
 * calls reuse the saved binder and are dropped if no binder has arrived yet. The transaction code
 * goes up after each send that does not throw.
 */
package com.pellalix.nativeaccess.LocalNotification;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

public class MyServiceConnection implements ServiceConnection {
    private IBinder iBinder;
    private int code = 1;
    public DataParcelable data=null;

    public void onServiceConnected(ComponentName comp, IBinder ibinder) {
        Log.d("localnoti", "onServiceConnected");
        iBinder=ibinder;
        if(data!=null) {
            Parcel mdata = Parcel.obtain();
            mdata.writeParcelable(data, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            try {
                // FLAG_ONEWAY returns without waiting, which is why no reply parcel is passed.
                ibinder.transact(code, mdata, null, Binder.FLAG_ONEWAY);
                code++;
            } catch (RemoteException e) {
                Log.d("localnoti", "romoteException");
            }
            mdata.recycle();
        }
    }

    public void onServiceDisconnected(ComponentName comp) {
        Log.d("localnoti", "onServiceDisconnected");
    }

    public void sendData(DataParcelable data){
        Parcel mdata = Parcel.obtain();
        // The parcel is filled before the binder check, so it is recycled on both paths.
        mdata.writeParcelable(data, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        if(iBinder==null) {
            Log.d("localnoti", "ibinder==null");
            mdata.recycle();
            return;
        }
        try {
            iBinder.transact(code, mdata, null, Binder.FLAG_ONEWAY);
            code++;
        } catch (RemoteException e) {
            Log.d("localnoti", "romoteException");
        }
        mdata.recycle();
    }
}
