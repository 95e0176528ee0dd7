package circus.robocalc.svgfixer.library;

import circus.robocalc.svgfixer.imagehash.ImageHashUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.apache.batik.dom.svg.SVGOMSVGElement;
import org.apache.batik.dom.util.SAXDocumentFactory;
import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.svg2svg.SVGTranscoder;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.fop.svg.PDFTranscoder;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fixer opens the passed filename and apply a set of transformations to the
 * existing svg document, thus replacing the existing png components with svg
 * and managing to export the resulting document either to Adobe's PDF or keep
 * the SVG extension.
 * 
 *
 */
public class Fixer {
	private String fileName;
	private Document doc;
	private Properties pngMap;

	/**
	 * Fixer constructs a new instance of the class and loads the pngs list.
	 * 
	 * @param fileName
	 * @throws Exception
	 */
	public Fixer(String fileName) throws Exception {
		this();
		this.fileName = fileName;
	}

	public Fixer() throws IOException {
		pngMap = new Properties();
		// The list is read from the classpath root. If list.ops is absent, the stream is null and
		// load throws a NullPointerException.
		try (InputStream list = Fixer.class.getResourceAsStream("/list.ops")) {
			pngMap.load(list);
		}
	}

	/**
	 * loadSVG loads the instance fileName document as SVGDocument and checks
	 * for the filename to not be null. If no filename has been set, an
	 * exception is thrown.
	 * 
	 * @throws Exception
	 */
	public void loadSVG() throws Exception {
		if (fileName != null) {
			loadSVG(fileName);
		} else {
			throw new Exception("No file specified.");
		}
	}

	/**
	 * loadSVG loads the specified fileName and sets it as the instance svg
	 * document.
	 * 
	 * @param fileName
	 * @throws IOException
	 */
	public void loadSVG(String fileName) throws IOException {
		// This is a process-wide Batik setting, so it also affects every other parse in the same
		// JVM.
		XMLResourceDescriptor.setXMLParserClassName("org.apache.xerces.parsers.SAXParser");
		String parser = XMLResourceDescriptor.getXMLParserClassName();
		SAXDocumentFactory factory = new SAXDocumentFactory(new SVGDOMImplementation(), parser);
		File file = new File(fileName);
		// Building the file URI resolves relative paths against the working directory. The ASCII
		// form escapes characters such as spaces.
		String uri = file.toURI().toASCIIString();
		doc = factory.createDocument(uri);
	}

	/**
	 * removeWhiteBoxes removes the rects placed right after text elements whose
	 * fill attribute is neither an rgb colour nor "none", and the other rects
	 * without such a fill that sit between a group and an image or before a
	 * line.
	 * 
	 * @throws Exception
	 */
	public void removeWhiteBoxes() throws Exception {
		if (doc == null)
			throw new Exception("No document currently loaded.");
		NodeList textlist = doc.getElementsByTagName("text");
		for (int i = 0; i < textlist.getLength(); i++) {
			Node n = textlist.item(i);
			Node next = n.getNextSibling();
			if (next != null) {
				next = next.getNextSibling();
				if (next != null) {
					Node parent = next.getParentNode();
					String name = next.getNodeName();
					NamedNodeMap nmap = next.getAttributes();
					// The node two steps after the text is tested, so exactly one node in between
					// (the immediate next sibling) is skipped.
					if (name == "rect") {
						if (nmap != null) {
							Node fill = nmap.getNamedItem("fill");
							// A rect is kept only when its fill starts with "rgb" or "none"; a
							// missing fill or any other value removes it.
							if (fill != null && (fill.getNodeValue().startsWith("rgb") || fill.getNodeValue().startsWith("none"))) {
							} else {
								parent.removeChild(next);
							}
						} else {
							parent.removeChild(next);
						}
					}
				}
			}
		}
		// This list is live, so each removal shifts later items down; the i-- after a removal
		// keeps the next rect from being skipped.
		NodeList rectList = doc.getElementsByTagName("rect");
		for (int i = 0; i < rectList.getLength(); i++) {
			Node rect = rectList.item(i);
			Node parent = rect.getParentNode();
			Node sibling = rect.getNextSibling();
			if (rect != null) {
				NamedNodeMap nmap = rect.getAttributes();
				if (nmap != null) {
					Node fill = nmap.getNamedItem("fill");
					if (fill != null && (fill.getNodeValue().startsWith("none") || fill.getNodeValue().startsWith("rgb"))) {
						continue;
					}
				}
			}
			if (sibling != null) {
				sibling = sibling.getNextSibling();
			}
			// This reaches two nodes back, or falls back to the parent when the rect has only one
			// node before it. So the "g" test below can match either an earlier group or the
			// enclosing group.
			Node previousSibling = rect.getPreviousSibling();
			if (previousSibling != null) {
				if (previousSibling.getPreviousSibling() != null) {
					previousSibling = previousSibling.getPreviousSibling();
				} else {
					previousSibling = parent;
				}
			}
			if (previousSibling != null && sibling != null) {
				parent.getNodeName();
				if (previousSibling.getNodeName() == "g" && sibling.getNodeName() == "image") {
					NamedNodeMap nmap = previousSibling.getAttributes();
					// A group carrying a stroke-dasharray attribute keeps its rect.
					if (nmap == null || nmap.getNamedItemNS(null, "stroke-dasharray") == null) {
						parent.removeChild(rect);
						i--;
					}
				} else {
					// This reads the immediate previous node again. It is non-null here because
					// the earlier check needed it.
					previousSibling = rect.getPreviousSibling();
					if (previousSibling.getNodeValue() != null && previousSibling.getNodeValue().startsWith("\n")
							&& sibling.getNodeName() == "line") {
						parent.removeChild(rect);
						i--;
					}
				}
			}
		}
	}

