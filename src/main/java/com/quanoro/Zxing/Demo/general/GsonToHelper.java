/*
 * Turns JSON array text into typed lists of record classes, each method building a Gson TypeToken
 * for its element type and parsing with a fresh Gson instance. Only the goods and review methods
 * catch JsonSyntaxException and fall back to an empty list; the others let a parse error reach the
 * caller.
 */
package com.quanoro.Zxing.Demo.general;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GsonToHelper {
    /**
     * json转商品List列表
     */
    public List<GoodsScoreEntity> fromJson_GoodsList(String jsonStr) {
        // Starts as an empty list so that a syntax error caught below still returns a usable,
        // empty result.
        List<GoodsScoreEntity>  list = new ArrayList<GoodsScoreEntity>();
        try {
            Log.i("jsonstr", jsonStr);
            // The anonymous TypeToken subclass keeps the generic element type at runtime; with a
            // plain List class Gson would build map objects instead of GoodsScoreEntity items.
            Type type = new TypeToken<List<GoodsScoreEntity>>() {
            }.getType();
            list = new Gson().fromJson(jsonStr, type);
        } catch (JsonSyntaxException e) {

            e.printStackTrace();
        }
        return list;
    }

    /**
     * json转商品评分List列表
     */
    public List<ParaScore> fromJson_ParaScoreList(String jsonStr) {
        Type type = new TypeToken<List<ParaScore>>() {
        }.getType();
        return new Gson().fromJson(jsonStr, type);
    }

    /**
     * json转评论List列表
     */
    public List<Review> fromJson_ReviewList(String jsonStr) {
        List<Review>  list = new ArrayList<Review>();
        try {
            Type type = new TypeToken<List<Review>>() {
            }.getType();
           // A null input string makes Gson return null, which replaces the empty list, so callers
           // still need a null check.
           list = new Gson().fromJson(jsonStr, type);
        } catch (JsonSyntaxException e) {

            e.printStackTrace();
        }
        return list;
    }

    /**
     * json转用户List列表
     */
    public List<UserInfo> fromJson_UserInfoList(String jsonStr) {
        Type type = new TypeToken<List<UserInfo>>() {
        }.getType();
        return new Gson().fromJson(jsonStr, type);
    }

    /**
     * json转活动List列表
     */
    public List<Activities> fromJson_ActivitiesList(String jsonStr) {
        Type type = new TypeToken<List<Activities>>() {
        }.getType();
        return new Gson().fromJson(jsonStr, type);
    }

    /**
     * json转奖品List列表
     */
    public List<Prize> fromJson_PrizeList(String jsonStr) {
        Type type = new TypeToken<List<Prize>>() {
        }.getType();
        return new Gson().fromJson(jsonStr, type);
    }

    /**
     * json转中奖List列表
     */
    public List<Winner> fromJson_WinnerList(String jsonStr) {
        Type type = new TypeToken<List<Winner>>() {
        }.getType();
        return new Gson().fromJson(jsonStr, type);
    }
    /**
     * json转关注商品List
     */
    public List<GoodsGZ> fromJson_GoodsGZList(String jsonStr) {
        Type type = new TypeToken<List<GoodsGZ>>() {
        }.getType();
        return new Gson().fromJson(jsonStr, type);
    }

}
