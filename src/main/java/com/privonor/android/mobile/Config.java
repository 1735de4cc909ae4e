package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Adds an {@link Integration} component to the {@link ConfigWithoutIntegration} model.
 *
 */
public final class Config extends ConfigWithoutIntegration {

    /**
     * Must be non-null, because toString calls getClass() on it and the constructor does not check
     * it.
     */
    private final Integration integration;

    public Integration getIntegration() { return integration; }

    /**
     * Stores the given references as they are. The with* methods below build new instances and
     * never modify this one.
     */
    public Config(Common common, Integration integration, Payments payments, Analytics analytics) {
        super(common, payments, analytics);
        this.integration = integration;
    }

    public Config withCommon(Common common) {
        return new Config(common, integration, payments, analytics);
    }

    /**
     * Applies fn once to the current common part and keeps the other three parts. The other
     * function overloads follow the same pattern.
     */
    public Config withCommon(Function<Common, Common> fn) {
        return withCommon(fn.apply(common));
    }

    public Config withIntegration(Integration integration) {
        return new Config(common, integration, payments, analytics);
    }

    public Config withIntegration(Function<Integration, Integration> fn) {
        return withIntegration(fn.apply(integration));
    }

    public Config withPayments(Payments payments) {
        return new Config(common, integration, payments, analytics);
    }

    public Config withPayments(Function<Payments, Payments> fn) {
        return withPayments(fn.apply(payments));
    }

    public Config withAnalytics(Analytics analytics) {
        return new Config(common, integration, payments, analytics);
    }

    public Config withAnalytics(Function<Analytics, Analytics> fn) {
        return withAnalytics(fn.apply(analytics));
    }

    @Override
    public String toString() {
        // Prints only the simple class name. A GooglePlay variant therefore shows as
        // WithUserChoice or WithAlternativeOnly, without its alternative or flags.
        return super.toString() + "\n" +
                "Integration: " + integration.getClass().getSimpleName();
    }

    /**
     * Depicts the integration method used for payments.
     */
    public static abstract class Integration {
        /**
         * If this instance is of {@link Auto} type, executes <code>onAuto</code>.
         * If this instance is of {@link Privonor} type, executes <code>onPrivonor</code>.
         * If this instance is of {@link GooglePlay} type, executes <code>onGooglePlay</code>.
         */
        <T> T fold(
                Function<Auto, T> onAuto,
                Function<Privonor, T> onPrivonor,
                Function<GooglePlay, T> onGooglePlay) {
            // Auto is tested before Privonor, and anything that is neither is cast to GooglePlay. A
            // subclass outside these three families would throw ClassCastException here instead of
            // reaching a callback.
            if (this instanceof Auto) return onAuto.apply((Auto)this);
            if (this instanceof Privonor) return onPrivonor.apply((Privonor)this);
            else return onGooglePlay.apply((GooglePlay)this);
        }

        /**
         * Creates {@link Auto} instance
         */
        public static Auto forAuto() { return new Auto(); }

        /**
         * Creates {@link Privonor} instance for the given authentication method.
         *
         * @param authentication The authentication method
         */
        public static Privonor forPrivonor(Privonor.Authentication authentication) {
            return new Privonor(authentication);
        }

        /**
         * Creates an {@link GooglePlay.WithUserChoice} instance that integrates with Google Play
         * and gives users the alternative integration option.
         *
         * @param alternativeIntegration The alternative integration
         */
        static GooglePlay.WithUserChoice forGooglePlayWithChoice(Integration alternativeIntegration) {
            // Package-private. The result starts with lazy alternative integration on and
            // product-query mirroring off.
            return new GooglePlay.WithUserChoice(alternativeIntegration);
        }

        /**
         * Creates an {@link GooglePlay.WithAlternativeOnly} instance that integrates with Google Play
         * and uses <code>alternativeIntegration</code> as the alternative.
         *
         * @param alternativeIntegration The alternative integration
         */
        static GooglePlay.WithAlternativeOnly forGooglePlayWithAlternativeOnly(Integration alternativeIntegration) {
            // Same defaults as forGooglePlayWithChoice: lazy on, mirroring off.
            return new GooglePlay.WithAlternativeOnly(alternativeIntegration);
        }

        /**
         * A nested model for Google Play-related integration methods.
         */
        abstract static class GooglePlay extends Integration {

