package com.webperfcenter.trainer.command;

/**
 * AdjustDataSetLifespanCommand.
 */
public class AdjustDataSetLifespanCommand
{
}
