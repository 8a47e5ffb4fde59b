/*
 * Shows a popup at the bottom of the screen with a cancel button and two choice buttons whose
 * texts can be set. The setters return this for chaining. show() attaches the popup to the first
 * child of the activity's content view. Positive and negative taps reach the listener as
 * ID_POSITIVE or ID_NEGATIVE. Any button tap closes the popup.
 */
package com.mivavel.gf.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.mivavel.gf.R;

public class PopBottom extends PopupWindow implements View.OnClickListener {
    /**
     * These values are passed to OnPopClickListener.popClick.
     */
    public static final int ID_POSITIVE = 0;
    public static final int ID_NEGATIVE = 1;
    private Activity context;
    private View popView;
    private OnPopClickListener listener;
    private Button btnCancel, btnPositive, btnNegative;

    public PopBottom(Activity context) {
        super(context);
        this.context = context;

        popView = LayoutInflater.from(context).inflate(R.layout.pop_gender, null);

        btnCancel = popView.findViewById(R.id.btn_cancel);
        btnPositive = popView.findViewById(R.id.btn_positive);
        btnNegative = popView.findViewById(R.id.btn_negative);

        btnCancel.setOnClickListener(this);
        btnPositive.setOnClickListener(this);
        btnNegative.setOnClickListener(this);

        setContentView(popView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // It is focusable and touchable outside, and it has a background, so a tap outside or the
        // back key closes it without calling the listener.
        setFocusable(true);
        setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(context.getResources().getColor(R.color.black_30));
        setBackgroundDrawable(dw);
    }

    public PopBottom setOnPopClickListener(OnPopClickListener listener) {
        this.listener = listener;
        return this;
    }

    public PopBottom setPositiveText(String text) {
        btnPositive.setText(text);
        return this;
    }

    public PopBottom setNegativeText(String text) {
        btnNegative.setText(text);
        return this;
    }

    public void show() {
        // The activity must have set its content view, because its first child is only used to get
        // a window for showAtLocation.
        View view = ((ViewGroup) context.findViewById(android.R.id.content)).getChildAt(0);
        showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // Cancel matches no case, so it only dismisses. A listener must be set before a positive
        // or negative tap.
        switch (v.getId()) {
            case R.id.btn_positive:
                listener.popClick(ID_POSITIVE);
                break;
            case R.id.btn_negative:
                listener.popClick(ID_NEGATIVE);
                break;
        }
        dismiss();
    }

    public interface OnPopClickListener {
        void popClick(int id);
    }

}
