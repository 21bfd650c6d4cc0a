/*
 * Carries a status and returned content together with a coordinate pair, a user ID and push token
 * and device details, so all of them travel in one object with plain getters and setters.
 */
package com.quanoro.Zxing.Demo.general;

public class GPSChuanshu {
    private String Mess;//执行状态
    private String Data;//返回内容
    /**
     * Coordinates are primitive doubles, so an object whose coordinates were never set reads 0.0
     * for both, which cannot be told apart from a real zero value.
     */
    private double GPS_X;//经度/Y轴
    private double GPS_Y;//纬度/X轴
    private String user_ID;//用户ID
    private String  PushToken;//华为手机识别号
    private String  PushDevice;//手机类型

    public String getPushToken() {
        return PushToken;
    }

    public void setPushToken(String pushToken) {
        PushToken = pushToken;
    }

    public String getPushDevice() {
        return PushDevice;
    }

    public void setPushDevice(String pushDevice) {
        PushDevice = pushDevice;
    }

    public String getUser_ID() {
        return user_ID;
    }

    public void setUser_ID(String user_ID) {
        this.user_ID = user_ID;
    }

    public String getMess() {
        return Mess;
    }

    public void setMess(String mess) {
        Mess = mess;
    }

    public String getData() {
        return Data;
    }

    public void setData(String data) {
        Data = data;
    }

    public double getGPS_X() {
        return GPS_X;
    }

    public void setGPS_X(double GPS_X) {
        this.GPS_X = GPS_X;
    }

    public double getGPS_Y() {
        return GPS_Y;
    }

    public void setGPS_Y(double GPS_Y) {
        this.GPS_Y = GPS_Y;
    }
}
