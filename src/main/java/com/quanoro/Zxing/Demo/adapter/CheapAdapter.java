/*
 * Binds CheapGoods items to cheap_item rows, reusing row views through a Holder stored as the view
 * tag, so view lookups happen once per inflated row. Each row shows the item's bitmap, or a
 * drawable fallback when it is null, plus title, meta, price, time, and up and down vote counts.
 * The list reference passed to the constructor is read on every call, so count and rows reflect
 * its current contents.
 */
package com.quanoro.Zxing.Demo.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.general.CheapGoods;

import java.util.ArrayList;

/**
 * 
 * 类描述	这是特价信息适配器
 */
public class CheapAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<CheapGoods> list;		//特价商品集合
	private Context context;

	/**
	 * The list must be non-null, because getCount calls size on it directly.
	 */
	public CheapAdapter(Context context,
			ArrayList<CheapGoods> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.context = context;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * The id is just the position, so ids are not stable across list changes.
	 */
	public long getItemId(int position) {		//这是获取position的位置
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.cheap_item, null);
			holder.simg = (ImageView) convertView.findViewById(R.id.simg);
			holder.title = (TextView) convertView.findViewById(R.id.titlel);
			holder.meta = (TextView) convertView.findViewById(R.id.meta);
			holder.price = (TextView) convertView.findViewById(R.id.price_sheap);
			holder.dtime = (TextView) convertView.findViewById(R.id.dtime);
			holder.yesCount = (TextView) convertView.findViewById(R.id.yes_count);
			holder.noCount = (TextView) convertView.findViewById(R.id.no_count);
			// Storing the holder lets recycled views skip findViewById on later binds.
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// If the position is past the end of the list, the recycled row keeps whatever it showed
		// before.
		if (position < list.size()) {
			CheapGoods bean = list.get(position);
			if (bean.getSimg() != null) {
				holder.simg.setImageBitmap(bean.getSimg());
				
			} else {
			// The fallback resource is decoded again on every bind of an item without a bitmap.
			holder.simg.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
					R.drawable.cheap_img_item));
			}
			
			holder.title.setText(bean.getTitle());
			holder.meta.setText(bean.getMeta());
			holder.price.setText(bean.getPrice());
			holder.dtime.setText(bean.getDtime());
			// Example: a yesCount of 12 shows "顶(12)", and a noCount of 3 shows "踩(3)".
			holder.yesCount.setText("顶("+bean.getYesCount()+")");
			holder.noCount.setText("踩("+bean.getNoCount()+")");
			holder.dtime.setText(bean.getDtime());
			
		}
		return convertView;
	}

	/**
	 * Caches one row's child views; it is created only when a new row is inflated.
	 */
	class Holder {
		ImageView simg;			//缩略图
		TextView meta;
		TextView title;			//标题
		TextView price;			//价格
		TextView dtime;		//时间
		TextView yesCount;		//顶
		TextView noCount;      //踩

	}
}
