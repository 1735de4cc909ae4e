/*
 * Turns the configured authentication into a future AuthPayload, or into a BillingResult with code
 * 6 when signing in fails. authenticate picks the path. The Login-based paths share
 * authenticateWithLogin, which runs the sign-in call on the ThreadPool's executor and wraps the
 * token in a LoginAuthenticator. The authenticators it returns can later reauthenticate:
 * JwtAuthenticator always keeps its token, while LoginAuthenticator asks the Login again and
 * reports whether the token changed.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.privonor.android.login.XLogin;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * Authenticates by the method that the configuration names.
 */
final class AuthenticatorFactory {

    private static final String PREFERENCES_NAME = "privonor_billing";
    private static final String PREFERENCE_DEVICE_UUID = "device_uuid";

    /**
     * JWT uses the configured token. Auto JWT signs the device in through the Login, by its
     * Android id or by a random UUID kept in the app's preferences. OAuth2 and widget take the
     * token of the user whom the app signed in through the Login.
     */
    static CompletableFuture<Either<BillingResult, AuthPayload>> authenticate(
            Config.Integration.Privonor.Authentication authentication, Context context, ThreadPool threadPool) {
        // Every path yields WithNewToken on first authentication, so the caller always initialises
        // with the token it receives.
        return authentication.fold(
            (oauth2) -> authenticateWithOAuth2(oauth2, threadPool),
            (jwt) -> FutureUtils.completedAsRight(new AuthPayload.WithNewToken(new JwtAuthenticator(new AuthToken(jwt.jwt.value)))),
            (autoJwt) -> CompletableFuture.supplyAsync(() -> getDeviceId(autoJwt.method, context), threadPool.getExecutorService())
                .thenCompose((deviceId) -> {
                    if (deviceId == null) {
                        return FutureUtils.completedAsLeft(BillingResult.create(6, "The device has no id to sign in with"));
                    }
                    return authenticateWithLogin(threadPool, autoJwt.loginUuid.value, deviceId, () -> {
                        // When the flag is set, every auto JWT authentication first logs the
                        // device out of the Login and then signs it in again.
                        if (autoJwt.forceLogoutExistingJWTs) XLogin.logout(autoJwt.loginUuid.value, deviceId);
                        return XLogin.loginWithDeviceId(autoJwt.loginUuid.value, deviceId);
                    });
                }),
            (widget) -> authenticateWithOAuth2(widget, threadPool));
    }

    /**
     * Takes the token of the user whom the app signed in for that login and OAuth2 client; a
     * widget authenticates the same way.
     */
    private static CompletableFuture<Either<BillingResult, AuthPayload>> authenticateWithOAuth2(
            Config.Integration.Privonor.Authentication.ForOAuth2 oauth2, ThreadPool threadPool) {
        return authenticateWithLogin(threadPool, oauth2.loginUuid.value, oauth2.oauth2ClientId.value,
            () -> XLogin.getToken(oauth2.loginUuid.value, oauth2.oauth2ClientId.value));
    }

    private static String getDeviceId(Config.Integration.Privonor.Authentication.ForAutoJWT.Method method, Context context) {
        if (method == Config.Integration.Privonor.Authentication.ForAutoJWT.Method.NATIVE_DEVICE_ID) {
            // ANDROID_ID can come back null; the caller turns null into code 6.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The class lock makes the read-then-create step atomic within the process, so two
        // concurrent first calls cannot store two different UUIDs; commit writes synchronously, so
        // the id is stored before it is returned.
        synchronized (AuthenticatorFactory.class) {
            String uuid = preferences.getString(PREFERENCE_DEVICE_UUID, null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                preferences.edit().putString(PREFERENCE_DEVICE_UUID, uuid).commit();
            }
            return uuid;
        }
    }

    /**
     * Takes the token that <code>signIn</code> gives for the Login session, on the pool. No token
     * means nobody is signed in.
     */
    private static CompletableFuture<Either<BillingResult, AuthPayload>> authenticateWithLogin(
            ThreadPool threadPool, String loginUuid, String sessionKey, Supplier<String> signIn) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // A signIn result for which NonEmptyString.of gives no value means that nobody is
                // signed in; a token becomes a WithNewToken whose LoginAuthenticator remembers the
                // login and session key for reauthenticate.
                return NonEmptyString.of(signIn.get())
                    .<Either<BillingResult, AuthPayload>>map((token) -> Either.right(new AuthPayload.WithNewToken(
                        new LoginAuthenticator(new AuthToken(token.getString()), loginUuid, sessionKey))))
                    .orElseGet(() -> Either.left(BillingResult.create(6, "Nobody is signed in (login=" + loginUuid + ")")));
            } catch (RuntimeException e) {
                // A RuntimeException from the Login becomes code 6 with its cause attached;
                // because it is not an IOException, isRecoverable reports false for it.
                return Either.left(BillingResult.create(6, "Failed to sign in (login=" + loginUuid + ")", e));
            }
        }, threadPool.getExecutorService());
    }

    /**
     * Keeps the configured JWT.
     */
    private static final class JwtAuthenticator extends AuthenticatorWithToken {
        JwtAuthenticator(AuthToken authToken) { super(authToken); }

        @Override
        CompletableFuture<Either<BillingResult, AuthPayload>> reauthenticate(Context context, ThreadPool threadPool) {
            // A configured JWT never changes, so reauthentication hands back this authenticator as
            // a plain payload and triggers no new initialisation.
            return FutureUtils.completedAsRight(new AuthPayload(this));
        }
    }

    /**
     * Reads the Login session's current token, refreshed when the Login says it has expired.
     */
    private static final class LoginAuthenticator extends AuthenticatorWithToken {
        private final String loginUuid;
        private final String sessionKey;

        LoginAuthenticator(AuthToken authToken, String loginUuid, String sessionKey) {
            super(authToken);
            this.loginUuid = loginUuid;
            this.sessionKey = sessionKey;
        }

        @Override
        CompletableFuture<Either<BillingResult, AuthPayload>> reauthenticate(Context context, ThreadPool threadPool) {
            // An expired token is refreshed; otherwise the current one is read. If the Login gives
            // back the same string, say "a" again, this authenticator is kept as a plain
            // AuthPayload, while a different "b" passes through as WithNewToken with a new
            // LoginAuthenticator.
            return FutureUtils.map(authenticateWithLogin(threadPool, loginUuid, sessionKey, () ->
                    XLogin.isTokenExpired(loginUuid, sessionKey) ?
                        XLogin.refreshToken(loginUuid, sessionKey) :
                        XLogin.getToken(loginUuid, sessionKey)),
                (r) -> r.mapRight((p) -> p.authenticatorWithToken.authToken.getToken().equals(authToken.getToken()) ? new AuthPayload(this) : p),
                threadPool.getExecutorService());
        }
    }
}
