/*
 * Each test copies the diagram into a fresh temporary folder, loads it into a new Fixer and runs
 * one job. It then inspects the private doc field of the Fixer through reflection, or the files
 * written beside the copy. Error cases use a Fixer made without a path.
 */
package circus.robocalc.svgfixer.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Tests each job of Fixer on src/test/resources/diagram.svg, whose two red
 * images are mapped by the test list.ops and whose blue image is not.
 */
public class FixerTest {
	/**
	 * The folder and everything written into it are removed after each test, so output files never
	 * carry over.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String path;
	private Fixer fixer;

	@Before
	public void loadDiagram() throws Exception {
		File svg = folder.newFile("diagram.svg");
		// newFile has already created an empty file, so the copy must replace it or Files.copy
		// would fail.
		Files.copy(FixerTest.class.getResourceAsStream("/diagram.svg"), svg.toPath(), StandardCopyOption.REPLACE_EXISTING);
		path = svg.getPath();
		fixer = new Fixer(path);
		fixer.loadSVG();
	}

	private Document document() throws Exception {
		// Reads the private field by name, so renaming doc in Fixer breaks every test that looks
		// at the document.
		Field doc = Fixer.class.getDeclaredField("doc");
		doc.setAccessible(true);
		return (Document) doc.get(fixer);
	}

	@Test
	public void loadSVGReadsTheFileAndNeedsOne() throws Exception {
		assertEquals("svg", document().getDocumentElement().getNodeName());
		assertNotNull(document().getElementById("line"));
		// Without a path, loadSVG fails with this message instead of reading anything.
		assertEquals("No file specified.", assertThrows(Exception.class, () -> new Fixer().loadSVG()).getMessage());
	}

	@Test
	public void removeWhiteBoxesRemovesTheBoxesBehindTextsImagesAndBeforeLines() throws Exception {
		fixer.removeWhiteBoxes();
		Document doc = document();
		assertNull(doc.getElementById("textBox"));
		assertNotNull(doc.getElementById("colouredBox"));
		assertNull(doc.getElementById("imageBox"));
		assertNotNull(doc.getElementById("dashedBox"));
		assertNull(doc.getElementById("lineBox"));
		assertNotNull(doc.getElementById("plainBox"));
		// Three rect elements remain, matching the three boxes asserted as kept above.
		assertEquals(3, doc.getElementsByTagName("rect").getLength());
		assertEquals("No document currently loaded.",
				assertThrows(Exception.class, () -> new Fixer().removeWhiteBoxes()).getMessage());
	}

	@Test
	public void substituteFontSetsTheRootFontFamily() throws Exception {
		fixer.substituteFont();
		// With no argument the font becomes Helvetica; the overload sets any named family.
		assertEquals("Helvetica", document().getDocumentElement().getAttribute("font-family"));
		fixer.substituteFont("Courier");
		assertEquals("Courier", document().getDocumentElement().getAttribute("font-family"));
	}

	@Test
	public void printIDsPrintsEachIdOnALine() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			fixer.printIDs(document());
		} finally {
			// Restoring in finally leaves System.out redirected for no other test, even when
			// printIDs throws.
			System.setOut(out);
		}
		// \R splits on any line break, so the count does not depend on the platform's line
		// separator.
		String[] ids = printed.toString("UTF-8").split("\\R");
		assertEquals(14, ids.length);
		assertEquals("boxedText", ids[0]);
		assertEquals("unmapped", ids[13]);
	}

	@Test
	public void getImageFromNodePNGBase64DecodesOnlyPngDataURIs() throws Exception {
		// The image data sits in the xlink href attribute, which has to be read with its
		// namespace.
		String href = document().getElementById("mapped0").getAttributeNS("http://www.w3.org/1999/xlink", "href");
		byte[] png = fixer.getImageFromNodePNGBase64(href);
		// The four leading bytes of a png signature show that the data URI was base64-decoded.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
		assertEquals("The provided data-uri is not of the image/png;base64 type.", assertThrows(Exception.class,
				() -> fixer.getImageFromNodePNGBase64("data:image/jpeg;base64,AAAA")).getMessage());
	}

	@Test
	public void replaceImagesWithSVGImportsEachMappedImage() throws Exception {
		fixer.replaceImagesWithSVG();
		Document doc = document();
		NodeList images = doc.getElementsByTagName("image");
		// Only the image that list.ops does not map stays an image element.
		assertEquals(1, images.getLength());
		assertEquals("unmapped", ((Element) images.item(0)).getAttribute("id"));
		// Each mapped image becomes an svg element named icon plus its replacement id, at the x
		// given here, with y 0 and size 20. Its rect fills and strokes with the g element of the
		// same id.
		String[][] expected = { { "replaced0", "50" }, { "replaced1", "80" } };
		for (String[] each : expected) {
			Element icon = doc.getElementById("icon" + each[0]);
			assertEquals("svg", icon.getNodeName());
			assertEquals(each[1], icon.getAttribute("x"));
			assertEquals("0", icon.getAttribute("y"));
			assertEquals("20", icon.getAttribute("width"));
			assertEquals("20", icon.getAttribute("height"));
			assertNotNull(doc.getElementById("g" + each[0]));
			Element rect = doc.getElementById("r" + each[0]);
			assertEquals("url(#g" + each[0] + ")", rect.getAttribute("fill"));
			assertEquals("stroke:url(#g" + each[0] + ")", rect.getAttribute("style"));
		}
	}

	@Test
	public void outputSVGAndOutputPDFWriteBesideTheInput() throws Exception {
		fixer.replaceImagesWithSVG();
		fixer.outputSVG(path, "_fixed");
		fixer.outputPDF(path, "_fixed");
		// Output names come from the input path with the suffix placed before the extension, here
		// diagram_fixed.svg and diagram_fixed.pdf.
		File svg = new File(folder.getRoot(), "diagram_fixed.svg");
		assertTrue(new String(Files.readAllBytes(svg.toPath()), "UTF-8").contains("iconreplaced1"));
		byte[] pdf = Files.readAllBytes(new File(folder.getRoot(), "diagram_fixed.pdf").toPath());
		assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));
	}
}
