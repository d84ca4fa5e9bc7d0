// Stand-in for the picture-book viewer SDK's BookViewerCallback (cn.quanozo, not served): what the
// viewer tells the app. The members are those the app's callbacks implement.
package cn.quanozo;

import android.view.View;
import android.view.ViewGroup;

public interface BookViewerCallback {

    /** Builds the controls over the book inside parent; the view returned is the HUD. */
    View getHudView(ViewGroup parent);

    void isViewerReady(boolean ready);

    void onBookDownloadFinish();

    void onBookDownloadProgress(float progress);

    void onBookEnd();

    void onClassModeEnd();

    void onClassModeResult(String[] results);

    void onControllDeaconPlay();

    default void onMemoryOverflow() {
    }

    void onPageStateNotice(int currentPage, int infoType);

    void onStateCodeNotice(int state);

    void onSubtitleDeacon(String pcmPath);

    void onSubtitleSelect(Object[] textArray);

    void onSubtitleSplit(int id, int size, Object[] textArray, String pcmPath);

    void onTipsEnable(boolean enable);

    void onTipsShow(boolean show);

    void onViewerNotice(int code);

    void onViewerReadPermissionNotice(int code, String message);
}
