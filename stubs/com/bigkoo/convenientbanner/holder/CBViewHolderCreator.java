package com.bigkoo.convenientbanner.holder;

/**
 * Replacement for the ConvenientBanner library: makes one Holder per banner page.
 */
public interface CBViewHolderCreator<H extends Holder> {
    H createHolder();
}
