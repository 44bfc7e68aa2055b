package org.apache.poi.hslf.c;

import com.quaviza.common.ResultCode;
import com.quaviza.engine.DisplayConfig;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.poi.EmptyFileException;
import org.apache.poi.OldFileFormatException;
import org.apache.poi.hslf.exceptions.CorruptPowerPointFileException;
import org.apache.poi.hslf.exceptions.EncryptedPowerPointFileException;
import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.NotOLE2FileException;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Stands in for the document type of the altered ppt engine, which cannot be had: it hands the
 * work to Apache POI's {@link HSLFSlideShow}. POI's failures become the engine's exception types,
 * which PPTCodec sorts into result codes. The display config's cancel flag stops a load.
 */
public final class c {
    private final DisplayConfig config;
    private File file = null;
    private HSLFSlideShow show = null;
    private org.apache.poi.hslf.model.s[] slides = new org.apache.poi.hslf.model.s[0];
    private org.apache.poi.b.a.a.b pageSize = new org.apache.poi.b.a.a.b(0, 0);

    public c(DisplayConfig config) {
        this.config = config;
    }

    /**
     * Opens the file: SUCCESS, ENCRYPTED for a password-protected ppt, FORMAT_07 for an OLE2 file
     * that holds an encrypted OOXML package.
     */
    public ResultCode a(File file) {
        checkQuit();
        this.file = file;
        ResultCode result = open(null);
        checkQuit();
        if (result == ResultCode.SUCCESS) a();
        return result;
    }

    /** Opens the file again with this password; true when it was the right one. */
    public boolean a(String password) {
        try {
            return file != null && open(password) == ResultCode.SUCCESS;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /** Builds the slides and the page size of the open slideshow. */
    public void a() {
        if (show == null) return;
        try {
            Dimension size = show.getPageSize();
            List<HSLFSlide> list = show.getSlides();
            org.apache.poi.hslf.model.s[] built = new org.apache.poi.hslf.model.s[list.size()];
            for (int i = 0; i < built.length; i++) {
                built[i] = new org.apache.poi.hslf.model.s(list.get(i), size);
            }
            pageSize = new org.apache.poi.b.a.a.b(size.width, size.height);
            slides = built;
        } catch (RuntimeException ex) {
            throw new org.apache.poi.hslf.b.d(ex);
        }
    }

    public org.apache.poi.hslf.model.s[] d() {
        return slides;
    }

    public org.apache.poi.b.a.a.b h() {
        return pageSize;
    }

    public void b() {
        if (show != null) {
            try {
                show.close();
            } catch (IOException ex) {
                // The file is only read, so nothing is lost when closing fails.
            }
        }
        show = null;
    }

    /** Raises the cancel flag, so a load that is still running stops. */
    public void c() {
        config.cancel();
    }

    private void checkQuit() {
        if (config.isCancelled()) throw new RuntimeException("ppt interrupt for checkQuit");
    }

    private ResultCode open(String password) {
        POIFSFileSystem fs;
        try {
            fs = new POIFSFileSystem(file, true);
        } catch (NotOLE2FileException | OfficeXmlFileException | EmptyFileException ex) {
            throw new org.apache.poi.hslf.b.c(ex);
        } catch (IOException | RuntimeException ex) {
            throw new org.apache.poi.d.c.r(ex);
        }
        DirectoryNode root = fs.getRoot();
        if (root.hasEntry("EncryptionInfo") || root.hasEntry("EncryptedPackage")) {
            close(fs);
            return ResultCode.FORMAT_07;
        }
        // POI reads the password of an encrypted ppt from this thread-local key.
        Biff8EncryptionKey.setCurrentUserPassword(password);
        try {
            HSLFSlideShow opened = new HSLFSlideShow(fs);
            // Pictures are read lazily and need the key as well, so they are read now.
            opened.getPictureData();
            b();
            show = opened;
            return ResultCode.SUCCESS;
        } catch (EncryptedPowerPointFileException ex) {
            close(fs);
            return ResultCode.ENCRYPTED;
        } catch (OldFileFormatException ex) {
            close(fs);
            throw new org.apache.poi.a_2(ex);
        } catch (CorruptPowerPointFileException ex) {
            close(fs);
            throw new org.apache.poi.hslf.b.a(ex);
        } catch (IOException | RuntimeException ex) {
            close(fs);
            throw new org.apache.poi.hslf.b.b(ex);
        } finally {
            Biff8EncryptionKey.setCurrentUserPassword(null);
        }
    }

    private static void close(POIFSFileSystem fs) {
        try {
            fs.close();
        } catch (IOException ex) {
            // See b().
        }
    }
}
