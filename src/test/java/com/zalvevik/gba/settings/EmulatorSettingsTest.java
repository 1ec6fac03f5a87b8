/*
 * Robolectric tests of EmulatorSettings, opened from MainActivity's menu or from createIntent.
 * Rows are tapped by preference key, and nested sections are reached through the dialog that their
 * PreferenceScreen opens. Results are checked in shared preferences, ContentResolver sync
 * settings, started intents and fragments. Turning sync on goes through an activity started for a
 * result, whose answer the test delivers by hand.
 */
package com.zalvevik.gba.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.zalvevik.gba.MainActivity;
import com.zalvevik.gba.SyncDialog;
import com.zalvevik.gba.sync.SyncProvider;

import gba.emulator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EmulatorSettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Account account = new Account("player@gmail.com", "com.google");

    private MainActivity main() {
        // Grants storage access before MainActivity is built, since these tests use only its menu
        // items and not the permission flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static EmulatorSettings open(Intent intent) {
        return Robolectric.buildActivity(EmulatorSettings.class, intent).setup().get();
    }

    private static EmulatorSettings fromMenu(MainActivity main, int item) {
        shadowOf(main).clickMenuItem(item);
        // The menu item starts EmulatorSettings through an intent; that intent is taken from the
        // shadow and used to build the settings activity.
        return open(shadowOf(main).getNextStartedActivity());
    }

    // Taps the row of the preference with that key, as a user would
    private static void click(ListView list, String key) {
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                // The loop does not stop at a match, so every row with that key is tapped; with no
                // match, nothing happens.
                list.performItemClick(null, i, 0);
            }
        }
    }

    private static ListView openSection(EmulatorSettings settings, String key) {
        click(settings.getListView(), key);
        // A nested PreferenceScreen shows its rows in a dialog, so the section's list is looked up
        // inside that dialog.
        return ((PreferenceScreen) settings.findPreference(key)).getDialog().findViewById(android.R.id.list);
    }

    @Test
    public void settingsItemOpensSections() {
        // The top level shows three rows, one per section.
        assertEquals(3, fromMenu(main(), R.id.menu_settings).getListView().getCount());
    }

    @Test
    public void syncItemWithSyncOffOpensMisc() {
        // With sync off, the sync item opens the misc section directly.
        assertEquals("misc", fromMenu(main(), R.id.menu_sync).getPreferenceScreen().getKey());
    }

    @Test
    public void turningSyncOnLetsSyncItemOpenSyncDialog() {
        shadowOf(AccountManager.get(app)).addAccount(account);
        MainActivity main = main();
        EmulatorSettings settings = fromMenu(main, R.id.menu_sync);
        click(settings.getListView(), "sync");
        ShadowActivity shadow = shadowOf(settings);
        // Ticking sync starts an activity for a result; the test answers it with the account name,
        // as an account chooser would.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, EmulatorSettings.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
        assertTrue(EmulatorSettings.isSyncEnabled(app));
        // Turning sync on marks the account syncable for the provider, enables automatic sync and
        // shows the account name as the row's summary.
        assertEquals(1, ContentResolver.getIsSyncable(account, SyncProvider.AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(account, SyncProvider.AUTHORITY));
        assertEquals(account.name, settings.findPreference("sync").getSummary());
        shadowOf(main).clickMenuItem(R.id.menu_sync);
        ShadowLooper.idleMainLooper();
        // With sync now on, the same menu item adds a SyncDialog fragment instead of opening
        // settings.
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SyncDialog));
    }

    @Test
    public void checkedBoxesAreWhatTouchControlsReads() {
        ListView list = openSection(fromMenu(main(), R.id.menu_settings), "controls");
        // Each ticked box must land in the default shared preferences under its own key.
        for (String key : new String[] { "enableVibrator", "hideControls", "dpad4Way", "abButtonPress" }) {
            click(list, key);
            assertTrue(key, PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, false));
        }
    }

    @Test
    public void createIntentShowsThatSection() {
        ListView list = open(EmulatorSettings.createIntent(app, "video")).getListView();
        // createIntent with a section key opens that section directly, and its first row is
        // shader.
        assertEquals("shader", ((Preference) list.getItemAtPosition(0)).getKey());
    }

    @Test
    public void shaderListWithoutPackShowsNoneAndInstallOpensMarket() {
        EmulatorSettings settings = fromMenu(main(), R.id.menu_settings);
        click(openSection(settings, "video"), "shader");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no shader pack installed, the list holds only None, checked at position 0; the
        // neutral button then opens the pack's market page.
        assertEquals(1, dialog.getListView().getCount());
        assertEquals("None", dialog.getListView().getItemAtPosition(0).toString());
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.zalvevik.shaderpack",
                shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void turningSyncOffRemovesAccountAndAutomaticSync() {
        // Sync starts out on, with this account stored and automatic sync enabled, so the tap
        // below turns it off.
        app.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().putString("account", account.name).commit();
        ContentResolver.setSyncAutomatically(account, SyncProvider.AUTHORITY, true);
        EmulatorSettings settings = open(EmulatorSettings.createIntent(app, "misc"));
        click(settings.getListView(), "sync");
        assertFalse(EmulatorSettings.isSyncEnabled(app));
        // Turning sync off makes isSyncEnabled false, drops the automatic sync flag for the
        // account and unchecks the box.
        assertFalse(ContentResolver.getSyncAutomatically(account, SyncProvider.AUTHORITY));
        assertFalse(((CheckBoxPreference) settings.findPreference("sync")).isChecked());
    }
}
