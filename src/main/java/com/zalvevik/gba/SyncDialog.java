package com.zalvevik.gba;

import android.support.v4.app.DialogFragment;

// SKELETON: replaced by the Drive sync work.
public class SyncDialog extends DialogFragment {
}
