package com.webperfcenter.trainer.controller.engines;

import com.webperfcenter.util.Debug;

/**
 * Shared state of the cloud accounts: the log of cloud engine actions.
 */
public class CloudAccounts
{
    /** Where cloud engine actions are logged. */
    public static final Debug log = Debug.log;
}
