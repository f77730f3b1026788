/*
 * Stand-in for DynamicLink of Firebase Dynamic Links (not served here): the builder with the
 * parameters the app sets (deep link, domain prefix, Android package and minimum version, social
 * title, description and image). buildShortDynamicLink() makes the link locally, without network.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Collects the link parameters in builders and turns them into query parameters on the domain
 * prefix, checking only that a link and a prefix are set.
 */
public final class DynamicLink {

    private DynamicLink() {
    }

    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private SocialMetaTagParameters socialMetaTagParameters;

        Builder() {
        }

        public Uri getLink() {
            return link;
        }

        /**
         * Each setter of these builders returns void, unlike the library, whose setters return the
         * builder so that Java callers can chain them; Kotlin property assignment works either
         * way.
         */
        public void setLink(Uri link) {
            this.link = link;
        }

        public String getDomainUriPrefix() {
            return domainUriPrefix;
        }

        public void setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
        }

        public void setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
        }

        public void setSocialMetaTagParameters(SocialMetaTagParameters socialMetaTagParameters) {
            this.socialMetaTagParameters = socialMetaTagParameters;
        }

        /**
         * The link on the domain prefix that carries the parameters; fails like the real one
         * without a deep link or a domain prefix. The preview link is the same with d=1.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            if (link == null) {
                return Tasks.forException(new IllegalArgumentException("Link must be set"));
            }
            if (domainUriPrefix == null || domainUriPrefix.isEmpty()) {
                return Tasks.forException(new IllegalArgumentException("FDL domain is missing. Set with setDomainUriPrefix()"));
            }
            Uri prefix = Uri.parse(domainUriPrefix);
            Uri.Builder builder = prefix.buildUpon();
            if (TextUtils.isEmpty(prefix.getPath())) {
                builder.path("/");
            }
            builder.appendQueryParameter("link", link.toString());
            if (androidParameters != null) {
                builder.appendQueryParameter("apn", androidParameters.packageName);
                if (androidParameters.minimumVersion != 0) {
                    builder.appendQueryParameter("amv", String.valueOf(androidParameters.minimumVersion));
                }
            }
            if (socialMetaTagParameters != null) {
                if (socialMetaTagParameters.title != null) {
                    builder.appendQueryParameter("st", socialMetaTagParameters.title);
                }
                if (socialMetaTagParameters.description != null) {
                    builder.appendQueryParameter("sd", socialMetaTagParameters.description);
                }
                if (socialMetaTagParameters.imageUrl != null) {
                    builder.appendQueryParameter("si", socialMetaTagParameters.imageUrl.toString());
                }
            }
            // Unlike the service, which answers with a link on the prefix whose short path stands
            // for the parameters, the short link here is the full link with every parameter in its
            // query, so it grows with the title and description.
            Uri shortLink = builder.build();
            Uri previewLink = shortLink.buildUpon().appendQueryParameter("d", "1").build();
            return Tasks.forResult(new ShortDynamicLink(shortLink, previewLink));
        }
    }

    public static final class AndroidParameters {
        final String packageName;
        final int minimumVersion;

        private AndroidParameters(Builder builder) {
            packageName = builder.packageName;
            minimumVersion = builder.minimumVersion;
        }

        public static final class Builder {
            private final String packageName;
            private int minimumVersion;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public int getMinimumVersion() {
                return minimumVersion;
            }

            public void setMinimumVersion(int minimumVersion) {
                this.minimumVersion = minimumVersion;
            }

            public AndroidParameters build() {
                return new AndroidParameters(this);
            }
        }
    }

    public static final class SocialMetaTagParameters {
        final String title;
        final String description;
        final Uri imageUrl;

        private SocialMetaTagParameters(Builder builder) {
            title = builder.title;
            description = builder.description;
            imageUrl = builder.imageUrl;
        }

        public static final class Builder {
            private String title;
            private String description;
            private Uri imageUrl;

            public Builder() {
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getDescription() {
                return description;
            }

            public void setDescription(String description) {
                this.description = description;
            }

            public Uri getImageUrl() {
                return imageUrl;
            }

            public void setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(this);
            }
        }
    }
}
