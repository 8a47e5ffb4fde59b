/*
 * Shows in-progress orders in a ListView, giving each row one of four layouts chosen from the
 * order's state and substate, and wires the row's buttons to the next step of the job.
 * getItemViewType maps an order to a type, createView inflates the matching layout, and getView
 * binds the shared text fields, then attaches listeners only to the buttons that layout contains.
 * The arrive and finish buttons open their screens with the order id. The phone button asks for
 * confirmation before dialling, and the pause and continue buttons POST to the server and reload
 * the list through the hosting activity. The context passed in must be an OrderOngoingActivity,
 * since it supplies the dialogs, preferences, Gson and the refresh call.
 */
package com.mivavel.gf.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavel.gf.R;
import com.mivavel.gf.activity.ArriveActivity;
import com.mivavel.gf.activity.BaseActivity;
import com.mivavel.gf.activity.FinishOrderActivity;
import com.mivavel.gf.activity.OrderOngoingActivity;
import com.mivavel.gf.constant.OrderConstant;
import com.mivavel.gf.constant.URLConstant;
import com.mivavel.gf.model.ProcessingOrder;
import com.mivavel.gf.model.Status;
import com.mivavel.gf.net.HttpUtil;
import com.mivavel.gf.utils.ResponseConfig;
import com.mivavel.gf.utils.TimeUtil;

import java.util.List;

/**
 * 进行中订单列表适配器
 */
public class OngoingAdapter extends BaseAdapter {
    /**
     * Row view types must stay within 0..3, because getViewTypeCount returns 4 and ListView keeps
     * one recycle bin per type.
     */
    private static final int TYPE_ARRIVE = 0;
    private static final int TYPE_PAUSE = 1;
    private static final int TYPE_CONTINUE = 2;
    private static final int TYPE_FINISH = 3;

    private Context context;
    private LayoutInflater inflater;
    private List<ProcessingOrder> datas;
    /**
     * The same object as context, cast once; it starts activities, shows dialogs, supplies the
     * master id and Gson, and refreshes the list.
     */
    private OrderOngoingActivity activity;

