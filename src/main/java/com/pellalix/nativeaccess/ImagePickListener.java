package com.pellalix.nativeaccess;

/**
 * Gets the large and the scaled JPEG paths of a pick, or two nulls when it failed or was cancelled.
 */
public interface ImagePickListener {
    /**
     * Both paths are null together, so one check covers the pair.
     */
    void onPick(String rawPath, String scaledPath);
}
