package org.jalrenor.mc.serversecurity.service;

import jakarta.ws.rs.ForbiddenException;

import org.springframework.security.core.Authentication;

/**
 * Checks the rights of the caller of an endpoint.
 */
public class AuthorizationService {

    public static final String SERVICE_ADMIN = "ROLE_SERVICE_ADMIN";

    /**
     * Returns when the authentication is authenticated and holds the service-admin authority.
     *
     * @throws ForbiddenException otherwise, a null authentication included
     */
    public void assertServiceAdmin(Authentication authentication) {
        if (authentication == null || !authentication.isAuthenticated() || authentication.getAuthorities()
                .stream().noneMatch(authority -> SERVICE_ADMIN.equals(authority.getAuthority()))) {
            throw new ForbiddenException();
        }
    }
}
