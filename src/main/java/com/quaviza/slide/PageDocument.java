package com.quaviza.slide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.quaviza.common.ErrorFormatter;
import com.quaviza.engine.DisplayConfig;
import com.quaviza.model.slide.SlideReader;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The open pptx: POI's XMLSlideShow read into one Slide per page, and a bitmap per page rendered
 * off the main thread at the size the view asks for. The listener hears of each page rendered,
 * on the main thread. open reads the file and must be called off the main thread; it throws an
 * IOException whose message says what failed. Picture data goes to a folder in the cache
 * directory, removed by close.
 */
public final class PageDocument {
    private final DisplayConfig config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs the renders one at a time, in the order asked; as a daemon it does not keep
     * the process alive.
     */
    private final ExecutorService renderer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "slide-render");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile because a runnable posted from the render thread reads it on the main thread.
     */
    private volatile TextInputListener listener = null;
    private XMLSlideShow slideShow = null;
    private PageItem[] pages = new PageItem[0];
    private float pageWidth = 1;
    private float pageHeight = 1;
    private File mediaDir = null;
    private volatile boolean ready = false;
    /**
     * Raised by cancelRendering; each render task stops once it differs from the value it started
     * with.
     */
    private volatile int generation = 0;

    public PageDocument(DisplayConfig config) {
        this.config = config;
    }

    public void setListener(TextInputListener listener) {
        this.listener = listener;
    }

    /** Reads the file and builds every slide; stops with an InterruptedIOException when the config is cancelled. */
    public void open(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            slideShow = new XMLSlideShow(in);
        } catch (RuntimeException e) {
            // POI's runtime exceptions become IOException, so callers see one type with a readable
            // message.
            throw new IOException(ErrorFormatter.format(e), e);
        }
        try {
            Context context = config.getContext();
            // Without a context, the system temp directory holds the picture folder.
            File cache = context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
            cache.mkdirs();
            // A new folder for each open, so two documents never share picture files.
            mediaDir = Files.createTempDirectory(cache.toPath(), "slides").toFile();
            Dimension size = slideShow.getPageSize();
            SlideReader reader = new SlideReader(config, mediaDir);
            List<XSLFSlide> slides = slideShow.getSlides();
            PageItem[] items = new PageItem[slides.size()];
            for (int i = 0; i < items.length; i++) {
                // Checked between slides; picture files already written stay until close.
                if (config.isCancelled()) throw new InterruptedIOException("pptx interrupt");
                items[i] = new PageItem();
                items[i].slide = reader.read(slides.get(i), size.width, size.height);
            }
            // The fields change only after every slide is read, and ready is set last, so a render
            // that sees ready also sees these pages.
            pageWidth = size.width;
            pageHeight = size.height;
            pages = items;
            ready = true;
        } catch (RuntimeException e) {
            throw new IOException(ErrorFormatter.format(e), e);
        }
    }

    /** Stops rendering, closes the file and removes the picture files. */
    public void close() {
        // Cleared first, so new renderPages calls return at once.
        ready = false;
        cancelRendering();
        // The executor takes no tasks after this, so a closed document cannot render again.
        renderer.shutdownNow();
        try {
            if (slideShow != null) slideShow.close();
        } catch (IOException ignored) {
        }
        if (mediaDir != null) {
            File[] files = mediaDir.listFiles();
            // Only files directly inside the folder are removed; listFiles gives null when the
            // folder cannot be read.
            for (int i = 0; files != null && i < files.length; i++) files[i].delete();
            mediaDir.delete();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public int getPageCount() {
        return pages.length;
    }

    /** The slide width in points (1 before a file is open). */
    public float getPageWidth() {
        return pageWidth;
    }

    public float getPageHeight() {
        return pageHeight;
    }

    /** The page, or null out of range or before the file is open. */
    public PageItem getPage(int index) {
        return index >= 0 && index < pages.length ? pages[index] : null;
    }

    /** The page when it has a bitmap, otherwise null. */
    public PageItem getRenderedPage(int index) {
        PageItem item = getPage(index);
        return item != null && item.getBitmap() != null ? item : null;
    }

    public Bitmap getPageBitmap(int index) {
        PageItem item = getPage(index);
        return item == null ? null : item.getBitmap();
    }

    /**
     * Renders, in the background, each page from first to last whose bitmap is missing, of another
     * size or older than its slide; each one rendered is then told to the listener with tag.
     */
    public void renderPages(int first, int last, final int width, final int height, final Object tag) {
        // Example: first -3 and last 10 with 5 pages render pages 0 to 4; when first is past last
        // nothing renders.
        if (!ready || width <= 0 || height <= 0) return;
        final int from = Math.max(0, first);
        final int to = Math.min(pages.length - 1, last);
        // Taken at call time, so a cancelRendering after this call stops the task at its next
        // page.
        final int started = generation;
        renderer.execute(() -> {
            for (int i = from; i <= to; i++) {
                if (started != generation) return;
                PageItem item = pages[i];
                if (item.isCurrent(width, height)) continue;
                try {
                    // Read before drawing, so an edit made during the draw leaves the bitmap older
                    // than its slide and it is drawn again later.
                    int revision = item.slide.getRevision();
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // White first, so areas the slide leaves transparent show white.
                    bitmap.eraseColor(Color.WHITE);
                    item.slide.drawPage(bitmap);
                    item.setBitmap(bitmap, revision);
                } catch (RuntimeException | OutOfMemoryError e) {
                    continue;
                }
                final int index = i;
                mainHandler.post(() -> {
                    // Read when the post runs, so a listener replaced in between gets the notice.
                    TextInputListener target = listener;
                    if (target != null) target.onPageRendered(index, tag);
                });
            }
        });
    }

    /**
     * Drops the bitmap of page (when it lies from first to last, or always with force), so it is
     * rendered again; returns whether it lies in that range.
     */
    public boolean invalidatePages(int first, int last, int page, boolean force) {
        PageItem item = getPage(page);
        if (item == null) return false;
        boolean inRange = page >= first && page <= last;
        // Revision -1 marks the page as not rendered.
        if (inRange || force) item.setBitmap(null, -1);
        // Reports the range alone, even when force dropped a page outside it.
        return inRange;
    }

    /** Drops the bitmaps of the pages outside first to last. */
    public void trimCache(int first, int last) {
        for (int i = 0; i < pages.length; i++) {
            // Example: with first 2 and last 4 out of 8 pages, the bitmaps of pages 0, 1 and 5 to
            // 7 are dropped.
            if (i < first || i > last) pages[i].setBitmap(null, -1);
        }
    }

    /** Stops the renders asked for so far once their current page is done. */
    public void cancelRendering() {
        // Stops between pages; a page already drawing is finished first.
        generation++;
    }
}
