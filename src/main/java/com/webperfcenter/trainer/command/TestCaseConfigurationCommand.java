package com.webperfcenter.trainer.command;

/**
 * TestCaseConfigurationCommand.
 */
public class TestCaseConfigurationCommand
{
}
