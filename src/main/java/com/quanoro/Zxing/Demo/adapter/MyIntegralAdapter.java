/*
 * Binds the user's applications for point-exchange trials (MyIntegralBean) to my_interal_item
 * rows, showing the picture, activity name, audit status and time of applying. Recycled rows keep
 * their views in a Holder tag, and every field is set again on each getView call.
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
import com.quanoro.Zxing.Demo.chatentity.MyIntegralBean;

import java.util.ArrayList;

/**
 * 
 * 类描述	这是我的积分申请记录列表适配器
 */
public class MyIntegralAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * The list is stored as passed, not copied, so the caller's later changes show after
	 * notifyDataSetChanged.
	 */
	private ArrayList<MyIntegralBean> list;		//申请记录集合

	public MyIntegralAdapter(Context context, ArrayList<MyIntegralBean> list) {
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
		// A row is inflated and its views are looked up only when there is no recycled row to
		// reuse.
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.my_interal_item, null);
			holder.img = (ImageView) convertView.findViewById(R.id.simg_my);
			holder.name = (TextView) convertView.findViewById(R.id.activeprocName);
			holder.auditing = (TextView) convertView.findViewById(R.id.auditing);
			holder.time = (TextView) convertView.findViewById(R.id.sign_time);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		MyIntegralBean bean = list.get(position);
		holder.img.setImageBitmap(bean.getImg());
		holder.name.setText(bean.getActiveprocName());
		// The audit status and time are shown exactly as the bean holds them, with no formatting.
		holder.auditing.setText(bean.getAuditing());
		holder.time.setText(bean.getCreateTime());
		return convertView;
	}

	/**
	 * Holds one row's child views and is stored as that row's tag.
	 */
	class Holder {
		ImageView img;			//活动图片
		TextView name;			//活动名称
		TextView auditing;		//审核状态
		TextView time;			//申请时间
	}
}
