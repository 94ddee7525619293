/*
 * Stand-in for the consent platform, which is not rebuilt here. Plain behaviour: consent is
 * required (status 2) and a form is available; once a form has been shown the status is obtained
 * (3). The status is kept in the app's preferences, and every callback is posted to the main looper.
 */
package consent.messaging.platform.api;

public class ConsentRequest {

    public static class Builder {
        public Builder setUnderAgeOfConsent(boolean value) { return this; }

        public ConsentRequest build() { return new ConsentRequest(); }
    }
}
