/*
 * CarbDiffHandler compares a base and a patch component's file maps. CarbDiff calls the setters
 * first, then diff(Component, Component). It reads getDeltaFileMaps only when that diff returns
 * true. CarbDiff picks DefaultCarbDiffHandler or FilteredCarbDiffHandler according to its
 * bypassDiff flag.
 */
package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.pad.TextFileDiffFilter;

import java.io.File;
import java.util.List;

public interface CarbDiffHandler {
	
	public abstract void setTextFileDiffFilter(TextFileDiffFilter textFileDiffFilter); 
	
	public abstract void setFileMapFilterer(FileMapFilterer fileMapFilterer); 
	
	/**
	 * Sets the DiffReport.
	 * 
	 * @param report the DiffReport
	 */
	public abstract void setDiffReport(DiffReport report); 
	
	public abstract boolean diff(File baseCarb, File patchCarb) throws CarbDiffException;
 
    public boolean diff(Component baseComponent, Component patchComponent) throws CarbDiffException;

	public abstract List<FileMap> getDeltaFileMaps();
	
	public abstract void setIncludeParentClass(boolean includeParentClass);

}
