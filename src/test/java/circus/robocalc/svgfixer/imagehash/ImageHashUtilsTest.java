/*
 * Checks that the key ignores how a picture is stored, changes with its colours, and rejects bytes
 * that are not an image.
 */
package circus.robocalc.svgfixer.imagehash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageHashUtilsTest {

	/**
	 * Builds a 3x2 png in the given image type whose first five pixels take the given colour and
	 * whose last pixel is opaque green.
	 */
	private static byte[] png(int type, int rgb) throws IOException {
		BufferedImage picture = new BufferedImage(3, 2, type);
		picture.setRGB(0, 0, 3, 2, new int[] { rgb, rgb, rgb, rgb, rgb, 0xFF00FF00 }, 0, 3);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", bytes);
		return bytes.toByteArray();
	}

	@Test
	public void theKeyDependsOnThePictureNotTheEncodingAndNeedsAnImage() throws Exception {
		byte[] rgb = png(BufferedImage.TYPE_INT_RGB, 0xFFFF0000);
		byte[] argb = png(BufferedImage.TYPE_INT_ARGB, 0xFFFF0000);
		// The two encodings must differ as files, so the equal keys below can only come from the
		// decoded pixels.
		assertNotEquals(rgb.length, argb.length);
		String key = ImageHashUtils.calculateHashFromImage(rgb);
		assertTrue(key.matches("[0-9a-f]{32}"));
		assertEquals(key, ImageHashUtils.calculateHashFromImage(argb));
		// Blue in place of red changes the key.
		assertNotEquals(key, ImageHashUtils.calculateHashFromImage(png(BufferedImage.TYPE_INT_RGB, 0xFF0000FF)));
		IOException e = assertThrows(IOException.class,
				() -> ImageHashUtils.calculateHashFromImage("not an image".getBytes("US-ASCII")));
		assertEquals("The provided bytes are not an image that ImageIO can read.", e.getMessage());
	}
}
