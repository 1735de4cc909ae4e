// Stand-in for the Privonor Login SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.login;

import com.privonor.android.standin.StandInServer;

public final class XLogin {

    private XLogin() {}

    public static String signIn(String loginUuid, String oauth2ClientId) {
        return StandInServer.signIn(loginUuid, oauth2ClientId);
    }

    public static String loginWithDeviceId(String loginUuid, String deviceId) {
        synchronized (StandInServer.class) {
            String token = StandInServer.getToken(loginUuid, deviceId);
            if (token != null && !StandInServer.isTokenExpired(loginUuid, deviceId)) {
                return token;
            }
            return StandInServer.signIn(loginUuid, deviceId);
        }
    }

    public static String getToken(String loginUuid, String sessionKey) {
        return StandInServer.getToken(loginUuid, sessionKey);
    }

    public static boolean isTokenExpired(String loginUuid, String sessionKey) {
        return StandInServer.isTokenExpired(loginUuid, sessionKey);
    }

    public static String refreshToken(String loginUuid, String sessionKey) {
        return StandInServer.refreshToken(loginUuid, sessionKey);
    }

    public static void logout(String loginUuid, String sessionKey) {
        StandInServer.logout(loginUuid, sessionKey);
    }
}