	/**
	 * substituteFont replaces the default font defined in the SVG document with
	 * the one defined with the fontName parameter.
	 * 
	 * @param fontName
	 * @throws Exception
	 */
	public void substituteFont(String fontName) throws Exception {
		if (doc == null) {
			throw new Exception("No svg currently loaded.");
		} else {
			Node svg = doc.getDocumentElement();
			// Other root nodes are left untouched without an error.
			if (svg instanceof SVGOMSVGElement) {
				((SVGOMSVGElement) svg).setAttribute("font-family", fontName);
			}
		}
	}

	/**
	 * substituteFont replaces the default font defined in the SVG document with
	 * Helvetica.
	 * 
	 * @throws Exception
	 */
	public void substituteFont() throws Exception {
		substituteFont("Helvetica");
	}

	/**
	 * getImageFromNodePNGBase64 takes a node's value as in the html svg, thus
	 * the result of base64(png), and decodes in a byte array
	 * 
	 * @param value
	 * @return a byte array of the decoded png
	 * @throws Exception
	 */
	public byte[] getImageFromNodePNGBase64(String value) throws Exception {
		if (value.startsWith("data:image/png;base64")) {
			// Only the text between the first and second comma is used. A value with no comma
			// throws ArrayIndexOutOfBoundsException.
			String[] tokens = value.split(",");
			// The basic Base64 decoder rejects line breaks, so they are stripped first.
			String valueBase64 = tokens[1].replaceAll("\n", "");
			return Base64.getDecoder().decode(valueBase64.getBytes(StandardCharsets.UTF_8));
		} else {
			throw new Exception("The provided data-uri is not of the image/png;base64 type.");
		}
	}

