/*
 * A settings screen whose sync box mirrors whether an account name is stored under "account" in
 * the private "sync" preferences. Checking the box opens an account chooser built from
 * DriveSyncAdapter's credential. A chosen account is stored, made syncable and given automatic
 * sync for SyncProvider.AUTHORITY. Unchecking turns off automatic sync for the stored account and
 * removes it. Either way, updateSyncPreference redraws the box and its summary from the stored
 * value.
 */
package com.zalvevik.gba.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.zalvevik.gba.sync.DriveSyncAdapter;
import com.zalvevik.gba.sync.SyncProvider;

import gba.emulator.R;

public class EmulatorSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    /**
     * Matched in onActivityResult to recognise the chooser's reply.
     */
    private static final int REQ_CHOOSE_ACCOUNT = 1;

    private CheckBoxPreference syncPreference;

    /**
     * Any stored account name counts as enabled, whatever its value.
     */
    public static boolean isSyncEnabled(Context context) {
        return context.getSharedPreferences("sync", MODE_PRIVATE).contains("account");
    }

    /**
     * Opens the settings at the nested screen whose key is section.
     */
    public static Intent createIntent(Context context, String section) {
        return new Intent(context, EmulatorSettings.class).putExtra("section", section);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // Looked up before a section is shown, since findPreference then searches only that section.
        syncPreference = (CheckBoxPreference) findPreference("sync");
        syncPreference.setOnPreferenceChangeListener(this);
        updateSyncPreference();
        String section = getIntent().getStringExtra("section");
        if (section != null) {
            // Replaces the shown root with the nested screen found under that key.
            setPreferenceScreen((PreferenceScreen) findPreference(section));
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The box is never toggled here; it follows the stored account.
        if ((Boolean) newValue) {
            startActivityForResult(DriveSyncAdapter.createCredential(this).newChooseAccountIntent(),
                    REQ_CHOOSE_ACCOUNT);
        } else {
            SharedPreferences prefs = getSharedPreferences("sync", MODE_PRIVATE);
            // Reached only when the box shows as checked, which updateSyncPreference sets only
            // when an account is stored.
            Account account = new Account(prefs.getString("account", null), "com.google");
            ContentResolver.setSyncAutomatically(account, SyncProvider.AUTHORITY, false);
            prefs.edit().remove("account").apply();
            updateSyncPreference();
        }
        // False rejects the clicked value. After a check the box turns on only in
        // onActivityResult, once an account is stored, so a cancelled chooser leaves it off.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel, another request code or a missing result leaves the stored account and the box
        // as they were.
        if (requestCode == REQ_CHOOSE_ACCOUNT && resultCode == RESULT_OK && data != null) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (accountName != null) {
                getSharedPreferences("sync", MODE_PRIVATE).edit().putString("account", accountName).apply();
                Account account = new Account(accountName, "com.google");
                // Marks the account syncable for the authority before automatic sync is turned on
                // for it.
                ContentResolver.setIsSyncable(account, SyncProvider.AUTHORITY, 1);
                ContentResolver.setSyncAutomatically(account, SyncProvider.AUTHORITY, true);
                updateSyncPreference();
            }
        }
    }

    /**
     * With no account, the box is unchecked and the summary is the default hint; with one, the box
     * is checked and the summary shows the account name.
     */
    private void updateSyncPreference() {
        String accountName = getSharedPreferences("sync", MODE_PRIVATE).getString("account", null);
        syncPreference.setChecked(accountName != null);
        syncPreference.setSummary(accountName != null ? accountName : getString(R.string.settings_sync_summary));
    }
}
