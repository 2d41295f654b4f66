/*
 * Parses an animation text file into parts, frames and steps, then loads its images, and draws one
 * frame on request. readText returns the whole file, load cuts it into lines, numbers pulls each
 * line's integers, and the line's first word picks the record. The records point at each other by
 * index: a part names an image, a frame names parts and a step names frames. Every index must
 * therefore fall inside the arrays that load builds.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite animation read from /action/<name>.a: parts (regions of its images), frames (parts
 * placed at offsets, with bounds relative to the unit) and steps (frame sequences, one per
 * direction or per bubble). The file is text, one item a line:
 * size W H FW FH (foot box, picture size), part IMAGE X Y W H,
 * frame BX BY BW BH PART DX DY [PART DX DY ...], step FRAME FRAME ...
 */
public class Animation2 {
    static class Box {
        int x;
        int y;
        int width;
        int height;
    }

    static class Part {
        int image;
        Box region = new Box();
    }

    static class Frame {
        Box bounds = new Box();
        /**
         * parts, dx and dy are parallel arrays of equal length; entry i places part parts[i] at
         * offset (dx[i], dy[i]).
         */
        int[] parts;
        int[] dx;
        int[] dy;
    }

    static class Step {
        /** Number of frames. */
        int frameCount;
        /**
         * This is the line's own number array, so frameCount always equals its length.
         */
        int[] frameIndices;
    }

    Image[] images;
    Part[] parts;
    Frame[] frames;
    Step[] steps;
    int width;
    int height;
    int frameWidth;
    int frameHeight;

    static Animation2 load(String path, String[] imageNames) {
        Animation2 a = new Animation2();
        Vector parts = new Vector();
        Vector frames = new Vector();
        Vector steps = new Vector();
        try {
            String text = readText(path);
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                // Numbers are taken from the untrimmed line; the trimmed copy is used only to test
                // the keyword.
                int[] v = numbers(text.substring(start, end));
                String word = text.substring(start, end).trim();
                start = end + 1;
                if (word.startsWith("size")) {
                    a.width = v[0];
                    a.height = v[1];
                    a.frameWidth = v[2];
                    a.frameHeight = v[3];
                } else if (word.startsWith("part")) {
                    Part p = new Part();
                    p.image = v[0];
                    p.region.x = v[1];
                    p.region.y = v[2];
                    p.region.width = v[3];
                    p.region.height = v[4];
                    parts.addElement(p);
                } else if (word.startsWith("frame")) {
                    Frame f = new Frame();
                    f.bounds.x = v[0];
                    f.bounds.y = v[1];
                    f.bounds.width = v[2];
                    f.bounds.height = v[3];
                    // Numbers after the four bounds are read in triples; 10 numbers give (10-4)/3
                    // = 2 parts, and a leftover number that does not complete a triple is ignored.
                    int n = (v.length - 4) / 3;
                    f.parts = new int[n];
                    f.dx = new int[n];
                    f.dy = new int[n];
                    for (int i = 0; i < n; i++) {
                        f.parts[i] = v[4 + i * 3];
                        f.dx[i] = v[5 + i * 3];
                        f.dy[i] = v[6 + i * 3];
                    }
                    frames.addElement(f);
                } else if (word.startsWith("step")) {
                    Step s = new Step();
                    s.frameCount = v.length;
                    s.frameIndices = v;
                    steps.addElement(s);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing resource or a line with too few numbers, ends
            // parsing; the records read so far are still kept.
            e.printStackTrace();
        }
        a.parts = new Part[parts.size()];
        parts.copyInto(a.parts);
        a.frames = new Frame[frames.size()];
        frames.copyInto(a.frames);
        a.steps = new Step[steps.size()];
        steps.copyInto(a.steps);
        // Images are loaded even when parsing failed, in the order of imageNames, which Part.image
        // indexes.
        a.images = new Image[imageNames.length];
        for (int i = 0; i < imageNames.length; i++) {
            a.images[i] = GameScreen.loadImage(imageNames[i], 3);
        }
        return a;
    }

    /** The text of a resource (a map, an animation, a script), read as UTF-8. */
    static String readText(String path) throws IOException {
        InputStream in = Animation2.class.getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        // Reads byte by byte until read() returns -1, then decodes everything at once so
        // multi-byte characters are not split.
        while ((b = in.read()) >= 0) {
            out.write(b);
        }
        in.close();
        return new String(out.toByteArray(), "UTF-8");
    }

    /** The numbers on a line, after its keyword; "#" lines have none. */
    static int[] numbers(String line) {
        Vector v = new Vector();
        int i = 0;
        int n = line.length();
        // Scanning stops at '#', so the rest of the line is a comment and a line starting with '#'
        // yields an empty array.
        while (i < n && line.charAt(i) != '#') {
            char c = line.charAt(i);
            // Keyword letters are skipped and each run of digits, optionally led by '-', becomes
            // one number; "part 2 -4" gives {2, -4}.
            if (c == '-' || (c >= '0' && c <= '9')) {
                int j = i + 1;
                while (j < n && line.charAt(j) >= '0' && line.charAt(j) <= '9') {
                    j++;
                }
                v.addElement(new Integer(Integer.parseInt(line.substring(i, j))));
                i = j;
            } else {
                i++;
            }
        }
        int[] r = new int[v.size()];
        for (i = 0; i < r.length; i++) {
            r[i] = ((Integer) v.elementAt(i)).intValue();
        }
        return r;
    }

    /**
     * index is a frame index, such as a value from a step's frameIndices; each part's region is
     * drawn at (x + dx, y + dy).
     */
    void draw(Graphics g, int index, int x, int y) {
        Frame f = frames[index];
        for (int i = 0; i < f.parts.length; i++) {
            Part p = parts[f.parts[i]];
            GameScreen.drawImageClipped(g, images[p.image], x + f.dx[i], y + f.dy[i], p.region.x,
                    p.region.y, p.region.width, p.region.height);
        }
    }
}
