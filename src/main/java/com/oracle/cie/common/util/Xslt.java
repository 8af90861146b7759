/*
 * Applies the stylesheet to the XML source and writes the output to the result, with a new factory
 * and transformer on each call.
 */
package com.oracle.cie.common.util;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

/**
 * Runs an XSL transformation.
 */
public class Xslt
{
    private Xslt()
    {
    }

    public static void xsltTransform(Source xml, Source xsl, Result result) throws TransformerException
    {
        TransformerFactory.newInstance().newTransformer(xsl).transform(xml, result);
    }
}
