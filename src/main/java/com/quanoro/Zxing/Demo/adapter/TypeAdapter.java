/*
 * Backs the side menu's expandable list. Groups are the top-level categories in parents, and
 * children[g] holds the subcategories of group g. Group and child rows are inflated from separate
 * layouts and show only each TypeEntry's name. children may be shorter than parents;
 * getChildrenCount then reports zero for the extra groups, so the list never asks for a child list
 * that is not there.
 */
package com.quanoro.Zxing.Demo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.general.TypeEntry;

import java.util.ArrayList;

/**
 * 
 * 类描述	这是侧边菜单的分类列表适配器：组为大类，子项为小类
 */
public class TypeAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	private ArrayList<TypeEntry> parents;		//大类
	private ArrayList<ArrayList<TypeEntry>> children;	//小类，可能比大类少

	public TypeAdapter(Context context, ArrayList<TypeEntry> parents,
			ArrayList<ArrayList<TypeEntry>> children) {
		this.inflater = LayoutInflater.from(context);
		this.parents = parents;
		this.children = children;
	}

	public int getGroupCount() {
		return parents.size();
	}

	public int getChildrenCount(int groupPosition) {
		// 没有对应小类集合的大类没有子项
		if (groupPosition < children.size()) {
			// For example, with 3 parents and 2 child lists, groups 0 and 1 report the sizes of
			// their lists and group 2 reports 0.
			return children.get(groupPosition).size();
		}
		return 0;
	}

	public Object getGroup(int groupPosition) {
		return parents.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		// Valid only for positions that getChildrenCount allows. A group without a child list has
		// no children to ask for.
		return children.get(groupPosition).get(childPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Child ids count only within their own group, so child 1 of group 0 and child 1 of group
		// 2 both get id 1.
		return childPosition;
	}

	public boolean hasStableIds() {
		// Ids are positions, so they change whenever the lists change.
		return false;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.left_item_type, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.tv_item_title);
		title.setText(parents.get(groupPosition).getName());
		return convertView;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.left_item, null);
		}
		TextView item = (TextView) convertView.findViewById(R.id.tv_item);
		item.setText(children.get(groupPosition).get(childPosition).getName());
		return convertView;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {		//子项可点击
		return true;
	}
}
