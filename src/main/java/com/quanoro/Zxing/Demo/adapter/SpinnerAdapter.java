/*
 * Feeds the category spinner from a list of TypeEntry, drawing each entry's name in spinner_item.
 * getView serves both the closed spinner and its drop-down, because BaseAdapter's getDropDownView
 * falls back to getView.
 */
package com.quanoro.Zxing.Demo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.general.TypeEntry;

import java.util.ArrayList;

/**
 * 
 * 类描述	这是爆料分类下拉框适配器，位置p对应list.get(p)
 */
public class SpinnerAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<TypeEntry> list;		//分类集合

	public SpinnerAdapter(Context context, ArrayList<TypeEntry> list) {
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
		// The id is the position, so it is only as stable as the order of the list.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.spinner_item, null);
		}
		// The TextView is looked up on every call, because the recycled view carries no holder.
		TextView type = (TextView) convertView.findViewById(R.id.type);
		type.setText(list.get(position).getName());
		return convertView;
	}
}
