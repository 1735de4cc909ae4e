// Stand-in for the Privonor Inventory SDK: in-memory, backed by StandInServer; not the real SDK.
package com.privonor.android.inventory;

import com.privonor.android.inventory.callback.ConsumeItemCallback;
import com.privonor.android.inventory.callback.GetInventoryCallback;
import com.privonor.android.inventory.entity.response.InventoryResponse;
import com.privonor.android.standin.StandInServer;

public final class XInventory {

    private static final String NOT_INITIALIZED = "XInventory is not initialized";

    private static volatile int projectId;
    private static volatile String token;

    private XInventory() {}

    public static void init(int projectId, String token) {
        XInventory.projectId = projectId;
        XInventory.token = token;
    }

    public static void getInventory(GetInventoryCallback callback, int limit, int offset) {
        StandInServer.answer(token, NOT_INITIALIZED, () -> new InventoryResponse(StandInServer.inventoryPage(limit, offset)),
                callback::onSuccess, callback::onError);
    }

    public static void consumeItem(String sku, long quantity, String instanceId, ConsumeItemCallback callback) {
        StandInServer.answer(token, NOT_INITIALIZED, () -> {
            StandInServer.consume(sku, quantity);
            return null;
        }, (ignored) -> callback.onSuccess(), callback::onError);
    }
}
