/*
 * Loads an XML document with dom4j from a file, URL or stream, then queries and edits its element
 * tree in memory, optionally saving it back to the source file. Every lookup and edit builds an
 * XmlTreeWalker for the requested element name and runs it from the document root or from a given
 * element. Matches are therefore made by name at any depth, in document order, with each element
 * before its descendants. Edits change only the shared in-memory document; they reach disk when
 * writeToXmlFile is called, which works only for an instance built from a File.
 */
package cern.accsoft.commons.util.xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.DefaultAttribute;
import org.dom4j.tree.DefaultElement;
import org.xml.sax.SAXException;

public class XmlTagTool {

    /**
     * Null unless built from a File; writeToXmlFile checks it to decide whether it can save at
     * all.
     */
    private final File file;
    private Document document;
    /**
     * Assigned only by the File constructor, the same one that sets file, so the write path never
     * meets it unset.
     */
    private OutputFormat format;

    public XmlTagTool(final File file) throws DocumentException {
        this.file = file;
        SAXReader reader = createReader();
        this.document = reader.read(file);
        this.format = OutputFormat.createPrettyPrint();
    }

    public XmlTagTool(final URL url) throws DocumentException, IOException {
        this.file = null;
        // This instance opens the URL stream itself, so it closes it in the finally block whether
        // parsing succeeds or fails.
        BufferedInputStream in = new BufferedInputStream(url.openStream());
        try {
            SAXReader reader = createReader();
            this.document = reader.read(in);
        } finally {
            in.close();
        }
    }

    public XmlTagTool(final InputStream inputStream) throws DocumentException, IOException {
        this.file = null;
        SAXReader reader = createReader();
        // The wrapper turns close into a no-op, so the caller's stream stays open after parsing
        // and remains the caller's to close.
        this.document = reader.read(new FilterInputStream(inputStream) {
            @Override
            public void close() {
            }
        });
    }

    /**
     * Creates a reader that does not resolve external entities.
     */
    private static SAXReader createReader() throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        return reader;
    }

    public void setElementAttributeValue(final String element, final String attribute, final String value)
            throws DocumentException, IOException {
        // Sets the attribute on every element with this name, nested ones included; nothing
        // happens when no element matches.
        XmlTreeWalker xmlTreeWalker = new XmlTreeWalker(element, attribute, value);
        xmlTreeWalker.setValue(this.document.getRootElement());
    }

    public void setElementValue(final String elementName, final String value) throws DocumentException, IOException {
        // The two-argument walker has no attribute name, so it replaces the text of every element
        // with this name.
        XmlTreeWalker xmlTreeWalker = new XmlTreeWalker(elementName, value);
        xmlTreeWalker.setValue(this.document.getRootElement());
    }

    public void removeElement(final String elementName) throws DocumentException, IOException {
        // A matching element is detached with its whole subtree, so matches nested inside it
        // disappear with it.
        XmlTreeWalker xmlTreeWalker = new XmlTreeWalker(elementName);
        xmlTreeWalker.removeElement(this.document.getRootElement());
    }

    /**
     * Write to the XML file.
     * 
     * @throws IOException if no file was defined or writing fails
     */
    public void writeToXmlFile() throws IOException {
        if (this.file != null) {
            // Overwrites the file with the pretty-printed document; closing in finally releases
            // the file even if writing throws.
            XMLWriter writer = new XMLWriter(new FileOutputStream(this.file), this.format);
            try {
                writer.write(this.document);
            } finally {
                writer.close();
            }
        } else {
            throw new IOException("No xml file was defined to write in");
        }
    }

    public List<Element> findElements(final String elementName, final Map<String, String> attributeValues)
            throws DocumentException {
        XmlTreeWalker xmlTreeWalker = new XmlTreeWalker(elementName);
        List<Element> elementList = new ArrayList<Element>();
        xmlTreeWalker.findElements(this.document.getRootElement(), elementList);

        List<Element> foundElementList = new ArrayList<Element>();
        // An element is kept only if every map entry names an attribute it has with exactly that
        // value, and the labelled continue drops it on the first miss. With {type=a}, <x
        // type="a"/> is kept while <x/> and <x type="b"/> are dropped; an empty map keeps every
        // element.
        elements: for (Element element : elementList) {
            Set<Map.Entry<String, String>> entrySet = attributeValues.entrySet();
            for (Iterator<Map.Entry<String, String>> iterator = entrySet.iterator(); iterator.hasNext();) {
                Map.Entry<String, String> entry = iterator.next();
                String attr = entry.getKey();
                String value = entry.getValue();
                if (element.attribute(attr) == null || !element.attribute(attr).getValue().equals(value)) {
                    continue elements;
                }
            }
            foundElementList.add(element);
        }
        return foundElementList;
    }

    public List<Element> findElements(final String elementName) throws DocumentException {
        XmlTreeWalker xmlTreeWalker = new XmlTreeWalker(elementName);
        List<Element> elementList = new ArrayList<Element>();
        xmlTreeWalker.findElements(this.document.getRootElement(), elementList);

        return elementList;
    }

    public Element findElement(final String elementName) {
        XmlTreeWalker xmlTreeWalker = new XmlTreeWalker(elementName);
        List<Element> elementList = new ArrayList<Element>();
        xmlTreeWalker.findElements(this.document.getRootElement(), elementList);

        // The first match is the outermost, earliest one in document order; null means no element
        // has the name.
        if (!elementList.isEmpty()) {
            return elementList.get(0);
        }
        return null;
    }

    /**
     * Create a new element as a child of a given element and return it.
     * 
     * @param parentElement
     * @param newElementName
     * @param attrNames
     * @param attrValues
     * @param elementValue
     * @return the new element
     * @throws DocumentException
     * @throws IOException
     */
    public Element createNewElement(final Element parentElement, final String newElementName, final String[] attrNames,
            final String[] attrValues, final String elementValue) throws DocumentException, IOException {
        Element newElem = new DefaultElement(newElementName);
        parentElement.add(newElem);
        // Attributes are paired by index, so attrValues must have at least as many entries as
        // attrNames; null attrNames adds none, and a null elementValue leaves the element without
        // text.
        if (attrNames != null) {
            for (int i = 0; i < attrNames.length; i++) {
                newElem.add(new DefaultAttribute(attrNames[i], attrValues[i]));
            }
        }
        if (elementValue != null) {
            newElem.setText(elementValue);
        }
        return newElem;
    }

    public List<Element> getChildElements(final Element parentElement, final String childElement) {
        XmlTreeWalker xmlTreeWalker = new XmlTreeWalker(childElement);
        List<Element> childElementList = new ArrayList<Element>();
        // The walker also tests parentElement itself, so a parent with the same name comes first
        // in the list, and matches are taken from any depth below it, not only from direct
        // children.
        xmlTreeWalker.findElements(parentElement, childElementList);

        return childElementList;
    }

    public Element getChildElement(final Element parentElement, final String childElement) {
        List<Element> childElementList = getChildElements(parentElement, childElement);

        if (!childElementList.isEmpty()) {
            return childElementList.get(0);
        }
        return null;
    }

}
