// Stand-in for the Privonor Payments SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.payments.ui.utils;

public final class TrustedWebActivityImageRef {

    private final String kind;
    private final String value;

    private TrustedWebActivityImageRef(String kind, String value) {
        this.kind = kind;
        this.value = value;
    }

    public static TrustedWebActivityImageRef forDrawableId(int id) {
        return new TrustedWebActivityImageRef("drawable", String.valueOf(id));
    }

    public static TrustedWebActivityImageRef forFilepath(String path) {
        return new TrustedWebActivityImageRef("file", path);
    }

    @Override
    public String toString() {
        return kind + ":" + value;
    }
}
