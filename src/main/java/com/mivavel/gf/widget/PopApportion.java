/*
 * Shows one Order's details in a popup that fills the screen over a dimmed backdrop. The
 * constructor inflates the layout and fills its text fields from the order once, so later changes
 * to the order do not show. Tapping the root view sends PopBottom.ID_POSITIVE to the listener and
 * then closes the popup.
 */
package com.mivavel.gf.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivavel.gf.R;
import com.mivavel.gf.constant.SkillConstant;
import com.mivavel.gf.model.Order;
import com.mivavel.gf.utils.TimeUtil;

public class PopApportion extends PopupWindow implements View.OnClickListener {

    private Activity context;
    private View popView, root;
    /**
     * It reuses PopBottom's listener type, but only ID_POSITIVE is ever passed to it.
     */
    private PopBottom.OnPopClickListener listener;
    private TextView tvContent, type, arriveTime, tvTime, tvAddr;
    private ImageView icon;

    public PopApportion(Activity context, Order order) {
        super(context);
        this.context = context;

        // The layout is inflated with no parent; the popup's size comes from setWidth and
        // setHeight below.
        popView = LayoutInflater.from(context).inflate(R.layout.apportion_order, null);

        icon = popView.findViewById(R.id.iv_order_icon);
        tvAddr = popView.findViewById(R.id.tv_address);
        tvTime = popView.findViewById(R.id.tv_order_time);
        tvContent = popView.findViewById(R.id.tv_order_content);
        arriveTime = popView.findViewById(R.id.tv_order_start_time);
        type = popView.findViewById(R.id.tv_order_type);
        root = popView.findViewById(R.id.root);

        root.setOnClickListener(this);

        type.setText(SkillConstant.getSubTypeString(order.getCategory()));
        tvAddr.setText(order.getAddress());
        tvContent.setText(order.getDescription());
        // Work time goes through formatTime, with a fixed text label in front; creation time uses
        // getTimeString.
        arriveTime.setText("上门时间：" + TimeUtil.formatTime(order.getWorkTime()));
        tvTime.setText(TimeUtil.getTimeString(order.getCreateTime()));

        setContentView(popView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Outside touches are not used to close the popup, so a tap on the root view is the way it
        // is dismissed.
        setOutsideTouchable(false);
        ColorDrawable dw = new ColorDrawable(context.getResources().getColor(R.color.black_30));
        setBackgroundDrawable(dw);
    }

    public void show(View view) {
        // Places the popup under the anchor view with no x or y offset.
        showAsDropDown(view, 0, 0);
    }

    /**
     * Returns this so the call can be chained straight after the constructor.
     */
    public PopApportion setOnPopClickListener(PopBottom.OnPopClickListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // A listener must be set before the popup is tapped, as it is called without a null check.
        listener.popClick(PopBottom.ID_POSITIVE);
        dismiss();
    }
}
