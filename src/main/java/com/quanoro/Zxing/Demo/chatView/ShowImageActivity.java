/*
 * Full-screen image viewer, where the "img" extra selects the source and the "bitmap" extra
 * carries its location. "msge" decodes a local path through UploadPhoto.getSmallBitmap into the
 * plain ImageView, while "ol" loads a URL into the SmartImageView, and any other value shows
 * nothing. Tapping the layout closes the screen. Analytics resume and pause calls are paired with
 * the matching lifecycle methods.
 */
package com.quanoro.Zxing.Demo.chatView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.image.SmartImageView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.quanoro.Zxing.Demo.R;
import com.quanoro.Zxing.Demo.chatUtil.UploadPhoto;
import com.quanoro.Zxing.Demo.chatmodel.TApplication;

public class ShowImageActivity extends Activity {
	private ImageView iv;
	private LinearLayout ll_image_show;
	private SmartImageView siv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views must be looked up before setListener and setData use them, so the call order
		// matters.
		setContentView(R.layout.image_show);
		PushAgent.getInstance(this).onAppStart();
		setView();
		setListener();
		setData();
	}

	private void setData() {
		Intent intent=getIntent();
		if (intent!=null) {
			String img=intent.getStringExtra("img");
			// A missing "img" extra makes this equals call throw NullPointerException.
			if (img.equals("msge")) {
				iv.setVisibility(View.VISIBLE);
				try {
					String s=intent.getStringExtra("bitmap");
					UploadPhoto up=new UploadPhoto();
					Bitmap bmp=up.getSmallBitmap(s);
					// A null bitmap is only logged and still passed to the view, which then shows
					// no image.
					if (bmp==null) {
						Log.i("setData", "Bitmap:null");
					}
					Log.i("s", s);
					iv.setImageBitmap(bmp);
					if (bmp!=null) {
						if (bmp.isRecycled()) {
							bmp.recycle();
						}
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					Toast.makeText(TApplication.getInstance(), "图片太大", Toast.LENGTH_SHORT).show();	
				}
			}else if (img.equals("ol")) {
				siv.setVisibility(View.VISIBLE);
				String url=intent.getStringExtra("bitmap");
				Log.i("ShowImg", url);
				// SmartImageView fetches the URL itself, so there is no local decode or
				// out-of-memory handling on this path.
				siv.setImageUrl(url);
			}
		}
	}

	private void setListener() {
		ll_image_show.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void setView() {
		ll_image_show=(LinearLayout) findViewById(R.id.ll_image_show);
		iv=(ImageView) findViewById(R.id.show_image);
		siv=(SmartImageView) findViewById(R.id.show_siv);
	}
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
