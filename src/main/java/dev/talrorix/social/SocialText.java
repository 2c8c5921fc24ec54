/*
 * Holds the string keys for the text that the friends and Realms panel shows, plus an English
 * fallback for each key, and turns a key into a Component. A caller passes one of the constants
 * and any arguments to get. get looks up the English string through english, then hands the key,
 * that fallback and the arguments to Component.translatableWithFallback. A language entry that
 * defines the key is shown in preference to the fallback, and the arguments fill the %s
 * placeholders of whichever text is chosen, in the order passed. The constants and the ENGLISH map
 * are the only state, and both are fixed once the class initialises.
 */
package dev.talrorix.social;

import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * The friends panel's stable text keys plus their English baselines.
 *
 * Translatable components fall back to these strings when nothing
 * registers the keys.
 *
 * Keys are namespaced under {@code talrorix.social}.
 */
public final class SocialText {
    /**
     * A private constructor stops anyone creating an instance, so every member is reached through
     * the class name.
     */
    private SocialText() {}

    /**
     * Language files and the ENGLISH map look text up by these string values, not by the Java
     * constant names. Changing a value therefore changes which translation is found, while
     * renaming a constant does not.
     */
    public static final String TAB = "talrorix.social.tab";

    /** %s = the player's own name. */
    public static final String YOU = "talrorix.social.you";
    /**
     * The three section headers each take one argument, placed in parentheses after the label;
     * get(SECTION_JOINABLE, 3) renders "Joinable friends (3)" in English.
     */
    public static final String SECTION_JOINABLE = "talrorix.social.section.joinable";
    /**
     * Takes one argument, shown in parentheses after "Online".
     */
    public static final String SECTION_ONLINE = "talrorix.social.section.online";
    /**
     * Takes one argument, shown in parentheses after "Offline".
     */
    public static final String SECTION_OFFLINE = "talrorix.social.section.offline";
    /**
     * The three presence labels take no arguments, so get(PRESENCE_ONLINE) passes an empty
     * argument array.
     */
    public static final String PRESENCE_ONLINE = "talrorix.social.presence.online";
    public static final String PRESENCE_AWAY = "talrorix.social.presence.away";
    public static final String PRESENCE_OFFLINE = "talrorix.social.presence.offline";
    /**
     * A button label with no placeholders.
     */
    public static final String JOIN = "talrorix.social.join";

    /**
     * No placeholders; REFRESH_WAIT below is the variant that needs the seconds argument.
     */
    public static final String REFRESH = "talrorix.social.refresh";
    /** %s = seconds until the next refresh is allowed. */
    public static final String REFRESH_WAIT = "talrorix.social.refresh.wait";
    /**
     * A button label with no arguments.
     */
    public static final String RETRY = "talrorix.social.retry";
    /**
     * The button label, kept separate from ERROR_SIGN_IN and JOIN_SIGN_IN, which are full
     * sentences about a rejected sign-in.
     */
    public static final String SIGN_IN = "talrorix.social.sign_in";

    /**
     * Takes no arguments.
     */
    public static final String ACCOUNTS = "talrorix.social.accounts";

    // Friends list states.
    public static final String STATE_NO_ACCOUNT_TITLE = "talrorix.social.state.no_account.title";
    /**
     * The body text that goes with STATE_NO_ACCOUNT_TITLE above; neither takes arguments.
     */
    public static final String STATE_NO_ACCOUNT = "talrorix.social.state.no_account";
    /**
     * Takes no arguments.
     */
    public static final String STATE_LOADING = "talrorix.social.state.loading";
    /**
     * A heading with no placeholders; the fetch-failure sentences further down are separate keys.
     */
    public static final String STATE_ERROR_TITLE = "talrorix.social.state.error.title";
    /**
     * Covers an empty friends list, which is a different case from STATE_NOBODY_JOINABLE.
     */
    public static final String STATE_NO_FRIENDS = "talrorix.social.state.no_friends";
    /**
     * Covers friends who exist but none of whom is in a world that can be joined.
     */
    public static final String STATE_NOBODY_JOINABLE = "talrorix.social.state.nobody_joinable";
    /**
     * Takes one argument after a colon: get(STATE_STALE, x) renders "Showing the last list: "
     * followed by x. A translatable argument may itself be a Component, so an already translated
     * text can be nested here.
     */
    public static final String STATE_STALE = "talrorix.social.state.stale";

