/*
 * Loads locale metadata from an XML document and answers lookups over it through one shared
 * instance. The document is either a file named by a system property or a bundled classpath
 * resource. Parsed entries are wrapped as LocaleInfoHolder objects and cached in a map keyed by
 * Locale, with the entry whose id is ALL_LOCALES_ID kept under the null key. The cache is filled
 * on the first call to getLocaleInfoHolders, or replaced by a direct call to loadInfoHolders, and
 * the query methods read through getLocaleInfoHolders. Queries filter the holders by flags, ids,
 * names or dotted target strings.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.lci.LocaleInfo;
import com.oracle.cie.gdr.dao.lci.LocaleInfoLocale;
import com.oracle.cie.gdr.locale.LocaleInfoHolder;
import com.oracle.cie.gdr.services.EncodingService;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This helper class contains methods to parse the locale-info
 * file contents and return helper classes to locale objects.
 */
public class LocaleInfoHelper extends DaoHelper<LocaleInfo> {

  private static final Logger _log = Logger.getLogger(LocaleInfoHelper.class.getName());
  
  public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/lci";
  public static final String LOCALE_INFO = "locale-info";

  public static final String LOCALE_INFO_FILE_NAME = "locale-info.xml";
  public static final String LOCALE_INFO_RESOURCE = "/resources/" + LOCALE_INFO_FILE_NAME;
  /**
   * System property holding a file path; when it is set, the no-argument getLocaleInfo reads that
   * file in place of the bundled resource.
   */
  public static final String LOCALE_INFO_LOCATION_PROPERTY = "locale.info.xml.location";

  /**
   * Target segments that start with this prefix carry an encoded list of locale ids, and
   * getLocaleInfoHoldersFromTarget passes the rest of the segment to EncodingService.decode.
   */
  public static final String LOCALE_ENCODING_PREFIX = "l_";
  /**
   * Id of the entry that stands for every locale; loadInfoHolders stores it under the null key,
   * and the supported, old and isOuiSupported set queries leave it out.
   */
  public static final int ALL_LOCALES_ID = 2000;

  /**
   * Name that getLocaleInfoHolder matches, ignoring case, to return the entry kept under the null
   * key.
   */
  public static final String ALL_LANGS = "ALL_LOCALES";
  public static final String DEFAULT_LANGS = "en";
  public static final String LIST_SEPARATOR_TOKEN = ",";

  private static final LocaleInfoHelper _instance = new LocaleInfoHelper();

  /**
   * Get the helper for locale info objects.
   * 
   * @return the helper class.
   */
  public static LocaleInfoHelper getInstance() {
    return _instance;
  }

  /**
   * Cache of holders keyed by Locale; it stays null until first loaded, and each loadInfoHolders
   * call swaps in a new map.
   */
  private Map<Locale, LocaleInfoHolder> _localeInfoHolders;

  /**
   * Constructor for this class.
   */
  private LocaleInfoHelper() {
    super(LocaleInfo.class);
  }

  /**
   * Get the XML namespace.
   * 
   * @return the namespace for this root.
   */
  @Override
  public String getNamespace() {
    return "http://xmlns.oracle.com/cie/gdr/lci";
  }

  /**
   * Get the root element.
   * 
   * @return the root element name.
   */
  @Override
  public String getRootElement() {
    return LOCALE_INFO;
  }

  /**
   * Get the packages containing generated code.
   * 
   * @return the packages containing generated code.
   */
  @Override
  public String getPath() {
    return "";
  }

  /**
   * Get the locale info model object from a given file.
   * 
   * @param localeInfoFile the file to read the info from.
   * 
   * @return the locale info model object.
   * 
   * @throws IOException if problems reading from the file.
   * @throws DataHandlerException if problems processing the file.
   * @throws GdrException if the specified object is invalid.
   */
  public LocaleInfo getLocaleInfo(File localeInfoFile) throws IOException, DataHandlerException, GdrException {
    // isFile is false for a missing path or a directory, so those cases and null all end in the
    // logged GdrException below.
    if (localeInfoFile != null && localeInfoFile.isFile())
      return getRootWrapper(localeInfoFile);
    GdrException ex = new GdrException("Locale info file specified was invalid: " + localeInfoFile);
    _log.throwing(LocaleInfoHelper.class.getName(), "getLocaleInfo", ex);
    throw ex;
  }

