/*
 * Declares the app's custom MIPUSH_RECEIVE permission name as a string constant.
 */
package com.quanoro.Zxing.Demo;

/**自定义权限*/
public final class Manifest {
    
    public static final class permission {
        
        public static final String MIPUSH_RECEIVE = "com.quanoro.Zxing.Demo.permission.MIPUSH_RECEIVE"; /**< permission com.quanoro.Zxing.Demo.permission.MIPUSH_RECEIVE */
    }
}
