package com.webperfcenter.trainer.model.tcloops;

import java.io.Serializable;

/**
 * When a virtual user stops looping over the pages between the restart page and the run-to page.
 */
public interface LoopExitCondition extends Serializable
{
}