  /**
   * The property is read on every call. When it is unset and the resource is absent,
   * getResourceAsStream gives null and the stream overload turns that into a GdrException.
   */
  public LocaleInfo getLocaleInfo() throws IOException, DataHandlerException, GdrException {
    String infoLocation = System.getProperty(LOCALE_INFO_LOCATION_PROPERTY);
    if (infoLocation == null)
      return getLocaleInfo(LocaleInfoHelper.class.getResourceAsStream(LOCALE_INFO_RESOURCE));
    else {
      File localeInfoFile = new File(infoLocation);
      return getLocaleInfo(localeInfoFile);
    }
  }

  /**
   * Get the locale info model object from a given input stream.
   * 
   * @param is the input stream to read from
   * 
   * @return the parsed locale info model object.
   * 
   * @throws IOException if problems reading from the stream.
   * @throws DataHandlerException if problems processing the stream.
   * @throws GdrException if the specified locale info is invalid.
   */
  public LocaleInfo getLocaleInfo(InputStream is) throws IOException, DataHandlerException, GdrException {
    if (is == null) {
      GdrException ex = new GdrException("Locale info input stream specified was invalid.");
      _log.throwing(LocaleInfoHelper.class.getName(), "getLocaleInfo", ex);
      throw ex;
    }
    return getRootWrapper(is);
  }

