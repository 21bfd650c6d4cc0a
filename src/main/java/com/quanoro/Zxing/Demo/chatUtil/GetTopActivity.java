/*
 * Answers foreground questions by querying system services: the top activity of the most recent
 * task, whether that is the group chat screen, whether the keyguard is up, and whether another
 * app's activity is on top. The static helpers reach the services through the passed activity or
 * the application instance.
 */
package com.quanoro.Zxing.Demo.chatUtil;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;

import com.quanoro.Zxing.Demo.chatmodel.TApplication;

import java.util.List;

public class GetTopActivity {
	
	/*
	 * 获取当前栈顶activity
	 */
	public static String getTopActivity(Activity activity){
		String str = null;
		ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most one task, the most recently run; ComponentName.toString gives the form
		// ComponentInfo{package/class}, which isGroupChatOnTop compares against.
		List<RunningTaskInfo> ti = am.getRunningTasks(1);
		if(ti != null){
			str = ti.get(0).topActivity.toString();
		}
		return str;
	}

	/*
	 * 群聊界面是否在栈顶
	 */
	public static boolean isGroupChatOnTop(Activity activity){
		String str = "ComponentInfo{com.quanoro.Zxing.Demo/com.quanoro.Zxing.Demo.chatView.GroupeChatActivity}";
		return str.equals(getTopActivity(activity));
	}
	/*
	 * 屏幕未锁屏时返回true
	 */
	public final static boolean isScreenUnlocked() {  
		KeyguardManager mKeyguardManager = (KeyguardManager) TApplication.getInstance().getSystemService(Context.KEYGUARD_SERVICE);  
	    return !mKeyguardManager.inKeyguardRestrictedInputMode();  
	} 
	/*
	 * 判断当前应用程序处于前台还是后台 
	 */
	public boolean isApplicationBroughtToBackground() { 
		      ActivityManager am = (ActivityManager) TApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE); 
		      List<RunningTaskInfo> tasks = am.getRunningTasks(1); 
		      // With an empty task list the app is reported as in the foreground.
		      if (!tasks.isEmpty()) { 
		          ComponentName topActivity = tasks.get(0).topActivity; 
		          if (!topActivity.getPackageName().equals(TApplication.getInstance().getPackageName())) { 
		              return true; 
		          } 
		      } 
		      return false; 
	}
}
