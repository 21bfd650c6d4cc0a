/*
 * Holds one activity record as plain text fields with getters and setters, filled field by field,
 * for instance by Gson in GsonToHelper, whose JSON keys must match these field names exactly,
 * capital letters included.
 */
package com.quanoro.Zxing.Demo.general;

//活动信息表（参与活动）
public class Activities {
    private String Id;//标识列
    private String ActivitieName;//活动名称
    /**
     * Start and end times are kept as strings exactly as received; nothing here checks their
     * format or that the end comes after the start.
     */
    private String StartTime;//活动开始时间
    private String EndTime;//活动结束时间
    private String ActivityRule;//活动规则
    /**
     * Stored as text, not a number, so any comparison of winning odds must parse it first.
     */
    private String ProbabilityWinning;//中奖概率（越大越容易中奖）
    private String Remarks;//活动备注

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getActivitieName() {
        return ActivitieName;
    }

    public void setActivitieName(String activitieName) {
        ActivitieName = activitieName;
    }

    public String getStartTime() {
        return StartTime;
    }

    public void setStartTime(String startTime) {
        StartTime = startTime;
    }

    public String getEndTime() {
        return EndTime;
    }

    public void setEndTime(String endTime) {
        EndTime = endTime;
    }

    public String getActivityRule() {
        return ActivityRule;
    }

    public void setActivityRule(String activityRule) {
        ActivityRule = activityRule;
    }

    public String getProbabilityWinning() {
        return ProbabilityWinning;
    }

    public void setProbabilityWinning(String probabilityWinning) {
        ProbabilityWinning = probabilityWinning;
    }

    public String getRemarks() {
        return Remarks;
    }

    public void setRemarks(String remarks) {
        Remarks = remarks;
    }
}