  /**
   * Loads the cache on first use and wraps any failure in an unchecked IllegalStateException, so
   * the query methods need not declare checked exceptions. If reading fails before loadInfoHolders
   * builds its map, the cache stays null and the next call tries again.
   */
  public Map<Locale, LocaleInfoHolder> getLocaleInfoHolders() {
    if (_localeInfoHolders == null) {
      try {
        loadInfoHolders(this.getLocaleInfo());
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    return _localeInfoHolders;
  }

  /**
   * Constructs a map containing information about each locale.
   * 
   * @param localeInfo the model object containing information about locales.
   */
  public void loadInfoHolders(LocaleInfo localeInfo) throws GdrException {
    if (localeInfo == null) {
      GdrException ex = new GdrException("The locale info was null.");
      _log.throwing(PlatformInfoHelper.class.getName(), "loadInfoHolders", ex);
      throw ex;
    }

    List<LocaleInfoLocale> locales = localeInfo.getLocales();
    if (locales == null) {
      GdrException ex = new GdrException("The locale info was invalid.");
      _log.throwing(PlatformInfoHelper.class.getName(), "loadInfoHolders", ex);
      throw ex;
    }

    // The map is built fresh, so holders from an earlier load are dropped; a later entry with the
    // same Locale overwrites an earlier one.
    _localeInfoHolders = new HashMap<Locale, LocaleInfoHolder>();
    for (LocaleInfoLocale info : locales) {
      LocaleInfoHolder holder = new LocaleInfoHolder(info);
      // HashMap accepts a null key, and storing the all-locales entry there keeps it out of every
      // lookup by a real Locale.
      Locale locale = info.getId() == ALL_LOCALES_ID ? null : holder.getLocale();
      _localeInfoHolders.put(locale, holder);
    }
  }

  /**
   * Builds a new set on each call from holders flagged supported, skipping the all-locales entry;
   * getSupportedLanguagesIds applies the same filter but collects ids.
   */
  public Set<Locale> getSupportedLanguages() {
    Set<Locale> locales = new HashSet<Locale>();
    Map<Locale, LocaleInfoHolder> localeInfoHolders = this.getLocaleInfoHolders();
    for (LocaleInfoHolder holder : localeInfoHolders.values()) {
      if (holder.isSupported() && holder.getId() != ALL_LOCALES_ID)
        locales.add(holder.getLocale());
    }

    return locales;
  }

  public Set<Integer> getSupportedLanguagesIds() {
    Set<Integer> ids = new HashSet<Integer>();
    Map<Locale, LocaleInfoHolder> localeInfoHolders = this.getLocaleInfoHolders();
    for (LocaleInfoHolder holder : localeInfoHolders.values()) {
      if (holder.isSupported() && holder.getId() != ALL_LOCALES_ID)
        ids.add(holder.getId());
    }

    return ids;
  }

  /**
   * Keys are Locale.toString() values, so a Locale with language "en" and country "US" is stored
   * under "en_US".
   */
  public Map<String, Locale> getSupportedLanguagesMap() {
    Map<String, Locale> locales = new HashMap<String, Locale>();
    for (Locale locale : this.getSupportedLanguages()) {
      locales.put(locale.toString(), locale);
    }

    return locales;
  }

  public Set<Locale> getOldSupportedLanguages() {
    Set<Locale> locales = new HashSet<Locale>();
    Map<Locale, LocaleInfoHolder> localeInfoHolders = this.getLocaleInfoHolders();
    for (LocaleInfoHolder holder : localeInfoHolders.values()) {
      if (holder.isOld() && holder.getId() != ALL_LOCALES_ID)
        locales.add(holder.getLocale());
    }

    return locales;
  }

  public Set<Locale> getOuiSupportedLanguages() {
    Set<Locale> locales = new HashSet<Locale>();
    Map<Locale, LocaleInfoHolder> localeInfoHolders = this.getLocaleInfoHolders();
    for (LocaleInfoHolder holder : localeInfoHolders.values()) {
      if (holder.isOuiSupported() && holder.getId() != ALL_LOCALES_ID)
        locales.add(holder.getLocale());
    }

    return locales;
  }

  /**
   * Maps each old locale to the locale of the holder whose id equals its getReplacedBy value. An
   * old locale whose replacement id is not found is logged and left out of the map.
   */
  public Map<Locale, Locale> getOldSupportedLanguagesMap() {
    Map<Locale, Locale> locales = new HashMap<Locale, Locale>();
    Map<Locale, LocaleInfoHolder> localeInfoHolders = this.getLocaleInfoHolders();
    for (LocaleInfoHolder holder : localeInfoHolders.values()) {
      if (holder.isOld() && holder.getId() != ALL_LOCALES_ID) {
        LocaleInfoHolder replacedBy = this.getLocaleInfoHolderById(holder.getReplacedBy());
        if (replacedBy != null)
          locales.put(holder.getLocale(), replacedBy.getLocale());
        else
          _log.warning("Unable to locate replacement locale with the id " + holder.getReplacedBy());
      }
    }

    return locales;
  }

  /**
   * Linear scan over every holder, including the all-locales entry, so passing ALL_LOCALES_ID
   * returns that entry.
   */
  public LocaleInfoHolder getLocaleInfoHolderById(int id) {
    Map<Locale, LocaleInfoHolder> localeInfoHolders = this.getLocaleInfoHolders();
    for (LocaleInfoHolder holder : localeInfoHolders.values()) {
      if (id == holder.getId())
        return holder;
    }

    return null;
  }

  /**
   * Get the locale info model object for the given locale.
   * 
   * @param locale the locale to return.
   * 
   * @return the locale info model object.
   */
  public LocaleInfoHolder getLocaleInfoHolder(String locale) {
    // Trimming happens after the emptiness check, so a blank string reaches the loop as "" and
    // matches nothing. A name such as " EN_us " trims to "EN_us" and matches the key en_US because
    // the comparison ignores case.
    if (locale != null && locale.length() > 0) {
      locale = locale.trim();
      Map<Locale, LocaleInfoHolder> holders = this.getLocaleInfoHolders();

      if (locale.equalsIgnoreCase(ALL_LANGS))
        return holders.get(null);
      for (Locale l : holders.keySet())
        if (l != null && locale.equalsIgnoreCase(l.toString()))
          return holders.get(l);
    }
    return null;
  }

  public boolean isSupportedLocale(String locale) {
    return this.getLocaleInfoHolder(locale) != null;
  }

  /**
   * Compares the legacy name exactly, case included, and returns the first match in the map's
   * iteration order.
   */
  public Locale getLocaleByLegacyName(String name) {
    if (!StringUtil.isNullOrEmpty(name, true)) {
      Map<Locale, LocaleInfoHolder> localeInfoHolders = this.getLocaleInfoHolders();
      for (LocaleInfoHolder holder : localeInfoHolders.values()) {
        if (name.equals(holder.getLegacyName()))
          return holder.getLocale();
      }
    }

    return null;
  }

  /**
   * Keys are holder ids in first-seen order; blank names are skipped and an unknown name throws
   * GdrException. Two names for the same id, such as "en_US" and "EN_US", keep the id's first
   * position but end with the later name as its value.
   */
  public Map<Integer, String> getLocaleIds(Collection<String> locales) throws GdrException {
    Map<Integer, String> ids = new LinkedHashMap<Integer, String>();

    if (locales != null && !locales.isEmpty()) {
      for (String locale : locales) {
        locale = locale.trim();
        if (locale.length() > 0) {
          LocaleInfoHolder holder = this.getLocaleInfoHolder(locale);
          if (holder != null) {
            int id = holder.getId();
            ids.put(id, locale);
          }
          else
            throw new GdrException("Unable to locate locale for locale name " + locale);
        }
      }
    }
    return ids;
  }

  /**
   * Names are not pre-filtered here, so a blank name finds no holder and throws, unlike
   * getLocaleIds, which skips blanks. Duplicate holders collapse in the ordered set.
   */
  public Set<LocaleInfoHolder> getLocaleInfoHolders(Collection<String> names) throws GdrException {
    Set<LocaleInfoHolder> localeInfoHolders = new LinkedHashSet<LocaleInfoHolder>();
    if (names != null && !names.isEmpty()) {
      for (String name : names) {
        LocaleInfoHolder holder = this.getLocaleInfoHolder(name);
        if (holder != null)
          localeInfoHolders.add(holder);
        else
          throw new GdrException("Unable to locate locale info holder with name " + name);
      }
    }
    return localeInfoHolders;
  }

  /**
   * Splits the target on literal dots and collects holders in segment order. For "x.en_US", the
   * segment "x" matches nothing and is skipped, and "en_US" adds its holder. An "l_" segment adds
   * the holder for each decoded id that exists. Unknown segments are ignored silently, unlike in
   * the collection overloads.
   */
  public Set<LocaleInfoHolder> getLocaleInfoHoldersFromTarget(String targetString) {
    Set<LocaleInfoHolder> localeInfoHolders = new LinkedHashSet<LocaleInfoHolder>();
    if (!StringUtil.isNullOrEmpty(targetString, true)) {
      String[] targets = targetString.split("\\.");
      for (String target : targets) {
        if (target.startsWith(LOCALE_ENCODING_PREFIX)) {
          Collection<Integer> locales = EncodingService.decode(target.substring(LOCALE_ENCODING_PREFIX.length()));
          for (Integer locale : locales) {
            LocaleInfoHolder holder = LocaleInfoHelper.getInstance().getLocaleInfoHolderById(locale);
            if (holder != null)
              localeInfoHolders.add(holder);
          }
        }
        else {
          LocaleInfoHolder localeInfoHolder = LocaleInfoHelper.getInstance().getLocaleInfoHolder(target);
          if (localeInfoHolder != null)
            localeInfoHolders.add(localeInfoHolder);
        }
      }
    }
    return localeInfoHolders;
  }

  /**
   * Matches against getDisplayLanguage() in the JVM's default display locale, with exact case.
   * When several locales share a language name, such as two Portuguese variants, which one is
   * returned depends on HashMap iteration order.
   */
  public LocaleInfoHolder getLocaleInfoHolderByLocaleName(String localeName) {
    Map<Locale, LocaleInfoHolder> localeInfoHolders = this.getLocaleInfoHolders();
    for (LocaleInfoHolder holder : localeInfoHolders.values()) {
      if (holder.getLocale().getDisplayLanguage().equals(localeName))
        return holder;
    }

    return null;
  }
}