            /** The alternative method to integrate with Google Play */
            private final Integration alternativeIntegration;
            /**
             * True by default through the one-argument constructor. It changes only through the
             * withLazyAlternativeIntegration copies.
             */
            private final boolean lazyAlternativeIntegration;
            /**
             * False by default. It changes only through the
             * withMirrorProductQueriesForAlternativeIntegration copies.
             */
            private final boolean mirrorProductQueryingForAlternativeIntegration;

            /** The alternative integration option */
            public Integration getAlternativeIntegration() { return alternativeIntegration; }

            public boolean isLazyAlternativeIntegration() { return lazyAlternativeIntegration; }

            public boolean isMirroringProductQueriesForAlternativeIntegration() { return mirrorProductQueryingForAlternativeIntegration; }

            /**
             * If this instance is of {@link WithUserChoice} type, executes <code>onWithUserChoice</code> with
             * this instance.
             * If this instance is of {@link WithAlternativeOnly} type, executes <code>onWithAlternativeOnly</code>
             * with this instance.
             *
             * @param onWithUserChoice The callback to execute if this is of {@link WithUserChoice} type
             * @param onWithAlternativeOnly The callback to execute if this is of {@link
             *                              WithAlternativeOnly} type
             *
             * @return An object that is the result of applying the given callback to this instance
             */
            <T> T fold(
                    Function<WithUserChoice, ? extends T> onWithUserChoice,
                    Function<WithAlternativeOnly, ? extends T> onWithAlternativeOnly) {
                // Any GooglePlay that is not a WithUserChoice is cast to WithAlternativeOnly, so a
                // further subclass would throw ClassCastException here.
                if (this instanceof WithUserChoice) return onWithUserChoice.apply((WithUserChoice)this);
                else return onWithAlternativeOnly.apply((WithAlternativeOnly)this);
            }

            /**
             * Creates a new model for Google Play integration
             *
             * @param alternativeIntegration The alternative method to integrate with Google Play
             */
            protected GooglePlay(Integration alternativeIntegration, boolean lazyAlternativeIntegration, boolean mirrorProductQueryingForAlternativeIntegration) {
                // Nothing is checked here: the alternative may be null, or may itself be a
                // GooglePlay.
                this.alternativeIntegration = alternativeIntegration;
                this.lazyAlternativeIntegration = lazyAlternativeIntegration;
                this.mirrorProductQueryingForAlternativeIntegration = mirrorProductQueryingForAlternativeIntegration;
            }

            /**
             * Creates a new model for Google Play integration with lazy querying enabled and disabled
             * product querying mirroring.
             *
             * @param alternativeIntegration The alternative method to integrate with Google Play
             */
            protected GooglePlay(Integration alternativeIntegration) { this(alternativeIntegration, true, false); }

            /**
             * Depicts the user has a choice of whether to use the Google Play billing or the
             * integration method supplied at {@link GooglePlay#getAlternativeIntegration()} property.
             */
            public final static class WithUserChoice extends GooglePlay {

                /**
                 * Creates a new model for choice integration to Google Play
                 *
                 * @param alternativeIntegration The alternative method to integrate with Google Play
                 */
                public WithUserChoice(Integration alternativeIntegration) {
                    // Takes the defaults: lazy true, mirroring false.
                    super(alternativeIntegration);
                }

                /**
                 * Creates a copy of this model with the given lazy alternative integration flag.
                 *
                 * By default the lazy mode is enabled (<code>true</code> is applied).
                 **/
                public WithUserChoice withLazyAlternativeIntegration(boolean lazy) {
                    // Keeps the alternative and the mirroring flag and replaces only the lazy
                    // flag. The copy is still a WithUserChoice, so fold still dispatches to
                    // onWithUserChoice.
                    return new WithUserChoice(getAlternativeIntegration(), lazy, isMirroringProductQueriesForAlternativeIntegration());
                }

                /**
                 * Creates a copy of this model with the given flag for mirroring product queries
                 * to the alternative integration.
                 *
                 * By default mirroring is disabled.
                 **/
                public WithUserChoice withMirrorProductQueriesForAlternativeIntegration(boolean mirror) {
                    // Keeps the alternative and the lazy flag and replaces only the mirroring
                    // flag.
                    return new WithUserChoice(getAlternativeIntegration(), isLazyAlternativeIntegration(), mirror);
                }

