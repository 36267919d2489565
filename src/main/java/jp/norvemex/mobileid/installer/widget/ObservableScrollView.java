package jp.norvemex.mobileid.installer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** ScrollView that tells its Callbacks when it scrolls. */
public class ObservableScrollView extends ScrollView {

    public interface Callbacks {
        void onScrollChanged();
    }

    private Callbacks mCallbacks;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mCallbacks != null) {
            mCallbacks.onScrollChanged();
        }
    }

    public void setCallbacks(Callbacks listener) {
        mCallbacks = listener;
    }
}
