/*
 * Stand-in for FastBle's BleScanState (see README, "Stand-ins").
 */
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
