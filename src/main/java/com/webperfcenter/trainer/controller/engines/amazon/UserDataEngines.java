package com.webperfcenter.trainer.controller.engines.amazon;

/**
 * UserDataEngines.
 */
public class UserDataEngines
{
}
