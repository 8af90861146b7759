/*
 * Holds a username and a password for one host login, keeping the password inside a ValueHolder.
 * The password field is transient, so default Java serialization writes only the username.
 * Equality and hashing use only the username.
 */
package com.oracle.glcm.patch.auto.credential;

import com.oracle.glcm.patch.auto.OPatchAutoException;

import java.io.Serializable;

public class Credential implements Serializable
{
    private String _username;
    /**
     * Because this is transient, a deserialized Credential has no password and getPassword returns
     * null.
     */
    private transient ValueHolder _password;

    public Credential()
    {

    }

    public Credential(String username, ValueHolder password) throws OPatchAutoException
    {
        setUsername(username);
        // The holder is stored as given, without the empty-array check that setPassword applies.
        _password = password;
    }

    public Credential(String username, char[] password) throws OPatchAutoException
    {
        setUsername(username);
        setPassword(password);
     }

    public String getUsername()
    {
        return _username;
    }

    public void setUsername(String username)
    {
        _username = username;
    }

    public char[] getPassword() throws OPatchAutoException
    {
        return _password != null ? _password.getValue() : null;
    }

    public void setPassword(char[] password) throws OPatchAutoException
    {
        // A null or zero-length array leaves no password, so getPassword then returns null rather
        // than an empty array.
        _password = (password != null && password.length > 0) ? new ValueHolder(password) : null;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof Credential))
        {
            return false;
        }

        Credential that = (Credential) o;

        // Only usernames are compared, so two credentials with the same username and different
        // passwords are equal.
        if (_username != null ? !_username.equals(that._username) : that._username != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        return _username != null ? _username.hashCode() : 0;
    }

}
