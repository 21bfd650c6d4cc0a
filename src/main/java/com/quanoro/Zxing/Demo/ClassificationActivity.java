/*
 * Shows a product-category list that is read back from shared preferences each time the screen
 * resumes, and starts joining a discussion group when a row is tapped. onResume creates fresh list
 * and groupkey lists, and loadArray fills them from the "statuslist" and "groupkeylist" stores and
 * attaches a new MyAdapter. The adapter draws entries that also appear in groupkey as
 * non-clickable image headers and every other entry as a text row. A tap saves the chosen name,
 * marks the origin as a group talk, shows a progress dialog and calls registLoginJoin.
 */
package com.quanoro.Zxing.Demo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.chatView.BaseActivity;
import com.quanoro.Zxing.Demo.chatmodel.GetRedPaper;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;
import com.quanoro.Zxing.Demo.general.Chuanshu;
import com.quanoro.Zxing.Demo.general.Connect;
import com.quanoro.Zxing.Demo.general.GsonToHelper;
import com.quanoro.Zxing.Demo.general.Winner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClassificationActivity extends BaseActivity{
	public  ListView mListView;
	Connect connect=new Connect();
	Gson gson=new Gson();
	Intent inte=new Intent();
	GsonToHelper gsonhelper=new GsonToHelper();


	ImageView imgView;
	ViewGroup.LayoutParams params03;
	Drawable btnDrawable;
	private List<String> list;
	Winner winner=new Winner();
	private Chuanshu chuanshu2;
	private List<HashMap<String, Object>> flagList;
	private List<String> groupkey;
	private String serverIp = "";
	private String serverResponse = "";
	private List<String> returnGroupJson=null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_classification_super);
		PushAgent.getInstance(this).onAppStart();
		
		
		mListView=(ListView) findViewById(R.id.classification_super);
		mListView.setOnItemClickListener(onItemClickListener);
		btnDrawable = getApplicationContext().getResources().getDrawable(R.drawable.mdl_faild_hint);
		 params03 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); 

		//红包活动
		GetRedPaper.getRedPaper(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// New lists are made on every resume so that loadArray has non-null targets. Both fields
		// stay null until the first onResume.
		list=new ArrayList<String>();
		 groupkey = new ArrayList<String>();
		loadArray(ClassificationActivity.this);

		MobclickAgent.onResume(this);
		
	}
	

	
	AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// Only text rows reach here, because MyAdapter.isEnabled turns off group-key rows. The
			// same item string is stored under both yesHelp and productName, and commit writes it
			// synchronously before registLoginJoin runs.
			SharedPreferences sharedPreferences=getSharedPreferences("product", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=sharedPreferences.edit();
			editor.putString("yesHelp", mListView.getItemAtPosition(position).toString());
			editor.putString("productName", mListView.getItemAtPosition(position).toString());
			editor.commit();
	
		
			SharedPreferences fromWherePrefs=getSharedPreferences("fromWhere", Context.MODE_PRIVATE);
	        SharedPreferences.Editor fromEditor=fromWherePrefs.edit();
	        fromEditor.putString("from", "talk");
	        fromEditor.commit();
	        GoodsMessageActivity.ccOrss="group";
			// dlg is inherited. The dialog can be dismissed with the back key but not by touching
			// outside it.
			dlg=new ProgressDialog(ClassificationActivity.this);
			dlg.setCanceledOnTouchOutside(false); 
			dlg.setCancelable(true);
			dlg.setMessage("正在连接讨论圈");
			dlg.show();
			registLoginJoin();
				
		
		}
	};	
	/**
	 * Reads the activity's list and groupkey fields directly, so it reflects whatever loadArray
	 * last stored there. The position doubles as the item id.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Entries that are group keys act as section headers and cannot be clicked.
			return groupkey.contains(getItem(position)) ? false : super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Header rows use the tag layout and pick an image by exact category name. A group key
			// that matches none of the three names leaves bmp null, so the image view shows
			// nothing.
			if(groupkey.contains(getItem(position))){
				view = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.addexam_list_item_tag, null);
				ImageView mImageView = (ImageView) view.findViewById(R.id.addexam_list_item_text);
				 Bitmap bmp=null;
				 
				if("母婴用品".equals(getItem(position))){
					 bmp = BitmapFactory.decodeResource(TApplication.getInstance().getResources(), R.drawable.mdl_mother_children);	
				} else if("化妆护理".equals(getItem(position))){
					 bmp = BitmapFactory.decodeResource(TApplication.getInstance().getResources(), R.drawable.mdl_protect_face);	
				} else if("食品饮料".equals(getItem(position))){
					 bmp = BitmapFactory.decodeResource(TApplication.getInstance().getResources(), R.drawable.mdl_food_drink);	
				}
				
				 mImageView.setImageBitmap(bmp);
			} else {
				 view = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.addexam_list_item, null);
				 TextView text = (TextView) view
					 .findViewById(R.id.addexam_list_item_text);
				  // The cast holds because list only holds strings. A null entry from loadArray
				  // shows as empty text.
				  text.setText((CharSequence)getItem(position));
			}
				
			return view;
		}
	}

 
	/**
	 * Rebuilds both lists from indexed keys: a count in Status_size, then Status_0 up to
	 * Status_(n-1), and likewise for Groupkey_size and Groupkey_i. For example, a count of 3 reads
	 * Status_0, Status_1 and Status_2. A missing count gives an empty list, and a missing index
	 * key adds null. list and groupkey must already be non-null.
	 */
	public void loadArray(Context mContext) {
		SharedPreferences mSharedPreference1 = getSharedPreferences(
				"statuslist", MODE_PRIVATE);
		list.clear();
		int size1 = mSharedPreference1.getInt("Status_size", 0); 
		for (int i = 0; i < size1; i++) {
			list.add(mSharedPreference1.getString("Status_" + i, null));
		}
		
		SharedPreferences mSharedPreference2 = getSharedPreferences(
				"groupkeylist", MODE_PRIVATE);
		groupkey.clear();
		int size2 = mSharedPreference2.getInt("Groupkey_size", 0); 
		for (int i = 0; i < size2; i++) {
			groupkey.add(mSharedPreference2.getString("Groupkey_" + i, null));
		}
		// 填充适配器
		MyAdapter adapter = new MyAdapter();
		// A new adapter is set each time, so the view matches the lists just loaded.
		mListView.setAdapter(adapter);
	} 
	


	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}  

	
	
}
