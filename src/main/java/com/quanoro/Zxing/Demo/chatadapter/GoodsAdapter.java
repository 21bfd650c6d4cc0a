/*
 * Lists followed goods (GoodsEntity) in layout_goods rows, showing the name and a labelled follow
 * time. Rows are recycled through a ViewHolder tag. The holder field is reused as scratch space
 * for whichever row is being bound, so its value matters only within one getView call.
 */
package com.quanoro.Zxing.Demo.chatadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.chatentity.GoodsEntity;

import java.util.List;

/**
 * Adapter for the followed goods; each row shows the goods name and the time it was followed.
 */
public class GoodsAdapter extends BaseAdapter {
	ViewHolder holder = null;
	private List<GoodsEntity> displayInfo; //ListView所应该展示的信息
	private LayoutInflater inflater;

	// 绑定数据
	public GoodsAdapter(Context context, List<GoodsEntity> info) {
		this.displayInfo = info;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return displayInfo.size();
	}

	/**
	 * The return type is narrowed to GoodsEntity, so getView can use the item without a cast.
	 */
	@Override
	public GoodsEntity getItem(int position) {
		return displayInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_goods, null);

			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.ItemTitle);
			holder.tvTime = (TextView) convertView.findViewById(R.id.ItemCount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		GoodsEntity goods = getItem(position);
		holder.tvName.setText(goods.getGoodsName());
		// The time is shown as stored, after a fixed label. A null time shows as "关注时间：null".
		holder.tvTime.setText("关注时间：" + goods.getConcerTime());

		return convertView;
	}// getView

	/**
	 * Holds one row's two text views and is stored as that row's tag.
	 */
	private class ViewHolder {
		TextView tvName;
		TextView tvTime;
	}
}
