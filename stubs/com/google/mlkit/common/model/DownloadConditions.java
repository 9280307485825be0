// Stand-in for ML Kit's DownloadConditions (not served). The stand-in model server fetches nothing,
// so no condition holds a download back.
package com.google.mlkit.common.model;

public class DownloadConditions {
    public static class Builder {
        public Builder requireWifi() {
            return this;
        }

        public DownloadConditions build() {
            return new DownloadConditions();
        }
    }
}
