/*
 * Binds a list of PaymentDetail records to wallet rows. Each row shows the description, the time
 * as TimeUtil formats it, and the amount. The amount's sign is taken from the type, while the
 * number is always shown as an absolute value with 2 passed as the format's precision argument.
 */
package com.mivavel.gf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivavel.gf.R;
import com.mivavel.gf.model.PaymentDetail;
import com.mivavel.gf.utils.NumFormat;
import com.mivavel.gf.utils.TimeUtil;

import java.util.List;

/**
 * 钱包收支明细适配器: one row a payment, with its description, time and amount, "+" for income
 * and "-" for expenses.
 */
public class WalletAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<PaymentDetail> datas;

    /**
     * Keeps the caller's list, so changes to it show after notifyDataSetChanged.
     */
    public WalletAdapter(Context context, List<PaymentDetail> datas) {
        this.context = context;
        this.datas = datas;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public PaymentDetail getItem(int position) {
        // With a null list getCount is 0, so this null branch is only reached by a direct call.
        return datas == null ? null : datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_wallet, parent, false);
            // The holder does the three view lookups once per inflated row, and later binds reuse
            // them.
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PaymentDetail payment = getItem(position);
        holder.tvDescription.setText(payment.getDescription());
        holder.tvTime.setText(TimeUtil.formatTime(payment.getTime()));
        // The sign comes from the type alone; a type other than INCOME or EXPENSES shows no sign.
        String sign = "";
        if (payment.getType() == PaymentDetail.INCOME) {
            sign = "+";
        } else if (payment.getType() == PaymentDetail.EXPENSES) {
            sign = "-";
        }
        // Because of Math.abs, the stored sign of the price never shows and the prefix alone
        // carries it: a price of -12.5 and a price of 12.5, both of type EXPENSES, display the
        // same minus sign followed by the formatted 12.5.
        holder.tvAmount.setText(sign + NumFormat.formatMoney(Math.abs(payment.getPrice()), 2));
        return convertView;
    }

    class ViewHolder {
        TextView tvDescription;
        TextView tvTime;
        TextView tvAmount;

        public ViewHolder(View v) {
            tvDescription = (TextView) v.findViewById(R.id.tv_description);
            tvTime = (TextView) v.findViewById(R.id.tv_time);
            tvAmount = (TextView) v.findViewById(R.id.tv_amount);
        }
    }
}
