// Stand-in for the barcode-scanner view library's scan result (outside code that can't be had): the decoded text.
package b.a.a.b;

public class b_2
{
    private final String text;

    public b_2(String text)
    {
        this.text = text;
    }

    public String a()
    {
        return text;
    }
}
