/*
 * Draws a dose-rate dial (μSv/h). It shows a 240-degree gradient arc with ticks and labels from
 * 0.0 to 5.0, a pointer, the current reading with its unit, and green, yellow and red bands, then
 * lets the layout draw on top. onMeasure sets the height from the width and scales the stroke and
 * text sizes, so draw relies on CENTER_X and the sizes set there. setReferValue takes a reading in
 * hundredths and updates the printed number at once. It then starts a background thread that steps
 * currentRotateAngle toward the new target and asks for a redraw after each step. The moves
 * counter makes older threads stop at their next check.
 */
package com.pelmevex.miniequip.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Locale;

public class InstrumentBoard extends FrameLayout {

    /**
     * Labels in drawing order: index 0 is placed at the arc's right-hand end and index 10 at its
     * left-hand start, so the dial reads 0.0 to 5.0 clockwise.
     */
    private static final String[] text = new String[]{"5.0", "4.5", "4.0", "3.5", "3.0", "2.5", "2.0", "1.5", "1.0", "0.5", "0.0"};

    //圆盘宽度,也充当绘制弧指
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The sweep gradient in init spreads these evenly around a full turn, at 0, 72, 144, 216, 288
     * and 360 degrees; the dial arc covers only the first 240, so it runs cyan, green, yellow and
     * into red and never reaches the last entry.
     */
    private final int[] mColors = {Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED, Color.RED, Color.RED};

    /**
     * Half the measured width, used as both the x and y of the dial centre and as the outer
     * radius, so the dial is a circle touching the top and both sides.
     */
    private int CENTER_X;

    //控件的宽和高:为了适配应用屏幕
    private int width, height;

    private Paint paintGap1 = new Paint(Paint.ANTI_ALIAS_FLAG), paintGap2 = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint paintBg = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint paintPoint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint paintValue = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint paintUnit = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint paintGray = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint paintSafety = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint paintWarning = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint paintDanger = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint paintSafetyText = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint paintWarningText = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint paintDangerText = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Pointer target in degrees from the 0.0 mark, from 0 to 240, set by setReferValue.
     */
    private float totalRotateAngle = 0f;

    /**
     * Angle the pointer is drawn at; the animation threads step it toward totalRotateAngle.
     */
    private float currentRotateAngle = 0f;

    /**
     * Per-step increment, one fortieth of the distance left when setReferValue was called; it is
     * shared by whichever thread is running.
     */
    private float rotateAngle = 0f;

    /**
     * Counts the pointer moves; a move's thread stops once a newer move has begun.
     */
    private volatile int moves = 0;

    /**
     * Reading shown as text: the value passed to setReferValue divided by 100.
     */
    private float currentValue = 0f;

    public InstrumentBoard(Context context) {
        super(context);
        init();
    }

