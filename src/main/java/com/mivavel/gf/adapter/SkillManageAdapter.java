/*
 * Binds a list of SkillItem records to rows of item_skill_manage for an AdapterView. getView
 * reuses recycled rows through a ViewHolder kept in each row's tag, then fills the row from its
 * item: an icon and a label chosen by skill type, and a status label and text color chosen by
 * status. It also sets a section header whose text depends on whether the status is success; the
 * header is shown only on the first row or where success differs from the row above. Type and
 * status codes become resource ids through three private switch lookups over the static arrays.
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

public class SkillManageAdapter extends BaseAdapter {

    /** 未开始 */
    private static final int STATUS_NOT_YET = -1;
    /** 无 */
    private static final int STATUS_NONE = 0;
    /** 成功 */
    private static final int STATUS_SUCCESS = 1;
    /** 材料不全 失败*/
    private static final int STATUS_FAIL_DATA_INCOMPLETE = 2;
    /** 身份证有误 失败*/
    private static final int STATUS_FAIL_IDCARD_VAGUE = 3;
    /** 资料有误*/
    private static final int STATUS_FAIL_DATA_ERROR = 4;

    /** 水电 */
    private static final int TYPE_SEWER = 1;
    /** 防水 */
    private static final int TYPE_WATERPROOF = 2;
    /** 水龙头 */
    private static final int TYPE_FAUCET = 3;
    /** 油漆 */
    private static final int TYPE_PAINT = 4;
    /** 灯具 */
    private static final int TYPE_LAMP = 5;

    /**
     * Label resources for water, electric, home appliances and locks at indexes 0 to 3, in the
     * same order as typeImgs; getTypeStr and getTypeImg both rely on that shared order.
     */
    private static final int [] types = new int[] {
            R.string.type_water,
            R.string.type_electric,
            R.string.type_electrical_appliances,
            R.string.type_locks
    };

    /** 水管维修   电线维修 家电维修  锁  */
    private static final int [] typeImgs = new int[] {
            R.drawable.job_water,
            R.drawable.job_electric,
            R.drawable.job_device,
            R.drawable.job_lock
    };

    /**
     * Status label resources: index 0 for STATUS_NOT_YET, 1 for STATUS_NONE, 2 for STATUS_SUCCESS,
     * and 3 shared by the three failure statuses.
     */
    private static final int [] type_certification = new int[] {
            R.string.apply,
            R.string.committed,
            R.string.already,
            R.string.failed
    };

    private Context context;
    /**
     * Held by reference and read on every call, so changes to this list reach the view after
     * notifyDataSetChanged.
     */
    private List<SkillItem> items;
    private LayoutInflater inflater;

    public SkillManageAdapter(Context context, List<SkillItem> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view asks for no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public SkillItem getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an item's id changes when rows are inserted or removed
        // before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflation happens only when no recycled row is offered; a recycled row already carries
        // its ViewHolder in the tag, so its child views are not looked up again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_skill_manage, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SkillItem item = getItem(position);

        //分隔标头
        if (item.getStatus() == STATUS_SUCCESS) {
            holder.tvSep.setText("已认证技能");
        } else {
            holder.tvSep.setText("可认证技能");
        }

        // Both visibility states are set explicitly because a recycled row keeps whatever
        // visibility it had before. The header shows at position 0 and wherever the success state
        // differs from the previous item. For example, statuses 1, 1, -1, 2 give visible, gone,
        // visible, gone, so each run of success or non-success rows gets one header.
        if (position == 0) {
            holder.tvSep.setVisibility(View.VISIBLE);
        } else if (position > 0) {
            // 与前一列表项比较，不一样才做变动
            if (item.getStatus() == STATUS_SUCCESS){
                if (getItem(position - 1).getStatus() != STATUS_SUCCESS) {
                    holder.tvSep.setVisibility(View.VISIBLE);
                } else {
                    holder.tvSep.setVisibility(View.GONE);
                }
            } else {
                if (getItem(position - 1).getStatus() == STATUS_SUCCESS) {
                    holder.tvSep.setVisibility(View.VISIBLE);
                } else {
                    holder.tvSep.setVisibility(View.GONE);
                }
            }
        }

        // A type outside the four SkillConstant codes yields resource id 0 from both lookups.
        holder.ivIcon.setImageResource(getTypeImg(item.getType()));
        holder.tvType.setText(getTypeStr(item.getType()));
        int statu = item.getStatus();
        // Color is applied after setText because changeTextColor restyles whatever text the view
        // holds at that moment. Not-yet rows get an ARGB color with its own alpha, success rows
        // opaque black, and every other status semi-transparent black.
        if (statu == STATUS_NOT_YET) {
            holder.tvApply.setText(getTypeCertification(STATUS_NOT_YET));
            changeTextColor(holder.tvApply, "#E61565CC");
        } else {
            if (statu == STATUS_SUCCESS) {
                holder.tvApply.setText(getTypeCertification(STATUS_SUCCESS));
                changeTextColor(holder.tvApply, "#000000");
            } else {
                // Any status value not listed in getTypeCertification's switch gets resource id 0
                // here.
                holder.tvApply.setText(getTypeCertification(statu));
                changeTextColor(holder.tvApply, "#80000000");
            }
        }
        return convertView;
    }

    /**
     * Wraps the view's current text in one span covering its full length. Color.parseColor accepts
     * #RRGGBB or #AARRGGBB and throws IllegalArgumentException for other strings.
     */
    public void changeTextColor(TextView text, String color) {
        String textIn = text.getText().toString();
        SpannableString styledText = new SpannableString(textIn);
        styledText.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, textIn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setText(styledText);
    }

    /**
     * Applies the same full-length color span as above, but to a plain string; it returns the span
     * and touches no view.
     */
    public SpannableString changeTextColor(String str, String color) {
        SpannableString styledText = new SpannableString(str);
        styledText.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styledText;
    }

    /**
     * Caches the four child views of one inflated row so getView skips findViewById on recycled
     * rows.
     */
    private class ViewHolder {
        private TextView tvType;
        private TextView tvApply;
        private TextView tvSep;
        private ImageView ivIcon;

        ViewHolder(View view) {
            tvType = (TextView) view.findViewById(R.id.tv_type);
            tvApply = (TextView) view.findViewById(R.id.tv_apply);
            tvSep = (TextView) view.findViewById(R.id.tv_sep);
            ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
        }

    }

    /**
     * Maps a skill type to its label resource through the types array and returns 0 for any other
     * type.
     */
    private int getTypeStr(int type) {
        int resid = 0;
        switch (type) {
            case SkillConstant.SKILL_TYPE_WATER:
                resid = types[0];
                break;
            case SkillConstant.SKILL_TYPE_ELECTRIC:
                resid = types[1];
                break;
            case SkillConstant.SKILL_TYPE_HOME_APPLIANCES:
                resid = types[2];
                break;
            case SkillConstant.SKILL_TYPE_LOCKS:
                resid = types[3];
                break;
        }
        return resid;
    }

    /**
     * Same mapping as getTypeStr, but into typeImgs for the row icon.
     */
    private int getTypeImg(int type) {
        int resid = 0;
        switch (type) {
            case SkillConstant.SKILL_TYPE_WATER:
                resid = typeImgs[0];
                break;
            case SkillConstant.SKILL_TYPE_ELECTRIC:
                resid = typeImgs[1];
                break;
            case SkillConstant.SKILL_TYPE_HOME_APPLIANCES:
                resid = typeImgs[2];
                break;
            case SkillConstant.SKILL_TYPE_LOCKS:
                resid = typeImgs[3];
                break;
        }
        return resid;
    }

    /**
     * Maps a status to its label index. For example, 3 falls through with 2 and 4 to index 3,
     * while any unlisted value leaves 0.
     */
    private int getTypeCertification(int status) {
        int resid = 0;
        switch (status) {
            case STATUS_NOT_YET:
                resid = type_certification[0];
                break;
            case STATUS_NONE:
                resid = type_certification[1];
                break;
            case STATUS_SUCCESS:
                resid = type_certification[2];
                break;
            case STATUS_FAIL_DATA_INCOMPLETE:
            case STATUS_FAIL_DATA_ERROR:
            case STATUS_FAIL_IDCARD_VAGUE:
                resid = type_certification[3];
                break;
        }
        return resid;
    }

}
