// Stand-in for comScore's PublisherConfiguration: the settings are accepted and not used.
package com.comscore;

public class PublisherConfiguration {

    public static class Builder {

        public Builder publisherId(String publisherId) {
            return this;
        }

        public Builder publisherSecret(String publisherSecret) {
            return this;
        }

        public Builder applicationName(String applicationName) {
            return this;
        }

        public Builder usagePropertiesAutoUpdateMode(int mode) {
            return this;
        }

        public PublisherConfiguration build() {
            return new PublisherConfiguration();
        }
    }
}