    // Fetch failures.
    public static final String ERROR_NETWORK = "talrorix.social.error.network";
    /** %s = the error code. */
    public static final String ERROR_SERVICE = "talrorix.social.error.service";
    /** %s = the back-off window in whole seconds. */
    public static final String ERROR_SLOW_DOWN = "talrorix.social.error.slow_down";
    /**
     * Has the same English text as JOIN_SIGN_IN, but the two keys stay separate so a translation
     * can word them differently.
     */
    public static final String ERROR_SIGN_IN = "talrorix.social.error.sign_in";
    /**
     * Takes no arguments.
     */
    public static final String ERROR_DEFAULTS = "talrorix.social.error.defaults";

    // Row lines.
    public static final String ROW_HOSTED_BY = "talrorix.social.row.hosted_by";
    /**
     * Takes one argument, placed after "Friend of friend's world: ".
     */
    public static final String ROW_FRIEND_OF_FRIEND = "talrorix.social.row.friend_of_friend";
    /**
     * Takes two arguments, filled in order around the slash: get(ROW_PLAYERS, 3, 8) renders "3/8".
     * Passing only one leaves the second placeholder without a value.
     */
    public static final String ROW_PLAYERS = "talrorix.social.row.players";
    /** %s = the world's version. */
    public static final String ROW_VERSION = "talrorix.social.row.version";
    /**
     * A label with no arguments.
     */
    public static final String ROW_HARDCORE = "talrorix.social.row.hardcore";

    // Game modes.
    public static final String MODE_SURVIVAL = "talrorix.social.mode.survival";
    /**
     * The four game-mode labels take no arguments and translate independently of the game's own
     * mode names.
     */
    public static final String MODE_CREATIVE = "talrorix.social.mode.creative";
    public static final String MODE_ADVENTURE = "talrorix.social.mode.adventure";
    public static final String MODE_SPECTATOR = "talrorix.social.mode.spectator";

    // Reasons a world can't be joined.
    public static final String WHY_FULL = "talrorix.social.why.full";
    /** %s = the world's Bedrock version. */
    public static final String WHY_VERSION = "talrorix.social.why.version";
    /**
     * From here to WHY_NO_CONNECTION, the reasons take no arguments; only WHY_VERSION above needs
     * one.
     */
    public static final String WHY_INVITE_ONLY = "talrorix.social.why.invite_only";
    public static final String WHY_FRIENDS_ONLY = "talrorix.social.why.friends_only";
    public static final String WHY_NO_MULTIPLAYER = "talrorix.social.why.no_multiplayer";
    /**
     * Takes no arguments.
     */
    public static final String WHY_CROSS_PLAY = "talrorix.social.why.cross_play";
    public static final String WHY_EDITOR = "talrorix.social.why.editor";
    /**
     * The English text says the Realms are still loading. WHY_REALM_NOT_MEMBER and
     * WHY_REALM_UNAVAILABLE at the end cover the other Realm cases on a friend's row.
     */
    public static final String WHY_REALM = "talrorix.social.why.realm";
    /**
     * Takes no arguments.
     */
    public static final String WHY_FEATURED = "talrorix.social.why.featured";
    /**
     * Has the same idea as JOIN_NO_CONNECTION, but one is worded as a reason and the other as a
     * join failure, under separate keys.
     */
    public static final String WHY_NO_CONNECTION = "talrorix.social.why.no_connection";
    /** A join is already in progress. */
    public static final String WHY_JOINING = "talrorix.social.why.joining";

