package com.oracle.cie.rest.impl;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RepositoryType;
import com.oracle.cie.rest.RestFactory;
import com.oracle.cie.rest.RestHandlerType;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * equals and hashCode use name, type, description, cache location and URL, and they read mutable
 * fields. Do not change these fields while an instance is a key in a hash-based collection.
 * Credentials, handler type and the local flag play no part in equality.
 */
public class RepositoryImpl implements Repository {

    private String _name;
    /**
     * The constructor overwrites this default with the given type, or with CACHE for file
     * locations.
     */
    private RepositoryType _type = RepositoryType.REMOTE;
    private RestHandlerType _restHandlerType = RestHandlerType.Artifactory;
    private String _description;
    private URL _url;
    private String _baseURL;
    private File _cacheLocation;
    private String _username;
    private String _password;
    private boolean _localRepository;

    /**
     * Constructor.
     *
     * @param name
     * @param type
     * @param location
     * @param description
     */
    public RepositoryImpl(String name, RepositoryType type, String location, String description) {
        // The null handler type is replaced by RestFactory.DEFAULT_REST_HANDLER_TYPE in the full
        // constructor.
        this(name, type, location, description, null);
    }

    /**
     * Constructor.
     *
     * @param name
     * @param type
     * @param location
     * @param description
     * @param username
     * @param password
     */
    public RepositoryImpl(String name, RepositoryType type, String location, String description, String username, String password) {
        this(name, type, location, description, null, username, password);
    }

    public RepositoryImpl(String name, RepositoryType type, String location, String description, RestHandlerType restHandlerType) {
        this(name, type, location, description, restHandlerType, null, null);
    }

    /**
     * Constructor.
     *
     * @param name
     * @param type
     * @param location
     * @param description
     * @param restHandlerType
     * @param username
     * @param password
     */
    public RepositoryImpl(String name, RepositoryType type, String location, String description, RestHandlerType restHandlerType, String username, String password) {
        _name = name;
        _type = type;

        if (location != null) {
            try {
                // Such a location always becomes CACHE, whatever type was passed. The charAt(1)
                // check catches drive paths such as "C:\repos". An empty or one-character location
                // fails there and comes out as IllegalArgumentException.
                if (location.startsWith("file:") || location.replace("\\", "/").startsWith("/") || location.charAt(1) == ':') {
                    _type = RepositoryType.CACHE;
                }

                // A cache given as a plain path is resolved as a file; anything else, including 'file:' urls, is parsed as a URL.
                if (_type.isCache() && !location.startsWith("file:")) {
                    // The cache location points to the base file location, not a file in the location. So if
                    // the specified location is ant/repos, then the actual cache location = ant/repos/groupId/artifactId...
                    _cacheLocation = new File(location);
                    // _url is assigned directly rather than through setURL, so _baseURL is not
                    // computed for plain-path caches.
                    _url = _cacheLocation.toURI().toURL();
                } else {
                    // setURL reads _type, which is already set above. For a cache given as a file:
                    // URL, it derives _cacheLocation from the URL.
                    setURL(new URL(location));
                }
            } catch (Exception e) {
                // Every parsing failure, including a malformed remote location, is wrapped in
                // IllegalArgumentException with the original cause.
                throw new IllegalArgumentException(e);
            }

            // If a name was not specified, then defult to some portion of the url.
            if (StringUtil.isNullOrEmpty(_name, true)) {
                String path = _url.getPath();
                if (path != null) {
                    // If the path ends with a trailing slash, remove.
                    if (path.endsWith("/") && path.length() > 1) {
                        path = path.substring(0, path.length() - 1);
                    }

                    // Use the last segment of the path, after the last '/', as the name.
                    int index = path.lastIndexOf("/");
                    // For a single-segment path like "/repo" the index is 0, so no name is taken.
                    // The name also stays unset for "/" or an empty path.
                    if (index > 0) {
                        _name = path.substring(index + 1);
                    }
                }
            }
        }

        _description = description;
        // A null handler type falls back to the factory default. The delegating constructors rely
        // on this.
        _restHandlerType = restHandlerType != null ? restHandlerType : RestFactory.DEFAULT_REST_HANDLER_TYPE;
        _username = username;
        _password = password;
    }

    @Override
    public RestHandlerType getRestHandlerType() {
        return _restHandlerType;
    }

