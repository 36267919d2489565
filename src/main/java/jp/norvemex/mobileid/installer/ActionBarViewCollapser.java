package jp.norvemex.mobileid.installer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The FrameLayout the home screen's layout factory builds for the action bar's framed views. */
public class ActionBarViewCollapser extends FrameLayout {
    public ActionBarViewCollapser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
