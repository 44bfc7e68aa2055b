/*
 * Runs the reader inside a Robolectric test. It builds an activity with a FrameLayout root, sets
 * up the reader, sends the view size and opens the file, then polls the main looper until the
 * listener records the open result. If that result asks for a password and one was given, it sends
 * the password and waits again. Last, it draws the root into a PNG and finishes the reader. The
 * listener and the polling loop share openResult.
 */
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.TalmeTix.TalmeTix;
import com.quaviza.common.ResultCode;
import com.tencent.mtt.external.reader.IReaderCallbackListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, in short: loads the front reader, opens the file named by -Dreader.file (with
 * -Dreader.password if it has one), prints every callback and saves the root view as the PNG
 * named by -Dreader.png. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderHostExample {
    private static final int WIDTH = 720;
    private static final int HEIGHT = 1280;
    /**
     * Null until the listener stores the result of callback 19; the waits poll it.
     */
    private Integer openResult = null;

    @Test
    public void run() throws Exception {
        // Must be set: a null path fails at the substring call below.
        String file = System.getProperty("reader.file");
        String password = System.getProperty("reader.password");
        String png = System.getProperty("reader.png", "reader.png");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);

        TalmeTix reader = new TalmeTix();
        String libs = Files.createTempDirectory("reader-libs").toString();
        reader.setLibsPath(libs, libs);
        reader.setActivity(activity);
        reader.setListener(new PrintingListener(password != null));
        reader.setRootView(root);
        Bundle size = new Bundle();
        size.putInt("view_width", WIDTH);
        size.putInt("view_height", HEIGHT);
        reader.doAction(3, size, null);
        // The type is the text after the last dot, so "deck.pptx" gives "pptx"; a name without a
        // dot gives -1 + 1 = 0, the whole name.
        reader.openBook(file, file.substring(file.lastIndexOf('.') + 1));

        waitForOpenResult();
        // The null check comes first because comparing with an int unboxes openResult.
        if (password != null && openResult != null && openResult == ResultCode.NEED_PASSWORD.getCode()) {
            Bundle pwd = new Bundle();
            pwd.putString("pwd", password);
            // Cleared so the next wait stops on the new result, not the old one.
            openResult = null;
            reader.doAction(309, pwd, new Bundle());
            waitForOpenResult();
        }
        savePng(root, new File(png));
        System.out.println("saved " + new File(png).getAbsolutePath());
        reader.toFinish();
    }

    private void waitForOpenResult() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        // Gives up after 30 s and leaves openResult null; the PNG is still saved.
        while (openResult == null && System.currentTimeMillis() < deadline) {
            idle(50);
        }
    }

    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // A do-while pumps at least once, even for a very short wait; the sleep leaves time for
        // other threads.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Draws the root a few times: a drawing asks for the pages in view, which render meanwhile. */
    private static void savePng(View root, File out) throws Exception {
        // Measure and layout come before drawing; without them the views keep a size of zero.
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 5; i++) {
            // Each pass starts from transparent pixels, so the saved image is the last pass alone.
            bitmap.eraseColor(0);
            root.draw(new Canvas(bitmap));
            idle(500);
        }
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    /** The host's listener: prints every call; it can prompt for a password when one was given. */
    private final class PrintingListener implements IReaderCallbackListener {
        private final boolean canPrompt;

        PrintingListener(boolean canPrompt) {
            this.canPrompt = canPrompt;
        }

        @Override
        public void callbackAction(int actionCode, Object inputParams, Object outputParams) {
            // Tells the reader it may ask for a password only when -Dreader.password was given.
            if (actionCode == 312 && outputParams instanceof Bundle) {
                ((Bundle) outputParams).putBoolean("encrypt_support", canPrompt);
            }
            System.out.println("callbackAction " + actionCode + " " + describe(inputParams) + " " + describe(outputParams));
            if (actionCode == 19) {
                openResult = (Integer) outputParams;
            }
        }

        @Override
        public void onScrollBegin(float offset) {
            System.out.println("onScrollBegin " + offset);
        }

        @Override
        public void onScroll(float offset) {
            System.out.println("onScroll " + offset);
        }

        @Override
        public void onScrollEnd(float offset) {
            System.out.println("onScrollEnd " + offset);
        }

        @Override
        public void onSingleTap(int x, int y) {
            System.out.println("onSingleTap " + x + "," + y);
        }

        @Override
        public void onScaleBegin(float scale) {
            System.out.println("onScaleBegin " + scale);
        }

        @Override
        public void onScaleEnd(float scale) {
            System.out.println("onScaleEnd " + scale);
        }
    }

    private static String describe(Object value) {
        // A value that is not a Bundle is printed as String.valueOf gives it, so null prints
        // "null".
        if (!(value instanceof Bundle)) return String.valueOf(value);
        Bundle bundle = (Bundle) value;
        StringBuilder text = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            // The builder holds only "{" before the first entry, so the separator goes between
            // entries, as in {a=1, b=2}.
            text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(bundle.get(key));
        }
        return text.append('}').toString();
    }
}
