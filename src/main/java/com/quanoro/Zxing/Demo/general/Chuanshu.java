/*
 * Pairs a status string with a data string, both null until set, as a simple carrier for a result.
 */
package com.quanoro.Zxing.Demo.general;

public class Chuanshu {
    private String Mess;//执行状态
    private String Data;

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
}
