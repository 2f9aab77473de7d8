// Stand-in for the host platform: three values.
package kd.bos.dataentity;

/**
 * Three public, mutable values; create builds one.
 */
public class ThreeTuple<T, U, V> {

    public T item1;
    public U item2;
    public V item3;

    public ThreeTuple() {
    }

    public ThreeTuple(T item1, U item2, V item3) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
    }

    public static <T, U, V> ThreeTuple<T, U, V> create(T item1, U item2, V item3) {
        return new ThreeTuple<T, U, V>(item1, item2, item3);
    }
}
