/*
 * Spinner settings passed to a ScalarRule, defaulting to whole numbers from 0 to 100000000
 * stepping by 1, or by 10 per page.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

/**
 * The spinner settings of a ScalarRule: decimal digits shown, start, bounds and steps.
 */
class SpinnerRuleConfig
{
    int _digits = 0;
    int _init_value = 0;
    int _min_value = 0;
    /**
     * Bounds are raw values: with _digits set, the shown maximum is this divided by 10 to the
     * power of _digits.
     */
    int _max_value = 100000000;
    int _increment = 1;
    int _page_increment = 10;
}
