/*
 * Sign-in stand-in: the server's sign-in service is not rebuilt here. A request whose HTTP Basic
 * credentials match the settings' admin account is signed in as service admin for that request;
 * any other request goes on with no authentication.
 */
package org.jalrenor.signin;

import static java.nio.charset.StandardCharsets.UTF_8;

import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;

import java.util.Base64;

import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

public class BasicSignInFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private final String admin;
    private final String adminCredentials;

    @Inject
    public BasicSignInFilter(NodeProperties nodeProperties) {
        admin = nodeProperties.getValue("mc.admin.user");
        adminCredentials = "Basic " + Base64.getEncoder()
                .encodeToString((admin + ":" + nodeProperties.getValue("mc.admin.password")).getBytes(UTF_8));
    }

    @Override
    public void filter(ContainerRequestContext request) {
        SecurityContextHolder.clearContext();
        if (adminCredentials.equals(request.getHeaderString(HttpHeaders.AUTHORIZATION))) {
            SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(
                    admin, null, AuthorityUtils.createAuthorityList(AuthorizationService.SERVICE_ADMIN)));
        }
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        SecurityContextHolder.clearContext();
    }
}
