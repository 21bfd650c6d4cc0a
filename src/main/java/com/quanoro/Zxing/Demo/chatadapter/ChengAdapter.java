/*
 * Feeds a ListView with prize-winner rows. Each Winner becomes a row showing its prize amount with
 * a fixed suffix, a fixed congratulation title, its win time and a fixed image. The list given to
 * the constructor or to changeData is kept by reference and read on every getCount, getItem and
 * getView call, and changeData swaps the list and asks for a redraw. getView reuses a recycled row
 * through the ViewHolder stored in its tag, and it leaves the last holder and Winner in shared
 * fields.
 */
package com.quanoro.Zxing.Demo.chatadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.general.Winner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ChengAdapter extends BaseAdapter {

    Winner winner = new Winner();
    URL url;
    HttpURLConnection conn;
    InputStream is;
    /**
     * Shared across getView calls, this field always points at the holder of the row bound most
     * recently.
     */
    ViewHolder holder = null;
    private List<Winner> displayInfo; //ListView所应该展示的信息
    private LayoutInflater inflater;

    Winner current;	//当前行的数据

    // 绑定数据
    public ChengAdapter(Context context, List<Winner> info) {
        // This must run before the ListView first calls getCount, because displayInfo has no value
        // until it is set here.
        this.setWinner(info);
        inflater = LayoutInflater.from(context);
    }

    // 设置displayInfo，为空时使用空列表
    public void setWinner(List<Winner> info) {
        if (info != null)
            this.displayInfo = info;
        else
            this.displayInfo = new ArrayList<Winner>();
    }

    // 修改数据并通知ListView使用的Adapter数据发生改变
    public void changeData(List<Winner> info) {
        this.setWinner(info);
        // Without this call, the ListView keeps showing rows from the previous list until its next
        // layout.
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return displayInfo.size();
    }

    @Override
    public Winner getItem(int position) {
        // The position must lie between 0 and getCount()-1, otherwise List.get throws
        // IndexOutOfBoundsException.
        return displayInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id string is parsed as a decimal int, so "42" gives 42. A null or non-numeric id
        // throws NumberFormatException to the caller, since this method has no catch.
        return Integer.parseInt(displayInfo.get(position).getId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {

            // A null convertView means there is no row to recycle, so a row is inflated and its
            // child views are cached in a ViewHolder set as its tag. A recycled row gets its
            // holder back from the tag and skips the findViewById calls.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.layout_winning_record_list, null);

                holder = new ViewHolder();
                holder.ivAlbum = (ImageView) convertView.findViewById(R.id.ItemImage);
                holder.tvName = (TextView) convertView.findViewById(R.id.ItemText);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.ItemTitle);
                holder.tvTime = (TextView) convertView.findViewById(R.id.ItemTime);
                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            current = getItem(position);
            // The prize name is shown as the amount, so "10" renders as 10 followed by the suffix.
            holder.tvName.setText(current.getPrizeName() + "元话费");
            holder.tvTitle.setText("用户恭喜您中得奖品");
            holder.tvTime.setText(current.getWinnerTime());
            holder.ivAlbum.setImageResource(R.drawable.prize_winner_image);

        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;

    }// getView

    private class ViewHolder {
        ImageView ivAlbum;
        TextView tvName;
        TextView tvTitle;
        TextView tvTime;
    }
}
