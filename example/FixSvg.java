/*
 * Runs every fix on the file named by the first argument: it loads the file first, then cleans and
 * changes the document, then writes both outputs.
 */
import circus.robocalc.svgfixer.library.Fixer;

/**
 * FixSvg fixes the SVG diagram whose path is passed and writes it beside the
 * input as <name>_fixed.svg and <name>_fixed.pdf.
 */
public class FixSvg {
	public static void main(String[] args) throws Exception {
		String path = args[0];
		Fixer fixer = new Fixer(path);
		fixer.loadSVG();
		fixer.removeWhiteBoxes();
		fixer.substituteFont();
		fixer.replaceImagesWithSVG();
		fixer.outputSVG(path, "_fixed");
		fixer.outputPDF(path, "_fixed");
	}
}
