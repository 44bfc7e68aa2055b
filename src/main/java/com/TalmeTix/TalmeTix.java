/*
 * Receives host calls before the concrete reader exists. While innerReader is null, doAction
 * stores options 3, 7, 15, 31, 58 and 316 and answers a few queries. openBook then detects the
 * type and opens the pptx reader, opens LorriLor, or first runs a header check through taskRunner.
 * Header and password tasks report back through callbacks that call openWithLorriLor or openPptx.
 * Once innerReader is set, actions and listener changes are forwarded to it.
 */
package com.TalmeTix;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.LorriLor.FileTypes;
import com.LorriLor.LorriLor;
import com.quaviza.office.EncryptedDocument;
import com.quaviza.slide.EditorCallback;
import com.quaviza.common.ResultCode;
import com.quaviza.task.TaskCallback;
import com.quaviza.task.TaskRunner;
import com.quaviza.util.PathUtil;
import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;

import dalvik.system.DexClassLoader;

import java.io.File;

/**
 * Front reader that stores options until the real reader is picked. The file type and header
 * decide between LorriLor, the encrypted pptx path, and EditorCallback.
 */
public class TalmeTix implements IReader
{
    /**
     * Null until openWithLorriLor or openPptx picks a reader; while it is null, doAction keeps
     * options in the fields below instead of forwarding them.
     */
    IReader innerReader = null;
    IReaderCallbackListener listener = null;
    private View rootView = null;
    private String libsPath = "";
    String libsDir = "";
    Activity activity = null;
    private Object option3 = null;
    String bookPath = "";
    private TaskRunner taskRunner = null;
    /**
     * Set only by the header check for an encrypted file; action 309 checks a password only when
     * this is present.
     */
    EncryptedDocument docHelper = null;
    private Object option7 = null;
    private Object option58 = null;
    private Object option15 = null;
    /**
     * 解密参数
     */
    private Object encryptParams = null;
    private Object option31 = null;
    /**
     * Starts at 1, is replaced by FileTypes.detect in openBook, and is forced to 4 for an
     * encrypted header or a failed LorriLor open.
     */
    int fileType = 1;

    public TalmeTix()
    {
        taskRunner = new TaskRunner();
    }

    /**
     * Sends the result through action 19, with the code as the third argument and the current
     * fileType's name under realtype; nothing is sent without a listener.
     */
    final void sendCallback(ResultCode errorCode)
    {
        if (listener != null)
        {
            Bundle bundle = errorCode.toBundle();
            bundle.putString("realtype", FileTypes.getTypeName(fileType));
            listener.callbackAction(19, bundle, errorCode.getCode());
        }
    }

    /**
     * The fallback holds this reader so a LorriLor error can start a new header check. The stored
     * options are replayed in the order 3, 7, 58, 15 after the views and listener are set, so the
     * new reader gets what the host sent before the open.
     */
    final void openWithLorriLor()
    {
        ErrorFallbackCallback fallback = new ErrorFallbackCallback(this);
        innerReader = new LorriLor(fallback);
        ((LorriLor)innerReader).fileType = fileType;
        innerReader.setLibsPath(libsPath, libsDir);
        innerReader.setActivity(activity);
        innerReader.setListener(listener);
        innerReader.setRootView(rootView);
        innerReader.doAction(3, option3, null);
        innerReader.doAction(7, option7, null);
        innerReader.doAction(58, option58, null);
        innerReader.doAction(15, option15, null);
        innerReader.openBook(bookPath, "ppt");
    }

    /**
     * cb is attached to the task as its callback and may be null, as it is from the error
     * fallback.
     */
    final void checkFileHeader(TaskCallback cb, String filePath)
    {
        FileHeaderCheckTask checker = new FileHeaderCheckTask(this);
        checker.filePath = filePath;
        checker.callback = cb;
        taskRunner.submit(checker);
    }