    // Join failures.
    public static final String JOIN_TIMEOUT = "talrorix.social.join.timeout";
    /**
     * The join failures take no arguments. JOIN_SLOW_DOWN in particular has no seconds
     * placeholder, unlike ERROR_SLOW_DOWN.
     */
    public static final String JOIN_DENIED = "talrorix.social.join.denied";
    public static final String JOIN_PRIVILEGE = "talrorix.social.join.privilege";
    /**
     * Takes no arguments.
     */
    public static final String JOIN_GONE = "talrorix.social.join.gone";
    public static final String JOIN_CHANGED = "talrorix.social.join.changed";
    /**
     * The English text asks for a retry "in a minute" instead of a counted wait, so a caller
     * passing seconds here would have them ignored by the English text.
     */
    public static final String JOIN_SLOW_DOWN = "talrorix.social.join.slow_down";
    public static final String JOIN_SERVICE = "talrorix.social.join.service";
    /**
     * Has English text identical to ERROR_SIGN_IN, under its own key.
     */
    public static final String JOIN_SIGN_IN = "talrorix.social.join.sign_in";
    public static final String JOIN_NO_CONNECTION = "talrorix.social.join.no_connection";
    /**
     * Takes no arguments.
     */
    public static final String JOIN_REALTIME = "talrorix.social.join.realtime";

    // Realms.
    /** %s = how many Realms the list holds. */
    public static final String REALMS_SECTION = "talrorix.social.realms.section";
    /**
     * A button label; the leading "+ " is part of the English fallback, so a translation has to
     * supply its own marker.
     */
    public static final String REALMS_JOIN_A_REALM = "talrorix.social.realms.join_a_realm";

    // Realms fetch states and errors.
    public static final String REALMS_STATE_LOADING = "talrorix.social.realms.state.loading";
    /**
     * The Realms list states take no arguments, except REALMS_STATE_ERROR, which wraps one error
     * line.
     */
    public static final String REALMS_STATE_EMPTY = "talrorix.social.realms.state.empty";
    public static final String REALMS_STATE_UNAVAILABLE = "talrorix.social.realms.state.unavailable";
    /**
     * Has the same English text as REALMS_JOIN_VERSION_UNKNOWN, kept under a separate key.
     */
    public static final String REALMS_STATE_VERSION_UNKNOWN = "talrorix.social.realms.state.version_unknown";
    /** %s = the error line. */
    public static final String REALMS_STATE_ERROR = "talrorix.social.realms.state.error";
    /**
     * The Realms fetch errors mirror the ERROR_ group but name the Realms service instead of Xbox
     * Live.
     */
    public static final String REALMS_ERROR_NETWORK = "talrorix.social.realms.error.network";
    /**
     * Takes one argument inside "(error %s)", like ERROR_SERVICE.
     */
    public static final String REALMS_ERROR_SERVICE = "talrorix.social.realms.error.service";
    /**
     * Takes one argument, the wait in seconds, placed before " s.". It has no doc comment, unlike
     * ERROR_SLOW_DOWN, but the text still holds a placeholder.
     */
    public static final String REALMS_ERROR_SLOW_DOWN = "talrorix.social.realms.error.slow_down";
    /**
     * Takes no arguments.
     */
    public static final String REALMS_ERROR_SIGN_IN = "talrorix.social.realms.error.sign_in";

    // Realm rows.
    public static final String REALMS_ROW_YOURS = "talrorix.social.realms.row.yours";
    /**
     * Takes one argument after "Owned by "; REALMS_ROW_YOURS and REALMS_ROW_UNKNOWN_OWNER are the
     * argument-free alternatives.
     */
    public static final String REALMS_ROW_OWNER = "talrorix.social.realms.row.owner";
    /**
     * Takes no arguments, and its English text is just "Realm".
     */
    public static final String REALMS_ROW_UNKNOWN_OWNER = "talrorix.social.realms.row.unknown_owner";
    /**
     * Takes one argument before " online": get(REALMS_ROW_ONLINE, 4) renders "4 online".
     */
    public static final String REALMS_ROW_ONLINE = "talrorix.social.realms.row.online";
    /**
     * Takes one argument after "Playing: ".
     */
    public static final String REALMS_ROW_PLAYING = "talrorix.social.realms.row.playing";
    /**
     * Takes two arguments: the first comes before " +" and the second after it, so
     * get(REALMS_ROW_MORE, x, 2) renders x followed by " +2".
     */
    public static final String REALMS_ROW_MORE = "talrorix.social.realms.row.more";
    /**
     * Takes no arguments.
     */
    public static final String REALMS_ROW_ON_REALM = "talrorix.social.realms.row.on_realm";
    /** %s = whole days. */
    public static final String REALMS_ROW_DAYS_LEFT = "talrorix.social.realms.row.days_left";
    // The status tags.
    public static final String REALMS_TAG_CLOSED = "talrorix.social.realms.tag.closed";
    /**
     * The status tags are single words with no arguments.
     */
    public static final String REALMS_TAG_EXPIRED = "talrorix.social.realms.tag.expired";
    /**
     * Takes no arguments.
     */
    public static final String REALMS_TAG_FULL = "talrorix.social.realms.tag.full";

