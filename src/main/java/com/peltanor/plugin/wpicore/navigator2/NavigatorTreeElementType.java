/*
 * Plain constants with no fields or methods; ordinal() follows declaration order, so inserting or
 * reordering constants changes it.
 */
package com.peltanor.plugin.wpicore.navigator2;

/**
 * The kinds of nodes in the navigator tree: the root, repositories, the folders grouping a
 * repository's contents, and the items in those folders.
 */
public enum NavigatorTreeElementType
{
    ROOT,
    REPOSITORY,
    TESTCASES,
    TESTCASE,
    BROWSER_TESTCASES,
    BROWSER_TESTCASE,
    DATASETS,
    DATASET,
    LOAD_CONFIGURATIONS,
    LOAD_PROFILE,
    LOAD_TEST_RESULT,
    REPORTS,
    BASELINE_REPORTS,
    LOAD_TEST_REPORTS,
    TESTCASE_REPORTS,
    TRASH
}
