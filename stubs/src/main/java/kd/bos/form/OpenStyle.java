// Stand-in for the platform: how a form is opened.
package kd.bos.form;

/**
 * The show type of a form.
 */
public class OpenStyle {
    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
