/*
 * Settings of a user parser: construct builds a Parser from them, and getName gives the name that
 * parser carries.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import java.io.Serializable;

/**
 * The settings of a user-configured parser, from which the parser is built.
 */
public interface ParserConfiguration extends Serializable
{
    Parser construct();

    String getName();
}
