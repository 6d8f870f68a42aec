/*
 * Plain mutable account record; the two-argument constructor sets nome and cognome to empty
 * strings rather than null.
 */
package com.cynenix.campioniomaggio;

public class User {

    public int id;
    public String username;
    public String nome;
    public String cognome;

    public User(int id, String username) {
        this(id, username, "", "");
    }

    public User(int id, String username, String nome, String cognome) {
        this.id = id;
        this.username = username;
        this.nome = nome;
        this.cognome = cognome;
    }
}
