package com.privonor.android.mobile;

/** Marks an authentication method of an integration. */
public interface IAuthentication {}
