/* Test helpers: finding a control by its text, and waiting for background work. */
package by.obmedex.nomeronabor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

final class Ui {
    static TextView find(Activity a, String start) {
        for (TextView t : Start.texts(a.getWindow().getDecorView())) {
            if (t.getText().toString().startsWith(start)) return t;
        }
        throw new AssertionError("no view showing " + start);
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds, for at most 20 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
