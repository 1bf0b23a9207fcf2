/*
 * Pairs a tx id with its status, and as a Parcelable it can be passed through Intents and Bundles.
 */
package com.kakao.sdk.cert.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The status of a sign request, as the server reports it for a transaction.
 */
public final class SignStatusInfo implements Parcelable {
    public final String txId;
    public final String status;

    public SignStatusInfo(String txId, String status) {
        this.txId = txId;
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, txId then status, must match the read order in createFromParcel.
        // Swapping one side swaps the two fields.
        dest.writeString(txId);
        dest.writeString(status);
    }

    public static final Creator<SignStatusInfo> CREATOR = new Creator<SignStatusInfo>() {
        @Override
        public SignStatusInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString fills txId.
            return new SignStatusInfo(in.readString(), in.readString());
        }

        @Override
        public SignStatusInfo[] newArray(int size) {
            return new SignStatusInfo[size];
        }
    };
}
