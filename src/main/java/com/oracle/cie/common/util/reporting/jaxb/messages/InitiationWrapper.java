/*
 * Gives an initiation its XML form, which holds only the message text as element content.
 */
package com.oracle.cie.common.util.reporting.jaxb.messages;

import com.oracle.cie.common.util.reporting.messages.Initiation;

public class InitiationWrapper extends Wrapper {
    protected InitiationWrapper() {
    }

    public InitiationWrapper(Initiation initiation) {
        super(initiation);
    }
}
