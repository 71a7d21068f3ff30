package ir.welvavan.vpn;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Click handler that passes the two inputs, status text, button and the shared flags array, plus
 * the clicked view, to handleShowLoginClick.
 */
public final class LoginClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText user;
    public final EditText pass;
    public final TextView status;
    public final Button button;
    public final boolean[] flags;

    public LoginClickListener(MainActivity activity, EditText firstInput, EditText secondInput,
            TextView status, Button button, boolean[] flags) {
        this.activity = activity;
        this.user = firstInput;
        this.pass = secondInput;
        this.status = status;
        this.button = button;
        this.flags = flags;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.handleShowLoginClick(this.user, this.pass, this.status, this.button, this.flags, view);
    }
}
