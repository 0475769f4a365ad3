/*
 * Writes ESC/POS command byte sequences to a PrinterConnection to format text, print QR, barcode
 * and PDF417 symbols, cut paper and print bitmaps. Every command is sent at once through one of
 * the two write helpers or through printer.print with a ready array, so nothing is buffered here.
 * The order of calls decides what the printer gets. Text is sent with storeString and a line ends
 * with printStorage or printString. Bitmaps are turned into 24-row bands of column bytes before
 * they are sent.
 */
package at.garlavia.tshop.print;

import android.graphics.Bitmap;

import at.garlavia.tshop.print.printer.PrinterConnection;

public class ESCPos {

	private static final char ESC_CHAR = 0x1B;
	private static final char GS = 0x1D;
	private static final byte[] LINE_FEED = { 0x0A };

	// ESC ANK character commands
	private static final byte[] SELECT_BIT_IMAGE_MODE = { ESC_CHAR, 0x2A, 33 };
	private static final byte[] SET_LINE_SPACE_24 = { ESC_CHAR, 0x33, 24 };
	private static final byte[] SET_LINE_SPACE_30 = { ESC_CHAR, 0x33, 30 };

	public static final byte[] FONT_SIZES = new byte[] { 0, 17, 34, 51, 68, 85, 102, 119 };
	
	private PrinterConnection printer;

	public ESCPos(PrinterConnection printer) {
		this.printer = printer;
	}

	private void write(String command) {
		// The string is encoded with the platform default charset, so non-ASCII text depends on
		// the device encoding.
		printer.print(command.getBytes());
	}

	private void write(int command) {
		// Only the low 8 bits are sent; for example 300 goes out as 44.
		printer.print(new byte[] { (byte) command });
	}

	public void escInit() {
		write(ESC_CHAR);
		write("@");
	}

	public void resetToDefault() {
		// These are sent as four separate commands, each with its "off" or zero value.
		setInverse(false);
		setBold(false);
		setUnderline(0);
		setJustification(0);
	}

	public void printString(String message) {
		write(message);
		// Byte 10 is a line feed, so the printer prints the text and moves to the next line.
		write(10);
	}

	public void storeString(String message) {
		write(message);
	}

	public void storeChar(int c) {
		write(c);
	}

	/**
	 * Sends only a line feed, which prints whatever was stored by storeString or storeChar.
	 */
	public void printStorage() {
		write(10);
	}

	public void feed(int n) {
		write(ESC_CHAR);
		write("d");
		write(n);
	}

	public void printAndFeed(String message, int n) {
		// This is the same as storeString followed by feed(n).
		write(message);
		write(ESC_CHAR);
		write("d");
		write(n);
	}

	public void setBold(Boolean mode) {
		write(ESC_CHAR);
		write(33);
		// The mode byte is written as 8 or 0 in full, not as a single bit.
		write(mode ? 8 : 0);
	}

	public void setInverse(Boolean mode) {
		write(GS);
		write("B");
		write(mode ? 1 : 0);
	}

	public void setUnderline(int mode) {
		write(ESC_CHAR);
		write(45);
		write(mode);
	}

	public void setJustification(int mode) {
		write(ESC_CHAR);
		write("a");
		write(mode);
	}

	public void printQR(String content, int level, int size) {
		write(GS);
		write("(k");
		// pL counts the three bytes cn, fn and m plus the data. Example: "ABC" gives 6. Because pH
		// is always 0, content must stay at 252 characters or fewer, or the length byte wraps.
		write(content.length() + 3); // pL
		write(0); // pH
		write(49); // cn
		write(80); // fn
		write(48); // m
		write(content);
		write(GS);
		write("(k");
		// Each setting block has a parameter length of 3: cn, the function code and one value.
		write(3);
		write(0);
		write(49);
		write(69);
		write(level);
		write(GS);
		write("(k");
		write(3);
		write(0);
		write(49);
		write(67);
		write(size);
		write(GS);
		write("(k");
		write(3);
		write(0);
		write(49);
		write(81);
		write(48);
	}

	public void printBarcode(String content, int barcodeType, int height, int width, int font, int position) {
		write(GS);
		write("H");
		write(position);
		write(GS);
		write("f");
		write(font);
		write(GS);
		write("h");
		write(height);
		write(GS);
		write("w");
		write(width);
		write(GS);
		write("k");
		write(barcodeType);
		write(content.length());
		write(content);
		write(0);
	}

	public void printPDF417(String content, int options, int rowHeight, int moduleWidth, int columns,
			int rows, int errorCorrectionLevel) {
		// Store the symbol data, then send the symbol settings (fn 65 to 70) and print it (fn 81).
		write(GS);
		write("(k");
		// As with QR, pH is fixed at 0, so content is limited to 252 characters.
		write(content.length() + 3); // pL
		write(0);
		write(48);
		write(80);
		write(48);
		write(content);
		write(GS);
		write("(k");
		write(3);
		write(0);
		write(48);
		write(65);
		write(columns);
		write(GS);
		write("(k");
		write(3);
		write(0);
		write(48);
		write(66);
		write(rows);
		write(GS);
		write("(k");
		write(3);
		write(0);
		write(48);
		write(67);
		write(moduleWidth);
		write(GS);
		write("(k");
		write(3);
		write(0);
		write(48);
		write(68);
		write(rowHeight);
		write(GS);
		write("(k");
		// This block carries two value bytes after cn and fn, so its length is 4.
		write(4);
		write(0);
		write(48);
		write(69);
		write(48);
		write(errorCorrectionLevel);
		write(GS);
		write("(k");
		write(3);
		write(0);
		write(48);
		write(70);
		write(options);
		write(GS);
		write("(k");
		write(3);
		write(0);
		write(48);
		write(81);
		write(48);
	}

