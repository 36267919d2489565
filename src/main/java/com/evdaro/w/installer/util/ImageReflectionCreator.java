/*
 * Replaces an ImageView's bitmap with a taller copy that shows a mirrored reflection fading out
 * below the image, optionally after first framing it with a thin semi-transparent white border and
 * a dark overlay. run picks the path from mDrawHalo. The halo path puts its framed bitmap on the
 * view and then calls drawReflection, which reads the view's drawable again, so the reflection is
 * taken from the framed image. Because it changes the view, it has to run on the thread that owns
 * the view.
 */
package com.evdaro.w.installer.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.R;

public class ImageReflectionCreator implements Runnable {
    private Logger log = Logger.getLogger(ImageReflectionCreator.class);
    ImageView mView;
    /**
     * Always true here, so the reflection block in drawReflection is always drawn.
     */
    boolean mDrawReflection = true;
    boolean mCurrent;
    boolean mDrawHalo;

    /**
     * Leaves mDrawHalo false, so run only adds the reflection.
     */
    public ImageReflectionCreator(ImageView view) {
        mView = view;

    }

    /**
     * Always turns on the halo; currentPack only decides whether the dark overlay is added.
     */
    public ImageReflectionCreator(ImageView view, boolean currentPack) {
        mView = view;
        mCurrent = currentPack;
        mDrawHalo = true;
    }
    public ImageReflectionCreator(boolean drawHalo,ImageView view) {
        mView = view;
        mDrawHalo = drawHalo;
    }

    @Override
    public void run() {
        if(mDrawHalo){
            drawHaloAndReflection();
        }else{
            drawReflection();
        }
    }

    private void drawReflection() {
        // Assumes the view holds a BitmapDrawable; if its bitmap is null, the default icon
        // resource is loaded and read instead.
        Bitmap originalImage = ((BitmapDrawable) mView.getDrawable()).getBitmap();
        if(originalImage == null){
            mView.setImageResource(R.drawable.ic_default);            
            originalImage = ((BitmapDrawable) mView.getDrawable()).getBitmap();
        }
        int width = originalImage.getWidth();
        int height = originalImage.getHeight();
        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);
        // Takes the bottom half of the image, flipped vertically; for a height of 100 that is rows
        // 50 to 99, upside down.
        Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, originalImage.getHeight() / 2, originalImage.getWidth(), originalImage.getHeight() / 2, matrix, false);

        // Adds a 4-pixel gap plus a third of the height for the reflection; for a height of 100
        // the result is 137 tall, so only 33 of the 50 flipped rows fit.
        Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height
                + height / 3 + 4), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmapWithReflection);
        canvas.drawBitmap(originalImage, 0, 0, null);
        Paint deafaultPaint = new Paint();
        // A fresh ARGB_8888 bitmap starts transparent and this paint is fully transparent, so the
        // gap rows stay clear.
        deafaultPaint.setARGB(0, 0, 0, 0);

        canvas.drawRect(0, height, width, height + 4, deafaultPaint);

        if(mDrawReflection){
            canvas.drawBitmap(reflectionImage, 0, height + 4, null);
    
            Paint paint = new Paint();
            // The alpha runs from 0x70 at the top of the reflection to 0 at the bottom edge; with
            // DST_IN the reflection pixels keep only that alpha, which makes them fade out.
            LinearGradient shader = new LinearGradient(0, height + 4, 0,
                    bitmapWithReflection.getHeight(), 0x70ffffff, 0x00ffffff,
                    Shader.TileMode.CLAMP);
    
            paint.setShader(shader);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    
            canvas.drawRect(0, height + 4, width, bitmapWithReflection.getHeight() + 1, paint);
        }

        mView.setImageBitmap(bitmapWithReflection);
        // The drawable now wraps the new bitmap; anti-aliasing is turned on for when it is scaled.
        BitmapDrawable thumbDrawable = ((BitmapDrawable) mView.getDrawable());
        if (thumbDrawable != null) {
            thumbDrawable.setAntiAlias(true);
        }else{
            log.e("Error decoding icon");
        }
    }

	private void drawHaloAndReflection() {
        Bitmap originalImage = ((BitmapDrawable) mView.getDrawable()).getBitmap();
        if(originalImage == null){
            mView.setImageResource(R.drawable.ic_default);            
            originalImage = ((BitmapDrawable) mView.getDrawable()).getBitmap();
        }
	    final int gap = 4;
        int oHeight = originalImage.getHeight();
        // Adds 2 pixels on each side so the border lines sit outside the image drawn at (2,2).
        int width = originalImage.getWidth()+gap;
        int height = oHeight+gap;
   	    Bitmap bHaloed = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bHaloed);

           Paint p = new Paint();
           p.setAntiAlias(true);
           p.setColor(0x55FFFFFF);
           // semi-transparent white border around the image
           canvas.drawLines(new float[] {0,0, 0,height, 1,height, width,height, width,height-1, width, 0, width-1, 0, 1, 0, }, p);
           
           canvas.drawBitmap(originalImage, 2, 2, null);
          
          if(mCurrent ){
              //Overlay the current pack with semi-transparent black
              Paint d = new Paint();
              d.setAntiAlias(true);
              d.setColor(0x99000000);
              // Covers only the image area inside the 2-pixel margin, leaving the border undimmed.
              canvas.drawRect(2, 2, width-2,height-2, d);
          }
          
          mView.setImageBitmap(bHaloed);
          
          // Must come after setImageBitmap, since drawReflection reads the view's current
          // drawable.
          drawReflection();
    }
}
