// Stand-in for the platform: form show types.
package kd.bos.form;

/**
 * Where a form is shown.
 */
public enum ShowType {
    Modal, MainNewTabPage
}
