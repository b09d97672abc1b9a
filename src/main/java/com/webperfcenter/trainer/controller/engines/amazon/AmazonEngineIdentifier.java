package com.webperfcenter.trainer.controller.engines.amazon;

/**
 * AmazonEngineIdentifier.
 */
public class AmazonEngineIdentifier
{
}
