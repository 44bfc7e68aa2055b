/*
 * Tests the ppt reader end to end through a TalmeTix Host. Each test builds a deck with POI, opens
 * it, then drives the reader with doAction codes and touch events. It then checks the callbacks
 * the Host recorded and the pixels the root draws. Opening waits on callback "303", and pictures
 * come from Host.awaitInk, which polls until enough dark pixels show. The later tests call
 * PPTCodec, PageLoader and PPTPage directly to check cancelling, the load queue and page bitmaps
 * without a view.
 */
package com.LorriLor;

import static org.junit.Assert.*;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.TalmeTix.Host;
import com.quaviza.common.ResultCode;
import com.quaviza.engine.DisplayConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 3: a .ppt opened through TalmeTix as a host drives it. */
@RunWith(RobolectricTestRunner.class)
public class LorriLorTest {
    /**
     * Opens a three-slide deck and blocks until callback "303" arrives; the other tests start
     * their checks from that point.
     */
    private Host opened(Host host) throws Exception {
        host.open(host.ppt("deck.ppt", null, "Alpha one", "Bravo two", "Charlie three"), "ppt");
        host.await("303");
        return host;
    }

    /**
     * Every event has down time 0 and x 100, so a tap's reported point always has x 100 and the y
     * given here.
     */
    private static void touch(View view, int action, int y, long time) {
        view.onTouchEvent(MotionEvent.obtain(0, time, action, 100, y, 0));
    }

    @Test
    public void opensDeckAndDrawsFirstSlide() throws Exception {
        Host host = opened(new Host());
        // "19" reports the open result: error code 0 and the type the file was actually read as.
        assertEquals(0, host.await("19").getInt("errcode"));
        assertEquals("ppt", host.await("19").getString("realtype"));
        // The page count sits in the third slot of the "303" record, not in the bundle that await
        // returns.
        assertEquals(3, ((Bundle) host.last("303")[2]).getInt("totalpage"));
        assertTrue(host.keys().containsAll(List.of("12", "1")));
        // Rows 10 to 200 must hold more than 50 dark pixels, which the large first-slide text
        // supplies; the PNG is only for looking at.
        Host.png(host.awaitInk(10, 200), "open");
        assertEquals(1, host.await("1").getInt("cur_page"));
        assertEquals(3, host.await("1").getInt("page_count"));
    }

    @Test
    public void jumpsDragsTapsAndTellsTop() throws Exception {
        Host host = opened(new Host());
        View view = host.root.getChildAt(0);
        assertTrue(host.reader.isDocumentTop());
        // After action 307 with progress 2 the test expects page 3 of 3 to be current and a "14"
        // callback to have come.
        host.reader.doAction(307, Host.b("progress", 2), null);
        host.shot();
        Host.idle(0);
        assertEquals(3, host.await("1").getInt("cur_page"));
        assertNotNull(host.last("14"));
        int before = view.getScrollY();
        host.calls.clear();
        // The finger goes down at y 200 and ends at 600, and the last move holds y 600 for 490 ms
        // before the up. The test then expects scrollY to have dropped by exactly 100, with scroll
        // begin and end both reported.
        touch(view, MotionEvent.ACTION_DOWN, 200, 0);
        touch(view, MotionEvent.ACTION_MOVE, 500, 400);
        touch(view, MotionEvent.ACTION_MOVE, 600, 500);
        touch(view, MotionEvent.ACTION_MOVE, 600, 990);
        touch(view, MotionEvent.ACTION_UP, 600, 1000);
        assertEquals(before - 100, view.getScrollY());
        assertNotNull(host.last("scrollBegin"));
        assertNotNull(host.last("scrollEnd"));
        // Down and up 50 ms apart at one point count as a tap, reported as "100,60".
        touch(view, MotionEvent.ACTION_DOWN, 60, 2000);
        touch(view, MotionEvent.ACTION_UP, 60, 2050);
        assertEquals("100,60", host.last("tap")[1]);
        assertFalse(host.reader.isDocumentTop());
    }

