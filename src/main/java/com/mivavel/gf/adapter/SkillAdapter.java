/*
 * Lists skill items in item_skill rows, each showing the skill's icon, its name and a
 * certification label whose text and colour follow the item's status. Six status codes map to four
 * labels: not yet submitted gives apply, none gives committed, success gives already, and the
 * three failure reasons share failed. getView sets the label text first and then recolours it with
 * changeTextColor, which wraps the view's current text in a colour span, so these two calls must
 * run in that order.
 */
package com.mivavel.gf.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavel.gf.R;
import com.mivavel.gf.constant.SkillConstant;
import com.mivavel.gf.model.SkillItem;

import java.util.List;

public class SkillAdapter extends BaseAdapter {
    private List<SkillItem> datas;
    private LayoutInflater inflater;
    private Context context;

    /**
     * Parallel lookup tables read by getTypeStr, getTypeImg and getTypeCertification; their order
     * must stay in step with the cases of those switches.
     */
    private final static int[] types = { R.string.type_water, R.string.type_electric, R.string.type_electrical_appliances, R.string.type_locks };
    private final static int[] typeImgs = { R.drawable.job_water, R.drawable.job_electric, R.drawable.job_device, R.drawable.job_lock };
    private final static int[] type_certification = { R.string.apply, R.string.committed, R.string.already, R.string.failed };

    //请求体状态
    private static final int STATUS_NONE                = 0;        //无状态

    /**
     * Status codes as the item carries them; getTypeCertification has labels only for -1, 0 and 1
     * to 4.
     */
    private final static int STATUS_NOT_YET             = -1;       //没提交
    private final static int STATUS_SUCCESS             = 1;        //已通过
    private final static int STATUS_FAIL_DATA_INCOMPLETE= 2;        //提交资料不完整
    private final static int STATUS_FAIL_IDCARD_VAGUE   = 3;        //身份证照片模糊
    private final static int STATUS_FAIL_DATA_ERROR     = 4;        //资料错误

    public SkillAdapter(Context context, List<SkillItem> list) {
        this.context = context;
        datas = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public SkillItem getItem(int position) {
        // Returns null when there is no list, in which case getCount gives 0.
        return datas != null ? datas.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Three child views are cached in a ViewHolder on first inflate and reused when the row is
        // recycled.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_skill, null);
            holder = new ViewHolder();
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.tvApply = (TextView) convertView.findViewById(R.id.tv_apply);
            holder.tvType = (TextView) convertView.findViewById(R.id.tv_type);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        SkillItem item = getItem(position);
        // The icon and the name both come from item.getType() through the parallel tables.
        holder.ivIcon.setImageResource(getTypeImg(item.getType()));
        holder.tvType.setText(getTypeStr(item.getType()));
        //设置文本颜色
        int status = item.getStatus();
        // All three branches set the same label text and differ only in colour. Not-yet-submitted
        // uses its own colour and success uses opaque black. Every other status, submitted and the
        // failures alike, uses the eight-digit colour, which Color.parseColor reads as alpha then
        // RGB. For status 3 the label is the failed string in that last colour.
        if(status == STATUS_NOT_YET){
            holder.tvApply.setText(getTypeCertification(status));
            // changeTextColor reads back the text just set, so it must come after setText.
            changeTextColor(holder.tvApply, "#E61565CC");
        }else if(status == STATUS_SUCCESS){
            holder.tvApply.setText(getTypeCertification(status));
            changeTextColor(holder.tvApply, "#000000");
        }else {
            holder.tvApply.setText(getTypeCertification(status));
            changeTextColor(holder.tvApply, "#80000000");
        }
        return convertView;
    }

    /**
     * The fields are private but getView can still reach them, because the holder is an inner
     * class of the adapter.
     */
    class ViewHolder {
        private ImageView ivIcon;
        private TextView tvApply;
        private TextView tvType;
    }

    /**
     * Recolours whatever text the view now holds: the text is copied as a plain string, one
     * ForegroundColorSpan covers its whole length, and the result replaces the view's text, so any
     * earlier spans are dropped.
     */
    public void changeTextColor(TextView textView, String color){
        String str = textView.getText().toString();
        SpannableString spanStr = new SpannableString(str);
        spanStr.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spanStr);
    }

    /**
     * Applies the same whole-length colour span to a plain string and returns it instead of
     * setting it on a view.
     */
    public SpannableString changeTextColor(String text, String color){
        SpannableString spanStr = new SpannableString(text);
        spanStr.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanStr;
    }

    /**
     * Maps a skill type to its name resource; a type outside the four cases leaves the result at
     * 0.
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
     * Maps a skill type to its icon resource in the same order as getTypeStr, and likewise returns
     * 0 for any other type.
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

    /**
     * The three failure codes fall through to one case and share the failed label. A status with
     * no case returns 0, which is not a valid resource id.
     */
    private int getTypeCertification(int status){
        int s  = 0;
        switch (status){
            case STATUS_NOT_YET://申请
                s = type_certification[0];
                break;
            case STATUS_NONE://已提交
                s = type_certification[1];
                break;
            case STATUS_SUCCESS://已认证
                s = type_certification[2];
                break;
            case STATUS_FAIL_DATA_INCOMPLETE://认证失败
            case STATUS_FAIL_IDCARD_VAGUE:
            case STATUS_FAIL_DATA_ERROR:
                s = type_certification[3];
                break;
        }
        return s;
    }
}
