package com.oracle.cie.common.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * This class runs against an archive annd filters out all the entries based
 * on the include/exclude definitions provided to the class.
 * 
 * The current implementation has one particular issue. It processes the 
 * entries in the archive file one by one. A cleaner implementation
 * would be to build a graph structure specific to the archive file. 
 * As a future change, we can replace the current implementation with 
 * that as it
 * 
 * 1. will be easier to follow and read.
 * 2. will be less prone to bugs and enhancements
 * 3. can be re-used.
 * 
 * Graph structure:
 * 
 * Each archive forms a node in the graph. If that archive in turn contains 
 * one or more other archives, those archives will be a node too. 
 * 
 * Every node will have properties like 
 * 
 * 1. delegating: true/false - Whether this node has the responsibility to
 * 				filter/transform the lists needed. All the delegating nodes
 * 				will delegate to the child nodes.
 * 
 * 2. archive destination: Required only for archive.
 * 
 * 3. includes: Required for all nodes. 
 * 
 * 4. includes regex
 * 
 * 5. excludes
 * 
 * 6. excludes regex
 * 
 * These properties will pertain to the node in concern and will implement their stuff through them.
 * 
 * The traversal process will constitute of a simple DFS traversal of the graph.
 * 
 *
 */
public class ArchiveFilter {

	private static Logger _logger = Logger.getLogger(ArchiveFilter.class.getName());
	private File _jar;
	private JarHelper _jarHelper;
	private File _destination;
	private List<ArchiveIncludeExclude> _includes;
	private List<ArchiveIncludeExclude> _excludes;
	/**
	 * Keyed by the raw entry name, including any trailing slash, so createJar finds inner archives
	 * by the same strings it iterates.
	 */
	private Map<String, ArchiveFilter> _innerArchives = new HashMap<String,ArchiveFilter>();
	private boolean _isExplicitInclude = false;
	private boolean _isReversed = false;
	/**
	 * Set when an accepted entry's include rule names MANIFEST.MF in its dest or regex. This class
	 * never resets it.
	 */
	private boolean _includeManifest = false;

	/**
	 * Creates a filter for the given archive.
	 * @param jar
	 * @param destination
	 * @param includes
	 * @param excludes
	 */
	public ArchiveFilter(File jar, File destination, List<ArchiveIncludeExclude> includes, List<ArchiveIncludeExclude> excludes) {
		_jar = jar;
		_includes = includes;
		_excludes = excludes;
		_destination = destination;
		// An explicit include exists only for a non-null, non-empty include list; excludes play no
		// part.
		if (_includes != null && !_includes.isEmpty())
			_isExplicitInclude = true;

	}

