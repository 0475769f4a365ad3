// Stand-in for the crl.android.pdfwriter library's PDFWriter (not served): collects text in Type1 standard fonts,
// bitmaps and pages and writes them as a PDF 1.4 file with document information. Text is escaped and images are
// Flate-compressed then hex-encoded, so the file is plain ASCII apart from the document information strings.
package crl.android.pdfwriter;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

public class PDFWriter {
    private final int mPageWidth;
    private final int mPageHeight;
    private final List<StringBuilder> mPages = new ArrayList<>();
    private final Map<String, String> mFonts = new LinkedHashMap<>(); // font dictionary -> resource name
    private final List<String> mImages = new ArrayList<>(); // image XObjects: dictionary and stream
    private String mFont;
    private String[] mInfo; // title, author, creator, producer
    private Date mInfoCreated;
    private Date mInfoModified;

    public PDFWriter(int pageWidth, int pageHeight) {
        mPageWidth = pageWidth;
        mPageHeight = pageHeight;
        mPages.add(new StringBuilder());
        setFont("Type1", "Helvetica", "WinAnsiEncoding");
    }

    public void newPage() { mPages.add(new StringBuilder()); }

    // Makes the font current for the text added after it; the same font asked again reuses its resource.
    public void setFont(String subType, String baseFont, String encoding) {
        String font = "<< /Type /Font /Subtype /" + subType + " /BaseFont /" + baseFont + " /Encoding /" + encoding + " >>";
        mFont = mFonts.get(font);
        if (mFont == null) {
            mFont = "F" + (mFonts.size() + 1);
            mFonts.put(font, mFont);
        }
    }

    public void setDocumentInfo(String title, String author, String creator, String producer, Date created, Date modified) {
        mInfo = new String[] { title, author, creator, producer };
        mInfoCreated = created;
        mInfoModified = modified;
    }

    // x and y give the baseline start in points from the lower left corner of the page.
    public void addText(int x, int y, int size, String text) {
        StringBuilder s = new StringBuilder("(");
        for (byte b : text.getBytes(Charset.forName("windows-1252"))) {
            int c = b & 0xff;
            if (c == '(' || c == ')' || c == '\\') s.append('\\').append((char) c);
            else if (c < 32 || c > 126) s.append('\\').append(Integer.toOctalString(c + 01000).substring(1));
            else s.append((char) c);
        }
        addTextOperator(x, y, size, s.append(')').toString());
    }

    // hex holds the hex digits of the text's WinAnsiEncoding bytes.
    public void addTextAsHex(int x, int y, int size, String hex) { addTextOperator(x, y, size, "<" + hex + ">"); }

    private void addTextOperator(int x, int y, int size, String string) {
        currentPage().append("BT /").append(mFont).append(' ').append(size).append(" Tf ").append(x).append(' ').append(y)
                .append(" Td ").append(string).append(" Tj ET\n");
    }

    // Draws the bitmap one point per pixel with its lower left corner at x, y.
    public void addImage(int x, int y, Bitmap bitmap) { addImage(x, y, bitmap.getWidth(), bitmap.getHeight(), bitmap); }

    // The pixels are read at once, so the bitmap may be recycled afterwards. Transparent pixels become white.
    public void addImage(int x, int y, int width, int height, Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgb = new byte[w * h * 3];
        for (int i = 0; i < pixels.length; i++) {
            int a = pixels[i] >>> 24;
            for (int c = 0; c < 3; c++)
                rgb[i * 3 + c] = (byte) ((((pixels[i] >> (16 - 8 * c)) & 0xff) * a + 255 * (255 - a)) / 255);
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(compressed)) {
            out.write(rgb);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder hex = new StringBuilder();
        byte[] data = compressed.toByteArray();
        for (int i = 0; i < data.length; i++) {
            hex.append(Character.forDigit((data[i] >> 4) & 15, 16)).append(Character.forDigit(data[i] & 15, 16));
            if (i % 40 == 39) hex.append('\n');
        }
        hex.append('>');
        mImages.add("<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h + " /ColorSpace /DeviceRGB"
                + " /BitsPerComponent 8 /Filter [/ASCIIHexDecode /FlateDecode] /Length " + hex.length() + " >>\nstream\n"
                + hex + "\nendstream");
        currentPage().append("q ").append(width).append(" 0 0 ").append(height).append(' ').append(x).append(' ').append(y)
                .append(" cm /Im").append(mImages.size()).append(" Do Q\n");
    }

    private StringBuilder currentPage() { return mPages.get(mPages.size() - 1); }

    public String asString() {
        PDFDocument document = new PDFDocument();
        IndirectObject catalog = document.newIndirectObject();
        IndirectObject pages = document.newIndirectObject();
        IndirectObject resources = document.newIndirectObject();
        StringBuilder fonts = new StringBuilder();
        for (Map.Entry<String, String> font : mFonts.entrySet()) {
            fonts.append(" /").append(font.getValue()).append(' ').append(include(document, font.getKey())).append(" 0 R");
        }
        StringBuilder images = new StringBuilder();
        for (int i = 0; i < mImages.size(); i++) {
            images.append(" /Im").append(i + 1).append(' ').append(include(document, mImages.get(i))).append(" 0 R");
        }
        StringBuilder kids = new StringBuilder();
        for (StringBuilder content : mPages) {
            IndirectObject page = document.newIndirectObject();
            int contents = include(document, "<< /Length " + content.length() + " >>\nstream\n" + content + "endstream");
            page.addContent("<< /Type /Page /Parent " + pages.getNumberID() + " 0 R /MediaBox [0 0 " + mPageWidth + " "
                    + mPageHeight + "] /Resources " + resources.getNumberID() + " 0 R /Contents " + contents + " 0 R >>");
            document.includeIndirectObject(page);
            kids.append(page.getNumberID()).append(" 0 R ");
        }
        catalog.addContent("<< /Type /Catalog /Pages " + pages.getNumberID() + " 0 R >>");
        pages.addContent("<< /Type /Pages /Kids [ " + kids + "] /Count " + mPages.size() + " >>");
        resources.addContent("<< /Font <<" + fonts + " >> /XObject <<" + images + " >> >>");
        document.includeIndirectObject(catalog);
        document.includeIndirectObject(pages);
        document.includeIndirectObject(resources);
        int info = 0;
        if (mInfo != null) {
            DocumentInfo documentInfo = new DocumentInfo(document);
            documentInfo.setDocTitle(mInfo[0]);
            documentInfo.setDocAuthor(mInfo[1]);
            documentInfo.setDocCreator(mInfo[2]);
            documentInfo.setDocProducer(mInfo[3]);
            documentInfo.setDocCreationDate(mInfoCreated);
            documentInfo.setDocModDate(mInfoModified);
            documentInfo.appendToDocument();
            info = documentInfo.getNumberID();
        }
        return document.toPDFString(catalog.getNumberID(), info);
    }

    private static int include(PDFDocument document, String content) {
        IndirectObject object = document.newIndirectObject();
        object.addContent(content);
        document.includeIndirectObject(object);
        return object.getNumberID();
    }
}
