/*
 * Keeps one static, shared tab group reference that any class can read or replace, null until some
 * code assigns it.
 */
package com.quanoro.Zxing.Demo.general;

import com.quanoro.Zxing.Demo.view.TabActivityGroup;

/**
 * Tab页面跳转工厂
 */
public class TabFactory {
    public static TabActivityGroup tab;
}