    @Test
    public void savesAndRestoresPosition() throws Exception {
        Host host = opened(new Host());
        host.reader.doAction(307, Host.b("progress", 2), null);
        // Action 8 fills the out bundle with Position and Scale; after the jump Position is above
        // 0 and Scale is still 1.
        Bundle saved = host.ask(8, null);
        assertTrue(saved.getInt("Position") > 0);
        assertEquals(1f, saved.getFloat("Scale"), 0);
        Host next = new Host();
        // Action 7 given before the open makes the next open start at the saved Position.
        next.reader.doAction(7, saved, null);
        opened(next);
        assertEquals(saved.getInt("Position"), next.root.getChildAt(0).getScrollY());
        Host zoomed = new Host();
        // A saved Scale of 2 still restores Position 300 as scrollY and leaves scrollX at 0, and
        // action 8 reports 300 back.
        zoomed.reader.doAction(7, Host.b("Position", 300, "Scale", 2f), null);
        PPTScrollView view = (PPTScrollView) opened(zoomed).root.getChildAt(0);
        assertEquals(300, view.getScrollY());
        assertEquals(300, zoomed.ask(8, null).getInt("Position"));
        assertEquals(0, view.getScrollX());
        // Action 3 with width and height swapped resizes the view; the test asks action 8 in
        // between and then expects the view to report the swapped sizes.
        zoomed.reader.doAction(3, Host.b("view_width", Host.H, "view_height", Host.W), null);
        zoomed.ask(8, null);
        assertEquals(Host.H, view.getViewWidth());
        assertEquals(Host.W, view.getViewHeight());
    }

    @Test
    public void switchesToSlideViewAndBack() throws Exception {
        Host host = opened(new Host());
        // Action 22 replaces the scroll view with a PPTPageView, which is shot here in landscape
        // as H by W.
        host.reader.doAction(22, null, null);
        assertTrue(host.root.getChildAt(0) instanceof PPTPageView);
        host.awaitInk(0, 200);
        Host.png(Host.shot(host.root, Host.H, Host.W), "slide");
        // In slide view the first back query answers handleBack true and the next one false.
        assertTrue(host.ask(20000, null).getBoolean("handleBack"));
        assertFalse(host.ask(20000, null).getBoolean("handleBack"));
        // Two more toggles must leave exactly one visible child, with text drawn again near the
        // top.
        host.reader.doAction(22, null, null);
        host.reader.doAction(22, null, null);
        assertEquals(1, host.root.getChildCount());
        assertEquals(View.VISIBLE, host.root.getChildAt(0).getVisibility());
        host.awaitInk(10, 200);
    }

    @Test
    public void answersPageSizesAndRendersPageToBitmap() throws Exception {
        Host host = opened(new Host());
        // Action 333 returns one width and one height per page; these decks' slides are 720 by
        // 540.
        Bundle sizes = host.ask(333, new Bundle());
        assertArrayEquals(new int[] {720, 720, 720}, sizes.getIntArray("page_width_arr"));
        assertArrayEquals(new int[] {540, 540, 540}, sizes.getIntArray("page_height_arr"));
        assertTrue(host.ask(332, null).getBoolean("can_page2bmp"));
        // Action 331 renders page 1 at 360 by 270, half size, and the bitmap arrives in the third
        // slot of callback "302".
        host.reader.doAction(331, Host.b("startpage", 1, "width", 360, "height", 270), null);
        host.await("302");
        Bitmap bitmap = (Bitmap) host.last("302")[2];
        assertEquals(360, bitmap.getWidth());
        assertEquals(270, bitmap.getHeight());
        assertTrue(Host.ink(bitmap, 0, 100) > 50);
        Host.png(bitmap, "page2bmp");
    }

