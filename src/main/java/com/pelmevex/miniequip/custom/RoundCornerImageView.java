/*
 * Draws the image's bitmap as a circle in the view's top-left square and can spin the view
 * endlessly. onDraw takes a bitmap from a BitmapDrawable, or paints one from a ColorDrawable. It
 * caches a shader for that bitmap and stretches it onto a square as wide as the shorter side;
 * other drawables fall back to normal drawing. startAnimation creates or resumes a rotation
 * animator that takes 4 seconds per turn, and stopAnimation pauses it.
 */
package com.pelmevex.miniequip.custom;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

public class RoundCornerImageView extends AppCompatImageView {

    private Bitmap mRawBitmap;

    private BitmapShader mShader;

    private Paint mPaintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Matrix mMatrix = new Matrix();

    private ObjectAnimator animator;

    private boolean rounding = false;

    private float endValue;

    /**
     * Lets the animator's update listener reach this view, since inside the listener `this` names
     * the listener.
     */
    private RoundCornerImageView self;

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        self = this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = getBitmap(getDrawable());
        if (null != bitmap) {
            // The shorter side sets both the scaled bitmap size and the circle's diameter.
            int minSize = Math.min(getWidth(),getHeight());
            //传递bitmap求shader
            if (null == mShader || !bitmap.equals(mRawBitmap)) {
                mRawBitmap = bitmap;
                mShader = new BitmapShader(mRawBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            }

            //两个参数分别是x轴的缩放 y轴的缩放 公式=控件尺寸/图片尺寸
            if (null != mShader) {
                // Each axis is scaled on its own, so aspect is not kept: a 200x100 bitmap in a 150
                // px square is scaled by 0.75 and 1.5.
                mMatrix.setScale(1f*minSize / bitmap.getWidth(), 1f*minSize / bitmap.getHeight());
                mShader.setLocalMatrix(mMatrix);
            }

            mPaintBitmap.setShader(mShader);
            //绘制园型位置
            canvas.drawCircle(minSize / 2f, minSize / 2f, minSize / 2f, mPaintBitmap);
        } else {
            super.onDraw(canvas);
        }
    }

    //得到bitmap
    private Bitmap getBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof ColorDrawable) {
            // A ColorDrawable gets a new bitmap of its bounds' size, filled with its colour, on
            // each call.
            Rect rect = drawable.getBounds();
            int width = rect.right - rect.left;
            int height = rect.bottom - rect.top;
            int color = ((ColorDrawable) drawable).getColor();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawARGB(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
            return bitmap;
        }
        return null;
    }

    /**
     * A second or later call resumes the paused animator instead of building another.
     */
    public void startAnimation() {
        if (animator != null) {
            rounding = true;
            animator.resume();
        } else {
            // Rotates from 0 to 360 degrees every 4000 ms, linearly and without end.
            animator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(4000);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // While not spinning, each update shifts the animator's range to start from
                    // the last recorded angle, wrapped below 360 (370 becomes 10), so the next
                    // turn carries on from there.
                    if (!rounding) {
                        if (endValue > 360) {
                            endValue = endValue - 360;
                        }
                        animator.setFloatValues(endValue, endValue + 360);
                    } else {
                        // While spinning, the view is set to the angle recorded on the previous
                        // update, then the current animated value is stored in endValue.
                        self.setRotation(endValue);
                        endValue = (float) animation.getAnimatedValue();
                    }
                }
            });
            animator.start();
            rounding = true;
        }
    }

    /**
     * Must follow a startAnimation call, since animator is created there.
     */
    public void stopAnimation() {
        rounding = false;
        animator.pause();
    }

    public boolean isRounding() {
        return rounding;
    }
}
