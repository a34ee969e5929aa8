// Stand-in for Spectrum's WebP plugin (com.facebook.spectrum:spectrum-webp, not served here; Spectrum
// core is). It loads no native code; only the pre-API-17 decode branch names it.
package com.facebook.spectrum.plugins;

public class SpectrumPluginWebp extends SpectrumPlugin {
    private static final SpectrumPluginWebp instance = new SpectrumPluginWebp();

    public static SpectrumPluginWebp get() {
        return instance;
    }

    @Override
    protected long createPlugin() {
        return 0L;
    }

    @Override
    protected void ensureLoadedAndInitialized() {
    }
}
