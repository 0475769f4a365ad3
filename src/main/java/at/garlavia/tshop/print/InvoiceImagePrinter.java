/*
 * Writes an invoice as a one-page PDF to the given stream, drawing it with InvoiceImage and
 * placing that bitmap as an image on a page of the bitmap's pixel size.
 */
package at.garlavia.tshop.print;

import android.graphics.Bitmap;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Invoice;

import crl.android.pdfwriter.PDFWriter;

import java.io.OutputStream;

public class InvoiceImagePrinter implements InvoicePrinter {

	/**
	 * Flushed after each print but never closed here, so the caller keeps ownership of the stream.
	 */
	private OutputStream out;
	
	public InvoiceImagePrinter(OutputStream out) {
		this.out = out;
	}
	
	@Override
	public void print(Invoice invoice) {
		
		try {
			//ok let's draw on the bitmap using Canvas
			
			Bitmap bitmap = InvoiceImage.drawInvoice(invoice);
			
			// A null bitmap writes nothing to the stream.
			if (bitmap!=null) {
				PDFWriter pdf = new PDFWriter(bitmap.getWidth(),bitmap.getHeight());
				pdf.addImage(0, 0, bitmap);
				// Recycled once added to the PDF, so the bitmap must not be touched after this
				// line.
				bitmap.recycle();
				
				out.write(pdf.asString().getBytes());
				out.flush();	
			}
		} catch (Exception e) {
			// Failures are printed and logged, not rethrown, so callers see no error.
			e.printStackTrace();
			Monitoring.getInstance().logExceptionFile(e);
		}
		
	}
}
