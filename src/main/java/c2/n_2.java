package c2;

/** A dialog button action, run by ClickAction kind 2. */
public interface n_2 {
    void u();
}
