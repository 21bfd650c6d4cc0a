/*
 * Binds a list of IntegralBean activities to integral_item rows for a ListView. getView reuses a
 * recycled row when one is given, and keeps that row's child views in a Holder tag, so
 * findViewById runs only when a row is first inflated. Every shown field is set again on each
 * call, so a reused row never keeps the previous item's data.
 */
package com.quanoro.Zxing.Demo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.chatentity.IntegralBean;

import java.util.List;

/**
 * 
 * 类描述	这是积分换试用活动列表适配器
 */
public class IntegralAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * The list is stored as passed, not copied. Changes made to it by the caller are seen on the
	 * next bind, once notifyDataSetChanged is called.
	 */
	private List<IntegralBean> list;		//活动集合

	public IntegralAdapter(Context context, List<IntegralBean> list) {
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
		Holder holder;
		// convertView is null when there is no row to recycle. In that case the row is inflated
		// and its views are looked up once.
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.integral_item, null);
			holder.img = (ImageView) convertView.findViewById(R.id.show_siv);
			holder.name = (TextView) convertView.findViewById(R.id.activeprocName);
			holder.introduction = (TextView) convertView.findViewById(R.id.introduction);
			holder.applications = (TextView) convertView.findViewById(R.id.applications);
			holder.integral = (TextView) convertView.findViewById(R.id.integral);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		IntegralBean bean = list.get(position);
		holder.img.setImageBitmap(bean.getImg());
		holder.name.setText(bean.getActiveprocName());
		holder.introduction.setText(bean.getIntroduction());
		// Counts and points get a unit suffix: 12 applications become "12人申请" and 300 points
		// become "300积分".
		holder.applications.setText(bean.getApplications() + "人申请");
		holder.integral.setText(bean.getIntegral() + "积分");
		return convertView;
	}

	/**
	 * Holds one row's child views and is stored as that row's tag.
	 */
	class Holder {
		ImageView img;			//活动图片
		TextView name;			//活动名称
		TextView introduction;	//简介
		TextView applications;	//申请人数
		TextView integral;		//所需积分
	}
}
