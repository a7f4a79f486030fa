// Stand-in for the platform: form view.
package kd.bos.form;

/**
 * The view a form plug-in shows forms and notifications through.
 */
public interface IFormView {

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);
}
