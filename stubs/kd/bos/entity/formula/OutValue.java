// Stand-in for the host platform: a value that a method hands back through its parameter.
package kd.bos.entity.formula;

public class OutValue<T> {

    private T value;

    public OutValue() {
    }

    public OutValue(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
