package com.webperfcenter.trainer.controller.engines.amazon;

/**
 * Ec2Controller.
 */
public class Ec2Controller
{
}
