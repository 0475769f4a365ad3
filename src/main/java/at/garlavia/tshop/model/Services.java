/*
 * Writes images and invoice PDFs to storage and starts order printing. Public saves pick a storage
 * route by Android version: from Q on, a MediaStore entry is inserted and written through the
 * ContentResolver; before Q, a file is written directly into the shared Pictures or Documents
 * folder. Private saves write into a caller-given directory and return the File, or null on
 * failure. Every failure is logged to Monitoring and swallowed, so callers never see an exception
 * from these bodies.
 */
package at.garlavia.tshop.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.print.InvoicePDFPrinter;
import at.garlavia.tshop.print.PrintOrderAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

public class Services {

  /**
   * Eagerly created single instance; the private constructor keeps it the only one.
   */
  private static final Services instance = new Services();

  public static Services getInstance() {
    return instance;
  }

  private Services() {
  }

  public void saveSharedImage(Context ctx, Bitmap image, String fname) throws IOException {

    try {

      OutputStream out;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

        ContentResolver resolver = ctx.getContentResolver();
        ContentValues contentValues = new ContentValues();
        // The .jpg extension is appended to fname here, so callers pass the bare name.
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fname + ".jpg");
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        out = resolver.openOutputStream(Objects.requireNonNull(imageUri));

      }else {
        String imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        File image_file = new File(imagesDir, fname + ".jpg");
        out = new FileOutputStream(image_file);
      }

      image.compress(Bitmap.CompressFormat.JPEG, 100, out);
      Objects.requireNonNull(out).close();

    } catch (Exception ex) {
      ex.printStackTrace();
      Monitoring.getInstance().logExceptionFile(ex);
    }
  }

  public File savePrivateImage(Bitmap image, String fname, File dir) {

    try {
      File image_file = new File(dir, fname + ".png");
      FileOutputStream out = new FileOutputStream(image_file);
      // PNG is lossless, so Android ignores the quality value 70 here.
      image.compress(Bitmap.CompressFormat.PNG, 70, out);
      out.close();

      return image_file;

    } catch (Exception ex) {
      ex.printStackTrace();
      Monitoring.getInstance().logExceptionFile(ex);
    }
    return null;
  }

  public File savePrivatePdf(Invoice invoice, String fname, File dir) {

    try {
      File pdf_file = new File(dir, fname + ".pdf");
      FileOutputStream out = new FileOutputStream(pdf_file);
      // The printer writes the invoice into the open stream; the file is closed only after print
      // returns, so the returned File holds the whole document.
      InvoicePDFPrinter printer = new InvoicePDFPrinter(out);
      printer.print(invoice);
      out.close();

      return pdf_file;

    } catch (Exception ex) {
      ex.printStackTrace();
      Monitoring.getInstance().logExceptionFile(ex);
    }
    return null;
  }

  public void savePublicPdf(Context ctx, Invoice invoice, String fname) throws IOException {

    try {

      OutputStream outputStream;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

        ContentResolver resolver = ctx.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fname + ".pdf");
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        // From Q on the PDF goes to Downloads, while the older route below writes to Documents, so
        // the target folder differs by Android version.
        Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
        outputStream = resolver.openOutputStream(Objects.requireNonNull(uri));

      } else {
        String documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString();
        File pdf_file = new File(documentsDir, fname + ".pdf");
        outputStream = new FileOutputStream(pdf_file);
      }

      InvoicePDFPrinter printer = new InvoicePDFPrinter(outputStream);
      printer.print(invoice);

      Objects.requireNonNull(outputStream).close();

    } catch (Exception ex) {
      Monitoring.getInstance().logExceptionFile(ex);
    }
  }

  public void printOrder(boolean kitchenOrder) {
      // Host and port are read from Model's settings at each call, so a changed kitchen display
      // address applies to the next print; kitchenOrder is handed to the task unchanged.
      new PrintOrderAsyncTask(kitchenOrder, Model.getInstance().getSettings().getKitchenDisplayHost(),
        Model.getInstance().getSettings().getKitchenDisplayPort()).execute();
  }
}
