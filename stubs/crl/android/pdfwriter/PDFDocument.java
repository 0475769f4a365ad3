// Stand-in for the crl.android.pdfwriter library's PDFDocument (not served): numbers the indirect objects and writes
// the file: header, body, cross-reference table and trailer.
package crl.android.pdfwriter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PDFDocument {
    private final List<IndirectObject> mObjects = new ArrayList<>();
    private int mCount = 0;

    public IndirectObject newIndirectObject() { return new IndirectObject(++mCount); }

    public void includeIndirectObject(IndirectObject object) { mObjects.add(object); }

    // Offsets count chars: every char of the file is one byte in the ISO-8859-1 form the callers write.
    String toPDFString(int rootID, int infoID) {
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        long[] offsets = new long[mCount + 1];
        mObjects.sort(Comparator.comparingInt(IndirectObject::getNumberID));
        for (IndirectObject object : mObjects) {
            offsets[object.getNumberID()] = sb.length();
            sb.append(object.toPDFString());
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(mCount + 1).append("\n0000000000 65535 f \n");
        for (int i = 1; i <= mCount; i++) sb.append(String.format(Locale.ROOT, "%010d 00000 n \n", offsets[i]));
        sb.append("trailer\n<< /Size ").append(mCount + 1).append(" /Root ").append(rootID).append(" 0 R");
        if (infoID > 0) sb.append(" /Info ").append(infoID).append(" 0 R");
        sb.append(" >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString();
    }
}
