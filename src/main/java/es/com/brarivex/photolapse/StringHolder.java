/*
 * Holds one mutable string; setValue does not call the empty onValueChanged hook.
 */
package es.com.brarivex.photolapse;

public class StringHolder {
    private String value;
    public String getValue() {
        return this.value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public void onValueChanged(String newValue) {
    }
}
