/*
 * Exports a module as an indented XML string by building a DOM tree. A moduleDefinition root holds
 * a module element, and under it each process definition gets its own element holding its tasks
 * and links. Every object writes its attributes as attribute elements with a name, a type id and
 * optional traits. The document field is shared state: exportInternalModule must create it before
 * any append, and each call replaces it, so one instance handles one export at a time.
 */
package com.tibco.pvm.infra.support.export;

import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmAttribute;

import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TestWriter {
    /**
     * Owner document of every created element; it is set again at the start of each export.
     */
    private Document document;
    public String exportInternalModule(PmContext context, PmModule module) {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            this.document = builder.newDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Element root = this.appendElement(this.document, "moduleDefinition");
        this.writeModule(context, module, root);

        StringWriter writer = new StringWriter();
        try {
            Transformer tr = TransformerFactory.newInstance().newTransformer();
            tr.setOutputProperty(OutputKeys.INDENT, "yes");
            tr.setOutputProperty(OutputKeys.METHOD, "xml");
            // The Apache XSLT indent-amount property sets four spaces per nesting level, since
            // INDENT alone leaves the width to the transformer.
            tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            tr.transform(new DOMSource(this.document), new StreamResult(writer));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the serialized text; if the transform threw, it returns only what was written
        // before that, which may be empty.
        return writer.toString();
    }

    private void writeModule(PmContext context, PmModule module, Element root) {
        Element moduleElem = this.appendElement(root, "module");
        this.writeAttributes(context, module, moduleElem);
        // Definitions are written in list order, each nested in the module element after the
        // module's own attributes.
        List<PmProcessDefinition> definitions = module.getDefinitions(context);
        for (PmProcessDefinition definition : definitions) {
            this.writeProcessDefinition(context, definition, moduleElem);
        }
    }

    private void writeProcessDefinition(PmContext context, PmProcessDefinition definition, Element moduleElem) {
        Element defElem = this.appendElement(moduleElem, "task");
        this.writeAttributes(context, definition, defElem);
        // Tasks are written before links, and both getters receive null as their second argument.
        // Each task and link becomes a child of the definition element, placed after the
        // definition's attributes.
        List<PmTask> tasks = definition.getTasks(context, null);
        for(PmTask task : tasks) {
            this.writeTask(context, task, defElem);
        }

        List<PmLink> links = definition.getLinks(context, null);
        for(PmLink link : links) {
            this.writeLink(context, link, defElem);
        }
    }

    private void writeTask(PmContext context, PmTask task, Element definitionElem) {
        Element taskElem = this.appendElement(definitionElem, "task");
        this.writeAttributes(context, task, taskElem);
    }

    private void writeLink(PmContext context, PmLink link, Element definitionElem) {
        Element linkElem = this.appendElement(definitionElem, "link");
        this.writeAttributes(context, link, linkElem);
    }

    private void writeAttributes(PmContext context, PmModelObject object, Element objectElem) {
        // Writes one attribute element per attribute, in list order. Name and typeId are always
        // set, and traits only when it is non-null.
        List<PmAttribute> attributes = object.getAttributes(context, null);
        for(PmAttribute attribute : attributes) {
            Element attrElem = this.appendElement(objectElem, "attribute");
            attrElem.setAttribute("name", attribute.getName());
            String typeId = String.valueOf(attribute.getDataType().getId());
            attrElem.setAttribute("typeId", typeId);
            if ( attribute.getTraits() != null ) {
                attrElem.setAttribute("traits", String.valueOf(attribute.getTraits()));
            }

        }
    }

    /**
     * Creates the element through the shared document, so exportInternalModule must already have
     * set it. The child goes last under the parent and is returned so that callers can nest more
     * elements under it.
     */
    private Element appendElement(Node parent, String elementName) {
        Element child = document.createElement(elementName);
        parent.appendChild(child);
        return child;
    }

    public static void main(String[] args) {


    }
}
