/*
 * Builds the shared starting state for the measurement screen's tests: a copy of the sample server
 * in a given folder, a hosted ToolkitService for it, and the first sample account's credentials
 * and first application's API key read from the copied JSON. measurement() then gives the intent
 * that opens building 100 with that key, and the static read and idle helpers are imported by the
 * tests.
 */
package com.norlavik.android.mmt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.norlavik.android.mmt.service.ToolkitService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The sample account signed in on a copy of the sample server, as the measurement screen's tests start it. */
final class SampleSession
{
    /**
     * The api folder inside the copied server, where the accounts and applications JSON are read
     * and uploaded recordings land.
     */
    final File api;
    final ToolkitService service;
    final String apiKey;

    /** Copies the sample server into folder, does the host's part and sets the sample account's credentials. */
    SampleSession(File folder) throws Exception
    {
        api = new File(StartApp.copyServer(folder), "api");
        service = StartApp.host(folder);
        // The first entry of each JSON array is taken, so the sample data's first account and
        // first application are the ones used.
        JSONObject account = new JSONArray(read(new File(api, "accounts.json"))).getJSONObject(0);
        apiKey = new JSONArray(read(new File(api, "applications.json"))).getJSONObject(0).getString("apiKey");
        // Only credentials are set here; selecting the application is left to the caller.
        service.setCredentials(account.getString("email"), account.getString("password"));
    }

    /** Opens building 100 of the first application, as the building list does. */
    Intent measurement(Context context)
    {
        // The building id is put as a long, so the screen's long extra reads 100 and not the
        // default.
        return new Intent(context, MeasurementActivity.class).putExtra("EXTRA_API_KEY", apiKey)
                .putExtra("EXTRA_BUILDING_ID", 100L).putExtra("EXTRA_BUILDING_NAME", "Harbour Office");
    }

    static String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void idle()
    {
        // Runs the main looper tasks that are due now, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
