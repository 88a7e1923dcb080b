/*
 * Draws a dial gauge: a 240-degree gradient band over the top of the view, tick marks, scale
 * labels from 0.0 to 1500, a triangular pointer, a hub, the numeric value and a μSv/h unit, then
 * the layout's children. onMeasure must run first, because it sets the center, the height and
 * every size that draw uses. setReferValue keeps the raw value for the readout and turns a third
 * of it into a pointer angle. It then moves currentRotateAngle toward that angle on a background
 * thread that requests redraws. A shared move counter stops an older animation when a new value
 * arrives.
 */
package com.pelmevex.miniequip.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Locale;

public class SpecialInstrumentBoard extends FrameLayout
{
    /**
     * Paints the colored band. Its stroke width is the band thickness used to place the ticks,
     * labels, pointer and value text.
     */
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int width;
    private int height;
    /**
     * Used as both X and Y of the dial center, which sits half a width down from the top. Set in
     * onMeasure.
     */
    private int CENTER_X;//圆心X
    /**
     * SweepGradient with null positions spaces these six colors evenly around the full 360
     * degrees, 72 degrees apart. Over the 240-degree band they run cyan, green, yellow, then red
     * for the last stretch.
     */
    private final int[] mColors = new int[]{
            Color.CYAN,
            Color.GREEN,
            Color.YELLOW,
            Color.RED,
            Color.RED,
            Color.RED
    };

    private Paint paintGap1 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintGap2 = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintPoint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintValue = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintUnit = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintGray = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Scale labels. Index 0 goes at the clockwise end of the band and index 10 at its start, 24
     * degrees apart.
     */
    private final static String[] text = {"1500","1350","1200","1050","900","750","600","450","300","150","0.0"};
    public SpecialInstrumentBoard(Context context)
    {
        super(context);
        init();
    }

