/*
 * Picks phone numbers out of recognised text. Each line's words are joined with spaces and
 * searched for an optional "+" and then digits with spaces, dashes or brackets between them;
 * a match with 7 to 15 digits is a number. Its frame is the union of the boxes of the words it
 * spans, mapped as box * scale + (dx, dy).
 */
package by.obmedex.nomeronabor;

import android.graphics.RectF;

import com.google.mlkit.vision.text.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Ocr {
    private static final Pattern NUMBER = Pattern.compile("\\+?\\(?\\d(?:[ ()\\-]{0,3}\\d)*");

    static List<OverlayView.Det> detect(Text text, float scale, int dx, int dy) {
        List<OverlayView.Det> dets = new ArrayList<>();
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                List<Text.Element> words = line.getElements();
                // starts[i] is where word i begins in the joined line.
                int[] starts = new int[words.size()];
                StringBuilder joined = new StringBuilder();
                for (int i = 0; i < words.size(); i++) {
                    if (i > 0) joined.append(' ');
                    starts[i] = joined.length();
                    joined.append(words.get(i).getText());
                }
                Matcher m = NUMBER.matcher(joined);
                while (m.find()) {
                    String number = m.group().replaceAll("[^\\d+]", "");
                    int digits = number.replace("+", "").length();
                    if (digits < 7 || digits > 15) continue;
                    RectF frame = null;
                    for (int i = 0; i < words.size(); i++) {
                        int end = starts[i] + words.get(i).getText().length();
                        if (end <= m.start() || starts[i] >= m.end()) continue;
                        RectF box = new RectF(words.get(i).getBoundingBox());
                        if (frame == null) frame = box;
                        else frame.union(box);
                    }
                    frame.set(frame.left * scale + dx, frame.top * scale + dy,
                            frame.right * scale + dx, frame.bottom * scale + dy);
                    dets.add(new OverlayView.Det(number, frame));
                }
            }
        }
        return dets;
    }
}
