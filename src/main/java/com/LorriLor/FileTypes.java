package com.LorriLor;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import org.apache.poi.poifs.filesystem.FileMagic;

/**
 * Tells the file types apart by their first bytes: 1 an OLE2 file (a ppt, or an encrypted
 * package), 2 a zip that holds a presentation (a pptx), 0 anything else. Types 3 and 4 are an
 * encrypted ppt and an encrypted pptx, set by the readers once they know.
 */
public final class FileTypes {
    private FileTypes() {
    }

    /** The libs directory is not needed to tell these types apart. */
    public static int detect(String path, String libsDir) {
        File file = new File(path);
        try {
            FileMagic magic = FileMagic.valueOf(file);
            // An OLE2 file gets 1 without looking inside. That is why an encrypted package also
            // gets 1.
            if (magic == FileMagic.OLE2) return 1;
            if (magic == FileMagic.OOXML) {
                try (ZipFile zip = new ZipFile(file)) {
                    // A zip without this entry falls through to 0.
                    if (zip.getEntry("ppt/presentation.xml") != null) return 2;
                }
            }
        } catch (IOException ex) {
            // An unreadable file is of no known type.
        }
        // A missing file, an unreadable file and any other magic all give 0.
        return 0;
    }

    public static String getTypeName(int type) {
        if (type == 1 || type == 3) return "ppt";
        if (type == 2 || type == 4) return "pptx";
        // Any type other than 1 to 4 has the empty name.
        return "";
    }
}
