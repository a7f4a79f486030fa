// Stand-in for the platform: a form view that records what it was shown.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the forms and notifications it was asked to show.
 */
public class PlainFormView implements IFormView {
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> tipNotifications = new ArrayList<>();
    private final List<String> errorNotifications = new ArrayList<>();

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }
}
