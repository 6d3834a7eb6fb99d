/*
 * Base for custom IQ requests. Subclasses supply inner XML through getXML, and getChildElementXML
 * wraps it in a request element carrying the namespace given at construction. The type defaults to
 * GET when none is passed.
 */
package com.midalia.blquan.xmpp.listener;

import org.jivesoftware.smack.packet.IQ;

public abstract class IQPacket extends IQ {

    private String xmlns;

    public IQPacket(String xmlns, IQ.Type type) {
        this.xmlns = xmlns;
        this.setType(type);
    }

    public IQPacket(String xmlns){
        this.xmlns = xmlns;
        this.setType(IQ.Type.GET);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<request xmlns=\"").append(xmlns).append("\">");
        buf.append(getXML());
        buf.append("</request>");
        return buf.toString();
    }

    @Override
    public String getXmlns() {
        return xmlns;
    }

    public abstract String getXML();

}
