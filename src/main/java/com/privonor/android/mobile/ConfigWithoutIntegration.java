/*
 * Holds the library's configuration as immutable value objects: general settings, payment UI
 * settings and analytics settings, grouped in one container that a subclass extends. Each group
 * starts from a no-argument constructor that holds the defaults. It is changed only through
 * with-methods, each of which builds a new instance copying every field except the one it
 * replaces. Payment activity kinds and trusted-web-activity images are closed hierarchies, limited
 * by private constructors, that callers inspect through fold rather than instanceof. The toString
 * methods print one labelled line per group.
 */
package com.privonor.android.mobile;

import android.util.Log;

import java.net.URL;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The configuration model without its integration part: common, payments and analytics
 * settings. {@link Config} adds the integration.
 */
public class ConfigWithoutIntegration {

    /** General settings. */
    protected final Common common;

    /** Payment UI settings. */
    protected final Payments payments;

    /** Analytics settings. */
    protected final Analytics analytics;

    /**
     * Returns the reference given to the constructor, which may be null because nothing is checked
     * there; the same holds for the two getters below.
     */
    public Common getCommon() { return common; }

    public Payments getPayments() { return payments; }

    public Analytics getAnalytics() { return analytics; }

    /**
     * Stores the given references as they are; nothing is checked or copied.
     */
    public ConfigWithoutIntegration(Common common, Payments payments, Analytics analytics) {
        this.common = common;
        this.payments = payments;
        this.analytics = analytics;
    }

    /**
     * Yields three lines, each group rendered by its own toString; a null group prints as "null"
     * through string concatenation.
     */
    @Override
    public String toString() {
        // Config appends "\nIntegration: ..." to this.
        return "Common: " + common + "\n" +
                "Payments: " + payments + "\n" +
                "Analytics: " + analytics;
    }

    /**
     * General settings of the library.
     */
    public static final class Common {

        /** Whether debug features are enabled. False by default. */
        public final boolean debugEnabled;

        /** The minimal {@link Log} priority to output. {@link Log#INFO} by default. */
        public final int logLevel;

        /** Whether products missing on the store are skipped on query rather than failing it. */
        public final boolean skipNonExistentProductsOnQuery;

        /** Whether authentication is deferred until it is first needed. False by default. */
        public final boolean deferredAuthenticationEnabled;

        /**
         * Kept private behind getters, unlike the four public fields above; the locale override is
         * stored as a nullable reference and wrapped in an Optional only when read.
         */
        private final boolean sandboxEnabled;
        private final LocaleInfo localeOverride;
        private final boolean fallbackToDeviceLocale;

        /**
         * Creates the defaults: everything disabled, log level INFO, no locale override and
         * fallback to the device locale.
         */
        public Common() {
            // Arguments follow the private constructor's order: debug, log level, skip, deferred
            // authentication, sandbox, locale override, fallback. Every with-method repeats this
            // order, so adding a field means extending the constructor and all seven with-methods
            // together.
            this(false, Log.INFO, false, false, false, null, true);
        }

        /**
         * Reachable only from the no-argument constructor and the with-methods, so every instance
         * starts from the defaults and differs from them only in fields changed one at a time.
         */
        private Common(
                boolean debugEnabled,
                int logLevel,
                boolean skipNonExistentProductsOnQuery,
                boolean deferredAuthenticationEnabled,
                boolean sandboxEnabled,
                LocaleInfo localeOverride,
                boolean fallbackToDeviceLocale) {
            this.debugEnabled = debugEnabled;
            this.logLevel = logLevel;
            this.skipNonExistentProductsOnQuery = skipNonExistentProductsOnQuery;
            this.deferredAuthenticationEnabled = deferredAuthenticationEnabled;
            this.sandboxEnabled = sandboxEnabled;
            this.localeOverride = localeOverride;
            this.fallbackToDeviceLocale = fallbackToDeviceLocale;
        }

