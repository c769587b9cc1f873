/*
 * Stands in for the platform in a Robolectric run and shows the login screen. host() must run
 * before the activity is built. It points the server folder property at a directory, creates
 * ToolkitService and registers its binder with the application shadow, so that a later bindService
 * for that component is answered. start() then drives LoginActivity, prints its fields and renders
 * the laid-out window into a PNG file. copyServer() makes a writable copy of the sample data for
 * runs that should not touch stubs/server.
 */
package com.norlavik.android.mmt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.norlavik.android.mmt.presentation.LoginActivity;
import com.norlavik.android.mmt.service.ToolkitService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * The start example: does the host's part (the platform creates ToolkitService and hands its binder
 * to bindService, which Robolectric does not do by itself), starts LoginActivity against the sample
 * server data in stubs/server, prints the screen and writes target/screens/login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    /** The host's part: the server stand-in's folder, the service and its binder for bindService. */
    public static ToolkitService host(File serverRoot)
    {
        // Set first, so the property is already in place when ToolkitService is created on the
        // next lines.
        System.setProperty("locator.server.root", serverRoot.getAbsolutePath());
        Application application = RuntimeEnvironment.getApplication();
        ToolkitService service = Robolectric.buildService(ToolkitService.class).create().get();
        IBinder binder = service.onBind(new Intent(application, ToolkitService.class));
        // From here on, bindService with an intent for this component name hands this binder to
        // the caller's ServiceConnection.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, ToolkitService.class), binder);
        return service;
    }

    /** Copies the sample server data to dest, so that a run may write to it. */
    public static File copyServer(File dest) throws IOException
    {
        Path from = new File("stubs/server").toPath();
        // Files.walk visits a directory before its entries, so each folder is created before any
        // file is copied into it.
        try (Stream<Path> paths = Files.walk(from))
        {
            for (Path path : (Iterable<Path>) paths::iterator)
            {
                // The walk root relativizes to an empty path and resolves to dest itself, and
                // stubs/server/a/b.json becomes dest/a/b.json. Files.copy without options throws
                // if a target file already exists, so dest must not hold these files yet.
                Path to = dest.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path))
                {
                    Files.createDirectories(to);
                }
                else
                {
                    Files.copy(path, to);
                }
            }
        }
        return dest;
    }

    @Test
    public void start() throws IOException
    {
        host(new File("stubs/server"));
        // setup() runs create, start, postCreate, resume and visible, and the window needs that
        // visible step to get the nonzero size used below.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
        for (int id : new int[] {R.id.email, R.id.password, R.id.login_button})
        {
            // Button extends TextView, so this one cast covers both text fields and the login
            // button.
            TextView view = (TextView) activity.findViewById(id);
            System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": \""
                    + view.getText() + "\" hint \"" + view.getHint() + "\" enabled " + view.isEnabled());
        }

        // Under GraphicsMode NATIVE this draw produces real pixels rather than a blank bitmap.
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws if the width or height is 0, so this line needs the window laid out
        // by setup().
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File screen = new File("target/screens/login.png");
        // FileOutputStream fails if the folder is missing, so it is created first and the mkdirs
        // result is ignored.
        screen.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(screen))
        {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + screen.getPath());
    }
}
