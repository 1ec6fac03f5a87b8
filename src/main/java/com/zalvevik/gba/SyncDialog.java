package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.zalvevik.gba.sync.SaveSync;

import gba.emulator.R;

/**
 * Shows the sync status as the adapter broadcasts it, with a button that starts a sync now.
 */
public class SyncDialog extends DialogFragment implements Handler.Callback, View.OnClickListener {
  /**
   * Made in onCreate and closed in onDismiss; its Handler runs handleMessage on the thread that
   * created it.
   */
  private SaveSync saveSync;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    saveSync = new SaveSync(getActivity(), new Handler(this));
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The positive button gets a null listener here; onStart replaces it.
    return new AlertDialog.Builder(getActivity()).setTitle(R.string.sync_title).setMessage(R.string.sync_hint)
        .setPositiveButton(R.string.sync_now, null).setNegativeButton(R.string.sync_close, null).create();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Set after show, so the button does not also dismiss the dialog and the status stays in view.
    ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    saveSync.syncNow();
  }

  @Override
  public boolean handleMessage(Message msg) {
    // Null when the message has no file; only codes 2 and 3 use it.
    String file = msg.getData().getString("file");
    String status;
    switch (msg.what) {
    // Codes: 1 sync started, 2 downloading file, 3 uploading file, anything else idle.
    case 1:
      status = getString(R.string.sync_syncing);
      break;
    case 2:
      status = getString(R.string.sync_downloading, file);
      break;
    case 3:
      status = getString(R.string.sync_uploading, file);
      break;
    default:
      // Idle, with the result of the last sync in arg1.
      status = getResources().getStringArray(R.array.sync_results)[msg.arg1];
      break;
    }
    ((AlertDialog) getDialog()).setMessage(status);
    return true;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Detaches and drops queued messages, so handleMessage stops for a dismissed dialog.
    saveSync.close();
  }
}
