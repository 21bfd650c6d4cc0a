/*
 * Holds one product review as text fields with getters and setters, filled by the review parser in
 * GsonToHelper, which matches JSON keys to these field names exactly.
 */
package com.quanoro.Zxing.Demo.general;

//商品评论信息表（产品评论表）
public class Review {
    private String Id;//标识列
    /**
     * User and product are referenced by string values only; no lookup or check that they exist
     * happens here.
     */
    private String UserAccount;//评论用户
    private String ProductCode;//所属产品
    private String ContentReview;//评论内容
    /**
     * Kept as text; no time format is parsed or checked.
     */
    private String ReviewTime;//评论时间
    private String Remarks;//备注

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getUserAccount() {
        return UserAccount;
    }

    public void setUserAccount(String userAccount) {
        UserAccount = userAccount;
    }

    public String getProductCode() {
        return ProductCode;
    }

    public void setProductCode(String productCode) {
        ProductCode = productCode;
    }

    public String getContentReview() {
        return ContentReview;
    }

    public void setContentReview(String contentReview) {
        ContentReview = contentReview;
    }

    public String getReviewTime() {
        return ReviewTime;
    }

    public void setReviewTime(String reviewTime) {
        ReviewTime = reviewTime;
    }

    public String getRemarks() {
        return Remarks;
    }

    public void setRemarks(String remarks) {
        Remarks = remarks;
    }
}
