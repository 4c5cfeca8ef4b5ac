/*
 * Builds and shows a non-cancelable alert with a single OK button in the library's dialog style.
 * The two-argument form supplies the default error title. After show, the OK button gets a custom
 * background, and the platform title text and title divider are tinted with the library blue when
 * they can be found.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;

/**
 * Dialog for Errors
 */
public class DialogError {

    /**
     * @param ctx Context used to build the dialog.
     * @param msg Error message to show.
     * */
    public static void newInstance(Context ctx, String msg) {
        // Uses the library's error string as the title.
        newInstance(ctx, ctx.getString(R.string.stencil__dialog_Error), msg);
    }

    /**
     * @param ctx Context used to build the dialog.
     * @param title Title to show on the dialog.
     * @param msg Error message to show.
     * */
    public static void newInstance(Context ctx, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AlertDialogCustom);
        builder.setTitle(title);
        builder.setMessage(msg);
        // Back and outside touches cannot close the dialog. Only OK dismisses it, which
        // AlertDialog does by itself after the empty listener runs.
        builder.setCancelable(false);
        builder.setPositiveButton(ctx.getString(android.R.string.ok),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alertdialog = builder.create();
        // The dialog must be shown first, because getButton and findViewById only find views once
        // the dialog has been created.
        alertdialog.show();
        final Button b = alertdialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (b != null) {
            b.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.stencil__selector_button_dialog));
        }
        final Resources res = ctx.getResources();
        final int blue = res.getColor(R.color.stencil__blue);
        // Looks up the framework's own id by name at runtime. If a theme has no such view, the
        // lookup or find yields nothing and the null check skips the tint.
        int titleId = res.getIdentifier("alertTitle", "id", "android");
        View titleView = alertdialog.findViewById(titleId);
        if (titleView != null) {
            final TextView titleText = (TextView) titleView;
            titleText.setTextColor(blue);
        }
        // The divider is handled in the same way. It is tinted only when the platform layout has
        // one.
        int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
        View titleDivider = alertdialog.findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(blue);
        }
    }
}
