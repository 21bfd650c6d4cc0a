/*
 * Holds one prize record as text fields with getters and setters; GsonToHelper fills lists of it
 * from JSON, matching keys to these field names exactly.
 */
package com.quanoro.Zxing.Demo.general;

//奖品信息表（活动奖品）
public class Prize {
    private String Id;//标识列
    /**
     * Holds the Id of the owning activity as a string, the same type as the Id in Activities, so
     * linking a prize to its activity is a string comparison.
     */
    private String ActivitieId;//所属活动
    private String PrizeName;//奖品名称
    private String PrizeImage;//奖品图片
    private String PrizeProvider;//奖品提供商
    private String PrizeAddress;//兑奖地点
    /**
     * The redemption window is one free-text string, not a start and end pair, so nothing here can
     * check whether a given time falls inside it.
     */
    private String PrizeTime;//兑奖时间范围
    private String Remarks;//奖品备注

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getActivitieId() {
        return ActivitieId;
    }

    public void setActivitieId(String activitieId) {
        ActivitieId = activitieId;
    }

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

    public String getPrizeTime() {
        return PrizeTime;
    }

    public void setPrizeTime(String prizeTime) {
        PrizeTime = prizeTime;
    }

    public String getRemarks() {
        return Remarks;
    }

    public void setRemarks(String remarks) {
        Remarks = remarks;
    }
}
