/*
 * Receives the outcome of a recent-order query: either the parsed order list or a bare failure
 * signal.
 */
package com.cynorix.msdk.bridge;

import java.util.List;

public interface RecentListCallback {
    void onQuerySuccess(List<PurchaseOrder> list);

    void onQueryFailed();
}
