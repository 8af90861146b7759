package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.JarUtils;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Reads what a component archive (carb) holds beside its data files, in the directory of its
 * component (.../Components/<name>/<version>/): the component definition and the patch deploy
 * descriptor.
 */
public class CarbDiffUtils {

	public static final String PATCH_DEPLOY_FILE_NAME = "patchDeploy.xml";

	private CarbDiffUtils() {
	}

	public static Component getComponentFromCarb(File carb) throws IOException, DataHandlerException, CarbDiffException {
		JarHelper jar = new JarHelper(carb);
		try {
			String entry = getComponentEntry(jar, ComponentHelper.getComponentDefFileName());
			if (entry == null) {
				throw new CarbDiffException("The component archive " + carb + " holds no component definition.", null);
			}
			try (InputStream in = jar.getInputStream(entry)) {
				return ComponentHelper.getInstance().getRootWrapper(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} finally {
			jar.close();
		}
	}

	/**
	 * @return the patch deploy descriptor of the carb extracted into a temporary file (removed at
	 *         exit), null when the carb has none.
	 */
	public static File getPatchDeployFromCarb(File carb) throws IOException {
		JarHelper jar = new JarHelper(carb);
		try {
			String entry = getComponentEntry(jar, PATCH_DEPLOY_FILE_NAME);
			if (entry == null) {
				return null;
			}
			File patchDeploy = JarUtils.extractIntoTempFile(jar, entry);
			patchDeploy.deleteOnExit();
			return patchDeploy;
		} finally {
			jar.close();
		}
	}

	private static String getComponentEntry(JarHelper jar, String fileName) {
		for (String entry : jar.getEntries()) {
			if (entry.matches("(.*/)?" + ComponentHelper.COMPONENT_SHIPHOME_DIR + "/[^/]+/[^/]+/" + Pattern.quote(fileName))) {
				return entry;
			}
		}
		return null;
	}
}
