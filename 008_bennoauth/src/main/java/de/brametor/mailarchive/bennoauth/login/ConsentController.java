/*
 * Renders the OAuth2 consent page: the GET handler copies the signed-in principal's name, the
 * client id, the state and the requested scopes into the model and returns the "consent" view
 * name.
 */
package de.brametor.mailarchive.bennoauth.login;

import java.security.Principal;

import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The consent page the authorization endpoint sends to; its form posts the approved scopes back to
 * /oauth2/authorize.
 */
@Controller
public class ConsentController {

    @GetMapping("/oauth2/consent")
    public String consent(Principal principal, Model model,
                          @RequestParam(OAuth2ParameterNames.CLIENT_ID) String clientId,
                          @RequestParam(OAuth2ParameterNames.SCOPE) String scope,
                          @RequestParam(OAuth2ParameterNames.STATE) String state) {
        model.addAttribute("principalName", principal.getName());
        model.addAttribute("clientId", clientId);
        // The state is handed to the page because the consent form has to post it back to
        // /oauth2/authorize; OAuthBrowser reads it from the page's state input.
        model.addAttribute("state", state);
        // The scope parameter arrives space-delimited, so "openid profile" becomes the array
        // ["openid", "profile"], one entry per scope the page can list.
        model.addAttribute("scopes", StringUtils.delimitedListToStringArray(scope, " "));
        return "consent";
    }
}
