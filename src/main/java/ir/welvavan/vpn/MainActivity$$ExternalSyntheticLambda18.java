package ir.welvavan.vpn;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Click handler that passes the two inputs, status text, button and the shared flags array, plus
 * the clicked view, to handleShowLoginClick.
 */
public final class MainActivity$$ExternalSyntheticLambda18 implements View.OnClickListener {
    public final MainActivity f$0;
    public final EditText f$1;
    public final EditText f$2;
    public final TextView f$3;
    public final Button f$4;
    public final boolean[] f$5;

    public MainActivity$$ExternalSyntheticLambda18(MainActivity activity, EditText firstInput, EditText secondInput,
            TextView status, Button button, boolean[] flags) {
        this.f$0 = activity;
        this.f$1 = firstInput;
        this.f$2 = secondInput;
        this.f$3 = status;
        this.f$4 = button;
        this.f$5 = flags;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0.handleShowLoginClick(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
