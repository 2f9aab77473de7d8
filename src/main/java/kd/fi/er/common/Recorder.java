package kd.fi.er.common;

/**
 * Holds one value that a callee can replace, so that a caller sees what was recorded.
 */
public class Recorder<T> {

    /**
     * Stays null until set when the no-argument constructor is used.
     */
    private T record;

    public Recorder() {
    }

    public Recorder(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }

    public void setRecord(T record) {
        this.record = record;
    }
}
