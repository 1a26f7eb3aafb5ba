package com.ironsource.mediationsdk.adunit.adapter.utility;

/** Stand-in for the ironSource ad description (see IronSource). */
public final class AdInfo {
}
