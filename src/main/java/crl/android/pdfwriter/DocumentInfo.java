/*
 * Builds the PDF document information dictionary from title, author, creator, producer and date
 * strings and writes it into a PDFDocument as a new indirect object. Setters only store values,
 * and nothing is rendered until appendToDocument or toPDFString runs renderDictionary. The object
 * number can be read through getNumberID only after appendToDocument has run.
 */
package crl.android.pdfwriter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DocumentInfo extends Base {

 // members...

 // content objects...
 private Dictionary mDocInfoDictionary;
 private IndirectObject mIndirectObject;
 private PDFDocument mDocument;

 // attributes...
 private String docTitle = "myTitle";
 private String docAuthor = "Author";
 private String docCreator = "Company";
 private String docProducer = "TabShop";
 private String docCreationDate = "19990209153925";
 /**
  * Stays null until setDocModDate receives a non-null date, and while it is null no ModDate entry
  * is written.
  */
 private String docModDate = null;

 // constructors...


 public DocumentInfo(PDFDocument document ) {

  mDocument=document;
  mDocInfoDictionary =new Dictionary();

  clear();
 }

 // data handlers...


 public String getDocTitle() {
  return docTitle;
 }

 public void setDocTitle( String title ) {
  docTitle=title;
 }

 public String getDocAuthor() {
  return docAuthor;
 }

 public void setDocAuthor( String author ) {
  docAuthor=author;
 }

 public String getDocCreator() {
  return docCreator;
 }

 public void setDocCreator( String creator ) {
  docCreator=creator;
 }

 public String getDocProducer() {
  return docProducer;
 }

 public void setDocProducer( String producer ) {
  docProducer=producer;
 }

 public String getDocCreationDate() {
  return docCreationDate;
 }

 /**
  * A null date is ignored and the previous value is kept. Otherwise the value is D: followed by
  * fourteen digits for year, month, day, hour, minute and second in the default time zone.
  */
 public void setDocCreationDate( Date date ) {

    if (date != null) {
        docCreationDate = "D:" + new SimpleDateFormat("yyyyMMddHHmmss").format(date);
    }

 }

 public String getDocModDate() {
  return docModDate;
 }

 public void setDocModDate( Date date ) {

  if ( date != null ) {
      docModDate = "D:" + new SimpleDateFormat("yyyyMMddHHmmss").format(date);
  }

 }

 /**
  * Each call allocates a new indirect object and renders again. Rendering appends to the same
  * dictionary, so clear() must be called first to avoid repeated entries.
  */
 public void appendToDocument() {
  mIndirectObject =mDocument.newIndirectObject();
  mIndirectObject.addContent(this.toPDFString());
  mDocument.includeIndirectObject( mIndirectObject );
 }

 private void renderDictionary(){

  mDocInfoDictionary.addContent("  /Title ( "+escape(docTitle)+" )");
  mDocInfoDictionary.addNewLine();
  mDocInfoDictionary.addContent("  /Author ( "+escape(docAuthor)+" )");
  mDocInfoDictionary.addNewLine();
  mDocInfoDictionary.addContent("  /Creator ( "+escape(docCreator)+" )");
  mDocInfoDictionary.addNewLine();
  mDocInfoDictionary.addContent("  /Producer ( "+escape(docProducer)+" )");
  mDocInfoDictionary.addNewLine();
  // Date values are written without escaping because they hold only D: and digits.
  mDocInfoDictionary.addContent("  /CreationDate ("+docCreationDate+")");
  mDocInfoDictionary.addNewLine();

  if ( docModDate != null ) {

   mDocInfoDictionary.addContent( "  /ModDate ("+docModDate+")" );
   mDocInfoDictionary.addNewLine();

  }

 }

 // Backslashes and parentheses are escaped, so the literal string ends only at its own ')'.
 private static String escape( String text ) {
  // Backslashes are doubled before the parentheses are escaped, so the backslashes added for
  // parentheses are not themselves doubled. For example a(b becomes a\(b, and a null value is
  // written as the text null.
  return String.valueOf(text).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
 }

 private String render() {

  String content_str="";
  renderDictionary();
  content_str+= mDocInfoDictionary.toPDFString();
  return content_str;
 }

 @Override
 public String toPDFString() {

  return render();
 }

 @Override
 public void clear() {

  mDocInfoDictionary =new Dictionary();
 }

 /**
  * Throws NullPointerException if appendToDocument has not run yet.
  */
 public int getNumberID(){
  return mIndirectObject.getNumberID();
 }

}