	/**
	 * replaceImagesWithSVG replaces every png image contained in the svg
	 * document whose hash is found in the pngs list with the equivalent svg
	 * code for the same image.<br>
	 * The svg code of each image is parsed from the properties file into a new
	 * document, its ids are renamed, and its root is cloned and imported in
	 * place of the png.
	 * 
	 * @throws Exception
	 */
	public void replaceImagesWithSVG() throws Exception {
		if (doc == null) {
			throw new Exception("No svg currently loaded.");
		}
		NodeList pnglist = doc.getElementsByTagName("image");
		int replacedCount = 0;
		for (int i = 0; i < pnglist.getLength(); i++) {
			Node image = pnglist.item(i);
			NamedNodeMap nmap = image.getAttributes();
			if (nmap != null) {
				Node hrefNode = nmap.getNamedItemNS("http://www.w3.org/1999/xlink", "href");
				if (hrefNode != null) {
					String value = hrefNode.getNodeValue();
					// The prefix is checked before decoding, so non-PNG images are passed over
					// instead of making the decode throw.
					if (value.startsWith("data:image/png;base64")) {
						byte[] decoded = getImageFromNodePNGBase64(value);
						String imageHash = ImageHashUtils.calculateHashFromImage(decoded);
						// The property keys are image hashes and the values are the SVG source
						// used as the replacement.
						if (pngMap.containsKey(imageHash)) {
							Node xPos = nmap.getNamedItem("x");
							Node yPos = nmap.getNamedItem("y");
							Node width = nmap.getNamedItem("width");
							Node height = nmap.getNamedItem("height");
							Node parent = image.getParentNode();
							// Images without an x or y attribute are left in place.
							if (parent != null && xPos != null && yPos != null) {
								XMLResourceDescriptor.setXMLParserClassName("org.apache.xerces.parsers.SAXParser");
								String parser = XMLResourceDescriptor.getXMLParserClassName();
								SAXDocumentFactory factory = new SAXDocumentFactory(new SVGDOMImplementation(), parser);
								StringReader sReader = new StringReader(pngMap.getProperty(imageHash));
								Document doc2 = factory.createDocument("", sReader);
								doc2.getElementsByTagName("defs");
								doc2.getElementsByTagName("clippath");
								doc2.getElementById("defs6");
								// Each replacement gets its own suffix, so for example id "defs6"
								// becomes "defs6replaced0" in the first import and
								// "defs6replaced1" in the second.
								renameChildrenIds(doc2, "replaced" + replacedCount);
								replacedCount += 1;
								// This merges adjacent text nodes before the root is cloned.
								doc2.normalize();
								Node root = doc2.getDocumentElement();
								if (root instanceof SVGOMSVGElement) {
									Node newChild = root.cloneNode(true);
									((SVGOMSVGElement) newChild).setAttribute("x", xPos.getNodeValue());
									((SVGOMSVGElement) newChild).setAttribute("y", yPos.getNodeValue());
									if (width != null)
										((SVGOMSVGElement) newChild).setAttribute("width", width.getNodeValue());
									if (height != null)
										((SVGOMSVGElement) newChild).setAttribute("height", height.getNodeValue());
									// The image list is live, so restart the scan after each replacement
									i=-1;
									try {
										// The clone belongs to doc2, and it must be imported into
										// doc before replaceChild will accept it.
										Node importedNode = doc.importNode(newChild, true);
										parent.replaceChild(importedNode, image);
									} catch (Exception e) {
										e.printStackTrace();
										throw e;
									}
								}

							}
						}
					}
				}
			}
		}
	}

	/**
	 * 	Update all ids as they would conflict when two imported documents are present at once
	 * in the same svg document.
	 * @param doc
	 * @param id
	 */
	public void renameChildrenIds(Document doc, String id) {
		NodeList children = doc.getChildNodes();
		for (int childIndex = 0; childIndex < children.getLength(); childIndex++) {
			// Next, iterate the nodes one by one through renameChildren id
			Node child = children.item(childIndex);
			renameChildrenIds(child, id);
		}
		Node sibling = doc.getNextSibling();
		if (sibling != null) {
			renameChildrenIds(sibling, id);
		}
		doc.normalize();
	}
	
	/**
	 * 	updateGenericTextURLs allows to change the links of the text without the need to build a new parsing documents
	 * as the tree is directly accessed and updated by the method.
	 * @param doc
	 * @param oldId
	 * @param newId
	 */
	public void updateGenericTextURLs(Document doc, String oldId, String newId){
		NodeList children = doc.getChildNodes();
		for (int childIndex = 0; childIndex < children.getLength(); childIndex++) {
			// Next, iterate the nodes one by one through updateGenericTextURLs
			Node child = children.item(childIndex);
			updateGenericTextURLs(child, oldId, newId);
		}
	}
	
	public void updateGenericTextURLs(Node node, String oldId, String newId){
		String value = node.getNodeValue();
		if(value!=null){
			// A url reference is rewritten wherever it stands in the value, such as in a style.
			if(value.contains("url(#")){
					value = value.replaceAll("url\\(#"+oldId+"\\)", "url\\(#"+newId+"\\)");
					node.setNodeValue(value);
			}
		}
		// Update the links held in the node's attributes
		NamedNodeMap nmap = node.getAttributes();
		if (nmap != null) {
			int length = nmap.getLength();
			// Attribute nodes are visited too, because their values are where url references
			// usually sit.
			for (int attrIndex = 0; attrIndex < length; attrIndex++) {
				Node attr = nmap.item(attrIndex);
				updateGenericTextURLs(attr, oldId, newId);
			}
		}
		NodeList children = node.getChildNodes();
		for (int childIndex = 0; childIndex < children.getLength(); childIndex++) {
			// Next, iterate the nodes one by one through updateGenericTextURLs
			Node child = children.item(childIndex);
			updateGenericTextURLs(child, oldId, newId);
		}
	}