                /**
                 * Private, so outside code starts from the defaults and reaches other flag values
                 * only through the with* copies.
                 */
                private WithUserChoice(Integration alternativeIntegration, boolean lazyAlternativeIntegration, boolean mirrorProductQueryingForAlternativeIntegration) {
                    super(alternativeIntegration, lazyAlternativeIntegration, mirrorProductQueryingForAlternativeIntegration);
                }
            }

            /**
             * Depicts Google Play billing integrated together with the alternative integration
             * supplied at {@link GooglePlay#getAlternativeIntegration()} property.
             */
            public final static class WithAlternativeOnly extends GooglePlay {

                /**
                 * Creates a new model for alternative-only integration to Google Play
                 *
                 * @param alternativeIntegration The alternative method to integrate with Google Play
                 */
                public WithAlternativeOnly(Integration alternativeIntegration) {
                    // Takes the defaults: lazy true, mirroring false.
                    super(alternativeIntegration);
                }

                /**
                 * Creates a copy of this model with the given lazy alternative integration flag.
                 *
                 * By default the lazy mode is enabled (<code>true</code> is applied).
                 **/
                public WithAlternativeOnly withLazyAlternativeIntegration(boolean lazy) {
                    // Keeps the alternative and the mirroring flag. The copy stays a
                    // WithAlternativeOnly, so fold still dispatches to onWithAlternativeOnly.
                    return new WithAlternativeOnly(getAlternativeIntegration(), lazy, isMirroringProductQueriesForAlternativeIntegration());
                }

                /**
                 * Creates a copy of this model with the given flag for mirroring product queries
                 * to the alternative integration.
                 *
                 * By default mirroring is disabled.
                 **/
                public WithAlternativeOnly withMirrorProductQueriesForAlternativeIntegration(boolean mirror) {
                    // Keeps the alternative and the lazy flag and replaces only the mirroring
                    // flag.
                    return new WithAlternativeOnly(getAlternativeIntegration(), isLazyAlternativeIntegration(), mirror);
                }

                /**
                 * Private for the same reason as the matching WithUserChoice constructor.
                 */
                private WithAlternativeOnly(Integration alternativeIntegration, boolean lazyAlternativeIntegration, boolean mirrorProductQueryingForAlternativeIntegration) {
                    super(alternativeIntegration, lazyAlternativeIntegration, mirrorProductQueryingForAlternativeIntegration);
                }
            }
        }

        /**
         * Represents a model to automatically and dynamically choose one of the
         * {@link Integration} implementation objects.
         */
        public final static class Auto extends Integration {

            /**
             * A collection of valid integrations to select from.
             **/
            private final List<Integration> allowedIntegrations;

            /**
             * Keeps the list reference itself, so later changes the caller makes to that list show
             * through getAllowedIntegrations.
             */
            public Auto(List<Integration> allowedIntegrations) {
                this.allowedIntegrations = allowedIntegrations;
            }

            public Auto() {
                // Collections.emptyList() is immutable. This is why withAllowedIntegration builds
                // a fresh list instead of adding to the existing one.
                this(Collections.emptyList());
            }

            /**
             * Returns the stored list, not a copy.
             */
            public List<Integration> getAllowedIntegrations() { return allowedIntegrations; }

            /**
             * Creates a new model with an additional {@param integration} allowed to be selected.
             * @param integration The additional integration to allow.
             * @return A new model, if the passed {@param integration} was not among
             * {@link Auto#getAllowedIntegrations()};
             * otherwise, the same model instance.
             */
            public Auto withAllowedIntegration(Integration integration) {
                // Compares by reference, not equals(), so an equal but distinct integration is
                // added again. When the same instance is already present, this object is returned
                // unchanged.
                if (allowedIntegrations.stream().anyMatch((Integration i) -> i == integration)) {
                    return this;
                } else {
                    // Capacity is the current size plus one for the appended item. Order is
                    // preserved with the new item last, e.g. [a, b] plus c gives [a, b, c].
                    List<Integration> newAllowedIntegrations = new ArrayList<>(allowedIntegrations.size() + 1);
                    newAllowedIntegrations.addAll(allowedIntegrations);
                    newAllowedIntegrations.add(integration);
                    return new Auto(newAllowedIntegrations);
                }
            }
        }

        /**
         * Depicts integration with Privonor.
         */
        public final static class Privonor extends Integration {

            /**
             * Defines the project and the authentication method to use.
             */
            public static abstract class Authentication implements IAuthentication {

