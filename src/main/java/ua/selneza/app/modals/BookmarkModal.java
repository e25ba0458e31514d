/*
 * Shows a dialog that asks for a bookmark name and saves it for the given journal id and page
 * through BookmarksHelper.
 */
package ua.selneza.app.modals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.artifex.mupdfdemo.BookmarksHelper;

import ua.selneza.app.R;
import ua.selneza.app.ViewActivity;

public class BookmarkModal {
    public static void show(final ViewActivity activity, final int jid, final int page) {
        LayoutInflater ltInflater = activity.getLayoutInflater();
        final View v = ltInflater.inflate(R.layout.bookmark_modal, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final AlertDialog d = builder.setView(v)
                .setPositiveButton("Добавить", null)
                .setNegativeButton("Отмена", null)
                .create();
        // getButton returns the buttons only once the dialog is shown, so the click handlers are
        // set here. Set on the buttons themselves, they replace the builder's null handlers.
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button p = d.getButton(AlertDialog.BUTTON_POSITIVE);
                Button n = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                p.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The name is read when the positive button is pressed, and an empty name
                        // is saved as it is.
                        TextView bmName = (TextView) v.findViewById(R.id.bmName);
                        String bmText = bmName.getText().toString();
                        BookmarksHelper bmHelper = new BookmarksHelper(activity);
                        bmHelper.addBookmark(jid, bmText, page);
                        // A helper is opened for each click and closed right after the insert,
                        // before the dialog is dismissed.
                        bmHelper.close();
                        d.dismiss();
                    }
                });
                n.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        d.dismiss();
                    }
                });
            }
        });
        d.show();
    }
}
