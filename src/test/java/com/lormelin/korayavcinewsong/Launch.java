/*
 * Opens every launcher activity of the app under Robolectric, or only the one whose simple class
 * name matches the screen system property. For each one it prints the texts the user would see and
 * renders a 480×800 PNG. Before any screen opens, it sets the 30 s media stub and starts a
 * LocalServer that proxies all http traffic. The ServiceHost is created once and shared, so after
 * each activity is set up, host.runStarted() runs whatever services that screen started before its
 * texts are read. The server is closed only after the loop, which also clears the proxy
 * properties.
 */
package com.lormelin.korayavcinewsong;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: opens the screen named by -Dscreen (all launcher screens when absent) from its launcher
 * entry under Robolectric, prints its visible texts and writes target/screens/SCREEN.png.
 * Robolectric stands in for the device and ServiceHost for the system's service starts; its media
 * player is told every source lasts 30 s, and a local server answers for the podcast feed's host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        ServiceHost.decodeEverySourceAs30Seconds();
        LocalServer web = new LocalServer().serveOneEpisodeFeed().proxyAll();
        ServiceHost host = new ServiceHost();
        // An empty value means no filter, so every launcher entry is rendered.
        String wanted = System.getProperty("screen", "");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        for (ResolveInfo entry : entries) {
            String name = entry.activityInfo.name;
            // For example, "com.lormelin.korayavcinewsong.Audio335157" becomes "Audio335157",
            // which is used both for the filter and as the PNG name.
            String simpleName = name.substring(name.lastIndexOf('.') + 1);
            if (wanted.length() > 0 && !wanted.equals(simpleName))
                continue;
            Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            // setup() drives the activity through create, start, resume and visible, so its views
            // exist before anything is read.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs the service starts the screen requested during setup, so the texts printed
            // include what those services report back.
            host.runStarted();
            System.out.println("== " + simpleName);
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // No window lays the decor view out under Robolectric, so it is measured and laid out
            // at the bitmap's exact size before drawing.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // A relative path, so the PNG files land under the working directory the tests run
            // from.
            File dir = new File("target/screens");
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(dir, simpleName + ".png"));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        // Closing clears the proxy properties as well as stopping the server. It is not reached if
        // a screen throws.
        web.close();
    }

    private static void printTexts(View view) {
        // GONE and INVISIBLE views are skipped together with their whole subtree, because their
        // children are not shown either.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The walk is depth-first in child order, so texts print roughly in the order the
            // layout declares them.
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i));
        }
    }
}
