/*
 * Shows a registration dialog and, when the server accepts it, signs the new user in with the same
 * email and password. The positive button's handler is attached after the dialog is shown, so the
 * dialog stays open until both steps succeed. It checks only that the three fields are non-empty,
 * then calls doRegistration and, on a "true" answer, doAuthorize, comparing each result by its
 * string form. Any failure shows a toast and leaves the dialog open.
 */
package ua.selneza.app.modals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ua.selneza.app.Api.ApiHelper;
import ua.selneza.app.MainActivity;
import ua.selneza.app.R;

public class SignUp {
    public static void show(final MainActivity activity) {
        LayoutInflater ltInflater = activity.getLayoutInflater();
        final View v = ltInflater.inflate(R.layout.signup_modal, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final AlertDialog d = builder.setView(v)
                .setPositiveButton("Отправить", null)
                .setNegativeButton("Отмена", null)
                .create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The buttons exist only once the dialog is shown, so their handlers are set here.
                Button p = d.getButton(AlertDialog.BUTTON_POSITIVE);
                Button n = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                p.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final TextView login = (TextView) v.findViewById(R.id.login);
                        final TextView pass = (TextView) v.findViewById(R.id.pass);
                        final TextView passConfirm = (TextView) v.findViewById(R.id.passConfirm);
                        // login and password are final because the nested authorize callback
                        // reuses them after registration succeeds.
                        final String aLogin = login.getText().toString();
                        final String aPass = pass.getText().toString();
                        String aPassConfirm = passConfirm.getText().toString();
                        // The two password entries are not compared here; both go to
                        // doRegistration exactly as typed.
                        if (aLogin.length() == 0 || aPass.length() == 0 || aPassConfirm.length() == 0) {
                            Toast.makeText(activity.getBaseContext(), "Email и/или пароль пусты!", Toast.LENGTH_SHORT).show();
                        } else {
                            activity.apiHelper.doRegistration(aLogin, aPass, aPassConfirm, new ApiHelper.ApiHelperCallback() {
                                @Override
                                public void onLoad(Object res) {
                                    if ("true".equals(res.toString())) {
                                        // After a successful registration, the same credentials
                                        // are sent to doAuthorize as a second request.
                                        activity.apiHelper.doAuthorize(aLogin, aPass, new ApiHelper.ApiHelperCallback() {
                                            @Override
                                            public void onLoad(Object res) {
                                                if ("true".equals(res.toString())) {
                                                    // Unlike SignIn, this calls the no-argument form of
                                                    // hideUserMenu.
                                                    activity.hideUserMenu();
                                                    // As after a sign-in, the flag is set before afterAutorize() runs.
                                                    activity.authorized = true;
                                                    activity.afterAutorize();
                                                    // The dialog is dismissed only after afterAutorize
                                                    // has run, the reverse of the order used on sign-in.
                                                    d.dismiss();
                                                } else {
                                                    // Registration succeeded but the follow-up login did
                                                    // not; the dialog stays open with the entered
                                                    // values.
                                                    Toast.makeText(activity.getBaseContext(), "Неправильный логин или пароль", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    } else {
                                        // A registration answer other than "true" keeps the dialog
                                        // open with the entered values for correction.
                                        Toast.makeText(activity.getBaseContext(), "Некорректно заполнены поля", Toast.LENGTH_SHORT).show();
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
            }
        });
        d.show();
    }
}
