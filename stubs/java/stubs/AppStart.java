package stubs;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.rethinkvision.Bimostitch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: opens the app from its launcher intent under Robolectric, as a user who granted
 * storage access would, prints what the main screen shows and saves it as target/start-screen.png.
 * Run it with: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(HostRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(AppCompatActivity.class), launch).setup().get();
        ShadowJobScheduler.runJobs();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++)
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        RecyclerView gallery = activity.findViewById(R.id.pano_recycler_view);
        for (int i = 0; i < gallery.getChildCount(); i++) {
            View row = gallery.getChildAt(i);
            System.out.println("Gallery: " + ((TextView) row.findViewById(R.id.pano_title)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.pano_date)).getText());
        }
        TextView empty = activity.findViewById(R.id.empty_label);
        if (empty.getVisibility() == View.VISIBLE)
            System.out.println("Empty label: " + empty.getText());

        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File file = new File("target", "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
