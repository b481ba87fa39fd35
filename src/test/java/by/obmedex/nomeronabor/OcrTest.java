/*
 * Renders five text lines into a PNG, runs ML Kit text recognition on it and checks what
 * Ocr.detect returns. Scale 0.5 and offset (10, 20) are passed so the frame check also covers the
 * mapping box * scale + (dx, dy).
 */
package by.obmedex.nomeronabor;

import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OcrTest {
    @Test
    public void findsPhoneNumbersAndFramesTheWordsTheySpan() throws Exception {
        // Only the first three lines should match: the year-and-time line has no run of 7 or more
        // digits, and the 16-digit order number is over the 15-digit limit.
        byte[] png = ScreenshotTest.png("Call +375 29 123-45-67 now", "8 (029) 765-43-21",
                "Office 123-45-67", "Year 2026 at 12:30", "Order 1234567890123456");
        Task<Text> text = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                .process(InputImage.fromBitmap(BitmapFactory.decodeByteArray(png, 0, png.length), 0));
        // Recognition completes asynchronously, so the test waits for the task before reading its
        // result.
        Ui.await(text::isComplete);

        List<OverlayView.Det> dets = Ocr.detect(text.getResult(), 0.5f, 10, 20);
        List<String> numbers = new ArrayList<>();
        for (OverlayView.Det d : dets) numbers.add(d.number);
        assertEquals(List.of("+375291234567", "80297654321", "1234567"), numbers);

        // The first spans "+375", "29" and "123-45-67", drawn from x = 40 on the baseline y = 70.
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics()
                .getFontMetrics(new Font(Font.SANS_SERIF, Font.PLAIN, 40));
        RectF frame = dets.get(0).frame;
        // The frame starts where "+375" is drawn, 40 plus the width of "Call "; if that width were
        // 90, left would be (40 + 90) * 0.5 + 10 = 75. The tolerance allows for the recogniser's
        // box padding.
        assertEquals((40 + fm.stringWidth("Call ")) * 0.5f + 10, frame.left, 4);
        assertEquals((40 + fm.stringWidth("Call +375 29 123-45-67")) * 0.5f + 10, frame.right, 4);
        // Text sits on the baseline y = 70, so the bottom is near 70 * 0.5 + 20 = 55.
        assertEquals(70 * 0.5f + 20, frame.bottom, 3);
    }
}
