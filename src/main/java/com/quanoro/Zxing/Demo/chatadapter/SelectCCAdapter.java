/*
 * Fills the agent-choice grid with one name per agent, taking each name by position from the
 * static GoodsMessageActivity.mArrayList. The number of cells comes from the constructor, not from
 * that list, so the two can differ. A position with no name gets a numbered label instead.
 */
package com.quanoro.Zxing.Demo.chatadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanoro.Zxing.Demo.GoodsMessageActivity;
import com.quanoro.Zxing.Demo.R;

/**
 * Adapter for the grid of customer-service agents; item p is GoodsMessageActivity.mArrayList.get(p).
 */
public class SelectCCAdapter extends BaseAdapter {
	ViewHolder holder = null;
	/**
	 * Fixed when the adapter is built; a different agent count needs a new adapter.
	 */
	private int agentCount;	//客服人数
	private LayoutInflater inflater;

	public SelectCCAdapter(Context context, int agentCount) {
		this.agentCount = agentCount;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return agentCount;
	}

	@Override
	public Object getItem(int position) {
		// The item is only the position, boxed as an Integer.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chat_item_left, null);

			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.ccName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 客服名单可能比人数短，缺的按序号显示
		if (position < GoodsMessageActivity.mArrayList.size()) {
			holder.tvName.setText(GoodsMessageActivity.mArrayList.get(position));
		} else {
			// Labels start at 1. With 3 agents and 1 name, positions 1 and 2 show "客服2" and "客服3".
			holder.tvName.setText("客服" + (position + 1));
		}

		return convertView;
	}// getView

	private class ViewHolder {
		TextView tvName;
	}
}
