/*
 * Parcelable value object describing a purchasable item, sent as an array through the product
 * listener's Binder call. writeToParcel and the private Parcel constructor write and read six
 * fields in one fixed order, and CREATOR lets Parcel rebuild instances and arrays from that data.
 * Instances cannot be changed after construction.
 */
package net.renvifen.hamiapps.sdk.store;

import android.os.Parcel;
import android.os.Parcelable;

public class Product implements Parcelable {
    /**
     * The type and locale constants are not checked by the constructor, so mType and mLocale can
     * hold any int.
     */
    public final static int TYPE_UNKNOWN = 0;
    public final static int TYPE_NON_CONSUMABLE = 1;
    public final static int TYPE_SUBSCRIPTION = 2;
    public final static int TYPE_CONSUMABLE = 3;

    public final static int LOCALE_UNKNOWN = 0;
    public final static int LOCALE_ZH_TW = 1;
    public final static int LOCALE_EN_US = 2;

    private String mIdentifier;

    private int mType;

    private int mLocale;

    private String mTitle;

    private String mDescription;

    private float mPrice;

    /**
     * The field order must match writeToParcel exactly: string, int, int, string, string, float.
     */
    private Product(Parcel in) {
        mIdentifier = in.readString();
        mType = in.readInt();
        mLocale = in.readInt();
        mTitle = in.readString();
        mDescription = in.readString();
        mPrice = in.readFloat();
    }

    /**
     * Parcel.createTypedArray calls newArray and then createFromParcel for each element that is
     * not null.
     */
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    public Product(String identifier, int type, int locale, String title, String description, float price) {
        mIdentifier = identifier;
        mType = type;
        mLocale = locale;
        mTitle = title;
        mDescription = description;
        mPrice = price;
    }

    @Override
    public int describeContents() {
        // Zero signals that the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mIdentifier);
        out.writeInt(mType);
        out.writeInt(mLocale);
        out.writeString(mTitle);
        out.writeString(mDescription);
        out.writeFloat(mPrice);
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public int getType() {
        return mType;
    }

    public int getLocale() {
        return mLocale;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public float getPrice() {
        return mPrice;
    }
}
