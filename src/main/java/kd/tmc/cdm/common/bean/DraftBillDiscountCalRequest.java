/*
 * Extends EBRequest with one own field, the discount trial-calculation body, set and read through
 * plain accessors.
 */
package kd.tmc.cdm.common.bean;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

public class DraftBillDiscountCalRequest extends EBRequest {

    private DraftBillDiscountCalRequestBody body;

    public DraftBillDiscountCalRequestBody getBody() {
        return body;
    }

    public void setBody(DraftBillDiscountCalRequestBody body) {
        this.body = body;
    }
}
