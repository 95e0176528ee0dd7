/*
 * Turns encoded image bytes into a hex MD5 key of the decoded picture, so the key follows the
 * pixels and not the file's format.
 */
package circus.robocalc.svgfixer.imagehash;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.imageio.ImageIO;

/**
 * ImageHashUtils computes the key under which an image is looked up in the
 * pngs list. The key depends on the picture and not on the encoded file, so
 * two encodings of the same picture give the same key.
 * 
 *
 */
public class ImageHashUtils {

	/**
	 * calculateHashFromImage decodes the image and digests its width, its
	 * height and the ARGB value of each pixel with MD5.
	 * 
	 * @param image
	 *            the encoded image, such as the bytes of a png
	 * @return the digest as 32 lowercase hex digits
	 * @throws IOException
	 *             if the bytes are not an image that ImageIO can read
	 * @throws NoSuchAlgorithmException
	 */
	public static String calculateHashFromImage(byte[] image) throws IOException, NoSuchAlgorithmException {
		BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
		// ImageIO.read returns null rather than throwing when no reader recognises the bytes, so
		// the null becomes an IOException here.
		if (picture == null) {
			throw new IOException("The provided bytes are not an image that ImageIO can read.");
		}
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		int width = picture.getWidth();
		int height = picture.getHeight();
		// The size is digested first, so a 3x2 and a 2x3 picture with the same pixel sequence give
		// different keys.
		md5.update(ByteBuffer.allocate(8).putInt(width).putInt(height).array());
		ByteBuffer pixel = ByteBuffer.allocate(4);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// getRGB gives each pixel as default ARGB whatever the image type; one 4-byte
				// buffer is overwritten at index 0 for each pixel, row by row.
				md5.update(pixel.putInt(0, picture.getRGB(x, y)).array());
			}
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : md5.digest()) {
			// Each of the 16 digest bytes, negative ones included, becomes two hex digits.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
