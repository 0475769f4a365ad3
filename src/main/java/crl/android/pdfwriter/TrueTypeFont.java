/*
 * Emits a TrueType font dictionary with fixed entries into a PDFDocument as a new indirect object,
 * using the same render-then-include steps as DocumentInfo. No entry depends on any field or
 * argument, so every instance renders the same dictionary.
 */
package crl.android.pdfwriter;

public class TrueTypeFont extends Base {

 private Dictionary mDictionary;
 private IndirectObject mIndirectObject;
 private PDFDocument mDocument;


 public TrueTypeFont( PDFDocument document ) {

  mDocument=document;
  mDictionary=new Dictionary();
  clear();
 }

 public void appendToDocument() {
  mIndirectObject =mDocument.newIndirectObject();
  mIndirectObject.addContent(this.toPDFString());
  mDocument.includeIndirectObject( mIndirectObject );
 }

 /**
  * Appends to the existing dictionary, so rendering twice without clear() repeats every entry.
  */
 private void renderDictionary(){

  mDictionary.addContent("  /Type /Font");
  mDictionary.addNewLine();
  mDictionary.addContent("  /Subtype /TrueType");
  mDictionary.addNewLine();
  mDictionary.addContent("  /BaseFont /NewYork , Bold");
  mDictionary.addNewLine();
  mDictionary.addContent("  /FirstChar 0");
  mDictionary.addNewLine();
  mDictionary.addContent("  /LastChar 255");
  mDictionary.addNewLine();
  mDictionary.addContent("  /Widths 23 0 R");
  mDictionary.addNewLine();
  mDictionary.addContent("  /FontDescriptor 7 0 R");
  mDictionary.addNewLine();
  mDictionary.addContent("  /Encoding /MacRomanEncoding");
  mDictionary.addNewLine();

 }

 private String render() {

  String content_str="";
  renderDictionary();
  content_str+= mDictionary.toPDFString();
  return content_str;
 }

 @Override
 public String toPDFString() {

  return render();
 }

 @Override
 public void clear() {

  mDictionary=new Dictionary();
 }

 /**
  * Valid only after appendToDocument, because until then the indirect object is null.
  */
 public int getNumberID(){

  return mIndirectObject.getNumberID();
 }
}
