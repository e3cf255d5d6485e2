/*
 * Builds and shows simple Android alert dialogs from either string resource ids or literal
 * strings. Each overload that takes an id resolves it with context.getString and forwards to the
 * all-string variant. ShowMessage builds on CreateMessage, so both share the same icon, title and
 * message setup.
 */
package com.sydario.serviceplease;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper{

    /**
     * Returns an unshown builder so callers can add their own buttons before calling create and
     * show.
     */
    public static AlertDialog.Builder CreateMessage(Context context, int titleId, int messageId, int iconId){
        return CreateMessage(context, context.getString(titleId), context.getString(messageId), iconId);
    }

    public static AlertDialog.Builder CreateMessage(Context context, String title, int messageId, int iconId){
        return CreateMessage(context, title, context.getString(messageId), iconId);
    }

    public static AlertDialog.Builder CreateMessage(Context context, int titleId, String message, int iconId){
        return CreateMessage(context, context.getString(titleId), message, iconId);
    }

    public static AlertDialog.Builder CreateMessage(Context context, String title, String message, int iconId){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(iconId);
        builder.setTitle(title);
        builder.setMessage(message);
        return builder;
    }

    public static void ShowMessage(Context context, int titleId, int messageId, int neutralButtonId, int iconId){
        ShowMessage(context, titleId, context.getString(messageId), neutralButtonId, iconId);
    }

    public static void ShowMessage(Context context, int titleId, String message, int neutralButtonId, int iconId){
        ShowMessage(context, context.getString(titleId), message, neutralButtonId, iconId);
    }

    public static void ShowMessage(Context context, String title, int messageId, int neutralButtonId, int iconId){
        ShowMessage(context, title, context.getString(messageId), neutralButtonId, iconId);
    }

    /**
     * Every ShowMessage overload ends here, showing the dialog at once with a single dismiss
     * button.
     */
    public static void ShowMessage(Context context, String title, String message, int neutralButtonId, int iconId){

        AlertDialog.Builder builder = CreateMessage(context,title,message,iconId);

        // The only button is registered in the negative slot; clicking it just closes the dialog
        // and passes no result back to the caller.
        builder.setNegativeButton(neutralButtonId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The dialog is shown as soon as it is built, and no reference to it is kept, so callers
        // cannot dismiss it later themselves.
        builder.create().show();
    }
}
