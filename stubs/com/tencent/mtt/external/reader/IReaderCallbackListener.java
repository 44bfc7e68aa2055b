// Stand-in for the host program's callback interface: the host implements it and hands it to the
// reader through IReader.setListener. Only the methods the readers call are declared.
package com.tencent.mtt.external.reader;

public interface IReaderCallbackListener {
    void callbackAction(int actionCode, Object inputParams, Object outputParams);

    void onScrollBegin(float offset);

    void onScroll(float offset);

    void onScrollEnd(float offset);

    void onSingleTap(int x, int y);

    void onScaleBegin(float scale);

    void onScaleEnd(float scale);
}
