/*
 * Backs a picture grid whose first cell is always the add button. The count is therefore the list
 * size plus one, and each other position reads the list one index lower. Each PictureInfo supplies
 * an already built bitmap; the adapter only displays it.
 */
package com.mivavel.gf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mivavel.gf.R;
import com.mivavel.gf.model.PictureInfo;

import java.util.List;

/**
 * Grid of picked pictures. Position 0 is the add cell the screens open the picker from; position n
 * shows the thumbnail of the list's item n - 1.
 */
public class PictureAdapter extends BaseAdapter {
    private List<PictureInfo> datas;
    private Context context;
    private LayoutInflater inflater;

    /**
     * Keeps the caller's list, so pictures it adds show after notifyDataSetChanged.
     */
    public PictureAdapter(List<PictureInfo> datas, Context context) {
        this.datas = datas;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Example: 3 pictures give 4 cells, and a null list still gives the single add cell.
        return datas == null ? 1 : datas.size() + 1;
    }

    /**
     * null for the add cell.
     */
    @Override
    public PictureInfo getItem(int position) {
        // Example: position 2 returns datas.get(1).
        return position == 0 ? null : datas.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_picture, parent, false);
            holder = new ViewHolder();
            holder.iv = (ImageView) convertView.findViewById(R.id.iv_picture);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set the image because cells are recycled.
        if (position == 0) {
            holder.iv.setImageResource(R.drawable.ic_add_picture);
        } else {
            holder.iv.setImageBitmap(getItem(position).getBitmap());
        }
        return convertView;
    }

    class ViewHolder {
        ImageView iv;
    }
}
