/*
 * Exposes the connection state as five boolean queries rather than as a single value.
 */
package com.privonor.android.mobile;

/**
 * The connection state of a billing client.
 */
public interface IBillingConnectionState {
    boolean isDisconnected();
    boolean isConnecting();
    boolean isConnected();
    boolean isAuthenticated();
    boolean isClosed();
}
