/*
 * Keeps the login form's two input fields, its status text and its button from construction on. On
 * each click it forwards them unchanged, with the clicked view, to MainActivity.callOnLoginClick.
 * The listener keeps no other state and makes no checks, so that static method alone decides what
 * a click does.
 */
package ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.velleza.player.MainActivity;

/**
 * Click listener of the login form's ENTRAR button: hands the form's views to the activity's
 * login handler through MainActivity.callOnLoginClick.
 */
public class LoginClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final EditText userField;
    private final EditText passField;
    private final TextView statusText;
    private final Button loginButton;

    public LoginClickListener(MainActivity activity, EditText userField, EditText passField, TextView statusText,
            Button loginButton) {
        this.activity = activity;
        this.userField = userField;
        this.passField = passField;
        this.statusText = statusText;
        this.loginButton = loginButton;
    }

    @Override
    public void onClick(View v) {
        MainActivity.callOnLoginClick(activity, userField, passField, statusText, loginButton, v);
    }
}
