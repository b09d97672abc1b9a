package com.dalvinia.agent.server;

/**
 * LogFileFormatException.
 */
public class LogFileFormatException extends Exception
{
}
