package com.webperfcenter.trainer.controller.engines.amazon;

/**
 * AmazonConnection.
 */
public class AmazonConnection
{
}
