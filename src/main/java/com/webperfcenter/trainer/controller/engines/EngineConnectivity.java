/*
 * Classifies a finished load test by scanning its errors for the two engine error descriptions.
 * The constants go from best to worst. The warning texts are looked up under resource keys built
 * from each constant's name.
 */
package com.webperfcenter.trainer.controller.engines;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.webperfcenter.util.Error;
import com.webperfcenter.util.TextFactory;

/**
 * How well the engines of a load test stayed in contact, from the engine errors of its result.
 */
public enum EngineConnectivity
{
    NORMAL, INTERMITTENT_ERRORS, ENGINE_LOST;

    /** The description the controller gives an error when an engine answers late or fails once. */
    public static final String INTERMITTENT = "Engine connection error";
    /** The description the controller gives an error when an engine is lost. */
    public static final String LOST = "Engine lost";

    public static EngineConnectivity getWorstConnectivityIn(LoadtestResult result)
    {
        EngineConnectivity worst = NORMAL;
        for (Error error : result.getErrors())
        {
            // A lost engine is the worst case, so the scan stops at the first one; otherwise one
            // intermittent error is enough. Example: errors with descriptions [other, "Engine
            // connection error", other] give INTERMITTENT_ERRORS.
            if (LOST.equals(error.getDescription()))
                return ENGINE_LOST;
            if (INTERMITTENT.equals(error.getDescription()))
                worst = INTERMITTENT_ERRORS;
        }
        return worst;
    }

    public String getWarningMessage()
    {
        // Example key: "EngineConnectivity.ENGINE_LOST.message".
        return TextFactory.getText("EngineConnectivity." + name() + ".message");
    }

    public String getWarningDescription()
    {
        return TextFactory.getText("EngineConnectivity." + name() + ".description");
    }
}