    public InstrumentBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InstrumentBoard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    //重写Draw方法
    @Override
    public void draw(Canvas canvas) {
        //抗锯齿
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        //内圆弧半径=圆半径-弧画笔:为了使圆刚好内嵌于view中
        float r = CENTER_X - mPaint.getStrokeWidth() * 0.5f;

        //画圆弧=canvas.drawArc,前四个参数指定了绘制弧的外框矩形(left top right bottom)，start开始角度,sweep跨过的角度,useCenter是否包括中心点
        canvas.save();
        // Rotating by 150 puts the arc's start at the lower left, and sweeping 240 ends it at 390,
        // that is 30 degrees, at the lower right, leaving the gap at the bottom. The same rotation
        // turns the sweep gradient, so its start meets the arc start.
        canvas.translate(CENTER_X, CENTER_X);
        canvas.rotate(150);
        canvas.drawArc(new RectF(-r, -r, r, r), 0, 240, false, mPaint);
        canvas.restore();

        //刻度线
        int tickStartX = (int) ((CENTER_X * 2 - mPaint.getStrokeWidth()));
        // Ticks 1 to 49 at 4.8-degree spacing split the 240-degree arc into 50 steps and skip both
        // ends. Each line is drawn along the horizontal radius to the right and rotated by 30 -
        // 4.8*i, so i = 1 lands at 25.2 degrees near the right end and i = 49 at 154.8 near the
        // left start; each line spans the arc's stroke width.
        for (int i = 1; i < 50; i++) {
            canvas.save();
            //起始 -30 度角
            float rotate = 120 - 150f;
            canvas.rotate(-(rotate + i * 4.8f), CENTER_X, CENTER_X);
            // Every fifth tick, 24 degrees apart, is thicker and lines up with a text label.
            if (i % 5 == 0) {
                canvas.drawLine(tickStartX, CENTER_X, CENTER_X * 2, CENTER_X, paintGap2);
            } else {
                canvas.drawLine(tickStartX, CENTER_X, CENTER_X * 2, CENTER_X, paintGap1);
            }
            canvas.restore();
        }

        //绘制扇形背景:画一个三角形，并填充
        Path path = new Path();
        // The triangle runs from the centre to both bottom corners. With the height from
        // onMeasure, its sides lie along the 150 and 30 degree rays through the arc's two ends,
        // covering the open sector below the dial.
        path.moveTo(CENTER_X, CENTER_X);
        path.lineTo(0, height);
        path.lineTo(width, height);
        path.lineTo(CENTER_X, CENTER_X);
        path.close();
        canvas.drawPath(path, paintBg);

        //圆环上的文字间隔24度绘制
        for (int i = 0; i <= 10; i++) {
            canvas.save();
            // Text is drawn at the top of the dial and rotated by 120 - 24*i: i = 0 moves 120
            // degrees clockwise to the right end (5.0), and i = 10 moves 120 degrees
            // counter-clockwise to the left start (0.0).
            canvas.rotate(-(i * 24 - 30 - 90), CENTER_X, CENTER_X);
            // The baseline sits one text size plus 10 px below the inner edge of the arc band.
            canvas.drawText(text[i], CENTER_X, mPaint.getStrokeWidth() + paintText.getTextSize() + 10, paintText);
            canvas.restore();
        }

        //绘制指针，-120度对应刻度起点
        canvas.save();
        // The pointer shape points straight up. Rotating by -120 puts angle 0 on the 0.0 label and
        // 240 on 5.0; for example, 120 leaves it vertical at 2.5.
        canvas.rotate(-120 + currentRotateAngle, CENTER_X, CENTER_X);

        //三角形,三个端点位置
        Path pointPath = new Path();
        // The tip stops 30 px below the inner edge of the band, under the labels; the base is 20
        // px wide at the centre.
        pointPath.moveTo(CENTER_X, mPaint.getStrokeWidth() + paintText.getTextSize() + 30);
        pointPath.lineTo(CENTER_X + 10, CENTER_X);
        pointPath.lineTo(CENTER_X - 10, CENTER_X);
        pointPath.close();
        canvas.drawPath(pointPath, paintPoint);
        canvas.restore();

        //绘制圆点
        canvas.save();
        canvas.translate(CENTER_X, CENTER_X);
        // A gray disc of radius 20 with a white disc of radius 14 on top forms the pointer hub;
        // drawing 359 degrees with useCenter fills nearly the whole circle.
        canvas.drawArc(new RectF(-20, -20, 20, 20), 0, 359, true, paintGray);
        canvas.restore();
        canvas.save();
        canvas.translate(CENTER_X, CENTER_X);
        canvas.drawArc(new RectF(-14, -14, 14, 14), 0, 359, true, paintGap1);
        canvas.restore();

        //绘制满屏指标数值
        canvas.save();
        //当前数值
        canvas.drawText(String.format(Locale.CHINA,"%.2f", currentValue), CENTER_X, mPaint.getStrokeWidth() + (CENTER_X - mPaint.getStrokeWidth()) / 2.0f + paintValue.getTextSize() / 2.0f, paintValue);
        canvas.restore();

        //单位
        canvas.save();
        // The unit baseline is a quarter radius below the centre, using integer division: CENTER_X
        // 250 gives 62*5 = 310 rather than 312.5, plus half the text size.
        canvas.drawText("μSv/h", CENTER_X, (CENTER_X / 4) * 5 + paintUnit.getTextSize() / 2.0f, paintUnit);
        canvas.restore();

        //设计安全指标颜色
        canvas.save();
        // Radius of the three status bands, set inside the arc band, the labels and a 20 px gap,
        // so the thin stroke runs just inside the labels.
        float r1 = CENTER_X - (mPaint.getStrokeWidth() + paintText.getTextSize() + 20 + paintSafety.getStrokeWidth() * 0.5f);
        canvas.translate(CENTER_X, CENTER_X);
        // The bands use the dial's 24 degrees per 0.5: 150 to 198 covers 0.0 to 1.0, 198 to 294
        // covers 1.0 to 3.0, and 294 to 390 covers 3.0 to 5.0.
        canvas.rotate(150);
        canvas.drawArc(new RectF(-r1, -r1, r1, r1), 0, 48, false, paintSafety);
        canvas.restore();

        //警戒指标颜色
        canvas.save();
        canvas.translate(CENTER_X, CENTER_X);
        canvas.rotate(198);
        canvas.drawArc(new RectF(-r1, -r1, r1, r1), 0, 96, false, paintWarning);
        canvas.restore();

        //危险指标颜色
        canvas.save();
        canvas.translate(CENTER_X, CENTER_X);
        canvas.rotate(294);
        canvas.drawArc(new RectF(-r1, -r1, r1, r1), 0, 96, false, paintDanger);
        canvas.restore();

        //安全文字
        canvas.save();
        // Each word is rotated from the top to the middle of its band: -96 lands at 174 degrees,
        // -24 at 246 and 72 at 342.
        canvas.rotate(-96, CENTER_X, CENTER_X);
        // All three words take their offset from paintSafetyText's size; onMeasure gives the three
        // text paints the same size.
        canvas.drawText("安全", CENTER_X, mPaint.getStrokeWidth() + paintText.getTextSize() + paintSafetyText.getTextSize() + 35, paintSafetyText);
        canvas.restore();

        //警戒文字
        canvas.save();
        canvas.rotate(-24, CENTER_X, CENTER_X);
        canvas.drawText("警戒", CENTER_X, mPaint.getStrokeWidth() + paintText.getTextSize() + paintSafetyText.getTextSize() + 35, paintWarningText);
        canvas.restore();

        //危险文字，精确角度
        canvas.save();
        canvas.rotate(72, CENTER_X, CENTER_X);
        canvas.drawText("危险", CENTER_X, mPaint.getStrokeWidth() + paintText.getTextSize() + paintSafetyText.getTextSize() + 35, paintDangerText);
        canvas.restore();

        canvas.save();
        // The base drawing, including any background and child views, comes after the gauge and so
        // paints over it.
        super.draw(canvas);
    }

