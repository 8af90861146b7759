/*
 * Gives a progress message its XML form: the text as element content and the percent, copied at
 * construction, as an attribute.
 */
package com.oracle.cie.common.util.reporting.jaxb.messages;

import com.oracle.cie.common.util.reporting.messages.Progress;

import javax.xml.bind.annotation.XmlAttribute;

public class ProgressWrapper extends Wrapper {
    @XmlAttribute(name = "percent")
    private int _percent;

    protected ProgressWrapper() {
    }

    public ProgressWrapper(Progress progress) {
        super(progress);
        _percent = progress.getPercent();
    }
}
