/*
 * Extends an edit text with an eye icon in its right drawable slot; tapping that icon switches
 * between masked and plain text. The icon shown is the toggle's only state: showAndHidePwd checks
 * which drawable object is present and swaps both the icon and the transformation method. init
 * only sets the closed-eye icon, so whether the text starts masked depends on the view's input
 * settings.
 */
package com.mivavel.gf.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mivavel.gf.R;

public class PwdEditText extends AppCompatEditText {
    private Drawable hideDrawable, showDrawable;
    private Context mContext;

    public PwdEditText(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public PwdEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public PwdEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    /**
     * 初始化
     * */
    public void init() {
        hideDrawable = mContext.getResources().getDrawable(R.drawable.login_btn_eye_off_normal);
        showDrawable = mContext.getResources().getDrawable(R.drawable.login_btn_eye_on_normal);
        // Both icons are 39 dp squares; at a density of 2.0 this gives 78 px.
        hideDrawable.setBounds(0, 0, dip2px(mContext,39), dip2px(mContext,39));
        showDrawable.setBounds(0, 0, dip2px(mContext,39), dip2px(mContext,39));
        setCompoundDrawables(null, null, hideDrawable, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //判断触摸到的是哪个区域，如果是右边并设置了图标，则执行点击事件
        Drawable rightIcon = getCompoundDrawables()[2];
        if (rightIcon != null && event.getAction() == MotionEvent.ACTION_UP) {
            // The tap counts only between the start of the icon area and the right padding. For
            // example, with width 500, total right padding 100 and right padding 10, x must lie
            // between 400 and 490.
            boolean isRightClick = event.getX() > getWidth() - getTotalPaddingRight() && event.getX() < getWidth() - getPaddingRight();
            if (isRightClick) {
                showAndHidePwd();
            }
        }
        // The event always goes on to the default handling, so focus and cursor moves still happen
        // on an icon tap.
        return super.onTouchEvent(event);
    }


    /**
     * 显示和隐藏密码
     * */
    private void showAndHidePwd() {
        // These checks compare drawable objects, so if some other drawable is placed in the right
        // slot, taps do nothing.
        if (getCompoundDrawables()[2] == hideDrawable) {//显示
            setCompoundDrawables(null, null, showDrawable, null);
            //显示密码
            setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else if (getCompoundDrawables()[2] == showDrawable) {//隐藏
            setCompoundDrawables(null, null, hideDrawable, null);
            setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * dp 转 px
     * */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel.
        return (int) (dpValue * scale + 0.5f);
    }

}
