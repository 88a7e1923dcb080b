/*
 * Replacement for BluetoothKit (com.inuker.bluetooth.library), which no registry serves: only the
 * members this app calls, doing the work through android.bluetooth.
 */
package com.inuker.bluetooth.library.search.response;

import com.inuker.bluetooth.library.search.SearchResult;

public interface SearchResponse {
    void onSearchStarted();

    void onDeviceFounded(SearchResult device);

    void onSearchStopped();

    void onSearchCanceled();
}