        /** Whether payments go to the sandbox environment. False by default. */
        public boolean isSandboxEnabled() { return sandboxEnabled; }

        /** The locale to use instead of the device one; empty by default. */
        public Optional<LocaleInfo> getLocaleOverride() { return Optional.ofNullable(localeOverride); }

        /** Whether the device locale is used when no other locale applies. True by default. */
        public boolean isFallbackToDeviceLocale() { return fallbackToDeviceLocale; }

        /**
         * Returns a new instance and leaves this one unchanged, so the result must be kept. For
         * example, common.withDebugEnabled(true) on its own changes nothing. In contrast, common =
         * common.withDebugEnabled(true).withLogLevel(Log.DEBUG) gives debug on, level DEBUG and
         * everything else from the old common.
         */
        public Common withDebugEnabled(boolean debugEnabled) {
            return new Common(debugEnabled, logLevel, skipNonExistentProductsOnQuery,
                    deferredAuthenticationEnabled, sandboxEnabled, localeOverride, fallbackToDeviceLocale);
        }

        /**
         * @param logLevel An {@link Log} priority, e.g. {@link Log#DEBUG}
         */
        public Common withLogLevel(int logLevel) {
            // No range check: any int is stored, including values that are not Log priorities.
            return new Common(debugEnabled, logLevel, skipNonExistentProductsOnQuery,
                    deferredAuthenticationEnabled, sandboxEnabled, localeOverride, fallbackToDeviceLocale);
        }

        public Common withSkipNonExistentProductsOnQuery(boolean skipNonExistentProductsOnQuery) {
            return new Common(debugEnabled, logLevel, skipNonExistentProductsOnQuery,
                    deferredAuthenticationEnabled, sandboxEnabled, localeOverride, fallbackToDeviceLocale);
        }

        public Common withDeferredAuthenticationEnabled(boolean deferredAuthenticationEnabled) {
            return new Common(debugEnabled, logLevel, skipNonExistentProductsOnQuery,
                    deferredAuthenticationEnabled, sandboxEnabled, localeOverride, fallbackToDeviceLocale);
        }

        public Common withSandboxEnabled(boolean sandboxEnabled) {
            return new Common(debugEnabled, logLevel, skipNonExistentProductsOnQuery,
                    deferredAuthenticationEnabled, sandboxEnabled, localeOverride, fallbackToDeviceLocale);
        }

        /**
         * @param localeOverride The locale to use, or null to remove the override
         */
        public Common withLocaleOverride(LocaleInfo localeOverride) {
            // Passing null stores null, which getLocaleOverride reports as Optional.empty(), the
            // same as the default.
            return new Common(debugEnabled, logLevel, skipNonExistentProductsOnQuery,
                    deferredAuthenticationEnabled, sandboxEnabled, localeOverride, fallbackToDeviceLocale);
        }

        public Common withFallbackToDeviceLocale(boolean fallbackToDeviceLocale) {
            return new Common(debugEnabled, logLevel, skipNonExistentProductsOnQuery,
                    deferredAuthenticationEnabled, sandboxEnabled, localeOverride, fallbackToDeviceLocale);
        }

        @Override
        public String toString() {
            // Also prints the private fields; the locale override prints through its own toString,
            // or as "null" when unset, and not as an Optional.
            return "debugEnabled=" + debugEnabled +
                    ", logLevel=" + logLevel +
                    ", skipNonExistentProductsOnQuery=" + skipNonExistentProductsOnQuery +
                    ", deferredAuthenticationEnabled=" + deferredAuthenticationEnabled +
                    ", sandboxEnabled=" + sandboxEnabled +
                    ", localeOverride=" + localeOverride +
                    ", fallbackToDeviceLocale=" + fallbackToDeviceLocale;
        }
    }

    /**
     * Settings of the payment UI. Every property is unset (null) by default, which lets the SDK
     * apply its own default; the theme is the exception and is never null.
     */
    public static final class Payments {

