/*
 * Holds the four strings that identify one operation (module, class, operation name and
 * signature), filled either from a snapshot stream or from an XML node's attributes. Equality
 * compares all four fields, while the hash and the text form use only some of them.
 */
package com.obnefen.p4.client;

import java.io.IOException;

import org.w3c.dom.Node;

class Operation
{
    private String moduleName;
    private String className;
    private String operationName;
    private String signature;

    /**
     * The four strings are read one after another in a fixed order, so this order must match the
     * order in which the stream was written.
     */
    void readFrom(SnapshotReader reader) throws IOException
    {
        try
        {
            moduleName = reader.readString();
            className = reader.readString();
            operationName = reader.readString();
            signature = reader.readString();
        }
        catch (OutOfMemoryError e)
        {
            // The error is logged to standard error and then rethrown unchanged.
            System.err.println("died reading operation");
            throw e;
        }
    }

    /**
     * Any attribute missing from the node leaves its field null.
     */
    void readAttributes(Node e)
    {
        moduleName    = getAttributeText(e, "module");
        className     = getAttributeText(e, "class");
        operationName = getAttributeText(e, "name");
        signature     = getAttributeText(e, "signature");
    }

    private String getAttributeText(Node e, String name)
    {
        Node namedItem = e.getAttributes().getNamedItem(name);
        if (namedItem == null) return null;
        return namedItem.getNodeValue();
    }

    String getClassName()
    {
        return className;
    }

    String getModuleName()
    {
        return moduleName;
    }

    String getSignature()
    {
        return signature;
    }

    String getOperationName()
    {
        return operationName;
    }

    public boolean equalsOperation(Operation other) {
        if (other == null) return false;
        if (this == other) return true;
        return
            className    .equals(other.className) &&
            moduleName   .equals(other.moduleName) &&
            operationName.equals(other.operationName) &&
            signature    .equals(other.signature);
    }

    /**
     * The signature is left out of the hash, so operations that differ only in signature share a
     * hash code while equals still tells them apart.
     */
    public int hashCode() {
        return className.hashCode() + moduleName.hashCode() + operationName.hashCode();
    }

    public boolean equals(Object o) {
        return equalsOperation((Operation) o);
    }

    /**
     * For example, class "C", operation "run" and module "m" give "C.run (m)".
     */
    public String toString() {
        return className + "." + operationName + " ("+moduleName+")";
    }
}
