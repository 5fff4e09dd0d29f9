package infamous.apps.appsbarfree;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Turns a bitmap into bytes that can be stored as text, for example a shortcut's icon.
 */
public class BitmapConverter {

	/**
	 * Returns the bitmap compressed as PNG, which is lossless, so the quality argument is ignored.
	 */
	public static byte[] getBytes(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}
}
