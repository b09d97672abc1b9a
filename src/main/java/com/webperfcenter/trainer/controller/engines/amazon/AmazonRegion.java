package com.webperfcenter.trainer.controller.engines.amazon;

/**
 * AmazonRegion.
 */
public enum AmazonRegion
{
}
