// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.output;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;
import javax.xml.namespace.QName;
import org.genxdm.io.ContentHandler;

/**
 * Writes content events as XML text.
 */
public class ContentWriter implements ContentHandler {
    private final Writer writer;
    private final Deque<String> open = new ArrayDeque<>();
    private boolean startTagOpen;
    public ContentWriter(Writer writer) { this.writer = writer; }
    private void out(String s) { try { writer.write(s); } catch (IOException e) { throw new UncheckedIOException(e); } }
    private void closeStart() { if (startTagOpen) { out(">"); startTagOpen = false; } }
    private static String esc(String s, boolean attr) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': if (attr) b.append("&quot;"); else b.append(c); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
    private static String qn(String prefix, String local) { return prefix == null || prefix.isEmpty() ? local : prefix + ":" + local; }
    @Override public void startDocument(URI documentURI, String docTypeDecl) { }
    @Override public void endDocument() { closeStart(); flush(); }
    @Override public void startElement(String ns, String local, String prefix) { closeStart(); String n = qn(prefix, local); out("<" + n); open.push(n); startTagOpen = true; }
    @Override public void namespace(String prefix, String ns) { out(prefix == null || prefix.isEmpty() ? " xmlns=\"" + esc(ns, true) + "\"" : " xmlns:" + prefix + "=\"" + esc(ns, true) + "\""); }
    @Override public void attribute(String ns, String local, String prefix, String value, QName type) { out(" " + qn(prefix, local) + "=\"" + esc(value, true) + "\""); }
    @Override public void text(String data) { closeStart(); out(esc(data, false)); }
    @Override public void comment(String value) { closeStart(); out("<!--" + value + "-->"); }
    @Override public void processingInstruction(String target, String data) { closeStart(); out("<?" + target + (data == null || data.isEmpty() ? "" : " " + data) + "?>"); }
    @Override public void endElement() { String n = open.pop(); if (startTagOpen) { out("/>"); startTagOpen = false; } else out("</" + n + ">"); }
    public void flush() { try { writer.flush(); } catch (IOException e) { throw new UncheckedIOException(e); } }
}
