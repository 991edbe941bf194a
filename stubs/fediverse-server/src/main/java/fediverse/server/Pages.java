// Stand-in for a Mastodon/Misskey server: the sign-in pages a browser sees during app authorization.
package fediverse.server;

import fediverse.server.Http.Response;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * The page where the user picks the account to sign in with and approves or denies the app, and
 * plain message pages. There are no passwords: any local account may be chosen.
 */
final class Pages {

    private Pages() {
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A form that POSTs the hidden fields, "username" and "decision" (approve or deny) to the action. */
    static String authorize(String action, String appName, String what, List<String> usernames, Map<String, String> hidden) {
        StringBuilder page = new StringBuilder();
        page.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Authorize ")
                .append(escape(appName)).append("</title></head><body>")
                .append("<h1>Authorization required</h1>")
                .append("<p><b>").append(escape(appName)).append("</b> would like to ").append(escape(what)).append(".</p>")
                .append("<form method=\"post\" action=\"").append(escape(action)).append("\">");
        hidden.forEach((name, value) -> page.append("<input type=\"hidden\" name=\"").append(escape(name))
                .append("\" value=\"").append(escape(value)).append("\">"));
        page.append("<label>Sign in as <select name=\"username\">");
        for (String username : usernames) {
            page.append("<option value=\"").append(escape(username)).append("\">").append(escape(username)).append("</option>");
        }
        page.append("</select></label> ")
                .append("<button type=\"submit\" name=\"decision\" value=\"approve\">Authorize</button> ")
                .append("<button type=\"submit\" name=\"decision\" value=\"deny\">Deny</button>")
                .append("</form></body></html>");
        return page.toString();
    }

    static String message(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1><p>" + escape(text) + "</p></body></html>";
    }

    static Response error(String title, String text) {
        return new Response(400, "text/html; charset=utf-8", message(title, text).getBytes(StandardCharsets.UTF_8));
    }
}
