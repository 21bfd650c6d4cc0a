/*
 * Holds one prize win as text fields with getters and setters, combining the user and prize
 * identifiers with the display details of the prize, so a single object describes the whole win;
 * GsonToHelper builds lists of it from JSON, matching keys to these field names exactly.
 */
package com.quanoro.Zxing.Demo.general;

//用户中奖表（已兑奖）
public class Winner {
    private String Id;//标识列
    private String UserId;//所属用户
    private String UserAccount;//用户名
    private String PrizeId;//所属奖品
    /**
     * Whether the prize was claimed is a string rather than a boolean, so its values must be
     * compared as text.
     */
    private String IsReceive;//是否兑奖
    private String WinnerTime;//兑奖时间

    /**
     * These four fields mirror the same-named ones in Prize, so the prize details come with the
     * win without a separate Prize lookup by PrizeId.
     */
    private String PrizeName;//奖品名称
    private String PrizeImage;//奖品图片
    private String PrizeProvider;//奖品提供商
    private String PrizeAddress;//兑奖地点

    public String getPrizeName() {
        return PrizeName;
    }

    public void setPrizeName(String prizeName) {
        PrizeName = prizeName;
    }

    public String getPrizeImage() {
        return PrizeImage;
    }

    public void setPrizeImage(String prizeImage) {
        PrizeImage = prizeImage;
    }

    public String getPrizeProvider() {
        return PrizeProvider;
    }

    public void setPrizeProvider(String prizeProvider) {
        PrizeProvider = prizeProvider;
    }

    public String getPrizeAddress() {
        return PrizeAddress;
    }

    public void setPrizeAddress(String prizeAddress) {
        PrizeAddress = prizeAddress;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getUserId() {
        return UserId;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }

    public String getUserAccount() {
        return UserAccount;
    }

    public void setUserAccount(String userAccount) {
        UserAccount = userAccount;
    }

    public String getPrizeId() {
        return PrizeId;
    }

    public void setPrizeId(String prizeId) {
        PrizeId = prizeId;
    }

    public String getIsReceive() {
        return IsReceive;
    }

    public void setIsReceive(String isReceive) {
        IsReceive = isReceive;
    }

    public String getWinnerTime() {
        return WinnerTime;
    }

    public void setWinnerTime(String winnerTime) {
        WinnerTime = winnerTime;
    }
}