        /**
         * The numeric settings are boxed Integers so that null can mean unset, as distinct from 0,
         * which is a real choice for orientation lock (portrait) and redirect condition (none).
         */
        private final Activity activity;
        private final Integer activityOrientationLock;
        private final URL redirectUrl;
        private final CloseButton closeButton;
        private final Theme theme;
        private final Integer redirectCondition;
        private final Integer redirectTimeoutSecs;
        private final String redirectButtonText;
        private final String customUserId;

        /**
         * Creates the defaults: all properties unset and a default {@link Theme}.
         */
        public Payments() {
            // The theme is a fresh Theme with size and style unset, so getTheme() needs no null
            // check even before withTheme is ever called.
            this(null, null, null, null, new Theme(), null, null, null, null);
        }

        /**
         * Every with-method goes through this constructor, so the theme fallback below applies to
         * all of them, not only to withTheme.
         */
        private Payments(
                Activity activity,
                Integer activityOrientationLock,
                URL redirectUrl,
                CloseButton closeButton,
                Theme theme,
                Integer redirectCondition,
                Integer redirectTimeoutSecs,
                String redirectButtonText,
                String customUserId) {
            this.activity = activity;
            this.activityOrientationLock = activityOrientationLock;
            this.redirectUrl = redirectUrl;
            this.closeButton = closeButton;
            // Keeps the theme non-null whatever withTheme is given.
            this.theme = theme != null ? theme : new Theme();
            this.redirectCondition = redirectCondition;
            this.redirectTimeoutSecs = redirectTimeoutSecs;
            this.redirectButtonText = redirectButtonText;
            this.customUserId = customUserId;
        }

        /** The activity showing the payment UI; null means the SDK default. */
        public Activity getActivity() { return activity; }

        /** 0 locks to portrait, 1 to landscape; null means no lock. */
        public Integer getActivityOrientationLock() { return activityOrientationLock; }

        /** The URL to return to after payment; null means "app://xpayment.&lt;package&gt;". */
        public URL getRedirectUrl() { return redirectUrl; }

        /** The close button setting; null means shown unless the activity is custom tabs. */
        public CloseButton getCloseButton() { return closeButton; }

        /** The UI theme; never null. */
        public Theme getTheme() { return theme; }

        /** When to redirect (see {@link #redirectConditionToString}); null means 3 ("any"). */
        public Integer getRedirectCondition() { return redirectCondition; }

        /** Seconds to wait before redirecting; null means 3 seconds. */
        public Integer getRedirectTimeoutSecs() { return redirectTimeoutSecs; }

        /** The text of the redirect button; null means "Return Back". */
        public String getRedirectButtonText() { return redirectButtonText; }

        /** A custom user identifier passed to payments; null means none. */
        public String getCustomUserId() { return customUserId; }

        /**
         * Like every with-method here, copies the other eight fields by reference into a new
         * instance. For example, new Payments().withActivity(Activity.forWebView()) keeps the
         * default theme and leaves all other properties null.
         */
        public Payments withActivity(Activity activity) {
            return new Payments(activity, activityOrientationLock, redirectUrl, closeButton, theme,
                    redirectCondition, redirectTimeoutSecs, redirectButtonText, customUserId);
        }

        /**
         * @param activityOrientationLock 0 for portrait, 1 for landscape, null for no lock
         */
        public Payments withActivityOrientationLock(Integer activityOrientationLock) {
            // Values other than 0 and 1 are stored as given.
            return new Payments(activity, activityOrientationLock, redirectUrl, closeButton, theme,
                    redirectCondition, redirectTimeoutSecs, redirectButtonText, customUserId);
        }

        /**
         * Null returns the property to unset, where the default named on the getter applies.
         */
        public Payments withRedirectUrl(URL redirectUrl) {
            return new Payments(activity, activityOrientationLock, redirectUrl, closeButton, theme,
                    redirectCondition, redirectTimeoutSecs, redirectButtonText, customUserId);
        }