    // Reasons a Realm can't be joined.
    public static final String REALMS_WHY_EXPIRED = "talrorix.social.realms.why.expired";
    /**
     * Has the same English text as REALMS_JOIN_CLOSED, under a different key.
     */
    public static final String REALMS_WHY_CLOSED = "talrorix.social.realms.why.closed";
    /** %s = the Realm's Bedrock version. */
    public static final String REALMS_WHY_VERSION = "talrorix.social.realms.why.version";
    /**
     * Takes no arguments; REALMS_WHY_VERSION above is the only reason in this group that needs
     * one.
     */
    public static final String REALMS_WHY_FULL = "talrorix.social.realms.why.full";

    // Realm join failures.
    public static final String REALMS_JOIN_SIGN_IN = "talrorix.social.realms.join.sign_in";
    /**
     * Realm join failures take no arguments. REALMS_JOIN_EXPIRED's English text differs from
     * REALMS_WHY_EXPIRED's.
     */
    public static final String REALMS_JOIN_EXPIRED = "talrorix.social.realms.join.expired";
    public static final String REALMS_JOIN_CLOSED = "talrorix.social.realms.join.closed";
    /**
     * The English text sends the player back to the Friends tab, where the REALMS_STORIES_ keys
     * below hold the opt-in prompt.
     */
    public static final String REALMS_JOIN_STORIES = "talrorix.social.realms.join.stories";
    /**
     * Takes no arguments.
     */
    public static final String REALMS_JOIN_NOT_MEMBER = "talrorix.social.realms.join.not_member";
    public static final String REALMS_JOIN_GONE = "talrorix.social.realms.join.gone";
    /**
     * Says the client is too old for the Realm, while REALMS_JOIN_WORLD_OUTDATED says the Realm's
     * world is too old; the two are easy to swap by mistake.
     */
    public static final String REALMS_JOIN_CLIENT_OUTDATED = "talrorix.social.realms.join.client_outdated";
    public static final String REALMS_JOIN_LOCKED = "talrorix.social.realms.join.locked";
    /**
     * Takes no arguments.
     */
    public static final String REALMS_JOIN_WORLD_OUTDATED = "talrorix.social.realms.join.world_outdated";
    public static final String REALMS_JOIN_START_TIMEOUT = "talrorix.social.realms.join.start_timeout";
    /**
     * Like JOIN_SLOW_DOWN, this has no seconds placeholder.
     */
    public static final String REALMS_JOIN_SLOW_DOWN = "talrorix.social.realms.join.slow_down";
    public static final String REALMS_JOIN_SERVICE = "talrorix.social.realms.join.service";
    /**
     * Has the same English text as REALMS_ERROR_NETWORK and REALMS_INVITE_NETWORK, each under its
     * own key.
     */
    public static final String REALMS_JOIN_NETWORK = "talrorix.social.realms.join.network";
    public static final String REALMS_JOIN_VERSION_UNKNOWN = "talrorix.social.realms.join.version_unknown";
    /**
     * Takes no arguments.
     */
    public static final String REALMS_JOIN_NO_CONNECTION = "talrorix.social.realms.join.no_connection";
    /**
     * Takes no arguments.
     */
    public static final String REALMS_JOIN_UNSUPPORTED = "talrorix.social.realms.join.unsupported";

