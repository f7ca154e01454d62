package c2;

/** A dialog button action, run by ClickAction kind 2. */
public interface DialogAction {
    void perform();
}
