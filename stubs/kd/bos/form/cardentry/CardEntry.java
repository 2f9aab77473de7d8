// Stand-in for the host platform.
package kd.bos.form.cardentry;

public class CardEntry {
}
