// Stand-in for Simple Facebook's configuration (com.sromku:simple-fb, not served); see
// SimpleFacebook. Only the permissions are used: login reports them as accepted.
package com.sromku.simple.fb;

public class SimpleFacebookConfiguration {

    final Permission[] permissions;

    private SimpleFacebookConfiguration(Permission[] permissions) {
        this.permissions = permissions;
    }

    public static class Builder {
        private Permission[] permissions = new Permission[0];

        public Builder setAppId(String appId) {
            return this;
        }

        public Builder setNamespace(String namespace) {
            return this;
        }

        public Builder setPermissions(Permission[] permissions) {
            this.permissions = permissions;
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return new SimpleFacebookConfiguration(permissions);
        }
    }
}