    // The join-a-Realm screen.
    public static final String REALMS_INVITE_TITLE = "talrorix.social.realms.invite.title";
    /**
     * The invite screen keys take no arguments, except REALMS_INVITE_ACCEPTED and
     * REALMS_INVITE_ALREADY, which each take one.
     */
    public static final String REALMS_INVITE_HINT = "talrorix.social.realms.invite.hint";
    public static final String REALMS_INVITE_LOOK_UP = "talrorix.social.realms.invite.look_up";
    /**
     * The trailing "..." is part of the English fallback, not added by get.
     */
    public static final String REALMS_INVITE_CHECKING = "talrorix.social.realms.invite.checking";
    public static final String REALMS_INVITE_PREVIEW = "talrorix.social.realms.invite.preview";
    /**
     * A button label; REALMS_INVITE_ACCEPTING is the progress text that goes with it.
     */
    public static final String REALMS_INVITE_ACCEPT = "talrorix.social.realms.invite.accept";
    public static final String REALMS_INVITE_ACCEPTING = "talrorix.social.realms.invite.accepting";
    /**
     * Takes one argument before the final full stop, though it has no doc comment, unlike
     * REALMS_INVITE_ALREADY.
     */
    public static final String REALMS_INVITE_ACCEPTED = "talrorix.social.realms.invite.accepted";
    /** %s = the Realm's name. */
    public static final String REALMS_INVITE_ALREADY = "talrorix.social.realms.invite.already";
    /**
     * A button label with no arguments.
     */
    public static final String REALMS_INVITE_JOIN_NOW = "talrorix.social.realms.invite.join_now";
    /**
     * Covers input that is not in the expected form; REALMS_INVITE_NOT_FOUND covers a well-formed
     * code that the service does not know.
     */
    public static final String REALMS_INVITE_BAD_CODE = "talrorix.social.realms.invite.bad_code";
    public static final String REALMS_INVITE_NOT_FOUND = "talrorix.social.realms.invite.not_found";
    public static final String REALMS_INVITE_REFUSED = "talrorix.social.realms.invite.refused";
    /**
     * Takes no arguments.
     */
    public static final String REALMS_INVITE_TOO_MANY = "talrorix.social.realms.invite.too_many";
    public static final String REALMS_INVITE_SIGN_IN = "talrorix.social.realms.invite.sign_in";
    /**
     * Takes no arguments.
     */
    public static final String REALMS_INVITE_SLOW_DOWN = "talrorix.social.realms.invite.slow_down";
    public static final String REALMS_INVITE_SERVICE = "talrorix.social.realms.invite.service";
    /**
     * Takes no arguments.
     */
    public static final String REALMS_INVITE_NETWORK = "talrorix.social.realms.invite.network";

    // The Realm Stories confirmation.
    public static final String REALMS_STORIES_TITLE = "talrorix.social.realms.stories.title";
    /** %s = the Realm's name. */
    public static final String REALMS_STORIES_BODY = "talrorix.social.realms.stories.body";
    /**
     * A button label with no arguments; REALMS_STORIES_BODY above is the only key in this group
     * that takes one.
     */
    public static final String REALMS_STORIES_ACCEPT = "talrorix.social.realms.stories.accept";
    /**
     * Takes no arguments.
     */
    public static final String REALMS_STORIES_FAILED = "talrorix.social.realms.stories.failed";

    // Realm reasons on friends' rows.
    public static final String WHY_REALM_NOT_MEMBER = "talrorix.social.why.realm_not_member";
    /**
     * Any new key needs a matching Map.entry in ENGLISH, or get shows the raw key string. If a new
     * key's value equals an existing one, Map.ofEntries throws IllegalArgumentException while the
     * class initialises and the class fails to load. A null fallback text fails the same way with
     * NullPointerException.
     */
    public static final String WHY_REALM_UNAVAILABLE = "talrorix.social.why.realm_unavailable";

    // ------------------------------------------------------------------
    // ENGLISH: the fallback text for each key.
    // ------------------------------------------------------------------