    /**
     * Action 210 carries the text description, while sendCallback's action 19 carries the code;
     * failure paths call both.
     */
    final void reportError(ResultCode errorCode, String description)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("errcode", errorCode.getCode());
        bundle.putString("errmsg", description);
        if (listener != null)
        {
            listener.callbackAction(210, bundle, null);
        }
    }

    /**
     * Used for type 2 files with an empty path, so bookPath is opened, and after a password check
     * with the decrypted path. Besides the four shared options it replays 316 and 31; when the 316
     * options are a Bundle, enc records whether the file is a decrypted copy.
     */
    final void openPptx(String filePath, boolean isDecrypted)
    {
        innerReader = new EditorCallback();
        ((EditorCallback)innerReader).fileType = fileType;
        innerReader.setLibsPath(libsPath, libsDir);
        innerReader.setActivity(activity);
        innerReader.setListener(listener);
        innerReader.setRootView(rootView);
        innerReader.doAction(3, option3, null);
        innerReader.doAction(7, option7, null);
        innerReader.doAction(58, option58, null);
        innerReader.doAction(15, option15, null);
        if ((encryptParams != null) && ((encryptParams instanceof Bundle)))
        {
            Bundle encryptBundle = (Bundle)encryptParams;
            encryptBundle.putBoolean("enc", isDecrypted);
        }
        innerReader.doAction(316, encryptParams, null);
        innerReader.doAction(31, option31, null);
        if (TextUtils.isEmpty(filePath)) {
            filePath = bookPath;
        }
        innerReader.openBook(filePath, "pptx");
    }

    public void addPlugin(DexClassLoader dexClassLoader, String pluginPath)
    {
    }

    @Override
    public void doAction(int actionCode, Object inputParams, Object outputParams)
    {
        // Becomes true only when a password arrives before a header check has stored docHelper.
        boolean passwordNotChecked = false;
        if (innerReader != null)
        {
            // Once a reader exists, every code goes to it, so options sent after opening reach the
            // real reader.
            innerReader.doAction(actionCode, inputParams, outputParams);
            return;
        }
        switch (actionCode)
        {
            case 3:
            {
                option3 = inputParams;
                return;
            }
            case 7:
            {
                option7 = inputParams;
                return;
            }
            case 15:
            {
                option15 = inputParams;
                return;
            }
            case 31:
            {
                option31 = inputParams;
                return;
            }
            case 58:
            {
                if ((inputParams != null) && ((inputParams instanceof Bundle)))
                {
                    Bundle inputBundle = (Bundle)inputParams;
                    // A scroll-support query with an output Bundle is answered at once with
                    // extra_supported and is not stored; without an output Bundle, the input is
                    // stored as option58 as usual.
                    boolean scrollQuery = inputBundle.getBoolean("extra_scroll_query_support");
                    if ((scrollQuery) && (outputParams != null) && ((outputParams instanceof Bundle)))
                    {
                        Bundle outputBundle = (Bundle)outputParams;
                        outputBundle.putBoolean("extra_supported", true);
                        return;
                    }
                }
                option58 = inputParams;
                return;
            }
            case 309:
            {
                if ((inputParams != null) && ((inputParams instanceof Bundle)))
                {
                    Bundle passwordBundle = (Bundle)inputParams;
                    String inputPassword = passwordBundle.getString("pwd");
                    // With no docHelper, the output reports validpass false at once; otherwise the
                    // answer comes later through PasswordCallback and action 220.
                    passwordNotChecked = true;
                    if (docHelper != null)
                    {
                        passwordNotChecked = false;
                        PasswordCallback pwdCallback = new PasswordCallback(this);
                        PasswordCheckTask pwdChecker = new PasswordCheckTask(this);
                        pwdChecker.password = inputPassword;
                        pwdChecker.callback = pwdCallback;
                        taskRunner.submit(pwdChecker);
                    }
                    if ((outputParams != null) && ((outputParams instanceof Bundle)))
                    {
                        Bundle feedbackBundle = (Bundle)outputParams;
                        if (passwordNotChecked)
                        {
                            feedbackBundle.putBoolean("validpass", false);
                            return;
                        }
                    }
                }
                return;
            }
            case 312:
            {
                if ((outputParams != null) && ((outputParams instanceof Bundle)))
                {
                    Bundle capabilityBundle = (Bundle)outputParams;
                    capabilityBundle.putBoolean("encryptEnabled", true);
                    return;
                }
                return;
            }
            case 316:
            {
                encryptParams = inputParams;
                return;
            }
            // Version and name queries are answered only into an output Bundle; codes not listed
            // here are ignored.
            case 10000:
            {
                if ((outputParams != null) && ((outputParams instanceof Bundle)))
                {
                    Bundle bundle = (Bundle)outputParams;
                    bundle.putString("version", "10.0.5.004");
                    return;
                }
                return;
            }
            case 10001:
            {
                if ((outputParams != null) && ((outputParams instanceof Bundle)))
                {
                    Bundle bundle = (Bundle)outputParams;
                    bundle.putString("name", "TalmeTix");
                    return;
                }
                return;
            }
        }
    }

    public String getVersion()
    {
        return null;
    }

    @Override
    public boolean isDocumentTop()
    {
        // Returns false until a reader has been picked.
        if (innerReader != null)
        {
            return innerReader.isDocumentTop();
        }
        return false;
    }

    @Override
    public void openBook(String filePath, String fileExtension)
    {
        bookPath = filePath;
        File file = new File(bookPath);
        // Missing or empty files stop here with FILE_NOT_FOUND, before any type detection.
        if (!file.exists() || (file.length() <= 0L))
        {
            sendCallback(ResultCode.FILE_NOT_FOUND);
            return;
        }
        FileCheckCallback fileChecker = new FileCheckCallback(this);
        try
        {
            // Any throwable from detection or opening is caught below and reported as OPEN_FAILED,
            // but only when a listener is set.
            fileType = FileTypes.detect(filePath, libsDir);
            switch (fileType)
            {
                case 2:
                {
                    openPptx("", false);
                    return;
                }
                case 1:
                {
                    // A type-1 file with a pptx extension may be encrypted, so its header is
                    // checked before it falls back to LorriLor.
                    boolean isLegacyPptx = fileExtension.equalsIgnoreCase("pptx");
                    if (isLegacyPptx)
                    {
                        checkFileHeader(fileChecker, filePath);
                        return;
                    }
                    openWithLorriLor();
                    return;
                }
                default:
                {
                    // Unknown types are reported only when a listener is set; otherwise the call
                    // ends silently.
                    if (listener != null)
                    {
                        reportError(ResultCode.OPEN_FAILED, "open:" + PathUtil.describe(filePath));
                        sendCallback(ResultCode.OPEN_FAILED);
                    }
                    return;
                }
            }
        }
        catch (Throwable throwable)
        {
            if (listener == null)
                return;
            reportError(ResultCode.OPEN_FAILED, "open:" + PathUtil.describe(filePath));
            sendCallback(ResultCode.OPEN_FAILED);
            return;
        }
    }

    /**
     * libsDir is passed to FileTypes.detect and is also the directory that PasswordCheckTask
     * decrypts into.
     */
    @Override
    public void setLibsPath(String libPath, String dataPath)
    {
        libsPath = libPath;
        libsDir = dataPath;
    }

    @Override
    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public void setListener(IReaderCallbackListener callback)
    {
        listener = callback;
        // Keeps an already opened reader in step with the new listener.
        if (innerReader != null)
        {
            innerReader.setListener(callback);
        }
    }

    public void setNightMode(boolean nightMode)
    {
    }

    @Override
    public void setRootView(View rootView)
    {
        this.rootView = rootView;
    }

    public void setMainView(View view)
    {
    }

    @Override
    public void toFinish()
    {
        // Clearing activity first makes a later ErrorFallbackCallback return without starting a
        // new header check.
        listener = null;
        activity = null;
        rootView = null;
        if (docHelper != null)
        {
            docHelper.close();
        }
        // taskRunner is created only in the constructor, so after this a finished reader has no
        // runner for header or password checks.
        taskRunner.shutdown();
        if (innerReader != null)
        {
            innerReader.toFinish();
        }
        innerReader = null;
    }
}
