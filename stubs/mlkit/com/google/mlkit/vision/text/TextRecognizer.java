/*
 * Stand-in for ML Kit's TextRecognizer: process writes the bitmap to a temporary PNG, runs Debian's
 * tesseract (package tesseract-ocr) on a background thread and builds the Text from its TSV rows,
 * one element a word, grouped into lines and blocks by tesseract's numbers. The result comes as
 * a real play-services Task; a failure fails it.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class TextRecognizer {
    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> result = new TaskCompletionSource<>();
        try {
            File png = File.createTempFile("ocr", ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            new Thread(() -> {
                try {
                    Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout", "tsv")
                            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                    String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    if (p.waitFor() != 0) throw new IllegalStateException("tesseract failed");
                    result.setResult(parse(tsv));
                } catch (Exception e) {
                    result.setException(e);
                } finally {
                    png.delete();
                }
            }).start();
        } catch (Exception e) {
            result.setException(e);
        }
        return result.getTask();
    }

    /** Rows: level page block par line word left top width height conf text; level 5 is a word. */
    private static Text parse(String tsv) {
        Text text = new Text();
        String block = null, line = null;
        for (String row : tsv.split("\n")) {
            String[] f = row.split("\t");
            if (f.length < 12 || !f[0].equals("5") || f[11].trim().isEmpty()) continue;
            if (!f[2].equals(block)) {
                block = f[2];
                line = null;
                text.blocks.add(new Text.TextBlock());
            }
            Text.TextBlock b = text.blocks.get(text.blocks.size() - 1);
            if (!(f[3] + "/" + f[4]).equals(line)) {
                line = f[3] + "/" + f[4];
                b.lines.add(new Text.Line());
            }
            int left = Integer.parseInt(f[6]), top = Integer.parseInt(f[7]);
            b.lines.get(b.lines.size() - 1).elements.add(new Text.Element(f[11].trim(),
                    new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9]))));
        }
        return text;
    }

    public void close() {
    }
}