    public OngoingAdapter(Context context, List<ProcessingOrder> datas) {
        this.context = context;
        this.datas = datas;
        // Throws ClassCastException unless the context is an OrderOngoingActivity.
        activity = (OrderOngoingActivity) context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public ProcessingOrder getItem(int position) {
        return datas == null ? null : datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // A paused order gets the continue row and a running one the pause row. A finished order
        // whose substate is also finish gets the finishing row, and the literal state 2 gets the
        // arrive row.
        int type;
        ProcessingOrder order = getItem(position);
        if (order.getState() == OrderConstant.STATE_PAUSE) {
            type = TYPE_CONTINUE;
        } else if (order.getState() == OrderConstant.STATE_ONGOING) {
            type = TYPE_PAUSE;
        } else if (order.getState() == OrderConstant.STATE_FINISH && order.getSubstate() == OrderConstant.ORDER_STATE_FINISH) {
            type = TYPE_FINISH;
        } else if (order.getState() == 2) {
            type = TYPE_ARRIVE;
        } else {
            // BaseAdapter returns 0 here, the same value as TYPE_ARRIVE, so an order in any other
            // state is given the arrive row type.
            type = super.getItemViewType(position);
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    //创建不同的view
    private View createView(int type) {
        View view;
        switch (type) {
            case TYPE_ARRIVE:
                view = inflater.inflate(R.layout.item_order_undo, null);
                break;
            case TYPE_PAUSE:
                view = inflater.inflate(R.layout.item_order_pause, null);
                break;
            case TYPE_CONTINUE:
                view = inflater.inflate(R.layout.item_order_continue, null);
                break;
            case TYPE_FINISH:
                view = inflater.inflate(R.layout.item_order_finishing, null);
                break;
            default://待完成
                view = inflater.inflate(R.layout.item_order_finishing, null);
                break;
        }

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ProcessingOrder order = getItem(position);
        ViewHolder holder;
        // ListView only passes back a convertView from the bin for this position's view type, so a
        // recycled row already has the right layout and holder.
        if (convertView == null) {
            convertView = createView(getItemViewType(position));
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvAddr.setText(order.getAddress());
        holder.tvTime.setText("上门时间：" + TimeUtil.formatTime(order.getWorkTime()));
        holder.tvContent.setText(order.getDescription());
        // Only layouts that contain tv_finish_time show the finish time; in the other layouts
        // findViewById returned null.
        if (holder.tvFinishTime != null) {
            holder.tvFinishTime.setText("完成时间：" + TimeUtil.formatTime(order.getFinishTime()));
        }

        //到达
        if (holder.btnArrive != null) {
            // Listeners are set again on every bind because a recycled row may have shown another
            // order; each listener captures the final order for this position.
            holder.btnArrive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ArriveActivity.class);
                    // The target screen receives the order id under the key orderID, and the
                    // finish button below passes it the same way.
                    intent.putExtra("orderID", order.getOrderID());
                    activity.startActivity(intent);
                }
            });
        }

        //完工
        if (holder.btnFinish != null) {
            holder.btnFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, FinishOrderActivity.class);
                    intent.putExtra("orderID", order.getOrderID());
                    activity.startActivity(intent);
                }
            });
        }

        //拨打电话
        if (holder.btnPhone != null) {
            holder.btnPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The phone number is shown as the dialog's message, and dialling happens only
                    // in the dialog's callback; appending an empty string turns the phone value
                    // into text.
                    activity.showCommonDialog("确定要向下面的号码拨打电话吗？", order.getPhone() + "", new BaseActivity.DialogCallback() {
                        @Override
                        public void onClick() {
                            Intent intent = new Intent();
                            // ACTION_CALL places the call at once rather than opening the dialer,
                            // and on Android it needs the CALL_PHONE permission.
                            intent.setAction(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + order.getPhone()));
                            activity.startActivity(intent);
                        }
                    });
                }
            });
        }

        //继续
        if (holder.btnContinue != null) {
            holder.btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress dialog stays up until a callback runs, and it is dismissed on
                    // acceptance, rejection or failure alike.
                    activity.showProgressDialog("");
                    // The base path, the master id from preferences, the RESUME segment and the
                    // order id are joined as they are, with no separator added between them.
                    String url = "https://api.example/bee/master/" + activity.getPreferenceUtil().getMasterId() + URLConstant.RESUME + order.getOrderID();
                    // Posts an empty body, and the reply arrives through the CallBack.
                    HttpUtil.getInstance().post(url, "", null, new HttpUtil.CallBack() {
                        @Override
                        public void success(String result) {
                            // The reply is parsed with the activity's Gson into a Status, whose
                            // code decides whether the list is reloaded.
                            Status status = activity.getGson().fromJson(result, Status.class);
                            // The list refreshes only when ResponseConfig accepts the status
                            // code; the dialog goes either way.
                            if (ResponseConfig.newInstance(activity).config(status.getStatusCode())) {//处理返回码
                                activity.execute();//刷新列表
                                activity.dismissProgressDialog();
                            } else {
                                activity.dismissProgressDialog();
                            }
                        }

                        @Override
                        public void fail(String error) {
                            // On a request failure the dialog is closed and the error text from
                            // HttpUtil is shown in a short toast.
                            activity.dismissProgressDialog();
                            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }

        //暂停
        if (holder.btnPause != null) {
            holder.btnPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showProgressDialog("");
                    // Same flow as the continue button, with the PAUSE segment in place of RESUME.
                    String url = "https://api.example/bee/master/" + activity.getPreferenceUtil().getMasterId() + URLConstant.PAUSE + order.getOrderID();
                    HttpUtil.getInstance().post(url, "", null, new HttpUtil.CallBack() {
                        @Override
                        public void success(String result) {
                            Status status = activity.getGson().fromJson(result, Status.class);
                            if (ResponseConfig.newInstance(activity).config(status.getStatusCode())) {//处理返回码
                                activity.execute();//刷新列表
                                activity.dismissProgressDialog();
                            } else {
                                activity.dismissProgressDialog();
                            }
                        }

                        @Override
                        public void fail(String error) {
                            activity.dismissProgressDialog();
                            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }

        return convertView;
    }

    /**
     * Holds every view that any of the four layouts may contain; a view missing from the inflated
     * layout stays null, which is what getView's null checks test.
     */
    class ViewHolder {
        TextView tvAddr;
        TextView tvTime;
        TextView tvContent;
        TextView tvFinishTime;

        Button btnPhone;
        Button btnPause;
        Button btnContinue;
        Button btnArrive;
        Button btnFinish;

        public ViewHolder(View view) {
            tvAddr = (TextView) view.findViewById(R.id.tv_address);
            tvTime = (TextView) view.findViewById(R.id.tv_time);
            tvContent = (TextView) view.findViewById(R.id.tv_content);
            tvFinishTime = (TextView) view.findViewById(R.id.tv_finish_time);

            btnPhone = (Button) view.findViewById(R.id.btn_phone);
            btnPause = (Button) view.findViewById(R.id.btn_pause);
            btnContinue = (Button) view.findViewById(R.id.btn_continue);
            btnArrive = (Button) view.findViewById(R.id.btn_arrive);
            btnFinish = (Button) view.findViewById(R.id.btn_finish);
        }
    }
}
