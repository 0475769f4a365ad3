/*
 * Static helpers with no shared state of their own: checking for an intent handler, setting the
 * pro title from the Model settings, drawing a barcode into a bitmap, copying a folder's files,
 * parsing comma-separated hex into bytes, hashing to MD5 hex, and shortening text.
 */
package at.garlavia.tshop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.Model;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.List;

public class Utils {

  /**
   * True when at least one installed activity resolves an implicit intent for this action; flags 0
   * applies no extra match filters.
   */
  public static boolean isIntentAvailable(final Context context, final String action) {
    final PackageManager packageManager = context.getPackageManager();
    final Intent intent = new Intent(action);
    final List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, 0);
    return !resolveInfo.isEmpty();
  }

  /**
   * Only the pro version changes the title; otherwise the activity keeps the one it already has.
   */
  public static void setTitle(Activity activity) {
    if (Model.getInstance().getSettings().isProVersion()) activity.setTitle(activity.getResources().getString(R.string.app_name_pro));
  }


  /**
   * Encodes with low error correction, then paints a white background and one black pixel per set
   * matrix cell, reading only cells inside width by height.
   */
  public static Bitmap generateQRCode(String text, BarcodeFormat format, int width, int height) throws WriterException {
    MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
    Hashtable<EncodeHintType, Object> hintMap = new Hashtable<>();
    hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

    BitMatrix bitMatrix = multiFormatWriter.encode(text, format, width, height, hintMap);
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.rgb(255, 255, 255));
    paint.setStrokeWidth(1);
    canvas.drawRect(0, 0, width, height, paint);
    paint = new Paint();
    paint.setColor(Color.rgb(0, 0, 0));
    paint.setStrokeWidth(1);

    // Stroke width 1 makes each drawPoint a single pixel.
    for (int i = 0; i < width; ++i)
      for (int j = 0; j < height; ++j)
        if (bitMatrix.get(i, j))
          canvas.drawPoint(i, j, paint);
    return bitmap;
  }


  /**
   * Copies each entry of sourceFolder flat into destFolder, overwriting same-named files; a
   * failure on one entry, such as a subfolder that cannot be opened as a stream, is logged and the
   * loop goes on, so true only means the destination was writable.
   */
  public static boolean copyFiles(File sourceFolder, File destFolder) {
    // The result of mkdirs is ignored; canWrite decides, so an existing writable folder also
    // passes.
    destFolder.mkdirs();
    if (destFolder.canWrite()) {
      final String[] files = sourceFolder.list();
      for (final String file : files) {
        try {
          final File destFile = new File(destFolder.getAbsolutePath() + File.separatorChar + file);
          final File srcFile = new File(sourceFolder.getAbsolutePath() + File.separatorChar + file);

          final FileChannel source = new FileInputStream(srcFile).getChannel();
          final FileChannel destination = new FileOutputStream(destFile).getChannel();

          destination.transferFrom(source, 0, source.size());

          source.close();
          destination.close();
        } catch (final IOException e) {
          Monitoring.getInstance().logExceptionFile(e);
        }
      }
    } else {
      return false;
    }
    return true;
  }
  
  /**
   * Blank or null text gives an empty array. Each token is read as hex and cut to its low byte:
   * "0a,ff,1ff" gives 10, -1, -1. A bad token stops parsing, leaving it and later entries 0, so
   * "0a,zz,01" gives 10, 0, 0.
   */
  public static byte[] toBytes(String text) {
    byte[] bytes = {};
    if ((text == null) || (text.trim().equals(""))) return bytes;
    String[] data = text.split(",");
    bytes = new byte[data.length];
    try {
      for (int i = 0; i < data.length; i++)
        bytes[i] = (byte) Integer.parseInt(data[i], 16);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return bytes;
  }

  public static final String md5(final String s) {
    try {
      // Create MD5 Hash
      MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
      digest.update(s.getBytes());
      byte messageDigest[] = digest.digest();

      // Create Hex String
      StringBuilder hexString = new StringBuilder();
      for (byte b : messageDigest) {
        // Masking maps the signed byte to 0–255 and padding keeps two digits, so 0x05 becomes "05"
        // and the 16-byte digest becomes 32 characters.
        String h = Integer.toHexString(0xFF & b);
        while (h.length() < 2)
          h = "0" + h;
        hexString.append(h);
      }
      return hexString.toString();

    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    // Reached only when MD5 is unavailable.
    return "";
  }

  /**
   * The dot counts toward length: ("abcdef", 4) gives "abc."; null gives an empty string.
   */
  public static String shortify(String s, int length) {
    if (s == null) return "";
    if (s.length() > length) return s.substring(0,length - 1)+".";
    else return s;
  }
}
