// Stand-in for the crl.android.pdfwriter library's Base (not served): a PDF part that renders itself as PDF syntax.
package crl.android.pdfwriter;

public abstract class Base {

    public abstract void clear();

    public abstract String toPDFString();
}