                /**
                 * The project to be used for Privonor integration
                 */
                public final ProjectId projectId;

                /**
                 * Views are checked in a fixed order: OAuth2, JWT, auto JWT, widget. The first
                 * present view picks the callback. If all four are empty, get() throws
                 * NoSuchElementException.
                 */
                public <T> T fold(
                        Function<ForOAuth2, ? extends T> onOAuth2,
                        Function<ForJWT, ? extends T> onJwt,
                        Function<ForAutoJWT, ? extends T> onAutoJwt,
                        Function<ForWidget, ? extends T> onWidget) {
                    return OptionalUtils.or(
                            OptionalUtils.or(
                                    OptionalUtils.or(
                                            asForOAuth2().map(onOAuth2),
                                            () -> asForJWT().map(onJwt)),
                                    () -> asForAutoJWT().map(onAutoJwt)),
                            () -> asForWidget().map(onWidget))
                            .get();
                }

                public static ForOAuth2 forOAuth2(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId) {
                    return new ForOAuth2(projectId, loginUuid, oauth2ClientId);
                }

                public static ForJWT forJWT(ProjectId projectId, JWT jwt) {
                    return new ForJWT(projectId, jwt);
                }

                public static ForAutoJWT forAutoJWT(ProjectId projectId, LoginUuid loginUuid, ForAutoJWT.Method method, boolean forceLogoutExistingJWTs) {
                    return new ForAutoJWT(projectId, loginUuid, method, forceLogoutExistingJWTs);
                }

                public static ForAutoJWT forAutoJWT(ProjectId projectId, LoginUuid loginUuid) {
                    // Defaults to NATIVE_DEVICE_ID and to keeping previously obtained JWTs.
                    return forAutoJWT(projectId, loginUuid, ForAutoJWT.Method.NATIVE_DEVICE_ID, false);
                }

                static ForWidget forWidget(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId) {
                    // Package-private. The locale starts as null, so getLocale() is empty until
                    // withLocale is used.
                    return new ForWidget(projectId, loginUuid, oauth2ClientId, null);
                }

                protected Authentication(ProjectId projectId) {
                    this.projectId = projectId;
                }

                /**
                 * Each concrete subclass returns itself from exactly one of these four views and
                 * empty from the rest. fold depends on this.
                 */
                public abstract Optional<ForOAuth2> asForOAuth2();
                public abstract Optional<ForJWT> asForJWT();
                public abstract Optional<ForAutoJWT> asForAutoJWT();
                public abstract Optional<ForWidget> asForWidget();

                /**
                 * Defines the project, the login ID and the OAuth 2.0 client ID to use
                 * for authentication.
                 */
                public static class ForOAuth2 extends Authentication {

                    /**
                     * User identifier for OAuth2 authentication.
                     */
                    public final LoginUuid loginUuid;

                    /**
                     * OAuth 2.0 application ID.
                     */
                    public final OAuth2ClientId oauth2ClientId;

                    /**
                     * Creates a new model with specifying a project ID, login UUID and client-side
                     * application ID for OAuth2 authentication.
                     *
                     * @param projectId     The project id to be used for Privonor integration
                     * @param loginUuid     User identifier for OAuth2 authentication.
                     * @param oauth2ClientId OAuth 2.0 application ID.
                     */
                    private ForOAuth2(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId) {
                        super(projectId);
                        this.loginUuid = loginUuid;
                        this.oauth2ClientId = oauth2ClientId;
                    }

                    @Override
                    public Optional<ForOAuth2> asForOAuth2() { return Optional.of(this); }

                    @Override
                    public Optional<ForJWT> asForJWT() { return Optional.empty(); }

                    @Override
                    public Optional<ForAutoJWT> asForAutoJWT() { return Optional.empty(); }

                    @Override
                    public Optional<ForWidget> asForWidget() { return Optional.empty(); }
                }

                /**
                 * Defines a JSON Web Token (JWT) provider.
                 */
                public final static class ForJWT extends Authentication {

                    /** JWT to be used for authentication */
                    public final JWT jwt;

                    /**
                     * Creates a new model for JWT authentication
                     *
                     * @param projectId The project id to be used for Privonor integration
                     * @param jwt The JWT to be used for authentication
                     */
                    private ForJWT(ProjectId projectId, JWT jwt) {
                        super(projectId);
                        this.jwt = jwt;
                    }

                    @Override
                    public Optional<ForOAuth2> asForOAuth2() { return Optional.empty(); }