        public Payments withCloseButton(CloseButton closeButton) {
            return new Payments(activity, activityOrientationLock, redirectUrl, closeButton, theme,
                    redirectCondition, redirectTimeoutSecs, redirectButtonText, customUserId);
        }

        /**
         * @param theme The theme; null restores the default {@link Theme}
         */
        public Payments withTheme(Theme theme) {
            // Null is turned into a new default Theme by the constructor, so
            // withTheme(null).getTheme() has size and style unset.
            return new Payments(activity, activityOrientationLock, redirectUrl, closeButton, theme,
                    redirectCondition, redirectTimeoutSecs, redirectButtonText, customUserId);
        }

        /**
         * @param redirectCondition 0 none, 1 successful, 2 successful or canceled, 3 any
         */
        public Payments withRedirectCondition(Integer redirectCondition) {
            // Stored as given; redirectConditionToString maps any value outside 0 to 2, such as 7,
            // to "any".
            return new Payments(activity, activityOrientationLock, redirectUrl, closeButton, theme,
                    redirectCondition, redirectTimeoutSecs, redirectButtonText, customUserId);
        }

        /**
         * Null returns to the 3-second default named on the getter; the value is stored as given,
         * zero or negative included.
         */
        public Payments withRedirectTimeoutSecs(Integer redirectTimeoutSecs) {
            return new Payments(activity, activityOrientationLock, redirectUrl, closeButton, theme,
                    redirectCondition, redirectTimeoutSecs, redirectButtonText, customUserId);
        }

        public Payments withRedirectButtonText(String redirectButtonText) {
            return new Payments(activity, activityOrientationLock, redirectUrl, closeButton, theme,
                    redirectCondition, redirectTimeoutSecs, redirectButtonText, customUserId);
        }

        public Payments withCustomUserId(String customUserId) {
            return new Payments(activity, activityOrientationLock, redirectUrl, closeButton, theme,
                    redirectCondition, redirectTimeoutSecs, redirectButtonText, customUserId);
        }

        /**
         * Maps a redirect condition to its name: 0 "none", 1 "successful",
         * 2 "successful_or_canceled", anything else "any".
         */
        public static String redirectConditionToString(int condition) {
            // Takes an int, so a null from getRedirectCondition must be handled before calling,
            // since unboxing null throws NullPointerException. For example, 2 gives
            // "successful_or_canceled", while 3 and -1 both give "any".
            switch (condition) {
                case 0: return "none";
                case 1: return "successful";
                case 2: return "successful_or_canceled";
                default: return "any";
            }
        }

        @Override
        public String toString() {
            // The activity prints as its simple class name, such as "CustomTabs" or
            // "TrustedWebActivity", so a trusted web activity's image does not appear. The other
            // fields print through string concatenation, with null as "null".
            return "activity=" + (activity == null ? null : activity.getClass().getSimpleName()) +
                    ", activityOrientationLock=" + activityOrientationLock +
                    ", redirectUrl=" + redirectUrl +
                    ", closeButton=" + closeButton +
                    ", theme=" + theme +
                    ", redirectCondition=" + redirectCondition +
                    ", redirectTimeoutSecs=" + redirectTimeoutSecs +
                    ", redirectButtonText=" + redirectButtonText +
                    ", customUserId=" + customUserId;
        }

        /**
         * The kind of activity that shows the payment UI.
         */
        public static abstract class Activity {

            /** Only the four nested kinds extend this class. */
            private Activity() {}

            /**
             * Each factory returns a new instance, and equals is not overridden here, so two
             * forWebView() results are not equal; test the kind with fold or the is-methods
             * instead.
             */
            public static SystemBrowser forSystemBrowser() { return new SystemBrowser(); }

            public static WebView forWebView() { return new WebView(); }

