/*
 * Reports a failed delete of a merged cache file by having the service broadcast an ERROR with the
 * path and an unable-to-delete message; a successful delete does nothing.
 */
package com.norretia.roddyricch.thebox.popular.song;

final class MergedCacheDeleteCallback implements DeleteTask.DeleteCallback {
    private final AudioCacheService service;
    private final String path;

    MergedCacheDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onResult(boolean deleted) {
        if (!deleted) {
            service.broadcastErrorFor(path, service.getString(R.string.unable_to_delete_file, path));
        }
    }
}
