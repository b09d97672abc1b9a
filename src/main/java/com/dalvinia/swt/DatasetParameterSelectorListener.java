package com.dalvinia.swt;

import com.webperfcenter.param.ParamID;

/**
 * Told when the dataset field chosen in a dataset parameter selector changes.
 */
public interface DatasetParameterSelectorListener
{
    /** @param param the chosen dataset field, or null; source is the selector */
    void updateDataset(ParamID param, Object source);
}