    @Test
    public void asksForPasswordOfProtectedPpt() throws Exception {
        Host host = new Host();
        // The locked deck is written with a password, so opening it reports NEED_PASSWORD yet
        // still names its type.
        File locked = host.ppt("locked.ppt", "secret", "Hidden text");
        host.open(locked, "ppt");
        assertEquals(ResultCode.NEED_PASSWORD.getCode(), host.await("19").getInt("errcode"));
        assertEquals("ppt", host.await("19").getString("realtype"));
        // Action 309 checks a password: a wrong one is refused, the right one is accepted, and the
        // deck goes on to load and draw.
        assertFalse(host.ask(309, Host.b("pwd", "wrong")).getBoolean("validpass"));
        assertTrue(host.ask(309, Host.b("pwd", "secret")).getBoolean("validpass"));
        host.await("303");
        Host.png(host.awaitInk(10, 200), "password");
        Host mute = new Host();
        // With prompt off, the Host answers callback 312 with encrypt_support false, so the reader
        // fails with ENCRYPTED and gives its reason in "210".
        mute.prompt = false;
        mute.open(locked, "ppt");
        assertEquals(ResultCode.ENCRYPTED.getCode(), mute.await("19").getInt("errcode"));
        assertEquals("ui unsupported to input pwd", mute.await("210").getString("errmsg"));
    }

    @Test
    public void classifiesBrokenFiles() throws Exception {
        Host host = new Host();
        // Half the bytes of a valid deck must fail as CONTAINER_ERROR, with a "210" message naming
        // an IndexOutOfBoundsException on a Block.
        byte[] bytes = Files.readAllBytes(host.ppt("whole.ppt", null, "A").toPath());
        File cut = new File(host.dir, "cut.ppt");
        Files.write(cut.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        host.open(cut, "ppt");
        assertEquals(ResultCode.CONTAINER_ERROR.getCode(), host.await("19").getInt("errcode"));
        assertTrue(host.await("210").getString("errmsg").contains("IndexOutOfBoundsException:Block"));
        Host other = new Host();
        // A workbook named .ppt is a readable container but no deck, so it must fail as
        // DOCUMENT_ERROR with a message naming XLS.
        other.open(other.xls("sheet.ppt"), "ppt");
        assertEquals(ResultCode.DOCUMENT_ERROR.getCode(), other.await("19").getInt("errcode"));
        assertTrue(other.await("210").getString("errmsg").contains("XLS"));
    }

    @Test
    public void resizesAndColoursPagesAndTitleBand() throws Exception {
        Host host = new Host();
        // Action 15 sets the page background and the colour of the extra bands, and action 58 adds
        // a 100-pixel title band and a 50-pixel bottom band; both are given before the open.
        host.reader.doAction(15, Host.b("page_bgColor", 0xff336699, "extral_bgColor", 0xffcc3300), null);
        host.reader.doAction(58, Host.b("extra_title_height", 100, "extra_bottom_height", 50), null);
        opened(host);
        // Ink is looked for from row 110, below the title band.
        Bitmap shot = host.awaitInk(110, 300);
        Host.png(shot, "colours");
        // Row 50 lies inside the 100-pixel band, row 105 just under it on page background, and
        // (300, 300) on the white slide.
        assertEquals(0xffcc3300, shot.getPixel(5, 50));
        assertEquals(0xff336699, shot.getPixel(5, 105));
        assertEquals(0xffffffff, shot.getPixel(300, 300));
        // Shrinking the view to 240 wide leaves x 300 of the 480-wide shot outside it, where the
        // test expects page background.
        host.reader.doAction(3, Host.b("view_width", 240, "view_height", Host.H), null);
        shot = host.awaitInk(0, 100);
        Host.png(shot, "resized");
        assertEquals(0xff336699, shot.getPixel(300, 100));
    }

    @Test
    public void finishRestoresOrientationStopsRenderingAndRemovesViews() throws Exception {
        Host host = opened(new Host());
        int orientation = host.activity.getRequestedOrientation();
        host.reader.doAction(22, null, null);
        // Slide view asks the activity for landscape; finish must give back the orientation held
        // before.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
        Thread render = ((LorriLor) host.inner()).pageLoader.thread;
        host.reader.toFinish();
        // The render thread, taken before finish, must end within 5 seconds, and every view must
        // be gone from the root.
        render.join(5000);
        assertFalse(render.isAlive());
        assertEquals(orientation, host.activity.getRequestedOrientation());
        assertEquals(0, host.root.getChildCount());
    }

    @Test
    public void cancelFlagInterruptsOpen() throws Exception {
        String path = new Host().ppt("deck.ppt", null, "A").getPath();
        DisplayConfig config = new DisplayConfig();
        // The flag is set before open, so open must stop with INTERRUPTED; after reset the same
        // codec opens the file.
        config.cancel();
        PPTCodec codec = new PPTCodec(config, new LorriLor());
        assertEquals(ResultCode.INTERRUPTED, codec.open(path));
        config.reset();
        assertEquals(ResultCode.SUCCESS, codec.open(path));
    }

    @Test
    public void loaderRequeuesAPageTheFullQueueRefusedAndOutlivesAThrowingListener() throws Exception {
        PPTCodec codec = new PPTCodec(new DisplayConfig(), new LorriLor());
        codec.open(new Host().ppt("deck.ppt", null, "A", "B").getPath());
        PageLoader loader = new PageLoader(codec);
        // The 21 pages alternate between slide 0 and slide 1 at 72 by 54, and the test expects the
        // 21st to stay UNLOADED after enqueueing.
        PPTPage[] pages = new PPTPage[21];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new PPTPage();
            pages[i].setPageIndex(i % 2);
            pages[i].setSize(72, 54);
            loader.enqueue(pages[i]);
        }
        assertEquals(PageState.UNLOADED, pages[20].getState());
        // Pending pages are dropped, so the run below sees only the two pages enqueued after this.
        loader.cancelPending();
        List<Integer> loaded = new ArrayList<>();
        loader.setListener(new PageLoadListener() {
            public boolean canLoadPage(int index) { return true; }
            public void onPageLoaded(PageRenderer page) {
                loaded.add(((PPTPage) page).getPageIndex());
                // The first load throws from the listener, and the second page must still load, so
                // a failing listener does not end the loop.
                if (loaded.size() == 1) throw new IllegalStateException("listener failed");
            }
            public void onPageFailed(PageRenderer page) { }
            public void onPageSkipped() { }
        });
        loader.enqueue(pages[0]);
        loader.enqueue(pages[1]);
        PPTPage stop = new PPTPage();
        stop.setPageIndex(-1);
        // A page with index -1 goes straight onto the queue behind the two real pages; the loader
        // runs on a plain thread joined for up to 20 seconds.
        loader.queue.offer(stop);
        Thread thread = new Thread(loader);
        thread.start();
        thread.join(20000);
        assertEquals(List.of(0, 1), loaded);
    }

