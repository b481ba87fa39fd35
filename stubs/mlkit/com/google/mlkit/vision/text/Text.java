/*
 * Stand-in for ML Kit's recognised Text: blocks of lines of words (elements), each word with its
 * text and bounding box in the picture's pixels. TextRecognizer fills it from tesseract's output.
 */
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Text {
    final List<TextBlock> blocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() { return blocks; }

    public static class TextBlock {
        final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() { return lines; }
    }

    public static class Line {
        final List<Element> elements = new ArrayList<>();

        public List<Element> getElements() { return elements; }
    }

    public static class Element {
        private final String text;
        private final Rect box;

        Element(String text, Rect box) {
            this.text = text;
            this.box = box;
        }

        public String getText() { return text; }

        public Rect getBoundingBox() { return box; }
    }
}