                    @Override
                    public Optional<ForJWT> asForJWT() { return Optional.of(this); }

                    @Override
                    public Optional<ForAutoJWT> asForAutoJWT() { return Optional.empty(); }

                    @Override
                    public Optional<ForWidget> asForWidget() { return Optional.empty(); }
                }

                /**
                 * Defines authentication with an automatically obtained JWT.
                 */
                public final static class ForAutoJWT extends Authentication {

                    /**
                     * forAutoJWT(projectId, loginUuid) picks NATIVE_DEVICE_ID.
                     */
                    public enum Method {RANDOM_UUID, NATIVE_DEVICE_ID}

                    /** Defines how the login UUID will be generated and applied */
                    public final Method method;

                    /**
                     * User identifier for authentication.
                     */
                    public final LoginUuid loginUuid;

                    /**
                     * Whether JWTs obtained before are to be logged out.
                     */
                    public final boolean forceLogoutExistingJWTs;

                    /**
                     * Creates a new model for auto JWT authentication
                     *
                     * @param projectId     The project id to be used for Privonor integration
                     * @param loginUuid     User identifier for authentication
                     * @param method        How the login UUID is generated (one of the enum options)
                     * @param forceLogoutExistingJWTs
                     *                      Whether JWTs obtained before are to be logged out.
                     */
                    private ForAutoJWT(ProjectId projectId, LoginUuid loginUuid, Method method, boolean forceLogoutExistingJWTs) {
                        super(projectId);
                        this.loginUuid = loginUuid;
                        this.method = method;
                        this.forceLogoutExistingJWTs = forceLogoutExistingJWTs;
                    }

                    @Override
                    public Optional<ForOAuth2> asForOAuth2() { return Optional.empty(); }

                    @Override
                    public Optional<ForJWT> asForJWT() { return Optional.empty(); }

                    @Override
                    public Optional<ForAutoJWT> asForAutoJWT() { return Optional.of(this); }

                    @Override
                    public Optional<ForWidget> asForWidget() { return Optional.empty(); }
                }

                /**
                 * OAuth2-based authentication for use inside a widget.
                 */
                public final static class ForWidget extends Authentication.ForOAuth2 {

                    /** Locale supplier if used inside a widget */
                    private final LocaleInfo locale;

                    /**
                     * Uses Optional.ofNullable because forWidget passes null for the locale.
                     */
                    Optional<LocaleInfo> getLocale() { return Optional.ofNullable(locale); }

                    /**
                     * Creates a copy of this model with the given <code>locale</code> value.
                     *
                     * @param locale The locale getter to be used for deferred language discovery.
                     */
                    Authentication.ForWidget withLocale(LocaleInfo locale) {
                        // Carries over the project, login and client IDs inherited from ForOAuth2.
                        // This instance keeps its old locale.
                        return new Authentication.ForWidget(projectId, loginUuid, oauth2ClientId, locale);
                    }

                    /**
                     * Creates a new model with specifying a project ID, login UUID and client-side
                     * application ID for OAuth2 authentication.
                     *
                     * @param projectId     The project id to be used for Privonor integration
                     * @param loginUuid     User identifier for OAuth2 authentication.
                     * @param oauth2ClientId OAuth 2.0 application ID.
                     * @param locale        Locale supplier if used inside a widget
                     */
                    private ForWidget(ProjectId projectId, LoginUuid loginUuid, OAuth2ClientId oauth2ClientId, LocaleInfo locale) {
                        // The private ForOAuth2 constructor is reachable because both classes are
                        // nested in the same top-level class.
                        super(projectId, loginUuid, oauth2ClientId);
                        this.locale = locale;
                    }

                    /**
                     * ForWidget extends ForOAuth2. Without this override it would report itself as
                     * OAuth2, and fold would call onOAuth2, which is checked first. The JWT and
                     * auto JWT views stay empty through inheritance.
                     */
                    @Override
                    public Optional<ForOAuth2> asForOAuth2() { return Optional.empty(); }

                    @Override
                    public Optional<ForWidget> asForWidget() { return Optional.of(this); }
                }
            }

            private final Authentication authentication;

            public Authentication getAuthentication() { return authentication; }

            /**
             * Creates an integration model using the given authentication method
             * @param authentication The authentication method
             */
            public Privonor(Authentication authentication) { this.authentication = authentication; }
        }
    }
}
