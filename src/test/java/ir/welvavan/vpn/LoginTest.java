package ir.welvavan.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppRun {

    @Test public void startReachesTheMainScreenAfterTheSplash() {
        MainActivity a = launch();
        assertEquals("main", a.screen);
        assertEquals(Lang.t("قطع است"), a.status.getText().toString());
        assertTrue(screenText(a).contains(Lang.t("سرورهای من")));
    }

    @Test public void loginChecksFieldsAndPasswordAndSavesTheToken() throws Exception {
        MainActivity a = launch();
        a.chooseSource("sub");
        assertEquals("login", a.screen);
        EditText[] in = new EditText[2];
        TextView[] msg = new TextView[1];
        Button[] button = new Button[1];
        findLoginViews(a, in, msg, button);

        in[0].setText("demo");
        button[0].performClick();
        assertEquals(Lang.t("نام کاربری و رمز عبور را وارد کنید."), msg[0].getText().toString());

        in[1].setText("wrong");
        button[0].performClick();
        waitFor("the panel's refusal", () -> button[0].isEnabled());
        assertEquals("نام کاربری یا رمز عبور اشتباه است", msg[0].getText().toString());
        assertEquals("", prefs.getString("token", ""));

        in[1].setText("demo1234");
        button[0].performClick();
        assertFalse(button[0].isEnabled());
        waitFor("the main screen", () -> "main".equals(a.screen));
        assertEquals(32, prefs.getString("token", "").length());
        assertEquals("sub", prefs.getString("config_source", ""));
    }

    static void findLoginViews(MainActivity a, EditText[] in, TextView[] msg, Button[] button) {
        android.view.ViewGroup col = (android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        col = (android.view.ViewGroup) col.getChildAt(0);
        in[0] = (EditText) col.getChildAt(1);
        in[1] = (EditText) col.getChildAt(2);
        button[0] = (Button) col.getChildAt(3);
        msg[0] = (TextView) col.getChildAt(4);
    }
}
