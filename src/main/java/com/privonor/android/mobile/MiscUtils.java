/*
 * Two small helpers shared by the billing clients: one builds the text of a wrong-connection-state
 * error, the other maps store item types to product types.
 */
package com.privonor.android.mobile;

import java.util.Optional;

/**
 * Miscellaneous helpers of the billing clients.
 */
final class MiscUtils {

    public static String buildWrongConnectionStateErrorMessage(String prefix, String expectedStateName, IBillingConnectionState actualState) {
        // The actual state is printed through its toString, e.g. "P Wrong connection state:
        // expected 'A', but was 'B'".
        return prefix + " Wrong connection state: expected '" + expectedStateName + "', but was '" + actualState + "'";
    }

    /**
     * Maps a Privonor item type to a product type: virtual goods and currencies are "inapp";
     * anything else has none.
     */
    public static Optional<String> convPrivonorItemTypeToProductType(String type) {
        // The constants sit on the left of equals, so a null type gives empty instead of throwing.
        return OptionalUtils.of("virtual_good".equals(type) || "virtual_currency".equals(type), () -> "inapp");
    }
}
