/*
 * Holds the fixed link lists the companion hub shows and the rules that decide whether any URL may
 * be opened from it. Each list method builds a new unmodifiable list on every call. rejectReason
 * checks a URL in a fixed order: blank, disallowed scheme, non-HTTPS, host not on the allowlist,
 * then any blocked marker anywhere in the lower-cased URL. It returns the first matching message,
 * or null when nothing matches. isAllowed, isExternalAppUrl and prefersInAppBrowser build on it
 * and on hostOf to send an allowed link either to the in-app browser or to an outside app.
 */
package org.alredor.client.android.playauth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Native destination list for the Play-only companion hub.
 *
 * <p>Entries stay narrow so the WebView is never a generic browser shell; purchases and
 * downloads are rejected.</p>
 */
public final class PlayCompanionCatalog {

    /**
     * Link entry with final fields; nothing in this class reads requiresSignedIn, so it only marks
     * entries for callers.
     */
    public static final class Link {
        public final String label;
        public final String detail;
        public final String url;
        public final boolean requiresSignedIn;

        Link(String label, String detail, String url, boolean requiresSignedIn) {
            this.label = label;
            this.detail = detail;
            this.url = url;
            this.requiresSignedIn = requiresSignedIn;
        }
    }

    /** HTTPS hosts that links may point to. */
    private static final String[] ALLOWED_HOSTS = new String[]{
            "game-site.example",
            "www.game-site.example",
            "discord.gg",
            "discord.com",
            "www.discord.com"
    };

    /** Pages we never expose from Play (purchases, downloads, privileged tools). */
    private static final String[] BLOCKED_PATH_MARKERS = new String[]{
            "membership",
            "subscription",
            "subscription.php",
            "stripe",
            "checkout",
            "payment_success",
            "payment-",
            "/payment",
            "donate",
            "donation",
            "diamond",
            "diamonds",
            "store.php",
            "buy_",
            "/buy",
            "download_android",
            "android-apks",
            ".apk",
            "owner_",
            "/owner-",
            "admin_",
            "/admin",
            "staff_mfa",
            "staff.php",
            "dev_client",
            "dev_hub",
            "dev_qa"
    };

    private PlayCompanionCatalog() {}

    /** Community links. */
    public static List<Link> communityLinks() {
        // The Discord entry counts as external through isExternalAppUrl, while the website entry
        // opens in-app.
        List<Link> links = new ArrayList<>();
        links.add(new Link("Discord", "Join the community", "https://discord.gg/example", false));
        links.add(new Link("Website", "News, forums, and more", "https://game-site.example/", false));
        return Collections.unmodifiableList(links);
    }

    /** Free public website tools. */
    public static List<Link> publicToolLinks() {
        List<Link> links = new ArrayList<>();
        links.add(new Link("Highscores", "Skills, Ironman, PK", "https://game-site.example/highscores.php", false));
        links.add(new Link("Combat Calc", "Plan your combat level", "https://game-site.example/combat_calculator.php", false));
        links.add(new Link("NPC Drops", "Game database & drops", "https://game-site.example/npc_drops.php", false));
        links.add(new Link("Item Sources", "Where items come from", "https://game-site.example/item_sources.php", false));
        links.add(new Link("Guides", "Quests and skills", "https://game-site.example/guides.php", false));
        links.add(new Link("Getting Started", "First-week goals", "https://game-site.example/getting_started.php", false));
        links.add(new Link("Rankings", "All boards in one place", "https://game-site.example/rankings.php", false));
        links.add(new Link("Achievements", "World firsts & goals", "https://game-site.example/achievements.php", false));
        links.add(new Link("Market", "Auction board browse", "https://game-site.example/auction_board.php", false));
        links.add(new Link("News", "Updates and releases", "https://game-site.example/news.php", false));
        links.add(new Link("Online", "Who is in the world", "https://game-site.example/online_players.php", false));
        links.add(new Link("Status", "Server uptime & lights", "https://game-site.example/status.php", false));
        return Collections.unmodifiableList(links);
    }

