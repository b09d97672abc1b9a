package com.webperfcenter.trainer.model.engines;

import java.io.Serializable;

/**
 * One rule of which load engines a load test uses.
 */
public interface EngineAssignmentRule extends Serializable
{
}
