/*
 * Shows each user who follows a goods item as one text row, built from the PushToken and
 * PushDevice entries of that user's map. Rows are recycled, but the TextView is looked up again on
 * every getView call.
 */
package com.quanoro.Zxing.Demo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanoro.Zxing.Demo.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * 
 * 类描述	这是关注商品的用户列表适配器（PushToken、PushDevice）
 */
public class ListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<Map<String, String>> list;		//关注用户集合

	public ListAdapter(Context context, ArrayList<Map<String, String>> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.push_item_listview, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.item_name);
		Map<String, String> map = list.get(position);
		// A missing key comes out as the word "null", because string concatenation turns a null
		// map value into that text. For example, token "a1" with no device shows "a1  null".
		name.setText(map.get("PushToken") + "  " + map.get("PushDevice"));
		return convertView;
	}
}
