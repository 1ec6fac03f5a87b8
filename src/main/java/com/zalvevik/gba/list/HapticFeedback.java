/*
 * A one-method feedback hook; Haptics.create returns one backed by a view.
 */
package com.zalvevik.gba.list;

public interface HapticFeedback {
    void vibrate();
}