    public static final Map<String, String> ENGLISH = Map.ofEntries(
            Map.entry(TAB, "Friends"),
            Map.entry(YOU, "%s (You)"),
            Map.entry(SECTION_JOINABLE, "Joinable friends (%s)"),
            Map.entry(SECTION_ONLINE, "Online (%s)"),
            Map.entry(SECTION_OFFLINE, "Offline (%s)"),
            Map.entry(PRESENCE_ONLINE, "Online"),
            Map.entry(PRESENCE_AWAY, "Away"),
            Map.entry(PRESENCE_OFFLINE, "Offline"),
            Map.entry(JOIN, "Join"),
            Map.entry(REFRESH, "Refresh"),
            Map.entry(REFRESH_WAIT, "You can refresh again in %s s"),
            Map.entry(RETRY, "Try again"),
            Map.entry(SIGN_IN, "Sign In"),
            Map.entry(ACCOUNTS, "Accounts"),
            Map.entry(STATE_NO_ACCOUNT_TITLE, "Xbox friends need a Microsoft account"),
            Map.entry(STATE_NO_ACCOUNT, "Sign in with a Microsoft account to see your Xbox friends and join their worlds."),
            Map.entry(STATE_LOADING, "Loading your friends"),
            Map.entry(STATE_ERROR_TITLE, "Couldn't load your friends"),
            Map.entry(STATE_NO_FRIENDS, "Your Xbox friends list is empty. Friends you add on Xbox or in Bedrock Edition show up here."),
            Map.entry(STATE_NOBODY_JOINABLE, "None of your friends is in a world you can join right now."),
            Map.entry(STATE_STALE, "Showing the last list: %s"),
            Map.entry(ERROR_NETWORK, "Could not reach Xbox Live. Check your internet connection and try again."),
            Map.entry(ERROR_SERVICE, "Xbox Live is not answering right now (error %s). Try again in a moment."),
            Map.entry(ERROR_SLOW_DOWN, "Xbox Live asked to slow down. Try again in %s s."),
            Map.entry(ERROR_SIGN_IN, "Xbox Live did not accept your sign-in. Sign in again on the accounts screen."),
            Map.entry(ERROR_DEFAULTS, "Xbox Live sent an incomplete friends list. Try again in a moment."),
            Map.entry(ROW_HOSTED_BY, "%s's world"),
            Map.entry(ROW_FRIEND_OF_FRIEND, "Friend of friend's world: %s"),
            Map.entry(ROW_PLAYERS, "%s/%s"),
            Map.entry(ROW_VERSION, "Version %s"),
            Map.entry(ROW_HARDCORE, "Hardcore"),
            Map.entry(MODE_SURVIVAL, "Survival"),
            Map.entry(MODE_CREATIVE, "Creative"),
            Map.entry(MODE_ADVENTURE, "Adventure"),
            Map.entry(MODE_SPECTATOR, "Spectator"),
            Map.entry(WHY_FULL, "This world is full."),
            Map.entry(WHY_VERSION, "This world runs Bedrock %s. Talrorix joins 1.26.60 and 1.26.70 worlds."),
            Map.entry(WHY_INVITE_ONLY, "This world is invite only."),
            Map.entry(WHY_FRIENDS_ONLY, "Only friends of the host can join this world."),
            Map.entry(WHY_NO_MULTIPLAYER, "The host turned multiplayer off for this world."),
            Map.entry(WHY_CROSS_PLAY, "The host turned off cross-platform play."),
            Map.entry(WHY_EDITOR, "This is an Editor project, which can't be joined."),
            Map.entry(WHY_REALM, "Playing on a Realm. Your Realms are still loading."),
            Map.entry(WHY_FEATURED, "Playing on a featured server. Add it as a server to join it."),
            Map.entry(WHY_NO_CONNECTION, "This world offers no connection Talrorix can use."),
            Map.entry(WHY_JOINING, "Already joining a world."),
            Map.entry(JOIN_TIMEOUT, "Your friend's world took too long to let you in. Try joining again."),
            Map.entry(JOIN_DENIED, "You can't join this world. It may be invite only, full or closed, or the host's privacy settings may block you."),
            Map.entry(JOIN_PRIVILEGE, "Your Xbox account's settings don't allow joining multiplayer games. A parent or guardian can change this in the Xbox privacy settings."),
            Map.entry(JOIN_GONE, "This world is no longer available to join."),
            Map.entry(JOIN_CHANGED, "The world changed while you were joining. Try again."),
            Map.entry(JOIN_SLOW_DOWN, "Xbox Live asked to slow down. Try joining again in a minute."),
            Map.entry(JOIN_SERVICE, "Could not reach Xbox Live to join your friend. Check your internet connection and try again."),
            Map.entry(JOIN_SIGN_IN, "Xbox Live did not accept your sign-in. Sign in again on the accounts screen."),
            Map.entry(JOIN_NO_CONNECTION, "Your friend's world offers no connection Talrorix can use."),
            Map.entry(JOIN_REALTIME, "Could not open the Xbox Live connection needed to join. Try again."),
            Map.entry(REALMS_SECTION, "Realms (%s)"),
            Map.entry(REALMS_JOIN_A_REALM, "+ Join a Realm"),
            Map.entry(REALMS_STATE_LOADING, "Loading your Realms"),
            Map.entry(REALMS_STATE_EMPTY, "You're not a member of any Realms yet. Ask a friend for an invite code."),
            Map.entry(REALMS_STATE_UNAVAILABLE, "Realms need a newer Bedrock version than Talrorix supports (1.26.60 to 1.26.70)."),
            Map.entry(REALMS_STATE_VERSION_UNKNOWN, "The Realms service doesn't accept Talrorix's Bedrock versions (1.26.60 to 1.26.70) right now."),
            Map.entry(REALMS_STATE_ERROR, "Couldn't load your Realms: %s"),
            Map.entry(REALMS_ERROR_NETWORK, "Could not reach the Realms service. Check your internet connection and try again."),
            Map.entry(REALMS_ERROR_SERVICE, "The Realms service is not answering right now (error %s). Try again in a moment."),
            Map.entry(REALMS_ERROR_SLOW_DOWN, "The Realms service asked to slow down. Try again in %s s."),
            Map.entry(REALMS_ERROR_SIGN_IN, "The Realms service did not accept your sign-in. Sign in again on the accounts screen."),
            Map.entry(REALMS_ROW_YOURS, "Your Realm"),
            Map.entry(REALMS_ROW_OWNER, "Owned by %s"),
            Map.entry(REALMS_ROW_UNKNOWN_OWNER, "Realm"),
            Map.entry(REALMS_ROW_ONLINE, "%s online"),
            Map.entry(REALMS_ROW_PLAYING, "Playing: %s"),
            Map.entry(REALMS_ROW_MORE, "%s +%s"),
            Map.entry(REALMS_ROW_ON_REALM, "Playing on a Realm"),
            Map.entry(REALMS_ROW_DAYS_LEFT, "%s days left"),
            Map.entry(REALMS_TAG_CLOSED, "Closed"),
            Map.entry(REALMS_TAG_EXPIRED, "Expired"),
            Map.entry(REALMS_TAG_FULL, "Full"),
            Map.entry(REALMS_WHY_EXPIRED, "This Realm has expired. Its owner can renew it in Bedrock Edition."),
            Map.entry(REALMS_WHY_CLOSED, "This Realm is closed. Its owner can open it in Bedrock Edition."),
            Map.entry(REALMS_WHY_VERSION, "This Realm runs Bedrock %s. Talrorix joins 1.26.60 and 1.26.70."),
            Map.entry(REALMS_WHY_FULL, "This Realm is full. Only its owner can join now."),
            Map.entry(REALMS_JOIN_SIGN_IN, "The Realms service did not accept your sign-in. Sign in again on the accounts screen."),
            Map.entry(REALMS_JOIN_EXPIRED, "This Realm has expired, so nobody can join it until its owner renews it."),
            Map.entry(REALMS_JOIN_CLOSED, "This Realm is closed. Its owner can open it in Bedrock Edition."),
            Map.entry(REALMS_JOIN_STORIES, "This Realm uses Realm Stories. Go back to the Friends tab to opt in, then join again."),
            Map.entry(REALMS_JOIN_NOT_MEMBER, "You're not a member of this Realm. Ask its owner for a new invite code."),
            Map.entry(REALMS_JOIN_GONE, "This Realm no longer exists."),
            Map.entry(REALMS_JOIN_CLIENT_OUTDATED, "This Realm needs a newer Bedrock version than Talrorix supports (1.26.60 to 1.26.70)."),
            Map.entry(REALMS_JOIN_LOCKED, "This Realm's world is locked right now. Try again later."),
            Map.entry(REALMS_JOIN_WORLD_OUTDATED, "This Realm's world is out of date. Its owner can update it by joining from Bedrock Edition."),
            Map.entry(REALMS_JOIN_START_TIMEOUT, "The Realm didn't start in time. It may still be starting; try joining again in a minute."),
            Map.entry(REALMS_JOIN_SLOW_DOWN, "The Realms service asked to slow down. Try joining again in a minute."),
            Map.entry(REALMS_JOIN_SERVICE, "The Realms service could not let you in right now. Try again in a moment."),
            Map.entry(REALMS_JOIN_NETWORK, "Could not reach the Realms service. Check your internet connection and try again."),
            Map.entry(REALMS_JOIN_VERSION_UNKNOWN, "The Realms service doesn't accept Talrorix's Bedrock versions (1.26.60 to 1.26.70) right now."),
            Map.entry(REALMS_JOIN_NO_CONNECTION, "The Realms service sent an address Talrorix can't use."),
            Map.entry(REALMS_JOIN_UNSUPPORTED, "This Realm uses a connection type Talrorix doesn't know yet."),
            Map.entry(REALMS_INVITE_TITLE, "Join a Realm"),
            Map.entry(REALMS_INVITE_HINT, "Enter an invite code or a realms.gg link"),
            Map.entry(REALMS_INVITE_LOOK_UP, "Look up"),
            Map.entry(REALMS_INVITE_CHECKING, "Checking the invite..."),
            Map.entry(REALMS_INVITE_PREVIEW, "Accept this invite to become a member of the Realm."),
            Map.entry(REALMS_INVITE_ACCEPT, "Accept invite"),
            Map.entry(REALMS_INVITE_ACCEPTING, "Accepting the invite..."),
            Map.entry(REALMS_INVITE_ACCEPTED, "You're now a member of %s."),
            Map.entry(REALMS_INVITE_ALREADY, "You're already a member of %s."),
            Map.entry(REALMS_INVITE_JOIN_NOW, "Join now"),
            Map.entry(REALMS_INVITE_BAD_CODE, "That isn't an invite code or a realms.gg link."),
            Map.entry(REALMS_INVITE_NOT_FOUND, "This invite code doesn't exist or has expired."),
            Map.entry(REALMS_INVITE_REFUSED, "The Realms service didn't let you use this invite."),
            Map.entry(REALMS_INVITE_TOO_MANY, "You're a member of too many Realms to join another one. Leave one in Bedrock Edition first."),
            Map.entry(REALMS_INVITE_SIGN_IN, "Joining a Realm needs a Microsoft account signed in to Xbox Live. Sign in on the accounts screen."),
            Map.entry(REALMS_INVITE_SLOW_DOWN, "The Realms service asked to slow down. Try again in a minute."),
            Map.entry(REALMS_INVITE_SERVICE, "The Realms service could not check this invite right now. Try again in a moment."),
            Map.entry(REALMS_INVITE_NETWORK, "Could not reach the Realms service. Check your internet connection and try again."),
            Map.entry(REALMS_STORIES_TITLE, "Realm Stories"),
            Map.entry(REALMS_STORIES_BODY, "%s uses Realm Stories, a feed the Realm's members share. Bedrock asks you to opt in before you can join. Opt in and join?"),
            Map.entry(REALMS_STORIES_ACCEPT, "Opt in and join"),
            Map.entry(REALMS_STORIES_FAILED, "Could not opt in to Realm Stories. Try again in a moment."),
            Map.entry(WHY_REALM_NOT_MEMBER, "Playing on a Realm you're not a member of. Ask them for an invite code."),
            Map.entry(WHY_REALM_UNAVAILABLE, "Playing on one of your Realms, which can't be joined right now."));

    /** The English baseline for {@code key}, or the key itself. */
    public static String english(String key) {
        // Map.ofEntries builds an immutable map, so a null key throws NullPointerException here
        // rather than returning the default. A key with no entry returns itself:
        // english("talrorix.social.unknown") yields that same string, which the player then sees
        // on screen.
        return ENGLISH.getOrDefault(key, key);
    }

    /**
     * Builds a translatable component for {@code key} that falls back to its
     * English baseline when no translation registers the key.
     */
    public static Component get(String key, Object... args) {
        // english(key) runs first, so a null key throws before any component is built, and an
        // unknown key becomes its own fallback and shows as the raw key. The args array goes to
        // the component as it is, so keys whose text holds two %s, such as ROW_PLAYERS or
        // REALMS_ROW_MORE, need two arguments. A call with no arguments passes an empty array.
        return Component.translatableWithFallback(key, english(key), args);
    }
}
