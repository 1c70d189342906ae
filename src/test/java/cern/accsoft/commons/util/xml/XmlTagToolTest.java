/*
 * Checks that XmlTagTool can read a document from a file, a URL or a stream, then find, edit, add
 * and remove elements and write the result back to its file. Each test parses the same small XML
 * text. The last test uses XmlTreeWalker directly on a dom4j tree to add a child under one
 * matching element.
 */
package cern.accsoft.commons.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlTagToolTest {

    /**
     * Holds three server elements, with c nested inside b, two host elements and two debug
     * elements, so name lookups must reach nested matches.
     */
    private static final String XML = "<config><server name=\"a\" port=\"1\"><host>alpha</host></server>"
            + "<server name=\"b\" port=\"2\"><host>beta</host><server name=\"c\" port=\"3\"/></server>"
            + "<debug/><debug/></config>";

    /**
     * Maps each element to its name attribute, keeping document order so lists can be compared
     * directly.
     */
    private static List<String> names(List<Element> elements) {
        return elements.stream().map(e -> e.attributeValue("name")).collect(Collectors.toList());
    }

    @Test
    void editsAFileAndWritesItBack(@TempDir Path dir) throws Exception {
        File file = Files.writeString(dir.resolve("config.xml"), XML).toFile();
        XmlTagTool tool = new XmlTagTool(file);

        // Per the assertions below, these edits hit every match: all three ports, both hosts and
        // both debug elements.
        tool.setElementAttributeValue("server", "port", "8080");
        tool.setElementValue("host", "gamma");
        tool.removeElement("debug");
        Element server = tool.findElement("server");
        // The option child goes under the first server found, which is a.
        tool.createNewElement(server, "option", new String[] { "key" }, new String[] { "retry" }, "3");
        tool.writeToXmlFile();

        // Reading the file again through the URL constructor shows the edits reached the disk and
        // not just the tree in memory.
        XmlTagTool reread = new XmlTagTool(file.toURI().toURL());
        assertEquals(List.of("8080", "8080", "8080"), reread.findElements("server").stream()
                .map(e -> e.attributeValue("port")).collect(Collectors.toList()));
        assertEquals(List.of("gamma", "gamma"), reread.findElements("host").stream().map(Element::getText)
                .collect(Collectors.toList()));
        assertEquals(List.of(), reread.findElements("debug"));
        Element option = reread.getChildElement(reread.findElement("server"), "option");
        assertEquals("retry", option.attributeValue("key"));
        assertEquals("3", option.getText());
    }

    @Test
    void findsElementsByNameAndAttributes() throws Exception {
        // A one-element array lets the anonymous stream subclass record the close call.
        boolean[] closed = new boolean[1];
        XmlTagTool tool = new XmlTagTool(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        assertFalse(closed[0], "the caller's stream is left open");

        assertEquals(List.of("a", "b", "c"), names(tool.findElements("server")));
        assertEquals(List.of("b"), names(tool.findElements("server", Map.of("name", "b", "port", "2"))));
        // Port 3 belongs to c, not b, so both attributes must match for a hit.
        assertEquals(List.of(), tool.findElements("server", Map.of("name", "b", "port", "3")));
        // An empty attribute map filters nothing out.
        assertEquals(List.of("a", "b", "c"), names(tool.findElements("server", Map.of())));
        Element b = tool.findElements("server").get(1);
        // The result holds b itself as well as its nested c, so the search includes the starting
        // element.
        assertEquals(List.of("b", "c"), names(tool.getChildElements(b, "server")));
        assertNull(tool.findElement("missing"));
        assertNull(tool.getChildElement(b, "debug"));
    }

    @Test
    void documentNotReadFromAFileCannotBeWritten() throws Exception {
        XmlTagTool tool = new XmlTagTool(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
        // A tool built from a stream has no file to write to.
        assertThrows(IOException.class, tool::writeToXmlFile);
    }

    @Test
    void treeWalkerAddsAChildToTheMatchingElementOnly() throws Exception {
        Element root = new SAXReader().read(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)))
                .getRootElement();
        // Adds an alias element with value bee under the server named b.
        new XmlTreeWalker("server", "name", "b", "alias", "value", "bee").createElement(root);

        List<Element> aliases = new ArrayList<>();
        new XmlTreeWalker("alias").findElements(root, aliases);
        assertEquals(1, aliases.size());
        assertEquals("b", aliases.get(0).getParent().attributeValue("name"));
        assertEquals("bee", aliases.get(0).attributeValue("value"));
    }
}
