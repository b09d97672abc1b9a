package com.dalvinia.agent.server;

/**
 * LogFileDescription.
 */
public class LogFileDescription
{
}
