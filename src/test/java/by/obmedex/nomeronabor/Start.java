/*
 * The start, not a test: stands in for the phone's launcher. It starts the manifest's launcher
 * activity under Robolectric, prints what the screen shows and writes a picture of it to
 * target/screen.png. Run: mvn -q test -Dtest=Start
 */
package by.obmedex.nomeronabor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void launch() throws Exception {
        Activity a = launcher();
        for (TextView t : texts(a.getWindow().getDecorView())) {
            String kind = t instanceof EditText ? "field" : t instanceof Button ? "button" : "text";
            System.out.println("[" + kind + (t.isEnabled() ? "" : ", disabled") + "] "
                    + (t.getText().length() > 0 ? t.getText() : t.getHint()));
        }
        View root = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
    }

    /** Starts the activity that the manifest names as the launcher, as a phone's launcher does. */
    static Activity launcher() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0);
        return Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class),
                main).setup().get();
    }

    /** Every text, field and button under root, top to bottom. */
    static List<TextView> texts(View root) {
        List<TextView> out = new ArrayList<>();
        if (root instanceof TextView) out.add((TextView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }
}
