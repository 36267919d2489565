package jp.norvemex.mobileid.installer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** Pages of views of which one, the current screen, is shown; scrollLeft/Right change pages. */
public class Workspace extends FrameLayout {

    public interface OnScreenChangeListener {
        void onScreenChanging(View newScreen, int newScreenIndex);

        void onScreenChanged(View newScreen, int newScreenIndex);
    }

    private int mCurrentScreen;
    private OnScreenChangeListener mListener;

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentScreen(int screen) {
        mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        if (mListener != null) {
            mListener.onScreenChanging(getChildAt(mCurrentScreen), mCurrentScreen);
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == mCurrentScreen ? View.VISIBLE : View.GONE);
        }
        if (mListener != null) {
            mListener.onScreenChanged(getChildAt(mCurrentScreen), mCurrentScreen);
        }
    }

    public void setOnScreenChangeListener(OnScreenChangeListener listener, boolean notifyImmediately) {
        mListener = listener;
        if (mListener != null && notifyImmediately) {
            mListener.onScreenChanged(getChildAt(mCurrentScreen), mCurrentScreen);
        }
    }

    public void scrollLeft() {
        if (mCurrentScreen > 0) {
            setCurrentScreen(mCurrentScreen - 1);
        }
    }

    public void scrollRight() {
        if (mCurrentScreen < getChildCount() - 1) {
            setCurrentScreen(mCurrentScreen + 1);
        }
    }
}
