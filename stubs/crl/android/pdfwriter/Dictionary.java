// Stand-in for the crl.android.pdfwriter library's Dictionary (not served): collects entries and writes them
// between << and >>.
package crl.android.pdfwriter;

public class Dictionary {
    private final StringBuilder mContent = new StringBuilder();

    public void addContent(String content) { mContent.append(content); }

    public void addNewLine() { mContent.append('\n'); }

    public String toPDFString() { return "<<\n" + mContent + ">>"; }
}
