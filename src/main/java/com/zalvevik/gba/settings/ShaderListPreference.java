/*
 * Fills a list preference from string arrays read out of a separately installed shader package,
 * always with a "none" choice first. When no shaders are loaded, the dialog also offers a button
 * that opens a market link to that package. onPrepareDialogBuilder rebuilds the arrays every time
 * the dialog is prepared.
 */
package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.ListPreference;
import android.util.AttributeSet;

import gba.emulator.R;

/**
 * This custom list preference is used to populate a list of available shaders.
 *
 */
public class ShaderListPreference extends ListPreference {
    public ShaderListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // This must run before super.onPrepareDialogBuilder, which reads the entries and entry
        // values to build the list, so that a package installed or removed since the last opening
        // is picked up.
        loadShaderArrays();

        CharSequence[] entries = getEntries();

        // A length of one means only the "none" entry was built, so no shaders were loaded.
        if (entries.length == 1) {
            builder.setNeutralButton(R.string.install_shaders, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.zalvevik.shaderpack"));
                    try {
                        // If no app handles market links, the exception is swallowed and the click
                        // does nothing.
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // nothing can handle the market link
                    }
                }
            });
        }

        super.onPrepareDialogBuilder(builder);
    }

    /**
     * If the shaderpack is installed, load the array with shader names and title.
     * None is always the first item.
     */
    private void loadShaderArrays() {
        Context context = getContext();
        PackageManager packageManager = context.getPackageManager();
        CharSequence[] shaders = null;
        CharSequence[] shaderNames = null;

        try {
            // Throws NameNotFoundException when the package is absent, which leaves both arrays
            // null.
            Resources shaderpackResources = packageManager.getResourcesForApplication("com.zalvevik.shaderpack");
            int shadersId = shaderpackResources.getIdentifier("shaders", "array", "com.zalvevik.shaderpack");
            // getIdentifier returns 0 when the package has no array of that name.
            if (shadersId != 0) {
                shaders = shaderpackResources.getTextArray(shadersId);
            }
            int shaderNamesId = shaderpackResources.getIdentifier("shader_names", "array", "com.zalvevik.shaderpack");
            if (shaderNamesId != 0) {
                shaderNames = shaderpackResources.getTextArray(shaderNamesId);
            }

        } catch (PackageManager.NameNotFoundException e) {
            // package not installed
        }

        // top entry is none
        final CharSequence[] shadersEntryValues;
        final CharSequence[] shadersEntries;
        if (shaders == null) {
            shadersEntryValues = new CharSequence[]{"none"};
            shadersEntries = new CharSequence[]{context.getText(R.string.shader_none)};
        } else {
            // Names are used as labels only when they pair one to one with the values. Otherwise
            // the raw values become the labels: 3 shaders and 2 names give the 3 shader values as
            // labels.
            if (shaderNames == null || shaderNames.length != shaders.length) {
                shaderNames = shaders;
            }

            // Shaders {a, b} give the values {"none", a, b}, shifted by one to make room for
            // "none".
            shadersEntryValues = new CharSequence[shaders.length + 1];
            shadersEntryValues[0] = "none";
            System.arraycopy(shaders, 0, shadersEntryValues, 1, shaders.length);

            shadersEntries = new CharSequence[shaderNames.length + 1];
            shadersEntries[0] = context.getText(R.string.shader_none);
            System.arraycopy(shaderNames, 0, shadersEntries, 1, shaderNames.length);
        }

        // Both arrays have the same length, so index i of the entries labels index i of the
        // values.
        setEntryValues(shadersEntryValues);
        setEntries(shadersEntries);
    }
}
