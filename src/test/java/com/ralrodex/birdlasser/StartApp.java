/*
 * Follows the chain of screens from LoadingActivity until one starts no further screen. It then
 * prints that last screen's visible views as an indented tree and renders the screen to a PNG. The
 * server property is set before any screen is built. It is cleared in finally, and the server is
 * stopped there too, so later code in the same JVM gets its URLs unchanged from serverUrl.
 */
package com.ralrodex.birdlasser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would: the stand-in web API in-process, the setting `ralrodex.server` pointing
 * at it, then the launcher and each screen it opens. Prints what the screen shows and writes a
 * screenshot to target/screenshots/start.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(0);
        // ServiceResponse.serverUrl swaps the scheme, host and port of every request for this
        // loopback address and keeps the path and query.
        System.setProperty("ralrodex.server", "http://127.0.0.1:" + server.port());
        try {
            Activity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            Intent next;
            // Each pass opens the screen the previous one started. If LoadingActivity starts
            // nothing, activity stays as LoadingActivity.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                System.out.println("OPENS " + next.getComponent().getClassName());
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                // Idling the main looper runs posted work, which may start the next screen.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The decor view is the whole window, so the dump and the image include the window
            // decorations, not only the content layout.
            View root = activity.getWindow().getDecorView();
            System.out.println("SCREEN " + activity.getClass().getSimpleName());
            print(root, "  ");
            // Sizes come from the laid-out decor view. The qualifiers w360dp-h640dp-xhdpi give 360
            // by 640 dp at 2x, a 720 by 1280 pixel bitmap, and NATIVE graphics mode draws real
            // pixels into it.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/screenshots/start.png");
            // mkdirs creates target/screenshots on the first run, and its result is not checked.
            out.getParentFile().mkdirs();
            try (FileOutputStream os = new FileOutputStream(out)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("screenshot: " + out.getAbsolutePath());
        } finally {
            System.clearProperty("ralrodex.server");
            server.stop();
        }
    }

    private static void print(View v, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // A view with no id prints no #name. Otherwise the bare entry name is printed, such as
        // trip_list.
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        // Text is printed, quoted, only for a TextView with non-empty text. Buttons and edit
        // fields are TextViews, so their text shows too.
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0 ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
