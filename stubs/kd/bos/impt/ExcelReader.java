// Stand-in for the host platform: reads the first sheet of an Excel workbook (.xlsx) row by row.
package kd.bos.impt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An .xlsx workbook is a zip of XML parts: the shared strings (xl/sharedStrings.xml), the workbook
 * (xl/workbook.xml, whose first sheet is read, found through xl/_rels/workbook.xml.rels) and the sheets.
 * Each row with cells is handed to the handler in order, with its 0-based row number; a cell holds
 * its text (shared or inline string, or the number, flag or formula result as written).
 */
public class ExcelReader {

    public void read(InputStream in, SheetHandler handler) {
        Map<String, byte[]> parts = unzip(in);
        List<String> shared = sharedStrings(parts.get("xl/sharedStrings.xml"));
        byte[] sheet = parts.get(firstSheet(parts));
        if (sheet == null) {
            throw new IllegalArgumentException("The workbook has no sheet.");
        }
        Document doc = parse(sheet);
        NodeList rows = doc.getElementsByTagNameNS("*", "row");
        int nextRow = 0;
        for (int i = 0; i < rows.getLength(); i++) {
            Element rowElement = (Element) rows.item(i);
            String r = rowElement.getAttribute("r");
            int rowNum = r.isEmpty() ? nextRow : Integer.parseInt(r) - 1;
            nextRow = rowNum + 1;
            SheetHandler.ParsedRow row = new SheetHandler.ParsedRow(rowNum);
            NodeList cells = rowElement.getElementsByTagNameNS("*", "c");
            int nextColumn = 0;
            for (int j = 0; j < cells.getLength(); j++) {
                Element cell = (Element) cells.item(j);
                String ref = cell.getAttribute("r");
                int column = ref.isEmpty() ? nextColumn : column(ref);
                nextColumn = column + 1;
                String value = cellText(cell, shared);
                if (value != null) {
                    row.put(column, value);
                }
            }
            handler.handleRow(row);
        }
    }

    private static Map<String, byte[]> unzip(InputStream in) {
        Map<String, byte[]> parts = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n;
                while ((n = zip.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                parts.put(entry.getName().startsWith("/") ? entry.getName().substring(1) : entry.getName(), out.toByteArray());
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("The file is not an Excel workbook.", e);
        }
        if (parts.isEmpty()) {
            throw new IllegalArgumentException("The file is not an Excel workbook.");
        }
        return parts;
    }

    private static String firstSheet(Map<String, byte[]> parts) {
        byte[] workbook = parts.get("xl/workbook.xml");
        byte[] rels = parts.get("xl/_rels/workbook.xml.rels");
        if (workbook != null && rels != null) {
            NodeList sheets = parse(workbook).getElementsByTagNameNS("*", "sheet");
            if (sheets.getLength() > 0) {
                Element sheet = (Element) sheets.item(0);
                String relId = sheet.getAttributeNS("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id");
                NodeList relations = parse(rels).getElementsByTagNameNS("*", "Relationship");
                for (int i = 0; i < relations.getLength(); i++) {
                    Element relation = (Element) relations.item(i);
                    if (relation.getAttribute("Id").equals(relId)) {
                        String target = relation.getAttribute("Target");
                        return target.startsWith("/") ? target.substring(1) : "xl/" + target;
                    }
                }
            }
        }
        return "xl/worksheets/sheet1.xml";
    }

    private static List<String> sharedStrings(byte[] xml) {
        List<String> strings = new ArrayList<>();
        if (xml == null) {
            return strings;
        }
        NodeList items = parse(xml).getElementsByTagNameNS("*", "si");
        for (int i = 0; i < items.getLength(); i++) {
            strings.add(text((Element) items.item(i)));
        }
        return strings;
    }

    /** The text of the t elements under an element (rich text runs joined). */
    private static String text(Element element) {
        StringBuilder sb = new StringBuilder();
        NodeList ts = element.getElementsByTagNameNS("*", "t");
        for (int i = 0; i < ts.getLength(); i++) {
            Node t = ts.item(i);
            Node parent = t.getParentNode();
            // phonetic runs (rPh) are not part of the text
            if (parent != null && "rPh".equals(parent.getLocalName())) {
                continue;
            }
            sb.append(t.getTextContent());
        }
        return sb.toString();
    }

    private static String cellText(Element cell, List<String> shared) {
        String type = cell.getAttribute("t");
        if ("inlineStr".equals(type)) {
            return text(cell);
        }
        NodeList vs = cell.getElementsByTagNameNS("*", "v");
        if (vs.getLength() == 0) {
            return null;
        }
        String v = vs.item(0).getTextContent();
        if ("s".equals(type)) {
            int index = Integer.parseInt(v.trim());
            return index < shared.size() ? shared.get(index) : null;
        }
        if ("b".equals(type)) {
            return "1".equals(v.trim()) ? "TRUE" : "FALSE";
        }
        return v;
    }

    /** The 0-based column of a cell reference such as "AB12". */
    private static int column(String ref) {
        int column = 0;
        for (int i = 0; i < ref.length() && Character.isLetter(ref.charAt(i)); i++) {
            column = column * 26 + (Character.toUpperCase(ref.charAt(i)) - 'A' + 1);
        }
        return column - 1;
    }

    private static Document parse(byte[] xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new ByteArrayInputStream(xml));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalArgumentException("The workbook part cannot be read.", e);
        }
    }
}
