/*
 * Models a donation line that can be built from database cursor rows, passed between Android
 * components as a Parcel, and sent as JSON. getListWithCursor builds one item per row through
 * initWithCursor. writeToParcel and the Parcel constructor must stay in step, field by field.
 */
package com.nordenia.partyplanning.core.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Donation implements Parcelable {
    @Expose
    public Map<String, String> AdditionalData = new HashMap<>();
    @Expose
    public String Sku;
    public String Description;
    @Expose
    public double Price;
    @Expose
    public int Qty;
    @Expose
    public double PV;
    @Expose
    public double QV;
    @Expose
    public int AvailQty;
    @Expose
    public int BkOdrQty;

    public String drawablePath;

    public Donation() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. AdditionalData is not
     * parcelled, so the copy arrives with an empty map.
     */
    protected Donation(Parcel in) {
        Sku = in.readString();
        Description = in.readString();
        Price = in.readDouble();
        Qty = in.readInt();
        PV = in.readDouble();
        QV = in.readDouble();
        AvailQty = in.readInt();
        BkOdrQty = in.readInt();
        drawablePath = in.readString();
    }

    public static final Creator<Donation> CREATOR = new Creator<Donation>() {
        @Override
        public Donation createFromParcel(Parcel in) {
            return new Donation(in);
        }

        @Override
        public Donation[] newArray(int size) {
            return new Donation[size];
        }
    };

    /**
     * Reads the current row by column index: 4 is the description, 5 the SKU, 6 the price and 7
     * the drawable path. PV, QV and AvailQty keep their default of 0.
     */
    public static Donation initWithCursor(Cursor cursor) {
        Donation item = new Donation();

        item.Sku = cursor.getString(5);
        item.Price = cursor.getDouble(6);
        item.Description = cursor.getString(4);
        item.Qty = 0;
        item.drawablePath = cursor.getString(7);
        item.BkOdrQty = 0;

        return item;
    }

    /**
     * Iterates from the cursor's current position, so any rows before it are skipped. A null
     * cursor yields an empty list; a non-null cursor is closed afterwards and must not be reused.
     */
    public static List<Donation> getListWithCursor(Cursor cursor) {
        List<Donation> list = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(initWithCursor(cursor));
            }
            cursor.close();
        }

        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Sku);
        dest.writeString(Description);
        dest.writeDouble(Price);
        dest.writeInt(Qty);
        dest.writeDouble(PV);
        dest.writeDouble(QV);
        dest.writeInt(AvailQty);
        dest.writeInt(BkOdrQty);
        dest.writeString(drawablePath);
    }
}
