/*
 * Feeds a ListView with category names, one text row per map in the list, each read from the
 * f_className key. The list is kept by reference, and changeData swaps it and tells the ListView
 * to redraw. getView inflates a row only when none is recycled, and otherwise reuses the
 * ViewHolder kept in the row's tag.
 */
package com.quanoro.Zxing.Demo.chatadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.general.Winner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TotailClassificationAdapter extends BaseAdapter{
	Winner winner = new Winner();
	URL url;
	HttpURLConnection conn;
	InputStream is;
	ViewHolder holder = null;
	private List<HashMap<String, Object>> displayInfo; //ListView所应该展示的信息
	private LayoutInflater inflater;
	/**
	 * This field holds the map bound most recently and is shared across getView calls.
	 */
	HashMap<String, Object> hash;
	// 绑定数据
	public TotailClassificationAdapter(Context context, List<HashMap<String , Object>> info) {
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
		// Ids are plain positions, so they shift whenever the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// Only a missing convertView is inflated. A recycled row keeps its holder in the tag,
			// which avoids another findViewById.
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.layout_totail_classfifcation, null);
				
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.ItemClassification);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			hash = getItem(position);
			
			// The value is cast to String, so any other type throws ClassCastException. The catch
			// below then prints it, and a recycled row keeps its previous text. A missing key
			// passes null to setText.
			holder.tvName.setText((String) hash.get("f_className"));

		} catch (OutOfMemoryError oom) {
			oom.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;

	}// getView
	
	private class ViewHolder {
		TextView tvName;
	}

}
