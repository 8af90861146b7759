package com.oracle.cie.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One include or exclude rule of an {@link ArchiveFilter}. A path matches when it equals dest,
 * fully matches regex, or matches wildcard (a glob: "*" and "?" stay within one path level, "**"
 * crosses levels, other characters stand for themselves). The inners are the rules applied inside
 * a matching nested archive; add them to the list getInners returns.
 */
public class ArchiveIncludeExclude
{
    private String _dest;
    private String _regex;
    private String _wildcard;
    private Pattern _wildcardPattern;
    private List<ArchiveIncludeExclude> _inners = new ArrayList<ArchiveIncludeExclude>();

    public ArchiveIncludeExclude(String dest, String regex, String wildcard)
    {
        _dest = dest;
        _regex = regex;
        _wildcard = wildcard;
        if (wildcard != null)
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < wildcard.length(); i++)
            {
                char c = wildcard.charAt(i);
                if (c == '*' && i + 1 < wildcard.length() && wildcard.charAt(i + 1) == '*')
                {
                    sb.append(".*");
                    i++;
                }
                else if (c == '*')
                {
                    sb.append("[^/]*");
                }
                else if (c == '?')
                {
                    sb.append("[^/]");
                }
                else
                {
                    sb.append(Pattern.quote(String.valueOf(c)));
                }
            }
            _wildcardPattern = Pattern.compile(sb.toString());
        }
    }

    public String getDest()
    {
        return _dest;
    }

    public String getRegex()
    {
        return _regex;
    }

    public String getWildcard()
    {
        return _wildcard;
    }

    public List<ArchiveIncludeExclude> getInners()
    {
        return _inners;
    }

    public boolean matches(String path)
    {
        return path != null
            && ((_dest != null && _dest.equals(path))
                || (_regex != null && path.matches(_regex))
                || (_wildcardPattern != null && _wildcardPattern.matcher(path).matches()));
    }
}
