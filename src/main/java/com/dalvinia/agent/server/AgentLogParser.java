package com.dalvinia.agent.server;

/**
 * AgentLogParser.
 */
public class AgentLogParser
{
}