    public SpecialInstrumentBoard(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SpecialInstrumentBoard(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Target pointer angle in degrees: 0 at the 0.0 label and 240 at the 1500 label.
     * currentRotateAngle is the angle drawn now and steps toward it.
     */
    private float totalRotateAngle = 0;
    private float currentRotateAngle = 0;


    @SuppressLint("DrawAllocation")
    @Override
    public void draw(Canvas canvas)
    {
        // Turns anti-aliasing and bitmap filtering on for everything drawn on this canvas,
        // children included.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        // Pulls the arc in by half the stroke so the band's outer edge touches the view edge.
        float radius = CENTER_X - mPaint.getStrokeWidth() * 0.5f;
        //绘制弧度
        canvas.save();
        canvas.translate(CENTER_X, CENTER_X);
        // Canvas angles grow clockwise from 3 o'clock. After this rotation the arc starts at 150
        // degrees (lower left), sweeps over the top and ends at 30 degrees (lower right), leaving
        // a 120-degree gap at the bottom. The gradient starts at the same place because it is
        // centered on the translated, rotated origin.
        canvas.rotate(150);//此变量控制颜色变量的位置
        canvas.drawArc(new RectF(-radius, -radius, radius, radius), 0, 240, false, mPaint);
        canvas.restore();
        // Ticks run from the band's inner edge to the view edge. Each is drawn at 3 o'clock and
        // then rotated into place.
        int tickStartX = (int) (CENTER_X*2-mPaint.getStrokeWidth());

        //绘制刻度线
        for (int i = 1; i < 50; i++)
        {
            canvas.save();
            // Rotation is 30 - 4.8i degrees. i=0 would sit on the band's end at 30 degrees and
            // i=50 on its start at 150, so each tick is 240/50 = 4.8 degrees and the loop draws
            // only the 49 inner ticks.
            canvas.rotate(-(-30 + i * 4.8f), CENTER_X, CENTER_X);
            // Every fifth tick, 24 degrees apart, uses the wider paint and lines up with a scale
            // label.
            if(i%5==0){
                canvas.drawLine(tickStartX, CENTER_X, (CENTER_X*2), CENTER_X, paintGap2);
            }else {
                canvas.drawLine(tickStartX, CENTER_X, (CENTER_X*2), CENTER_X, paintGap1);
            }
            canvas.restore();
        }

        //绘制弧度内透明底
        Path path = new Path();
        // Triangle from the center to both bottom corners. onMeasure picks the height so its sides
        // run 30 degrees below horizontal, along the band's two ends.
        path.moveTo(CENTER_X, CENTER_X);
        path.lineTo(0, height);
        path.lineTo(width, height);
        path.lineTo(CENTER_X, CENTER_X);
        path.close();
        canvas.drawPath(path, paintBg);

        //绘制刻度文字
        for(int i = 0;i<=10;i++){
            canvas.save();
            // Rotation is 120 - 24i degrees from 12 o'clock. i=0 puts 1500 at the 30-degree end
            // and i=10 puts 0.0 at the 150-degree start.
            canvas.rotate(-((-30)+i*24-90) ,CENTER_X,CENTER_X);
            // Drawn at 12 o'clock just inside the band, then carried round by the rotation.
            canvas.drawText(text[i],CENTER_X,mPaint.getStrokeWidth()+paintText.getTextSize()+10,paintText);
            canvas.restore();
        }

        //绘制指针
        canvas.save();
        // The pointer path points to 12 o'clock, so -120 turns it to the 0.0 label. Example:
        // currentRotateAngle 96 gives -24, the same rotation as the 600 label (i=6, 120 - 144).
        canvas.rotate(-120 + currentRotateAngle, CENTER_X, CENTER_X);
        Path pointPath = new Path();
        pointPath.moveTo(CENTER_X, mPaint.getStrokeWidth()+paintText.getTextSize()+30);
        pointPath.lineTo(CENTER_X + 10, CENTER_X);
        pointPath.lineTo(CENTER_X - 10, CENTER_X);
        pointPath.close(); // 使这些点构成封闭的三角形
        canvas.drawPath(pointPath, paintPoint);
        canvas.restore();

        //绘制圆心
        canvas.save();
        canvas.translate(CENTER_X, CENTER_X);
        // A gray disc of radius 20 with a white disc of radius 14 on top, leaving a gray ring at
        // the hub.
        RectF rectFGray = new RectF(-20, -20, 20, 20);
        canvas.drawArc(rectFGray, 0, 359, true, paintGray);
        canvas.restore();

        canvas.save();
        canvas.translate(CENTER_X, CENTER_X);
        RectF rectFWhite = new RectF(-14, -14, 14, 14);
        canvas.drawArc(rectFWhite, 0, 359, true, paintGap1);
        canvas.restore();

        //绘制Text
        canvas.save();
        // A fixed locale keeps the decimal point the same on every device. This shows the raw
        // value passed in, not the value divided by 3.
        // Puts the value roughly midway between the inner edge of the band and the center.
        canvas.drawText(String.format(Locale.CHINA,"%.2f",currentValue),CENTER_X,mPaint.getStrokeWidth()+((CENTER_X-mPaint.getStrokeWidth())/2)+paintValue.getTextSize()/2,paintValue);
        canvas.restore();

        //绘制单位text
        canvas.save();
        // CENTER_X/4 is integer division done before the multiply, which gives about 1.25 times
        // the radius. For example, CENTER_X 301 gives 75*5 = 375, a quarter radius below the
        // center.
        canvas.drawText("μSv/h",CENTER_X,(CENTER_X/4*5)+paintUnit.getTextSize()/2,paintUnit);
        canvas.restore();

        canvas.save();
        super.draw(canvas);
    }

    /**
     * Raw value last passed to setReferValue. draw reads it for the numeric readout.
     */
    private float currentValue = 0;
    public void setReferValue(float currentValue)
    {
        this.currentValue = currentValue;
        // Only the local copy is divided, so the readout keeps the raw value. After division the
        // range 0..500 matches the 0..1500 labels: 750 becomes 250, and 250/500*240 = 120 degrees,
        // which is where label 750 (i=5) sits.
        currentValue = (currentValue / 3);
        if(currentValue<=0){
            //不加负值
            totalRotateAngle = 0;
        }else if(currentValue<=500){
            totalRotateAngle = (currentValue/500.0f)*240f;
        }else {
            totalRotateAngle = 240f;
        }

        // Each call takes a new sequence number. A running animation thread compares it with moves
        // after each sleep and exits once a newer call has incremented it, so only the latest
        // target keeps moving the pointer.
        final int move = ++moves;
        //旋转帧数为将要转过的角度除以旋转间隔的个数（这里是40个）
        if(currentRotateAngle < totalRotateAngle){
            // The step is the remaining distance over 40 frames, so each move takes about 40 steps
            // whatever its size. When the angles are already equal, no thread starts and nothing
            // is invalidated here.
            rotateAngle = (totalRotateAngle - currentRotateAngle)/40f;
            //默认匀速
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    boolean rotating = true;
                    while (rotating){
                        try
                        {
                            Thread.sleep(10);//以10ms为间隔，旋转40帧共耗时约400ms
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        if(move != moves){
                            break;
                        }
                        currentRotateAngle = currentRotateAngle+rotateAngle;
                        if(currentRotateAngle >= totalRotateAngle){
                            // The last step is clamped to the target so float accumulation cannot
                            // carry the pointer past it.
                            currentRotateAngle = totalRotateAngle;
                            rotating = false;
                        }
                        // This runs off the UI thread, so the redraw is requested with
                        // postInvalidate.
                        postInvalidate();
                    }

                }
            }).start();
        }else if(currentRotateAngle > totalRotateAngle)
        {
            rotateAngle = (currentRotateAngle - totalRotateAngle)/40f;
            //默认匀速
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    boolean rotating = true;
                    while (rotating){
                        try
                        {
                            Thread.sleep(10);//以10ms为间隔，旋转40帧共耗时约400ms
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        if(move != moves){
                            break;
                        }
                        currentRotateAngle = currentRotateAngle-rotateAngle;
                        if(currentRotateAngle <= totalRotateAngle){
                            currentRotateAngle = totalRotateAngle;
                            rotating = false;
                        }
                        postInvalidate();
                    }
                }
            }).start();
        }
    }

    /**
     * Per-frame angle step for the current animation. Each new call overwrites it.
     */
    private float rotateAngle = 0;

    /**
     * Counts the pointer moves; a move's thread stops once a newer move has begun.
     */
    private volatile int moves = 0;

    private void init()
    {
        // Centered at the origin because draw translates to the dial center before drawing the
        // arc.
        SweepGradient mSweepGradient = new SweepGradient(0,0,  mColors, null);
        mPaint.setShader(mSweepGradient);
        mPaint.setStyle(Paint.Style.STROKE);
        // Starting sizes only. onMeasure replaces the stroke width and all text sizes once the
        // width is known.
        mPaint.setStrokeWidth(50);
        mPaint.setAntiAlias(true);

        paintGap1.setColor(Color.WHITE);
        paintGap2.setColor(Color.WHITE);
        paintGap1.setStrokeWidth(2);
        paintGap2.setStrokeWidth(4);
        paintGap1.setAntiAlias(true);
        paintGap2.setAntiAlias(true);

        paintBg.setColor(Color.TRANSPARENT);

        paintText.setColor(Color.GRAY);
        paintText.setTextSize(24);
        paintText.setTextAlign(Paint.Align.CENTER);

        paintPoint.setColor(Color.parseColor("#FF7043"));

        paintValue.setColor(Color.parseColor("#2C7FBF"));
        paintValue.setTextSize(46);
        paintValue.setTextAlign(Paint.Align.CENTER);

        paintUnit.setColor(Color.GRAY);
        paintUnit.setTextSize(24);
        paintUnit.setTextAlign(Paint.Align.CENTER);

        paintGray.setColor(Color.LTGRAY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is the radius plus radius*tan(30 degrees), so lines from the center to the bottom
        // corners slope 30 degrees down, matching the band ends. Width 600 gives CENTER_X 300 and
        // height (0.577+1)*300 = 473. Only the width spec's size is read.
        height = (int) ((Math.tan(Math.PI / 6.0) + 1.0) * width / 2.0);
        CENTER_X = width/2;

        // Sizes scale with the radius. At width 600 the band is 49.5 px thick, the labels 21, the
        // value 60 and the unit 36.
        mPaint.setStrokeWidth(width/2.0f*0.165f);
        paintText.setTextSize(width/2.0f*0.07f);
        paintValue.setTextSize(width/2.0f*0.2f);
        paintUnit.setTextSize(width/2.0f*0.12f);

        setMeasuredDimension(width, height);
    }

}
