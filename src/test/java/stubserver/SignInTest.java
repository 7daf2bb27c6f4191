/*
 * Signs in through the stub server and checks three things: only the right email and password
 * yield a token, the token loads just its own user, and a password change with a wrong current
 * password is refused and not applied.
 */
package stubserver;

import com.google.gson.JsonObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** Sign-in checks the password; the token is what opens the account's resources. */
public class SignInTest {
    @Before
    public void start() throws Exception {
        Api.start();
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    /**
     * Posts a JSON body built by concatenation without escaping, so email and password must not
     * contain quotes or backslashes; no token is sent.
     */
    static JsonObject signIn(String email, String password) throws Exception {
        return Api.call("POST", "users/sign_in.json", null, "", "{\"user\":{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}}");
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        JsonObject r = signIn("alex@example.com", "secret13");
        assertFalse(r.get("success").getAsBoolean());
        assertFalse(r.has("user"));
        assertTrue(r.has("message"));
    }

    @Test
    public void unknownEmailIsRefused() throws Exception {
        assertFalse(signIn("nobody@example.com", "secret12").get("success").getAsBoolean());
    }

    @Test
    public void rightPasswordGivesAWorkingToken() throws Exception {
        JsonObject user = signIn("alex@example.com", "secret12").getAsJsonObject("user");
        String token = user.get("auth_token").getAsString();
        assertEquals("Alex", Api.get("user", token, "").getAsJsonObject("user").get("first_name").getAsString());
    }

    @Test
    public void noTokenNoAccount() throws Exception {
        assertFalse(Api.get("user", null, "").get("success").getAsBoolean());
        assertFalse(Api.get("user", "not-a-token", "").get("success").getAsBoolean());
    }

    @Test
    public void tokenOpensOnlyItsOwnUser() throws Exception {
        String alex = Api.login("alex@example.com", "secret12");
        // This token reaches user 1's cards (200) but not user 2's (401), so it opens only its own
        // account.
        assertEquals(401, Api.get("users/2/payment_cards", alex, "").get("status").getAsInt());
        assertEquals(200, Api.get("users/1/payment_cards", alex, "").get("status").getAsInt());
    }

    @Test
    public void passwordChangeNeedsTheCurrentPassword() throws Exception {
        String alex = Api.login("alex@example.com", "secret12");
        // Form-encoded body whose keys are user[password], user[password_confirmation] and
        // user[current_password].
        JsonObject r = Api.call("PUT", "users/1", alex, "", "user%5Bpassword%5D=newpass1&user%5Bpassword_confirmation%5D=newpass1&user%5Bcurrent_password%5D=wrong");
        assertEquals(422, r.get("status").getAsInt());
        // The refused change must leave the old password in place, so signing in with the new one
        // fails.
        assertFalse(signIn("alex@example.com", "newpass1").get("success").getAsBoolean());
    }
}
