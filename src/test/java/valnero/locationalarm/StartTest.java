/*
 * Launches MainActivity through Host with both location permissions denied, then checks that the
 * bound MyService points back at the activity, is marked visible and supplies the adapter of the
 * activity's list. The laid-out window is then drawn into a bitmap and saved as a PNG.
 */
package valnero.locationalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Job 1: the launcher opens MainActivity, which starts and binds MyService, asks for location, and
 * lists the saved places. The screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void launcherOpensTheListOfPlaces() throws Exception {
        Host host = new Host();
        // With both permissions denied, the shadow records the activity's request; the last
        // assertion expects that request to name exactly these two.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = host.launch();

        assertSame(activity, host.service.get().mActivity);
        assertTrue(MyService.visible);
        ListView list = activity.findViewById(R.id.listview_main);
        assertSame(host.service.get().GetAdapter(), list.getAdapter());
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so the window must already be laid
        // out by launch.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
