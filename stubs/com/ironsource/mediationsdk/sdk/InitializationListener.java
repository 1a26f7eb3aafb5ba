package com.ironsource.mediationsdk.sdk;

/** Stand-in for the ironSource SDK's start callback (see IronSource). */
public interface InitializationListener {
    void onInitializationComplete();
}