	/**
	 * Actually goes through all the archive entries and 
	 * figures out the entries to drop and create a new 
	 * jar file at the destination path.
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public File apply() throws IllegalArgumentException, IOException {

		// Returns null for no archive, and for an archive where no file entry survives filtering.
		// Each call opens a new JarHelper, which createJar closes, or this method when filtering throws or keeps nothing.
		if (_jar == null)
			return null;

		_jarHelper = new JarHelper(_jar);

		List<String> filtered = null;
		try {
			filtered = filterEntries(_jarHelper.getEntries(), _includes, _excludes);
		} finally {
			if (filtered == null || filtered.isEmpty()) {
				_jarHelper.close();
			}
		}
		if (filtered == null || filtered.isEmpty()) {
			_logger.warning("There are no filtered inner entries for " + _jar.getPath());
			return null;
		}
		return createJar(filtered);
	}

	/**
	 * Creates a new JAR file at the destination path (if it can be created
	 * properly).
	 * 
	 * @param entries
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	private File createJar(List<String> entries) throws IllegalArgumentException, IOException {

		if (entries == null || entries.isEmpty())
			return null;
		
		if (_jar != null && _jarHelper == null) {
			_jarHelper = new JarHelper(_jar);
		}

		// The check has already been done.
		_destination.getParentFile().mkdirs();
		File destFile = _destination;
		// An existing destination is not overwritten. Output goes to a fresh temp name with a .dup
		// suffix in the same directory, and that path is returned. createTempFile creates the
		// file, so it is passed to Delete.delete before the writer opens it.
		if (destFile.exists()) {
			// Workarounds for handling duplicate entries will involve
			// deleting one of the file.. in this case we will have to
			// go through all steps below only to delete the same jar file.
			destFile = File.createTempFile(destFile.getName(), ".dup", destFile.getParentFile());
			Delete.delete(destFile);
		}

		JarHelper jarHelper = new JarHelper(destFile, 1);

		try {

			for (String jarEntryName : entries) {

				// Inner archives go through their own ArchiveFilter. When that yields null, the
				// entry is left out rather than copied unfiltered.
				if (_innerArchives.containsKey(jarEntryName)) {

					ArchiveFilter archiveFilter = _innerArchives.get(jarEntryName);
					File filteredArchive = archiveFilter.apply();

					if (null != filteredArchive) {
						jarHelper.append(jarEntryName, filteredArchive);
					}

				} else {

					jarHelper.append(jarEntryName, _jarHelper.getInputStream(jarEntryName));
				}
			}
		} finally {

			// Both readers are closed even if an append throws. An output with no entries is
			// reported as null.
			if (_jarHelper != null) {
				_jarHelper.close();
			}
			if (jarHelper != null) {

				if (jarHelper.getEntries() == null || jarHelper.getEntries().isEmpty()) {
					_logger.warning("The file " + destFile.getPath() + " does not contain any entries as the result of filtering.");
					destFile = null;
				}
				jarHelper.close();
			}
		}

		return destFile;
	}

	/**
	 * Goes through each of the entry one by one, matches it to the filter set,
	 * and gets the list of entries that pass through all the filters.
	 * 
	 * This method also takes care of the inner archives, that is, archives
	 * contained within the current archive.
	 * 
	 * @param entries
	 * @param includes
	 * @param excludes
	 * @return
	 * @throws IOException
	 */
	public List<String> filterEntries(Collection<String> entries, List<ArchiveIncludeExclude> includes, List<ArchiveIncludeExclude> excludes)
			throws IOException {

		// Needs _jarHelper open, which apply does before calling this.
		List<String> filtered = new ArrayList<String>();		
		String entryName = null;
		for (String entry : entries) {
			
			// The original entry string, slash included, is what gets stored and returned.
			if (entry.endsWith("/")) {
				entryName = entry.substring(0, entry.length() - 1);
			}else {
				entryName = entry;
			}

			// Logically checking /dest1/subdest1 and
			// /dest1/subdest1/ are the same.
			if (accept(entryName, includes, excludes, _isReversed)) {

				// An archive entry gets a child filter only when some include or exclude rule
				// matches it. The child takes that rule's inners as its own includes and excludes,
				// and starts with reversed off.
				ArchiveIncludeExclude matchingInclude = getMatch(entryName, includes);
				ArchiveIncludeExclude matchingExclude = getMatch(entryName, excludes);

				// Manifest - check include rules
				if ((matchingInclude != null && matchingInclude.getDest() != null && matchingInclude.getDest().contains("MANIFEST.MF"))
						|| (matchingInclude != null && matchingInclude.getRegex() != null && matchingInclude.getRegex().contains("MANIFEST.MF"))) {
					_includeManifest = true;
				}

				// Inner archive
				if (JarUtils.isArchive(_jarHelper, entryName) && (matchingInclude != null || matchingExclude != null)) {
					if (_innerArchives == null) {
						_innerArchives = new HashMap<String, ArchiveFilter>();
					}

					// We need to create a temporary file for the inner jar
					// file.
					File innerArchive = JarUtils.extractIntoTempFile(_jar, entryName);

					/* The inner archive will have all the thing required */
					ArchiveFilter archiveFilter = new ArchiveFilter(innerArchive, new File(System.getProperty("java.io.tmpdir"), entryName.replace("..", "_")),
							matchingInclude != null ? matchingInclude.getInners() : null, matchingExclude != null ? matchingExclude.getInners() : null);
					// The extracted copy must outlive this call because the child filter reads it
					// later in createJar. It is removed at JVM exit.
					innerArchive.deleteOnExit();
					_innerArchives.put(entry, archiveFilter);
				}

				// For now we won't consider directories.
				if(!_jarHelper.getJarEntry(entryName).isDirectory())
					filtered.add(entry);
			}
		}
		return filtered;
	}

	/**
	 * Returns the first exact destination match in the list provided, or
	 * else the first pattern match.
	 * 
	 * @param dest
	 * @param includeExcludes
	 * @return
	 */
	private ArchiveIncludeExclude getMatch(String dest, List<ArchiveIncludeExclude> includeExcludes) {

		// A null list has no match. Exact dest equality anywhere in the list beats a pattern
		// match, even one listed earlier.
		if (null == includeExcludes)
			return null;

		for (ArchiveIncludeExclude includeExclude : includeExcludes) {
			if (includeExclude.getDest() != null && includeExclude.getDest().equals(dest)) {
				return includeExclude;
			}

		}

		for (ArchiveIncludeExclude includeExclude : includeExcludes) {
			if (includeExclude.matches(dest)) {
				return includeExclude;
			}
		}

		return null;
	}

	/**
	 * Checks whether the current filter has include pattern explicitly set.
	 * 
	 * @return
	 */
	public boolean isExplicitInclude() {
		return _isExplicitInclude;
	}

