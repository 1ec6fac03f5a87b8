package com.zalvevik.gba.list;

import android.view.HapticFeedbackConstants;
import android.view.View;

public class Haptics {
    /**
     * Feedback through the view itself. The app's own setting turns it on, so the system's touch
     * feedback setting is ignored.
     */
    public static HapticFeedback create(final View view) {
        // The returned object keeps view, and every vibrate goes through it.
        return new HapticFeedback() {
            @Override
            public void vibrate() {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
        };
    }
}
