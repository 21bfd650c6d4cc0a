/*
 * Feeds a ListView with a hot-goods ranking, building each row from a map keyed by goodName,
 * goodImage and goodCount. The list is kept by reference and read on every call, and changeData
 * replaces it and tells the ListView to redraw. getView inflates a fresh row on every call, then
 * marks the first three ranks with a drawable taken from the map and every later rank with its
 * 1-based number.
 */
package com.quanoro.Zxing.Demo.chatadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.general.Winner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HotGoodsAdapter extends BaseAdapter{
	Winner winner = new Winner();
	URL url;
	HttpURLConnection conn;
	InputStream is;
	ViewHolder holder = null;
	private List<HashMap<String, Object>> displayInfo; //ListView所应该展示的信息
	private LayoutInflater inflater;
    /**
     * This field holds the map bound most recently and is overwritten on each getView call.
     */
    HashMap<String, Object> hash;
    
    // 绑定数据
    public HotGoodsAdapter(Context context, List<HashMap<String , Object>> info) {
        this.setDisplayInfo(info);
        inflater =LayoutInflater.from(context);
    }
    
    // 设置displayInfo，为空时使用空列表
    public void setDisplayInfo(List<HashMap<String , Object>> info) {
        if (info != null)
            this.displayInfo = info;
        else
            this.displayInfo = new ArrayList<HashMap<String, Object>>();
    }
    
    // 修改数据并通知ListView使用的Adapter数据发生改变
    public void changeData(List<HashMap<String , Object>> info) {
    	this.setDisplayInfo(info);
        this.notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return displayInfo.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return displayInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes whenever its place in the list changes.
        return position;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {

				// A new row is inflated on every call, even when a convertView is passed in.
				convertView = inflater.inflate(R.layout.layout_hot_goods, null);
								
				holder = new ViewHolder();
				holder.btnRank = (Button) convertView.findViewById(R.id.ItemImage);
				holder.tvName = (TextView) convertView.findViewById(R.id.ItemTitle);
				holder.tvCount = (TextView) convertView.findViewById(R.id.ItemCount);
				convertView.setTag(holder);

			
			hash = getItem(position);
				holder.tvName.setText((String) hash.get("goodName"));
				holder.tvName.setFocusable(false);
				
				// 前三名显示图片，其余显示名次
				if(position < 3){
					
					// For positions 0 to 2, goodImage must hold an Integer drawable resource id. A
					// missing value makes the unboxing throw NullPointerException, which the catch
					// below only prints.
					holder.btnRank.setBackgroundResource((Integer) hash.get("goodImage"));
				}else {
					// From position 3 on, the button shows the 1-based rank, so position 3
					// displays "4".
					holder.btnRank.setText((position + 1) + "");
				}
				
				// goodCount is joined by string concatenation, so a value of any type works and a
				// missing key shows "null".
				holder.tvCount.setText(hash.get("goodCount")+ "人关注");
			
			
		} catch (OutOfMemoryError oom) {
			oom.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
		
	}// getView
	
	
	private class ViewHolder {
		Button btnRank;
		TextView tvName;
		TextView tvCount;
	}

}
