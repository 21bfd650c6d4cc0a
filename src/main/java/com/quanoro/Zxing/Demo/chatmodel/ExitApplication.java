/*
 * Keeps one shared list of open activities so they can be finished together and the process ended.
 * Activities join with addActivity and leave with removeActivity. exit finishes every listed
 * activity except TabActivityGroup and then calls System.exit(0).
 */
package com.quanoro.Zxing.Demo.chatmodel;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

/*
 * 用于退出App
 * 
 */
public class ExitApplication extends Application 
{  
    private List<Activity> activityList=new LinkedList<Activity>();  
   
    private static ExitApplication instance; 
    private ExitApplication(){ 
    	
    }  
    //单例模式中获取唯一的ExitApplication实例  
    public static ExitApplication getInstance(){  
        if(null == instance){  
            instance = new ExitApplication();
        }  
        return instance;  
    }
    public void removeActivity(Activity activity) { 
    	if (activityList.contains(activity)) {
        activityList.remove(activity);}
    }
    public boolean contains(Activity activity) { 
        return activityList.contains(activity); 
    }
    
   //添加Activity方法  
    public void addActivity(Activity activity){  
        activityList.add(activity);  } 

   //遍历所有Activity并finish  
    public void exit(){ 
    	
        finishActivitys();
        System.out.println(activityList.size());
        System.exit(0);  
       
    }
    public void finishActivitys() 
    {
    	for(Activity activity:activityList){ 
    		// The match is on the fully qualified class name, so only the tab host activity is
    		// left unfinished. A subclass of it has a different name and is still finished.
    		if(!activity.getClass().getName().equals("com.quanoro.Zxing.Demo.view.TabActivityGroup")){
		     activity.finish();  }
		 }
    }
}
