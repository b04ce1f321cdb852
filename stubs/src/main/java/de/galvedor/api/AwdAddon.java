/*
 * Stand-in for the GalveDor-Core addon API: the base class of an addon. The core plugin creates
 * the addon, hands it its context through init and then calls onEnable.
 */
package de.galvedor.api;

public abstract class AwdAddon {
    private AddonContext ctx;

    /** Vom Core-Plugin vor onEnable aufgerufen. */
    public final void init(AddonContext ctx) {
        this.ctx = ctx;
    }

    public final AddonContext ctx() {
        return ctx;
    }

    public abstract void onEnable();
}