    public void setReferValue(int value) {
        // Readings are in hundredths, so 250 shows 2.50. The redraw is requested before the
        // pointer animates, so the number changes at once.
        currentValue = value / 100f;
        postInvalidate();
        //0-500对应指针0-240度
        if (value <= 0) {
            totalRotateAngle = 0;
        } else if (value <= 500) {
            totalRotateAngle = (float) value / 500 * 240;
        } else {
            totalRotateAngle = 240;
        }
        // Incrementing before starting a thread makes any older thread find a mismatch at its next
        // check and exit, leaving the pointer to this call.
        final int move = ++moves;
        if (currentRotateAngle < totalRotateAngle) {
            //总共经过的角度
            float distance = totalRotateAngle - currentRotateAngle;
            // Forty steps with a 10 ms sleep each make a move take about 400 ms whatever its size;
            // for example, moving from 0 to 120 degrees goes 3 degrees a step.
            rotateAngle = distance / 40f;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean run = true;
                    while (run) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (move != moves) {
                            break;
                        }
                        currentRotateAngle += rotateAngle;
                        // Clamping to the target absorbs float rounding from the repeated
                        // additions and ends the loop exactly on the target.
                        if (currentRotateAngle >= totalRotateAngle) {
                            currentRotateAngle = totalRotateAngle;
                            run = false;
                        }
                        postInvalidate();
                    }
                }
            }).start();
        } else if (currentRotateAngle > totalRotateAngle) {
            //总共经过的角度
            float distance = currentRotateAngle - totalRotateAngle;
            rotateAngle = distance / 40f;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean run = true;
                    while (run) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (move != moves) {
                            break;
                        }
                        currentRotateAngle -= rotateAngle;
                        // Mirror of the upward clamp: the pointer stops exactly on the target when
                        // moving down.
                        if (currentRotateAngle <= totalRotateAngle) {
                            currentRotateAngle = totalRotateAngle;
                            run = false;
                        }
                        postInvalidate();
                    }
                }
            }).start();
        }
    }

    //重写测量方法,按宽度计算高度
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = View.MeasureSpec.getSize(widthMeasureSpec);
        // The height is (tan 30° + 1) times the radius, so the bottom corners lie on the rays
        // through the arc ends; a width of 500 gives CENTER_X 250 and height 394. The height spec
        // is not read.
        height = (int) ((Math.tan(Math.PI / 2 / 3) + 1) * width / 2);
        CENTER_X = width / 2;

        // Stroke and text sizes scale with the radius and replace the fixed sizes from init; a
        // width of 500 gives a 41.25 px arc band and 17.5 px labels.
        mPaint.setStrokeWidth(width / 2f * 0.165f);
        paintText.setTextSize(width / 2f * 0.07f);
        paintSafetyText.setTextSize(width / 2f * 0.12f);
        paintWarningText.setTextSize(width / 2f * 0.12f);
        paintDangerText.setTextSize(width / 2f * 0.12f);
        paintValue.setTextSize(width / 2f * 0.2f);
        paintUnit.setTextSize(width / 2f * 0.12f);
        setMeasuredDimension(width, height);
    }

    //初始化数据:画笔配置
    private void init() {
        //渐变绕点0,0顺时针渲染
        SweepGradient mSweepGradient = new SweepGradient(0, 0, mColors, null);
        // The gradient is centred on (0,0), and draw translates to the dial centre before drawing
        // the arc, so the colours sweep around the dial centre.
        mPaint.setShader(mSweepGradient);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(50);
        mPaint.setAntiAlias(true);

        paintGap1.setColor(Color.WHITE);
        paintGap2.setColor(Color.WHITE);
        paintGap1.setStrokeWidth(2);
        paintGap2.setStrokeWidth(4);
        paintGap1.setAntiAlias(true);
        paintGap2.setAntiAlias(true);

        paintBg.setColor(Color.TRANSPARENT);

        paintText.setColor(Color.WHITE);
        paintText.setTextSize(20);
        paintText.setTextAlign(Paint.Align.CENTER);

        //FF7043
        paintPoint.setColor(Color.parseColor("#FF7043"));

        //"#FFFFFF"
        paintValue.setColor(Color.parseColor("#FFFFFF"));
        paintValue.setTextSize(46);
        paintValue.setTextAlign(Paint.Align.CENTER);

        paintUnit.setColor(Color.WHITE);
        paintUnit.setTextSize(24);
        paintUnit.setTextAlign(Paint.Align.CENTER);

        paintGray.setColor(Color.LTGRAY);


        //21FF71
        paintSafety.setColor(Color.parseColor("#21FF71"));
        // The three status bands use a fixed 4 px stroke, which onMeasure does not rescale.
        paintSafety.setStrokeWidth(4);
        paintSafety.setAntiAlias(true);
        paintSafety.setStyle(Paint.Style.STROKE);

        paintSafetyText.setColor(Color.parseColor("#21FF71"));
        paintSafetyText.setShadowLayer(0.5f, 1.5f, 1.5f, Color.BLACK);
        paintSafetyText.setTextSize(20);
        paintSafetyText.setTextAlign(Paint.Align.CENTER);


        paintWarning.setColor(Color.parseColor("#EBC34A"));
        paintWarning.setStrokeWidth(4);
        paintWarning.setAntiAlias(true);
        paintWarning.setStyle(Paint.Style.STROKE);

        paintWarningText.setColor(Color.parseColor("#EBC34A"));
        paintWarningText.setShadowLayer(0.5f, 1.5f, 1.5f, Color.BLACK);
        paintWarningText.setTextSize(20);
        paintWarningText.setTextAlign(Paint.Align.CENTER);


        paintDanger.setColor(Color.RED);
        paintDanger.setStrokeWidth(4);
        paintDanger.setAntiAlias(true);
        paintDanger.setStyle(Paint.Style.STROKE);

        paintDangerText.setColor(Color.RED);
        paintDangerText.setShadowLayer(0.5f, 1.5f, 1.5f, Color.GRAY);
        paintDangerText.setTextSize(20);
        paintDangerText.setTextAlign(Paint.Align.CENTER);
    }
}
