/*
 * Reports the outcome of a discount trial calculation: a success flag, a message, and the returned
 * bill details. successFlg is a primitive boolean, so it reads false until set, while responseMsg
 * and details stay null until set.
 */
package kd.tmc.cdm.common.bean;

import java.io.Serializable;
import java.util.List;

public class EleBillDiscountCalResult implements Serializable {

    private boolean successFlg; // 标记是否成功

    private String responseMsg; // 返回信息

    private List<EleBillDiscountCalDetail> details; // 返回的列表详情

    public boolean isSuccessFlg() {
        return successFlg;
    }

    public void setSuccessFlg(boolean successFlg) {
        this.successFlg = successFlg;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

    public List<EleBillDiscountCalDetail> getDetails() {
        return details;
    }

    public void setDetails(List<EleBillDiscountCalDetail> details) {
        this.details = details;
    }
}
