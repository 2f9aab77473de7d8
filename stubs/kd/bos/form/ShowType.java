// Stand-in for the host platform.
package kd.bos.form;

/** Where a form opens. */
public enum ShowType {
    Default, Modal, Floating, MainNewTabPage, NewTabPage, NewWindow, InContainer, InCurrentForm, NonModal, IFrame, NewBrowserPage
}
