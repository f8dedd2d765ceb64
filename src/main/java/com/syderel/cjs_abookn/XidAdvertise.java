package com.syderel.cjs_abookn;

/**
 * The attendance advertiser the push receiver keeps a field for; the receiver calls none of it.
 */
public class XidAdvertise {
}