            public static CustomTabs forCustomTabs() { return new CustomTabs(); }

            /**
             * @param image The image to show while loading, or null for none
             */
            public static TrustedWebActivity forTrustedWebActivity(TrustedWebActivity.Image image) {
                // The image may be null; the resulting instance then reports a null image.
                return new TrustedWebActivity(image);
            }

            /**
             * Executes the callback matching the kind of this instance.
             */
            public <U> U fold(
                    Supplier<? extends U> onSystem,
                    Supplier<? extends U> onWebView,
                    Supplier<? extends U> onCustomTabs,
                    Function<TrustedWebActivity, ? extends U> onTrustedWebActivity) {
                // Anything that is none of the first three kinds is cast to TrustedWebActivity.
                if (this instanceof SystemBrowser) return onSystem.get();
                // The kinds are tested in the order system browser, web view, custom tabs; only
                // the matching callback is invoked, and its result is returned.
                if (this instanceof WebView) return onWebView.get();
                if (this instanceof CustomTabs) return onCustomTabs.get();
                else return onTrustedWebActivity.apply((TrustedWebActivity)this);
            }

            /** Whether this is the system browser. */
            public boolean isSystem() {
                // Every callback here returns a constant, so the kind alone decides the answer:
                // forSystemBrowser().isSystem() is true and forWebView().isSystem() is false.
                return fold(() -> true, () -> false, () -> false, (t) -> false);
            }

            /** Whether this is custom tabs. */
            public boolean isCustomTabs() {
                return fold(() -> false, () -> false, () -> true, (t) -> false);
            }

            /**
             * Applies fn if this is a trusted web activity; returns null for the other kinds.
             */
            public <U> U mapIfTrustedWebActivity(Function<TrustedWebActivity, U> fn) {
                // A null result is ambiguous:
                // mapIfTrustedWebActivity(TrustedWebActivity::getImage) returns null both for the
                // other three kinds and for a trusted web activity created without an image.
                return fold(() -> null, () -> null, () -> null, fn);
            }

            /** The system browser. */
            public static final class SystemBrowser extends Activity {
                /**
                 * Private, like the constructors of the other kinds, so instances come only from
                 * the factories on Activity.
                 */
                private SystemBrowser() {}
            }

            /** A web view inside the app. */
            public static final class WebView extends Activity {
                private WebView() {}
            }

            /** Chrome custom tabs. */
            public static final class CustomTabs extends Activity {
                private CustomTabs() {}
            }

            /** A trusted web activity, with an optional image shown while loading. */
            public static final class TrustedWebActivity extends Activity {

                /**
                 * Null when forTrustedWebActivity was given no image.
                 */
                private final Image image;

                private TrustedWebActivity(Image image) { this.image = image; }

                /** The image shown while loading; may be null. */
                public Image getImage() { return image; }

                /**
                 * An image given either as a drawable resource ID or as a file path.
                 */
                public static abstract class Image {

                    /** Only the two nested kinds extend this class. */
                    private Image() {}

                    /**
                     * The resource ID is not checked; any int is kept as given.
                     */
                    public static DrawableId forDrawableId(int id) { return new DrawableId(id); }

                    public static FilePath forFilePath(String path) { return new FilePath(path); }

                    /**
                     * Executes the callback matching the kind of this instance.
                     */
                    public <U> U fold(
                            Function<DrawableId, ? extends U> onDrawableId,
                            Function<FilePath, ? extends U> onFilePath) {
                        // Only the two nested kinds can exist, so anything that is not a
                        // DrawableId is cast to FilePath; exactly one callback runs.
                        if (this instanceof DrawableId) return onDrawableId.apply((DrawableId)this);
                        else return onFilePath.apply((FilePath)this);
                    }

                    /** An image from a drawable resource. */
                    public static final class DrawableId extends Image {

                        private final int id;

                        private DrawableId(int id) { this.id = id; }

