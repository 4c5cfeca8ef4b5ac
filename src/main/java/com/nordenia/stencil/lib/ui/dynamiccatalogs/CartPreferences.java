/*
 * Keeps the current party's id, state, order id and saved flag in the private SharedPreferences
 * file "partyUser", each behind a static getter and setter that take a Context. When a key is
 * absent, the getters return defaults: party id "0", state 0, order id "" and saved false. The
 * setters write through apply, so a later getter on the same file sees the new value at once while
 * the disk write finishes in the background.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.Context;
import android.content.SharedPreferences;

public class CartPreferences {

    public static String getPartyId(Context context) {

        SharedPreferences session = context.getSharedPreferences("partyUser", Context.MODE_PRIVATE);
        return session.getString("partyId", "0");
    }

    public static void setPartyId(Context context, String partyId) {

        SharedPreferences session = context.getSharedPreferences("partyUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = session.edit();
        editor.putString("partyId", partyId);
        editor.apply();
    }

    public static int getPartyState(Context context) {

        SharedPreferences session = context.getSharedPreferences("partyUser", Context.MODE_PRIVATE);
        return session.getInt("partyState", 0);
    }

    public static void setPartyState(Context context, int partyState) {

        SharedPreferences session = context.getSharedPreferences("partyUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = session.edit();
        editor.putInt("partyState", partyState);
        editor.apply();
    }

    public static String getOrderId(Context context) {

        SharedPreferences session = context.getSharedPreferences("partyUser", Context.MODE_PRIVATE);
        // The value is stored under "partyOrderId", not "orderId", so any other reader of this
        // file must use that key.
        return session.getString("partyOrderId", "");
    }

    public static void setOrderId(Context context, String orderId) {

        SharedPreferences session = context.getSharedPreferences("partyUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = session.edit();
        editor.putString("partyOrderId", orderId);
        editor.apply();
    }

    public static boolean getPartyHasBeenSaved(Context context) {

        boolean partySaved = false;

        // Unlike the other accessors, this one accepts a null context and returns false without
        // reading the file.
        if (context != null) {
            SharedPreferences session = context.getSharedPreferences("partyUser", Context.MODE_PRIVATE);
            partySaved = session.getBoolean("partySaved", false);
        }

        return partySaved;
    }

    public static void setPartyHasBeenSaved(Context context, boolean saved) {

        SharedPreferences session = context.getSharedPreferences("partyUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = session.edit();
        editor.putBoolean("partySaved", saved);
        editor.apply();
    }
}
