/*
 * Fills item_order rows for a list of orders. Each row shows a job icon, a category label, the
 * creation time through TimeUtil.getTimeString, the visit time, the description and the address.
 * It also shows a marker image when the order's obtain type is the send type. Child views are
 * found once per inflated row and cached in a ViewHolder kept as the row's tag. The icon comes
 * from getTypeImg, which maps the four skill types to entries of typeImgs.
 */
package com.mivavel.gf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavel.gf.R;
import com.mivavel.gf.constant.OrderConstant;
import com.mivavel.gf.constant.SkillConstant;
import com.mivavel.gf.model.Order;
import com.mivavel.gf.utils.TimeUtil;

import java.util.List;

public class OrderAdapter extends BaseAdapter {
    private List<Order> datas;
    private LayoutInflater inflater;
    private Context context;

    //订单工种
    private final static int TYPE_SEWER = 1;
    private final static int TYPE_WATERPROOF = 2;
    private final static int TYPE_FAUCET = 3;
    private final static int TYPE_PAINT = 4;
    private final static int TYPE_LAMP = 5;

    /**
     * types and typeImgs are parallel: indexes 0 to 3 stand for water, electric, home appliances
     * and locks in both, matching the cases in getTypeStr and getTypeImg.
     */
    private final static int[] types = { R.string.type_water, R.string.type_electric, R.string.type_electrical_appliances, R.string.type_locks };
    private final static int[] typeImgs = { R.drawable.job_water, R.drawable.job_electric, R.drawable.job_device, R.drawable.job_lock };

    public OrderAdapter(Context context, List<Order> list) {
        this.datas = list;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Order getItem(int position) {
        // Null when there is no list; getCount then reports 0, so no row asks for an item.
        return datas != null ? datas.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, whatever its position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its seven child views are looked up once, while a recycled row
        // reuses the cached holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_order, null);
            holder = new ViewHolder();
            holder.iv = (ImageView) convertView.findViewById(R.id.iv_order_icon);
            holder.tv_addr = (TextView) convertView.findViewById(R.id.tv_address);
            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_order_content);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_order_time);
            holder.tv_type = (TextView) convertView.findViewById(R.id.tv_order_type);
            holder.tv_workTime = (TextView) convertView.findViewById(R.id.tv_order_start_time);
            holder.iv_pie = (ImageView) convertView.findViewById(R.id.iv_pie);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        Order order = getItem(position);
        // The marker is made INVISIBLE rather than GONE, so it keeps its space in the layout; both
        // branches set it, so a recycled row does not keep the old state.
        if(order.getType() == OrderConstant.ORDER_OBTAIN_TYPE_SEND)
            holder.iv_pie.setVisibility(View.VISIBLE);
        else
            holder.iv_pie.setVisibility(View.INVISIBLE);
        // The icon is chosen from the order's subtype, while the label text below comes from its
        // category through SkillConstant.
        holder.iv.setImageResource(getTypeImg(order.getSubtype()));
        holder.tv_type.setText(SkillConstant.getSubTypeString(order.getCategory()));
        // The list time goes through TimeUtil.getTimeString, while the visit time uses formatTime.
        holder.tv_time.setText(TimeUtil.getTimeString(order.getCreateTime()));
        holder.tv_workTime.setText("上门时间：" + TimeUtil.formatTime(order.getWorkTime()));
        holder.tv_content.setText(order.getDescription());
        holder.tv_addr.setText(order.getAddress());
        return convertView;
    }

    class ViewHolder {
        ImageView iv;
        TextView tv_addr;
        TextView tv_type;
        TextView tv_time;
        TextView tv_workTime;
        TextView tv_content;
        ImageView iv_pie;
    }

    /**
     * Maps a skill type to the string resource at the same index in types; any other type leaves
     * the result at 0.
     */
    private int getTypeStr(int type){
        int s  = 0;
        switch (type){
            case SkillConstant.SKILL_TYPE_WATER:
                s = types[0];
                break;
            case SkillConstant.SKILL_TYPE_ELECTRIC:
                s = types[1];
                break;
            case SkillConstant.SKILL_TYPE_HOME_APPLIANCES:
                s = types[2];
                break;
            case SkillConstant.SKILL_TYPE_LOCKS:
                s = types[3];
                break;
        }
        return s;
    }

    /**
     * Same mapping into typeImgs; a type outside the four cases returns 0, which is not a valid
     * resource id.
     */
    private int getTypeImg(int type){
        int s  = 0;
        switch (type){
            case SkillConstant.SKILL_TYPE_WATER:
                s = typeImgs[0];
                break;
            case SkillConstant.SKILL_TYPE_ELECTRIC:
                s = typeImgs[1];
                break;
            case SkillConstant.SKILL_TYPE_HOME_APPLIANCES:
                s = typeImgs[2];
                break;
            case SkillConstant.SKILL_TYPE_LOCKS:
                s = typeImgs[3];
                break;
        }
        return s;
    }
}
