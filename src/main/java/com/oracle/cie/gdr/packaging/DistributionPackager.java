package com.oracle.cie.gdr.packaging;

/**
 * The packager of a distribution into a ship home. Only its name is used: PatchAttachmentInfoHelper
 * logs its patch retrieval failures under it.
 */
public class DistributionPackager
{
}
