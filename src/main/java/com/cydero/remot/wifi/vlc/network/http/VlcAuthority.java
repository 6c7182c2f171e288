/*
 * Pairs a server host string with HTTP credentials that carry the given password under an empty
 * user name.
 */
package com.cydero.remot.wifi.vlc.network.http;

import org.apache.http.auth.UsernamePasswordCredentials;

public class VlcAuthority
{
    public final String authority;
    public final UsernamePasswordCredentials credentials;

    public VlcAuthority(String host, String password)
    {
        this.authority = host;
        this.credentials = new UsernamePasswordCredentials("", password);
    }
}
