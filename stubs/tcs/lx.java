/*
 * Stand-in for the host's UI library: a row text and the style it is drawn in.
 */
package tcs;

public class lx {
    final String text;
    String style;

    lx(String text, String style) {
        this.text = text;
        this.style = style;
    }

    public lx kk() {
        return this;
    }

    /** Sets the text's style by name. */
    public void nJ(String style) {
        this.style = style;
    }
}
