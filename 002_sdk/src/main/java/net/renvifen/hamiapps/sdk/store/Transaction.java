/*
 * Parcelable record of a completed purchase, sent as an array through the restore listener's
 * Binder call. Six fields are written by writeToParcel and read back in the same order by the
 * private constructor, and CREATOR lets Parcel build single instances and arrays. Dates and the
 * receipt stay as plain strings and are never parsed.
 */
package net.renvifen.hamiapps.sdk.store;

import android.os.Parcel;
import android.os.Parcelable;

public class Transaction implements Parcelable {
    private String mIdentifier;

    private String mProductIdentifier;

    private int mQuantity;

    private String mReceipt;

    /**
     * Stored exactly as received; no format is enforced here.
     */
    private String mDate;

    private String mRefundDueDate;

    /**
     * The read order must match writeToParcel: string, string, int, then three strings.
     */
    private Transaction(Parcel in) {
        mIdentifier = in.readString();
        mProductIdentifier = in.readString();
        mQuantity = in.readInt();
        mReceipt = in.readString();
        mDate = in.readString();
        mRefundDueDate = in.readString();
    }

    /**
     * Used by IRestoreRequestListener.Stub through Parcel.createTypedArray to rebuild each element
     * of the array.
     */
    public static final Parcelable.Creator<Transaction> CREATOR = new Parcelable.Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };

    public Transaction(String identifier, String productIdentifier, int quantity, String receipt, String date,
            String refundDueDate) {
        mIdentifier = identifier;
        mProductIdentifier = productIdentifier;
        mQuantity = quantity;
        mReceipt = receipt;
        mDate = date;
        mRefundDueDate = refundDueDate;
    }

    @Override
    public int describeContents() {
        // Returns zero because none of the fields are file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mIdentifier);
        out.writeString(mProductIdentifier);
        out.writeInt(mQuantity);
        out.writeString(mReceipt);
        out.writeString(mDate);
        out.writeString(mRefundDueDate);
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getProductIdentifier() {
        return mProductIdentifier;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public String getReceipt() {
        return mReceipt;
    }

    public String getDate() {
        return mDate;
    }

    public String getRefundDueDate() {
        return mRefundDueDate;
    }
}
