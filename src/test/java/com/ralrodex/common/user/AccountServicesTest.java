/*
 * Runs the account services (logon, register, PIN, forgotten password, change of email) against
 * the ServerTestBase test server. Each step is judged by its result code and by whether a later
 * logon succeeds. logon runs LogonService and returns lastCode(), so 200 and 401 stand for accept
 * and refuse. token parses the JSON in a result's "result" string and reads access_token. The PIN
 * flows read the pin from server.lastPin, so a pin must be requested before it is read.
 */
package com.ralrodex.common.user;

import android.content.Intent;
import android.os.Bundle;

import com.ralrodex.common.ServerTestBase;
import com.ralrodex.common.service.ChangeEmailFinalService;
import com.ralrodex.common.service.ChangeEmailService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest extends ServerTestBase {

    private int logon(String email, String password) {
        run(LogonService.class, new Intent().putExtra("email", email).putExtra("password", password));
        return lastCode();
    }

    private String token(Bundle result) throws Exception {
        // JSONObject.getString throws a JSONException when access_token is absent, and the
        // constructor throws on text that is not JSON.
        return new JSONObject(result.getString("result")).getString("access_token");
    }

    @Test
    public void logonAcceptsOnlyTheRightPassword() throws Exception {
        server.account(EMAIL, "secret");
        String token = token(run(LogonService.class, new Intent().putExtra("email", EMAIL).putExtra("password", "secret")));
        assertEquals(200, lastCode());
        assertEquals(32, token.length());
        assertEquals(401, logon(EMAIL, "wrong"));
    }

    @Test
    public void registerThenPinSignsIn() throws Exception {
        Bundle registered = run(RegisterService.class, new Intent().putExtra("email", EMAIL).putExtra("password", "secret")
                .putExtra("firstName", "Kim").putExtra("lastName", "Smith"));
        // After registration, access_token holds the marker VERIFY_PIN rather than a token, and
        // the password is refused until the pin is given.
        assertEquals("VERIFY_PIN", token(registered));
        assertEquals(401, logon(EMAIL, "secret"));

        Bundle pinned = run(PinService.class, new Intent().putExtra("email", EMAIL).putExtra("pin", server.lastPin(EMAIL)));
        assertEquals(200, lastCode());
        assertNotEquals("VERIFY_PIN", token(pinned));
        assertEquals(200, logon(EMAIL, "secret"));
    }

    @Test
    public void forgotPasswordThenPinSetsTheNewPassword() {
        server.account(EMAIL, "old");
        run(ForgotPasswordService.class, new Intent().putExtra("email", EMAIL));
        assertEquals(200, lastCode());
        // The wrong pin is tried first and must be refused. Only then does the pin from lastPin
        // set the new password, after which the old one fails.
        run(PinService.class, new Intent().putExtra("email", EMAIL).putExtra("pin", "wrong")
                .putExtra("isForgotPassword", true).putExtra("password", "new"));
        assertEquals(401, lastCode());
        run(PinService.class, new Intent().putExtra("email", EMAIL).putExtra("pin", server.lastPin(EMAIL))
                .putExtra("isForgotPassword", true).putExtra("password", "new"));
        assertEquals(200, lastCode());
        assertEquals(401, logon(EMAIL, "old"));
        assertEquals(200, logon(EMAIL, "new"));
    }

    @Test
    public void changeEmailThenFinaliseMovesTheAccount() {
        String newEmail = "kim@new.example";
        Intent change = new Intent().putExtra("accessToken", server.account(EMAIL, "secret"))
                .putExtra("email", EMAIL).putExtra("newEmail", newEmail);
        run(ChangeEmailService.class, new Intent(change));
        assertEquals(Arrays.asList(100, 104), codes);

        // Copies of change keep each attempt's pin apart from the original intent.
        Bundle refused = run(ChangeEmailFinalService.class, new Intent(change).putExtra("pin", "wrong"));
        // ChangeEmailFinalService reports a bad pin as code 101 with message INVALID_PIN, unlike
        // PinService's 401.
        assertEquals(101, lastCode());
        assertEquals("INVALID_PIN", refused.getString("message"));
        // The pin is looked up under the new address, and the final logon uses the old password
        // with the new email.
        Bundle done = run(ChangeEmailFinalService.class, new Intent(change).putExtra("pin", server.lastPin(newEmail)));
        assertEquals(104, lastCode());
        assertEquals(newEmail, done.getString("newEmail"));
        assertEquals(200, logon(newEmail, "secret"));
    }
}
