package jp.norvemex.mobileid.installer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

/**
 * Horizontal list of folders whose central item is the selected one; tells its listener when the
 * central item changes. While touch is not allowed (setAlwaysOverrideTouch(false)) it ignores
 * the user.
 */
@SuppressWarnings("deprecation")
public class HorizontalListView extends Gallery {

    public interface OnCentralItemChangeListener {
        void onCentralItemChange(AdapterView<?> adapterView, View v, int centralIndex, long id);
    }

    private boolean mAlwaysOverrideTouch = true;

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAlwaysOverrideTouch(boolean override) {
        mAlwaysOverrideTouch = override;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !mAlwaysOverrideTouch || super.onTouchEvent(event);
    }

    public void moveToItem(int index) {
        setSelection(index);
    }

    public void OnCentralItemChangeListener(final OnCentralItemChangeListener listener) {
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onCentralItemChange(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
