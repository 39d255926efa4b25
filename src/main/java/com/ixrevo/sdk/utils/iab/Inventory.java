package com.ixrevo.sdk.utils.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items the user owns, by product id, as the last inventory query found them.
 */
public class Inventory {
    private Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    Inventory() {
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }
}
