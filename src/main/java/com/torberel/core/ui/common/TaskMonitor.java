package com.torberel.core.ui.common;

/**
 * Watches a long task such as FileUtils.unzip. No caller passes one yet (they pass null), so it
 * has no members until one is needed.
 */
public interface TaskMonitor {
}
