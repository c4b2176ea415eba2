/*
 * Callbacks through which TransferManager reports task and directory-request changes.
 */
package com.talrania.android.utils.task;

public interface TransferObserver {
    void onTaskChanged(TransferManager manager, Task task);
    void onDirectoryChanged(TransferManager manager, SyncRequest request);
}
