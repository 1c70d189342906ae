/*
 * Walks a dom4j element and every element below it in pre-order, visiting each element before its
 * children, and acts on those whose name equals the name given at construction. The constructor
 * used decides which fields are set and so how setValue behaves: with an attribute name it writes
 * that attribute, otherwise the element text, and value holds either one. findElements and
 * setValue keep descending below a match, while removeElement and createElement stop at a match.
 */
package cern.accsoft.commons.util.xml;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.tree.DefaultAttribute;
import org.dom4j.tree.DefaultElement;

public class XmlTreeWalker {

    private String element;
    private String attrName;
    private String value;

    private String newChildElemName;
    private String newChildElemAttrName;
    private String newChildElemAttrValue;

    public XmlTreeWalker(final String element, final String attrName, final String attrValue,
            final String newChildElemName, final String newChildElemAttrName, final String newChildElemAttrValue) {
        this.element = element;
        this.attrName = attrName;
        this.value = attrValue;
        this.newChildElemName = newChildElemName;
        this.newChildElemAttrName = newChildElemAttrName;
        this.newChildElemAttrValue = newChildElemAttrValue;
    }

    public XmlTreeWalker(final String element, final String attrName, final String attrValue) {
        this.element = element;
        this.attrName = attrName;
        this.value = attrValue;
    }

    public XmlTreeWalker(final String element, final String elemValue) {
        this.element = element;
        this.value = elemValue;
    }

    public XmlTreeWalker(final String element) {
        this.element = element;
    }

    public void setValue(final Element elmt) {
        if (elmt.getName().equals(this.element)) {
            // attrName is set only by the three- and six-argument constructors; with the other
            // constructors, value becomes the element's text.
            if (this.attrName != null) {
                elmt.attribute(this.attrName).setValue(this.value);
            } else {
                elmt.setText(this.value);
            }
        }

        // Children are visited even after a match, so nested elements with the same name are
        // updated too.
        int size = elmt.nodeCount();
        for (int i = 0; i < size; ++i) {
            Node node = elmt.node(i);
            if (node instanceof Element) {
                setValue((Element) node);
            }
        }
    }

    public void removeElement(final Element elmt) {
        if (elmt.getName().equals(this.element)) {
            elmt.detach();
            return;
        }

        // Walks the children from the last, so detaching one does not shift those still to visit.
        int size = elmt.nodeCount();
        for (int i = size - 1; i >= 0; --i) {
            Node node = elmt.node(i);
            if (node instanceof Element) {
                removeElement((Element) node);
            }
        }
    }

    public void createElement(final Element elmt) {
        // Only elements whose name matches and whose attrName attribute equals value receive the
        // new child, which carries one attribute built from the new-child fields; this needs the
        // six-argument constructor.
        if (elmt.getName().equals(this.element) && elmt.attribute(this.attrName).getValue().equals(this.value)) {
            Element newElement = new DefaultElement(this.newChildElemName);
            newElement.add(new DefaultAttribute(new QName(this.newChildElemAttrName), this.newChildElemAttrValue));
            elmt.add(newElement);

            // Returning here skips the match's subtree, so a matching element nested inside
            // another match gets no new child.
            return;
        }

        int size = elmt.nodeCount();
        for (int i = 0; i < size; ++i) {
            Node node = elmt.node(i);
            if (node instanceof Element) {
                createElement((Element) node);
            }
        }
    }

    public void findElements(final Element elmt, final List<Element> elementList) {
        if (elmt.getName().equals(this.element)) {
            // The list is appended to, not cleared, so it collects matches in document order after
            // any entries the caller already put in it.
            elementList.add(elmt);
        }

        int size = elmt.nodeCount();
        for (int i = 0; i < size; ++i) {
            Node node = elmt.node(i);
            if (node instanceof Element) {
                findElements((Element) node, elementList);
            }
        }
    }

}
