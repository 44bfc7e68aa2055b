/*
 * Tests what TalmeTix settles before any inner reader exists: its answers to queries, its check of
 * the file header against the given extension, and the password and decryption path for protected
 * pptx files. Results come through callback "19", error text through "210" and password checks
 * through "220".
 */
package com.TalmeTix;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.LorriLor.FileTypes;
import com.LorriLor.LorriLor;
import com.quaviza.common.ResultCode;
import com.quaviza.slide.EditorCallback;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issues 2 and 4: what TalmeTix answers itself, its header check and protected pptx files. */
@RunWith(RobolectricTestRunner.class)
public class TalmeTixTest {
    /**
     * Waits for callback "19" and returns its error code.
     */
    private static int code(Host host) throws Exception {
        return host.await("19").getInt("errcode");
    }

    @Test
    public void missingAndEmptyFilesAreNotFound() throws Exception {
        Host host = new Host();
        File empty = new File(host.dir, "empty.ppt");
        empty.createNewFile();
        for (File file : new File[] {new File(host.dir, "none.ppt"), empty}) {
            // Clearing between files makes await see this file's callback, not the previous one.
            host.calls.clear();
            host.open(file, "ppt");
            // A missing file and a zero-length file both report FILE_NOT_FOUND, still with a
            // realtype entry.
            assertEquals(ResultCode.FILE_NOT_FOUND.getCode(), code(host));
            assertTrue(host.await("19").containsKey("realtype"));
        }
    }

    @Test
    public void fileOfNoKnownTypeFailsToOpen() throws Exception {
        Host host = new Host();
        File text = new File(host.dir, "notes.ppt");
        Files.writeString(text.toPath(), "just some plain text, not a presentation");
        host.open(text, "ppt");
        assertTrue(host.await("210").getString("errmsg").contains("notes.ppt"));
        assertEquals(ResultCode.OPEN_FAILED.getCode(), code(host));
        // "210" with the file name must come right before "19" with OPEN_FAILED.
        assertEquals(host.keys().indexOf("210") + 1, host.keys().indexOf("19"));
    }

    @Test
    public void answersBeforeAnyReader() throws Exception {
        Host host = new Host();
        assertEquals("10.0.5.004", host.ask(10000, null).getString("version"));
        assertEquals("TalmeTix", host.ask(10001, null).getString("name"));
        assertTrue(host.ask(312, null).getBoolean("encryptEnabled"));
        assertTrue(host.ask(58, Host.b("extra_scroll_query_support", true)).getBoolean("extra_supported"));
        // With no document open, action 309 still fills validpass, as false.
        Bundle out = host.ask(309, Host.b("pwd", "any"));
        assertTrue(out.containsKey("validpass"));
        assertFalse(out.getBoolean("validpass"));
        // None of these answers may raise a callback.
        assertTrue(host.calls.isEmpty());
    }

    @Test
    public void legacyPptNamedPptxOpensInLorriLor() throws Exception {
        Host host = new Host();
        // An old-format ppt named .pptx: the header wins over the extension, so it opens in
        // LorriLor as ppt.
        host.open(host.ppt("x.pptx", null, "Old deck"), "pptx");
        assertEquals(0, code(host));
        assertEquals("ppt", host.await("19").getString("realtype"));
        assertTrue(host.inner() instanceof LorriLor);
    }

    private static void passwordFlow(Host host, Bundle enc) throws Exception {
        assertEquals(ResultCode.NEED_PASSWORD.getCode(), code(host));
        assertEquals("pptx", host.await("19").getString("realtype"));
        host.calls.clear();
        // A wrong password is answered through "220" as false and leaves no inner reader.
        host.ask(309, Host.b("pwd", "wrong"));
        assertFalse(host.await("220").getBoolean("validpass"));
        assertNull(host.inner());
        host.calls.clear();
        host.ask(309, Host.b("pwd", "validpass"));
        assertTrue(host.await("220").getBoolean("validpass"));
        // The right password leaves a decrypted copy as the first file in libs, which
        // FileTypes.detect classes as 2, and an inner reader that is an EditorCallback. The bundle
        // given to action 316 is then marked enc.
        assertEquals(2, FileTypes.detect(host.libs.listFiles()[0].getPath(), ""));
        assertTrue(host.inner() instanceof EditorCallback);
        assertTrue(enc.getBoolean("enc"));
        assertEquals(ResultCode.SUCCESS.getCode(), code(host));
    }

    @Test
    public void protectedPptxAsksForPasswordThenDecrypts() throws Exception {
        Host host = new Host();
        Bundle enc = new Bundle();
        host.reader.doAction(316, enc, null);
        File locked = host.pptx("x.pptx", "validpass");
        host.open(locked, "pptx");
        passwordFlow(host, enc);
        Host mute = new Host();
        mute.prompt = false;
        // Without prompt support the same file fails as ENCRYPTED, with the reason given in "210".
        mute.open(locked, "pptx");
        assertEquals("ui unsupported to input pwd", mute.await("210").getString("errmsg"));
        assertEquals(ResultCode.ENCRYPTED.getCode(), code(mute));
    }

    @Test
    public void protectedPptxNamedPptFallsBackFromLorriLor() throws Exception {
        Host host = new Host();
        Bundle enc = new Bundle();
        host.reader.doAction(316, enc, null);
        // A protected pptx named .ppt first goes to LorriLor and must still reach the same
        // password flow.
        host.open(host.pptx("x.ppt", "validpass"), "ppt");
        passwordFlow(host, enc);
    }

    @Test
    public void otherOle2FileFailsToOpen() throws Exception {
        Host host = new Host();
        // A workbook named .pptx fails as OPEN_FAILED with a message beginning OFFICE_OTHER_.
        host.open(host.xls("x.pptx"), "pptx");
        assertTrue(host.await("210").getString("errmsg").startsWith("OFFICE_OTHER_"));
        assertEquals(ResultCode.OPEN_FAILED.getCode(), code(host));
    }

    @Test
    public void finishDuringHeaderCheckReportsNothing() throws Exception {
        Host host = new Host();
        File file = host.ppt("x.pptx", null, "Old deck");
        host.reader.openBook(file.getPath(), "pptx");
        // Finish right after openBook, while the header check runs, must drop its result: after a
        // second nothing is recorded and no inner reader exists.
        host.reader.toFinish();
        Host.idle(1000);
        assertTrue(host.calls.isEmpty());
        assertNull(host.inner());
    }
}
