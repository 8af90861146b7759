package com.oracle.cie.gdr.services;

import com.oracle.cie.gdr.helpers.LocaleInfoHelper;
import com.oracle.cie.gdr.locale.LocaleInfoHolder;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The locales a home is installed or packaged for, and whether the locale names of a file map
 * select them.
 */
public class LocaleService
{
    private final Set<LocaleInfoHolder> _locales = new LinkedHashSet<LocaleInfoHolder>();

    private LocaleService(Set<Integer> locales)
    {
        if (locales != null)
        {
            for (Integer id : locales)
            {
                LocaleInfoHolder holder = id != null ? LocaleInfoHelper.getInstance().getLocaleInfoHolderById(id) : null;
                if (holder != null)
                {
                    _locales.add(holder);
                }
            }
        }
        if (_locales.isEmpty())
        {
            _locales.add(LocaleInfoHelper.getInstance().getLocaleInfoHolder(LocaleInfoHelper.DEFAULT_LANGS));
        }
    }

    /**
     * @return a service for the default language only.
     */
    public static LocaleService getLocaleService()
    {
        return new LocaleService(null);
    }

    /**
     * @param locales the locale ids; null or empty for the default language only.
     */
    public static LocaleService getLocaleService(Set<Integer> locales)
    {
        return new LocaleService(locales);
    }

    /**
     * @param names locale names (or "l_" encoded id lists) of a file map.
     * @return true if none is given, or one of them is a locale of this service, or either side
     * holds all locales.
     */
    public boolean isSupported(Collection<String> names)
    {
        if (names == null || names.isEmpty())
        {
            return true;
        }
        for (String name : names)
        {
            for (LocaleInfoHolder holder : LocaleInfoHelper.getInstance().getLocaleInfoHoldersFromTarget(name))
            {
                for (LocaleInfoHolder locale : _locales)
                {
                    if (holder.getId() == locale.getId() || holder.getId() == LocaleInfoHelper.ALL_LOCALES_ID
                        || locale.getId() == LocaleInfoHelper.ALL_LOCALES_ID)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
