// Stand-in for the host program's reader interface: the host hands this type in when it loads the
// plug-in. Only the methods the readers implement are declared.
package com.tencent.mtt.external.reader;

import android.app.Activity;
import android.view.View;

public interface IReader {
    void doAction(int actionCode, Object inputParams, Object outputParams);

    boolean isDocumentTop();

    void openBook(String filePath, String fileExtension);

    void setLibsPath(String libPath, String dataPath);

    void setActivity(Activity activity);

    void setListener(IReaderCallbackListener listener);

    void setRootView(View rootView);

    void toFinish();
}
