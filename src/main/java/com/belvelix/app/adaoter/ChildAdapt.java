/*
 * Adapter for ReplyActivity's reply list: each row shows one entry's formatted ip, creation time
 * and message from sublist. Rows are recycled through a ViewHolder kept in the view tag, so the
 * findViewById lookups run only when a row is first inflated.
 */
package com.belvelix.app.adaoter;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvelix.app.R;
import com.belvelix.app.activity.ReplyActivity;
import com.belvelix.app.http.MessageBean;

import java.util.List;

public class ChildAdapt extends BaseAdapter {
    private final ReplyActivity mContext;
    private final List<MessageBean.ValBean.ListBean> sublist;

    public ChildAdapt(ReplyActivity mContext, List<MessageBean.ValBean.ListBean> sublist) {
        this.mContext = mContext;
        this.sublist = sublist;
    }

    @Override
    public int getCount() {
        return sublist.size();
    }

    @Override
    public Object getItem(int position) {
        return sublist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vHolder;
        if (convertView == null) {
            vHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.child_list_item, null);
            vHolder.tv_ip = convertView.findViewById(R.id.tv_ip);
            vHolder.tv_content = convertView.findViewById(R.id.tv_content);
            vHolder.tv_time = convertView.findViewById(R.id.tv_time);
            vHolder.v_line = convertView.findViewById(R.id.v_line);
            convertView.setTag(vHolder);
        } else {
            vHolder = (ViewHolder) convertView.getTag();
        }
        vHolder.tv_ip.setText(ReplyActivity.parseIp(sublist.get(position).getIp()));
        vHolder.tv_time.setText(sublist.get(position).getCreate_time());
        vHolder.tv_content.setText(sublist.get(position).getMessage());
        // A MeasureSpec of 0 is UNSPECIFIED with size 0, so the row measures at its natural
        // height. On API 16 and up, v_line then gets that height as its minimum so the line spans
        // the whole row.
        convertView.measure(0, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            vHolder.v_line.setMinimumHeight(convertView.getMeasuredHeight());
        }
        return convertView;
    }

    class ViewHolder {
        TextView tv_content;
        TextView tv_ip;
        TextView tv_time;
        View v_line;
    }
}
