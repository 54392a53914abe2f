package com.zalderen.pmes.security;

import java.security.Principal;

/**
 * The caller of a SOAP endpoint, named as CertValidator found it. toString gives the name exactly
 * as given, which the service reads back.
 */
public class PrincipalImpl implements Principal {

    private final String name;

    public PrincipalImpl(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
