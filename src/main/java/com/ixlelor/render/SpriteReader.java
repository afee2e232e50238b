/*
 * Reads a sequential stream of length-prefixed blocks and primitive values. Each block becomes a
 * bitmap, a tile sheet wrapped in an IconPainter, a file under the app's files directory, or raw
 * bytes. Every read consumes the next item, so calls must follow the stream's layout in order.
 * Bitmap reads first take the image bounds without decoding pixels, then decode at a power-of-two
 * sample size and rescale to the requested size, with density conversion driven by setDensity.
 * Static counters add up decoded versus requested pixels across all readers.
 */
package com.ixlelor.render;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class SpriteReader {
	/**
	 * Running totals across all readers of pixels actually decoded and pixels asked for, updated
	 * by decodeBitmap and splitBitmap.
	 */
	public static int decodedPixelCount;
	public static int requestedPixelCount;
	/**
	 * Shared full-color options, replaced by each new reader. inScaled false stops BitmapFactory
	 * from applying its own density scaling, and inSampleSize is overwritten before every decode.
	 */
	public static BitmapFactory.Options decodeOptions;
	
	public String name;
	private DataInputStream input;
	/**
	 * Both default to 0, so until setDensity is called the tile and frame sheet reads skip density
	 * conversion and never call scale.
	 */
	private int sourceDensity, targetDensity;
	
	private SpriteReader(String name, InputStream stream) {
		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inDither = false;
		decodeOptions.inScaled = false;
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		this.name = name;
		this.input = new DataInputStream(stream);
	}
	
	private static Bitmap decodeBitmap(byte[] data, int width, int height, boolean antialias, boolean divide) {
		BitmapFactory.Options jbOpts = new BitmapFactory.Options();
		jbOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, jbOpts);
		int decodeWidth = jbOpts.outWidth;
		int decodeHeight = jbOpts.outHeight;
		decodedPixelCount += decodeWidth * decodeHeight;
		requestedPixelCount += width * height;
		int sampleSize = 1;
		// Doubles the sample size while either decoded side is still at least tolerance times the
		// requested side per sample. For a 1000x1000 image requested at 200x200 without antialias
		// (tolerance 2), the size goes from 1 to 4, so 250x250 is decoded and then scaled down.
		// With antialias it reaches 8, decoding 125x125.
		if (divide) {
			int tolerance = antialias ? 1 : 2;
			while (width * tolerance * sampleSize <= decodeWidth
					|| height * tolerance * sampleSize <= decodeHeight)
				sampleSize *= 2;
		}
		decodeOptions.inSampleSize = sampleSize;
		Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
		// Any size mismatch left after sampling is corrected with a filtered rescale, and the
		// intermediate bitmap is recycled at once.
		if (image.getWidth() != width || image.getHeight() != height) {
			Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
			image.recycle();
			System.gc();
			image = scaled;
		}
		return image;
	}
	
	public static SpriteReader openAsset(AssetManager manager, String name) throws IOException {
		InputStream stream = manager.open(name);
		return new SpriteReader(name, stream);
	}
	
	public static SpriteReader openResource(Resources resources, int rid) {
		String name = resources.getResourceEntryName(rid);
		InputStream stream = resources.openRawResource(rid);
		return new SpriteReader(name, stream);
	}
	
	public static List listAssets(AssetManager manager) throws IOException {
		String[] files = manager.list("");
		return Arrays.asList(files);
	}
	
	private static Bitmap[] splitBitmap(Bitmap image, int width, int height, int rows) {
		int decodeWidth = image.getWidth();
		// Splits the image into equal horizontal strips; pixel rows left over after integer
		// division are dropped.
		int rowHeight = image.getHeight() / rows;
		decodedPixelCount += decodeWidth * rowHeight * rows;
		requestedPixelCount += width * height * rows;
		Bitmap[] bitmaps = new Bitmap[rows];
		int y = 0;
		for (int r = 0; r < rows; ++r) {
			// Each strip is copied through an int buffer into its own bitmap and then scaled to
			// width by height; the unscaled strip is recycled.
			int[] buffer = new int[decodeWidth * rowHeight];
			image.getPixels(buffer, 0, decodeWidth, 0, y, decodeWidth, rowHeight);
			Bitmap row = Bitmap.createBitmap(decodeWidth, rowHeight, image.getConfig());
			row.setPixels(buffer, 0, decodeWidth, 0, 0, decodeWidth, rowHeight);
			bitmaps[r] = Bitmap.createScaledBitmap(row, width, height, true);
			row.recycle();
			y += rowHeight;
		}
		return bitmaps;
	}
	
	private static Bitmap[] decodeFrames(byte[] data, int width, int height, int rows) {
		decodeOptions.inSampleSize = 1;
		Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
		Bitmap[] bitmaps = splitBitmap(image, width, height, rows);
		image.recycle();
		System.gc();
		return bitmaps;
	}
	
	/**
	 * Opens the named asset, reads one count-prefixed string array, and closes the asset even if
	 * reading fails.
	 */
	public static String[] readStrings(AssetManager manager, String name) throws IOException {
		SpriteReader reader = openAsset(manager, name);
		try {
			return reader.readStringArrayPrefixed(false);
		} finally {
			reader.close();
		}
	}
	public static String[] readResourceStrings(Resources resources, int rid) throws IOException {
		SpriteReader reader = openResource(resources, rid);
		try {
			return reader.readStringArrayPrefixed(false);
		} finally {
			reader.close();
		}
	}

	public Bitmap readBitmapFit(int width, int height, int fitMode) throws IOException {
		byte[] data = readBlock();
		BitmapFactory.Options jbOpts = new BitmapFactory.Options();
		jbOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, jbOpts);
		// fitMode bits 0xe crop horizontally, bits 0x31 crop vertically
		int fw = width, fh = height;
		// The horizontal crop applies only if the image, scaled to the requested height, is wider
		// than requested: 800x400 into 200x200 gives fw 400. Otherwise fitMode drops to 0, which
		// also disables the vertical check, and the image is simply stretched.
		if ((fitMode & 0xe) > 0) {
			fw = jbOpts.outWidth * height / jbOpts.outHeight;
			if (fw <= width) {
				fw = width;
				fitMode = 0;
			}
		}
		if ((fitMode & 0x31) > 0) {
			fh = jbOpts.outHeight * width / jbOpts.outWidth;
			if (fh <= height) {
				fh = height;
				fitMode = 0;
			}
		}
		Bitmap fit;
		if (fitMode == 0) {
			fit = decodeBitmap(data, width, height, false, false);
		} else {
			Bitmap decoded = decodeBitmap(data, fw, fh, false, true);
			Bitmap.Config config = decoded.getConfig();
			int[] pixels = new int[width * height];
			if ((fitMode & 0xe) > 0) {
				// Mode 4 keeps the left edge, 8 keeps the right edge, and any other horizontal bit
				// centers: fw 400 with width 200 gives offset 100.
				int offs = (fw - width);
				if (fitMode == 4) {
					offs = 0;
				} else if (fitMode == 8) {
					// full offset
				} else offs /= 2;
				decoded.getPixels(pixels, 0, width, offs, 0, width, height);
			}
			if ((fitMode & 0x31) > 0) {
				// Mode 16 keeps the top, 32 keeps the bottom, and any other vertical bit centers.
				int offs = (fh - height);
				if (fitMode == 16) {
					offs = 0;
				} else if (fitMode == 32) {
					// full offset
				} else offs /= 2;
				decoded.getPixels(pixels, 0, fw, 0, offs, width, height);
			}
			decoded.recycle();
			fit = Bitmap.createBitmap(width, height, config);
			fit.setPixels(pixels, 0, width, 0, 0, width, height);
		}
		return fit;
	}
	
	public Bitmap readBitmap(int width, int height, boolean antialias) throws IOException {
		byte[] data = readBlock();
		// A zero side is derived from the other one keeping the aspect ratio: a 300x150 image with
		// height 50 gives width 100.
		if (width == 0) {
			BitmapFactory.Options jbOpts = new BitmapFactory.Options();
			jbOpts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, jbOpts);
			width = jbOpts.outWidth * height / jbOpts.outHeight;
		}
		if (height == 0) {
			BitmapFactory.Options jbOpts = new BitmapFactory.Options();
			jbOpts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, jbOpts);
			height = jbOpts.outHeight * width / jbOpts.outWidth;
		}
		return decodeBitmap(data, width, height, antialias, true);
	}
	
	public IconPainter readTileSheet(int width, int height, int adx, int ady) throws IOException {
		byte[] data = readBlock();
		BitmapFactory.Options jbOpts = new BitmapFactory.Options();
		jbOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, jbOpts);
		// The row count comes from the unscaled frame height: a 32x128 sheet with height 32 holds
		// 4 rows.
		int rows = jbOpts.outHeight / height;
		IconPainter icons;
		// Frame size and anchor are converted together, so densities 160 to 240 turn 32 into 48.
		if (targetDensity != sourceDensity) {
			width = scale(width);
			height = scale(height);
			adx = scale(adx);
			ady = scale(ady);
		}
		// When upscaling, the sheet is decoded at full size and each row is scaled separately.
		// Otherwise the whole sheet is decoded once at its new size.
		if (targetDensity > sourceDensity) {
			Bitmap[] bitmaps = decodeFrames(data, width, height, rows);
			icons = new IconPainter(bitmaps, width, height);
		} else {
			Bitmap sheet = decodeBitmap(data, width, rows * height, false, false);
			icons = new IconPainter(sheet, width, height);
		}
		icons.setAnchor(adx, ady);
		return icons;
	}
	
	public File extractFile(Context context, String fileName) throws IOException {
		byte[] data = readBlock();
		// Files go under a directory named after the asset or resource this reader was opened on.
		// The mkdir result is not checked, so an existing directory is reused.
		File dir = new File(context.getFilesDir(), name);
		dir.mkdir();
		File file = new File(dir, fileName);
		FileOutputStream fileStream = new FileOutputStream(file);
		try {
			fileStream.write(data, 0, data.length);
		} finally {
			fileStream.close();
		}
		// Passing false as the second argument grants read access to all users, not only the
		// owner.
		file.setReadable(true, false);
		return file;
	}
	
	public void close() throws IOException {
		if (input != null) input.close();
		input = null;
	}
		
	public void skip(int n) throws IOException {
		// Discards n whole blocks; zero or negative n reads nothing.
		for (--n; n >= 0; --n)
			readBlock();
	}

	public void setDensity(int sd, int td) {
		sourceDensity = sd;
		targetDensity = td;
	}
	
	public void extractFrames(Context context, int count, boolean skipIfExists) throws IOException {
		File dir = new File(context.getFilesDir(), name);
		// Extraction is skipped only when asked and the directory already holds exactly count
		// entries. In that case the frame blocks are not read, and the stream stays positioned
		// before them.
		if (!skipIfExists || !dir.exists() || dir.listFiles().length != count) {
			dir.mkdir();
			byte[][] frames = readByteArrays(count);
			for (int i = 0; i < count; ++i) {
				// Frames are stored as files named by their index, from 0 to count-1.
				File file = new File(dir, Integer.toString(i));
				FileOutputStream fileStream = new FileOutputStream(file);
				try {
					fileStream.write(frames[i], 0, frames[i].length);
				} finally {
					fileStream.close();
				}
				file.setReadable(true, false);
			}
		}
	}
	
	public boolean readFully(byte[] buffer) throws IOException {
		return readFullyRange(buffer, 0, buffer.length);
	}
	
	public boolean readFullyRange(byte[] buffer, int off, int len) throws IOException {
		// read may return fewer bytes than asked, so this loops until the range is filled. It
		// returns false if the stream ends first.
		while (len > 0) {
			int span = input.read(buffer, off, len);
			if (span < 0) break;
			off += span;
			len -= span;
		}
		return len == 0;
	}
	
	public int read() throws IOException {
		return input.read();
	}
	
	public String[] readStringArray(int count, boolean skipCount) throws IOException {
		// skipCount discards one leading int before the strings; each string is read with
		// readUTF's two-byte length prefix.
		if (skipCount) readInt();
		String[] strings = new String[count];
		for (int i = 0; i < count; ++i)
			strings[i] = input.readUTF();
		return strings;
	}
	
	public String[] readStringArrayPrefixed(boolean skipCount) throws IOException {
		if (skipCount) readInt();
		return readStringArray(readInt(), false);
	}
	
	public int scale(int value) {
		// Multiplies before dividing to keep precision: with densities 160 and 240, 32 becomes 48.
		// sourceDensity must be nonzero.
		return (value * targetDensity) / sourceDensity;
	}
	
	public Bitmap readScaledBitmap(int sourceDensity, int targetDensity) throws IOException {
		byte[] data = readBlock();
		BitmapFactory.Options jbOpts = new BitmapFactory.Options();
		jbOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, jbOpts);
		int imageWidth = jbOpts.outWidth;
		int imageHeight = jbOpts.outHeight;
		// Only the target size changes with density: a 100x60 image going from 160 to 240 is
		// decoded for 150x90.
		if (targetDensity != sourceDensity) {
			imageWidth = imageWidth * targetDensity / sourceDensity;
			imageHeight = imageHeight * targetDensity / sourceDensity;
		}
		return decodeBitmap(data, imageWidth, imageHeight, false, true);
	}
	
	public IconPainter readTileSheetRows(int rows, int width, int height) throws IOException {
		byte[] data = readBlock();
		BitmapFactory.Options jbOpts = new BitmapFactory.Options();
		jbOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, jbOpts);
		int sheetWidth = jbOpts.outWidth;
		int sheetHeight = jbOpts.outHeight;
		int rowHeight = sheetHeight / rows;
		IconPainter icons;
		// Separate scaled rows are used only when the requested frame is bigger than a source row
		// in either direction.
		if (width > sheetWidth || height > rowHeight) {
			Bitmap[] bitmaps = decodeFrames(data, width, height, rows);
			icons = new IconPainter(bitmaps, width, height);
		} else {
			Bitmap sheet = decodeBitmap(data, width, rows * height, false, false);
			icons = new IconPainter(sheet, width, height);
		}
		return icons;
	}
	
	public IconPainter readTileSheetSimple(int width, int height) throws IOException {
		return readTileSheet(width, height, 0, 0);
	}
	
	public byte[][] readByteArrays(int count) throws IOException {
		byte[][] arrays = new byte[count][];
		for (int i = 0; i < count; ++i)
			arrays[i] = readBlock();
		return arrays;
	}
	
	public IconPainter readFrameSheet(int rows) throws IOException {
		byte[] data = readBlock();
		BitmapFactory.Options jbOpts = new BitmapFactory.Options();
		jbOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, jbOpts);
		int imageWidth = jbOpts.outWidth;
		int imageHeight = jbOpts.outHeight;
		int rowHeight = imageHeight / rows;
		// The frame size comes from the image itself, as its width and its height divided by rows,
		// both converted by scale.
		if (targetDensity != sourceDensity) {
			imageWidth = scale(imageWidth);
			rowHeight = scale(rowHeight);
		}
		IconPainter icons;
		if (targetDensity > sourceDensity) {
			Bitmap[] bitmaps = decodeFrames(data, imageWidth, rowHeight, rows);
			icons = new IconPainter(bitmaps, imageWidth, rowHeight);
		} else {
			Bitmap sheet = decodeBitmap(data, imageWidth, rows * rowHeight, false, false);
			icons = new IconPainter(sheet, imageWidth, rowHeight);
		}
		return icons;
	}
	
	public short readShort() throws IOException {
		return input.readShort();
	}
	
	public int readInt() throws IOException {
		return input.readInt();
	}
	
	public byte readByte() throws IOException {
		return input.readByte();
	}
	
	public String readUTF() throws IOException {
		return input.readUTF();
	}

	public byte[] readBlock() throws IOException {
		// Each block is a four-byte big-endian length followed by that many bytes. A length of 0
		// yields an empty array, and a stream that ends early yields null.
		int length = input.readInt();
		byte[] buffer = new byte[length];
		boolean ok = length <= 0 || readFully(buffer);
		return ok ? buffer : null;
	}

	public int[] readIntArray() throws IOException {
		// Uses the same length prefix as readBlock, followed by that many big-endian ints.
		int length = input.readInt();
		int[] buffer = new int[length];
		for (int i = 0; i < buffer.length; ++i)
			buffer[i] = readInt();
		return buffer;
	}

	public Bitmap readBitmapAtDensity() throws IOException {
		return readScaledBitmap(sourceDensity, targetDensity);
	}
}
