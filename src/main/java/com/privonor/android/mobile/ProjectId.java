/*
 * Wraps a numeric project id; toString gives its decimal form, e.g. 42 as "42".
 */
package com.privonor.android.mobile;

/**
 * The identifier of a Privonor project.
 */
public final class ProjectId {

    public final int value;

    public ProjectId(int value) { this.value = value; }

    @Override
    public String toString() { return String.valueOf(value); }
}
