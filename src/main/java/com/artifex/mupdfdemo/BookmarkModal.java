/*
 * Shows a dialog in which the user names a bookmark for one journal id and page, and stores it
 * through BookmarksHelper when confirmed. The helper opens its own database connection for that
 * single insert and closes it right after. The button handlers and the keyboard request are set up
 * in the dialog's show callback, so they take effect only once the dialog is on screen.
 */
package com.artifex.mupdfdemo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import jp.co.iti.mymupdfsample.R;

public class BookmarkModal {
    public static void show(final MuPDFActivity activity, final int jid, final int page) {
        View v = activity.getLayoutInflater().inflate(R.layout.bookmark_modal, null);
        final TextView bmName = (TextView) v.findViewById(R.id.bmName);
        final AlertDialog d = new AlertDialog.Builder(activity)
                .setView(v)
                .setPositiveButton("Добавить", null)
                .setNegativeButton("Отмена", null)
                .create();

        // AlertDialog.getButton returns the buttons only after the dialog is shown, so the click
        // handlers are attached here rather than before show().
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button p = d.getButton(AlertDialog.BUTTON_POSITIVE);
                Button n = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                p.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The helper lives only for this click: it is opened, used for one insert
                        // and closed, and the returned row id is ignored.
                        String bmText = bmName.getText().toString();
                        BookmarksHelper bmHelper = new BookmarksHelper(activity);
                        bmHelper.addBookmark(jid, bmText, page);
                        bmHelper.close();
                        // Both handlers dismiss the dialog themselves, because listeners set
                        // directly on the buttons replace the builder's automatic dismissal.
                        d.dismiss();
                    }
                });
                n.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        d.dismiss();
                    }
                });
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT asks the system to raise the soft keyboard for the name field, and
                // the system may decline.
                imm.showSoftInput(bmName, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        d.show();
    }
}
