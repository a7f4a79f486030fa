// Stand-in for the platform: parameters of a bill list to show.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * A list form over a bill, with its filter.
 */
public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String billFormId;

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