    void setRestHandlerType(RestHandlerType handlerType) {
        _restHandlerType = handlerType;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public RepositoryType getType() {
        return _type;
    }

    @Override
    public void setType(RepositoryType type) {
        _type = type;
    }

    @Override
    public String getDescription() {
        return _description;
    }

    @Override
    public String getUsername() {
        return _username;
    }

    @Override
    public void setUsername(String username) {
        _username = username;
    }

    @Override
    public String getPassword() {
        return _password;
    }

    @Override
    public void setPassword(String password) {
        _password = password;
    }

    @Override
    public URL getURL() {
        return _url;
    }

    @Override
    public void setURL(URL url) {
        _url = url;

        if (_url != null) {
            // If the repository is of type "cache", then build the cache location reference
            // from the url as well.
            if (getType().isCache()) {
                try {
                    // File(URI) accepts only hierarchical file: URIs. Any other URI throws
                    // IllegalArgumentException here.
                    _cacheLocation = new File(_url.toURI());
                } catch (URISyntaxException e) {
                    throw new IllegalArgumentException(e);
                }
            }

            // Include the port only when it is set and not 80.
            String portString = "";
            int port = url.getPort();
            if (port > -1 && port != 80) {
                portString = ":" + port;
            }

            // Normalize to the repository base url.
            _baseURL = _url.getProtocol() + "://" + _url.getHost() + portString;
        } else {
            // A null URL clears the cache location and base URL together, whatever the type.
            _cacheLocation = null;
            _baseURL = null;
        }
    }

    @Override
    public String getBaseURL() {
        return _baseURL;
    }

    @Override
    public File getCacheLocation() {
        return _cacheLocation;
    }

    @Override
    public void setCacheLocation(File cacheLocation) {
        // Cannot set the cache location if the type is not CACHE.
        if (!getType().isCache()) {
            // Call setType with a cache type before setting a location.
            throw new IllegalArgumentException("Cannot set cache location on non cache type repository.");
        }

        _cacheLocation = cacheLocation;
        try {
            // This is a direct assignment as well, so _baseURL keeps its earlier value.
            // cacheLocation must be non-null because toURI dereferences it.
            _url = cacheLocation.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean isLocalRepository() {
        return _localRepository;
    }

    @Override
    public void setLocalRepository(boolean localRepository) {
        // Only turning the flag on is restricted. Clearing it is always allowed.
        if (localRepository && !getType().isCache()) {
            throw new IllegalStateException("A local repository may only of type " + RepositoryType.CACHE);
        }

        _localRepository = localRepository;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        // This prints the interface name, not the implementation class name.
        buf.append(Repository.class.getSimpleName());                    // Indicates that it's an instance of Repository.
        buf.append(" name[").append(getName()).append("]");
        buf.append(", type[").append(getType()).append("]");

        // Cache repositories show their file location and others show their URL. Username and
        // password are never printed.
        if (getType().isCache()) {
            buf.append(", location[").append(getCacheLocation()).append("]");
        } else {
            buf.append(", location[").append(getURL()).append("]");
        }

        buf.append(", description[").append(getDescription()).append("]");

        return buf.toString();
    }

    @Override
    public int hashCode() {
        int result;
        if (getType().isCache()) {
            result = getCacheLocation() != null ? getCacheLocation().hashCode() : 0;
        } else {
            try {
                // This uses the URI hash for the same reason equals compares URIs. Equal instances
                // share type, cache location and URI, so their hashes match.
                result = getURL() != null ? getURL().toURI().hashCode() : 0;
            } catch (URISyntaxException e) {
                result = 0;
            }
        }

        result = 31 * result + (_name != null ? _name.hashCode() : 0);
        result = 31 * result + (_type != null ? _type.hashCode() : 0);
        result = 31 * result + (_description != null ? _description.hashCode() : 0);

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because the comparison uses getClass, a subclass instance never equals a RepositoryImpl.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RepositoryImpl that = (RepositoryImpl) o;

        // Compare all non null attributes.
        if (_cacheLocation != null ? !_cacheLocation.equals(that._cacheLocation) : that._cacheLocation != null) {
            return false;
        }
        if (_description != null ? !_description.equals(that._description) : that._description != null) {
            return false;
        }
        if (_name != null ? !_name.equals(that._name) : that._name != null) {
            return false;
        }
        if (_type != that._type) {
            return false;
        }

        // Check urls if they match.
        try {
            // URIs are compared instead of URLs because URL.equals can resolve host names over the
            // network. An unparseable URL makes two distinct instances unequal.
            if (_url != null ? that._url == null || !_url.toURI().equals(that._url.toURI()) : that._url != null) {
                return false;
            }
        } catch (URISyntaxException e) {
            return false;
		}

        return true;
    }
}
