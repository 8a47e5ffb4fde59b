/*
 * Draws an on/off switch from three bitmap resources: one background for each state and a knob
 * drawn on top. The state starts from the layout's state attribute, defaulting to true. The view
 * always measures itself to the larger background, whatever its parent allows. Each click flips
 * the state, tells the listener and then redraws.
 */
package com.mivavel.gf.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mivavel.gf.R;

public class CustomSwitchButton extends View implements View.OnClickListener {

    private boolean state;
    /**
     * x_max and y_max hold the larger width and height of the two backgrounds; y is the knob's
     * top, chosen so the knob is centred vertically.
     */
    private float x_max, y_max, y;
    /**
     * These are the knob's left edges for off and on; they are fixed once in init and never
     * change.
     */
    private float x_start, x_end;
    /**
     * An identity matrix, so each background is drawn at the view's origin without scaling.
     */
    private Matrix matrix = new Matrix();
    private Paint paint = new Paint();
    private Bitmap backgroundOn, backgroundOff, foreground;
    private OnStateChangedListener listener;

    public CustomSwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public CustomSwitchButton(Context context) {
        this(context, null);
    }

    public CustomSwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs) {
        backgroundOn = BitmapFactory.decodeResource(getResources(), R.drawable.home_btn_switch_on);
        backgroundOff = BitmapFactory.decodeResource(getResources(), R.drawable.home_btn_switch_off);
        foreground = BitmapFactory.decodeResource(getResources(), R.drawable.home_btn_switch);

        // Resolves the layout's attrs, then the context theme; true is used when neither sets it.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomSwitchButton);
        state = typedArray.getBoolean(R.styleable.CustomSwitchButton_state, true);
        typedArray.recycle();
        // Here setState only stores the value; nothing is drawn until the view is first laid out.
        setState(state);

        x_max = Math.max(backgroundOff.getWidth(), backgroundOn.getWidth());
        y_max = Math.max(backgroundOff.getHeight(), backgroundOn.getHeight());
        // For example, a 60 px high background and a 50 px knob give y = 5.
        y = (y_max - foreground.getHeight()) / 2;

        x_start = 8;
        // This leaves the same 8 px gap on the right; a 100 px background and a 40 px knob give
        // x_end = 52.
        x_end = x_max - x_start - foreground.getWidth();

        setOnClickListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call's result is replaced, so the view's size never follows the measure specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measureWidth = measureWidth(widthMeasureSpec);
        int measureHeight = measureHeight(heightMeasureSpec);
        setMeasuredDimension(measureWidth, measureHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // When on, the knob sits at the right end (x_end); when off, it sits at the left end
        // (x_start).
        if (state) {
            canvas.drawBitmap(backgroundOn, matrix, paint);
            canvas.drawBitmap(foreground, x_end, y, paint);
        } else {
            canvas.drawBitmap(backgroundOff, matrix, paint);
            canvas.drawBitmap(foreground, x_start, y, paint);
        }
    }

    private int measureWidth(int measureSpec) {
        return Math.max(backgroundOff.getWidth(), backgroundOn.getWidth());
    }

    private int measureHeight(int measureSpec) {
        return Math.max(backgroundOff.getHeight(), backgroundOn.getHeight());
    }

    /**
     * Nothing is redrawn and the listener is not called, so callers outside onClick must call
     * invalidate() to show the new state.
     */
    public void setState(boolean state) {
        this.state = state;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The state is flipped before the listener runs, so the listener receives the new value.
        setState(!state);
        if (listener != null) {
            listener.onStateChanged(this, state);
        }
        invalidate();
    }

    public interface OnStateChangedListener {
        void onStateChanged(CustomSwitchButton view, boolean state);
    }
}