	/**
	 * renameChildrenIds renames the ids to avoid conflicts recursively on the
	 * basis of the original document ids, thus using the node's attribute
	 * nmap.getNamedItem("id") and assigning newId with the old Id content as a
	 * prefix for a feature uniqueness.
	 * 
	 * TODO verify the uniqueness
	 * 
	 * @param node
	 * @param id
	 */
	public void renameChildrenIds(Node node, String id) {
		NamedNodeMap nmap = node.getAttributes();
		if (nmap != null) {
			// This matches only an id attribute without a namespace.
			Node attr = nmap.getNamedItemNS(null, "id");
			if (attr != null) {
				String existingId = attr.getNodeValue();
				attr.setNodeValue(existingId+id);
				// Every url(#old) reference in the whole owner document is rewritten to the new
				// id. For example, fill="url(#grad1)" becomes fill="url(#grad1replaced0)", and
				// style="stroke:url(#grad1)" becomes style="stroke:url(#grad1replaced0)".
				updateGenericTextURLs(node.getOwnerDocument(), existingId, existingId+id);
			}
		}
		NodeList children = node.getChildNodes();
		for (int childIndex = 0; childIndex < children.getLength(); childIndex++) {
			// Next, iterate the nodes one by one through renameChildren id
			Node child = children.item(childIndex);
			renameChildrenIds(child, id);
		}
	}

	/**
	 * printIDs walks the node and its children recursively and prints the id
	 * of each node that has one, one a line on standard output.
	 * 
	 * @param node
	 */
	public void printIDs(Node node) {
		NamedNodeMap nmap = node.getAttributes();
		Node id = nmap == null ? null : nmap.getNamedItem("id");
		if (id != null)
			System.out.println(id.getNodeValue());
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			printIDs(nodes.item(i));
		}
	}

	/**
	 * stripExtension cuts the extension from the original svg file name before
	 * appending the suffix.
	 */
	static String stripExtension(String str) {
		// Handle null case specially.
		if (str == null)
			return null;
		// Get position of last '.'.
		int pos = str.lastIndexOf(".");
		// If there wasn't any '.' just return the string as is.
		if (pos == -1)
			return str;
		// Otherwise return the string, up to the dot.
		return str.substring(0, pos);
	}

	/**
	 * outputPDF uses a Transcoder PDFTranscoder to take the equivalent manually
	 * built document and transform it in a PDF. The result file name is the
	 * original file name + the given suffix.
	 * 
	 * @param fileName
	 * @param suffix
	 * @throws Exception
	 */
	public void outputPDF(String fileName, String suffix) throws Exception {
		File file = new File(fileName);
		// Only the name is stripped, and the parent directory is kept. "diagram.svg" with suffix
		// "_fixed" gives "diagram_fixed.pdf". A bare name with no parent resolves against the
		// working directory.
		File newFile = new File(file.getParentFile(), stripExtension(file.getName()) + suffix + ".pdf");
		OutputStream pdf_ostream = new FileOutputStream(newFile);
		TranscoderInput inputSVG = new TranscoderInput(doc);
		TranscoderOutput outputPDF = new TranscoderOutput(pdf_ostream);
		Transcoder transcoder = new PDFTranscoder();
		try {
			transcoder.transcode(inputSVG, outputPDF);
		} catch (TranscoderException e) {
			e.printStackTrace();
			throw new Exception("Error while transcoding to PDF.");
		} finally {
			// The stream is closed even when transcoding fails, so a partly written file may
			// remain.
			pdf_ostream.flush();
			pdf_ostream.close();
		}
	}

	/**
	 * outputSVG uses the original Batik SVGTranscoder to take the the
	 * equivalent manually built document and transform it in a SVG. The result
	 * file name is the original file name + the given suffix.
	 * 
	 * @param fileName
	 * @param suffix
	 * @throws Exception
	 */
	public void outputSVG(String fileName, String suffix) throws Exception {
		File file = new File(fileName);
		// This builds the name the same way as outputPDF, but with ".svg": "diagram.svg" with
		// suffix "_fixed" becomes "diagram_fixed.svg".
		File newFile = new File(file.getParentFile(), stripExtension(file.getName()) + suffix + ".svg");
		FileWriter svg_new_ostream = new FileWriter(newFile);
		TranscoderInput inputSVG = new TranscoderInput(doc);
		TranscoderOutput outputSVG = new TranscoderOutput(svg_new_ostream);
		SVGTranscoder svgTranscoder = new SVGTranscoder();
		try {
			svgTranscoder.transcode(inputSVG, outputSVG);
		} catch (TranscoderException e) {
			e.printStackTrace();
			throw new Exception("Error while transcoding to SVG.");
		} finally {
			svg_new_ostream.flush();
			svg_new_ostream.close();
		}
	}
}
