/*
 * Shows a login dialog and authorizes the user through the activity's API helper. The button
 * handlers are attached once the dialog is shown, so a click on the positive button does not close
 * it by itself. The dialog closes only after the server answers "true", and it stays open for
 * another try on empty fields or a failed login. On success the activity's user menu and
 * authorized flag are updated and afterAutorize runs. The soft keyboard is requested for the login
 * field when the dialog opens.
 */
package ua.selneza.app.modals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ua.selneza.app.Api.ApiHelper;
import ua.selneza.app.MainActivity;
import ua.selneza.app.R;

public class SignIn {
    public static void show(final MainActivity activity) {
        LayoutInflater ltInflater = activity.getLayoutInflater();
        final View v = ltInflater.inflate(R.layout.signin_modal, null);
        final TextView login = (TextView) v.findViewById(R.id.login);
        final TextView pass = (TextView) v.findViewById(R.id.pass);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final AlertDialog d = builder.setView(v)
                .setPositiveButton("Войти", null)
                .setNegativeButton("Отмена", null)
                .create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns null until the dialog has been shown, which is why the
                // handlers are set inside onShow.
                Button p = d.getButton(AlertDialog.BUTTON_POSITIVE);
                Button n = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                p.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String aLogin = login.getText().toString();
                        String aPass = pass.getText().toString();
                        // Both fields must be non-empty before a request is sent; otherwise a
                        // toast appears and the dialog stays open.
                        if(aLogin.length() == 0 || aPass.length() == 0 ) {
                            Toast.makeText(activity.getBaseContext(), "Логин и/или пароль пусты!", Toast.LENGTH_SHORT).show();
                        } else {
                            activity.apiHelper.doAuthorize(aLogin, aPass, new ApiHelper.ApiHelperCallback() {
                                @Override
                                public void onLoad(Object response) {
                                    // The answer is compared by its string form, so only a
                                    // response that prints exactly "true" counts as success.
                                    if("true".equals(response.toString())) {
                                        activity.hideUserMenu(true);
                                        d.dismiss();
                                        login.clearFocus();
                                        pass.clearFocus();
                                        // The flag is set before afterAutorize is called, the same
                                        // order SignUp uses.
                                        activity.authorized = true;
                                        activity.afterAutorize();
                                    } else {
                                        // A failed login leaves the dialog and the typed values in
                                        // place for another attempt.
                                        Toast.makeText(activity.getBaseContext(), "Неправильный логин или пароль", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });
                n.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        d.dismiss();
                    }
                });
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may
                // decline to show it.
                imm.showSoftInput(login, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        d.show();
    }
}
