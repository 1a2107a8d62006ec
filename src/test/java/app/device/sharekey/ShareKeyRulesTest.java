package app.device.sharekey;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.drasalin.elock.activity.main.next.device.Activity_SendKey;
import com.drasalin.elock.activity.main.next.device.Screens;
import com.metalwareplus.elock.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

import start.AppRunner;
import start.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class ShareKeyRulesTest {
    @Rule
    public StandInCloud cloud = new StandInCloud();

    // An e-mail user is refused a key to herself by the screen, as a phone user is; a number of
    // fewer than five digits or a broken address is no account.
    @Test
    public void accountChecks() {
        Activity login = AppRunner.launch();
        login.findViewById(R.id.btnLoginByEmail).performClick();
        login = AppRunner.follow(login);
        ((EditText) login.findViewById(R.id.editUsername)).setText("alice@example.com");
        ((EditText) login.findViewById(R.id.editPassword)).setText("mail1234");
        login.findViewById(R.id.btnSubmit).performClick();
        AppRunner.await(3000);
        Activity park = Screens.openFromHome(AppRunner.follow(login), "Parking", R.id.btnOpenDoor);
        park.findViewById(R.id.btnMenu1).performClick();
        Activity_SendKey send = (Activity_SendKey) AppRunner.follow(park);
        ShareKeyFragment page = (ShareKeyFragment) send.fragments.get(0);
        String[] typed = {"alice@example.com", "1234", "alice@example"};
        int[] refusals = {R.string.cannotSendSelf, R.string.usernameFormatError, R.string.usernameFormatError};
        for (int i = 0; i < typed.length; i++) {
            page.usernameField.setText(typed[i]);
            page.submitButton.performClick();
            assertEquals(typed[i], send.getString(refusals[i]), Screens.toast());
        }
    }

    // The scanned code is Base64 of {"username", "uid"}: a phone account shows without its
    // country code, and the uid goes with the key; a code without a uid, or not Base64, is ignored.
    @Test
    public void qrPayload() {
        Activity_SendKey send = (Activity_SendKey) Screens.openFromHome(AppRunner.signInByPhone("13800000001", "test1234"), "Front door", R.id.btnMenu1);
        ShareKeyFragment page = (ShareKeyFragment) send.fragments.get(0);
        scanned(page, "{\"username\":\"86-13800000009\",\"uid\":10009}");
        scanned(page, "{\"username\":\"alice@example.com\"}");
        page.onActivityResult(3333, Activity.RESULT_OK, new Intent().putExtra("result", "{not base64}"));
        assertEquals("13800000009 10009", page.usernameField.getText() + " " + page.usernameField.getTag());
    }

    static void scanned(ShareKeyFragment page, String json) {
        page.onActivityResult(3333, Activity.RESULT_OK, new Intent().putExtra("result", Base64.getEncoder().encodeToString(json.getBytes())));
    }
}