    /** Player tools that need a signed-in account. */
    public static List<Link> signedInToolLinks() {
        List<Link> links = new ArrayList<>();
        // These are the only entries built with requiresSignedIn set to true.
        links.add(new Link("Tracker", "Goals, skills, kills", "https://game-site.example/character_tracker.php", true));
        links.add(new Link("Account", "Dashboard & settings", "https://game-site.example/account.php", true));
        links.add(new Link("Forums", "Talk with players", "https://game-site.example/forum.php", true));
        return Collections.unmodifiableList(links);
    }

    /** Compliance / policy pages. */
    public static List<Link> complianceLinks() {
        List<Link> links = new ArrayList<>();
        links.add(new Link("Rules", "Fair play", "https://game-site.example/rules.php", false));
        links.add(new Link("Privacy", "How we use data", "https://game-site.example/privacy.php", false));
        links.add(new Link("Terms", "Terms of use", "https://game-site.example/terms.php", false));
        links.add(new Link("Support", "Help and contact", "https://game-site.example/support.php", false));
        links.add(new Link("Delete Account", "Request deletion", "https://game-site.example/account-deletion.php", false));
        return Collections.unmodifiableList(links);
    }

    /** Returns user-facing reason, or {@code null} when the URL is allowed. */
    public static String rejectReason(String url) {
        // Null or blank URLs are rejected before any parsing.
        if (url == null || url.trim().isEmpty()) {
            return "That link is unavailable.";
        }
        String lower = url.trim().toLowerCase(Locale.ROOT);
        // These schemes get their own message; any other non-HTTPS scheme, including plain http,
        // fails the next check.
        if (lower.startsWith("javascript:")
                || lower.startsWith("file:")
                || lower.startsWith("content:")
                || lower.startsWith("intent:")
                || lower.startsWith("market:")
                || lower.startsWith("blob:")) {
            return "That link type is not allowed from this app.";
        }
        if (!lower.startsWith("https://")) {
            return "Only secure website links can be opened.";
        }
        String host = hostOf(lower);
        // Matching is exact, so a subdomain such as "m.game-site.example" is rejected.
        if (host == null || !isAllowedHost(host)) {
            return "That destination is not allowed from this app.";
        }
        for (String marker : BLOCKED_PATH_MARKERS) {
            if (lower.contains(marker)) {
                return "Purchases and downloads stay on the website browser for Play Store rules.";
            }
        }
        return null;
    }

    public static boolean isAllowed(String url) {
        return rejectReason(url) == null;
    }

    /** True when the navigation should hand off to an external app (e.g. Discord). */
    public static boolean isExternalAppUrl(String url) {
        // Checks only the host, not the scheme or the markers; prefersInAppBrowser combines it
        // with isAllowed.
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase(Locale.ROOT);
        String host = hostOf(lower);
        if (host == null) {
            return false;
        }
        return host.equals("discord.gg")
                || host.equals("discord.com")
                || host.equals("www.discord.com");
    }

    /** True when the URL is allowed and should open in the in-app browser. */
    public static boolean prefersInAppBrowser(String url) {
        return isAllowed(url) && !isExternalAppUrl(url);
    }

    private static boolean isAllowedHost(String host) {
        for (String allowed : ALLOWED_HOSTS) {
            if (allowed.equals(host)) {
                return true;
            }
        }
        return false;
    }

    private static String hostOf(String lowerUrl) {
        // Returns null when there is no "://".
        int schemeEnd = lowerUrl.indexOf("://");
        if (schemeEnd < 0) {
            return null;
        }
        int start = schemeEnd + 3;
        int end = lowerUrl.length();
        for (int i = start; i < lowerUrl.length(); i++) {
            char c = lowerUrl.charAt(i);
            if (c == '/' || c == '\\' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        int at = lowerUrl.lastIndexOf('@', end - 1);
        if (at >= start) {
            start = at + 1;
        }
        int colon = lowerUrl.indexOf(':', start);
        if (colon >= 0 && colon < end) {
            end = colon;
        }
        if (end <= start) {
            return null;
        }
        return lowerUrl.substring(start, end);
    }
}