	/**
	 * Sends ESC * with the given mode and the pattern data. For modes other than 0 and 1 the
	 * width byte is a third of the pattern length.
	 */
	public void printBitImage(int[] pattern, int mode) {
		write(ESC_CHAR);
		write("*");
		write(mode);
		if (mode == 0 || mode == 1)
			write(pattern.length);
		else {
			write(pattern.length / 3);
		}
		// The high byte of the width is always 0, so the computed width must stay below 256.
		// Example: 30 values in mode 33 give width 10.
		write(0);
		for (int i = 0; i < pattern.length; i++) {
			write(pattern[i]);
		}
	}

	public void setLineSpacing(int lineHeight) {
		write(ESC_CHAR);
		write("3");
		write(lineHeight);
	}

	public void setCharSize(byte value) {
		write(GS);
		write(33);
		write(value);
	}

	public void cut() {
		write(GS);
		write("V");
		// An extra 0 byte is sent after the cut mode.
		write(48);
		write(0);
	}

	public void feedAndCut(int feed) {
		feed(feed);
		cut();
	}

	public void beep() {
		write(ESC_CHAR);
		write("(A");
		write(4);
		write(0);
		write(48);
		write(55);
		write(3);
		write(15);
	}

	public void printSampler() {
		resetToDefault();
		escInit();
		setBold(true);
		printString("bold");
		setBold(false);
		printString("normal");

		setUnderline(1);
		printString("underline");
		setUnderline(0);
		printString("normal");
	}

	public void printImage(Bitmap bitmap) {
		if (bitmap != null) {
			// getPixel takes x then y, so the loops fill the array as [row][column].
			int[][] bitmapArray = new int[bitmap.getHeight()][bitmap.getWidth()];
			for (int i = 0; i < bitmap.getHeight(); i++) {
				for (int j = 0; j < bitmap.getWidth(); j++) {
					bitmapArray[i][j] = bitmap.getPixel(j, i);
				}
			}
			printImage(bitmapArray);
		}
	}

	/**
	 * Print an image from an array of rgb data.
	 */
	private void printImage(int[][] image) {
		// Set a line spacing of 24 because that's how tall each band we're going to print is.
		printer.print(SET_LINE_SPACE_24);
		// Each pass sends one 24-row band. The last band may run past the image bottom; those rows
		// are sent as blank bits.
		for (int i = 0; i < image.length; i += 24) {
			// Select bit image mode and set the width of the image band
			printer.print(SELECT_BIT_IMAGE_MODE);
			// The band width goes out low byte first. Example: 384 columns give 0x80 then 0x01.
			printer.print(new byte[] { (byte) (0x00ff & image[i].length), (byte) ((0xff00 & image[i].length) >> 8) });

			for (int j = 0; j < image[i].length; j++) {
				// Every column of the band is sent as three bytes, 24 vertical dots in all.
				printer.print(recollectSlice(i, j, image));

			}
			// Do a line feed, without this the image is printed as one long line
			printer.print(LINE_FEED);
		}
		// Restore line spacing to 30
		printer.print(SET_LINE_SPACE_30);
	}

	/**
	 * Collects the 24 pixels of column x starting at row y into three bytes, one bit per pixel.
	 */
	private byte[] recollectSlice(int y, int x, int[][] img) {
		byte[] slices = new byte[] { 0, 0, 0 };
		// Each of the three bytes covers 8 rows, and the topmost row of each group goes in bit 7.
		for (int yy = y, i = 0; yy < y + 24 && i < 3; yy += 8, i++) {
			byte slice = 0;
			for (int b = 0; b < 8; b++) {
				// Rows below the image are skipped, so their bits stay 0 and are not printed.
				if (yy + b >= img.length) {
					continue;
				}
				int col = img[yy + b][x];
				boolean v = shouldPrintColor(col);
				slice |= (byte) ((v ? 1 : 0) << (7 - b));
			}
			slices[i] = slice;
		}
		return slices;
	}

	public void setCharTable(int iCharTable) {
		write(ESC_CHAR);
		write("t");
		write(iCharTable);
	}
	
	private boolean shouldPrintColor(int col) {
		final int threshold = 127;
		int a, r, g, b, luminance;
		a = (col >> 24) & 0xff;
		// Any pixel that is not fully opaque is left unprinted, even when it is dark.
		if (a != 0xff) {// Ignore transparencies
			return false;
		}
		r = (col >> 16) & 0xff;
		g = (col >> 8) & 0xff;
		b = col & 0xff;

		luminance = (int) (0.299 * r + 0.587 * g + 0.114 * b);
		// Example: pure red (255,0,0) gives a luminance of 76 and prints, while gray 128 gives 128
		// and stays blank.
		return luminance < threshold;
	}
}
