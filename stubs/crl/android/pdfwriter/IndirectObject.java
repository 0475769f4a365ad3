// Stand-in for the crl.android.pdfwriter library's IndirectObject (not served): a numbered object "n 0 obj ... endobj".
package crl.android.pdfwriter;

public class IndirectObject {
    private final int mNumberID;
    private final StringBuilder mContent = new StringBuilder();

    IndirectObject(int numberID) { mNumberID = numberID; }

    public int getNumberID() { return mNumberID; }

    public void addContent(String content) { mContent.append(content); }

    String toPDFString() { return mNumberID + " 0 obj\n" + mContent + "\nendobj\n"; }
}
