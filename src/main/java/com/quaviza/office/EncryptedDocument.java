package com.quaviza.office;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;

import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Looks into an OLE2 file with Apache POI: a plain ppt, a password-protected OOXML package, or
 * something else. A protected package stays open, so the password can be checked and the package
 * decrypted into a plain .pptx.
 */
public final class EncryptedDocument {
    private File source = null;
    private POIFSFileSystem fs = null;
    private Decryptor decryptor = null;

    /**
     * -1 not an OLE2 file; 1 it holds a "PowerPoint Document"; 2 it holds an encrypted OOXML
     * package; 3 any other OLE2 file.
     */
    public int checkHeader(File file) {
        // Releases any file opened by an earlier check before this one, so an open package never
        // outlives the next check.
        close();
        source = file;
        try {
            // Opened read-only (second argument true); nothing here writes to the source.
            fs = new POIFSFileSystem(file, true);
        } catch (IOException | RuntimeException ex) {
            // POI's runtime exceptions on malformed data also count as not OLE2; fs stays null, so
            // verifyPassword returns false and decryptTo returns "".
            return -1;
        }
        DirectoryNode root = fs.getRoot();
        // Both streams must be present. Only this result leaves fs open for verifyPassword and
        // decryptTo; every other result closes it first.
        if (root.hasEntry("EncryptionInfo") && root.hasEntry("EncryptedPackage")) return 2;
        int result = root.hasEntry("PowerPoint Document") ? 1 : 3;
        close();
        return result;
    }

    public boolean verifyPassword(String password) {
        // Also false unless the last checkHeader returned 2, since fs is null otherwise.
        if (fs == null || password == null) return false;
        try {
            // The decryptor is made here, once per open file, so decryptTo returns "" until
            // verifyPassword has been called.
            if (decryptor == null) decryptor = Decryptor.getInstance(new EncryptionInfo(fs));
            return decryptor.verifyPassword(password);
        } catch (IOException | GeneralSecurityException | RuntimeException ex) {
            return false;
        }
    }

    /**
     * Writes the decrypted package into dir (the source file's folder when dir is empty) and
     * returns its path; "" when that fails.
     */
    public String decryptTo(String dir) {
        if (fs == null || decryptor == null) return "";
        // getAbsoluteFile first, so a bare name such as "deck.ppt" still has a parent folder.
        File folder = dir == null || dir.isEmpty() ? source.getAbsoluteFile().getParentFile() : new File(dir);
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        // "deck.ppt" becomes "deck_decrypted.pptx"; with no dot, or only a leading one as in
        // ".deck", the whole name is kept.
        File target = new File(folder, (dot > 0 ? name.substring(0, dot) : name) + "_decrypted.pptx");
        try (InputStream in = decryptor.getDataStream(fs)) {
            // If the folder cannot be made, Files.copy throws and "" is returned.
            folder.mkdirs();
            // An earlier output of the same name is overwritten.
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return target.getPath();
        } catch (IOException | GeneralSecurityException | RuntimeException ex) {
            return "";
        }
    }

    public void close() {
        if (fs != null) {
            try {
                fs.close();
            } catch (IOException ex) {
                // The file was only read, so nothing is lost when closing fails.
            }
        }
        // Cleared even when close throws, so the object is ready for the next checkHeader.
        fs = null;
        decryptor = null;
    }
}
