/*
 * Supplies the two-cell share grid. Each cell gets an icon and a name from two static arrays at
 * the same index.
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

/**
 * Adapter for the share panel's grid: position 0 is Weibo, position 1 is WeChat Moments.
 */
public class SelectShareAdapter extends BaseAdapter {
	// 顺序与ClickTitlePopupWindowActivity的点击处理一致
	private static final int[] icons = { R.drawable.weibo, R.drawable.weixin };
	/**
	 * Must keep the same length and order as icons. getCount uses icons, while getItem and getView
	 * index both arrays by position.
	 */
	private static final String[] names = { "新浪微博", "微信朋友圈" };
	private LayoutInflater inflater;

	public SelectShareAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return icons.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is the display name; for example, position 1 gives "微信朋友圈".
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.select_share, null);
		}
		ImageView icon = (ImageView) convertView.findViewById(R.id.shareAppIcon);
		TextView name = (TextView) convertView.findViewById(R.id.shareAppName);
		icon.setImageResource(icons[position]);
		name.setText(names[position]);
		return convertView;
	}// getView
}
