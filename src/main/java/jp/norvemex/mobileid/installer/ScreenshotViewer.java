/*
 * Shows a full-screen pager of screenshots whose URLs arrive in the launching Intent. One page per
 * URL goes into a Workspace, and each image loads through DataServerFactory with a callback that
 * hides the page's progress view. Left and right arrow images scroll the Workspace, and they fade
 * in or out on each screen change to match whether a screen lies in that direction. mInTransition
 * holds the fade animations now running, which onScreenChanged checks so that a fade-in already
 * under way is not restarted.
 */
package jp.norvemex.mobileid.installer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mobileid.installer.interfaces.DataServerFactory;
import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.installer.widget.Workspace;

public class ScreenshotViewer extends ChameleonActivity {

    public static final String EXTRAS_URLS = "URLS";
    public static final String EXTRAS_INDX = "INDX";
    /**
     * Index of the screen shown; it is set from EXTRAS_INDX and then on every screen change.
     */
    int mIndx = 0;

    List<String> mUrl;

    Workspace mWorkspace;
    ImageView mNav_left;
    ImageView mNav_right;

    /**
     * Page count, fixed once the pages are added; onScreenChanged uses it to detect the last
     * screen.
     */
    int mChildCnt;

    Animation mFadeOutLeft;
    Animation mFadeOutRight;
    Animation mFadeInLeft;
    Animation mFadeInRight;

    List<Animation> mInTransition = new ArrayList<Animation>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screenshot_viewer);
        
        mWorkspace = (Workspace)findViewById(R.id.workspace);
        mNav_left = (ImageView)findViewById(R.id.nav_left);
        mNav_right = (ImageView)findViewById(R.id.nav_right);
        
        mFadeOutLeft = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        mFadeOutRight = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        mFadeOutLeft.setAnimationListener(new ViewAnimationListener(mNav_left, View.INVISIBLE));
        mFadeOutRight.setAnimationListener(new ViewAnimationListener(mNav_right, View.INVISIBLE));

        mFadeInLeft = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mFadeInRight = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        mFadeInLeft.setAnimationListener(new ViewAnimationListener(mNav_left, View.VISIBLE));
        mFadeInRight.setAnimationListener(new ViewAnimationListener(mNav_right, View.VISIBLE));

        // A null URL list leaves the Workspace empty and the arrows without click handlers.
        mUrl = (List<String>) getIntent().getExtras().get(EXTRAS_URLS);
        if (mUrl != null) {
            
            mNav_right.setOnClickListener(mRight);
            mNav_left.setOnClickListener(mLeft);

            for (final String url : mUrl) {
                final View view = LayoutInflater.from(this).inflate(R.layout.screenshot, null);
                final ImageView img = (ImageView)view.findViewById(R.id.screen);

                // Handed to loadImgToView with this page's ImageView; when run, it hides this
                // page's progress view and redraws the image.
                final Runnable task = new Runnable() {

                    @Override
                    public void run() {
                        View progress = view.findViewById(R.id.img_progress);
                        progress.setVisibility(View.INVISIBLE);
                        img.invalidate();
                    }
                };

                DataServerFactory.getInstance(this).loadImgToView(img, url, task);

                mWorkspace.addView(view);
            }
            mChildCnt = mWorkspace.getChildCount();

            // getInt returns 0 when EXTRAS_INDX is absent, so the viewer opens on the first
            // screenshot.
            mIndx = getIntent().getExtras().getInt(EXTRAS_INDX);
            mWorkspace.setCurrentScreen(mIndx);

            mWorkspace.setOnScreenChangeListener(mScreenListener, true);
        }
        
        Util.setActionBarTitleToDefaultTypeface(this);
    }

    /**
     * Sets the target visibility only when the animation ends, so during a fade the view keeps its
     * old visibility. The animation is listed in mInTransition from its start to its end.
     */
    private class ViewAnimationListener implements Animation.AnimationListener {
    	
    	View v;
    	int visibility;
    	ViewAnimationListener (View v, int visibility){
    		this.v = v;
    		this.visibility = visibility;
    	}

        @Override
        public void onAnimationEnd(Animation animation) {
            v.setVisibility( visibility );
            mInTransition.remove(animation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            mInTransition.add(animation);
        }

    }

    Workspace.OnScreenChangeListener mScreenListener = new Workspace.OnScreenChangeListener() {

        @Override
        public void onScreenChanging(View view, int newScreen) {
        }

        @Override
        public void onScreenChanged(View view, int newScreen) {

            mIndx = newScreen;

            // With a single page neither arrow changes. Example: with 3 pages, reaching screen 2
            // (the last) fades the right arrow out and the left one in, and reaching screen 1
            // fades in whichever arrow is hidden.
            if (mChildCnt > 1) {
                if (mIndx==0) {
                    if (mNav_right.getVisibility()!=View.VISIBLE) {
                        // During a fade-in the arrow still reads as not VISIBLE until
                        // onAnimationEnd, so without this check a second screen change would
                        // restart the same fade.
                        if (!mInTransition.contains(mFadeInRight)) {
                            mNav_right.startAnimation(mFadeInRight);
                        }
                    }
                    if (mNav_left.getVisibility()==View.VISIBLE) {
                        mNav_left.startAnimation(mFadeOutLeft);
                    }
                } else if (mIndx== (mChildCnt-1)) {
                    if (mNav_right.getVisibility()==View.VISIBLE) {
                        mNav_right.startAnimation(mFadeOutRight);
                    }
                    if (mNav_left.getVisibility()!=View.VISIBLE) {
                        if (!mInTransition.contains(mFadeInLeft)) {
                            mNav_left.startAnimation(mFadeInLeft);
                        }
                    }                    
                } else {
                    if (mNav_right.getVisibility()!=View.VISIBLE) {
                        if (!mInTransition.contains(mFadeInRight)) {
                            mNav_right.startAnimation(mFadeInRight);
                        }
                    }
                    if (mNav_left.getVisibility()!=View.VISIBLE) {
                        if (!mInTransition.contains(mFadeInLeft)) {
                            mNav_left.startAnimation(mFadeInLeft);
                        }
                    }                    
                }                
            }
        }
    };

    View.OnClickListener mLeft = new View.OnClickListener() {
        @Override
        public void onClick(View clicked) {
            mWorkspace.scrollLeft();
        }
    };
    
    View.OnClickListener mRight = new View.OnClickListener() {
        @Override
        public void onClick(View clicked) {
            mWorkspace.scrollRight();
        }
    };
}
