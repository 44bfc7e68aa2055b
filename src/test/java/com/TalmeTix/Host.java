/*
 * Stands in for the app hosting TalmeTix in Robolectric tests. The constructor wires a fresh
 * reader to a real activity and a FrameLayout root and sets the view to W by H. Every callback
 * then lands in calls as a key with its first and second arguments, read and written under the
 * Host's lock. Tests read calls with last and await, which drain the main looper while polling,
 * draw the root with shot and wait for text with awaitInk. ppt, pptx and xls write the test
 * documents with POI into a temp folder of each Host.
 */
package com.TalmeTix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextBox;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Drives TalmeTix as a host does, records every callback, and makes the test files with POI. */
public class Host implements IReaderCallbackListener {
    /**
     * A portrait view of 480 by 800; slide-view shots swap the two.
     */
    public static final int W = 480, H = 800;
    public final List<Object[]> calls = new ArrayList<>();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final FrameLayout root = new FrameLayout(activity);
    public final TalmeTix reader = new TalmeTix();
    /**
     * dir is a new temp folder for each Host; libs below it is the folder handed to the reader,
     * where a decrypted copy of a document ends up.
     */
    public final File dir, libs;
    public boolean prompt = true;

    public Host() throws Exception {
        dir = Files.createTempDirectory("ppt").toFile();
        libs = new File(dir, "libs");
        reader.setLibsPath("", libs.getPath());
        reader.setActivity(activity);
        reader.setListener(this);
        reader.setRootView(root);
        reader.doAction(3, b("view_width", W, "view_height", H), null);
    }

    public IReader inner() {
        return reader.innerReader;
    }

