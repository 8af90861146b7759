package com.oracle.cie.repository.common;

import com.oracle.cie.rest.RestHandler;

/**
 * Hands out the helper that works with repositories through a REST handler.
 */
public class NextGenHelperFactory {

    public static NextGenHelper getNextGenHelper(RestHandler restHandler) {
        return new NextGenHelper(restHandler);
    }
}
