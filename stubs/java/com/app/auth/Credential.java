// Stand-in for the outside auth library's Credential: a user name and password pair.
package com.app.auth;

public class Credential {
    private final String username, password;
    public Credential(String username, String password) { this.username = username; this.password = password; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
}
