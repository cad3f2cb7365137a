package io.pelmevex.android;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns a Bitmap into ESC/POS raster commands written through PelmevexPrintAdapter.
 */
public class ESCPOSApi {
    private final byte[] INITIALIZE_PRINTER = {0x1B, 0x40};
    // Causes the printer to print the data in the print buffer.
    // In “line mode”,the printer is advanced one line
    private final byte[] PRINT_AND_FEED_PAPER = {0x0A};
    /*
     * Selects the bit image mode.
     */
    private final byte[] SELECT_BIT_IMAGE_MODE = {0x1B, 0x2A}; // 1B 2A m nL nH d1 ... dk
    private final byte[] SELECT_BIT_IMAGE_MODE_8 = {0x1D, 0x76, 0x30, 0x00};  // 1D 76 30 m xL xH yL yH d1 ...dk
    /* Set line spacing to whatever we need. */
    private final byte[] SET_LINE_SPACING = {0x1B, 0x33}; // ESC 3 n
 /* To cut the paper, we use an array of 4 bytes. The first three bytes
        * tell the printer to cut the paper, and the final byte, 0x0A, is
        * passed to the printer as a parameter.
        */
    private final byte[] PAPER_CUT = new byte[]{0x1D, 0x56, 0x41, 0x0A};

    public int maxBitsWidth = 255;

    private PelmevexPrintAdapter printOutput;

    public ESCPOSApi(PelmevexPrintAdapter printOutput) {
        try {
            this.printOutput = printOutput;
        } catch (Exception ex) {
            Logger.getLogger(ESCPOSApi.class.getName()).log(Level.SEVERE, null, ex);

        } // end of catch
    }
    // prepare the printer command
    private byte[] buildPOSCommand(byte[] cc, byte... b) {
        // Concatenates the command prefix and its parameters, e.g. SET_LINE_SPACING with 24 gives
        // {0x1B, 0x33, 24}.
        byte[] bs = new byte[cc.length + b.length];
        System.arraycopy(cc, 0, bs, 0, cc.length);
        System.arraycopy(b, 0, bs, cc.length, b.length);
        return bs;
    }
    // convert a pixel into black (1) or white (0)
    private int getBit(int p) {
        // An ARGB value of 0, fully transparent, prints as white.
        if(p == 0)
            return (0);
        double red = ((p & 0x00ff0000) >> 16);
        double green = ((p & 0x0000ff00) >> 8);
        double blue = (p & 0x000000ff);
        // Calculate the black-white-gray scale
        double black_white_gray = (0.299 * red + 0.587 * green + 0.114 * blue);
        // Luma below 127 prints a dot. Pure red gives 0.299 * 255 ≈ 76, so it prints black.
        return(black_white_gray < 127? 1 : 0);
    }

    // packs up to 8 vertical pixels starting at (i, j) into one byte, top pixel in the highest bit
    private byte getSlice(int[] pixels, int i, int j, Bitmap bitmap) {
        // Pixels are row-major, so each step down one row adds the bitmap width.
        int bits = j * bitmap.getWidth() + i;
        int length = 7;
        byte c0 = 0x00;

        // Stops at the bitmap's bottom edge, leaving the remaining low bits 0 (white).
        for(int b = j; ((b < bitmap.getHeight()) && (length >= 0)) ; b++ ){
            c0 |= (getBit(pixels[bits]) << length);
            bits = bits + bitmap.getWidth();
            length--;
        }
        return c0;
    } // end of getSlice

    public void printImage24BitMode(Bitmap bitmapImage, boolean isPaperCutRequest) {
        try {
            int imgWidth = bitmapImage.getWidth();
            int imgHeight = bitmapImage.getHeight();

            // Convert the image width in bytes to two bytes as it can be more resolution
            byte widthLSB = (byte) (imgWidth & 0xFF);
            byte widthMSB =  (byte) ((imgWidth >> 8) & 0xFF);

            // Build the printer commands, set to a command to reduce reserved space
            byte[] printCommand = buildPOSCommand(SELECT_BIT_IMAGE_MODE, (byte)0x21, widthLSB, widthMSB);

            // Set a line spacing of 24 dots
            byte[] lineSpacing = buildPOSCommand(SET_LINE_SPACING, (byte) 24);

            byte[] resetLineSpacing = buildPOSCommand(SET_LINE_SPACING, (byte) 30);

            byte[] cutPaperCommand = buildPOSCommand(PAPER_CUT);

            // Initialize the printer
            printOutput.write(INITIALIZE_PRINTER);
            printOutput.write(lineSpacing);

            int offset = 0;
			int[] pixels = new int[imgWidth*imgHeight];
			Log.w("print", "Image width "+imgWidth+", height "+imgHeight);
			bitmapImage.getPixels(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);
            // Print the image
            while (offset < imgHeight) {
                printOutput.write(printCommand);
				// Three bytes per column, top 8 rows first, then the middle and bottom 8.
				byte [] bWrite = new byte[3*imgWidth];
				int cnt = 0;


                for(int i = 0;  i < imgWidth;  i++) {
					bWrite[cnt++] = getSlice(pixels, i, offset + 0, bitmapImage);
					bWrite[cnt++] = getSlice(pixels, i, offset + 8, bitmapImage);
					bWrite[cnt++] = getSlice(pixels, i, offset + 16, bitmapImage);
                }
				printOutput.write(bWrite);
                printOutput.write(PRINT_AND_FEED_PAPER);
                offset += 24;
            }

            printOutput.write(resetLineSpacing);

            if(isPaperCutRequest) {
                printOutput.write(cutPaperCommand);
            }

            Log.w("print", "Finished writing data");
        } catch (Exception e) {
            Log.e("print", "Failed to write data - "+e.toString());
			e.printStackTrace();
        }
	}

	public void printImage8BitMode(Bitmap bmp) {
		// Rounds the width up to whole bytes, e.g. 385 dots gives 49 bytes.
		int wb = ((bmp.getWidth()+7)/8); // width bytes
		Log.w("print", "Width "+bmp.getWidth()+", height "+bmp.getHeight()+", width bytes "+wb);
		byte nL, nH, yL, yH;
		nL = (byte)(wb & 0xFF);
		nH = (byte)((wb >> 8) & 0xFF);
		yL = (byte)(bmp.getHeight() & 0xFF);
		yH = (byte)((bmp.getHeight() >> 8) & 0xFF);
		Log.w("print", "width "+String.format("%x %x", nL, nH)+", height "+String.format("%x %x", yL, yH));
		// GS v 0: xL xH is the width in bytes and yL yH the height in dots.
		byte[] header = buildPOSCommand(SELECT_BIT_IMAGE_MODE_8, nL, nH, yL, yH);
		printOutput.write(header);

		byte[] data = new byte[(wb)*bmp.getHeight()];
		int ik = 0;
		for(int j = 0; j < bmp.getHeight(); j++) {
			byte d = 0;
			for(int i = 0; i < bmp.getWidth(); i+=8) {
				d = 0;
				// The leftmost pixel goes in the highest bit. A partial last byte is padded with
				// white low bits.
				for(int k = i; k < Math.min(bmp.getWidth(), i+8); k++) {
					int p = bmp.getPixel(k, j);
					d |= (getBit(p) << (7-(k-i)));
				}
				data[ik++] = d;
			}
		}
		Log.w("print", "Witing a total of "+data.length);
		printOutput.write(data);
		Log.w("print", "Finished writing data");
	}

	public void printImage(Bitmap bitmapImage, boolean isPaperCutRequest) {
		// Always uses 24-dot mode.
		printImage24BitMode(bitmapImage, isPaperCutRequest);
	}

}