                        public int getId() { return id; }
                    }

                    /** An image from a file. */
                    public static final class FilePath extends Image {

                        private final String path;

                        /**
                         * The path is stored as given, null included.
                         */
                        private FilePath(String path) { this.path = path; }

                        public String getPath() { return path; }
                    }
                }
            }
        }

        /**
         * Whether the payment UI shows a close button.
         */
        public static final class CloseButton {

            private final boolean visible;

            /**
             * Holds only the flag; the default in Payments is a null CloseButton, not a
             * CloseButton with some particular value.
             */
            public CloseButton(boolean visible) { this.visible = visible; }

            public boolean isVisible() { return visible; }

            @Override
            public String toString() { return "CloseButton(visible=" + visible + ")"; }
        }

        /**
         * The look of the payment UI. Unset properties are left to the SDK.
         */
        public static final class Theme {

            /**
             * Boxed so that null can mean unset, as distinct from 0 (small).
             */
            private final Integer size;
            private final Style style;

            /** Creates a theme with size and style unset. */
            public Theme() { this(null, null); }

            private Theme(Integer size, Style style) {
                this.size = size;
                this.style = style;
            }

            /** 0 small, 1 medium, 2 large; null when unset. */
            public Integer getSize() { return size; }

            /** The style; null when unset. */
            public Style getStyle() { return style; }

            /**
             * Returns a new Theme; the result must be passed to Payments.withTheme, because the
             * Theme held by a Payments never changes in place.
             */
            public Theme withSize(Integer size) { return new Theme(size, style); }

            public Theme withStyle(Style style) { return new Theme(size, style); }

            /**
             * Maps a size to its name: 0 "small", 2 "large", anything else "medium".
             */
            public static String sizeToString(int size) {
                // Takes an int, so check getSize() for null before calling; for example, 1 and 5
                // both give "medium".
                switch (size) {
                    case 0: return "small";
                    case 2: return "large";
                    default: return "medium";
                }
            }

            @Override
            public String toString() { return "Theme(size=" + size + ", style=" + style + ")"; }

            /** The colour style of the payment UI. */
            public enum Style {
                /**
                 * The string given to each constant is what toString returns.
                 */
                DEFAULT("default"),
                DEFAULT_DARK("default_dark"),
                DARK("dark");

                private final String name;

                /**
                 * Enum.valueOf still matches the constant names, so valueOf("DEFAULT_DARK") works,
                 * but valueOf of the toString result "default_dark" throws
                 * IllegalArgumentException.
                 */
                Style(String name) { this.name = name; }

                /** Returns the lowercase name, e.g. "default_dark". */
                @Override
                public String toString() { return name; }
            }
        }
    }

    /**
     * Analytics settings describing the host application.
     */
    public static final class Analytics {

        /**
         * Both are nullable; null means unset.
         */
        private final String gameEngine;
        private final String gameEngineVersion;

        /** Creates the defaults: both values unset. */
        public Analytics() { this(null, null); }

        private Analytics(String gameEngine, String gameEngineVersion) {
            this.gameEngine = gameEngine;
            this.gameEngineVersion = gameEngineVersion;
        }

        /** The game engine name; null when unset. */
        public String getGameEngine() { return gameEngine; }

        /** The game engine version; null when unset. */
        public String getGameEngineVersion() { return gameEngineVersion; }

        /**
         * Returns a new Analytics that copies the current version, so calling the two with-methods
         * in either order keeps both values.
         */
        public Analytics withGameEngine(String gameEngine) {
            return new Analytics(gameEngine, gameEngineVersion);
        }

        public Analytics withGameEngineVersion(String gameEngineVersion) {
            return new Analytics(gameEngine, gameEngineVersion);
        }

        @Override
        public String toString() {
            // Unset values print as "null".
            return "gameEngine=" + gameEngine + ", gameEngineVersion=" + gameEngineVersion;
        }
    }
}
