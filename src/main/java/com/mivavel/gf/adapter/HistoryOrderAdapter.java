/*
 * Binds a list of past orders to item_order_history rows for a ListView, reusing each row's child
 * views through a ViewHolder stored as the row's tag. getView decides what each row shows from the
 * order's substate. A trade-success order gets a payment time, a star rating and a price split
 * into base amount and tip. A cancelled order gets a cancel time and a cancelled label, and any
 * other order shows its creation time. Both outer branches set the rating bar's visibility and the
 * price text, so a recycled row does not carry over the previous order's rating or price.
 */
package com.mivavel.gf.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatRatingBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivavel.gf.R;
import com.mivavel.gf.constant.OrderConstant;
import com.mivavel.gf.model.HistoryOrder;
import com.mivavel.gf.utils.NumFormat;
import com.mivavel.gf.utils.TimeUtil;

import java.util.List;

/**
 * 历史订单适配器
 */
public class HistoryOrderAdapter extends BaseAdapter {
    /**
     * Kept so getView can load the tip icon from resources.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * Backing list, held by reference; getCount treats a null list as empty.
     */
    private List<HistoryOrder> datas;

    /**
     * The inflater is built once here so every getView call can reuse it.
     */
    public HistoryOrderAdapter(Context context, List<HistoryOrder> datas) {
        this.context = context;
        this.datas = datas;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public HistoryOrder getItem(int position) {
        // Returns null when there is no list; getView uses the result without a check, relying on
        // getCount reporting 0 in that case.
        return datas == null ? null : datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means the ListView has no row to recycle, so a new row is inflated
        // and its child views are looked up once into a ViewHolder kept as the tag; otherwise the
        // holder from the earlier inflate is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_order_history, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HistoryOrder order = getItem(position);
        holder.tvAddr.setText(order.getAddress());
        //处理时间
        switch (order.getSubstate()){
            case OrderConstant.ORDER_STATE_TRADING_SUCCESS: //已结单
                holder.tvTime.setText("支付时间：" + TimeUtil.formatTime(order.getFinishTime()));
                break;
            case OrderConstant.ORDER_STATE_CANCEL: //已取消
                holder.tvTime.setText("取消时间：" + TimeUtil.formatTime(order.getFinishTime()));
                break;
            default:
                holder.tvTime.setText(TimeUtil.formatTime(order.getCreateTime()));
                break;
        }

        holder.tvContent.setText(order.getDescription());
        if (order.getSubstate() == OrderConstant.ORDER_STATE_TRADING_SUCCESS) { //已结单
            holder.ratingBar.setVisibility(View.VISIBLE);
            // The level is halved into stars, so a level of 7 gives a rating of 3.5.
            holder.ratingBar.setRating(order.getLevel() / 2.0f);
            // A nonzero tip splits the display: tvPrice shows the price minus the tip followed by
            // " + ", and tvGratuity shows the tip next to the red icon. With a price of 120 and a
            // tip of 20, tvPrice gets the yen sign, the formatted 100 and the trailing plus, and
            // tvGratuity gets the formatted 20.
            if (order.getGratuity() != 0) { //包含小费
                Drawable drawable = context.getResources().getDrawable(R.drawable.form_icon_red);
                // The icon and tip text are set only when the drawable loads; the price line below
                // is set either way.
                if (drawable != null) {
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); // 必须设置图片大小，否则不显示
                    holder.tvGratuity.setCompoundDrawables(drawable, null, null, null);
                    holder.tvGratuity.setText(NumFormat.formatMoney(order.getGratuity(), 2));
                }

                holder.tvPrice.setText("¥ " + NumFormat.formatMoney((order.getPrice() - order.getGratuity()), 2) + " + ");// 设置文本
            } else { //无小费
                // Gratuity is 0 here, so the full price is shown, and the tip icon and tip text a
                // recycled row may hold are cleared.
                holder.tvGratuity.setCompoundDrawables(null, null, null, null);
                holder.tvGratuity.setText("");// 设置文本
                holder.tvPrice.setText("¥ " + NumFormat.formatMoney((order.getPrice() - order.getGratuity()), 2));// 设置文本
            }
        } else { //取消或完工未支付
            // Any order that is not trade-success hides the rating and clears the tip icon and
            // text.
            holder.ratingBar.setVisibility(View.GONE);
            holder.tvGratuity.setCompoundDrawables(null, null, null, null);
            holder.tvGratuity.setText("");// 设置文本
            // Both substates 52 and 14 show the cancelled label in place of a price; other
            // unpaid orders show no price.
            if (order.getSubstate() == OrderConstant.ORDER_STATE_CANCEL || order.getSubstate() == OrderConstant.ORDER_STATE_GIVE_UP) { //取消
                holder.tvPrice.setText("已取消");// 设置文本
            } else {
                holder.tvPrice.setText("");// 设置文本
            }
        }

        return convertView;
    }

    /**
     * Holds the row's child views, found once per inflated row so that rebinding skips repeated
     * findViewById calls.
     */
    class ViewHolder {
        TextView tvAddr;
        TextView tvTime;
        TextView tvContent;
        AppCompatRatingBar ratingBar;
        TextView tvPrice;
        TextView tvGratuity;

        public ViewHolder(View v) {
            tvAddr = (TextView) v.findViewById(R.id.tv_address);
            tvTime = (TextView) v.findViewById(R.id.tv_time);
            tvContent = (TextView) v.findViewById(R.id.tv_content);
            ratingBar = (AppCompatRatingBar) v.findViewById(R.id.rating_bar);
            // The price goes into tv_amount and the tip into tv_fee.
            tvPrice = (TextView) v.findViewById(R.id.tv_amount);
            tvGratuity = (TextView) v.findViewById(R.id.tv_fee);
        }
    }
}
