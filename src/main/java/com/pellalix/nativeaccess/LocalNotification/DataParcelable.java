/*
 * Wraps the notification list so it can travel as an intent extra. The whole ArrayList is written
 * and read back as one Serializable, so every MyData in it must be serializable.
 */
package com.pellalix.nativeaccess.LocalNotification;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The notification list as it travels to LocalNotificationServer in an intent.
 */
public class DataParcelable implements Parcelable {
    public ArrayList<MyData> data = new ArrayList<>();

    public DataParcelable() {
    }

    @SuppressWarnings("unchecked")
    protected DataParcelable(Parcel in) {
        // readSerializable returns Object, hence the unchecked cast; the result replaces the empty
        // list from the field initializer.
        data = (ArrayList<MyData>) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(data);
    }

    @Override
    public int describeContents() {
        // Returns zero because only a serialized list is written and no file descriptors.
        return 0;
    }

    public static final Creator<DataParcelable> CREATOR = new Creator<DataParcelable>() {
        @Override
        public DataParcelable createFromParcel(Parcel in) {
            return new DataParcelable(in);
        }

        @Override
        public DataParcelable[] newArray(int size) {
            return new DataParcelable[size];
        }
    };
}