	/**
	 * This method determines whether the destination path should be included or
	 * excluded from the final jar archive.
	 * 
	 * Roughly it checks through the include and exclude array to see whether a
	 * match was found and accordingly takes the action.
	 * 
	 * 
	 * @param dest
	 * @param includes
	 * @param excludes
	 * @return
	 */
	public static boolean accept(String dest, List<ArchiveIncludeExclude> includes, List<ArchiveIncludeExclude> excludes, boolean reverse) {

		boolean emptyIncludes = includes == null || includes.isEmpty();
		boolean emptyExcludes = excludes == null || excludes.isEmpty();

		if (emptyIncludes && emptyExcludes)
			return true;
		
		// Nift! If there is no include and there is no match in the exclude,
		// the path is included in the distribution.
		boolean included = new Boolean(emptyIncludes);

		// Whichever check runs last decides whenever its list is non-empty, since isIncluded and
		// isExcluded then ignore the incoming value. With includes [a] and excludes [a], dest a is
		// accepted by default but rejected when reversed.
		if (reverse) {

			included = isIncluded(included, emptyIncludes, dest, includes);
			included = isExcluded(included, emptyExcludes, dest, excludes);

		} else {

			included = isExcluded(included, emptyExcludes, dest, excludes);
			included = isIncluded(included, emptyIncludes, dest, includes);

		}

		return included;
	}

	/**
	 * Checks whether the given destination should be included (given that the
	 * set of include rules have already matched).
	 * 
	 * @param included
	 * @param emptyIncludes
	 * @param dest
	 * @param includes
	 * @return
	 */
	private static boolean isIncluded(boolean included, boolean emptyIncludes, String dest, List<ArchiveIncludeExclude> includes) {

		if (!emptyIncludes)
			return matches(dest, true, includes);

		return included;
	}

	/**
	 * Checks whether the given destination should be excluded (given that the
	 * set of exclude rules have already matched).
	 * 
	 * @param included
	 * @param emptyExcludes
	 * @param dest
	 * @param excludes
	 * @return
	 */
	private static boolean isExcluded(boolean included, boolean emptyExcludes, String dest, List<ArchiveIncludeExclude> excludes) {

		// The entry survives only if matches finds no exclude rule for it.
		if (!emptyExcludes)
			return !matches(dest, false, excludes);

		return included;
	}

	/**
	 * Looks through the list sequentially to check whether a match is found
	 * against the exclusion/inclusion rules established by the list.
	 * 
	 * @param dest
	 * @param included
	 * @param includeExcludes
	 * @return
	 */
	private static boolean matches(String dest, boolean included, List<ArchiveIncludeExclude> includeExcludes) {

		// Dest rules are quoted and placed ahead of raw regexes in one alternation. For example,
		// dest a.jar and regex .*\.war give (\Qa.jar\E)|(.*\.war)|.
		boolean matches = false;

		if (includeExcludes != null) {

			StringBuffer composedRegex = new StringBuffer();
			StringBuffer composedDest = new StringBuffer();

			List<ArchiveIncludeExclude> composedWildcard = new ArrayList<ArchiveIncludeExclude>();
			List<ArchiveIncludeExclude> composedInners = new ArrayList<ArchiveIncludeExclude>();

			// Check the destination path matches with the patterns generated.
			for (ArchiveIncludeExclude includeExclude : includeExcludes) {

				if (includeExclude.getRegex() != null) {
					composedRegex.append("(").append(includeExclude.getRegex()).append(")|");
				}

				if (includeExclude.getWildcard() != null) {
					composedWildcard.add(includeExclude);
				}

				if (includeExclude.getDest() != null) {
					composedDest.append("(").append(Pattern.quote(includeExclude.getDest())).append(")|");
				}

				if (includeExclude.getInners() != null && !includeExclude.getInners().isEmpty()) {
					composedInners.add(includeExclude);
				}
			}

			String composed = composedDest.toString() + composedRegex.toString();

			ArchiveIncludeExclude composedXclude = new ArchiveIncludeExclude("", composed, composedWildcard.toString());

			if (composedXclude.matches(dest)) {

				// If composed rule matches the dest
				matches = true;

				// Then create better rules with inners.
				for (ArchiveIncludeExclude inners : composedInners) {

					// A matching rule with inners sets the result to the list's own sense: true
					// for includes, false for excludes. So an exclude carrying inners keeps the
					// archive itself and leaves its contents to the child filter.
					if (inners.matches(dest)) {

						// If that matches, don't acknowledge that.
						matches = included;
					}

				}
			}

			// Process the ones with wildcard the last.
			for (ArchiveIncludeExclude wildcard : composedWildcard) {

				// Wildcards are checked after the composed match. A matching wildcard without
				// inners forces true; one with inners never changes the result here.
				if (wildcard.matches(dest)) {

					if (wildcard.getInners() == null || wildcard.getInners().isEmpty()) {
						// Composed should have matched this before time.
						matches = true;
					}
				}
			}
		}

		return matches;
	}

	public boolean isReversed() {
		return _isReversed;
	}

	public void setReversed(boolean reversed) {
		this._isReversed = reversed;
	}

	public boolean isManifestIncluded() {
		return _includeManifest;
	}

}