    @Test
    public void cachedPageIsDrawnIntoItsRect() {
        PPTPage page = new PPTPage();
        page.setSize(10, 10);
        // The red bitmap filled here is swapped in before draw is called.
        page.prepareBitmap();
        page.getBitmap().eraseColor(0xFFFF0000);
        page.swapBitmap();
        Bitmap target = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        // The 10 by 10 page scales into the 20 by 20 rect at the lower right: (30, 30) is red, (5,
        // 5) stays transparent, and the canvas matrix is back to identity afterwards.
        page.draw(canvas, new RectF(20, 20, 40, 40));
        assertEquals(0xFFFF0000, target.getPixel(30, 30));
        assertEquals(0, target.getPixel(5, 5));
        assertTrue(canvas.getMatrix().isIdentity());
    }

    @Test
    public void resetAfterOutOfMemoryLetsPageRenderAgain() {
        PPTPage page = new PPTPage();
        page.setSize(10, 10);
        // A second prepareBitmap on a page that already has one answers false; releaseBitmaps
        // clears it, and then prepare succeeds again.
        assertTrue(page.prepareBitmap());
        assertFalse(page.prepareBitmap());
        page.releaseBitmaps();
        assertNull(page.getBitmap());
        assertTrue(page.prepareBitmap());
    }
}
