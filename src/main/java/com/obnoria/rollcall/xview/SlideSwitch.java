/*
 * Draws a horizontal on/off switch whose knob follows the finger and snaps to one end when
 * released. onMeasure works out every drawing size from the measured width. onTouchEvent moves the
 * shared curX and flips isOn. onDraw paints the track, end caps, label and knob from those fields.
 * The listener is called only when the state actually changes.
 */
package com.obnoria.rollcall.xview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SlideSwitch extends View {
    float viewWidth;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


    boolean isOn=false;
    float curX=0;
    float radius;
    float lineWidth;
    float lineStart;
    float lineEnd;
    float centerY;
    final int SCALE=6;
    Context context;

    public SlideSwitch(Context context){
        super(context);
        this.context = context ;
    }
    public SlideSwitch(Context context,AttributeSet attr){
        super(context,attr);
        this.context = context ;
    }
    public SlideSwitch(Context context,AttributeSet attr,int defstyle){
        super(context,attr,defstyle);
        this.context = context ;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch action, not only the release, moves the knob to the finger's x, and onDraw
        // later clamps it into the track.
        curX=event.getX();
        if(event.getAction()==MotionEvent.ACTION_UP){
            // A release past the midpoint snaps the switch on, otherwise off; the listener runs
            // before isOn is updated and only when the new state differs.
            if(curX>viewWidth/2){
                curX=lineEnd;
                if(false==isOn){
                    if(null!=onStateChangedListener){
                        onStateChangedListener.onStateChanged(true);
                    }
                    isOn=true;
                }
            }else{
                curX=lineStart;
                if(true==isOn){
                    if(null!=onStateChangedListener){
                        onStateChangedListener.onStateChanged(false);
                    }
                    isOn=false;
                }
            }
        }
        postInvalidate();
        return true;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is forced to a third of the width; for example, width 300 gives height 100,
        // radius 50, a track from 50 to 250, centerY 50 and a stroke of 100.
        setMeasuredDimension(getMeasuredWidth(),(getMeasuredWidth()*2)/SCALE);

        viewWidth=getMeasuredWidth();
        radius=viewWidth/SCALE;
        lineWidth=radius*2;
        // the knob stays at the end that matches the state
        curX=isOn?5*radius:radius;
        centerY=getMeasuredWidth()/SCALE;
        lineStart=radius;
        lineEnd=5*radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Touch x can fall anywhere, even outside the view, so curX is clamped to between
        // lineStart and lineEnd.
        curX=curX>lineEnd?lineEnd:curX;
        curX=curX<lineStart?lineStart:curX;


        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(lineWidth);
        mPaint.setColor(Color.parseColor("#295375"));
        // The stroke width equals the cap diameter, so this unfilled segment and the two end
        // circles form one rounded track.
        canvas.drawLine(curX, centerY, lineEnd, centerY,mPaint);


        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(viewWidth/6-5);

        mPaint.setColor(Color.parseColor("#69f8df"));
        canvas.drawCircle(lineStart, centerY, lineWidth/2, mPaint);


        mPaint.setColor(Color.parseColor("#295375"));//背景圆
        canvas.drawCircle(lineEnd,centerY,lineWidth/2,mPaint);


       mPaint.setColor(Color.WHITE);
       // The label is placed with fixed 12-pixel offsets rather than the measured text width.
       canvas.drawText("同  意",viewWidth/2 - 12,viewWidth/SCALE+12,mPaint);

       mPaint.setColor(Color.parseColor("#69f8df"));
       canvas.drawLine(lineStart,centerY,curX,centerY,mPaint);
       mPaint.setColor(Color.parseColor("#04cca9"));
       // The knob radius equals the cap radius, so at either end the knob covers that cap exactly.
       canvas.drawCircle(curX, centerY, radius, mPaint);

    }
    public void setOnStateChangedListener(OnStateChangedListener listener){
        onStateChangedListener=listener;
    }

    /**
     * Stays null until it is set; onTouchEvent checks for null before each call.
     */
    OnStateChangedListener onStateChangedListener;
    public interface OnStateChangedListener{
        public abstract void onStateChanged(boolean state);
    }
}
