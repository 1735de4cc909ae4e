/*
 * Checks that each Privonor authentication method yields the expected token from
 * getAuthenticationToken. The token helper builds a fresh client on every call, connects it,
 * requires it to be authenticated already and then waits for the token reply, so each assertion
 * runs against a new client. XLogin holds the signed-in login that the OAuth2, widget and auto-JWT
 * methods read. A test can therefore sign in before connecting and compare the client's token with
 * the one XLogin issued.
 */
package com.privonor.android.mobile;

import static com.privonor.android.mobile.TestSupport.*;
import static org.junit.Assert.*;

import android.provider.Settings;

import com.privonor.android.login.XLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {

    private static final ProjectId PROJECT = new ProjectId(77);
    private static final LoginUuid LOGIN = new LoginUuid("login-1");
    private static final OAuth2ClientId OAUTH2_CLIENT = new OAuth2ClientId("client-1");

    @Before
    public void setUp() { resetServer(); }

    /**
     * Returns the whole Reply rather than just the token, so callers can check the response code
     * too. The isAuthenticated assertion means the method under test must authenticate during
     * startConnection, not later.
     */
    private static Reply<AuthToken> token(Config.Integration.Privonor.Authentication authentication) {
        final BillingClient client = connected(config(authentication), null);
        assertTrue(client.getConnectionState().isAuthenticated());
        final Reply<AuthToken> reply = new Reply<>();
        client.getAuthenticationToken(reply::set);
        return await(reply);
    }

    @Test
    public void eachMethodAuthenticatesWithItsToken() {
        // The JWT method hands back the JWT configured in JWT_AUTH unchanged.
        assertEquals("jwt-of-the-app", token(JWT_AUTH).value.getToken());

        // signIn returns the token that both the OAuth2 and the widget methods are expected to
        // pick up for the same login and client.
        final String userToken = XLogin.signIn(LOGIN.value, OAUTH2_CLIENT.value);
        assertEquals(userToken, token(Config.Integration.Privonor.Authentication.forOAuth2(PROJECT, LOGIN, OAUTH2_CLIENT)).value.getToken());
        assertEquals(userToken, token(Config.Integration.Privonor.Authentication.forWidget(PROJECT, LOGIN, OAUTH2_CLIENT)).value.getToken());

        // The default auto-JWT method is expected to use the Android ID. The test pins that ID in
        // Robolectric's secure settings and compares the token with what XLogin issues for that
        // login and device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        final Reply<AuthToken> device = token(Config.Integration.Privonor.Authentication.forAutoJWT(PROJECT, LOGIN));
        assertEquals(0, device.code());
        assertEquals(XLogin.getToken(LOGIN.value, "device-1"), device.value.getToken());
    }

    @Test
    public void autoJwtKeepsItsRandomUuidAndLogsOutWhenForced() {
        // Each token call builds a new client. The equal first two tokens show the random UUID is
        // kept between clients while the last flag is false; the differing third shows that true
        // makes it start over.
        final String first = token(Config.Integration.Privonor.Authentication.forAutoJWT(
            PROJECT, LOGIN, Config.Integration.Privonor.Authentication.ForAutoJWT.Method.RANDOM_UUID, false)).value.getToken();
        final String again = token(Config.Integration.Privonor.Authentication.forAutoJWT(
            PROJECT, LOGIN, Config.Integration.Privonor.Authentication.ForAutoJWT.Method.RANDOM_UUID, false)).value.getToken();
        final String forced = token(Config.Integration.Privonor.Authentication.forAutoJWT(
            PROJECT, LOGIN, Config.Integration.Privonor.Authentication.ForAutoJWT.Method.RANDOM_UUID, true)).value.getToken();

        assertNotNull(first);
        assertEquals(first, again);
        assertNotEquals(first, forced);
    }

    @Test
    public void authenticatingAgainTakesTheLoginsNewToken() {
        XLogin.signIn(LOGIN.value, OAUTH2_CLIENT.value);
        final BillingClient client = connected(config(Config.Integration.Privonor.Authentication.forOAuth2(PROJECT, LOGIN, OAUTH2_CLIENT)), null);
        // The eager attempt runs after the setup listener; a call made meanwhile shares it.
        final Reply<AuthToken> first = new Reply<>();
        client.getAuthenticationToken(first::set);
        await(first);

        // Signing in again after the first authentication has finished gives the login a new
        // token. The next request must return that token instead of the one obtained at connect.
        final String newToken = XLogin.signIn(LOGIN.value, OAUTH2_CLIENT.value);
        final Reply<AuthToken> reply = new Reply<>();
        client.getAuthenticationToken(reply::set);
        assertEquals(newToken, await(reply).value.getToken());
    }

    @Test
    public void oauth2WithNobodySignedInIsAnError() {
        // Deferred authentication lets startConnection succeed without a login, so the failure
        // only shows up on the first call that needs a token.
        final BillingClient client = connected(config(Config.Integration.Privonor.Authentication.forOAuth2(PROJECT, LOGIN, OAUTH2_CLIENT))
            .withCommon((common) -> common.withDeferredAuthenticationEnabled(true)), null);

        final Reply<AuthToken> reply = new Reply<>();
        client.getAuthenticationToken(reply::set);
        assertEquals(6, await(reply).code());
        assertNull(reply.value);
        // The state is polled because the change may land after the reply. The client drops back
        // from authenticated but stays connected.
        await(() -> !client.getConnectionState().isAuthenticated());
        assertTrue(client.getConnectionState().isConnected());
    }
}