    /**
     * Builds a bundle from key, value pairs. Integer, Float and Boolean go in by type and anything
     * else is cast to String, so another type throws ClassCastException and an odd count throws
     * ArrayIndexOutOfBoundsException. Hex colours such as 0xff336699 are int literals and go in as
     * ints.
     */
    public static Bundle b(Object... kv) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v instanceof Integer) bundle.putInt(k, (Integer) v);
            else if (v instanceof Float) bundle.putFloat(k, (Float) v);
            else if (v instanceof Boolean) bundle.putBoolean(k, (Boolean) v);
            else bundle.putString(k, (String) v);
        }
        return bundle;
    }

    /**
     * A fresh out bundle keeps each query's answer apart from earlier ones.
     */
    public Bundle ask(int action, Bundle in) {
        Bundle out = new Bundle();
        reader.doAction(action, in, out);
        return out;
    }

    public synchronized void callbackAction(int code, Object a, Object b) {
        // Code 312 gets encrypt_support set to prompt before it is recorded; with prompt false the
        // reader learns the host cannot ask for a password.
        if (code == 312 && b instanceof Bundle) ((Bundle) b).putBoolean("encrypt_support", prompt);
        // Codes are stored as strings so tests look them up by the same kind of key as the named
        // events.
        calls.add(new Object[] {"" + code, a, b});
    }

    private synchronized void on(String name, Object value) {
        calls.add(new Object[] {name, value, null});
    }

    public void onScrollBegin(float v) { on("scrollBegin", v); }
    public void onScroll(float v) { on("scroll", v); }
    public void onScrollEnd(float v) { on("scrollEnd", v); }
    public void onSingleTap(int x, int y) { on("tap", x + "," + y); }
    public void onScaleBegin(float v) { on("scaleBegin", v); }
    public void onScaleEnd(float v) { on("scaleEnd", v); }

    /**
     * Searches from the newest record, so a repeated callback answers with its latest arguments;
     * null when it never came.
     */
    public synchronized Object[] last(String key) {
        for (int i = calls.size() - 1; i >= 0; i--) if (calls.get(i)[0].equals(key)) return calls.get(i);
        return null;
    }

    public synchronized List<String> keys() {
        List<String> keys = new ArrayList<>();
        for (Object[] call : calls) keys.add((String) call[0]);
        return keys;
    }

    /**
     * Drains the main looper, waits, then drains it again so work posted during the wait also
     * runs.
     */
    public static void idle(long millis) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(millis);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the callback, then returns its first argument (a bundle for most codes). */
    public Bundle await(String key) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds, and on timeout the error lists every key seen.
        // The cast fails for codes whose first argument is not a bundle.
        for (long end = System.currentTimeMillis() + 20000; last(key) == null; idle(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError(key + " never came: " + keys());
        }
        return (Bundle) last(key)[1];
    }

    public Host open(File file, String ext) throws InterruptedException {
        // idle(0) runs what openBook posted to the main looper.
        reader.openBook(file.getPath(), ext);
        idle(0);
        return this;
    }

    public Bitmap shot() {
        return shot(root, W, H);
    }

    public static Bitmap shot(View view, int w, int h) {
        // Exact specs force the view to w by h whatever its own layout params, so it draws without
        // being attached to a window.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Dark (text) pixels in the rows from y0 to y1. */
    public static int ink(Bitmap bitmap, int y0, int y1) {
        int count = 0;
        for (int y = y0; y < y1; y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if ((bitmap.getPixel(x, y) & 0xff) < 80 && (bitmap.getPixel(x, y) >>> 24) > 200) count++;
        return count;
    }

    /** Draws the root until text shows in the rows from y0 to y1. */
    public Bitmap awaitInk(int y0, int y1) throws Exception {
        // Redraws every 50 ms for up to 20 seconds until more than 50 ink pixels show.
        for (long end = System.currentTimeMillis() + 20000; ; idle(50)) {
            Bitmap bitmap = shot();
            if (ink(bitmap, y0, y1) > 50) return bitmap;
            if (System.currentTimeMillis() > end) throw new AssertionError("no text drawn");
        }
    }

    public static void png(Bitmap bitmap, String name) throws Exception {
        // Files go to the temp directory for viewing by hand, and no test reads them back.
        try (OutputStream out = new FileOutputStream("/tmp/ppt-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A ppt with one slide per text, big black text near the top; encrypted when password is set. */
    /** An OLE2 file that is no presentation: a workbook. */
    public File xls(String name) throws Exception {
        File xls = new File(dir, name);
        try (HSSFWorkbook book = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
            book.createSheet("a");
            // HSSFWorkbook writes an OLE2 container, so detection sees a compound file that holds
            // no presentation.
            book.write(out);
        }
        return xls;
    }

    public File ppt(String name, String password, String... texts) throws Exception {
        File file = new File(dir, name);
        try (HSLFSlideShow show = new HSLFSlideShow(); OutputStream out = new FileOutputStream(file)) {
            for (String text : texts) {
                HSLFTextBox box = show.createSlide().createTextBox();
                box.setText(text);
                // 60-point text in a box at (40, 40) sized 640 by 120 puts dark text in the top
                // rows that awaitInk checks.
                box.getTextParagraphs().get(0).getTextRuns().get(0).setFontSize(60.0);
                box.setAnchor(new java.awt.Rectangle(40, 40, 640, 120));
            }
            // A non-null password makes POI write the slideshow encrypted; the finally clears it
            // so later files are written plain.
            Biff8EncryptionKey.setCurrentUserPassword(password);
            show.write(out);
        } finally {
            Biff8EncryptionKey.setCurrentUserPassword(null);
        }
        return file;
    }

    /** A pptx of one slide, encrypted (agile) into an OLE2 file. */
    public File pptx(String name, String password) throws Exception {
        File file = new File(dir, name);
        try (XMLSlideShow show = new XMLSlideShow(); POIFSFileSystem fs = new POIFSFileSystem()) {
            show.createSlide().createTextBox().setText("Secret slide");
            // Agile encryption writes the pptx package into an OLE2 file system. The inner stream
            // closes before writeFilesystem so the encrypted data is complete when the file is
            // written.
            Encryptor encryptor = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
            encryptor.confirmPassword(password);
            try (OutputStream out = encryptor.getDataStream(fs)) {
                show.write(out);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                fs.writeFilesystem(out);
            }
        }
        return file;
    }
}
